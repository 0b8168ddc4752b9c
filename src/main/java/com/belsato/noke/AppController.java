/*
 * Holds app-wide state in static fields and keeps a queue of lock responses that survives
 * restarts. onCreate publishes the instance for getInstance and reloads the queue from the
 * PendingUploads preferences. recordResponse appends a JSON entry and then saves the whole queue
 * again, so the stored copy follows the list after every add. recordResponse and
 * savePendingUploads both hold this object's monitor while touching pendingSubmissions, so other
 * code that trims the list must lock the same instance before saving. The Volley queue and image
 * loader are created on first use and then shared.
 */
package com.belsato.noke;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.util.BitmapCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: the session state the screens and services share, the Volley image loader,
 * and the queue of lock responses waiting to be uploaded.
 */
public class AppController extends Application {

    /**
     * Preferences file holding "submissions" (a JSON array string) and "lastSubmitTime"; onCreate
     * reads it and savePendingUploads rewrites it.
     */
    private static final String PENDING_PREFS = "PendingUploads";

    // Lock and fob controllers, keyed by the upper-case MAC address
    public static Map<String, LockController> locks = new HashMap<>();

    // Session
    public static String registrationId;     // push registration id
    public static String userName;           // login name
    public static String sessionToken;
    public static String password;           // the user's password, for re-logins
    public static Boolean rememberMe = false;
    public static boolean loggedIn;
    public static boolean online;
    public static int userId;
    public static String firstName;
    public static String pictureUrl;
    public static ArrayList<String> featureFlags = new ArrayList<>();
    public static int lowBatteryLevel;

    // Lock setup
    public static String oldLockKey;         // the current old lock key (hex)
    public static List<String> oldLockKeys = new ArrayList<>();     // candidate old lock keys
    public static String sharedLockKey;      // the new lock's shared key
    public static List<ArrayMap<String, Object>> pendingEntries = new ArrayList<>();
    public static List<ArrayMap<String, String>> fobCodes = new ArrayList<>();
    public static List<Integer> emptyFobCodePositions = new ArrayList<>();
    public static boolean busy;
    public static boolean rekeyRequested;
    public static Boolean rekeyEnabled;

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static AppController mInstance;

    /**
     * Entries in the order they were recorded; guarded by this instance's monitor, which
     * savePendingUploads also takes as a synchronized method.
     */
    public List<JSONObject> pendingSubmissions = new ArrayList<>();
    /**
     * Seconds since the epoch of the latest recordResponse, or the saved value, or 0 if nothing
     * was saved.
     */
    public long lastSubmitTime;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Runs after mInstance is set, so callers of getInstance see a list that already holds the
        // saved entries.
        loadPendingUploads(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built once from the application context so it lives as long as the process, not as
            // long as an activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Calls getRequestQueue, so asking for the loader first also creates the queue.
            mImageLoader = new ImageLoader(getRequestQueue(), new BitmapCache());
        }
        return mImageLoader;
    }

    /**
     * Queues a response a lock gave for the server, and keeps the queue on disk until it is uploaded.
     */
    public void recordResponse(String response, String session, String mac, String longitude, String latitude, Context context) {
        try {
            JSONObject submission = new JSONObject();
            submission.put("response", response);
            submission.put("session", session);
            submission.put("mac", mac);
            submission.put("longitude", longitude);
            submission.put("latitude", latitude);
            // Whole seconds: 12,345 ms becomes 12.
            submission.put("received", System.currentTimeMillis() / 1000L);
            // Same monitor as savePendingUploads, so a save never serializes the list while an
            // entry is being added.
            synchronized (this) {
                pendingSubmissions.add(submission);
            }
            lastSubmitTime = System.currentTimeMillis() / 1000L;
            // Rewrites the full array each time, so the stored string grows by one object per
            // recorded response.
            savePendingUploads(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void savePendingUploads(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences.Editor editor = context.getSharedPreferences(PENDING_PREFS, 0).edit();
        editor.putString("submissions", new JSONArray(pendingSubmissions).toString());
        editor.putLong("lastSubmitTime", lastSubmitTime);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private void loadPendingUploads(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PENDING_PREFS, 0);
        lastSubmitTime = prefs.getLong("lastSubmitTime", 0);
        try {
            // A missing key yields "[]", so on a first launch the list stays empty.
            JSONArray array = new JSONArray(prefs.getString("submissions", "[]"));
            for (int i = 0; i < array.length(); i++) {
                pendingSubmissions.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
