/*
 * Displays a lock shared with the user: its name, its header image, the kind of access granted and
 * an auto-unlock switch whose changes are saved to the lock cache at once. For custom access it
 * places CustomAccessFragment, which reads the schedule fields through the host activity to show
 * the repeat days, times and dates. The forget button asks the API client to delete the lock and
 * closes the screen without waiting for a reply.
 */
package com.belsato.noke.ui.activity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.ui.access.MyLocksFragment;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the details of a lock that is shared with the user
 */

public class SingleSharedLockActivity extends android.support.v7.app.AppCompatActivity {
    private static final String TAG = SingleLockActivity.class.getSimpleName();
    /**
     * lockData and sharedLock point to the same LockDetails from the intent, so a change made
     * through one shows through the other.
     */
    LockDetails lockData;
    LockDetails sharedLock;
    Button forgetButton;
    ProgressDialog progressDialog;
    NokeApiClient apiClient;
    Switch autoUnlockSwitch;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private TextView sharingTypeView;
    private String[] accessTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(SingleSharedLockActivity.this);
        apiClient = new NokeApiClient(getApplicationContext());

        Intent intent = getIntent();
        sharedLock = (LockDetails) intent.getSerializableExtra("userdata");
        lockData = sharedLock;

        String lockName = sharedLock.keyName;
        String lockImageURL = sharedLock.pictureUrl != null ? sharedLock.pictureUrl : "";
        Boolean autoUnlock;

        // autoUnlock 1 turns the auto-unlock switch on. Any other value leaves it off.
        if (sharedLock.autoUnlock == 1) {
            autoUnlock = true;
        } else {
            autoUnlock = false;
        }

