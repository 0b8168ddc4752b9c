package com.belsato.noke.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsato.noke.R;
import com.belsato.noke.lock.HistoryEntry;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows one HistoryEntry per row: an icon and sentence chosen by action, a short date, and a local
 * time.
 */
public class HistoryListAdapter extends ArrayAdapter<HistoryEntry> {

    /**
     * Caches the child views of each inflated row so findViewById runs once per view, not once per
     * getView call.
     */
    private static class ViewHolder {
        ImageView typeIcon;
        ImageView gpsIcon;
        TextView activityText;
        TextView dateText;
        TextView timeText;
    }

    private final Activity activity;
    private final ArrayList<HistoryEntry> items;

    //Set up all the properties associated with an entry card.
    int typeCode1 = 1;
    int typeCode2 = 2;
    int typeCode3 = 3;
    int typeCode4 = 4;
    int typeCode5 = 5;
    int typeCode6 = 6;
    int typeCode7 = 7;
    int typeCode8 = 8;
    int unlockIcon = R.drawable.hisunlock;
    int deleteIcon = R.drawable.hisdeletelock;
    int sharedIcon = R.drawable.hisshared;
    int unsharedIcon = R.drawable.hisunshared;
    int unsharedIconAlt = R.drawable.hisunshared;
    int rekeyIcon = R.drawable.hisrekey;
    int lockedIcon = R.drawable.hislocked;
    int addLockIcon = R.drawable.hisaddlock;
    int failedAddIcon = R.drawable.hisfailedadd;
    int fobIcon = R.drawable.hisfob;

    boolean noLocation = false;


