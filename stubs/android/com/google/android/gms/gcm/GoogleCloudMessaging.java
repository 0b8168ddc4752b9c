// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, which no registry
// serves): only the members the app calls. register() makes a registration id from the sender ids
// and the package name instead of asking the GCM servers.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        StringBuilder source = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            source.append(':').append(senderId);
        }
        return UUID.nameUUIDFromBytes(source.toString().getBytes("UTF-8")).toString();
    }
}
