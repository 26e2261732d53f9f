/*
 * Holds one process-wide purchase flag that starts false. Only setPurchased changes it, so every
 * caller of isPurchased sees the same answer.
 */
package com.zenvizo.xtreamproiptv.utils;

/**
 * Stand-in for the billing service, which is not rebuilt here: it answers unpaid. Only a test's
 * own call to setPurchased changes that.
 */
public final class SubscriptionManager {
    public static final SubscriptionManager instance = new SubscriptionManager();
    private boolean purchased;

    private SubscriptionManager() {
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
