/*
 * Lets the user choose how a lock is shared with another user, then hands the chosen settings back
 * to the screen that started it. onCreate reads the user and lock from the Intent, gives one Share
 * object its default values, loads both pictures, and puts a fragment into fragment_container each
 * time the spinner changes. The nested fragments reach the activity through getActivity() and call
 * its setters, so times, dates, the all-day flag and the online flag all end up in that one Share;
 * the custom fragment keeps its weekday choices in a static string. On accept, the ids are copied
 * into the Share, its times are normalized, and it is returned with a HistoryEntry through
 * setResult.
 */
package com.belsato.noke.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.lock.KeyRecord;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.Share;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChooseSharingActivity extends android.support.v7.app.AppCompatActivity {
    private Spinner sharingSpinner;
    private String[] sharingTypes;
    ImageView iconView;
    KeyRecord tempUser;
    LockDetails tempLock;
    /**
     * Each fragment writes into this one Share through the activity setters below. onCreate fills
     * its defaults, and the accept action returns it in the result Intent.
     */
    Share newShare = new Share();
    /**
     * Filled only when accept finds a sharing type. It is then returned next to newShare.
     */
    HistoryEntry newHistory = new HistoryEntry();
    /**
     * The image loader shared across the app through the AppController singleton. Both picture
     * requests in onCreate go through it.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * Copies the bitmap into a new ARGB_8888 bitmap of the same size and keeps only the pixels
     * inside a circle. If the input is null or memory runs out, the exception is swallowed and the
     * result may be null.
     */
    public static Bitmap makeCircular(Bitmap bitmap, int radius) {

        // Stays null if createBitmap throws, so callers can get null back.
        Bitmap circleBitmap = null;

        try {

            circleBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(circleBitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, 650, 650);

            paint.setAntiAlias(true);

            // Clears the new bitmap to fully transparent, so everything outside the circle stays
            // see-through in the result.
            tempCanvas.drawARGB(0, 0, 0, 0);

            paint.setColor(0xff424242);
            // Draws a filled circle centred at (300,300) with radius 300. For the 600x600 icons
            // passed in from onCreate, this is the circle that fits exactly inside the image.
            tempCanvas.drawCircle(300, 300, 300, paint);

            // SRC_IN keeps source pixels only where the canvas is already opaque. The next draw
            // therefore shows the picture only inside the circle just painted.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // The same rectangle is used as source and destination, so pixels are copied one to
            // one and nothing is scaled.
            tempCanvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (NullPointerException e) {
        } catch (OutOfMemoryError o) {
        }

        return circleBitmap;
    }
    /**
     * The custom sharing form: an all-day switch, start and end times, start and end dates, and
     * seven weekday toggles. Each change is pushed straight into the activity's Share through
     * getActivity(), so the fragment must be attached to a ChooseSharingActivity.
     */
    public static class CustomAccessFragment extends Fragment implements View.OnClickListener{
        //days of week
        public static String repeatDays = "0000000";
        /**
         * Hour and minute pairs in 24-hour form. setDefaultTimes fills them, and the time pickers
         * are built from them, so they must be set before the pickers are created.
         */
        int startHour;
        int startMinute;
        int endHour;
        int endMinute;
        //times and dates
        protected TextView startTimeView;
        protected TextView endTimeView;
        protected TextView startDateView;
        protected TextView endDateView;
        //view the dialogs
        TimePickerDialog startTimePicker;
        TimePickerDialog endTimePicker;
        DatePickerDialog startDatePicker;
        DatePickerDialog endDatePicker;
        //weekly toggle buttons
        LinearLayout repeatDaysLayout;
        String[] shortWeekdays;
        String[] weekdays;
        Switch allDaySwitch;
        //times as strings
        String startTime;
        String endTime;
        //dates as strings
        String startDate;
        String endDate;
        //date and time formatter
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat timeFormat;
        private SimpleDateFormat isoDateFormat;
        private SimpleDateFormat isoTimeFormat;
        //create array to store day view buttons
        Button[] dayButtons = new Button[7];
        /**
         * Maps button position 0 to 6 onto Calendar day constants, so position 0 is Sunday. Those
         * constants are used as indexes into the DateFormatSymbols weekday arrays, whose slot 0 is
         * not used for a day.
         */
        private final int[] dayIndexes = new int[]{
                Calendar.SUNDAY,
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY
        };

        /**
         * Shows 9:00 AM and 5:00 PM in the two time views and stores the same times in the
         * activity's Share as H:mm:ss strings.
         */
        public void setDefaultTimes() {

            Calendar startTimeCalendar = Calendar.getInstance();

            startHour = 9;
            startMinute = 0;

            //default start time is 9:00 in the morning
            startTimeCalendar.set(Calendar.HOUR_OF_DAY, startHour);
            startTimeCalendar.set(Calendar.MINUTE, startMinute);
            // The 12-hour US pattern turns hour 17, minute 0 into "5:00 PM". It matches
            // timeFormat, which the pickers use later.
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.US);
            startTimeView.setText(formatter.format(startTimeCalendar.getTime()));

            endHour = 17;
            endMinute = 0;

            //default end time is 17:00
            startTimeCalendar.set(Calendar.HOUR_OF_DAY, endHour);
            startTimeCalendar.set(Calendar.MINUTE, endMinute);
            // The same Calendar is reused, so only its hour and minute change between the two
            // formats. The date part does not matter for this pattern.
            endTimeView.setText(formatter.format(startTimeCalendar.getTime()));


            //stores times as HH:mm:ss strings

                ((ChooseSharingActivity) getActivity()).setStartTime("9:00:00");
                ((ChooseSharingActivity) getActivity()).setEndTime("17:00:00");

        }

        /**
         * Shows today and the same day fifty years later, and stores both in the activity as
         * yyyy-MM-dd. It overwrites the start date text set earlier in onCreateView.
         */
        public void setDefaultDates() {

            Calendar startDateCal = Calendar.getInstance();

            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            //set start date as current date
            startDateView.setText(dateFormat.format(startDateCal.getTime()));
                ((ChooseSharingActivity)getActivity()).setStartDate(isoDateFormat.format(startDateCal.getTime()));

            //set end date as 50 yrs from now
            startDateCal.add(Calendar.YEAR, 50);
            // add rolls the calendar forward, so the end date has the same month and day as today
            // in a year fifty years on.
            endDateView.setText(dateFormat.format(startDateCal.getTime()));

                ((ChooseSharingActivity)getActivity()).setEndDate(isoDateFormat.format(startDateCal.getTime()));
            //sets default dates as today and 50 years so they always have access
        }
        /**
         * Time views: each opens its picker at the time currently stored in the activity's Share.
         * Date views: each just shows its dialog, which starts at today.
         */
        @Override
        public void onClick (View v) {
            if (v == startTimeView) {
                Date date = null;
                DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                try {
                    // The stored string may lack a leading zero, as in the default "9:00:00". The
                    // HH:mm:ss parser still reads that as hour 9.
                    date = formatter.parse(((ChooseSharingActivity) getActivity()).getStartTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Moves the picker to the stored time before showing it, so a time chosen earlier
                // reappears instead of the time the dialog was built with.
                startTimePicker.updateTime(date.getHours(),date.getMinutes());
                startTimePicker.show();
            } else if (v == endTimeView) {
                Date date = null;
                DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                try {
                    date = formatter.parse(((ChooseSharingActivity) getActivity()).getEndTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                endTimePicker.updateTime(date.getHours(),date.getMinutes());
                endTimePicker.show();
            } else if (v == startDateView) {
                // The date dialogs are not preset from the stored strings. They open at the date
                // they were created with or last set to.
                startDatePicker.show();
            } else if (v == endDateView) {
                endDatePicker.show();
            }
        }

        /**
         * Builds the form, resets the weekday selection, applies the default times and dates,
         * creates the four picker dialogs, and starts in all-day mode. Each Calendar field it
         * needs is filled before the dialogs that read it are created.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_access_custom, container, false);
            Calendar.getInstance();
            //get weekday strings
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
            // Both arrays come from the default locale and are indexed by Calendar day constants
            // through dayIndexes.
            shortWeekdays = dateFormatSymbols.getShortWeekdays();
            weekdays = dateFormatSymbols.getWeekdays();
            //dateformatter for user viewable times and dates
            dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
            //dateformatter for converting to the iso format for the database
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            isoTimeFormat = new SimpleDateFormat("HH:mm:ss");
            //textviews
            startTimeView = (TextView) rootView.findViewById(R.id.txtstarttime);
            startTimeView.setOnClickListener(this);
            endTimeView = (TextView) rootView.findViewById(R.id.txtendtime);
            endTimeView.setOnClickListener(this);
            startDateView = (TextView) rootView.findViewById(R.id.txtstartdate);
            startDateView.setText(dateFormat.format(new Date()));
            startDateView.setOnClickListener(this);
            endDateView = (TextView) rootView.findViewById(R.id.txtenddate);
            endDateView.setOnClickListener(this);
            //set up day selection buttons
            repeatDays = "0000000";
            // repeatDays was reset to all zeros just above. That matches the new buttons, which
            // all start unactivated, even if an earlier copy of this fragment left days selected.
            repeatDaysLayout = (LinearLayout) rootView.findViewById(R.id.repeat_days);
            // create buttons for each day
            for (int i = 0; i < 7; i++) {
                // Inflated with attachToRoot false so the layout params come from the parent, then
                // added to it by hand. Each button goes into dayButtons at the same index as its
                // character in repeatDays.
                ToggleButton button = (ToggleButton) inflater.inflate(R.layout.day_button, repeatDaysLayout, false);
                int dayOfWeek = dayIndexes[i];
                button.setText(shortWeekdays[dayOfWeek]);
                button.setTextOn(shortWeekdays[dayOfWeek]);
                button.setPadding(8,8,8,8);
                button.setTextOff(shortWeekdays[dayOfWeek]);
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.weekbutton));
                button.setContentDescription(weekdays[dayOfWeek]);
                repeatDaysLayout.addView(button);
                dayButtons[i] = button;

            }
            //set button click listeners
            for(int i=0; i<7; i++) {
                // Each listener captures its own index, which is the position of its character in
                // repeatDays.
                final int finalI = i;
                dayButtons[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The activated state, not the ToggleButton's checked state, decides on or
                        // off. Tapping Monday (index 1) on "0000000" makes it "0100000"; tapping
                        // it again puts back "0000000".
                        if (!dayButtons[finalI].isActivated()){
                            dayButtons[finalI].setActivated(true);
                            dayButtons[finalI].setBackgroundDrawable(getResources().getDrawable(R.drawable.onweekbutton));
                            dayButtons[finalI].setTextColor(getResources().getColor(R.color.white));
                            //mark the day as selected in the repeat days string
                            repeatDays = repeatDays.substring(0, finalI) + "1" + repeatDays.substring(finalI+1);
                        }
                        else{
                            dayButtons[finalI].setActivated(false);
                            dayButtons[finalI].setBackgroundDrawable(getResources().getDrawable(R.drawable.weekbutton));
                            dayButtons[finalI].setTextColor(getResources().getColor(R.color.wordgray));
                            //mark the day as unselected in the repeat days string
                            repeatDays = repeatDays.substring(0, finalI) + "0" + repeatDays.substring(finalI+1);
                        }
                    }
                });
            }


            //set default times and dates
            setDefaultTimes();
            // setDefaultTimes ran just before this. Both calls must come after the view lookups,
            // because they write into those TextViews, and before the pickers, which read
            // startHour and startMinute.
            setDefaultDates();
            //initialize timepickers and datepickers
            startTimePicker = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        // The picker is in 12-hour mode, but the hour it passes back is 0 to 23
                        // and goes into HOUR_OF_DAY. The text shows the 12-hour form while the
                        // Share gets the 24-hour form.
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            startTimeView.setText(timeFormat.format(calendar.getTime()));
                            // Stored zero-padded. Choosing 2:05 PM gives "14:05:00" here and "2:05
                            // PM" in the view.
                            startTime = isoTimeFormat.format(calendar.getTime());
                            ((ChooseSharingActivity) getActivity()).setStartTime(startTime);
                        }
                    }, startHour, startMinute, false
            );

            endTimePicker = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            endTimeView.setText(timeFormat.format(calendar.getTime()));
                            endTime = isoTimeFormat.format(calendar.getTime()  );
                            ((ChooseSharingActivity) getActivity()).setEndTime(endTime);
                        }
                    }, startHour, startMinute, false
            );

            // Both date dialogs open at today's year, month and day.
            Calendar today = Calendar.getInstance();
            startDatePicker = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            Calendar calendar = Calendar.getInstance();
                            // DatePicker months start at zero, as Calendar's do, so the value
                            // passes through unchanged. The time of day stays at the current time,
                            // which the date-only formats ignore.
                            calendar.set(year, month, day);
                            startDateView.setText(dateFormat.format(calendar.getTime()));
                            // For example, 7 March in year y gives "y-03-07" for the Share and
                            // "Mar 07, y" for the view.
                            startDate = isoDateFormat.format(calendar.getTime()  );
                            ((ChooseSharingActivity) getActivity()).setStartDate(startDate);
                        }
                    }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)
            );

            endDatePicker = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, month, day);
                            endDateView.setText(dateFormat.format(calendar.getTime()));
                            endDate = isoDateFormat.format(calendar.getTime()  );
                            ((ChooseSharingActivity) getActivity()).setEndDate(endDate);
                        }
                    }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)
            );
            //set up switches
            allDaySwitch = (Switch) rootView.findViewById(R.id.alldayswitch);
            // The switch starts checked before the listener is attached, so no callback fires
            // here. The matching allDay = 1 is set here too, as an earlier custom fragment may
            // have turned it off.
            allDaySwitch.setChecked(true);
            ((ChooseSharingActivity) getActivity()).setAllDay(1);
            // The time views start disabled and greyed out, to match the all-day switch being on.
            startTimeView.setEnabled(false);
            startTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
            endTimeView.setEnabled(false);
            endTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
            // Turning all-day off enables the time views and stores allDay 0. Turning it back on
            // greys them out and stores 1. The time strings already in the Share are left as they
            // are.
            allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (allDaySwitch.isChecked()){
                        startTimeView.setEnabled(false);
                        startTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
                        endTimeView.setEnabled(false);
                        endTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
                        ((ChooseSharingActivity) getActivity()).setAllDay(1);

                    }
                    else{
                        startTimeView.setEnabled(true);
                        startTimeView.setTextColor(getResources().getColor(R.color.wordgray));
                        endTimeView.setEnabled(true);
                        endTimeView.setTextColor(getResources().getColor(R.color.wordgray));
                        ((ChooseSharingActivity) getActivity()).setAllDay(0);
                    }
                }
            });

            return rootView;
        }
    }
    /**
     * Lets the user choose online or offline access for a full share. Only an actual change of the
     * radio selection calls setOnline.
     */
    public static class FullAccessFragment extends Fragment {
        RadioGroup onlineGroup;
        RadioButton onlineButton;
        RadioButton offlineButton;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_access_full, container, false);
            onlineGroup = (RadioGroup) rootView.findViewById(R.id.onlineRadioGroup);
            onlineButton = (RadioButton) rootView.findViewById(R.id.onlineButton);
            offlineButton = (RadioButton) rootView.findViewById(R.id.offlineButton);
            // Checked before the listener is attached, so no callback fires here. The Share's
            // online value keeps the 1 set in the activity's onCreate.
            onlineButton.setChecked(true);
            onlineGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any other id is ignored, so online keeps its last value.
                    switch (checkedId){
                        case R.id.onlineButton: ((ChooseSharingActivity)getActivity()).setOnline(1);
                            break;
                        case R.id.offlineButton: ((ChooseSharingActivity)getActivity()).setOnline(0);
                            break;
                    }
                }
            });
            return rootView;
        }
    }
    /**
     * Shows a fixed layout. The activity's shareType is the only thing this choice changes.
     */
    public static class OneTimeAccessFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_access_onetime, container, false);

            return rootView;
        }
    }
    /**
     * Shows a fixed layout. Selecting it only sets shareType to "remove" in the activity.
     */
    public static class RemoveAccessFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_access_remove, container, false);

            return rootView;
        }
    }
    /**
     * These setters are called by the nested fragments through getActivity(). Each one overwrites
     * a single field of newShare, so the last value written wins.
     */
    public void setOnline(Integer isOnline){
        newShare.online = isOnline;
    }
    public void setStartTime(String startTime){
        newShare.startTime = startTime;
    }
    public void setAllDay(Integer isAllDay){
        newShare.allDay = isAllDay;
    }
    public void setEndTime(String endTime){
        newShare.endTime = endTime;
    }
    public void setStartDate(String startDate){
        // The date setters write the Share's startDay and endDay fields as yyyy-MM-dd strings.
        newShare.startDay = startDate;
    }
    public void setEndDate(String endDate){
        newShare.endDay = endDate;
    }
    /**
     * Read by the custom fragment so a time picker can reopen at the time stored last.
     */
    public String getStartTime(){
        return newShare.startTime;
    }
    public String getEndTime(){
        return newShare.endTime;
    }
    /**
     * Writes the same default dates as the fragment's version but touches no views. It runs once
     * at the end of onCreate, so even shares that are not custom get today through fifty years on.
     */
    public void setDefaultDates(){
        Calendar startDateCal = Calendar.getInstance();
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        //set start date as current date
        setStartDate((isoDateFormat.format(startDateCal.getTime())));
        //set end date as 50 yrs from now
        startDateCal.add(Calendar.YEAR, 50);
        setEndDate((isoDateFormat.format(startDateCal.getTime())));
        //sets default dates as today and 50 years so they always have access
    }



    /**
     * Needs the "tempuser" and "templock" extras, since both are dereferenced right away. Sets up
     * defaults and pictures, then wires the spinner that swaps the sharing fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing_screen);

        Intent i = getIntent();
        tempUser = (KeyRecord) i.getSerializableExtra("tempuser");
        tempLock = (LockDetails) i.getSerializableExtra("templock");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Choose Sharing Type");
        // A null picture URL becomes an empty string before it is handed to the image loader.
        String lockImage = tempLock.pictureUrl != null ? tempLock.pictureUrl : "";
        String userImage = tempUser.pictureUrl != null ? tempUser.pictureUrl : "";

        // Defaults match the fragments' starting state: all day, online, 9:00 to 17:00, no repeat
        // days. They hold for any share type whose fragment never overrides them.
        newShare.allDay = 1;
        newShare.online = 1;
        newShare.startTime = "9:00:00";
        newShare.endTime = "17:00:00";
        newShare.status = 1;
        newShare.repeatDays = "0000000";
        // setDefaultDates at the end of onCreate overwrites both dates with today and today plus
        // fifty years.
        newShare.startDay = "0000-00-00";
        newShare.endDay = "0000-00-00";
        // The share records the lock's version taken from the passed LockDetails.
        newShare.lockVersion = tempLock.version;
        TextView oldUsername = (TextView) findViewById(R.id.username);
        oldUsername.setText(tempUser.nickname);
        final TextView lockHeader = (TextView) findViewById(R.id.lockheaderimage);
        iconView = (ImageView) findViewById(R.id.icon);
        TextView lockName = (TextView) findViewById(R.id.lockheader);
        lockName.setText(tempLock.keyName);
        // The lock picture becomes the background of the header TextView. A response with no
        // bitmap, or an error, leaves the header as the layout defines it.
        imageLoader.get(lockImage, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                // If we have an image in response
                if (response.getBitmap() != null) {
                    BitmapDrawable image = new BitmapDrawable(response.getBitmap());
                    lockHeader.setBackground(image);
                }
            }

            // Errors are ignored, so the header keeps its layout appearance.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        imageLoader.get(userImage, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                // If we have an image in response
                if (response.getBitmap() != null) {
                    Bitmap originalIcon = response.getBitmap();
                    // Scaling to 600x600 first makes the fixed 300-pixel circle in makeCircular
                    // fit the icon exactly.
                    Bitmap scaledIcon = Bitmap.createScaledBitmap(originalIcon, 600, 600, true);
                    // If makeCircular returns null, the BitmapDrawable below is built from null.
                    Bitmap circular = makeCircular(scaledIcon, 600);
                    BitmapDrawable image = new BitmapDrawable(circular);
                    iconView.setImageDrawable(image);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Loaded from the same array resource that the spinner entries are taken from.
        sharingTypes = getResources().getStringArray(R.array.sharing_type);

        sharingSpinner = (Spinner) findViewById(R.id.sharingspinner);
        // Each selection sets shareType and replaces whatever fragment is in fragment_container.
        // Position 0 is the prompt and does nothing, so shareType stays null until a real choice
        // is made.
        sharingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int location, long id) {
            /*  Spinner positions
                0 location R string -prompt
                1 location Full-Access
                2 location Custom-Access
                3 location One-Time
                4 location Remove Access
                */
                if(location ==1){
                    FullAccessFragment fullAccessFragment = new FullAccessFragment();
                    newShare.shareType = "full";
                    //attach to view
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container,fullAccessFragment).commit();
                }
                // Each time custom is selected, a new fragment is made. Its onCreateView resets
                // repeatDays and sets allDay back to 1.
                if(location ==2){
                    CustomAccessFragment customAccessFragment = new CustomAccessFragment();
                    newShare.shareType = "custom";
                    //attach to view
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container,customAccessFragment).commit();
                }
                if(location ==3){
                    OneTimeAccessFragment oneTimeAccessFragment = new OneTimeAccessFragment();
                    newShare.shareType = "onetime";
                    //attach to view
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container,oneTimeAccessFragment).commit();
                }
                // Choosing remove access still goes through the same accept path and returns a
                // Share with shareType "remove".
                if(location ==4){
                    RemoveAccessFragment removeAccessFragment = new RemoveAccessFragment();
                    newShare.shareType = "remove";
                    //attach to view
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, removeAccessFragment).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }


        });
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.sharing_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Runs last, so the default dates replace the zero dates set above.
        setDefaultDates();

    }



    /**
     * Inflates the menu that holds the accept action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_user, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Up acts like Back, with a slide-out transition instead of going to a parent
            // activity.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                this.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            // Fills in the lock and target user, then returns the Share if a sharing type was
            // chosen. Otherwise it shows a dialog and stays on this screen.
            case R.id.action_accept:
                newShare.lockId = tempLock.id;
                newShare.toUserId = tempUser.userId;
                newShare.role = "user";
                // A null shareType means only the spinner prompt was ever selected.
                if (newShare.shareType != null){
                    if (newShare.shareType.equals("custom")){
                        // Only custom shares take the static weekday string. Other types keep
                        // "0000000" from onCreate.
                        newShare.repeatDays = CustomAccessFragment.repeatDays;
                    }
                    // The parser and the formatter below both use the device's default time zone,
                    // so the round trip shifts nothing. Its effect is zero-padding: "9:00:00"
                    // becomes "09:00:00".
                    TimeZone lockTZ = TimeZone.getDefault();
                    DateFormat timeParse= new SimpleDateFormat("HH:mm:ss");
                    DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
                    timeParse.setTimeZone(lockTZ);
                    dateParser.setTimeZone(lockTZ);
                    try {
                        // Times are parsed as a time of day on the epoch date. The date part is
                        // thrown away when formatted again.
                        Date newStartTime =  timeParse.parse(newShare.startTime);
                        Date newEndTime = timeParse.parse(newShare.endTime);
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                        newShare.startTime = formatter.format(newStartTime);
                         newShare.endTime = formatter.format(newEndTime);
                    } catch (ParseException e) {
                        // On a parse error the unchanged strings are sent as they are, and the
                        // stack trace is only printed.
                        e.printStackTrace();
                    }
                    // The history entry records a successful share action. Its latitude and
                    // longitude are set to zero.
                    newHistory.action = "share";
                    newHistory.lockId = tempLock.id;
                    newHistory.status = 1;
                    newHistory.toUserId = tempUser.userId;
                    //create history
                    newHistory.latitude = 0.0;
                    newHistory.longitude = 0.0;

                    // The Intent goes back to the caller only through setResult, so its target
                    // class and flag are not used to start anything here.
                    Intent sender = new Intent(this.getApplicationContext(), SingleUserActivity.class);

                    sender.putExtra("newShare", newShare);
                    sender.putExtra("newHistory", newHistory);
                    sender.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setResult(RESULT_OK, sender);
                    finish();
                }else {
                    // The dialog's OK button only closes it, so the user can pick a type and press
                    // accept again.
                    new AlertDialog.Builder(this)
                            .setTitle("Sharing Type")
                            .setMessage("Please choose a sharing type from the menu below.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                    .show();
                }
                // Falls through to the super call after the switch, which returns its result
                // instead of true.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only after the accept branch breaks out of the switch.
        return super.onOptionsItemSelected(item);
    }

}