    public HistoryListAdapter(Activity activity, ArrayList<HistoryEntry> items){
        super(activity, R.layout.all_history_item, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.all_history_item, parent, false);

            // set up the ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.gpsIcon = (ImageView) convertView.findViewById(R.id.gpsicon);
            viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.historyicon);
            viewHolder.activityText = (TextView) convertView.findViewById(R.id.historyactivity);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.datetext);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.timetext);

            // store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            // just use the viewHolder
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HistoryEntry currentEntry = items.get(position);

        //Parse the date for easier reading.
        String startDateString = currentEntry.dateTime;

        // dateTime must be at least 16 characters in the form "yyyy-MM-ddTHH:mm…"; a shorter
        // string throws here. Characters 5-6 are the month, 8-9 the day, 2-3 the two-digit year,
        // 11-12 the hour and 14-15 the minute. "yyyy-MM-ddTHH:mm" becomes "MM/dd/yy" and "HH:mm".
        String monthText = startDateString.substring(5,7);
        String dayText = startDateString.substring(8,10);
        String year = startDateString.substring(2,4);

        String shortenedDate = monthText + "/" + dayText + "/" + year;
        String timeString = startDateString.substring(11,13)+ ":" + startDateString.substring(14,16);

        //Get the current location's offset, and use it to adjust the converted time.
        TimeZone tz = TimeZone.getDefault();

        // Date, hour and minute are parsed as UTC, so df applies the device zone's offset on that
        // date. Example: "2016-07-01T14:05" in New York shows as 07/01/16 and 10:05 AM.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date dateObj = utcFormat.parse(startDateString.substring(0,10) + " " + timeString);

            DateFormat df = new SimpleDateFormat("h:mm a");
            df.setTimeZone(tz);
            timeString = df.format(dateObj);
            DateFormat localDateFormat = new SimpleDateFormat("MM/dd/yy");
            localDateFormat.setTimeZone(tz);
            shortenedDate = localDateFormat.format(dateObj);

        } catch (ParseException e) {
            // On a parse failure timeString keeps the raw 24-hour "HH:mm" text and the UTC date.
            e.printStackTrace();
        }

        //Be ready to change the name of the person who performed the action.
        //If they were you, we'll say "you".
        //If not, their name will be displayed.
        String name = activity.getString(R.string.you);

        //Hide the GPS indicator when this history entry has no latitude or longitude.
        if (currentEntry.longitude == 0 && currentEntry.latitude == 0) {
            noLocation = true;
        } else {
            noLocation = false;
        }
        // noLocation is a field shared by all rows, so it is reassigned on every call before it is
        // read here. INVISIBLE keeps the icon's space in the layout.
        if (noLocation) {
            viewHolder.gpsIcon.setVisibility(View.INVISIBLE);
        } else if (! noLocation) {
            viewHolder.gpsIcon.setVisibility(View.VISIBLE);

        }

        //Display who performed the activity. If they owned the lock, display "you".
        boolean isMe = false;
        // These three byNickname values, compared case-insensitively, are shown with the "you"
        // string. byNickname must not be null.
        if (currentEntry.byNickname.equalsIgnoreCase("OWNER") || currentEntry.byNickname.equalsIgnoreCase("LOCKOWNERNOTFOUND") || currentEntry.byNickname.equalsIgnoreCase("CANTFIND_0ID")) {
            isMe = true;
        }

        if (!isMe) {
            name = currentEntry.byNickname;
        }

        String activityStringToDisplay = "";
        int activityIconToDisplay = 0;

        // action is compared case-sensitively. An action that matches no branch leaves empty text
        // and icon resource 0, which shows no image.
        if (currentEntry.action.equals("addlock")) {
            activityIconToDisplay = addLockIcon;
            activityStringToDisplay = activity.getString(R.string.logaddedlock, name, currentEntry.lockName);
        }

        else if (currentEntry.action.equals("unlock")) {
            activityStringToDisplay = activity.getString(R.string.logunlockedlock, name, currentEntry.lockName);
            activityIconToDisplay = unlockIcon;
        }

        else if (currentEntry.action.equals("addfobcode")) {
            activityStringToDisplay = name+" added "+currentEntry.toNickname+" to "+currentEntry.lockName;
            activityIconToDisplay = fobIcon;
        }

        else if (currentEntry.action.equals("addfob")) {
            activityStringToDisplay = name+" added "+currentEntry.toNickname;
            activityIconToDisplay = fobIcon;
        }

        else if (currentEntry.action.equals("removefobcode")) {
            activityStringToDisplay = "Removed fob code";
            activityIconToDisplay = fobIcon;
        }

        else if (currentEntry.action.equals("deletelock")) {
            activityStringToDisplay = activity.getString(R.string.logremovedlock, name, currentEntry.lockName);
            activityIconToDisplay = deleteIcon;
        }

        else if (currentEntry.action.equals("removeshare") || currentEntry.action.equals(typeCode7)) {
            activityIconToDisplay = unsharedIcon;
            // isMe means the owner removed toNickname. Otherwise the viewer is the one who was
            // removed.
            if (isMe) {
                activityStringToDisplay = "You removed "+currentEntry.toNickname+" from "+currentEntry.lockName;
            } else {
                activityStringToDisplay = "You were removed from "+currentEntry.lockName;
            }
        }

        else if (currentEntry.action.equals("addshare")) {
            activityIconToDisplay = sharedIcon;
            activityStringToDisplay = activity.getString(R.string.logsharedlock, currentEntry.lockName, currentEntry.toNickname);
        }

        else if (currentEntry.action.equals("locked")) {
            activityStringToDisplay = activity.getString(R.string.loglockedlock, name, currentEntry.lockName);
            activityIconToDisplay = lockedIcon;
        }

        else if (currentEntry.action.equals("failedadd")) {
            activityIconToDisplay = failedAddIcon;
            activityStringToDisplay = "Someone tried to add "+currentEntry.lockName;
        }

        else if (currentEntry.action.equals("rekey")) {
            activityIconToDisplay = rekeyIcon;
            activityStringToDisplay = name+" rekeyed "+currentEntry.lockName;
        }

        else if (currentEntry.action.equals("changedqc")) {
            // Changing the quick click reuses the add-lock icon.
            activityIconToDisplay = addLockIcon;
            activityStringToDisplay = name+" changed the quick click on "+currentEntry.lockName;
        }

        else if (currentEntry.action.equals("rekeylock")) {
            // "rekeylock" renders the same icon and text as "rekey".
            activityIconToDisplay = rekeyIcon;
            activityStringToDisplay = name+" rekeyed "+currentEntry.lockName;
        }


        // Assign the items to the viewholder
        viewHolder.timeText.setText(timeString);
        // Rows are recycled, so every view is set on every call. This stops a reused row from
        // showing the previous entry's values.
        viewHolder.dateText.setText(shortenedDate);
        viewHolder.activityText.setText(activityStringToDisplay);
        viewHolder.typeIcon.setImageResource(activityIconToDisplay);

        return convertView;

    }
}
