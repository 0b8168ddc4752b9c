/*
 * Shows the app name and the installed package's versionName inside a format string. The up arrow
 * acts as Back.
 */
package com.belsato.noke.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.belsato.noke.R;

/**
 * Shows the app's name and version.
 */
public class SettingsAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about);

        // If the package lookup throws, version keeps this empty default and the line is still
        // shown, without a number.
        String version = "";
        try {
            // Flag 0 requests no extra package details; only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.appname)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.appversion)).setText(getString(R.string.versionformat, version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
