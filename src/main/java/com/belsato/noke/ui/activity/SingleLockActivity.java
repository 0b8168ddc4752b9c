/*
 * Displays one lock the user owns: its name, its header picture, its unlock method and a tabbed
 * pager. It turns the results of three child screens into server calls. Request code 1
 * (ChooseUserActivity) adds a share, 2 (SharingDetailsActivity) changes or removes one, and 3
 * (EditLockActivity) edits, rekeys or deletes the lock. Each of these shows a progress dialog. The
 * receiver registered in onResume and removed in onPause dismisses it, and the quickClick and
 * rekey flags set in onActivityResult tell it what result to return.
 */
package com.belsato.noke.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.DetailsSlidingTabLayout;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.Fob;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.Share;
import com.belsato.noke.ui.access.MyLocksFragment;
import com.belsato.noke.ui.access.SharedUsersFragment;
import com.belsato.noke.ui.adapter.TabPagerAdapter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Shows a single lock with its unlock method and sharing tabs. Edits, share changes and deletes go
 * through NokeApiClient, and their outcome arrives as local broadcasts handled in
 * registerReceiver.
 */
public class SingleLockActivity extends android.support.v7.app.AppCompatActivity implements SharedUsersFragment.SharedUsersCallbacks {
    private static final String TAG = SingleLockActivity.class.getSimpleName();

    private static final Spannable.Factory SPANNABLE_FACTORY = Spannable.Factory.getInstance();
    /**
     * Maps a pattern for each literal label string to a drawable resource. The static block below
     * fills it once, when the class loads.
     */
    private static final Map<Pattern, Integer> drawableByPattern = new HashMap<Pattern, Integer>();

    static {
        addDrawable(drawableByPattern, "1", R.drawable.tapshortlabel);
        addDrawable(drawableByPattern, "2", R.drawable.taplonglabel);
    }

    /**
     * Pattern.quote makes the string match literally. Pattern does not override equals, so adding
     * the same string twice creates two separate entries rather than replacing one.
     */
    private static void addDrawable(Map<Pattern, Integer> emoticons,
                                    String string, int resource) {
        emoticons.put(Pattern.compile(Pattern.quote(string)), resource);
    }

    public ArrayList<Share> shares = new ArrayList<Share>();
    /**
     * onCreate replaces this list with the foblist extra, so it is null when that extra is absent.
     */
    public ArrayList<Fob> fobs = new ArrayList<Fob>();
    /**
     * The lock as it was passed in. chooseMethod changes its autoUnlock, and the up action hands
     * it back to the caller.
     */
    private LockDetails userLock;
    private ProgressDialog progressDialog;
    private TextView settingText;
    private TextView methodText;
    /**
     * List index from the launching intent, 0 if absent. The up action returns it unchanged.
     */
    int position;
    /**
     * Set from EditLockActivity's result in onActivityResult. The receiver clears it after it acts
     * on a LOCK_UPDATED broadcast.
     */
    private boolean quickClick;
    private boolean rekey;
    /**
     * These keys go to NokeApiClient.updateLock and choose the kind of update: a plain edit, a
     * quick-click change or a key change.
     */
    private String editKey = "editlock";
    private String quickClickKey = "editlockquickclick";
    private String keysKey = "editlockkeys";
    /**
     * Holds the lock returned by EditLockActivity. currentLock starts as userLock and is replaced
     * by this lock, so later edit and share screens get the edited copy.
     */
    private LockDetails editedLock;
    private LockDetails currentLock;
    private BroadcastReceiver updateReceiver;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * registerReceiver fills this with the three actions the receiver handles.
     */
    IntentFilter filter = new IntentFilter();
    private NokeApiClient apiClient;

