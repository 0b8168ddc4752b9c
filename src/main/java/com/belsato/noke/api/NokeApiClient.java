package com.belsato.noke.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArrayMap;
import android.util.Log;

import com.belsato.noke.AppController;
import com.belsato.noke.database.DatabaseHelper;
import com.belsato.noke.lock.Fob;
import com.belsato.noke.lock.CredentialRecord;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.lock.KeyRecord;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.LockRecord;
import com.belsato.noke.lock.Share;
import com.belsato.noke.lock.UserInfo;
import com.belsato.noke.services.ByteUtils;
import com.belsato.noke.services.SessionKeys;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NokeApiClient talks to the lock service's REST API. Requests run on background threads and their
 * results are reported back to the UI through local {@link Intent} broadcasts.
 */
public class NokeApiClient {

  /** Base URL of the REST API */
  private static String baseUrl = System.getProperty("noke.api.url", "https://v2.api.example/");
  private static String storageUrl = System.getProperty("noke.storage.url", "http://storage.googleapis.com/lock-storage/");

  /** Endpoint/path for logging in */
  private static String loginPath = "login";

  /** Endpoint/path for testing service authentication token validity */
  private static String tokenTestPath = "tokentest";

  /** Endpoint/path for creating a new account */
  private static String createUserPath = "user/new";

  /** Endpoint/path for re-sending the confirmation email for an account */
  private static String resendEmailPath = "email/resend/newuser";

  /** Endpoint/path for updating the user's password (assuming previous password) */
  private static String updatePasswordPath = "password/update";

  /** Endpoint/path for updating the user's profile info */
  private static String updateUserInfoPath = "updateuserinfo";

  /** Endpoint/path for issuing the password reset email to the user */
  private static String resetPasswordPath =  "password/reset";

  /** Endpoint/path for checking whether a lock may be unlocked */
  private static String unlockPath = "v1/lock/unlock";

  /** Endpoint/path for fetching the user's locks */
  private static String locksPath = "locks";

  /** Endpoint/path for adding a new lock to the user's authorized list */
  private static String addLockPath = "v1/lock/add";

  /** Endpoint/path for checking lock MAC address uniqueness */
  private static String uniqueLockPath = "v1/lock/unique";

  /** Endpoint/path for removing a lock from the user's authorized list */
  private static String deleteLockPath = "v1/lock/delete";

  /** Endpoint/path for fetching the friends of the user */
  private static String friendsPath = "friends";

  /** Endpoint/path for modifying a friend */
  private static String editFriendPath = "friend/edit";

  /** Endpoint/path for deleting a friend from the user's list */
  private static String deleteFriendPath = "friend/delete";

  /** Endpoint/path for adding a new friend to the user's authorized list */
  private static String addFriendPath = "friend/add";

  /** Endpoint/path for adding a new history log to a user's lock action log */
  private static String addLogPath = "log/add";

  /** Endpoint/path for getting all historical actions for locks that are authorized for this user */
  private static String logsPath = "logs";

  /** Endpoint/path for fetching the user's list of shares for their locks */
  private static String sharesPath = "shares";

  /** Endpoint/path for adding a new shared lock */
  private static String addSharePath = "share/add";

  /** Endpoint/path for modifying an existing share */
  private static String editSharePath = "share/edit";

  /** Endpoint/path for removing an existing share */
  private static String deleteSharePath = "share/delete";

  /** Endpoint/path for uploading a lock picture to the server via multipart upload */
  private static String lockPhotoPath = "v1/lock/upload/photo";

  /** Endpoint/path for uploading a user photo via multipart upload */
  private static String userPhotoPath = "user/upload/photo";

  /** Endpoint/path for adding fob codes to the lock */
  private static String addFobCodesPath = "v1/lock/addfobcodes";

  /** Endpoint/path for checking fob MAC address uniqueness */
  private static String uniqueFobPath = "v1/fob/unique";

  /** Endpoint/path for registering a fob to a user */
  private static String addFobPath = "v1/fob/add";

  /** Endpoint/path for deleting a fob */
  private static String deleteFobPath = "v1/fob/delete";

  /** Endpoint/path for getting all the fobs and their fob-lock links */
  private static String fobsPath = "fobs";

  /** Endpoint/path for adding a fob code to a fob */
  private static String addFobCodePath = "v1/fob/addcode";

  /** Endpoint/path for removing the fob codes from a fob */
  private static String removeFobCodesPath = "v1/fob/removescodes";

  /** Endpoint/path for editing fob info */
  private static String editFobPath = "v1/fob/edit";

  /** Endpoint/path for removing one fob code from a fob */
  private static String removeFobCodePath = "v1/fob/removecode";

  /** Endpoint/path for getting the empty fob code slots of a lock */
  private static String emptyFobCodesPath = "lock/emptyfobcodes";

  /** Endpoint/path for unlocking a V2 lock remotely */
  private static String unlockV2Path = "v2/lock/unlock";

  /** Endpoint/path for adding a V2 lock */
  private static String addLockV2Path = "v2/lock/add";

  /** Endpoint/path for editing a V2 lock */
  private static String editLockV2Path = "v2/lock/edit";

  /** Endpoint/path for deleting a V2 lock */
  private static String deleteLockV2Path = "v2/lock/delete";

  /** Endpoint/path for checking V2 lock MAC address uniqueness */
  private static String uniqueLockV2Path = "v2/lock/unique";

  /** Endpoint/path for uploading all pending submissions */
  private static String uploadV2Path = "v2/upload";

  /** Endpoint/path for uploading a V2 lock picture to the server via multipart upload */
  private static String lockPhotoV2Path = "v2/lock/upload/photo";

  /** Endpoint/path for syncing a fob */
  private static String syncFobPath = "v2/fob/sync";

  /** Endpoint/path for adding a V2 fob */
  private static String addFobV2Path = "v2/fob/add";

  /** Endpoint/path for editing a V2 fob */
  private static String editFobV2Path = "v2/fob/edit";

  /** Endpoint/path for deleting a V2 fob */
  private static String deleteFobV2Path = "v2/fob/delete";

  /** Endpoint/path for pairing a fob to a lock */
  private static String pairFobPath = "v2/fob/pair";

  /** Endpoint/path for unpairing a fob from a lock */
  private static String unpairFobPath = "v2/fob/unpair";

  /** Endpoint/path for checking V2 fob MAC address uniqueness */
  private static String uniqueFobV2Path = "v2/fob/unique";

  /** Endpoint/path for adding a V2 share */
  private static String addShareV2Path = "v2/share/add";

  /** A context handle in order to handle the local cache through the database helper */
  private Context context = null;

  /** The local cache using SQLite database management class */
  private DatabaseHelper database;

  /** A tag for log messaging from this class */
  private String logTag = NokeApiClient.class.getSimpleName();

  /** Send common error broadcast */
  private Intent serviceErrorIntent = new Intent("SERVICEERROR");

  /** Google Cloud Messaging sender ID */
  private String gcmSenderId = "YOUR_GCM_SENDER_ID";

  /** Google Cloud Messaging instance */
  private com.google.android.gms.gcm.GoogleCloudMessaging gcmInstance;

  /** Stores the registration ID assigned by GCM */
  private String registrationId;

  /** Stores credentials temporarily for retries */
  private String[] credentials = new String[10];

  /** Stores the path to the last uploaded file */
  private String uploadedFilePath;

  /** User info for this app instance */
  private UserInfo userInfo = new UserInfo();

  public NokeApiClient(Context aContext) {
    this.context = aContext;
    // Init database controller
    database = new DatabaseHelper(context);
  }

  /**
   * readStream reads in the contents of the POST response from the server into a string object.
   *
   * @param is The input stream from the connection object
   * @return A string of whatever the server responded with
   */
  private static String readStream(InputStream is) throws IOException {
    BufferedReader r = new BufferedReader(new InputStreamReader(is));
    String aString = "";
    for (String line; (line = r.readLine()) != null; aString += line) ;
    is.close();
    return aString;
  }

  private void broadcast(Intent serviceErrorIntent) {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    localBroadcastManager.sendBroadcast(serviceErrorIntent);
  }

  /**
   * Requests the GCM registration ID for this install and broadcasts it.
   */
  public void registerDevice() {
    new AsyncTask() {
      protected String registerInBackground(Object... params) {
        String msg;
        try {
          if (gcmInstance == null) {
            gcmInstance = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
          }
          registrationId = gcmInstance.register(gcmSenderId);
          msg = "Device registered, registration ID=" + registrationId + " length is :" + registrationId.length();
          AppController.registrationId = registrationId;
          Intent broadcastIntent = new Intent("REGID_DONE");
          broadcastIntent.putExtra("REGID", registrationId);
          broadcast(broadcastIntent);
        } catch (IOException ex) {
          msg = "Error :" + ex.getMessage();
          Intent broadcastIntent = new Intent("REGID_DONE");
          broadcastIntent.putExtra("REGID", registrationId);
          broadcast(broadcastIntent);
        }
        return msg;
      }

      @Override
      protected Object doInBackground(Object[] params) {
        return registerInBackground(params);
      }
    }.execute(null, null, null);
  }

