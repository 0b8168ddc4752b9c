/*
 * Takes the old password and the new one typed twice, checks them locally, asks NokeApiClient to
 * change the password, and waits for a local broadcast with the outcome. The new password is kept
 * in sentPassword between the request and the reply, because the success broadcast does not carry
 * it. On success it updates AppController.password and, only if a password was already stored, the
 * saved preference, then closes. Failures show a toast and leave the screen open.
 */
package com.belsato.noke.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;

/**
 * Changes the account password: the old one once and the new one twice. Nothing is sent unless
 * both new entries match.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    /**
     * Set just before the request goes out, and read by the receiver when UPDATEPASSWORD arrives.
     */
    private String sentPassword;

    private final BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("UPDATEPASSWORD")) {
                // Re-logins after a session expiry use the stored password
                AppController.password = sentPassword;
                // Only replaces a password that is already stored, so a user who never saved one
                // does not get one saved now.
                if (getSharedPreferences("UserInfo", 0).contains("Password")) {
                    getSharedPreferences("UserInfo", 0).edit().putString("Password", sentPassword).apply();
                }
                Toast.makeText(ChangePasswordActivity.this, R.string.passwordchanged, Toast.LENGTH_SHORT).show();
                finish();
            } else if (intent.getAction().equalsIgnoreCase("FAILURE")) {
                String message = intent.getStringExtra("message");
                // Shows the server's message when the failure broadcast carries one, and a generic
                // text otherwise.
                Toast.makeText(ChangePasswordActivity.this, message != null ? message : getString(R.string.passwordnotchanged), Toast.LENGTH_LONG).show();
            } else if (intent.getAction().equalsIgnoreCase("SERVICEERROR")) {
                Toast.makeText(ChangePasswordActivity.this, R.string.passwordnotchanged, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.changepassword);

        oldPassword = (EditText) findViewById(R.id.oldpassword);
        newPassword = (EditText) findViewById(R.id.newpassword);
        confirmPassword = (EditText) findViewById(R.id.confirmnewpassword);

        Button changeButton = (Button) findViewById(R.id.clickchangepassword);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldText = oldPassword.getText().toString();
                String newText = newPassword.getText().toString();
                // Empty old or new entries are stopped here, before the match check. The confirm
                // field is only compared, so an empty confirm fails as a mismatch unless the new
                // entry is also empty, which this branch catches first.
                if (oldText.equals("") || newText.equals("")) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.fillinpasswords, Toast.LENGTH_SHORT).show();
                } else if (!newText.equals(confirmPassword.getText().toString())) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.passwordsdonotmatch, Toast.LENGTH_SHORT).show();
                } else {
                    sentPassword = newText;
                    new NokeApiClient(ChangePasswordActivity.this).updatePassword(oldText, newText);
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATEPASSWORD");
        filter.addAction("FAILURE");
        filter.addAction("SERVICEERROR");
        // Registered on the application context's LocalBroadcastManager and removed only in
        // onDestroy, so results that arrive while the screen is in the background are still
        // handled.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(passwordReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(passwordReceiver);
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
