/*
 * Shows a loading screen while the device registers and tries a login with saved credentials, then
 * sends the user to the locks screen or the splash screen. onCreate schedules a 5-second fallback
 * to the splash screen, onStart registers a local broadcast receiver, and onResume asks the API
 * client to register the device. A REGID_DONE broadcast stores the registration id and starts
 * tryAutoLogin; LOGIN_FINISHED with a true status opens the locks screen; SERVICEERROR opens the
 * locks screen in offline mode when saved credentials exist, otherwise the splash screen. Each of
 * these routes first cancels the pending fallback so the splash screen is not opened on top of the
 * chosen screen.
 */
package com.belsato.noke.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belsato.noke.AppController;
import com.belsato.noke.MyLocksActivity;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;

public class NokeLoadingScreen extends Activity {
    private IntentFilter filter = new IntentFilter();
    private BroadcastReceiver receiver;

    /**
     * Holds the delayed splash fallback posted in onCreate; cancelDelayedSplash clears everything
     * queued on it.
     */
    private Handler handler;

    //SharedPrefs
    private String username;
    private String password;

    private NokeApiClient loginManager;

    private void registerReceiver() {
        // Intent Receiver
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.w("LockboxLoad", "LockboxLoad Intent: " + intent.getAction());

                // Action names are compared ignoring case, so the branches match however the
                // sender spells the case.
                if (intent.getAction().equalsIgnoreCase("REGID_DONE")) {
                    AppController.registrationId = intent.getStringExtra("REGID");

                    //We finished getting the registration ID, now send the authentication intent
                    tryAutoLogin();
                } else if (intent.getAction().equalsIgnoreCase("LOGIN_FINISHED")) {
                    // A false or missing status leaves this screen showing, so the 5-second
                    // fallback still takes the user to the splash screen.
                    if (intent.getBooleanExtra("status", false)) {
                        cancelDelayedSplash();

                        Intent newIntent = new Intent(getApplicationContext(), MyLocksActivity.class);

                        // NEW_TASK with CLEAR_TASK empties the task first, so Back from the locks
                        // screen cannot return to this loading screen.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(newIntent);
                    }
                } else if (intent.getAction().equalsIgnoreCase("SERVICEERROR")) {
                    //Service error. Create offline session
                    SharedPreferences prefs = getSharedPreferences("UserInfo", 0);
                    username = prefs.getString("Username", "");
                    password = prefs.getString("Password", "");

                    boolean hasSaved = prefs.getBoolean("AutoLogin", false);

                    // The "" defaults mean a missing key fails this check just like a stored empty
                    // value; all of AutoLogin, username and password must be present.
                    if (hasSaved && username != null && password != null && !username.equals("") && !password.equals("")) {
                        //Put us in offline mode
                        AppController.online = false;

                        cancelDelayedSplash();

                        //Go to the locks screen
                        Intent newIntent = new Intent(getApplicationContext(), MyLocksActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(newIntent);

                    } else {
                        cancelDelayedSplash();

                        //Go to the splash screen
                        Intent newIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(newIntent);
                        finish();
                    }
                }
            }
        };
        filter.addAction("REGID_DONE");
        filter.addAction("LOGIN_FINISHED");
        filter.addAction("SERVICEERROR");

        // Registered in onStart and removed in onStop, so broadcasts arriving while the activity
        // is stopped are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * With saved credentials it calls login with the stored pair and the flag true, then leaves
     * the screen up to wait for a broadcast or the fallback timer; without them it goes straight
     * to the splash screen.
     */
    void tryAutoLogin() {
        SharedPreferences prefs = getSharedPreferences("UserInfo", 0);
        username = prefs.getString("Username", "");
        password = prefs.getString("Password", "");
        boolean hasSaved = prefs.getBoolean("AutoLogin", false);

        if (hasSaved && username != null && password != null && !username.equals("") && !password.equals("")) {
            loginManager.login(username, password, true);
        } else {
            cancelDelayedSplash();

            //Go to the splash screen
            Intent newIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(newIntent);
            finish();
        }
    }

    void goToSplash() {
        Intent newIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(newIntent);
        finish();
    }

    void cancelDelayedSplash() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, which here
            // is only the goToSplash Runnable.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noke_load_screen);

        loginManager = new NokeApiClient(getApplicationContext());

        //If we can't log in within 5 seconds, bring up the splash screen
        handler = new Handler();
        // Runs goToSplash after 5000 ms unless one of the receiver's routes cancels it first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToSplash();
            }
        }, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps the fallback from starting the splash screen after this activity
        // is gone.
        cancelDelayedSplash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the REGID_DONE broadcast handled by the receiver is what leads to
        // tryAutoLogin.
        loginManager.registerDevice();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Register our intentReceiver
        registerReceiver();
    }
}
