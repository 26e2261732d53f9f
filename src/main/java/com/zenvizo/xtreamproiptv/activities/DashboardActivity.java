/*
 * Sets up a DrawerLayout with an action bar toggle and puts ProfileFragment in the nav_container
 * drawer. On a fresh start it adds the fragment and opens the drawer straight away.
 * closeNavigation closes the drawer on the start side with animation.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.company.nvtvtriploxplus.R;

import app.account.ui.ProfileFragment;

/**
 * The launcher: the profile and menu screen in a navigation drawer, open when the app starts and
 * opened again from the action bar's drawer toggle.
 */
public final class DashboardActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_menu, R.string.close_menu);
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Adds the fragment only on a first start. After recreation the fragment manager restores
        // the one already added, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_container, ProfileFragment.Companion.getNewInstance())
                    .commit();
            // false opens the drawer without animation, so it is already open when the screen
            // first appears.
            drawerLayout.openDrawer(GravityCompat.START, false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the drawer has restored its open or closed state, so the toggle icon matches
        // that state.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toggle handles the home button tap by opening or closing the drawer. Every other
        // item falls through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void closeNavigation() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }
}