        setContentView(R.layout.single_shared_lock_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(lockName);

        accessTypes = getResources().getStringArray(R.array.sharing_type);

        sharingTypeView = (TextView) findViewById(R.id.sharingspinner);
        // This must run after setContentView and after sharingTypeView is found, because it writes
        // to that view. For custom access it also replaces fragment_container in the layout.
        applyAccessType(sharedLock.shareType);

        forgetButton = (Button) findViewById(R.id.forgetlock);
        forgetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The version "1P-1.0" chooses deleteLock and any other version deleteLockV2.
                // finish runs as soon as the call returns, without waiting for its outcome.
                if (lockData.version.equals("1P-1.0"))
                    apiClient.deleteLock(lockData);
                else
                    apiClient.deleteLockV2(lockData);
                finish();
            }
        });

        final TextView lockNameHeader = (TextView) findViewById(R.id.lockheader);
        final TextView lockImageHeader = (TextView) findViewById(R.id.lockheaderimage);

        autoUnlockSwitch = (Switch) findViewById(R.id.autounlockswitch);
        autoUnlockSwitch.setChecked(autoUnlock);
        // The listener is attached after setChecked, so setting the first state does not write to
        // the cache.
        autoUnlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle copies the switch state into autoUnlock (1 for on, 0 for off) and
                // saves it to the lock cache.
                if (autoUnlockSwitch.isChecked()) {
                    sharedLock.autoUnlock = 1;
                    apiClient.updateLockCache(sharedLock);
                } else {
                    sharedLock.autoUnlock = 0;
                    apiClient.updateLockCache(sharedLock);
                }
            }
        });

        lockNameHeader.setText(lockName);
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
                // A failed image load is only logged, and the header keeps its layout background.
                Log.e("ACTIVITY", "Image Load Error: " + arg0.getMessage());

            }
        });
    }

    /**
     * Matches the access type exactly, with case counting, against three values. A null or any
     * other value leaves both the text view and shareType unchanged. "onetime" is stored as "one".
     * "custom" also commits a fragment transaction that puts CustomAccessFragment into
     * fragment_container.
     */
    private void applyAccessType(String accessType) {
        if (accessType != null)
            if (accessType.equals("full")) {
                sharedLock.shareType = "full";
                sharingTypeView.setText(R.string.fullaccess);
            }

        if (accessType != null)
            if (accessType.equals("custom")) {
                sharingTypeView.setText(R.string.customaccess);
                sharedLock.shareType = "custom";
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new CustomAccessFragment())
                        .commit();
            }

        if (accessType != null)
            if (accessType.equals("onetime")) {
                sharingTypeView.setText(R.string.onetimeaccess);
                sharedLock.shareType = "one";
            }
    }

    /**
     * Returns true without inflating any menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Edit opens EditLockActivity with request code 1. The break passes the item on to the
            // superclass.
            case R.id.action_edit:
                Intent intent = new Intent(getApplicationContext(), EditLockActivity.class);
                intent.putExtra("passinglockdata", lockData);
                startActivityForResult(intent, 1);
                break;
            // Up returns RESULT_OK with an intent that has no extras, then slides back.
            case android.R.id.home:
                Intent returnIntent = new Intent(getApplicationContext(), MyLocksFragment.class);
                setResult(RESULT_OK, returnIntent);
                finish();

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A static nested fragment, so the framework can create it again. It reads lock data by
     * casting getActivity() to SingleSharedLockActivity, so it works only inside that activity
     * once sharedLock is set.
     */
    public static class CustomAccessFragment extends Fragment {
        /**
         * Static, so all instances share one value. Each onCreateView sets it from the lock.
         */
        public static String repeatDays;
        protected TextView startTimeView;
        protected TextView endTimeView;
        protected TextView startDateView;
        protected TextView endDateView;
        LinearLayout repeatDaysLayout;
        String[] shortWeekdays;
        String[] weekdays;
        Switch allDaySwitch;
        private SimpleDateFormat displayDateFormat;
        private SimpleDateFormat displayTimeFormat;
        private SimpleDateFormat isoDateFormat;
        private SimpleDateFormat isoTimeFormat;
        /**
         * Filled by onCreateView in dayOrder order, so index 0 is the Sunday button.
         */
        Button dayButtons[] = new Button[7];
        /**
         * Maps button index to a Calendar constant, from SUNDAY (1) to SATURDAY (7). These are
         * also the indexes DateFormatSymbols uses for weekday names.
         */
        private final int[]
                dayOrder = new int[]{
                Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
                Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                Calendar.SATURDAY};

        /**
         * Parses startTime and endTime as 24-hour HH:mm:ss and shows them in 12-hour US form with
         * the default zone, so "14:30:00" appears as "2:30 PM" plus the zone name. The two views
         * are filled only if both strings parse.
         */
        public void showScheduleTimes() {
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            Date dateStart = null;
            Date dateEnd = null;
            try {
                dateStart = df.parse(((SingleSharedLockActivity) getActivity()).sharedLock.startTime);
                dateEnd = df.parse(((SingleSharedLockActivity) getActivity()).sharedLock.endTime);
                SimpleDateFormat format = new SimpleDateFormat("h:mm a zzz", Locale.US);
                startTimeView.setText(format.format(dateStart));
                endTimeView.setText(format.format(dateEnd));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A separate try, so a bad time string does not stop the dates from showing. startDay
            // and endDay are parsed as yyyy-MM-dd and shown as abbreviated month, day and year.
            df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                dateStart = df.parse(((SingleSharedLockActivity) getActivity()).sharedLock.startDay);
                dateEnd = df.parse(((SingleSharedLockActivity) getActivity()).sharedLock.endDay);
                SimpleDateFormat dateformat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                startDateView.setText(dateformat.format(dateStart));
                endDateView.setText(dateformat.format(dateEnd));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_access_custom, container, false);

            Calendar calendar = Calendar.getInstance();
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
            // getShortWeekdays returns eight entries. Index 0 is unused, and indexes 1 to 7 match
            // the Calendar day constants that dayOrder holds.
            shortWeekdays = dateFormatSymbols.getShortWeekdays();

            Drawable weekdayBG = getActivity().getResources().getDrawable(R.drawable.weekbutton);
            Drawable onweekdayBG = getActivity().getResources().getDrawable(R.drawable.onweekbutton);
            // repeatDays must not be null and needs at least seven characters, Sunday first,
            // because the loop below reads indexes 0 to 6.
            repeatDays = ((SingleSharedLockActivity) getActivity()).sharedLock.repeatDays;

            weekdays = dateFormatSymbols.getWeekdays();

            displayDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            displayTimeFormat = new SimpleDateFormat("h:mm a zzz", Locale.US);
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd"); //Same as ISO_8601
            isoTimeFormat = new SimpleDateFormat("HH:mm:ss");

            startTimeView = (TextView) rootView.findViewById(R.id.txtstarttime);
            endTimeView = (TextView) rootView.findViewById(R.id.txtendtime);
            startDateView = (TextView) rootView.findViewById(R.id.txtstartdate);
            // The start date shows today until showScheduleTimes replaces it with the lock's
            // startDay, provided both dates parse.
            startDateView.setText(displayDateFormat.format(new Date()));
            endDateView = (TextView) rootView.findViewById(R.id.txtenddate);
            repeatDaysLayout = (LinearLayout) rootView.findViewById(R.id.repeat_days);

            // Each button is inflated without attaching so it can be set up first, then added to
            // the layout and kept in dayButtons.
            for (int i = 0; i < 7; i++) {
                ToggleButton dayButton = (ToggleButton) inflater.inflate(
                        R.layout.day_button, repeatDaysLayout, false);
                int dayOfWeek = dayOrder[i];
                dayButton.setText(shortWeekdays[dayOfWeek]);
                dayButton.setTextOn(shortWeekdays[dayOfWeek]);
                dayButton.setPadding(8, 8, 8, 8);
                dayButton.setTextOff(shortWeekdays[dayOfWeek]);
                dayButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.weekbutton));
                dayButton.setContentDescription(weekdays[dayOfWeek]);
                repeatDaysLayout.addView(dayButton);
                dayButtons[i] = dayButton;
            }

            //Highlight the days on which the access repeats
            for (int i = 0; i < 7; i++) {
                // Only the character '1' marks a day. For example "0100010" highlights Monday
                // (index 1) and Friday (index 5).
                if (repeatDays.charAt(i) == '1') {
                    dayButtons[i].setActivated(true);
                    dayButtons[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.onweekbutton));
                    dayButtons[i].setTextColor(getResources().getColor(R.color.white));
                }
            }

            // Runs after the four text views are found, since it writes into them.
            showScheduleTimes();

            allDaySwitch = (Switch) rootView.findViewById(R.id.alldayswitch);
            // When allDay is 1 the switch is checked and both time views are disabled and greyed.
            // Any other value leaves them as they are.
            if (((SingleSharedLockActivity) getActivity()).sharedLock.allDay == 1) {
                allDaySwitch.setChecked(true);
                startTimeView.setEnabled(false);
                startTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
                endTimeView.setEnabled(false);
                endTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
            }

            // The switch is always disabled, so the schedule shown here is read-only.
            allDaySwitch.setEnabled(false);
            return rootView;
        }
    }
}
