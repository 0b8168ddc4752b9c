/*
 * Shows and edits the settings of one lock, passed in as a LockDetails extra. Edits go to the
 * server through NokeApiClient, and the server's answers come back as local LOCK_UPDATED and
 * LOCK_DELETED broadcasts to a receiver that lives from onCreate to onDestroy. lockData holds the
 * stored values and editedLockData the values being sent. A saved quick-click sequence is then
 * written to the connected lock through LockController, whose answer arrives in onCommandResult.
 * Quick-click codes are strings of "1" (short press) and "2" (long press), drawn as icons by the
 * static span helpers.
 */
package com.belsato.noke.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.MyLocksActivity;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditLockActivity extends android.support.v7.app.AppCompatActivity implements LockController.CommandCallback {

    /**
     * One shared factory builds every Spannable that buildIconSpannable returns.
     */
    private static final Spannable.Factory spanFactory = Spannable.Factory.getInstance();

    /**
     * Maps a literal-text pattern to the drawable drawn over each match. Both keys are single
     * distinct characters, so the map's unspecified iteration order cannot change the result.
     */
    private static final Map<Pattern, Integer> patternIcons = new HashMap<>();

    static {
        // "1" is the character the short-click button appends and "2" the one the long-click
        // button appends, so each press shows as its own icon.
        registerIcon(EditLockActivity.patternIcons, "1", R.drawable.tapshortlabel);
        registerIcon(EditLockActivity.patternIcons, "2", R.drawable.taplonglabel);
    }

    /**
     * Copies the text into a new Spannable and lays an ImageSpan over each registered character.
     * For example, "1211" gets four icon spans, and an empty string comes back with none.
     */
    public static Spannable buildIconSpannable(final Context context, final CharSequence text) {
        final Spannable s = EditLockActivity.spanFactory.newSpannable(text);
        EditLockActivity.applyIcons(context, s);
        return s;
    }

    private static void registerIcon(final Map<Pattern, Integer> icons, final String pattern, final int resourceId) {
        // Pattern.quote makes the key match its text literally, even if it later contains regex
        // metacharacters.
        icons.put(Pattern.compile(Pattern.quote(pattern)), resourceId);
    }

    /**
     * For each match of each registered pattern, ImageSpans that lie wholly inside the match are
     * removed and replaced by the pattern's icon. If an overlapping ImageSpan reaches outside the
     * match, that match is left as it is. Returns true only when at least one span was set, so
     * empty text returns false.
     */
    public static boolean applyIcons(final Context context, final Spannable s) {
        boolean hasChanges = false;
        for (final Map.Entry<Pattern, Integer> entry : EditLockActivity.patternIcons.entrySet()) {
            final Pattern pattern = entry.getKey();
            final Matcher matcher = pattern.matcher(s);
            while (matcher.find()) {
                boolean set = true;
                // getSpans returns every ImageSpan that overlaps the match, including ones that
                // start before it or end after it. The bounds test below sorts those two cases
                // apart.
                for (final ImageSpan span : s.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
                    if (s.getSpanStart(span) >= matcher.start() && s.getSpanEnd(span) <= matcher.end()) {
                        s.removeSpan(span);
                    } else {
                        set = false;
                        break;
                    }
                }
                if (set) {
                    hasChanges = true;
                    final int resId = entry.getValue();
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted right before or after a match
                    // from being pulled into its icon.
                    s.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasChanges;
    }

    /**
     * Shows the lock name. Its text becomes keyName only when the accept menu item or rekey is
     * used.
     */
    private EditText lockNameEdit;

    private TextView lockHeaderImage;
    private TextView serialNumberText;
    private TextView quickClickText;
    private TextView unlockSettingText;
    private TextView unlockMethodText;
    /**
     * Progress is the lock's code minus 60. Moving it writes the code back at once.
     */
    private SeekBar rangeBar;
    private Switch autoUnlockSwitch;
    private Switch notificationSwitch;
    private Button forgetButton;
    private Button updateButton;
    private Button rekeyButton;
    private Button saveButton;

    private ProgressDialog progressDialog;
    /**
     * Controller found by mac when the screen opens. It is null when no controller is registered
     * for that mac.
     */
    private LockController lock;

    private Button shortClickButton;
    private Button longClickButton;
    private Button deleteClickButton;

    /**
     * lockData starts as the stored state from the intent. It is updated locally as settings
     * change, and for quick-click only after the lock confirms the write.
     */
    private LockDetails lockData = new LockDetails();
    /**
     * Values gathered for the next server request or lock write. The quick-click buttons keep its
     * quickClickCode current with the field.
     */
    private LockDetails editedLockData = new LockDetails();

    private NokeApiClient lockManager;

    BroadcastReceiver lockReceiver;

    /**
     * Server path for name and notification edits. Receiving it in a LOCK_UPDATED reply leads back
     * to the lock list.
     */
    String editPath = "v1/lock/edit";
    /**
     * Path for quick-click edits. The receiver compares the reply's request with this same literal
     * to start the lock write.
     */
    String quickClickPath = "v1/lock/edit/quickclick";
    String keysPath = "v1/lock/edit/keys";

    IntentFilter lockFilter = new IntentFilter();

    private void registerLockReceiver() {
        // LOCK_UPDATED carries a JSON string in EXTRA_DATA whose "request" names the path that was
        // updated. Only the quick-click path continues on to the hardware step.
        lockReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("LOCK_UPDATED")) {
                    String responseData = intent.getStringExtra("EXTRA_DATA");
                    try {
                        JSONObject jsonResponse = new JSONObject(responseData);
                        String request = jsonResponse.getString("request");
                        if (request.equals("v1/lock/edit/quickclick")) {
                            retryQuickClickSet();
                        } else {
                            // Until this screen has shown a progress dialog, an update, such as
                            // one from the notification switch, leaves the screen open.
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                                Intent myLocksIntent = new Intent(getApplicationContext(), MyLocksActivity.class);
                                myLocksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(myLocksIntent);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed EXTRA_DATA or a missing "request" key is only logged, and the
                        // screen stays as it is.
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equalsIgnoreCase("LOCK_DELETED")) {
                    returnToLocks();
                }
            }
        };
        // Both actions share one filter. LocalBroadcastManager delivers only broadcasts sent
        // inside this process.
        lockFilter.addAction("LOCK_DELETED");
        lockFilter.addAction("LOCK_UPDATED");

        // The receiver must be registered before any request is sent, or the reply could arrive
        // with no one listening.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lockReceiver, lockFilter);

    }

    /**
     * Dismisses any progress dialog first so it does not outlive the activity. CLEAR_TOP brings
     * back an existing lock list and removes the activities above it.
     */
    private void returnToLocks() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        Intent myLocksIntent = new Intent(getApplicationContext(), MyLocksActivity.class);
        myLocksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myLocksIntent);
        finish();
    }

    /**
     * The lock is looked up by mac, the same key used in onCreate. The result comes back
     * through onCommandResult, because this activity is set as the listener first.
     */
    private void retryQuickClickSet() {
        LockController currentLock = AppController.locks.get(lockData.mac);
        // The code is written only when a controller exists for the mac and its pending flag is
        // set. Otherwise the dialog's Retry calls this method again, which repeats until the write
        // starts or the user cancels.
        if(currentLock != null && currentLock.pending) {
            currentLock.listener = EditLockActivity.this;
            currentLock.setLockBits(editedLockData.quickClickCode);
        } else {
            new AlertDialog.Builder(EditLockActivity.this)
                    .setTitle("Edit Quick-Click")
                    .setMessage("Noke not connected. Press shackle on noke to connect before retrying.")
                    .setPositiveButton("Retry",  new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            retryQuickClickSet();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,  new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Drops the last character, so "121" becomes "12", and returns an empty string unchanged. The
     * delete button uses it to remove the last press.
     */
    public String stripLastChar(String s) {
        return s.length() > 0 ? s.substring(0, s.length() - 1) : s;
    }

    @Override
    public void onCommandResult(final LockController lock, final Boolean result, final String request) {
        if (result && request.equals("SETQUICKCODE")) {
            // Once the stored code equals the edited one, later key presses compare against the
            // new value. Pressing back to it keeps the save button hidden.
            lockData.quickClickCode = editedLockData.quickClickCode;
            // Posting to the main looper runs the dialog and view changes on the UI thread,
            // whatever thread delivers the result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(EditLockActivity.this)
                            .setTitle("Success")
                            .setMessage("Quick-click has been changed successfully")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }
                            })
                            .show();
                    // The saved code now matches the stored one, so there is nothing left to save.
                    saveButton.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Pops up the two unlock methods anchored to the tapped view. The label, switch and cached
     * lock are kept in step.
     */
    public void chooseMethod(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.unlock_method_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.one_step_unlock:
                        // autoUnlock 1 means one-step unlock and 0 means two-step; the auto-unlock
                        // switch mirrors it. Picking the current method changes nothing. A change
                        // goes to the local cache only, with no server request.
                        if(lockData.autoUnlock == 0) {
                            unlockSettingText.setText(R.string.onestepunlock);
                            autoUnlockSwitch.setChecked(true);
                            lockData.autoUnlock = 1;
                            lockManager.updateLockCache(lockData);
                        }
                        return true;
                    case R.id.two_step_unlock:
                        if(lockData.autoUnlock == 1) {
                            unlockSettingText.setText(R.string.twostepunlock);
                            autoUnlockSwitch.setChecked(false);
                            lockData.autoUnlock = 0;
                            lockManager.updateLockCache(lockData);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Removes the lock through the v1 or v2 call, chosen by version. The
     * LOCK_DELETED broadcast then returns to the lock list.
     */
    public void forgetLock() {

        // Shown until returnToLocks dismisses it when LOCK_DELETED arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.savingchanges));
        progressDialog.show();

        // version "1P-1.0" picks the v1 API calls; every other value uses v2. The same choice is
        // made wherever this screen reaches the server.
        if(lockData.version.equals("1P-1.0")) {
            lockManager.deleteLock(lockData);
        } else {
            lockManager.deleteLockV2(lockData);
        }
    }

    public void rekeyLock() {
        // Sets a global flag for the screen that receives the result.
        AppController.rekeyRequested = true;
        // Builds the edited record from the current field values, including an unsaved name and
        // quick-click, with the copies carried over from lockData. No server call is made here.
        editedLockData.id = lockData.id;
        editedLockData.keyName = lockNameEdit.getText().toString();
        if(!lockData.keyName.equals(editedLockData.keyName)) {
        }
        editedLockData.pictureUrl = lockData.pictureUrl;
        editedLockData.mac = lockData.mac;
        // toString returns the plain "1" and "2" characters, because the icons are spans over the
        // text, not part of it.
        editedLockData.quickClickCode = quickClickText.getText().toString();
        if(!lockData.quickClickCode.equals(editedLockData.quickClickCode)) {
        }
        editedLockData.lockKey = lockData.lockKey;
        editedLockData.version = lockData.version;
        // The switch state decides autoUnlock: checked gives 1, unchecked gives 0.
        if (autoUnlockSwitch.isChecked()) {
            editedLockData.autoUnlock = 1;
        } else {
            editedLockData.autoUnlock = 0;
        }
        // This intent is never started. setResult hands it to the activity that opened this screen
        // for a result, with the edited record under "editLock" and the flag "rekeyboolean".
        Intent singleLockIntent = new Intent(getApplicationContext(), SingleLockActivity.class);
        singleLockIntent.putExtra("editLock", editedLockData);
        singleLockIntent.putExtra("rekeyboolean", true);
        setResult(Activity.RESULT_OK, singleLockIntent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The shared image loader is taken before super.onCreate and is used at the end to fetch
        // the header image.
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        super.onCreate(savedInstanceState);
        lockManager = new NokeApiClient(getApplicationContext());
        // Registered before any view can send a request, so every reply finds the receiver.
        registerLockReceiver();
        // The extra "passinglockdata" must be present. quickClickCode, autoUnlock and version are read
        // without null checks.
        lockData = (LockDetails) getIntent().getSerializableExtra("passinglockdata");
        final String name = lockData.keyName;
        // A missing picture URL becomes an empty string before it is handed to the image loader.
        String lockUrl = lockData.pictureUrl != null ? lockData.pictureUrl : "";
        String quickClick = lockData.quickClickCode;
        Integer autoUnlockSetting = lockData.autoUnlock;
        String serialNumber = lockData.serial; // this will be serial number
        Integer locknotifications = lockData.notification;

        lock = AppController.locks.get(lockData.mac);

        Boolean canQuickClick = true;
        // Codes longer than 16 characters cannot be edited here. The bottom of onCreate hides the
        // whole quick-click editor, which matches the 16-character cap on key presses.
        if(quickClick.length() > 16) {
            canQuickClick = false;
        }
        setContentView(R.layout.activity_edit_lock);
        rangeBar = (SeekBar) findViewById(R.id.rangebar);
        rangeBar.setVisibility(View.VISIBLE);
        // Progress is the code minus 60, so a code of 100 shows as 40. Without a controller or
        // code, 70 is shown, which is a code of 130.
        int currentProgress = 70;
        if (lock != null) {
            if (lock.code != null) {
                currentProgress = lock.code - 60;
            }
        }
        rangeBar.setProgress(currentProgress);
        rangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The field set in onCreate is updated directly. The controller currently
                // registered for the mac gets setCode too, so a controller that replaced the first
                // one since onCreate also gets the new value.
                if (lock != null) {
                    lock.code = progress + 60;
                }
                LockController aliasLock = AppController.locks.get(lockData.mac);
                if (aliasLock != null) {
                    aliasLock.setCode(progress + 60);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        unlockSettingText = (TextView) findViewById(R.id.unlocksetting);
        unlockMethodText = (TextView) findViewById(R.id.unlockmethod);
        unlockMethodText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseMethod(v);
            }
        });
        Boolean oneStepUnlock = false;
        // autoUnlock is unboxed here, and only 1 means one-step; any other value shows two-step.
        if (autoUnlockSetting == 1) {
            unlockSettingText.setText(R.string.onestepunlock);
            oneStepUnlock = true;
        } else {
            unlockSettingText.setText(R.string.twostepunlock);
        }

        Boolean notificationsOn = false;
        // A missing notification value is shown as off.
        if (locknotifications != null) {
            if (locknotifications == 1) {
                notificationsOn = true;
            }
        }

        // The up arrow is not shown, though the home item is still handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.EditLock);
        serialNumberText = (TextView) findViewById(R.id.serialNumber);
        serialNumberText.setText(serialNumber);
        lockNameEdit = (EditText) findViewById(R.id.editlockname);
        lockNameEdit.setText(name);
        lockHeaderImage = (TextView) findViewById(R.id.lockheaderimage);

        quickClickText = (TextView) findViewById(R.id.editquickclick);
        // The stored code is shown with its icons, and the three key buttons edit it in place.
        quickClickText.setText(buildIconSpannable(getBaseContext(), quickClick));

        final TextView quickClickLabel = (TextView) findViewById(R.id.quickclicklabel);
        final LinearLayout quickClickButtons = (LinearLayout) findViewById(R.id.quickclickbuttons);
        autoUnlockSwitch = (Switch) findViewById(R.id.autounlockswitch);
        autoUnlockSwitch.setChecked(oneStepUnlock);
        notificationSwitch = (Switch) findViewById(R.id.notificationswitch);
        notificationSwitch.setChecked(notificationsOn);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // notification is 1 when on, 0 when off. Each toggle
                // sends an edit request straight away, outside the save button.
                if (notificationSwitch.isChecked()) {
                    lockData.notification = 1;
                } else {
                    lockData.notification = 0;
                }
                Log.w("EDITLOCK", "EDIT NOTIFICATIONS: " + editedLockData.notification);
                if(lockData.version.equalsIgnoreCase("1P-1.0")) {
                    lockManager.updateLock(editPath, lockData);
                } else {
                    lockManager.updateLockV2(editPath, lockData);
                }
            }
        });
        shortClickButton = (Button) findViewById(R.id.shortclick);
        longClickButton = (Button) findViewById(R.id.longclick);
        deleteClickButton = (Button) findViewById(R.id.deleteclick);

        forgetButton = (Button) findViewById(R.id.forgetbutton);
        // Asks for confirmation before forgetLock. Cancel closes the dialog and does nothing else.
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(EditLockActivity.this)
                        .setTitle(R.string.ForgetLock)
                        .setMessage(R.string.Areyousureremovelock)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                forgetLock();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        updateButton = (Button) findViewById(R.id.updatebutton);
        // Firmware update is offered only when the "fwupdate" feature flag is on and the version
        // is exactly "1P-1.0".
        if(AppController.featureFlags.contains("fwupdate") && lockData.version.equals("1P-1.0")) {
            updateButton.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.GONE);
        }
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lock record goes under "devicedata" and its kind under "devicetype".
                Intent firmwareIntent = new Intent(EditLockActivity.this, FirmwareUpdatingActivity.class);
                firmwareIntent.putExtra("devicedata", lockData);
                firmwareIntent.putExtra("devicetype", "LOCK");
                startActivity(firmwareIntent);
                overridePendingTransition(com.belsato.noke.R.anim.slide_in_right, com.belsato.noke.R.anim.slide_out_left);
            }
        });

        rekeyButton = (Button) findViewById(R.id.rekeybutton);
        // When rekeyEnabled is null, the button keeps the visibility set in the layout.
        if(AppController.rekeyEnabled != null) {
            if(AppController.rekeyEnabled) {
                rekeyButton.setVisibility(View.VISIBLE);
            } else {
                rekeyButton.setVisibility(View.GONE);
            }
        }
        rekeyButton.setOnClickListener(new View.OnClickListener() {
            // Rekeying also asks for confirmation first, then rekeyLock returns the edited record
            // to the caller.
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(EditLockActivity.this)
                        .setTitle(R.string.RekeyLock)
                        .setMessage(R.string.areyousurerekeylock)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                rekeyLock();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        saveButton = (Button) findViewById(R.id.savebtn);
        // Hidden until a key press makes the edited code differ from the stored one.
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A valid code has at least 8 presses and both kinds. "11112222" passes, "1122"
                // fails the length test, and "11111111" fails the mix test.
                if (quickClickText.getText().length() < 8) {
                    new AlertDialog.Builder(EditLockActivity.this)
                            .setMessage(R.string.quickclicklength)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (quickClickText.getText().toString().contains("1") && quickClickText.getText().toString().contains("2")) {
                    progressDialog = new ProgressDialog(EditLockActivity.this);
                    progressDialog.setMessage(getString(R.string.savingchanges));
                    progressDialog.show();
                    // Every field but the quick-click is copied from the stored data. That way
                    // this request changes only quickClickCode, which the key presses have already set.
                    editedLockData.id = lockData.id;
                    editedLockData.mac = lockData.mac;
                    editedLockData.accessCount = lockData.accessCount;
                    editedLockData.lockRevision = lockData.lockRevision;
                    editedLockData.keyName = lockData.keyName;
                    editedLockData.autoUnlock = lockData.autoUnlock;
                    editedLockData.notification = lockData.notification;
                    editedLockData.lockKey = lockData.lockKey;
                    editedLockData.sharedLockKey = lockData.sharedLockKey;
                    editedLockData.pictureUrl = lockData.pictureUrl;

                    // The reply comes back as LOCK_UPDATED with the quick-click path. The receiver
                    // then calls retryQuickClickSet, which writes the code to the lock and ends in
                    // onCommandResult.
                    if(lockData.version.equalsIgnoreCase("1P-1.0")) {
                        lockManager.updateLock(quickClickPath, editedLockData);
                    } else {
                        lockManager.updateLockV2(quickClickPath, editedLockData);
                    }

                } else {
                    new AlertDialog.Builder(EditLockActivity.this)
                            .setMessage(R.string.quickclickshortandlong)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });
        shortClickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text length counts the underlying characters, so the cap is 16 presses. Pressing
                // short on "1212" gives "12121", and at 16 presses the button does nothing.
                if (quickClickText.getText().length() < 16) {
                    String quickClickString = quickClickText.getText().toString() + "1";
                    quickClickText.setText(buildIconSpannable(getBaseContext(), quickClickString));
                    editedLockData.quickClickCode = quickClickString;
                    // The save button follows whether the edited code differs from the stored one.
                    // Pressing back to the stored code hides it again.
                    if (quickClickString.equals(lockData.quickClickCode)) {
                        //hide save button
                        saveButton.setVisibility(View.GONE);
                    } else {
                        //show save button
                        saveButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        longClickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (quickClickText.getText().length() < 16) {
                    // Same as the short-click button, but it appends "2". For example, "121"
                    // becomes "1212".
                    String quickClickString = quickClickText.getText().toString() + "2";
                    quickClickText.setText(buildIconSpannable(getBaseContext(), quickClickString));
                    editedLockData.quickClickCode = quickClickString;
                    if (quickClickString.equals(lockData.quickClickCode)) {
                        //hide save button
                        saveButton.setVisibility(View.GONE);
                    } else {
                        //show save button
                        saveButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        deleteClickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the last press. On an empty code the text stays empty and the save
                // button depends only on the stored code.
                String quickClickString = quickClickText.getText().toString();
                String strippedQuickClick = stripLastChar(quickClickString);
                quickClickText.setText(buildIconSpannable(getBaseContext(), strippedQuickClick));
                editedLockData.quickClickCode = strippedQuickClick;
                if (strippedQuickClick.equals(lockData.quickClickCode)) {
                    //hide save button
                    saveButton.setVisibility(View.GONE);
                } else {
                    //show save button
                    saveButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // pictureUrl holds the header image URL. A null bitmap in the immediate response means the
        // image is still loading. Errors leave the layout's background in place.
        imageLoader.get(lockUrl, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                // The immediate response can carry a null bitmap while loading. The listener is
                // called again when the image arrives.
                if (response.getBitmap() != null) {
                    BitmapDrawable bgDrawable = new BitmapDrawable(response.getBitmap());
                    lockHeaderImage.setBackground(bgDrawable);
                }
            }

            @Override
            public void onErrorResponse(VolleyError arg0) {
            }

        });

        // Both branches set all six quick-click views, so the editor shows or hides as a whole.
        if (!canQuickClick) {
            quickClickButtons.setVisibility(View.GONE);
            quickClickLabel.setVisibility(View.GONE);
            quickClickText.setVisibility(View.GONE);
            shortClickButton.setVisibility(View.GONE);
            longClickButton.setVisibility(View.GONE);
            deleteClickButton.setVisibility(View.GONE);
        } else {
            quickClickButtons.setVisibility(View.VISIBLE);
            quickClickLabel.setVisibility(View.VISIBLE);
            quickClickText.setVisibility(View.VISIBLE);
            shortClickButton.setVisibility(View.VISIBLE);
            longClickButton.setVisibility(View.VISIBLE);
            deleteClickButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that carries the accept action.
        getMenuInflater().inflate(R.menu.menu_edit_lock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Gathers the current fields into editedLockData. A server request is sent only when
            // the name has changed. Otherwise the screen goes straight back to the lock list.
            case R.id.action_accept:
                editedLockData.id = lockData.id;
                editedLockData.keyName = lockNameEdit.getText().toString();
                editedLockData.pictureUrl = lockData.pictureUrl;
                editedLockData.mac = lockData.mac;
                editedLockData.quickClickCode = quickClickText.getText().toString();
                editedLockData.notification = lockData.notification;
                editedLockData.autoUnlock = lockData.autoUnlock;
                editedLockData.lockKey = lockData.lockKey;
                editedLockData.sharedLockKey = lockData.sharedLockKey;
                editedLockData.accessCount = lockData.accessCount;
                if(!lockData.keyName.equals(editedLockData.keyName)) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.savingchanges));
                    progressDialog.show();
                    // lockRevision is set to 1 only for a name change sent from this menu.
                    editedLockData.lockRevision = 1;
                    if (lockData.version.equalsIgnoreCase("1P-1.0")) {
                        // The LOCK_UPDATED reply for editPath dismisses the dialog shown above and
                        // returns to the lock list.
                        lockManager.updateLock(editPath, editedLockData);
                    } else {
                        lockManager.updateLockV2(editPath, editedLockData);
                    }
                } else {
                    Intent myLocksIntent = new Intent(getApplicationContext(), MyLocksActivity.class);
                    myLocksIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myLocksIntent);
                    finish();
                }

                // After break, the item also goes to the superclass handler, whose result is
                // returned.
                break;

            case android.R.id.home:
                // Goes to the parent activity declared for this screen, with a slide-back
                // animation.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(com.belsato.noke.R.anim.slide_in_left, com.belsato.noke.R.anim.slide_out_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The superclass runs first, then the receiver is dropped.
        super.onDestroy();

        // After this, no lock broadcasts reach the screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(lockReceiver);

    }

}
