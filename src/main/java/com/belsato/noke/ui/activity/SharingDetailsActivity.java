/*
 * Edits one lock sharing entry (a Share passed in the launching intent) and hands it back as the
 * activity result together with a HistoryEntry that describes the share. A spinner picks the
 * sharing type, and each choice swaps a matching fragment into the container. The fragments reach
 * the activity by casting getActivity() and read and write the same Share object through its
 * getters and setters, so that Share is the state they all share. The custom fragment is the
 * exception for repeat days: it keeps them in a static string that the accept handler copies back
 * into the Share. Volley's ImageLoader loads the header image and the user icon asynchronously,
 * and the icon is scaled and cropped to a circle.
 */
package com.belsato.noke.ui.activity;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.lock.Share;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Must be started with a Share under the "SHARINGITEM" extra, because onCreate reads its fields
 * right away.
 */
public class SharingDetailsActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Draws an opaque circle of radius 300 centred at (300,300) on a transparent bitmap the size
     * of the source, then paints the source over it with SRC_IN. SRC_IN keeps source pixels only
     * where the circle left alpha, so with a 600x600 input the circle exactly spans the image and
     * the corners become transparent. If the source is null (NullPointerException) or the new
     * bitmap cannot be allocated (OutOfMemoryError), the error is swallowed and whatever
     * croppedBitmap holds at that point is returned, which can be null.
     */
    public static Bitmap cropToCircle(Bitmap bitmap, int d) {
        Bitmap croppedBitmap = null;
        try {
            croppedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Only the alpha of this colour matters under SRC_IN, and it is fully opaque, so the
            // source shows at full strength inside the circle.
            int color = 0xff424242;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, 650, 650);
            paint.setAntiAlias(true);
            Canvas canvas = new Canvas(croppedBitmap);
            // Clears to fully transparent so that the area outside the circle has zero alpha and
            // SRC_IN drops the source there.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(300, 300, 300, paint);
            // The xfermode is set after the circle is drawn, so it applies only to the bitmap draw
            // that follows.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        catch (NullPointerException e) {

        } catch (OutOfMemoryError oome) {

        }
        return croppedBitmap;
    }

    /**
     * Replaced in onCreate by the Share from the intent, and every getter and setter below works
     * on that object.
     */
    Share sharingItem = new Share();
    /**
     * Filled in only when the accept action is chosen, then returned as the "editHistory" result
     * extra.
     */
    HistoryEntry history = new HistoryEntry();
    private Spinner sharingSpinner;
    /**
     * Read from the "POSITION" extra (default 0) and returned unchanged under the same key.
     */
    int position;
    private String[] sharingTypes;

    /**
     * Fetched from the AppController singleton when the activity object is constructed, before
     * onCreate runs.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * Shows an online/offline choice bound to the Share's online flag, where 1 means online and 0
     * means offline.
     */
    public static class FullAccessFragment extends Fragment {

        RadioGroup accessGroup;
        RadioButton onlineButton;
        RadioButton offlineButton;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_access_full, container, false);
            accessGroup = (RadioGroup) v.findViewById(R.id.onlineRadioGroup);
            onlineButton = (RadioButton) v.findViewById(R.id.onlineButton);
            offlineButton = (RadioButton) v.findViewById(R.id.offlineButton);
            // Any stored value other than 1 selects the offline button.
            if (((SharingDetailsActivity) getActivity()).getOnline() == 1) {
                offlineButton.setChecked(false);
                onlineButton.setChecked(true);
            }
            else {
                onlineButton.setChecked(false);
                offlineButton.setChecked(true);
            }
            // The listener is attached after the initial setChecked calls, so setting up the
            // buttons does not write back to the Share.
            accessGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.onlineButton:
                                    ((SharingDetailsActivity) getActivity()).setOnline(1);
                                    break;
                                case R.id.offlineButton:
                                    ((SharingDetailsActivity) getActivity()).setOnline(0);
                                    break;
                            }
                        }
                    });
            return v;
        }
    }

    /**
     * Holds no state and only inflates its layout, so choosing one-time access changes nothing but
     * shareType.
     */
    public static class OneTimeAccessFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_access_onetime, container, false);
            return v;
        }
    }


    /**
     * Edits a schedule: a daily time window, a date range, an all-day switch and the weekdays it
     * repeats on. Picked times and dates go to the activity at once as "HH:mm:ss" and "yyyy-MM-dd"
     * strings, while weekday toggles collect in the static repeatDays.
     */
    public static class CustomAccessFragment extends Fragment implements View.OnClickListener {


        Switch allDaySwitch;
        String startTimeValue;
        String endTimeValue;
        String startDateValue;
        String endDateValue;
        private SimpleDateFormat dateLabelFormat;
        private SimpleDateFormat timeLabelFormat;
        private SimpleDateFormat dateValueFormat;
        private SimpleDateFormat timeValueFormat;
        /**
         * Slot i of dayButtons shows the day at dayIndexes[i], Sunday first, and matches character
         * i of the repeat-day string.
         */
        Button[] dayButtons = new Button[7];
        private final int dayIndexes[] = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
        protected TextView startTimeView;
        protected TextView endTimeView;
        protected TextView startDateView;
        protected TextView endDateView;
        /**
         * Never assigned in this class, so both time dialogs are built at their default of 0:00
         * and rely on onClick to reseed them.
         */
        int startHour;
        int startMinute;
        TimePickerDialog startTimePicker;
        TimePickerDialog endTimePicker;
        DatePickerDialog startDatePicker;
        DatePickerDialog endDatePicker;
        String[] weekdays;
        String[] shortWeekdays;
        LinearLayout repeatDaysLayout;

        /**
         * Turns the stored values into display labels. For example, "14:30:00" shows as "2:30 PM",
         * and "yyyy-MM-dd" becomes "MMM dd, yyyy" in US form. Times and dates sit in separate try
         * blocks, so a bad time does not block the date labels. Both values in a pair are parsed
         * before either label is set, so one bad value leaves both labels of that pair as they
         * were.
         */
        public void refreshLabels() {
            DateFormat fmt = new SimpleDateFormat("HH:mm:ss");
            try {
                Date time1 = fmt.parse(((SharingDetailsActivity) getActivity()).getStartTime());
                Date time2 = fmt.parse(((SharingDetailsActivity) getActivity()).getEndTime());
                final SimpleDateFormat fmt3Time = new SimpleDateFormat("h:mm a", Locale.US);
                startTimeView.setText(fmt3Time.format(time1));
                endTimeView.setText(fmt3Time.format(time2));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            DateFormat fmtD = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date1 = fmtD.parse(((SharingDetailsActivity) getActivity()).getStartDate());
                Date date2 = fmtD.parse(((SharingDetailsActivity) getActivity()).getEndDate());
                final SimpleDateFormat fmtDate = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                startDateView.setText(fmtDate.format(date1));
                endDateView.setText(fmtDate.format(date2));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            // Each label view is told apart by identity, since all four use this fragment as their
            // click listener.
            if (v == startTimeView) {
                Date time1 = null;
                DateFormat fmt = new SimpleDateFormat("HH:mm:ss");
                try {
                    time1 = fmt.parse(((SharingDetailsActivity) getActivity()).getStartTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar timePickTime = Calendar.getInstance();
                // Seeds the dialog with the stored hour and minute each time it opens, so it shows
                // the saved value rather than the value it was built with. A stored value that
                // does not parse leaves the dialog's own time.
                if (time1 != null) {
                    timePickTime.setTime(time1);
                    startTimePicker.updateTime(time1.getHours(), time1.getMinutes());
                }
                startTimePicker.show();
            } else if (v == endTimeView) {
                // Follows the start-time branch, but for the stored end time and its dialog.
                Date time1 = null;
                DateFormat fmt = new SimpleDateFormat("HH:mm:ss");
                try {
                    time1 = fmt.parse(((SharingDetailsActivity) getActivity()).getEndTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar timePickTime = Calendar.getInstance();
                if (time1 != null) {
                    timePickTime.setTime(time1);
                    endTimePicker.updateTime(time1.getHours(), time1.getMinutes());
                }
                endTimePicker.show();
            } else if (v == startDateView) {
                // Date dialogs are not reseeded, so they open on today's date or on the last date
                // picked while this fragment's view has existed.
                startDatePicker.show();
            } else if (v == endDateView) {
                endDatePicker.show();
            }
        }

        /**
         * Static, so the activity can still read it after this fragment is replaced. It holds one
         * '0' or '1' per day in the dayButtons order and must be at least 7 characters long,
         * because it is indexed with charAt and substring up to index 7.
         */
        public static String repeatDays;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_access_custom, container, false);


            Calendar cal = Calendar.getInstance();
            DateFormatSymbols dfs = new DateFormatSymbols();
            // DateFormatSymbols arrays are indexed by the Calendar day constants (SUNDAY is 1),
            // which is why lookups go through dayIndexes and not through i.
            shortWeekdays = dfs.getShortWeekdays();
            // These two drawables are loaded once and reused by every day-button click listener
            // below.
            final Drawable weekButton = getActivity().getResources().getDrawable(R.drawable.weekbutton);
            final Drawable onWeekButton = getActivity().getResources().getDrawable(R.drawable.onweekbutton);

            // Reset from the Share each time the view is created, so toggles made in an earlier
            // custom view are replaced by the Share's stored string.
            repeatDays = ((SharingDetailsActivity) getActivity()).getRepeatDays();
            weekdays = dfs.getWeekdays();
            // Label formats are fixed to the US locale for display, while the value formats use
            // the default locale to build the strings stored in the Share.
            dateLabelFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            timeLabelFormat = new SimpleDateFormat("h:mm a", Locale.US);
            dateValueFormat = new SimpleDateFormat("yyyy-MM-dd");
            timeValueFormat = new SimpleDateFormat("HH:mm:ss");


            startTimeView = (TextView) v.findViewById(R.id.txtstarttime);
            startTimeView.setOnClickListener(this);
            endTimeView = (TextView) v.findViewById(R.id.txtendtime);
            endTimeView.setOnClickListener(this);
            startDateView = (TextView) v.findViewById(R.id.txtstartdate);
            // Today's date is only the first label shown, because refreshLabels below overwrites
            // it when the stored start date parses.
            startDateView.setText(dateLabelFormat.format(new Date()));
            startDateView.setOnClickListener(this);
            endDateView = (TextView) v.findViewById(R.id.txtenddate);
            endDateView.setOnClickListener(this);
            repeatDaysLayout = (LinearLayout) v.findViewById(R.id.repeat_days);

            // Adds seven toggle buttons to the row, each showing the short day name and carrying
            // the full day name as its content description.
            for (int i = 0; i < 7; i++) {
                ToggleButton dayButton = (ToggleButton) inflater.inflate(R.layout.day_button, repeatDaysLayout, false);
                int dayIndex = dayIndexes[i];
                dayButton.setText(shortWeekdays[dayIndex]);
                dayButton.setTextOn(shortWeekdays[dayIndex]);
                dayButton.setPadding(8, 8, 8, 8);
                dayButton.setTextOff(shortWeekdays[dayIndex]);
                dayButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.weekbutton));
                dayButton.setContentDescription(weekdays[dayIndex]);
                repeatDaysLayout.addView(dayButton);
                dayButtons[i] = dayButton;
            }

            // A '1' at position i marks that day as selected, and any other character leaves it
            // off. Selection is tracked with the activated state, not the ToggleButton's checked
            // state.
            for (int i = 0; i < 7; i++) {
                if (((SharingDetailsActivity) getActivity()).getRepeatDays().charAt(i) == '1') {
                    dayButtons[i].setActivated(true);
                    dayButtons[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.onweekbutton));
                    dayButtons[i].setTextColor(getResources().getColor(R.color.white));
                }
            }

            for (int i = 0; i < 7; i++) {
                final int day = i;
                dayButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View dayView) {
                        // Flips the day's activated state and rewrites only its character in
                        // repeatDays. For example, tapping slot 2 on "0000000" gives "00" + "1" +
                        // "0000" = "0010000".
                        if (!dayButtons[day].isActivated()) {
                            dayButtons[day].setActivated(true);
                            dayButtons[day].setBackgroundDrawable(onWeekButton);
                            dayButtons[day].setTextColor(getResources().getColor(R.color.white));
                            repeatDays = repeatDays.substring(0, day) + "1" + repeatDays.substring(day + 1);
                        } else {
                            dayButtons[day].setActivated(false);
                            dayButtons[day].setBackgroundDrawable(weekButton);
                            dayButtons[day].setTextColor(getResources().getColor(R.color.wordgray));
                            repeatDays = repeatDays.substring(0, day) + "0" + repeatDays.substring(day + 1);
                        }

                    }
                });

            }

            // Runs after all four label views are looked up, because it writes their text.
            refreshLabels();

            // The final false sets 12-hour mode. Only the hour and minute are set on a fresh
            // Calendar, so the seconds in the stored value come from the current clock: picking
            // 9:05 at a moment with 42 seconds stores "09:05:42".
            startTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                    startTimeView.setText(timeLabelFormat.format(c.getTime()));
                    startTimeValue = timeValueFormat.format(c.getTime());
                    ((SharingDetailsActivity) getActivity()).setStartTime(startTimeValue);
                }
            }, startHour, startMinute, false);
            // Built from the same startHour and startMinute as the start dialog, so it shows the
            // stored end time only after onClick updates it.
            endTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                    endTimeView.setText(timeLabelFormat.format(c.getTime()));
                    endTimeValue = timeValueFormat.format(c.getTime());
                    ((SharingDetailsActivity) getActivity()).setEndTime(endTimeValue);
                }
            }, startHour, startMinute, false);

            // Both date dialogs start on today's date, with the month zero-based as Calendar and
            // DatePickerDialog both expect.
            final Calendar c = Calendar.getInstance();
            int startMonth = c.get(Calendar.MONTH);
            int startDay = c.get(Calendar.DAY_OF_MONTH);
            int startYear = c.get(Calendar.YEAR);
            startDatePicker = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            // The DatePicker month is already zero-based, so it goes straight into
                            // Calendar.set without adjustment.
                            c.set(year, monthOfYear, dayOfMonth);
                            startDateView.setText(dateLabelFormat.format(c.getTime()));
                            startDateValue = dateValueFormat.format(c.getTime());
                            ((SharingDetailsActivity) getActivity()).setStartDate(startDateValue);
                        }
                    }, startYear, startMonth, startDay);

            endDatePicker = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);
                            endDateView.setText(dateLabelFormat.format(c.getTime()));
                            endDateValue = dateValueFormat.format(c.getTime());
                            ((SharingDetailsActivity) getActivity()).setEndDate(endDateValue);
                        }
                    }, startYear, startMonth, startDay);

            allDaySwitch = (Switch) v.findViewById(R.id.alldayswitch);
            // With all-day stored as 1, the time labels are disabled and greyed. Otherwise they
            // keep the state from the layout.
            if (((SharingDetailsActivity) getActivity()).getAllDay() == 1) {
                allDaySwitch.setChecked(true);
                startTimeView.setEnabled(false);
                startTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
                endTimeView.setEnabled(false);
                endTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
            }
            // Attached after the initial setChecked, so restoring the switch does not call
            // setAllDay. Each later change writes 1 or 0 and toggles the time labels to match.
            allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (allDaySwitch.isChecked()) {
                        startTimeView.setEnabled(false);
                        startTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
                        endTimeView.setEnabled(false);
                        endTimeView.setTextColor(getResources().getColor(R.color.backgroundgray));
                        ((SharingDetailsActivity) getActivity()).setAllDay(1);
                    }
                    else {
                        startTimeView.setEnabled(true);
                        startTimeView.setTextColor(getResources().getColor(R.color.wordgray));
                        endTimeView.setEnabled(true);
                        endTimeView.setTextColor(getResources().getColor(R.color.wordgray));
                        ((SharingDetailsActivity) getActivity()).setAllDay(0);
                    }

                }
            });

            return v;
        }
    }

    /**
     * Only inflates its layout, so choosing remove changes nothing but shareType.
     */
    public static class RemoveAccessFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_access_remove, container, false);
            return v;
        }
    }

    /**
     * Maps a stored type to its spinner position and fragment: "full" is 1, "custom" is 2 and
     * "onetime" is 3. Any other string, such as "remove", leaves both the spinner and the
     * container unchanged.
     */
    private void setSharingType(String sharingType) {
        if (sharingType.equals("full")) {
            sharingItem.shareType = "full";
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new FullAccessFragment()).commit();
            sharingSpinner.setSelection(1);
        }

        if (sharingType.equals("custom")) {
            sharingSpinner.setSelection(2);
            sharingItem.shareType = "custom";
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new CustomAccessFragment()).commit();
        }

        if (sharingType.equals("onetime")) {
            sharingSpinner.setSelection(3);
            sharingItem.shareType = "onetime";
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new OneTimeAccessFragment()).commit();
        }
    }

    /**
     * Each setter writes straight into the shared Share that the fragments read back through the
     * getters.
     */
    public void setOnline(Integer online) {
        sharingItem.online = online;
    }

    public void setStartTime(String startTime) {
        sharingItem.startTime = startTime;
    }

    public void setAllDay(Integer allDay) {
        sharingItem.allDay = allDay;
    }

    public void setEndTime(String endTime) {
        sharingItem.endTime = endTime;
    }

    public void setStartDate(String startDate) { sharingItem.startDay = startDate; }

    public void setEndDate(String endDate) { this.sharingItem.endDay = endDate; }

    public int getOnline() { return sharingItem.online; }

    public String getRepeatDays() {  return sharingItem.repeatDays; }

    public String getStartTime() { return sharingItem.startTime; }

    public int getAllDay() { return sharingItem.allDay; }

    public String getEndTime() { return sharingItem.endTime; }

    /**
     * The layout has to be set before any findViewById call, and sharingItem has to be read from
     * the intent before its fields are used below.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing_screen);
        Intent intent = getIntent();
        sharingItem = (Share) intent.getSerializableExtra("SHARINGITEM");
        position = intent.getIntExtra("POSITION", 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.editsharingtype);
        }
        // A null header URL is replaced by an empty string before the request, while a null icon
        // URL skips the icon request entirely.
        final String headerImageUrl = sharingItem.headerImageUrl != null ? sharingItem.headerImageUrl : "";
        final String iconUrl = sharingItem.iconUrl;
        TextView lockHeader = (TextView) findViewById(R.id.lockheader);
        lockHeader.setText(sharingItem.lockName);
        final ImageView iconView = (ImageView) findViewById(R.id.icon);
        final TextView usernameHeader = (TextView) findViewById(R.id.username);
        usernameHeader.setText(sharingItem.userName);
        final TextView lockHeaderImage = (TextView) findViewById(R.id.lockheaderimage);
        // When a bitmap arrives it becomes the background of the header text view. Errors are
        // ignored, so the header keeps its layout background.
        imageLoader.get(headerImageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {

                    BitmapDrawable background = new BitmapDrawable(response.getBitmap());
                    lockHeaderImage.setBackground(background);
                }


            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        if (iconUrl != null) {
            imageLoader.get(iconUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        // Scaling to 600x600 makes the image match the radius-300 circle that
                        // cropToCircle draws at (300,300).
                        Bitmap scaledIcon = Bitmap.createScaledBitmap(response.getBitmap(), 600, 600, true);
                        BitmapDrawable background = new BitmapDrawable(cropToCircle(scaledIcon, 600));
                        iconView.setImageDrawable(background);
                    }


                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }

        // Loaded from the same array resource used for the adapter below.
        sharingTypes = getResources().getStringArray(R.array.sharing_type);

        sharingSpinner = (Spinner) findViewById(R.id.sharingspinner);

        // Shows the fragment for the stored type before the listener is attached, so this first
        // selection goes through setSharingType and not through the listener.
        setSharingType(sharingItem.shareType);

        sharingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                        long id) {
                // Position 0 is not handled, so selecting it keeps the current fragment and the
                // current shareType. Position 4 is the only path that sets "remove".
                if (position == 1) {
                    sharingItem.shareType = "full";
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new FullAccessFragment()).commit();
                }

                if (position == 2) {
                    sharingItem.shareType = "custom";
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new CustomAccessFragment()).commit();
                }

                if (position == 3) {
                    sharingItem.shareType = "onetime";
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new OneTimeAccessFragment()).commit();
                }

                if (position == 4) {
                    sharingItem.shareType = "remove";
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new RemoveAccessFragment()).commit();
                }


            }
        });

        // Builds a spinner adapter from the sharing_type array with the standard platform item and
        // dropdown layouts.
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.sharing_type, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    }

    /**
     * Inflates the menu that holds the accept action handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_user, menu);
        return true;

    }

    /**
     * Home goes back with a slide-out animation, and accept builds the result and finishes. Any
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case (android.R.id.home): {
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            }
            case (R.id.action_accept): {
                // The role is set to "user" on every accept, whatever the sharing type.
                sharingItem.role = "user";
                // Only custom shares take repeat days from the fragment's static string. Their
                // times go through a parse and format round trip in the default time zone, so a
                // well-formed "HH:mm:ss" value comes back unchanged. If either time fails to
                // parse, neither is rewritten, because both parses come before both assignments.
                if (sharingItem.shareType.equals("custom")) {
                    sharingItem.repeatDays = CustomAccessFragment.repeatDays;
                    TimeZone timeZone = TimeZone.getDefault();

                    DateFormat sourceFormat = new SimpleDateFormat("HH:mm:ss");
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    sourceFormat.setTimeZone(timeZone);
                    dateFormat.setTimeZone(timeZone);
                    try {
                        Date convertedDate1;
                        convertedDate1 = sourceFormat.parse(sharingItem.startTime);
                        Date convertedDate2;
                        convertedDate2 = sourceFormat.parse(sharingItem.endTime);

                        DateFormat targetFormat = new SimpleDateFormat("HH:mm:ss");

                        sharingItem.startTime = targetFormat.format(convertedDate1);
                        sharingItem.endTime = targetFormat.format(convertedDate2);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Records the change as a "share" action with status 1 and zero coordinates for
                // the lock and recipient of this share.
                history.action = "share";
                history.lockId = sharingItem.lockId;
                history.status = 1;
                history.toUserId = sharingItem.toUserId;
                history.latitude = 0;
                history.longitude = 0;

                Intent i = new Intent();
                // Each setResult replaces the one before it, so the result that counts is
                // RESULT_OK with this intent.
                setResult(2);
                i.putExtra("editShare", sharingItem);
                i.putExtra("editHistory", history);
                i.putExtra("POSITION", position);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setResult(RESULT_OK, i);

                // An activity embedded in a parent sets the result on that parent; otherwise it
                // sets it on itself.
                if (getParent() == null) {
                    setResult(RESULT_OK, i);
                } else {
                    getParent().setResult(RESULT_OK, i);
                }
                finish();
                break;
            }

            default:
                // Unhandled items fall through to the superclass, which decides the return value.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Start and end dates are stored in the Share's startDay and endDay fields, which the date
     * setters above write.
     */
    public String getStartDate() {
        return sharingItem.startDay;
    }

    public String getEndDate() {
        return sharingItem.endDay;
    }

}