  /**
   * deleteRecursively is a custom method for deleting files inside a given folder, and all subfolders
   *
   * @param file The file to delete
   * @return true if the file delete was successful
   */
  private static boolean deleteRecursively(File file) {
    if (file != null && file.isDirectory()) {
      for (String child : file.list()) {
        if (!deleteRecursively(new File(file, child))) {
          return false;
        }
      }

      return file.delete();
    } else if (file != null && file.isFile()) {
      if (file.delete()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Stores the session token returned by the server
   *
   * @param aJson The server response
   */
  private static void storeToken(JSONObject aJson) {
    try {
      AppController.sessionToken = aJson.getString("token");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * addFobCodesToLock adds fob codes to a a lock
   *
   * @param lockId The id of the lock to be modified
   */
  public void addFobCodesToLock(final int lockId) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          JSONArray array = new JSONArray(AppController.pendingEntries);
          params.accumulate("lockId", lockId);
          params.accumulate("lockFobCodes", array);
          String loginUrl = baseUrl + addFobCodesPath + "/";
          handleAddLockFobCodesResponse(postJson(loginUrl, params), lockId);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * addFobCode adds a fob code to a a lock
   *
   * @param fobId  The id of the fob to be modified
   * @param lockId The id of the lock to be modified
   */
  public void addFobCode(final int fobId, final int lockId) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobId", fobId);
          params.accumulate("lockId", lockId);
          String loginUrl = baseUrl + addFobCodePath + "/";
          handleFobCodeAddResponse(postJson(loginUrl, params), fobId, lockId);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * deleteFob unregisters a user fob
   *
   * @param fobId The id of the fob to be deleted
   * @param erased A yes/no flag for if the fob has been erased
   */
  public void deleteFob(final int fobId, final String erased) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobId", fobId);
          params.accumulate("erased", erased);
          String loginUrl = baseUrl + deleteFobPath + "/";
          handleDeleteFobResponse(postJson(loginUrl, params), fobId, erased);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * addFob registers a user fob
   *
   * @param fob A fob instance initialized from {@link LockRecord} class
   */
  public void addFob(final LockRecord fob) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobMac", fob.mac);
          params.accumulate("fobName", fob.name);
          params.accumulate("version", fob.version);
          String loginUrl = baseUrl + addFobPath + "/";
          handleAddFobResponse(postJson(loginUrl, params), fob);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * addFriend adds an authorized friend to this user's list
   *
   * @param friend The friend record to be updated
   */
  public void addFriend(final KeyRecord friend) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("friendEmail", friend.email);
          params.accumulate("nickname", friend.nickname);
          String loginUrl = baseUrl + addFriendPath + "/";
          handleAddFriendResponse(postJson(loginUrl, params), friend);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * addLog adds a history entry to the user's lock action log
   *
   * @param entry The history record to be added
   */
  public void addLog(final HistoryEntry entry) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("action", entry.action);
          params.accumulate("byUserId", entry.byUserId);
          params.accumulate("battery", String.valueOf(entry.battery));
          params.accumulate("latitude", String.valueOf(entry.latitude));
          params.accumulate("longitude", String.valueOf(entry.longitude));
          params.accumulate("lockId", entry.lockId);
          params.accumulate("toUserId", entry.toUserId);
          String logUrl = baseUrl + addLogPath + "/";
          handleAddLogResponse(postJson(logUrl, params), entry);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * addLock adds a lock to the user's account
   *
   * @param aLock The lock detail record to be added
   */
  public void addLock(final LockDetails aLock) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("mac", aLock.mac);
          params.accumulate("quickClick", aLock.quickClickCode);
          params.accumulate("autoUnlock", aLock.autoUnlock);
          params.accumulate("lockKey", aLock.lockKey);
          params.accumulate("sharedLockKey", aLock.sharedLockKey);
          params.accumulate("version", aLock.version);
          params.accumulate("name", aLock.keyName);
          params.accumulate("pictureUrl", "");
          params.accumulate("uuid", "UUID-SERVERTESTLOCK");
          params.accumulate("addCode", "");
          handleAddLockV1Response(postJson(baseUrl + addLockPath + "/", params), aLock);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * logout clears all user-related cache information so the user's data is not exposed if the
   * app is re-opened with a different account.
   */
  public void logout() {
    // Clear the history table
    database.recreateHistoryTable();

    //Clears current cache data before retrieving new
    AppController.locks.clear();

    // Clear the locks table
    database.recreateLocksTable();

    // Clear the friends table
    database.deleteFriends();

    // Clear the fobs table
    database.deleteFobs();

    // Clear the fob-lock links table
    database.deleteFobLockLinks();

    // Clear the shares table
    database.recreateSharingTable();

    // Clear the user preferences
    SharedPreferences.Editor settings = context.getSharedPreferences("UserInfo", 0).edit();
    settings.putBoolean("AutoLogin", false);
    settings.remove("Password");
    settings.apply();

    // Send broadcast
    Intent aIntent = new Intent("LOGOUT");
    broadcast(aIntent);
  }

  /**
   * createAccount uses the account info to create a new account (asynchronous)
   *
   * @param accountInfo Basic login info for the account
   */
  public void createAccount(final CredentialRecord accountInfo) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("firstName", accountInfo.firstName);
          params.accumulate("lastName", accountInfo.lastName);
          params.accumulate("email", accountInfo.email);
          params.accumulate("password", accountInfo.password);
          String createUrl = baseUrl + createUserPath + "/";
          handleCreateAccountResponse(postJson(createUrl, params));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * addShare adds a lock share to the user's account
   *
   * @param share The share entry to be added
   */
  public void addShare(final Share share) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          String aTimeZone = TimeZone.getDefault().getID();
          params.accumulate("lockId", share.lockId);
          params.accumulate("toUserId", share.toUserId);
          params.accumulate("fromUserId", AppController.userId);
          params.accumulate("role", share.role);
          params.accumulate("shareType", share.shareType);
          params.accumulate("timeZone", aTimeZone);
          params.accumulate("online", share.online);
          params.accumulate("allDay", share.allDay);
          params.accumulate("startTime", share.startTime);
          params.accumulate("endTime", share.endTime);
          params.accumulate("daysOfTheWeek", share.repeatDays);
          params.accumulate("startDay", share.startDay);
          params.accumulate("endDay", share.endDay);
          params.accumulate("autoUnlock", share.autoUnlock);
          if (share.lockVersion.equalsIgnoreCase("1P-1.0")) {
            handleAddShareResponse(postJson(baseUrl + addSharePath + "/", params), share);
          } else {
            handleAddShareResponse(postJson(baseUrl + addShareV2Path + "/", params), share);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * resendConfirmationEmail will re-send a new-user email to the user in order to confirm the
   * account
   *
   * @param email It's the email address of the user's account that needs a confirmation email
   */
  public void resendConfirmationEmail(final String email) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("email", email);
          String confirmUrl = baseUrl + resendEmailPath + "/";
          handleResendEmailResponse(postJson(confirmUrl, params));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * updateLock updates a lock using the the current logged in account info
   *
   * @param ver  The lock API command to issue
   * @param aLock The lock detail record to be updated
   */
  public void updateLock(final String ver, final LockDetails aLock) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("lockId", aLock.id);
          params.accumulate("autoUnlock", aLock.autoUnlock);
          params.accumulate("notification", aLock.notification);
          params.accumulate("lockKey", aLock.lockKey);
          params.accumulate("sharedLockKey", aLock.sharedLockKey);
          params.accumulate("name", aLock.keyName);
          params.accumulate("pictureUrl", aLock.pictureUrl);
          params.accumulate("quickClick", aLock.quickClickCode);
          params.accumulate("uuid", "");
          handleLockUpdatedResponse(postJson(baseUrl + ver + "/", params), ver, aLock);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * updatePassword will update the password for the current logged in account
   *
   * @param oldPassword The previous password
   * @param newPassword The new password
   */
  public void updatePassword(final String oldPassword, final String newPassword) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("password", newPassword);
          params.accumulate("oldPassword", oldPassword);
          String updatePwdUrl = baseUrl + updatePasswordPath + "/";
          handleUpdatePasswordResponse(postJson(updatePwdUrl, params));
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * login logs in to a user's account
   *
   * @param username   The user name of the account
   * @param password   The user's account password
   * @param rememberMe A flag for whether or not to store the credentials for automatic login
   */
  public void login(final String username, String password, Boolean rememberMe) {
    // Save app preferences
    SharedPreferences.Editor settings = context.getSharedPreferences("UserInfo", 0).edit();
    // Store the user name
    settings.putString("Username", username);
    // If this credential is to be stored, then store it
    if (rememberMe != null && rememberMe) {
      settings.putString("Password", password);
      // Set the flag to auto-log in at startup
      settings.putBoolean("AutoLogin", true);
    }
    // Update the user preferences
    settings.apply();
    // Set credentials for later retries if necessary
    credentials[0] = username;
    credentials[1] = password;
    // Set the app settings
    AppController.password = password;
    AppController.rememberMe = rememberMe;

    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("password", credentials[1]);
          params.accumulate("username", credentials[0]);
          params.accumulate("device", AppController.registrationId);
          params.accumulate("oldDevice", "");
          params.accumulate("os", "android");
          String loginUrl = baseUrl + loginPath + "/";
          handleLoginResponse(postJson(loginUrl, params));
        } catch (Exception e) {
          e.printStackTrace();
          broadcast(serviceErrorIntent);
        }
      }
    }).start();
  }

  /**
   * removeFobCodes removes the fob codes of a fob
   *
   * @param fobId The id of the fob
   */
  public void removeFobCodes(final int fobId) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobId", fobId);
          String loginUrl = baseUrl + removeFobCodesPath + "/";
          handleRemoveFobCodesResponse(postJson(loginUrl, params), fobId);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * pairFob pairs a fob to a lock
   *
   * @param fobId  The id of the fob
   * @param lockId The id of the lock
   */
  public void pairFob(final int fobId, final int lockId) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobId", fobId);
          params.accumulate("lockId", lockId);
          String loginUrl = baseUrl + pairFobPath + "/";
          handlePairFobResponse(postJson(loginUrl, params), fobId, lockId);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * uploadLockPicture will upload a picture to be associated with a specific lock to the server.
   *
   * @param lockId       The id of the lock to be modified
   * @param fileLocation This is the file path of the image to be uploaded
   */
  public void uploadLockPicture(final int lockId, final String fileLocation) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("cmd", lockPhotoPath);
          params.accumulate("token", AppController.sessionToken);
          params.accumulate("uploadFile", fileLocation);
          params.accumulate("lockId", lockId);
          String fileResponse = uploadLockPhoto(fileLocation, lockId);
          handleLockPhotoResponse(fileResponse, lockId, fileLocation);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * updateFob registers a fob through the V2 fob endpoint
   *
   * @param fob The fob record to be sent
   */
  public void updateFob(final LockRecord fob) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("mac", fob.mac);
          params.accumulate("name", fob.name);
          handleUpdateFobResponse(postJson(baseUrl + addFobV2Path + "/", params), fob);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * deleteFriend removes an authorized friend from this user's list
   *
   * @param friend The friend entry to be removed
   */
  public void deleteFriend(final KeyRecord friend) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("friendUserId", friend.userId);
          String loginUrl = baseUrl + deleteFriendPath + "/";
          handleDeleteFriendResponse(postJson(loginUrl, params), friend);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * deleteLock deletes a lock using the the current logged in account info
   *
   * @param aLock The detail record of a lock to be deleted
   */
  public void deleteLock(final LockDetails aLock) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("lockId", aLock.id);
          String deleteLockUrl = baseUrl + deleteLockPath + "/";
          handleDeleteLockResponse(postJson(deleteLockUrl, params), aLock);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * deleteShare deletes a share entry
   *
   * @param share The share entry to be deleted
   */
  public void deleteShare(final Share share) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("shareId", share.shareId);
          String deleteShareUrl = baseUrl + deleteSharePath + "/";
          handleDeleteShareResponse(postJson(deleteShareUrl, params), share);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * resetPassword asks the server to send a password reset email to the given address.
   *
   * @param emailAddr It's the email address of the user's account that needs a password reset
   */
  public void resetPassword(final String emailAddr) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("email", emailAddr);
          String resetUrl = baseUrl + resetPasswordPath + "/";
          handleResetPasswordResponse(postJson(resetUrl, params));
        } catch (Exception e) {
          e.printStackTrace();
          broadcast(serviceErrorIntent);
        }
      }
    }).start();
  }

  /**
   * updateLockV2 updates a lock using the the current logged in account info for V2
   *
   * @param ver  The lock API command to retry with
   * @param aLock The lock detail record to be updated
   */
  public void updateLockV2(final String ver, final LockDetails aLock) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("lockId", aLock.id);
          params.accumulate("notification", aLock.notification);
          params.accumulate("name", aLock.keyName);
          params.accumulate("pictureUrl", aLock.pictureUrl);
          params.accumulate("quickClick", aLock.quickClickCode);
          handleUpdateLockResponse(postJson(baseUrl + editLockV2Path + "/", params), ver, aLock);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * checkFobUnique checks if the given fob MAC address is unique
   *
   * @param fobMac The MAC address of the fob to be added
   * @param version The version string of the fob device as reported by the fob
   */
  public void checkFobUnique(final String fobMac, final String version) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobmac", fobMac);
          String aUrl = baseUrl + uniqueFobPath + "/";
          handleCanAddFobResponse(postJson(aUrl, params), fobMac, version);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * logoutAndClearCache clears all cached data so the user's data is not exposed if the app is
   * re-opened with a different account.
   */
  public void logoutAndClearCache() {
    // Clear the history data
    database.recreateHistoryTable();

    // Clear the locks data
    database.recreateLocksTable();

    // Clear the friends data
    database.deleteFriends();

    // Clear the fobs data
    database.deleteFobs();

    // Clear the fob-lock link data
    database.deleteFobLockLinks();

    // Clear shares data
    database.recreateSharingTable();

    // Clear the user preferences
    SharedPreferences.Editor settings = context.getSharedPreferences("UserInfo", 0).edit();
    settings.putBoolean("AutoLogin", false);
    settings.remove("Password");
    settings.apply();

    // Clear all the files previously cached by the app to the local cache folder
    try {
      deleteRecursively(context.getCacheDir());
    } catch (Exception e) {
    }
    Intent aIntent = new Intent("LOGOUT");
    // Send the broadcast
    context.sendBroadcast(aIntent);
  }

  /**
   * removeFobCode removes a fob code from a fob
   *
   * @param lockFobLinkId The id of the lock/fob link to be modified
   */
  public void removeFobCode(final int lockFobLinkId) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobLockLinkId", lockFobLinkId);
          String loginUrl = baseUrl + removeFobCodePath + "/";
          handleRemoveFobCodeResponse(postJson(loginUrl, params), lockFobLinkId);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * unpairFob unpairs a fob from a lock
   *
   * @param fobId  The id of the fob
   * @param lockId The id of the lock
   */
  public void unpairFob(final int fobId, final int lockId) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobId", fobId);
          params.accumulate("lockId", lockId);
          String loginUrl = baseUrl + unpairFobPath + "/";
          handleUnpairFobResponse(postJson(loginUrl, params), fobId, lockId);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * uploadLockPictureAsync will upload a picture to be associated with a specific V2 lock to the server.
   *
   * @param lockId       The id of the lock to be modified
   * @param fileLocation This is the file path of the image to be uploaded
   */
  public void uploadLockPictureAsync(final int lockId, final String fileLocation) {
    new Thread(new Runnable() {
      public void run() {
        try {
          String fileResponse = uploadLockPhotoV2(fileLocation, lockId);
          handleLockPhotoV2Response(fileResponse, lockId, fileLocation);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * updateLockCache updates the locks locally using the the current logged in account info
   *
   * @param aLock The lock detail record to be updated
   */
  public void updateLockCache(final LockDetails aLock) {
    boolean enabled = false;
    if (aLock.autoUnlock == 1) {
      enabled = true;
    }

    // Save into SQL database...
    database.updateLock(aLock);

    // Update the cached locks queue controller info
    LockController aLockControl = AppController.locks.get(aLock.mac);
    if (aLockControl != null) {
      aLockControl.useFob = enabled;
    }
    AppController.locks.put(aLock.mac, aLockControl);
  }

  /**
   * updateShare modifies a share
   *
   * @param share The share entry to be modified
   */
  public void updateShare(final Share share) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          String aTimeZone = TimeZone.getDefault().getID();
          params.accumulate("shareId", share.shareId);
          params.accumulate("role", share.role);
          params.accumulate("shareType", share.shareType);
          params.accumulate("timeZone", aTimeZone);
          params.accumulate("online", share.online);
          params.accumulate("allDay", share.allDay);
          params.accumulate("startTime", share.startTime);
          params.accumulate("endTime", share.endTime);
          params.accumulate("daysOfTheWeek", share.repeatDays);
          params.accumulate("autoUnlock", share.autoUnlock);
          params.accumulate("startDay", share.startDay);
          params.accumulate("endDay", share.endDay);
          handleUpdateShareResponse(postJson(baseUrl + editSharePath + "/", params), share);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * updateUserInfo updates a user's information
   *
   * @param userName The new first name of the user
   */
  public void updateUserInfo(final String userName) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("firstName", userName);
          params.accumulate("lastName", "");
          String newUserUrl = baseUrl + updateUserInfoPath + "/";
          handleUpdateUserInfoResponse(postJson(newUserUrl, params));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * addLocalFob adds a locally-scanned fob to the device's local lock controller cache
   *
   * @param mac  The MAC address of the fob to be added
   * @param name The name given to the fob
   */
  public void addLocalFob(String mac, String name) {
    // Add the fob
    AppController.locks.put(mac, new LockController(name, mac, Integer.valueOf(0), Integer.valueOf(0), "000102030405", true));
    // Change the device type
    AppController.locks.get(mac).deviceType = "fob";
    //Reset the retries
    AppController.locks.get(mac).retryCount = 0;
  }

  /**
   * refreshToken tests the current session token with the server
   */
  public void refreshToken() {
    new Thread(new Runnable() {
      public void run() {
        try {
          handleRefreshTokenResponse(fetchJson(baseUrl + tokenTestPath + "/"));
        } catch (Exception e) {
          e.printStackTrace();
          broadcast(serviceErrorIntent);
        }
      }
    }).start();
  }

  /**
   * getEmptyFobCodes gets the slot ID's of available fobs codes
   *
   * @param lockId The id of the lock to be modified
   */
  public void getEmptyFobCodes(final int lockId) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("lockId", String.valueOf(lockId));
          String loginUrl = baseUrl + emptyFobCodesPath + "/";
          handleEmptyFobCodesResponse(postJson(loginUrl, params), lockId);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * deleteLockV2 deletes a lock using the the current logged in account info for V2
   *
   * @param aLock The detail record of a lock to be deleted
   */
  public void deleteLockV2(final LockDetails aLock) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("lockId", aLock.id);
          handleDeleteLockV2Response(postJson(baseUrl + deleteLockV2Path + "/", params), aLock);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * checkCanUnlock will see if the user has remote authorization for the given lockId
   *
   * @param lockId The id number for the lock being commanded
   * @return A boolean value whether or not the lock can be commanded to open
   * @throws JSONException
   */
  public boolean checkCanUnlock(final String lockId) throws JSONException {
    JSONObject params = new JSONObject();
    params.accumulate("lockId", Integer.parseInt(lockId));
    return canUnlock(postJson(baseUrl + unlockPath + "/", params), lockId);
  }

  /**
   * sendUnlockV2 requests the unlock commands for a V2 lock given its mac address and session
   *
   * @param lockMacAddr The mac address of the lock being commanded
   * @param sessionKey  The session sent along with the request
   */
  public void sendUnlockV2(final String lockMacAddr, final String sessionKey) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          try {
            params.accumulate("mac", lockMacAddr);
            params.accumulate("session", sessionKey);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          handleUnlockV2Response(postJson(baseUrl + unlockV2Path + "/", params), lockMacAddr, sessionKey);
        } catch (Exception e) {
        }
      }
    }).start();
  }

  /**
   * getLocks gets the current cached set of all authorized locks
   */
  public ArrayList<LockDetails> getLocks() {
    if (database == null) {
      return new ArrayList<>();
    }
    return database.getLocks();
  }

  /**
   * deleteFobV2 unregisters a user fob for V2
   *
   * @param fobId The id of the fob to be deleted
   */
  public void deleteFobV2(final int fobId) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("fobId", fobId);
          handleDeleteFobV2Response(postJson(baseUrl + deleteFobV2Path + "/", params), fobId);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * addLockV2 adds a V2 lock to the user's account
   *
   * @param aLock Lock to add, with mac address and name
   */
  public void addLockV2(final LockDetails aLock) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("mac", aLock.mac);
          params.accumulate("quickClick", aLock.quickClickCode);
          params.accumulate("version", aLock.version);
          params.accumulate("name", aLock.keyName);
          params.accumulate("pictureUrl", "");
          params.accumulate("uuid", "UUID-SERVERTESTLOCK");
          handleAddLockV2Response(postJson(baseUrl + addLockV2Path + "/", params), aLock);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * checkLockUnique checks if the given lock MAC address is unique
   *
   * @param lockMacAddr The MAC address of the lock to be added by the user
   */
  public void checkLockUnique(final String lockMacAddr) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("mac", lockMacAddr);
          String uniqueUrl = baseUrl + uniqueLockPath + "/";
          handleCanAddLockResponse(postJson(uniqueUrl, params), lockMacAddr);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * checkFobUniqueV2 checks if the given fob MAC address is unique
   *
   * @param fobMac The MAC address of the fob to be added
   * @param version The version string of the fob device as reported by the fob
   */
  public void checkFobUniqueV2(final String fobMac, final String version) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("mac", fobMac);
          String aUrl = baseUrl + uniqueFobV2Path + "/";
          handleCanAddFobV2Response(postJson(aUrl, params), fobMac, version);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * getFobLinks gets the current cached set of all fob-lock links
   */
  public ArrayList<Fob> getFobLinks() {
    if (database == null) {
      return new ArrayList<>();
    }
    return database.getFobLockLinks();
  }

  /**
   * uploadUserPhotoAsync uploads a user photo to the remote server
   *
   * @param fileLocation This is the file path of the image to be uploaded
   */
  public void uploadUserPhotoAsync(final String fileLocation) {
    new Thread(new Runnable() {
      public void run() {
        try {
          String userToken = "";
          if (AppController.sessionToken != null) {
            userToken = AppController.sessionToken;
          }
          JSONObject params = new JSONObject();
          params.accumulate("cmd", userPhotoPath);
          params.accumulate("token", userToken);
          params.accumulate("uploadfile", fileLocation);
          String fileResponse = uploadUserPhotoRequest(fileLocation);
          handleUserPhotoResponse(fileResponse, fileLocation);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * syncFob synchronizes the fob with the current cloud data
   *
   * @param lockMacAddr The mac address of the device being commanded
   * @param sessionKey  The session sent along with the request
   */
  public void syncFob(final String lockMacAddr, final String sessionKey) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          try {
            params.accumulate("mac", lockMacAddr);
            params.accumulate("session", sessionKey);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          handleUnlockCommandsResponse(postJson(baseUrl + syncFobPath + "/", params), lockMacAddr, sessionKey);
        } catch (Exception e) {
        }
      }
    }).start();
  }

  /**
   * fetchLocks looks up all the locks authorized to the current user account and stores them in
   * the local cache and the lock controller map.
   */
  public void fetchLocks() {
    new Thread(new Runnable() {
      public void run() {
        try {
          String loginUrl = baseUrl + locksPath + "/";
          handleLocksResponse(fetchJson(loginUrl));
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * checkLockUniqueV2 checks if the given lock MAC address is unique
   *
   * @param lockMacAddr The MAC address of the lock to be added by the user
   */
  public void checkLockUniqueV2(final String lockMacAddr) {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("mac", lockMacAddr);
          String uniqueUrl = baseUrl + uniqueLockV2Path + "/";
          handleCanAddLockV2Response(postJson(uniqueUrl, params), lockMacAddr);
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * getFriends gets the current cached set of all registered friends
   */
  public ArrayList<KeyRecord> getFriends() {
    if (database == null) {
      return new ArrayList<>();
    }
    return database.getFriends();
  }

  /**
   * fetchFriends looks up all of the friends for the current user account and stores them in the
   * local cache.
   */
  public void fetchFriends() {
    new Thread(new Runnable() {
      public void run() {
        try {
          String friendsUrl = baseUrl + friendsPath + "/";
          handleFriendsResponse(fetchJson(friendsUrl));
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * getShares gets the current cached set of all registered shares
   */
  public ArrayList<Share> getShares() {
    return database.getShares();
  }

  /**
   * fetchShares looks up all of the shares for the current user account and stores them in the
   * local cache
   */
  public void fetchShares() {
    new Thread(new Runnable() {
      public void run() {
        try {
          String sharesUrl = baseUrl + sharesPath + "/";
          handleSharesResponse(fetchJson(sharesUrl));
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * getHistory gets the current cached set of all registered history
   */
  public ArrayList<HistoryEntry> getHistory() {
    return database.getHistory();
  }

  /**
   * fetchLogs looks up the actions newer than the latest cached log on all locks that are visible
   * to this user's account
   */
  public void fetchLogs() {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("logId", database.getMaxLogId());
          String logsUrl = baseUrl + logsPath + "/";
          handleLogsResponse(postJson(logsUrl, params));
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    }).start();
  }

  /**
   * fetchLogsFromStart looks up all actions taken on all locks that are visible to this user's account
   */
  public void fetchLogsFromStart() {
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject params = new JSONObject();
          params.accumulate("logId", 0);
          String logsUrl = baseUrl + logsPath + "/";
          handleLogsResponse(postJson(logsUrl, params));
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    }).start();
  }

  /**
   * getFobs gets the current cached set of all registered fobs
   */
  public ArrayList<LockRecord> getFobs() {
    if (database == null) {
      return new ArrayList<>();
    }
    return database.getFobs();
  }

  /**
   * fetchFobs looks up all the fobs and their links authorized to the current user account
   */
  public void fetchFobs() {
    new Thread(new Runnable() {
      public void run() {
        try {
          String fobsUrl = baseUrl + fobsPath + "/";
          handleFobsResponse(fetchJson(fobsUrl));
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * fetchUpdates looks up the fobs with their lock links and the shares of the current user account
   */
  public void fetchUpdates() {
    fetchFobs();
    fetchShares();
  }

  /**
   * handlePushNotification refreshes what a push notification may have changed: the locks, the
   * shares and the logs
   */
  public void handlePushNotification() {
    fetchLocks();
    fetchShares();
    fetchLogs();
  }

  /**
   * uploadPendingSubmissions uploads all pending submissions, if there are any
   */
  public void uploadPendingSubmissions() {
    if (AppController.getInstance().pendingSubmissions != null && AppController.getInstance().pendingSubmissions.size() > 0) {
      new Thread(new Runnable() {
        public void run() {
          try {
            JSONObject params = new JSONObject();
            JSONArray array = new JSONArray();
            if (AppController.getInstance().pendingSubmissions != null) {
              for (int i = 0; i < AppController.getInstance().pendingSubmissions.size(); i++) {
                array.put(AppController.getInstance().pendingSubmissions.get(i));
              }
              params.accumulate("data", array);
              String uploadUrl = baseUrl + uploadV2Path + "/";
              handleV2UploadResponse(postJson(uploadUrl, params), array.length());
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }).start();
    }
  }

  /**
   * Store the image file path after successful upload to the server
   *
   * @param uploadedFilePath The image file path that was just uploaded
   */
  private void setUploadedFilePath(String uploadedFilePath) {
    this.uploadedFilePath = uploadedFilePath;
  }

  /**
   * Returns the image file path of the last successful upload
   */
  private String getUploadedFilePath() {
    return uploadedFilePath;
  }

  /**
   * Posts to the given URL without a body
   */
  private static String fetchJson(String url) {
    return postJson(url, null);
  }

  /**
   * Handles the response for adding fob codes to the lock
   * @param response string response
   * @param lockId The id of the lock to be modified
   */
  private void handleAddLockFobCodesResponse(String response, final int lockId) {
    Intent aIntent = new Intent("ADDEDLOCKFOBCODES");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                addFobCodesToLock(lockId);
              }
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handlePairFobResponse handles the response for pairing a fob to a lock
   *
   * @param response string response
   * @param fobId The id of the fob to be modified
   * @param lockId The id of the lock to be modified
   */
  private void handlePairFobResponse(String response, final int fobId, final int lockId) {
    Intent aIntent = new Intent("ADDFOBCODE");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                pairFob(fobId, lockId);
              }
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleFobCodeAddResponse handles adding a fob code to the fob response
   *
   * @param response string response
   * @param fobId The id of the fob to be modified
   * @param lockId The id of the lock to be modified
   */
  private void handleFobCodeAddResponse(String response, final int fobId, final int lockId) {
    Intent aIntent = new Intent("ADDFOBCODE");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                addFobCode(fobId, lockId);
              }
            } else {
              broadcast(new Intent("ADDCODEERROR"));
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            AppController.fobCodes.clear();
            JSONObject fobObject = aJson.getJSONObject("data").getJSONObject("fob");
            String fobMac = fobObject.getString("fobMac");
            JSONArray links = fobObject.getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
              JSONObject aLinkObject = links.getJSONObject(i);
              String lockMac = aLinkObject.getString("lockMac");
              String lockFobCode = aLinkObject.getString("lockFobCode");
              // The lock MAC is stored without separators
              String plainMac = lockMac.replace(":", "");
              ArrayMap<String, String> codeEntry = new ArrayMap<>();
              codeEntry.put("Mac", plainMac);
              codeEntry.put("Code", lockFobCode);
              AppController.fobCodes.add(codeEntry);
            }
            aIntent.putExtra("fobmac", fobMac);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleRemoveFobCodesResponse handles removing the fob codes from a fob response
   *
   * @param response string response
   * @param fobId The id of the fob
   */
  private void handleRemoveFobCodesResponse(String response, final int fobId) {
    Intent aIntent = new Intent("REMOVEFOBCODESFROMFOB");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                removeFobCodes(fobId);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleRemoveFobCodeResponse handles removing one fob code from a fob response
   *
   * @param response string response
   * @param lockFobLinkId The id of the lock/fob link
   */
  private void handleRemoveFobCodeResponse(String response, final int lockFobLinkId) {
    Intent aIntent = new Intent("REMOVEFOBCODE");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                removeFobCode(lockFobLinkId);
              }
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleUnpairFobResponse handles removing a fob from a lock response
   *
   * @param response string response
   * @param fobId The id of the fob
   * @param lockId The id of the lock
   */
  private void handleUnpairFobResponse(String response, final int fobId, final int lockId) {
    Intent aIntent = new Intent("REMOVEFOBCODE");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                unpairFob(fobId, lockId);
              }
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
          e.printStackTrace();
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleEmptyFobCodesResponse handles getting the empty fob code slots of a lock response
   *
   * @param response string response
   * @param lockId The id of the lock
   */
  private void handleEmptyFobCodesResponse(String response, final int lockId) {
    Intent aIntent = new Intent("GETLOCKEMPTYFOBCODES");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                getEmptyFobCodes(lockId);
              }
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            AppController.emptyFobCodePositions.clear();
            JSONArray positions = aJson.getJSONObject("data").getJSONArray("position");
            for (int i = 0; i < positions.length(); i++) {
              String position = (String) positions.get(i);
              AppController.emptyFobCodePositions.add(Integer.valueOf(position));
            }
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleDeleteFobResponse handles removing a fob response
   *
   * @param response string response
   * @param fobId The id of the fob to be deleted
   * @param erased A yes/no flag for if the fob has been erased
   */
  private void handleDeleteFobResponse(String response, final int fobId, final String erased) {
    Intent aIntent = new Intent("DELETEFOB");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                deleteFob(fobId, erased);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            // Remove the fob from our cache
            database.deleteFob(fobId);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleAddFobResponse handles adding a fob response
   *
   * @param response string response
   * @param fob A fob instance initialized from {@link LockRecord} class
   */
  private void handleAddFobResponse(String response, final LockRecord fob) {
    Intent aIntent = new Intent("ADDEDFOB");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                addFob(fob);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            // Drop the locally scanned fob from the lock controller cache
            removeLockFromCache(fob.mac);
            // Store the fob in our cache
            database.insertFob(fob);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleUpdateFobResponse handles the response of registering a fob through the V2 endpoint
   *
   * @param response string response
   * @param fob A fob instance initialized from {@link LockRecord} class
   */
  private void handleUpdateFobResponse(String response, final LockRecord fob) {
    Intent aIntent = new Intent("ADDEDFOB");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                updateFob(fob);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            // Drop the locally scanned fob from the lock controller cache
            removeLockFromCache(fob.mac);
            // Store the fob in our cache
            database.insertFob(fob);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleAddLockV1Response handles adding a V1 lock response
   *
   * @param response string response
   * @param aLock The detail record of a lock that was added
   */
  private void handleAddLockV1Response(String response, final LockDetails aLock) {
    Intent aIntent = new Intent("ADDEDLOCK");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            // Possible bad auth token, retry login
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                addLock(aLock);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (aJson.getString("result").equals("success")) {
            // Store the token for persistent credential
            storeToken(aJson);
            JSONObject jsonObject = aJson.getJSONObject("data").getJSONObject("lock");
            // Populate the locks table with the latest changes from the data response
            LockDetails aNewLockRow = new LockDetails();
            aNewLockRow.id = jsonObject.getInt("lockId");
            aNewLockRow.keyName = jsonObject.getString("lockName");
            aNewLockRow.autoUnlock = aLock.autoUnlock;
            aNewLockRow.pictureUrl = jsonObject.getString("pictureUrl");
            aNewLockRow.lockKey = jsonObject.getString("lockKey");
            aNewLockRow.sharedLockKey = aLock.sharedLockKey;
            aNewLockRow.quickClickCode = jsonObject.getString("quickClick");
            aNewLockRow.mac = jsonObject.getString("mac").toUpperCase();
            aNewLockRow.owned = 1; // 1 for owned, 0 for shared
            aNewLockRow.serial = jsonObject.getString("serial");
            aNewLockRow.fobCodesRefreshState = jsonObject.getString("fobCodesRefreshState");
            aNewLockRow.version = "1P-1.0";
            // Create lock controller object and retry count
            AppController.locks.put(aNewLockRow.mac, new LockController(aNewLockRow.keyName, aNewLockRow.mac, aNewLockRow.autoUnlock, Integer.valueOf(aNewLockRow.id), aNewLockRow.lockKey, true));
            AppController.locks.get(aNewLockRow.mac).retryCount = 0;
            AppController.locks.get(aNewLockRow.mac).setCode(Integer.valueOf(130));
            // Store the lock in our cache
            database.insertLock(aNewLockRow);
            aIntent.putExtra("newlock", aNewLockRow);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleAddFriendResponse handles adding a friend response
   *
   * @param response string response
   * @param friend   The friend record to be updated
   */
  private void handleAddFriendResponse(String response, final KeyRecord friend) {
    Intent aIntent = new Intent("ADDEDFRIEND");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                addFriend(friend);
              }
            }
          }
          if (aJson.getString("result").equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            JSONObject jsonObject = aJson.getJSONObject("data").getJSONObject("friend");
            KeyRecord aNewFriendRow = new KeyRecord();
            aNewFriendRow.userId = jsonObject.getInt("friendUserId");
            aNewFriendRow.nickname = jsonObject.getString("nickname");
            aNewFriendRow.firstName = jsonObject.getString("firstName");
            aNewFriendRow.lastName = jsonObject.getString("lastName");
            aNewFriendRow.email = jsonObject.getString("friendEmail");
            aNewFriendRow.pictureUrl = jsonObject.getString("pictureUrl");
            database.replaceFriend(aNewFriendRow);
            // Show the new friend added
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleAddLogResponse handles adding a log response
   *
   * @param response string response
   * @param entry    The history record to store
   */
  private void handleAddLogResponse(String response, final HistoryEntry entry) {
    Intent aIntent = new Intent("ADDEDLOG");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                addLog(entry);
              }
            }
          } else {
            // Store the token for persistent credentials
            storeToken(aJson);
            JSONObject jsonObject = aJson.getJSONObject("data").getJSONObject("log");
            HistoryEntry historyEntry = new HistoryEntry();
            historyEntry.logId = jsonObject.getInt("logId");
            historyEntry.action = jsonObject.getString("action");
            historyEntry.byUserId = jsonObject.getInt("byUserId");
            historyEntry.byPictureUrl = jsonObject.getString("byPictureUrl");
            historyEntry.byNickname = jsonObject.getString("byNickname");
            historyEntry.toUserId = jsonObject.getInt("toUserId");
            historyEntry.toNickname = jsonObject.getString("toNickname");
            historyEntry.lockId = jsonObject.getInt("lockId");
            historyEntry.lockName = jsonObject.getString("lockName");
            historyEntry.lockPictureUrl = jsonObject.getString("lockPictureUrl");
            historyEntry.longitude = jsonObject.getDouble("longitude");
            historyEntry.latitude = jsonObject.getDouble("latitude");
            historyEntry.dateTime = jsonObject.getString("dateTime");
            if (database.getHistoryEntry(historyEntry.logId) == null) {
              database.insertHistory(historyEntry);
            } else {
              database.updateHistory(historyEntry);
            }
            aIntent.putExtra("historyitem", historyEntry);
            // Show the new log entry
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleAddShareResponse handles adding a share response
   *
   * @param response string response
   * @param share The share entry that was sent
   */
  private void handleAddShareResponse(String response, final Share share) {
    Intent aIntent = new Intent("ADDEDSHARE");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                addShare(share);
              }
            } else {
              if (message.equalsIgnoreCase("Unable to add share share is already in use")) {
                broadcast(aIntent);
              } else {
                broadcast(serviceErrorIntent);
              }
            }
          } else if (aJson.getString("result").equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            JSONObject jsonObject = aJson.getJSONObject("data").getJSONObject("share");
            Share aNewShare = new Share();
            aNewShare.shareId = jsonObject.getInt("shareId");
            aNewShare.lockId = jsonObject.getInt("lockId");
            aNewShare.fromUserId = jsonObject.getInt("fromUserId");
            aNewShare.toUserId = jsonObject.getInt("toUserId");
            aNewShare.role = jsonObject.getString("role");
            aNewShare.shareType = jsonObject.getString("shareType");
            aNewShare.online = jsonObject.getInt("online");
            aNewShare.allDay = jsonObject.getInt("allDay");
            aNewShare.startTime = jsonObject.getString("startTime");
            aNewShare.endTime = jsonObject.getString("endTime");
            aNewShare.startDay = jsonObject.getString("startDay");
            aNewShare.endDay = jsonObject.getString("endDay");
            // Date formatting converter
            String serverTz = jsonObject.getString("timeZone");
            TimeZone serverTimeZone = TimeZone.getTimeZone(serverTz);
            DateFormat inputDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            inputDayFormat.setTimeZone(serverTimeZone);
            java.util.Date serverStartDay = inputDayFormat.parse(aNewShare.startDay);
            java.util.Date serverEndDay = inputDayFormat.parse(aNewShare.endDay);
            // Local date timezone offset
            TimeZone localTimeZone = TimeZone.getDefault();
            DateFormat outputDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            outputDayFormat.setTimeZone(localTimeZone);
            String outputStartDay = outputDayFormat.format(serverStartDay);
            String outputEndDay = outputDayFormat.format(serverEndDay);
            aNewShare.startDay = outputStartDay;
            aNewShare.endDay = outputEndDay;
            // Get the class variables
            aNewShare.startTime = jsonObject.getString("startTime");
            aNewShare.endTime = jsonObject.getString("endTime");
            // Server time zone offset
            DateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            inputFormat.setTimeZone(serverTimeZone);
            java.util.Date serverStartTime = inputFormat.parse(aNewShare.startTime);
            java.util.Date serverEndTime = inputFormat.parse(aNewShare.endTime);
            // Do date/time conversion
            DateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            outputFormat.setTimeZone(localTimeZone);
            String outputStartTime = outputFormat.format(serverStartTime);
            String outputEndTime = outputFormat.format(serverEndTime);
            aNewShare.startTime = outputStartTime;
            aNewShare.endTime = outputEndTime;
            // Continue with other variables
            aNewShare.repeatDays = jsonObject.getString("daysOfTheWeek");
            aNewShare.autoUnlock = share.autoUnlock;
            // Store the share in our cache
            if (database.getShare(aNewShare.shareId) == null) {
              database.insertShare(aNewShare);
            } else {
              database.updateShare(aNewShare);
            }
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleCanAddLockResponse handles checking if can add a lock response
   *
   * @param response   string response
   * @param lockMacAddr The MAC address of the lock to be added by the user
   */
  private void handleCanAddLockResponse(String response, final String lockMacAddr) {
    Intent aIntent = new Intent("CANADDLOCK");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                checkLockUnique(lockMacAddr);
              }
            } else if (message.equals("Unable to add lock")) {
              Intent bIntent = new Intent("FAILEDADD");
              String serial = aJson.getString("serial");
              bIntent.putExtra("SERIAL", serial);
              // Show the error
              broadcast(bIntent);
            }
          } else {
            // Store the token for persistent credentials
            storeToken(aJson);
            JSONObject jsonDataObject = aJson.getJSONObject("data");
            String serialNumber = jsonDataObject.getString("serial");
            JSONArray locks = jsonDataObject.getJSONArray("lockKeys");
            List<String> lockList = new ArrayList<String>();
            for (int i = 0; i < locks.length(); i++) {
              String object = locks.getString(i);
              lockList.add(object);
            }
            AppController.oldLockKey = lockList.get(0);
            AppController.oldLockKeys = lockList;
            aIntent.putExtra("serial", serialNumber);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleCanAddLockV2Response handles checking if can add a V2 lock response
   *
   * @param response   string response
   * @param lockMacAddr The MAC address of the lock to be added by the user
   */
  private void handleCanAddLockV2Response(String response, final String lockMacAddr) {
    Intent aIntent = new Intent("CANADDLOCK");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equalsIgnoreCase("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                checkLockUniqueV2(lockMacAddr);
              }
            } else if (message.equalsIgnoreCase("Unable to add lock")) {
              Intent bIntent = new Intent("FAILEDADD");
              JSONObject jsonDataObject = aJson.getJSONObject("data");
              String serialNumber = jsonDataObject.getString("serial");
              bIntent.putExtra("SERIAL", serialNumber);
              // Show the error
              broadcast(bIntent);
              Log.e(logTag, "UNABLE TO ADD LOCK!");
            }
          } else {
            // Store the token for persistent credentials
            storeToken(aJson);
            JSONObject jsonDataObject = aJson.getJSONObject("data");
            String serialNumber = jsonDataObject.getString("serial");
            aIntent.putExtra("serial", serialNumber);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleCanAddFobResponse handles checking if can add a fob response
   *
   * @param response   string response
   * @param fobMacAddr The MAC address of the fob to be added by the user
   * @param fobVersion The fob version as reported by the fob
   */
  private void handleCanAddFobResponse(String response, final String fobMacAddr, final String fobVersion) {
    Intent aIntent = new Intent("CANADDFOB");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                checkFobUnique(fobMacAddr, fobVersion);
              }
            } else if (message.equalsIgnoreCase("Unable to add lock")) {
              Intent bIntent = new Intent("FAILEDFOBADD");
              aJson.getJSONObject("data");
              // Show the error
              broadcast(bIntent);
              Log.e(logTag, "UNABLE TO ADD LOCK!");
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            aIntent.putExtra("mac", fobMacAddr);
            aIntent.putExtra("version", fobVersion);
            broadcast(aIntent);
            // Add fob to the local lock controller cache
            addLocalFob(fobMacAddr, "NEW_FOB");
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleCanAddFobV2Response handles checking if can add a fob response for V2
   *
   * @param response   string response
   * @param fobMacAddr The MAC address of the fob to be added by the user
   * @param fobVersion The fob version as reported by the fob
   */
  private void handleCanAddFobV2Response(String response, final String fobMacAddr, final String fobVersion) {
    Intent aIntent = new Intent("CANADDFOB");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            // Possible bad auth token, retry login
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                checkFobUniqueV2(fobMacAddr, fobVersion);
              }
            } else if (message.equalsIgnoreCase("Unable to add lock")) {
              Intent bIntent = new Intent("FAILEDFOBADD");
              aJson.getJSONObject("data");
              // Show the error
              broadcast(bIntent);
              Log.e(logTag, "UNABLE TO ADD LOCK!");
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            aIntent.putExtra("mac", fobMacAddr);
            aIntent.putExtra("version", fobVersion);
            broadcast(aIntent);
            // Add fob to the local lock controller cache
            addLocalFob(fobMacAddr, "NEW_FOB");
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleLockUpdatedResponse handles updating a lock response
   *
   * @param response string response
   * @param ver The lock API command to retry with
   * @param aLock The lock detail record that was updated
   */
  private void handleLockUpdatedResponse(String response, final String ver, final LockDetails aLock) {
    Intent aIntent = new Intent("LOCK_UPDATED");
    aIntent.putExtra("EXTRA_DATA", response);
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                updateLock(ver, aLock);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credential
            storeToken(aJson);
            database.updateLock(aLock);
            // Create a lock controller if the lock is not cached yet
            if (AppController.locks.get(aLock.mac) == null) {
              AppController.locks.put(aLock.mac, new LockController(aLock.keyName, aLock.mac, aLock.autoUnlock, Integer.valueOf(aLock.id), aLock.lockKey, true));
              AppController.locks.get(aLock.mac).retryCount = 0;
            }
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleUpdateLockResponse handles updating a V2 lock response
   *
   * @param response string response
   * @param ver The lock API command to retry with
   * @param aLock The lock detail record that was updated
   */
  private void handleUpdateLockResponse(String response, final String ver, final LockDetails aLock) {
    Intent aIntent = new Intent("LOCK_UPDATED");
    aIntent.putExtra("EXTRA_DATA", response);
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                updateLockV2(ver, aLock);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credential
            storeToken(aJson);
            database.updateLock(aLock);
            // Create a lock controller if the lock is not cached yet
            if (AppController.locks.get(aLock.mac) == null) {
              AppController.locks.put(aLock.mac, new LockController(aLock.keyName, aLock.mac, aLock.autoUnlock, Integer.valueOf(aLock.id), aLock.lockKey, true));
              AppController.locks.get(aLock.mac).retryCount = 0;
            }
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleDeleteLockResponse handles deleting a lock response
   *
   * @param response string response
   * @param aLock The detail record of a lock to be deleted
   */
  private void handleDeleteLockResponse(String response, final LockDetails aLock) {
    Intent aIntent = new Intent("LOCK_DELETED");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            // Possible bad auth token, retry login
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                deleteLock(aLock);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            //Delete from the cache
            database.deleteLockRow(aLock);
            database.deleteSharesForLock(aLock);
            database.deleteFobLockLinksForLock(aLock);
            // Clear the lock controller from memory
            AppController.locks.remove(aLock.mac);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleDeleteLockV2Response handles deleting a lock response for V2
   *
   * @param response string response
   * @param aLock The detail record of a lock to be deleted
   */
  private void handleDeleteLockV2Response(String response, final LockDetails aLock) {
    Intent aIntent = new Intent("LOCK_DELETED");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            // Possible bad auth token, retry login
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                deleteLockV2(aLock);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            //Delete from the cache
            database.deleteLockRow(aLock);
            database.deleteSharesForLock(aLock);
            database.deleteFobLockLinksForLock(aLock);
            // Clear the lock controller from memory
            AppController.locks.remove(aLock.mac);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleDeleteFriendResponse handles deleting a friend response
   *
   * @param response string response
   * @param friend   The friend record to be deleted
   */
  private void handleDeleteFriendResponse(String response, final KeyRecord friend) {
    Intent aIntent = new Intent("FRIEND_DELETED");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            // Possible bad auth token, retry login
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                deleteFriend(friend);
              }
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credential
            storeToken(aJson);
            // Update the cache
            database.deleteFriend(friend);
            // Clean up shares
            database.deleteSharingByUser(friend.userId);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleDeleteShareResponse handles deleting a share response
   *
   * @param response string response
   * @param share    The share entry to be deleted
   */
  private void handleDeleteShareResponse(String response, final Share share) {
    Intent aIntent = new Intent("SHARE_DELETED");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            // Possible bad auth token, retry login
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                deleteShare(share);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            // Remove from the cache
            database.deleteShare(share);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleUpdateShareResponse handles modifying a share response
   *
   * @param response string response
   * @param share    The share entry that was modified
   */
  private void handleUpdateShareResponse(String response, final Share share) {
    Intent aIntent = new Intent("SHARE_UPDATED");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            // Possible bad auth token, retry login
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                updateShare(share);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            new SimpleDateFormat("yyyy-MM-dd", Locale.US).setTimeZone(TimeZone.getDefault());
            TimeZone localTimeZone = TimeZone.getDefault();
            new SimpleDateFormat("yyyy-MM-dd", Locale.US).setTimeZone(localTimeZone);
            DateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            inputFormat.setTimeZone(TimeZone.getDefault());
            Date startTime = inputFormat.parse(share.startTime);
            Date endTime = inputFormat.parse(share.endTime);
            DateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            outputFormat.setTimeZone(localTimeZone);
            share.startTime = outputFormat.format(startTime);
            share.endTime = outputFormat.format(endTime);
            database.updateShare(share);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleDeleteFobV2Response handles deleting a V2 fob response
   *
   * @param response string response
   * @param fobId The id of the fob to be deleted
   */
  private void handleDeleteFobV2Response(String response, final int fobId) {
    Intent aIntent = new Intent("DELETEFOB");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                deleteFobV2(fobId);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            // Remove the fob from the cache
            database.deleteFob(fobId);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleFriendsResponse handles getting friends response
   *
   * @param response string response
   */
  private void handleFriendsResponse(String response) {
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                fetchFriends();
              }
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            // Clean local database
            database.deleteFriends();
            JSONArray fetchedFriends = aJson.getJSONObject("data").getJSONArray("friends");
            for (int i = 0; i < fetchedFriends.length(); i++) {
              JSONObject jsonObject = fetchedFriends.getJSONObject(i);
              KeyRecord aFriendRow = new KeyRecord();
              aFriendRow.userId = jsonObject.getInt("friendUserId");
              aFriendRow.nickname = jsonObject.getString("nickname");
              aFriendRow.firstName = jsonObject.getString("firstName");
              aFriendRow.lastName = jsonObject.getString("lastName");
              aFriendRow.email = jsonObject.getString("friendEmail");
              aFriendRow.pictureUrl = jsonObject.getString("pictureUrl");
              database.replaceFriend(aFriendRow);
            }
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
        // Let the UI display the friends
        Intent aIntent = new Intent("FRIENDSLOADED");
        broadcast(aIntent);
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleSharesResponse handles getting shares response
   *
   * @param response string response
   */
  private void handleSharesResponse(String response) {
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                fetchShares();
              }
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            JSONArray fetchedShares = aJson.getJSONObject("data").getJSONArray("shares");
            for (int i = 0; i < fetchedShares.length(); i++) {
              JSONObject jsonObject = fetchedShares.getJSONObject(i);
              Share row = new Share();
              row.shareId = jsonObject.getInt("shareId");
              row.lockId = jsonObject.getInt("lockId");
              row.fromUserId = jsonObject.getInt("fromUserId");
              row.toUserId = jsonObject.getInt("toUserId");
              row.role = jsonObject.getString("role");
              row.shareType = jsonObject.getString("shareType");
              row.online = jsonObject.getInt("online");
              row.allDay = jsonObject.getInt("allDay");
              row.startTime = jsonObject.getString("startTime");
              row.endTime = jsonObject.getString("endTime");
              row.startDay = jsonObject.getString("startDay");
              row.endDay = jsonObject.getString("endDay");
              // Date formatting converter
              String serverTz = jsonObject.getString("timeZone");
              TimeZone serverTimeZone = TimeZone.getTimeZone(serverTz);
              DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
              inputDateFormat.setTimeZone(serverTimeZone);
              // Local date timezone offset
              TimeZone localDayTimeZone = TimeZone.getDefault();
              DateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
              outputDateFormat.setTimeZone(localDayTimeZone);
              // Get the class variables
              java.lang.String dateProgramStartDate = jsonObject.getString("startTime");
              java.lang.String dateProgramEndDate = jsonObject.getString("endTime");
              // Server time zone offset
              DateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
              inputFormat.setTimeZone(serverTimeZone);
              java.util.Date serverStartTime = inputFormat.parse(dateProgramStartDate);
              java.util.Date serverEndTime = inputFormat.parse(dateProgramEndDate);
              // Do date/time conversion
              DateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
              outputFormat.setTimeZone(localDayTimeZone);
              String outputStartTime = outputFormat.format(serverStartTime);
              String outputEndTime = outputFormat.format(serverEndTime);
              row.startTime = outputStartTime;
              row.endTime = outputEndTime;
              // Continue with other variables
              row.repeatDays = jsonObject.getString("daysOfTheWeek");
              row.autoUnlock = 1; // default auto unlock config
              // Insert into the cache
              if (database.getShare(row.shareId) == null) {
                database.insertShare(row);
              } else {
                database.updateShare(row);
              }
            }
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
        // Let the UI display the shares
        Intent aIntent = new Intent("SHARINGLOADED");
        broadcast(aIntent);
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleLogsResponse handles getting logs response
   *
   * @param response string response
   */
  private void handleLogsResponse(String response) {
    if (response != null) {
      if (!response.equalsIgnoreCase("")) {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                fetchLogs();
              }
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            JSONArray fetchedHistory = aJson.getJSONObject("data").getJSONArray("logs");
            for (int i = 0; i < fetchedHistory.length(); i++) {
              JSONObject jsonObject = (JSONObject) fetchedHistory.get(i);
              LockDetails aLockRow = new LockDetails();
              if (!jsonObject.getString("logId").equals("")) {
                aLockRow.id = jsonObject.getInt("logId");
              } else {
                aLockRow.id = 0;
              }
              HistoryEntry historyEntry = new HistoryEntry();
              historyEntry.logId = jsonObject.getInt("logId");
              historyEntry.lockName = jsonObject.getString("lockName");
              historyEntry.lockPictureUrl = jsonObject.getString("lockPictureUrl");
              historyEntry.dateTime = jsonObject.getString("dateTime");
              historyEntry.action = jsonObject.getString("action");
              historyEntry.byUserId = jsonObject.getInt("byUserId");
              historyEntry.byPictureUrl = jsonObject.getString("byPictureUrl");
              historyEntry.byNickname = jsonObject.getString("byNickname");
              historyEntry.toUserId = jsonObject.getInt("toUserId");
              historyEntry.toNickname = jsonObject.getString("toNickname");
              if (!jsonObject.getString("lockId").equals("")) {
                historyEntry.lockId = jsonObject.getInt("lockId");
              } else {
                historyEntry.lockId = 0;
              }
              // Either display the lock owner or fob name
              if (historyEntry.toNickname.equalsIgnoreCase("NONE") || historyEntry.toNickname.equalsIgnoreCase("LOCKOWNERNOTFOUND")) {
                historyEntry.toNickname = jsonObject.getString("fobName");
              }

              historyEntry.longitude = jsonObject.getDouble("longitude");
              historyEntry.latitude = jsonObject.getDouble("latitude");
              // Insert into the cache
              if (database.getHistoryEntry(historyEntry.logId) == null) {
                database.insertHistory(historyEntry);
              } else {
                database.updateHistory(historyEntry);
              }

            }
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
        // Let the UI display the logs
        Intent aIntent = new Intent("HISTORYLOADED");
        broadcast(aIntent);
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleFobsResponse handles getting fobs response
   *
   * @param response string response
   */
  private void handleFobsResponse(String response) {
    Intent aIntent = new Intent("FOBSLOADED");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          String result = aJson.getString("result");
          if (result.equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                fetchFobs();
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (result.equals("success")) {
            // Store the token for persistent credential
            storeToken(aJson);
            database.deleteFobs();
            database.deleteFobLockLinks();
            JSONObject dataObject = aJson.getJSONObject("data");
            JSONObject v1Fobs = dataObject.getJSONObject("v1");
            JSONObject v2Fobs = dataObject.getJSONObject("v2");
            JSONArray firstTimeFobs = v1Fobs.getJSONArray("fobs");
            JSONArray secondTimeFobs = v2Fobs.getJSONArray("fobs");
            for (int i = 0; i < firstTimeFobs.length(); i++) {
              JSONObject jsonObject = firstTimeFobs.getJSONObject(i);
              LockRecord fob = new LockRecord();
              fob.fobId = jsonObject.getInt("fobId");
              fob.name = jsonObject.getString("fobName");
              fob.mac = jsonObject.getString("fobMac");
              fob.serial = jsonObject.getString("fobSerial");
              fob.version = "1F-1.0";
              JSONArray dataArray = jsonObject.getJSONArray("links");
              for (int j = 0; j < dataArray.length(); j++) {
                JSONObject aLinkObject = dataArray.getJSONObject(j);
                Fob aLink = new Fob();
                aLink.linkId = aLinkObject.getInt("fobLockLinkId");
                aLink.fobId = fob.fobId;
                aLink.fobMac = fob.mac;
                aLink.fobName = fob.name;
                aLink.lockFobCode = aLinkObject.getString("lockFobCode");
                aLink.lockFobCodePos = aLinkObject.getInt("lockFobCodePos");
                aLink.lockId = aLinkObject.getInt("lockId");
                aLink.lockMac = aLinkObject.getString("lockMac");
                aLink.lockName = aLinkObject.getString("lockName");
                aLink.lockPictureUrl = aLinkObject.getString("lockPictureUrl");
                if (database.getFobLockLink(aLink.linkId) == null) {
                  database.insertFobLockLink(aLink);
                } else {
                  database.updateFobLockLink(aLink);
                }
              }
              if (database.getFob(fob.fobId) == null) {
                database.insertFob(fob);
              } else {
                database.updateFob(fob);
              }
            }
            for (int i = 0; i < secondTimeFobs.length(); i++) {
              JSONObject jsonObject = secondTimeFobs.getJSONObject(i);
              LockRecord fob = new LockRecord();
              fob.fobId = jsonObject.getInt("fobId");
              fob.name = jsonObject.getString("fobName");
              fob.mac = jsonObject.getString("mac");
              fob.serial = jsonObject.getString("serial");
              fob.version = "2F-2.8";
              JSONArray dataArray = jsonObject.getJSONArray("links");
              for (int j = 0; j < dataArray.length(); j++) {
                JSONObject aLinkObject = dataArray.getJSONObject(j);
                Fob aLink = new Fob();
                // Offset the ID values to avoid duplicates
                aLink.linkId = aLinkObject.getInt("id") + fob.fobId;
                aLink.fobId = fob.fobId;
                aLink.fobMac = fob.mac;
                aLink.fobName = fob.name;
                aLink.lockId = aLinkObject.getInt("id");
                aLink.lockName = aLinkObject.getString("name");
                aLink.lockPictureUrl = aLinkObject.getString("pictureUrl");
                if (database.getFobLockLink(aLink.linkId) == null) {
                  database.insertFobLockLink(aLink);
                } else {
                  database.updateFobLockLink(aLink);
                }
              }
              if (database.getFob(fob.fobId) == null) {
                database.insertFob(fob);
              } else {
                database.updateFob(fob);
              }
            }
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleLoginResponse handles logging in response
   *
   * @param response string response
   */
  private void handleLoginResponse(String response) {
    Intent aIntent = new Intent("LOGIN_FINISHED");
    if (response != null) {
      // Retrieve all content from response
      if (response.equalsIgnoreCase("")) {
        // Connection issue occurred
        broadcast(serviceErrorIntent);
        return;
      } else {
        if (response.equalsIgnoreCase("OFFLINELOGINSUCESS")) {
          SharedPreferences preferences = context.getSharedPreferences("UserInfo", 0);
          aIntent.putExtra("status", true);
          userInfo.serialNum = preferences.getInt("serialNum", 0);
          userInfo.message = preferences.getString("message", "");
          userInfo.serviceName = preferences.getString("serviceName", "");
          userInfo.firstName = preferences.getString("firstName", "");
          userInfo.lastName = preferences.getString("lastName", "");
          userInfo.authId = preferences.getString("authId", "");
          userInfo.phoneNumber = preferences.getString("phoneNumber", "");
          userInfo.pushFlag = preferences.getInt("pushFlag", 0);
        } else {
          try {
            // Convert data into JSON object
            JSONObject aJson = new JSONObject(response);
            String result = aJson.getString("result");
            if (result.equals("failure")) {
              String message = aJson.getString("message");
              if (message.equalsIgnoreCase("Account needs to be confirmed") || message.equalsIgnoreCase("User's Account hasn't been confirmed")) {
                Intent bIntent = new Intent("CONFIRM_ACCOUNT");
                broadcast(bIntent);
                return;
              }
            }
            if (result.equals("success") && aJson.getString("token") != null) {
              aIntent.putExtra("status", true);
              AppController.online = true;
              // Set the token in the cache
              AppController.sessionToken = aJson.getString("token");
              AppController.loggedIn = true;
              // Get JSON data info
              JSONObject data = aJson.getJSONObject("data");
              AppController.userId = data.getInt("userId");
              AppController.userName = data.getString("userName");
              AppController.firstName = data.getString("firstName");
              AppController.pictureUrl = storageUrl + data.getString("pictureUrl");
              JSONArray featureIdArray = data.getJSONArray("featureFlags");
              AppController.featureFlags = new ArrayList<>();
              if (featureIdArray != null) {
                for (int i = 0; i < featureIdArray.length(); i++) {
                  AppController.featureFlags.add(featureIdArray.get(i).toString());
                }
              }
              // Set the application low battery level
              JSONObject appSettings = data.getJSONObject("serverSettings");
              AppController.lowBatteryLevel = appSettings.getInt("lowbatterylevel");
              // Run the database upgrade routine
              database.onUpgrade(database.getWritableDatabase(), 1, 2);
            } else {
              SharedPreferences.Editor settings = context.getSharedPreferences("UserInfo", 0).edit();
              settings.putBoolean("LoginStatus", true);
              settings.apply();
            }
          } catch (Exception e) {
            broadcast(serviceErrorIntent);
          }
        }
      }
    } else {
      // Connection issue occurred
      broadcast(serviceErrorIntent);
    }
    // Send message intent with data results
    broadcast(aIntent);
  }

  /**
   * handleCreateAccountResponse handles creating account response
   *
   * @param response string response
   */
  private void handleCreateAccountResponse(String response) {
    Intent aIntent = new Intent("ACCOUNT_CREATED");
    if (response != null && !response.equalsIgnoreCase("")) {
      try {
        // Convert data into JSON object
        JSONObject jsonObject = new JSONObject(response);
        if (jsonObject.getString("result").equals("success")) {
          // Store the token for persistent credential
          storeToken(jsonObject);
          AppController.userId = jsonObject.getJSONObject("data").getInt("userId");
          // Broadcast results
          broadcast(aIntent);
        } else {
          String errorMessage = jsonObject.getString("message");
          Intent bIntent = new Intent("FAILURE");
          bIntent.putExtra("message", errorMessage);
          broadcast(bIntent);
        }
      } catch (Exception e) {
        broadcast(serviceErrorIntent);
      }
    } else {
      // Connection issue occurred
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleUpdatePasswordResponse handles updating password response
   *
   * @param response string response
   */
  private void handleUpdatePasswordResponse(String response) {
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        // Connection issue occurred
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject jsonObject = new JSONObject(response);
          if (jsonObject.getString("result").equals("success")) {
            Intent aIntent = new Intent("UPDATEPASSWORD");
            // Store the token for persistent credential
            storeToken(jsonObject);
            // Send broadcast to listening activities
            broadcast(aIntent);
          } else {
            Intent bIntent = new Intent("FAILURE");
            bIntent.putExtra("message", jsonObject.getString("message"));
            broadcast(bIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      // Connection issue occurred
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleResetPasswordResponse handles the password reset response
   *
   * @param response string response
   */
  private void handleResetPasswordResponse(String response) {
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        // Connection issue occurred
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject jsonObject = new JSONObject(response);
          if (jsonObject.getString("result").equals("success")) {
            Intent aIntent = new Intent("RESETPASSWORD");
            // Send broadcast to listening activities
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      // Connection issue occurred
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleUpdateUserInfoResponse handles updating user info response
   *
   * @param response string response
   */
  private void handleUpdateUserInfoResponse(String response) {
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        // Connection issue occurred
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject jsonObject = new JSONObject(response);
          if (jsonObject.getString("result").equals("success")) {
            // Store the token for persistent credential
            storeToken(jsonObject);
            Intent aIntent = new Intent("UPDATEUSERINFO");
            // Send broadcast to listening activities
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      // Connection issue occurred
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleRefreshTokenResponse handles the token test response
   *
   * @param response string response
   */
  private void handleRefreshTokenResponse(String response) {
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject jsonObject = new JSONObject(response);
          if (jsonObject.getString("result").equals("success")) {
            // Store new token for refreshing the session inside the app cache
            storeToken(jsonObject);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleLocksResponse handle fetching list of locks response
   *
   * @param response string response
   */
  private void handleLocksResponse(String response) {
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
        return;
      }
      try {
        // Convert data into JSON object
        JSONObject jsonObject = new JSONObject(response);
        String result = jsonObject.getString("result");
        if (result.equals("failure")) {
          String message = jsonObject.getString("message");
          if (message.equals("Token error") || message.equals("missing session")) {
            // Reset session to off
            AppController.loggedIn = false;
            Thread authenticate = new Thread(new Runnable() {
              public void run() {
                try {
                  login(AppController.userName, AppController.password, AppController.rememberMe);
                } catch (Exception e) {
                  broadcast(serviceErrorIntent);
                  e.printStackTrace();
                }
              }
            });
            authenticate.start();
            Thread.sleep(1000);
            if (AppController.loggedIn) {
              fetchLocks();
            }
          } else {
            broadcast(serviceErrorIntent);
          }
        } else {
          ArrayList<Integer> newFetchedLocks = new ArrayList<>();
          // Store the token for persistent credential
          storeToken(jsonObject);
          JSONObject v1Locks = jsonObject.getJSONObject("data");
          JSONObject v2Locks = v1Locks.getJSONObject("v2");
          v1Locks = v1Locks.getJSONObject("v1");
          JSONArray firstTimeLocks = v1Locks.getJSONArray("locks");
          for (int i = 0; i < firstTimeLocks.length(); i++) {
            JSONObject jsonObject1 = firstTimeLocks.getJSONObject(i);
            LockDetails aLockRow = new LockDetails();
            aLockRow.id = jsonObject1.getInt("lockId");
            newFetchedLocks.add(aLockRow.id);
            aLockRow.keyName = jsonObject1.getString("lockName");
            aLockRow.pictureUrl = jsonObject1.getString("pictureUrl");
            aLockRow.lockKey = jsonObject1.getString("lockKey");
            aLockRow.quickClickCode = jsonObject1.getString("quickClick");
            aLockRow.mac = jsonObject1.getString("mac").toUpperCase();
            aLockRow.owned = 1; // 1 for owned, 0 for shared
            aLockRow.serial = jsonObject1.getString("serial");
            aLockRow.fobCodesRefreshState = jsonObject1.getString("fobCodesRefreshState");
            aLockRow.fobCodesAvailable = jsonObject1.getInt("fobCodesAvailable");
            aLockRow.qcCodesRefreshState = jsonObject1.getString("qcCodesRefreshState");
            aLockRow.qcCodesAvailable = jsonObject1.getInt("qcCodesAvailable");
            aLockRow.notification = jsonObject1.getInt("notification");
            String aValue = jsonObject1.getString("battery");
            aLockRow.psk = ""; // No psk for v1
            aLockRow.unlockCommand = ""; // No unlock command for v1
            aLockRow.version = "1P-1.0"; // Version code to differentiate V1 and V2 locks
            if (!aValue.equalsIgnoreCase("")) {
              aLockRow.battery = jsonObject1.getInt("battery");
            } else {
              aLockRow.battery = 0;
            }
            // Insert into the cache
            if (database.getLock(aLockRow.id) == null) {
              aLockRow.autoUnlock = 1; // Set to default
              database.insertLock(aLockRow);
            } else {
              aLockRow.autoUnlock = database.getLock(aLockRow.id).autoUnlock; // Keep the old setting if updating
              database.updateLock(aLockRow);
            }
            // Add the lock to the global lock cache
            LockController aLock = AppController.locks.get(aLockRow.mac);
            if (aLock == null) {
              AppController.locks.put(aLockRow.mac, new LockController(aLockRow.keyName, aLockRow.mac, aLockRow.autoUnlock, Integer.valueOf(aLockRow.id), aLockRow.lockKey, true));
              AppController.locks.get(aLockRow.mac).retryCount = 0;
            } else {
              aLock.address = aLockRow.keyName;
              aLock.displayName = aLockRow.mac;
              aLock.lockType = aLockRow.id;
              aLock.passwordHex = aLockRow.lockKey;
              aLock.useFob = (aLockRow.autoUnlock == 1);
            }
            if (aLockRow.fobCodesRefreshState.equals("high")) {
              AppController.locks.get(aLockRow.mac).connected = true;
            }
            // Set the code if the lock has never been fetched before
            if (AppController.locks.get(aLockRow.mac).code == null) {
              AppController.locks.get(aLockRow.mac).code = 130;
            }
          }
          JSONArray sharedLocks = v1Locks.getJSONArray("sharedLocks");
          for (int i = 0; i < sharedLocks.length(); i++) {
            JSONObject jsonObject1 = sharedLocks.getJSONObject(i);
            LockDetails aLockRow = new LockDetails();
            aLockRow.id = jsonObject1.getInt("lockId");
            newFetchedLocks.add(aLockRow.id);
            aLockRow.keyName = jsonObject1.getString("lockName");
            aLockRow.pictureUrl = jsonObject1.getString("pictureUrl");
            aLockRow.lockKey = jsonObject1.getString("lockKey");
            aLockRow.mac = jsonObject1.getString("mac");
            aLockRow.owned = 0; // 1 for owned, 0 for shared
            aLockRow.fobCodesRefreshState = "none";
            aLockRow.shareType = jsonObject1.getString("shareType");
            // One-time shares have auto unlock off
            aLockRow.autoUnlock = 1;
            if (aLockRow.shareType.equalsIgnoreCase("oneTime")) {
              aLockRow.autoUnlock = 0;
            }
            aLockRow.online = jsonObject1.getInt("online");
            aLockRow.allDay = jsonObject1.getInt("allDay");
            aLockRow.version = "1P-1.0"; // Version code to differentiate V1 and V2 locks
            // Date formatting converter
            String serverTz = jsonObject1.getString("timeZone");
            TimeZone serverTimeZone = TimeZone.getTimeZone(serverTz);
            aLockRow.startDay = jsonObject1.getString("startDay");
            aLockRow.endDay = jsonObject1.getString("endDay");
            DateFormat inputDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            inputDayFormat.setTimeZone(serverTimeZone);
            java.util.Date serverStartDay = inputDayFormat.parse(aLockRow.startDay);
            java.util.Date serverEndDay = inputDayFormat.parse(aLockRow.endDay);
            DateFormat outputDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String outputStartDay = outputDayFormat.format(serverStartDay);
            String outputEndDay = outputDayFormat.format(serverEndDay);
            aLockRow.startDay = outputStartDay;
            aLockRow.endDay = outputEndDay;
            // Get the class variables
            java.lang.String dateProgramStartDate = jsonObject1.getString("startTime");
            java.lang.String dateProgramEndDate = jsonObject1.getString("endTime");
            // Server time zone offset
            DateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            inputFormat.setTimeZone(serverTimeZone);
            java.util.Date serverStartTime = inputFormat.parse(dateProgramStartDate);
            java.util.Date serverEndTime = inputFormat.parse(dateProgramEndDate);
            // Do date/time conversion
            DateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            String outputStartTime = outputFormat.format(serverStartTime);
            String outputEndTime = outputFormat.format(serverEndTime);
            // Set these to the local device time/date
            aLockRow.startTime = outputStartTime;
            aLockRow.endTime = outputEndTime;
            aLockRow.repeatDays = jsonObject1.getString("daysOfTheWeek");
            aLockRow.unlockCommand = ""; // No unlock command for v1
            aLockRow.psk = ""; // No psk for v1
            if (database.getLock(aLockRow.id) == null) {
              aLockRow.autoUnlock = 1; // Set to default
              database.insertLock(aLockRow);
            } else {
              aLockRow.autoUnlock = database.getLock(aLockRow.id).autoUnlock; // Keep the old setting if updating
              database.updateLock(aLockRow);
            }
            // Add the lock to the global lock cache
            LockController aLock = AppController.locks.get(aLockRow.mac);
            if (aLock == null) {
              AppController.locks.put(aLockRow.mac, new LockController(aLockRow.keyName, aLockRow.mac, aLockRow.autoUnlock, Integer.valueOf(aLockRow.id), aLockRow.lockKey, false));
              AppController.locks.get(aLockRow.mac).code = 130;
              AppController.locks.get(aLockRow.mac).retryCount = 0;
            } else {
              aLock.address = aLockRow.keyName;
              aLock.displayName = aLockRow.mac;
              aLock.lockType = aLockRow.id;
              aLock.passwordHex = aLockRow.lockKey;
              aLock.useFob = (aLockRow.autoUnlock == 1);
              aLock.code = 130;
            }
            AppController.locks.get(aLockRow.mac).needsApproval = aLockRow.online != 0;
            AppController.locks.get(aLockRow.mac).message = aLockRow.shareType;
          }
          JSONArray firstTimeV2Locks = v2Locks.getJSONArray("locks");
          for (int i = 0; i < firstTimeV2Locks.length(); i++) {
            JSONObject jsonObject1 = firstTimeV2Locks.getJSONObject(i);
            LockDetails aLockRow = new LockDetails();
            aLockRow.id = jsonObject1.getInt("id");
            newFetchedLocks.add(aLockRow.id);
            aLockRow.keyName = jsonObject1.getString("name");
            aLockRow.pictureUrl = jsonObject1.getString("pictureUrl");
            aLockRow.quickClickCode = jsonObject1.getString("quickClick");
            aLockRow.mac = jsonObject1.getString("mac");
            aLockRow.owned = 1; // 1 for owned, 0 for shared
            aLockRow.serial = jsonObject1.getString("serial");
            aLockRow.lockKey = ""; // No lock key for V2 locks
            aLockRow.notification = jsonObject1.getInt("notification");
            aLockRow.version = "2P-2.8"; // Version code to differentiate V1 and V2 locks
            aLockRow.psk = jsonObject1.getString("psk");
            aLockRow.unlockCommand = jsonObject1.getString("unlockCommand");
            // Insert into the cache
            if (database.getLock(aLockRow.id) == null) {
              aLockRow.autoUnlock = 1; // Set to default
              database.insertLock(aLockRow);
            } else {
              aLockRow.autoUnlock = database.getLock(aLockRow.id).autoUnlock; // Keep the old setting if updating
              database.updateLock(aLockRow);
            }
            // Add the lock to the global lock cache
            LockController aLock = AppController.locks.get(aLockRow.mac);
            if (aLock == null) {
              AppController.locks.put(aLockRow.mac, new LockController(aLockRow.keyName, aLockRow.mac, aLockRow.autoUnlock, Integer.valueOf(aLockRow.id), "", true));
              AppController.locks.get(aLockRow.mac).passcode = aLockRow.psk;
              AppController.locks.get(aLockRow.mac).sessionKeyHex = aLockRow.unlockCommand;
              AppController.locks.get(aLockRow.mac).retryCount = 0;
            } else {
              aLock.address = aLockRow.keyName;
              aLock.displayName = aLockRow.mac;
              aLock.lockType = aLockRow.id;
              aLock.passwordHex = aLockRow.lockKey;
              aLock.passcode = aLockRow.psk;
              aLock.sessionKeyHex = aLockRow.unlockCommand;
              aLock.useFob = (aLockRow.autoUnlock == 1);
            }
            // Set the code if the lock has never been fetched before
            if (AppController.locks.get(aLockRow.mac).code == null) {
              AppController.locks.get(aLockRow.mac).code = 130;
            }
          }
          JSONArray sharedV2Locks = v2Locks.getJSONArray("sharedLocks");
          for (int i = 0; i < sharedV2Locks.length(); i++) {
            JSONObject jsonObject1 = sharedV2Locks.getJSONObject(i);
            LockDetails aLockRow = new LockDetails();
            aLockRow.id = jsonObject1.getInt("lockId");
            newFetchedLocks.add(aLockRow.id);
            aLockRow.keyName = jsonObject1.getString("lockName");
            aLockRow.pictureUrl = jsonObject1.getString("pictureUrl");
            aLockRow.mac = jsonObject1.getString("mac");
            aLockRow.owned = 0; // 1 for owned, 0 for shared
            aLockRow.fobCodesRefreshState = "none";
            aLockRow.lockKey = ""; // No lock key for V2 locks
            aLockRow.shareType = jsonObject1.getString("shareType");
            // One-time shares have auto unlock off
            aLockRow.autoUnlock = 1;
            if (aLockRow.shareType.equalsIgnoreCase("oneTime")) {
              aLockRow.autoUnlock = 0;
            }
            aLockRow.online = jsonObject1.getInt("online");
            aLockRow.allDay = jsonObject1.getInt("allDay");
            // Date formatting converter
            String serverTz = jsonObject1.getString("timeZone");
            TimeZone serverTimeZone = TimeZone.getTimeZone(serverTz);
            aLockRow.startDay = jsonObject1.getString("startDay");
            aLockRow.endDay = jsonObject1.getString("endDay");
            aLockRow.version = "2P-2.8"; // Version code to differentiate V1 and V2 locks
            DateFormat inputDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            inputDayFormat.setTimeZone(serverTimeZone);
            java.util.Date serverStartDay = inputDayFormat.parse(aLockRow.startDay);
            java.util.Date serverEndDay = inputDayFormat.parse(aLockRow.endDay);
            DateFormat outputDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String outputStartDay = outputDayFormat.format(serverStartDay);
            String outputEndDay = outputDayFormat.format(serverEndDay);
            aLockRow.startDay = outputStartDay;
            aLockRow.endDay = outputEndDay;
            // Get the class variables
            java.lang.String dateProgramStartDate = jsonObject1.getString("startTime");
            java.lang.String dateProgramEndDate = jsonObject1.getString("endTime");
            // Server time zone offset
            DateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            inputFormat.setTimeZone(serverTimeZone);
            java.util.Date serverStartTime = inputFormat.parse(dateProgramStartDate);
            java.util.Date serverEndTime = inputFormat.parse(dateProgramEndDate);
            // Do date/time conversion
            DateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            String outputStartTime = outputFormat.format(serverStartTime);
            String outputEndTime = outputFormat.format(serverEndTime);
            // Set these to the local device time/date
            aLockRow.startTime = outputStartTime;
            aLockRow.endTime = outputEndTime;
            aLockRow.repeatDays = jsonObject1.getString("daysOfTheWeek");
            aLockRow.unlockCommand = jsonObject1.getString("unlockCommand");
            aLockRow.psk = jsonObject1.getString("psk");
            if (database.getLock(aLockRow.id) == null) {
              aLockRow.autoUnlock = 1; // Set to default
              database.insertLock(aLockRow);
            } else {
              aLockRow.autoUnlock = database.getLock(aLockRow.id).autoUnlock; // Keep the old setting if updating
              database.updateLock(aLockRow);
            }
            // Add the lock to the global lock cache
            LockController aLock = AppController.locks.get(aLockRow.mac);
            if (aLock == null) {
              AppController.locks.put(aLockRow.mac, new LockController(aLockRow.keyName, aLockRow.mac, aLockRow.autoUnlock, Integer.valueOf(aLockRow.id), aLockRow.lockKey, false));
              AppController.locks.get(aLockRow.mac).code = 130;
              AppController.locks.get(aLockRow.mac).passcode = aLockRow.psk;
              AppController.locks.get(aLockRow.mac).sessionKeyHex = aLockRow.unlockCommand;
              AppController.locks.get(aLockRow.mac).retryCount = 0;
            } else {
              aLock.address = aLockRow.keyName;
              aLock.displayName = aLockRow.mac;
              aLock.lockType = aLockRow.id;
              aLock.passwordHex = aLockRow.lockKey;
              aLock.useFob = (aLockRow.autoUnlock == 1);
              aLock.code = 130;
              aLock.passcode = aLockRow.psk;
              aLock.sessionKeyHex = aLockRow.unlockCommand;
            }
            AppController.locks.get(aLockRow.mac).needsApproval = aLockRow.online != 0;
            AppController.locks.get(aLockRow.mac).message = aLockRow.shareType;
          }
          // Find cached locks that were not returned by the server
          ArrayList<LockDetails> currentLocks = getLocks();
          ArrayList<Integer> lockChangesNeeded = new ArrayList<>();
          for (int i = 0; i < currentLocks.size(); i++) {
            LockDetails aLockRow = currentLocks.get(i);
            Boolean lockFound = false;
            for (int j = 0; j < newFetchedLocks.size(); j++) {
              if (aLockRow.id == newFetchedLocks.get(j).intValue()) {
                lockFound = true;
                break;
              }
            }
            // Lock no longer authorized
            if (!lockFound) {
              lockChangesNeeded.add(aLockRow.id);
            }
          }
          // Remove the outdated locks from the local database
          for (int i = 0; i < lockChangesNeeded.size(); i++) {
            database.deleteLockById(lockChangesNeeded.get(i));
          }
        }
      } catch (Exception e1) {
        Intent aIntent = new Intent("LOCKSLOADED");
        broadcast(aIntent);
      }
    } else {
      Intent aIntent = new Intent("LOCKSLOADED");
      broadcast(aIntent);
    }
    Intent aIntent = new Intent("LOCKSLOADED");
    broadcast(aIntent);
  }

  /**
   * handleResendEmailResponse handles the response to re-sending the confirmation email
   *
   * @param response string response
   */
  private void handleResendEmailResponse(String response) {
    if (response != null && !response.equalsIgnoreCase("")) {
      try {
        // Convert data into JSON object
        JSONObject aJson = new JSONObject(response);
        String result = aJson.getString("result");
        if (result.equals("failure")) {
          broadcast(serviceErrorIntent);
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * canUnlock handles the response of the unlock authorization check
   *
   * @param response string response
   * @param lockId The id number for the lock being commanded
   * @return true if the lock may be unlocked
   */
  private boolean canUnlock(String response, final String lockId) {
    boolean allowed = false;
    new Intent("CANUNLOCK");
    if (response != null && !response.equalsIgnoreCase("")) {
      try {
        // Convert data into JSON object
        JSONObject aJson = new JSONObject(response);
        if (aJson.getString("result").equals("failure")) {
          String message = aJson.getString("message");
          if (message.equals("Token error") || message.equals("missing session")) {
            // Reset session to off
            AppController.loggedIn = false;
            Thread authenticate = new Thread(new Runnable() {
              public void run() {
                try {
                  login(AppController.userName, AppController.password, AppController.rememberMe);
                } catch (Exception e) {
                  broadcast(serviceErrorIntent);
                  e.printStackTrace();
                }
              }
            });
            authenticate.start();
            Thread.sleep(1000);
            if (AppController.loggedIn) {
              allowed = checkCanUnlock(lockId);
            }
          }
        } else {
          // Store the token for persistent credential
          storeToken(aJson);
          allowed = true;
        }
      } catch (Exception e) {
        allowed = false;
      }
    }
    return allowed;
  }

  /**
   * handleUserPhotoResponse handles Uploading user photo response
   *
   * @param response string response
   * @param fileLocation The string path of photo
   */
  private void handleUserPhotoResponse(String response, final String fileLocation) {
    if (response != null && !response.equalsIgnoreCase("")) {
      try {
        // Convert data into JSON object
        JSONObject aJson = new JSONObject(response);
        String result = aJson.getString("result");
        if (result.equals("failure")) {
          String message = aJson.getString("message");
          if (message.equals("Token error") || message.equals("missing session")) {
            // Reset session to off
            AppController.loggedIn = false;
            Thread authenticate = new Thread(new Runnable() {
              public void run() {
                try {
                  login(AppController.userName, AppController.password, AppController.rememberMe);
                } catch (Exception e) {
                  broadcast(serviceErrorIntent);
                  e.printStackTrace();
                }
              }
            });
            authenticate.start();
            Thread.sleep(1000);
            if (AppController.loggedIn) {
              uploadUserPhotoAsync(fileLocation);
            }
          }
        } else {
          // Store the token for persistent credential
          storeToken(aJson);
          setUploadedFilePath(aJson.getString("filepath"));
          AppController.pictureUrl = aJson.getString("filepath");
          broadcast(new Intent("PICTURE_UPLOADED"));
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * handleUnlockCommandsResponse handles the fob sync response
   *
   * @param response string response
   * @param mac The MAC address of the fob
   * @param session The session sent along with the request
   */
  private void handleUnlockCommandsResponse(String response, final String mac, final String session) {
    Intent aIntent = new Intent("V2LOCKUNLOCK");
    if (response != null) {
      if (!response.equalsIgnoreCase("")) {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                syncFob(mac, session);
              }
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            // Get the json object for the commands
            JSONObject jsonDataObject = aJson.getJSONObject("data");
            JSONArray enumeratedCommands = jsonDataObject.getJSONArray("commands");
            String macAddress = jsonDataObject.getString("mac");
            LockController aLockControl = AppController.locks.get(macAddress);
            ArrayList<String> commands = new ArrayList<String>();
            for (int i = 0; i < enumeratedCommands.length(); i++) {
              commands.add(enumeratedCommands.getString(i));
            }
            // Now add the commands to the queue
            for (int k = 0; k < commands.size(); k++) {
              SessionKeys sk = new SessionKeys();
              sk.payload = ByteUtils.hexToBytes(commands.get(k));
              // Add the packet
              aLockControl.packets.add(sk);
            }
            // Start commands
            aLockControl.service.sendNextPacket(aLockControl);
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * handleUnlockV2Response handles unlocking V2 devices response
   *
   * @param response string response
   * @param lockMacAddr The MAC address of the lock
   * @param sessionKey The session sent along with the request
   */
  private void handleUnlockV2Response(String response, final String lockMacAddr, final String sessionKey) {
    Intent aIntent = new Intent("V2LOCKUNLOCK");
    if (response != null) {
      if (!response.equalsIgnoreCase("")) {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                sendUnlockV2(lockMacAddr, sessionKey);
              }
            } else {
              broadcast(new Intent("NO_UNLOCK"));
            }
          } else {
            // Store the token for persistent credential
            storeToken(aJson);
            // Get the json object for the commands
            JSONObject jsonDataObject = aJson.getJSONObject("data");
            JSONArray enumeratedCommands = jsonDataObject.getJSONArray("commands");
            String macAddress = jsonDataObject.getString("mac");
            LockController aLockControl = AppController.locks.get(macAddress);
            // First clear the old queue
            aLockControl.packets.clear();
            ArrayList<String> commands = new ArrayList<String>();
            for (int i = 0; i < enumeratedCommands.length(); i++) {
              commands.add(enumeratedCommands.getString(i));
            }
            // Now add the commands to the queue
            for (int k = 0; k < commands.size(); k++) {
              SessionKeys sk = new SessionKeys();
              sk.payload = ByteUtils.hexToBytes(commands.get(k));
              // Add the packet
              aLockControl.packets.add(sk);
            }
            // Start commands
            aLockControl.service.sendNextPacket(aLockControl);
          }
        } catch (Exception e) {
          broadcast(new Intent("NO_UNLOCK"));
        }
      } else {
        // Let the lock controller handle the missing response
        AppController.locks.get(lockMacAddr).handleUnlockFailure();
      }
    } else {
      // Let the lock controller handle the missing response
      AppController.locks.get(lockMacAddr).handleUnlockFailure();
    }
  }

  /**
   * handleAddLockV2Response handles adding a V2 lock response
   *
   * @param response string response
   * @param aLock The detail record of a lock that was added
   */
  private void handleAddLockV2Response(String response, final LockDetails aLock) {
    Intent aIntent = new Intent("ADDEDLOCK");
    if (response != null) {
      if (response.equalsIgnoreCase("")) {
        broadcast(serviceErrorIntent);
      } else {
        try {
          // Convert data into JSON object
          JSONObject aJson = new JSONObject(response);
          if (aJson.getString("result").equals("failure")) {
            String message = aJson.getString("message");
            // Possible bad auth token, retry login
            if (message.equals("Token error") || message.equals("missing session")) {
              // Reset session to off
              AppController.loggedIn = false;
              Thread authenticate = new Thread(new Runnable() {
                public void run() {
                  try {
                    login(AppController.userName, AppController.password, AppController.rememberMe);
                  } catch (Exception e) {
                    broadcast(serviceErrorIntent);
                    e.printStackTrace();
                  }
                }
              });
              authenticate.start();
              Thread.sleep(1000);
              if (AppController.loggedIn) {
                addLockV2(aLock);
              }
            } else {
              broadcast(serviceErrorIntent);
            }
          } else if (aJson.getString("result").equals("success")) {
            // Store the token for persistent credentials
            storeToken(aJson);
            JSONObject jsonObject = aJson.getJSONObject("data").getJSONObject("lock");
            // Populate the locks table with the latest changes from the data response
            LockDetails aNewLockRow = new LockDetails();
            aNewLockRow.id = jsonObject.getInt("id");
            aNewLockRow.keyName = jsonObject.getString("name");
            aNewLockRow.pictureUrl = jsonObject.getString("pictureUrl");
            aNewLockRow.quickClickCode = jsonObject.getString("quickClick");
            aNewLockRow.mac = jsonObject.getString("mac").toUpperCase();
            aNewLockRow.owned = 1; // 1 for owned, 0 for shared
            aNewLockRow.serial = jsonObject.getString("serial");
            aNewLockRow.version = "2P-2.8";
            aNewLockRow.lockKey = "";
            aNewLockRow.autoUnlock = aLock.autoUnlock; // Pass on this attribute so it's never null
            // Create lock controller object and retry count
            AppController.locks.put(aNewLockRow.mac, new LockController(aNewLockRow.keyName, aNewLockRow.mac, aNewLockRow.autoUnlock, Integer.valueOf(aNewLockRow.id), aNewLockRow.lockKey, true));
            AppController.locks.get(aNewLockRow.mac).retryCount = 0;
            AppController.locks.get(aNewLockRow.mac).setCode(Integer.valueOf(130));
            // Store the lock in our cache
            database.insertLock(aNewLockRow);
            aIntent.putExtra("newlock", aNewLockRow);
            broadcast(aIntent);
          }
        } catch (Exception e) {
          broadcast(serviceErrorIntent);
        }
      }
    } else {
      broadcast(serviceErrorIntent);
    }
  }

  /**
   * handleLockPhotoResponse handles the lock photo upload response
   *
   * @param response The server response
   * @param lockId The lock ID to upload to
   * @param fileLocation The file path to upload
   */
  private void handleLockPhotoResponse(String response, final int lockId, final String fileLocation) {
    if (response != null && !response.equalsIgnoreCase("")) {
      try {
        // Convert data into JSON object
        JSONObject aJson = new JSONObject(response);
        String result = aJson.getString("result");
        if (result.equals("failure")) {
          String message = aJson.getString("message");
          if (message.equals("Token error") || message.equals("missing session")) {
            // Reset session to off
            AppController.loggedIn = false;
            Thread authenticate = new Thread(new Runnable() {
              public void run() {
                try {
                  login(AppController.userName, AppController.password, AppController.rememberMe);
                } catch (Exception e) {
                  broadcast(serviceErrorIntent);
                  e.printStackTrace();
                }
              }
            });
            authenticate.start();
            Thread.sleep(1000);
            if (AppController.loggedIn) {
              uploadLockPicture(lockId, fileLocation);
            }
          }
        } else {
          // Store the token for persistent credential
          storeToken(aJson);
          setUploadedFilePath(aJson.getString("filepath"));
          Intent aIntent = new Intent("UPLOADEDPICTURE");
          aIntent.putExtra("PICTUREURL", getUploadedFilePath());
          aIntent.putExtra("LOCKID", lockId);
          broadcast(aIntent);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * handleLockPhotoV2Response handles the V2 lock photo upload response
   *
   * @param response The server response
   * @param lockId The lock ID to upload to
   * @param fileLocation The file path to upload
   */
  private void handleLockPhotoV2Response(String response, final int lockId, final String fileLocation) {
    if (response != null && !response.equalsIgnoreCase("")) {
      try {
        // Convert data into JSON object
        JSONObject aJson = new JSONObject(response);
        String result = aJson.getString("result");
        if (result.equals("failure")) {
          String message = aJson.getString("message");
          if (message.equals("Token error") || message.equals("missing session")) {
            // Reset session to off
            AppController.loggedIn = false;
            Thread authenticate = new Thread(new Runnable() {
              public void run() {
                try {
                  login(AppController.userName, AppController.password, AppController.rememberMe);
                } catch (Exception e) {
                  broadcast(serviceErrorIntent);
                  e.printStackTrace();
                }
              }
            });
            authenticate.start();
            Thread.sleep(1000);
            if (AppController.loggedIn) {
              uploadLockPictureAsync(lockId, fileLocation);
            }
          }
        } else {
          // Store the token for persistent credential
          storeToken(aJson);
          setUploadedFilePath(aJson.getString("filepath"));
          Intent aIntent = new Intent("UPLOADEDPICTURE");
          aIntent.putExtra("PICTUREURL", getUploadedFilePath());
          aIntent.putExtra("LOCKID", lockId);
          broadcast(aIntent);
        }
      } catch (Exception e) {
      }
    }
  }

  private void removeLockFromCache(String lockMac) {
    AppController.locks.remove(lockMac);
  }

  /**
   * Posts the given JSON object to the server
   *
   * @param url The endpoint URL
   * @param body The request body, or null for none
   * @return string from server response
   */
  private static String postJson(String url, JSONObject body) {
    System.setProperty("http.keepAlive", "false");
    try {
      HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();

      // ssl context with the default trust managers
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, null, new SecureRandom());

      // set socket factory
      conn.setSSLSocketFactory(sslContext.getSocketFactory());

      conn.setReadTimeout(20000); // milliseconds
      conn.setConnectTimeout(10000); // milliseconds
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setRequestProperty("Connection", "close");
      conn.setRequestProperty("charset", "utf-8");
      conn.setRequestProperty("Authorization", "Bearer " + AppController.sessionToken);

      try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
        if (body != null) {
          os.writeBytes(body.toString());
        }
      }

      conn.connect();
      InputStream is = conn.getInputStream();
      return (is != null) ? readStream(is) : "Did not work!";
    } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
      e.printStackTrace();
    }
    return "";
  }

  private void handleV2UploadResponse(String response, int sentCount) {
    try {
      // Convert data into JSON object
      JSONObject aJson = new JSONObject(response);
      String result = aJson.getString("result");
      if (result.equals("success")) {
        // Store the token for persistent credentials
        storeToken(aJson);
        // Clear the submissions that were sent; those queued meanwhile wait for the next upload
        synchronized (AppController.getInstance()) {
          AppController.getInstance().pendingSubmissions.subList(0, sentCount).clear();
        }
        // Save the cache
        AppController.getInstance().savePendingUploads(context);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * uploadLockPhoto uploads an image file from the specified file path using a multipart/form
   * post to the server
   *
   * @param file is the image file to be uploaded
   * @param lockId The id of the lock the picture belongs to
   */
  private String uploadLockPhoto(String file, int lockId) throws IOException {
    // Setup new HTTP client connection
    HttpClient httpClient = new DefaultHttpClient();
    // Set endpoint
    HttpPost httpPost = new HttpPost(baseUrl + lockPhotoPath + "/");
    // Append header
    httpPost.addHeader("Authorization", "Bearer " + AppController.sessionToken);
    // Create multi-part entity builder
    org.apache.http.entity.mime.MultipartEntityBuilder builder = org.apache.http.entity.mime.MultipartEntityBuilder.create();
    // Build file object
    File fileInput = new File(file);
    org.apache.http.entity.mime.content.FileBody fileBody = new org.apache.http.entity.mime.content.FileBody(fileInput);
    // Set browser compatible
    builder.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
    // Add the file to the entity builder
    builder.addPart("uploadfile", fileBody);
    // Add the lock id to the entity builder
    builder.addTextBody("lockId", String.valueOf(lockId));
    // Add the entity to the POST body
    httpPost.setEntity(builder.build());
    // Make the multipart upload POST request and read the response
    InputStream is = httpClient.execute(httpPost).getEntity().getContent();
    return (is != null) ? readStream(is) : "Did not work!";
  }

  /**
   * uploadLockPhotoV2 uploads an image file for a V2 lock using a multipart/form post to the server
   *
   * @param file is the image file to be uploaded
   * @param lockId The id of the lock the picture belongs to
   */
  private String uploadLockPhotoV2(String file, int lockId) throws IOException {
    // Setup new HTTP client connection
    HttpClient httpClient = new DefaultHttpClient();
    // Set endpoint
    HttpPost httpPost = new HttpPost(baseUrl + lockPhotoV2Path + "/");
    // Append header
    httpPost.addHeader("Authorization", "Bearer " + AppController.sessionToken);
    // Create multi-part entity builder
    org.apache.http.entity.mime.MultipartEntityBuilder builder = org.apache.http.entity.mime.MultipartEntityBuilder.create();
    // Build file object
    File fileInput = new File(file);
    org.apache.http.entity.mime.content.FileBody fileBody = new org.apache.http.entity.mime.content.FileBody(fileInput);
    // Set browser compatible
    builder.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
    // Add the file to the entity builder
    builder.addPart("uploadfile", fileBody);
    // Add the lock id to the entity builder
    builder.addTextBody("lockId", String.valueOf(lockId));
    // Add the entity to the POST body
    httpPost.setEntity(builder.build());
    // Make the multipart upload POST request and read the response
    InputStream is = httpClient.execute(httpPost).getEntity().getContent();
    return (is != null) ? readStream(is) : "Did not work!";
  }

  /**
   * uploadUserPhotoRequest uploads an image file from the specified file path using a
   * multipart/form post to the server
   *
   * @param filePath is the image file to be uploaded
   */
  private String uploadUserPhotoRequest(String filePath) throws IOException {
    // Setup new HTTP client connection
    HttpClient httpClient = new DefaultHttpClient();
    // Set endpoint
    HttpPost httpPost = new HttpPost(baseUrl + userPhotoPath + "/");
    // Append header
    httpPost.addHeader("Authorization", "Bearer " + AppController.sessionToken);
    // Create multi-part entity builder
    org.apache.http.entity.mime.MultipartEntityBuilder builder = org.apache.http.entity.mime.MultipartEntityBuilder.create();
    // Build file object
    File fileInput = new File(filePath);
    org.apache.http.entity.mime.content.FileBody fileBody = new org.apache.http.entity.mime.content.FileBody(fileInput);
    // Set browser compatible
    builder.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
    // Add the file to the entity builder
    builder.addPart("uploadfile", fileBody);
    // Add the entity to the POST body
    httpPost.setEntity(builder.build());
    // Make the multipart upload POST request and read the response
    InputStream is = httpClient.execute(httpPost).getEntity().getContent();
    return (is != null) ? readStream(is) : "Did not work!";
  }

}
