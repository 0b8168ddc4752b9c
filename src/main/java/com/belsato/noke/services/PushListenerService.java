package com.belsato.noke.services;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the server's push notifications. MyLocksActivity answers PUSH_NOTIFICATION by
 * fetching the locks, shares and logs again.
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PUSH_NOTIFICATION"));
    }
}
