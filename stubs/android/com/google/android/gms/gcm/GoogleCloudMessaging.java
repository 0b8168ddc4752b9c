// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, which no registry
// serves): only the members the app and the host call. register() makes a registration id from the sender ids
// and the package name instead of asking the GCM servers, and keeps the ids it made, as the phone's
// Google Play services do, so that the host can deliver their pushes.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final Set<String> REGISTERED = new LinkedHashSet<>();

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
        String id = UUID.nameUUIDFromBytes(source.toString().getBytes("UTF-8")).toString();
        synchronized (REGISTERED) {
            REGISTERED.add(id);
        }
        return id;
    }

    /** The registration ids made on this phone. */
    public static List<String> registrations() {
        synchronized (REGISTERED) {
            return new ArrayList<>(REGISTERED);
        }
    }
}
