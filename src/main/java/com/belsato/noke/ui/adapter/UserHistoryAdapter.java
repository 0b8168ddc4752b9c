/*
 * Shows history entries grouped by the user who acted. Each group row loads that user's picture
 * through the shared Volley ImageLoader, scales it to 600 by 600, clips it to a circle with
 * makeCircular and labels it with the nickname, or "Me" for the owner markers. Each child row
 * turns one HistoryEntry into a local date, a 12-hour time, an action sentence and an icon. The
 * list asks getGroupCount and getChildrenCount for sizes, then calls getGroupView and
 * getChildView, which both read groups and childrenByGroupKey, so the two must stay in step while
 * the list is shown.
 */
package com.belsato.noke.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belsato.noke.AppController;
import com.belsato.noke.R;
import com.belsato.noke.lock.HistoryEntry;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Expandable list with one group per entry in groups. Each group's children are the list in
 * childrenByGroupKey under that group's byNickname.
 */
public class UserHistoryAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * AppController.getInstance() is dereferenced when the adapter is constructed, so it must
     * return an instance by then.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * Public and read by every count and view call, so edits must be followed by
     * notifyDataSetChanged for the list to reread the sizes. Each group entry supplies only
     * byNickname and byPictureUrl to its row.
     */
    public List<HistoryEntry> groups;
    /**
     * Every group's byNickname must be a key here, or getChild and getChildrenCount fail on the
     * missing list.
     */
    public HashMap<String, ArrayList<HistoryEntry>> childrenByGroupKey;
    /**
     * Overwritten by each getGroupView call with that group's picture URL. Each call reads only
     * the value it set itself.
     */
    String avatarUrl;

    //Set up all the properties associated with an entry card.
    int typeCode1 = 1;
    int typeCode2 = 2;
    int typeCode3 = 3;
    int typeCode4 = 4;
    int typeCode5 = 5;
    int typeCode6 = 6;
    int typeCode7 = 7;
    int typeCode8 = 8;
    /**
     * Drawable resource ids chosen per action in getChildView; hisunshared backs both unsharedIcon
     * and unsharedIconAlt.
     */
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




    /**
     * Stores the caller's list and map as references, not copies, so later changes the caller
     * makes to them are what the list reads.
     */
    public UserHistoryAdapter(Context context, List<HistoryEntry> groups, HashMap<String, ArrayList<HistoryEntry>> childrenByGroupKey) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroupKey = childrenByGroupKey;
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of source, transparent except inside a circle of
     * radius 300 centred at (300, 300), where the source's pixels show. A 600 by 600 source, as
     * getGroupView passes, is filled edge to edge by that circle.
     */
    public static Bitmap makeCircular(Bitmap source, int size) {
        Bitmap output = null;
        try {
            // If source is null, getWidth throws and the catch leaves output null. If allocation
            // runs out of memory, output is also null.
            output = Bitmap.createBitmap(
                    source.getWidth(),
                    source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0,0, 650, 650);

            paint.setAntiAlias(true);
            // Fills the new bitmap with full transparency, so everything outside the circle stays
            // clear.
            canvas.drawARGB(0,0,0,0);
            paint.setColor(0xff424242);

            // The grey only serves as a mask: SRC_IN reads its alpha to decide which pixels to
            // keep, and the source's colours replace it.
            canvas.drawCircle(300, 300, 300, paint);

            // SRC_IN keeps the source only where the destination already has alpha, which is
            // inside the circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Source and destination use the same rect, so pixels are copied at the same
            // coordinates without scaling.
            canvas.drawBitmap(source, rect, rect, paint);
        } catch (NullPointerException e) {
            // Do nothing
        } catch (OutOfMemoryError o) {
            // Do Nothing
        }
        // Null when source is null or the bitmap could not be allocated.
        return output;
    }

    /**
     * Throws if childPosition is outside the group's list. getChildView casts the result to
     * HistoryEntry.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child list is looked up by the group's byNickname, not by position.
        return this.childrenByGroupKey.get(this.groups.get(groupPosition).byNickname).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are unique only within a group; because hasStableIds returns false, the list does
        // not keep them across data changes.
        return childPosition;
    }

    /**
     * Reuses convertView when one is given and finds its views by id on every call. It then
     * rewrites the time, date, text, icon and GPS visibility, so nothing from the row's earlier
     * entry remains.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout_ attributes on the item layout's root are not
            // applied.
            convertView = infalInflater.inflate(R.layout.all_history_item, null);
        }

        ImageView historyIcon = (ImageView) convertView.findViewById(R.id.historyicon);
        TextView activityText = (TextView) convertView.findViewById(R.id.historyactivity);
        TextView date = (TextView) convertView.findViewById(R.id.datetext);
        ImageView gpsIcon = (ImageView) convertView.findViewById(R.id.gpsicon);
        TextView timeText = (TextView) convertView.findViewById(R.id.timetext);

        HistoryEntry currentEntry = (HistoryEntry) getChild(groupPosition,childPosition);

        //Set up the appropriate properties for the date and time text.
        String startDateString = currentEntry.dateTime;

        // Same layout rule as the history list: dateTime needs at least 16 characters of
        // "yyyy-MM-ddTHH:mm…", or this throws.
        String monthText = startDateString.substring(5,7);
        // The day comes from characters 8-9 and the two-digit year from 2-3, so the fallback date
        // is MM/dd/yy read straight from the UTC string.
        String dayText = startDateString.substring(8,10);
        String year = startDateString.substring(2,4);

        String shortenedDate = monthText + "/" + dayText + "/" + year;
        // The hour comes from characters 11-12 and the minute from 14-15, giving the 24-hour HH:mm
        // used both as the fallback and in the parse below.
        String timeString = startDateString.substring(11,13)+ ":" + startDateString.substring(14,16);

        //Get the current location's offset, and use it to adjust the converted time.
        TimeZone tz = TimeZone.getDefault();

        // Rebuilds "yyyy-MM-dd HH:mm" from the first ten characters plus the hour and minute, read
        // as UTC. Seconds and anything after the minute are dropped.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date dateObj = utcFormat.parse(startDateString.substring(0,10) + " " + timeString);

            // Example: 03:30 UTC in a zone five hours behind becomes 10:30 PM, and the date shows
            // the previous day, so both the time and the date can shift.
            DateFormat df = new SimpleDateFormat("h:mm a");
            df.setTimeZone(tz);
            // The UTC date and time are shown in the device's zone, with its offset on that date.
            timeString = df.format(dateObj);
            DateFormat localDateFormat = new SimpleDateFormat("MM/dd/yy");
            localDateFormat.setTimeZone(tz);
            shortenedDate = localDateFormat.format(dateObj);

        } catch (ParseException e) {
            // On ParseException the row keeps the raw UTC text: 24-hour HH:mm and MM/dd/yy cut
            // from the string.
            e.printStackTrace();
        }

        //Be ready to change the name of the person who performed the action.
        //If they were you, we'll say "you".
        //If not, their name will be displayed.
        String name = context.getString(R.string.you);

        //Hide the GPS indicator when this history entry has no latitude.
        if (currentEntry.latitude == 0) {
            // INVISIBLE rather than GONE keeps the icon's space, so the texts stay aligned. Only
            // latitude is tested: a latitude of 0 hides the icon whatever the longitude.
            gpsIcon.setVisibility(View.INVISIBLE);
        } else {
            gpsIcon.setVisibility(View.VISIBLE);
        }

        //Display who performed the activity. If they owned the lock, display "you".
        boolean isMe = false;
        // byNickname must not be null. The three markers, matched in any case, show the "you"
        // string; any other nickname is shown as written.
        if (currentEntry.byNickname.equalsIgnoreCase("OWNER") || currentEntry.byNickname.equalsIgnoreCase("CANTFINDLOCK_0ID") || currentEntry.byNickname.equalsIgnoreCase("CANTFIND_0ID")) {
            isMe = true;
        }

        if (!isMe) {
            name = currentEntry.byNickname;
        }

        // If action matches none of the branches below, the row keeps this empty text and the icon
        // id 0.
        String activityStringToDisplay = "";
        int activityIconToDisplay = 0;

        // action must not be null. Each test is exact and case-sensitive, and the first match
        // wins.
        if (currentEntry.action.equals("addlock")) {
            activityIconToDisplay = addLockIcon;
            activityStringToDisplay = context.getString(R.string.logaddedlock, name, currentEntry.lockName);
        }

        else if (currentEntry.action.equals("unlock")) {
            activityStringToDisplay = context.getString(R.string.logunlockedlock, name, currentEntry.lockName);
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
            activityStringToDisplay = context.getString(R.string.logremovedlock, name, currentEntry.lockName);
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
            // Both outcomes put the lock name first and toNickname after, so the text does not
            // depend on who shared.
            activityIconToDisplay = sharedIcon;
            if (isMe) {
                activityStringToDisplay = currentEntry.lockName+" shared with "+currentEntry.toNickname;
            } else {
                activityStringToDisplay = currentEntry.lockName+" shared with "+currentEntry.toNickname;
            }

        }

        else if (currentEntry.action.equals("locked")) {
            activityStringToDisplay = context.getString(R.string.loglockedlock, name, currentEntry.lockName);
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
            activityIconToDisplay = addLockIcon;
            activityStringToDisplay = name+" changed the quick click on "+currentEntry.lockName;
        }

        else if (currentEntry.action.equals("rekeylock")) {
            // rekeylock gives the same icon and wording as rekey.
            activityIconToDisplay = rekeyIcon;
            activityStringToDisplay = name+" rekeyed "+currentEntry.lockName;
        }

        timeText.setText(timeString);
        date.setText(shortenedDate);
        activityText.setText(activityStringToDisplay);
        historyIcon.setImageResource(activityIconToDisplay);


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same byNickname lookup as getChild. The list uses this count to decide how many
        // getChildView calls the group gets.
        return this.childrenByGroupKey.get(this.groups.get(groupPosition).byNickname).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns no object; getGroupView reads group data from groups directly.
        return null;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


        // Read first so that the tag and the request below both use this group's URL. byPictureUrl
        // is passed to the loader unchanged.
        avatarUrl = this.groups.get(groupPosition).byPictureUrl;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // Uses the same row layout as UserListAdapter2, with username and icon views.
            convertView = infalInflater.inflate(R.layout.single_user_list, null);
        }

        TextView usernameText = (TextView) convertView.findViewById(R.id.username);
        final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // A recycled row drops the avatar it showed, and is painted only by a response for the
        // avatarUrl it now shows.
        icon.setImageDrawable(null);
        icon.setTag(avatarUrl);

        // Volley's ImageLoader can call onResponse right away with a null or cached bitmap, then
        // again when a download finishes.
        imageLoader.get(avatarUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean b) {
                if (response.getBitmap() != null && response.getRequestUrl().equals(icon.getTag())) {

                    // Scaling to 600 by 600 fits any downloaded size to the radius-300 circle that
                    // makeCircular draws, without keeping the aspect ratio.
                    Bitmap scaled = Bitmap.createScaledBitmap(response.getBitmap(), 600, 600, true);
                    BitmapDrawable background = new BitmapDrawable(makeCircular(scaled, 600));
                    icon.setImageDrawable(background);

                }
            }

            // On error the icon stays empty, because it was cleared above.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // The owner markers are matched ignoring case, as in getChildView.
        if (this.groups.get(groupPosition).byNickname.equalsIgnoreCase("OWNER") || this.groups.get(groupPosition).byNickname.equalsIgnoreCase("CANTFINDLOCK_0ID") || this.groups.get(groupPosition).byNickname.equalsIgnoreCase("CANTFIND_0ID")) {
            // Owner markers show the fixed text "Me" here, while child rows use the "you" string
            // resource.
            usernameText.setText("Me");
        } else {
            usernameText.setText(this.groups.get(groupPosition).byNickname);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions, which point to different items once groups or children
        // change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are selectable, so the list reports clicks on them.
        return true;
    }
}
