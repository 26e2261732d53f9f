/*
 * Gathers the account screens' view ids as static constants. Each one is copied from the matching
 * R.id field when the class loads, so callers can use them without importing R.
 */
package app.iptv.core;

import com.company.nvtvtriploxplus.R;

/**
 * The view ids that the account screens look up, each equal to its R.id.
 */
public final class ViewIds {
    public static final int recyclerView = R.id.recyclerView;
    public static final int tvName = R.id.tvName;
    public static final int tvUsername = R.id.tvUsername;
    public static final int tvURL = R.id.tvURL;
    public static final int iv_next = R.id.iv_next;
    public static final int tvManageProfile = R.id.tvManageProfile;
    public static final int etOldPassword = R.id.etOldPassword;
    public static final int etNewPassword = R.id.etNewPassword;
    public static final int etConfirmPassword = R.id.etConfirmPassword;
    public static final int btn_positive = R.id.btn_positive;
    public static final int btn_negative = R.id.btn_negative;

    /**
     * The private constructor stops instances from being made, so only the static fields can be
     * used.
     */
    private ViewIds() {
    }
}
