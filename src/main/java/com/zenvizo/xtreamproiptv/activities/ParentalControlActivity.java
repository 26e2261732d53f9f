/*
 * Puts ParentalPasswordFragment straight into android.R.id.content, the activity's root content
 * view, so the activity needs no layout file.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.account.ui.ParentalPasswordFragment;

/**
 * Hosts the form that changes the parental-control password.
 */
public final class ParentalControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager restores the fragment that was
        // already added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ParentalPasswordFragment.Companion.getNewInstance())
                    .commit();
        }
    }
}
