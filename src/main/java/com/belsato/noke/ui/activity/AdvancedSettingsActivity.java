/*
 * Shows one switch bound to the app-wide AppController.rekeyEnabled flag. The switch reads the
 * flag when the screen is created and writes it on every toggle, and the up arrow acts like Back.
 */
package com.belsato.noke.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.belsato.noke.AppController;
import com.belsato.noke.R;

/**
 * App-wide toggles. The rekey switch decides whether the lock edit screen offers rekeying.
 */
public class AdvancedSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.advancedsettings);

        Switch rekeySwitch = (Switch) findViewById(R.id.rekeyswitch);
        // rekeyEnabled is a boxed Boolean that may be null, so the null check stops unboxing from
        // throwing and shows null as off.
        rekeySwitch.setChecked(AppController.rekeyEnabled != null && AppController.rekeyEnabled);
        rekeySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written straight to the shared static field on each toggle; this screen has no
                // separate Save step.
                AppController.rekeyEnabled = isChecked;
            }
        });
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
