/*
 * Sets up the settings layout and toolbar, places one SettingsFragment in R.id.settings_container,
 * and closes the screen on Up.
 */
package com.obvotra.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.obvotra.R;
import com.obvotra.helpers.ActivityUtils;

/**
 * The settings screen, hosting SettingsFragment.
 */
public class SettingsCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActivityUtils.setToolbar(this);
        // When the activity is recreated, for example after rotation, the fragment manager
        // restores the existing fragment. Adding one only on a fresh start avoids two copies.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