    /**
     * Builds a new receiver on each call and registers it with the local broadcast manager.
     * onResume calls this and onPause unregisters the current receiver, so broadcasts that arrive
     * while paused are not handled.
     */
    private void registerReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Action names are matched without regard to case.
                if (intent.getAction().equalsIgnoreCase("LOCK_UPDATED")) {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // rekey is checked before quickClick, so when both are set the rekey result is
                    // returned and quickClick is just cleared. Both finish methods read the flags
                    // before they are reset, so the returned extra is true. A quick-click change
                    // sends one more updateLock and finishes without waiting for its broadcast.
                    // When neither flag is set, the broadcast only dismisses the dialog.
                    if (rekey == true) {
                        finishWithRekey();
                        rekey = false;
                        quickClick = false;
                    } else if (quickClick == true) {
                        apiClient.updateLock(quickClickKey, editedLock);
                        finishWithQuickClick();
                        quickClick = false;
                    }
                } else if (intent.getAction().equalsIgnoreCase("LOCK_DELETED")) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Intent refreshLockFragmentIntent = new Intent(getApplicationContext(), MyLocksFragment.class);
                    // A deletion closes the screen with the reverse slide animation and sets no
                    // result.
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else if (intent.getAction().equalsIgnoreCase("SERVICEERROR")) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }
        };

        filter.addAction("LOCK_DELETED");
        filter.addAction("LOCK_UPDATED");
        filter.addAction("SERVICEERROR");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver((updateReceiver), filter);
    }

    /**
     * Request code 2 sends the edited share back through onActivityResult.
     */
    public void openSharingDetails(Share sharingItem) {
        Intent intent = new Intent(getApplicationContext(), SharingDetailsActivity.class);
        intent.putExtra("SHARINGITEM", sharingItem);
        startActivityForResult(intent, 2);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Each of the length characters is drawn from the 16 uppercase hex digits by SecureRandom. For
     * length 12 that gives 16^12, about 2.8e14, possible strings. A length of zero or less returns
     * an empty string.
     */
    public String generateRandomString(int length) {
        StringBuffer randomStringBuffer = new StringBuffer();
        String randomCharSet = "ABCDEF0123456789";
        SecureRandom random = new SecureRandom();
        int charSetLength = randomCharSet.length();

        for (int i = 0; i < length; i++) {
            randomStringBuffer.append(randomCharSet.charAt(random.nextInt(charSetLength)));
        }

        return randomStringBuffer.toString();
    }

    /**
     * autoUnlock 1 means one-step unlock and 0 means two-step. The lock cache is written only when
     * the choice differs from the current type. An autoUnlock other than 0 or 1 is never changed here.
     */
    public void chooseMethod(View view) {
        final PopupMenu popupMenu = new PopupMenu(this, view);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.unlock_method_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.one_step_unlock:
                        // The cache is written only on a change from 0 to 1. If the lock is
                        // already 1, nothing happens.
                        if (userLock.autoUnlock == 0) {
                            settingText.setText(R.string.onestepunlock);
                            userLock.autoUnlock = 1;
                            apiClient.updateLockCache(userLock);
                        }
                        break;
                    case R.id.two_step_unlock:
                        if (userLock.autoUnlock == 1) {
                            settingText.setText(R.string.twostepunlock);
                            userLock.autoUnlock = 0;
                            apiClient.updateLockCache(userLock);
                        }
                        break;
                    default:
                        result = false;
                        break;
                }

                return result;
            }
        });

        popupMenu.show();
    }

    /**
     * Returns editedLock and the quickClick flag with RESULT_OK. The intent only carries the
     * extras back to the caller.
     */
    public void finishWithQuickClick() {
        Intent returnIntent = new Intent(getApplicationContext(), MyLocksFragment.class);
        returnIntent.putExtra("EDITLOCK", editedLock);
        returnIntent.putExtra("BOOLQUICKCLICK", quickClick);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    public void finishWithRekey() {
        Intent returnIntent = new Intent(getApplicationContext(), MyLocksFragment.class);
        returnIntent.putExtra("EDITLOCK", editedLock);
        returnIntent.putExtra("BOOLREKEY", rekey);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Reads currentLock, so once an edit has come back the id comes from the edited lock.
     */
    @Override
    public int getLockId() {
        return currentLock.id;
    }

    /**
     * Dismisses the dialog the field holds at the moment of the call.
     */
    @Override
    public void stopRefreshing() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Each branch opens a new progress dialog, which stays up until a broadcast or stopRefreshing
     * dismisses it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share picked in ChooseUserActivity comes back as the newShare extra.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            progressDialog = new ProgressDialog(SingleLockActivity.this);
            progressDialog.setMessage(getString(R.string.addingshare));
            progressDialog.show();

            Share newShare = (Share) data.getSerializableExtra("newShare");
            apiClient.addShare(newShare);
        }

        // SharingDetailsActivity sends back the share as editShare. Its shareType decides whether
        // it is deleted or updated.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            progressDialog = new ProgressDialog(SingleLockActivity.this);
            progressDialog.setMessage(getString(R.string.editingshare));
            progressDialog.show();

            Share editShare = (Share) data.getSerializableExtra("editShare");
            int sharePosition = data.getIntExtra("POSITION", 0);

            // Any shareType other than "remove" is sent as an update. The shareType must not be null.
            if (editShare.shareType.equals("remove")) {
                apiClient.deleteShare(editShare);
            } else
                apiClient.updateShare(editShare);
        }

        // The result from EditLockActivity. quickClick and rekey are stored for the receiver to
        // act on later, while delete is handled right here.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            progressDialog = new ProgressDialog(SingleLockActivity.this);
            progressDialog.setMessage(getString(R.string.savingchanges));
            progressDialog.show();

            quickClick = data.getBooleanExtra("quickclickboolean", false);
            rekey = data.getBooleanExtra("rekeyboolean", false);
            boolean delete = data.getBooleanExtra("deleteboolean", false);

            editedLock = (LockDetails) data.getSerializableExtra("editLock");
            String editLockName = editedLock.keyName;
            // userLock takes only the edited lockState. The other edits live in editedLock and
            // currentLock.
            userLock.lockState = editedLock.lockState;
            currentLock = editedLock;

            getSupportActionBar().setTitle(editLockName);

            TextView lockNameHeader = (TextView) findViewById(R.id.lockheader);
            lockNameHeader.setText(editLockName);

            // This local lookup by id finds the same view the settingText field holds.
            TextView settingText = (TextView) findViewById(R.id.unlocksetting);
            if (editedLock.autoUnlock == 1) {
                settingText.setText(R.string.onestepunlock);
            } else {
                settingText.setText(R.string.twostepunlock);
            }

            // The exact version string "1P-1.0" selects deleteLock, and any other version uses
            // deleteLockV2. version must not be null.
            if (delete) {
                if (editedLock.version.equals("1P-1.0"))
                    apiClient.deleteLock(editedLock);
                else
                    apiClient.deleteLockV2(editedLock);
            } else if (rekey) {
                // The old primary key is kept in AppController.oldLockKey before both keys are
                // replaced with fresh 12-character hex strings.
                AppController.oldLockKey = editedLock.lockKey;
                editedLock.lockKey = generateRandomString(12);
                editedLock.sharedLockKey = generateRandomString(12);
                apiClient.updateLock(keysKey, editedLock);
            } else {
                apiClient.updateLock(editKey, editedLock);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is created first because the click handlers, the popup menu and
        // onActivityResult all use it.
        apiClient = new NokeApiClient(getApplicationContext());

        Intent intent = getIntent();
        // The userdata extra must be present, since every line after this reads from it.
        userLock = (LockDetails) intent.getSerializableExtra("userdata");
        position = intent.getIntExtra("position", 0);
        fobs = (ArrayList<Fob>) intent.getSerializableExtra("foblist");

        currentLock = userLock;

        String lockName = userLock.keyName;
        // A missing picture URL is passed to the image loader as an empty string.
        String lockImageURL = userLock.pictureUrl != null ? userLock.pictureUrl : "";
        String lockAddress = userLock.mac;
        Integer lockUnlockSetting;

        // A lock without an address is shown as two-step whatever its autoUnlock.
        if (userLock.mac != null) {
            lockUnlockSetting = userLock.autoUnlock;
        } else {
            lockUnlockSetting = 0;
        }

        setContentView(R.layout.single_lock_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(lockName);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), this));

        methodText = (TextView) findViewById(R.id.unlockmethod);
        methodText.setEnabled(true);
        methodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseMethod(v);
            }
        });

        settingText = (TextView) findViewById(R.id.unlocksetting);
        // lockUnlockSetting is unboxed for the comparison. Only the value 1 shows one-step, and
        // any other value shows two-step.
        if (lockUnlockSetting == 1) {
            settingText.setText(R.string.onestepunlock);
        } else {
            settingText.setText(R.string.twostepunlock);
        }

        Button newShareButton = (Button) findViewById(R.id.sharenewuser);
        newShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Launch Choose User activity
                Intent chooseUser = new Intent(getApplicationContext(), ChooseUserActivity.class);
                // currentLock is passed rather than userLock, so after an edit the chooser gets
                // the edited lock.
                chooseUser.putExtra("passinglockdata", currentLock);
                startActivityForResult(chooseUser, 1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        final TextView lockNameHeader = (TextView) findViewById(R.id.lockheader);
        final TextView lockImageHeader = (TextView) findViewById(R.id.lockheaderimage);
        lockNameHeader.setText(lockName);
        // The header background is set only when the response has a bitmap. Errors leave the
        // header as it is.
        imageLoader.get(lockImageURL, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer image, boolean arg1) {
                if (image.getBitmap() != null) {
                    BitmapDrawable background = new BitmapDrawable(image.getBitmap());
                    lockImageHeader.setBackground(background);
                }
            }

            @Override
            public void onErrorResponse(VolleyError arg0) {

            }
        });

        // Assign the pager tab layout to a variable
        DetailsSlidingTabLayout tabLayout = (DetailsSlidingTabLayout) findViewById(R.id.sliding_tabs);

        // Set the custom tab layout
        int customTabLayoutId = R.layout.custom_lock_tab;
        int customTabTextViewId = 0;
        tabLayout.setCustomTabView(customTabLayoutId, customTabTextViewId);

        // Set tabs to space evenly across the screen
        tabLayout.setDistributeEvenly(true);

        // Set the view pager to be connected to the tab layout
        tabLayout.setViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_lock, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit opens EditLockActivity with request code 3. The break then passes the item on to
        // the superclass as well.
        switch (item.getItemId()) {
            case R.id.action_edit:
                Intent editIntent = new Intent(getApplicationContext(), EditLockActivity.class);
                editIntent.putExtra("passinglockdata", currentLock);
                startActivityForResult(editIntent, 3);
                break;
            // Up returns userLock and its list position with RESULT_OK, then closes with the
            // reverse slide.
            case android.R.id.home:
                Intent returnIntent = new Intent(getApplicationContext(), MyLocksFragment.class);
                returnIntent.putExtra("NEWLOCKDATA", userLock);
                returnIntent.putExtra("POSITION", position);
                setResult(RESULT_OK, returnIntent);
                finish();

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver((updateReceiver));
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
