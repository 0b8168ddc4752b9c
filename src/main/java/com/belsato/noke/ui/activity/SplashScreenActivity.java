package com.belsato.noke.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsato.noke.MyLocksActivity;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.CredentialRecord;

/**
 * The login screen. It also starts account creation (RegisterUserActivity) and the password
 * reset (GetSecurityQuestionsActivity) and sends their results to the server.
 */
public class SplashScreenActivity extends android.support.v7.app.AppCompatActivity {

    private final int registerRequest = 1;
    private final int forgotPasswordRequest = 2;

    private EditText usernameField;
    private EditText passwordField;
    private CheckBox rememberMeBox;
    private ProgressDialog progressDialog;
    private BroadcastReceiver receiver;

    private NokeApiClient loginManager;

    // Picture chosen in RegisterUserActivity, uploaded once the account exists
    private String picturePath;
    private boolean pictureAdded;

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showProgress(int messageId) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(messageId));
        // Some failures broadcast nothing (resetPassword), so Back closes it
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideProgress();

                if (intent.getAction().equalsIgnoreCase("LOGIN_FINISHED")) {
                    if (intent.getBooleanExtra("status", false)) {
                        Intent newIntent = new Intent(getApplicationContext(), MyLocksActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(newIntent);
                        finish();
                    } else {
                        // The server gives no reason for a failed login
                        showMessage(getString(R.string.loginfailed), getString(R.string.loginfailedmessage));
                    }
                } else if (intent.getAction().equalsIgnoreCase("CONFIRM_ACCOUNT")) {
                    final String email = usernameField.getText().toString();
                    new AlertDialog.Builder(SplashScreenActivity.this)
                            .setTitle(R.string.confirmaccount)
                            .setMessage(R.string.confirmaccountmessage)
                            .setPositiveButton(R.string.resendemail, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loginManager.resendConfirmationEmail(email);
                                    Toast.makeText(getApplicationContext(), R.string.confirmationsent, Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else if (intent.getAction().equalsIgnoreCase("ACCOUNT_CREATED")) {
                    // The token of the new account is stored now, so the picture can go up
                    if (pictureAdded && picturePath != null) {
                        loginManager.uploadUserPhotoAsync(picturePath);
                    }
                    showMessage(getString(R.string.accountcreated), getString(R.string.accountcreatedmessage));
                } else if (intent.getAction().equalsIgnoreCase("FAILURE")) {
                    showMessage(getString(R.string.accountnotcreated), intent.getStringExtra("message"));
                } else if (intent.getAction().equalsIgnoreCase("RESETPASSWORD")) {
                    showMessage(getString(R.string.resetpassword), getString(R.string.resetpasswordmessage));
                } else if (intent.getAction().equalsIgnoreCase("SERVICEERROR")) {
                    Toast.makeText(getApplicationContext(), R.string.serviceerror, Toast.LENGTH_LONG).show();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_FINISHED");
        filter.addAction("CONFIRM_ACCOUNT");
        filter.addAction("ACCOUNT_CREATED");
        filter.addAction("FAILURE");
        filter.addAction("RESETPASSWORD");
        filter.addAction("SERVICEERROR");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        loginManager = new NokeApiClient(getApplicationContext());

        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        rememberMeBox = (CheckBox) findViewById(R.id.rememberme);

        Button loginButton = (Button) findViewById(R.id.clicklogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();

                if (username.equals("") || password.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.filloutforms, Toast.LENGTH_SHORT).show();
                } else {
                    showProgress(R.string.loggingin);
                    loginManager.login(username, password, rememberMeBox.isChecked());
                }
            }
        });

        Button createAccountButton = (Button) findViewById(R.id.clickcreateaccount);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registerIntent = new Intent(getApplicationContext(), RegisterUserActivity.class);
                startActivityForResult(registerIntent, registerRequest);
            }
        });

        TextView forgotPasswordText = (TextView) findViewById(R.id.forgotpassword);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgotIntent = new Intent(getApplicationContext(), GetSecurityQuestionsActivity.class);
                startActivityForResult(forgotIntent, forgotPasswordRequest);
            }
        });

        registerReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == registerRequest && resultCode == RESULT_OK) {
            CredentialRecord newUser = (CredentialRecord) data.getSerializableExtra("NEWUSER");
            picturePath = data.getStringExtra("PICTURE");
            pictureAdded = data.getBooleanExtra("ADDEDPICTURE", false);

            // The new account signs in with its e-mail address
            usernameField.setText(newUser.email);

            showProgress(R.string.creatingaccount);
            loginManager.createAccount(newUser);
        } else if (requestCode == forgotPasswordRequest && resultCode == RESULT_OK) {
            showProgress(R.string.sendingemail);
            loginManager.resetPassword(data.getStringExtra("EMAIL"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideProgress();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
