/*
 * Tests the Activity tab's history: the main list with its icons and refresh, the per-person
 * sub-tabs, the map of an event with a location, local times across daylight saving, and avatars
 * in recycled rows. openActivityTab builds the events through the app's API client against a stub
 * server whose clock is fixed, with the device zone set to New York. close restores the original
 * default zone and closes the host if one was made. The time and avatar tests drive the adapters
 * directly on a bare activity.
 */
package com.belsato.noke;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.lock.Share;
import com.belsato.noke.ui.activity.HistoryDetailsActivity;
import com.belsato.noke.ui.activity.SplashScreenActivity;
import com.belsato.noke.ui.adapter.HistoryListAdapter;
import com.belsato.noke.ui.adapter.UserHistoryAdapter;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Activity tab: the history list, the grouped sub-tabs, the map of an event, and the local time of a row. */
@RunWith(ApacheHttpRunner.class)
public class HistoryTest {
    /**
     * The tests change the JVM-wide default zone, so the starting one is kept here and restored
     * after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private NokeHost host;

    @After
    public void close() {
        TimeZone.setDefault(zone);
        // The daylight-saving test never creates a host, so this field can still be null.
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void activityTabShowsEachEventFetchesWhatIsNewAndRefreshesFromTheStart() throws Exception {
        openActivityTab();
        String list = NokeHost.texts(history());
        // Events at 14:05 UTC show as 10:05 AM, because New York is UTC−4 in July. At first the
        // list holds two rows, Ann's share and the unlock, and none mentions Fred.
        assertTrue(list, list.contains("Gate shared with Ann | 07/01/16 | 10:05 AM"));
        assertTrue(list, list.contains(" unlocked Gate | 07/01/16 | 10:05 AM"));
        assertFalse(list, list.contains("Fred"));
        // Row 0 has to use the share icon and row 1 the unlock icon, compared by the drawable's
        // resource id.
        assertEquals(R.drawable.hisshared, icon(0));
        assertEquals(R.drawable.hisunlock, icon(1));

        host.pull((View) history().getParent());
        // After the pull the list holds all three events, ending with Fred's share.
        assertTrue(host.runUntil(() -> history().getCount() == 3, 30000));
        assertTrue(NokeHost.texts(history()).endsWith("Gate shared with Fred | 07/01/16 | 10:05 AM"));
    }

    @Test
    public void groupedSubTabsListEachPersonsEvents() throws Exception {
        openActivityTab();
        for (int tab = 1; tab <= 2; tab++) {
            // a tap on a sub-tab's icon (Robolectric's TabHost keeps the icons out of the TabWidget)
            ((TabHost) host.top().findViewById(android.R.id.tabhost)).setCurrentTab(tab);
            host.run(500);
            AdapterView<?> groups = (AdapterView<?>) host.find("list");
            // Each sub-tab has a single group for the one person, and clicking it expands that
            // group's events.
            assertEquals(1, groups.getCount());
            groups.performItemClick(groups.getChildAt(0), 0, 0);
            host.run(500);
            String shown = NokeHost.texts(groups);
            assertTrue(shown, shown.contains("Gate shared with Ann | 07/01/16 | 10:05 AM"));
            assertTrue(shown, shown.contains(" unlocked Gate"));
        }
    }

    @Test
    public void tappingAnEventWithALocationShowsItOnTheMap() throws Exception {
        openActivityTab();
        ListView list = history();
        // Row 1 is the unlock, the only event logged with a location.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(host.runUntilScreen(HistoryDetailsActivity.class, 5000));
        host.run(500);
        assertEquals("Latitude:52.3702, Longitude:4.8952", ((TextView) host.find("latlongLocation")).getText().toString());
        // The map view's content description lists its markers, so the marker's position is
        // checked there.
        assertTrue(String.valueOf(host.find("googleMap").getContentDescription())
                .contains("markers [lat/lng: (52.3702,4.8952)]"));
    }

    @Test
    public void rowsShowTheUtcTimeInTheDevicesZoneAcrossDaylightSaving() {
        // A worked case: 03:00 UTC on 1 January is 10:00 PM the day before at UTC−5. 06:59 UTC on
        // 13 March is 1:59 AM, and one minute later the clock jumps to 3:00 AM at UTC−4.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<HistoryEntry> entries = new ArrayList<>();
        for (String utc : new String[] {"2016-01-01T03:00:00", "2016-03-13T06:59:00", "2016-03-13T07:00:00"}) {
            HistoryEntry entry = new HistoryEntry();
            entry.dateTime = utc;
            entry.action = "unlock";
            // Events by "OWNER" are shown as "You".
            entry.byNickname = "OWNER";
            entry.lockName = "Gate";
            entries.add(entry);
        }
        HistoryListAdapter adapter = new HistoryListAdapter(activity, entries);
        HashMap<String, ArrayList<HistoryEntry>> byPerson = new HashMap<>();
        byPerson.put("OWNER", entries);
        // One group built from the first entry; its children come from the map entry for "OWNER",
        // so all three entries appear as children.
        UserHistoryAdapter grouped = new UserHistoryAdapter(activity, entries.subList(0, 1), byPerson);
        String[] expected = {"You unlocked Gate | 12/31/15 | 10:00 PM", "You unlocked Gate | 03/13/16 | 1:59 AM",
                "You unlocked Gate | 03/13/16 | 3:00 AM"};
        for (int i = 0; i < expected.length; i++) {
            // The flat list and the grouped children must render each entry the same way.
            assertEquals(expected[i], NokeHost.texts(adapter.getView(i, null, new FrameLayout(activity))));
            assertEquals(expected[i], NokeHost.texts(grouped.getChildView(0, i, false, null, new FrameLayout(activity))));
        }
    }

    @Test
    public void aRecycledPersonRowShowsNoOtherPersonsAvatar() throws Exception {
        String url = NokeHost.server();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 48×48 PNG is served as Ann's avatar; no picture is stored for Bob, so his URL finds
        // none.
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        StubServer.store().pictures.put("ann.png", png.toByteArray());
        host = new NokeHost(System.out);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HistoryEntry ann = new HistoryEntry(), bob = new HistoryEntry();
        ann.byNickname = "Ann";
        ann.byPictureUrl = url + "pictures/ann.png";
        bob.byNickname = "Bob";
        bob.byPictureUrl = url + "pictures/bob.png"; // Bob has none
        UserHistoryAdapter adapter = new UserHistoryAdapter(activity, Arrays.asList(ann, bob), new HashMap<>());
        View row = adapter.getGroupView(0, false, null, new FrameLayout(activity));
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // The row is rebound to Bob before Ann's avatar arrives, so Ann's late image must not land
        // on Bob's row.
        adapter.getGroupView(1, false, row, null); // scrolled on while Ann's avatar is on its way
        host.run(3000);
        assertNull(icon.getDrawable());
        adapter.getGroupView(0, false, row, null);
        // Binding Ann again loads her avatar into the same row.
        assertTrue(host.runUntil(() -> icon.getDrawable() != null, 10000));
        adapter.getGroupView(1, false, row, null);
        host.run(3000);
        // Rebinding to Bob must clear Ann's avatar rather than keep it.
        assertNull(icon.getDrawable());
    }

    /**
     * As the demo user (logged in on the login screen), who owns "Gate": shares it with Fred, unlocks it at a place, shares it
     * with Ann, then selects the Activity tab. All at 2016-07-01 14:05 UTC, on a phone in New York.
     */
    private void openActivityTab() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        String url = NokeHost.server();
        // The stub server stamps every event with this fixed instant.
        StubServer.setClock(Clock.fixed(Instant.parse("2016-07-01T14:05:00Z"), ZoneOffset.UTC));
        StubServer.account(NokeStart.DEMO_EMAIL, NokeStart.DEMO_PASSWORD, "Demo", "User");
        int fred = StubServer.account("fred@noke.test", "fred1234", "Fred", "Stone");
        int ann = StubServer.account("ann@noke.test", "ann12345", "Ann", "Lee");
        int gate = StubServer.lock(NokeStart.DEMO_EMAIL, "AA:BB:CC:DD:EE:01", "1P-1.0", "Gate");
        host = new NokeHost(System.out);
        host.phone(url).launch();
        assertTrue(host.runUntilScreen(SplashScreenActivity.class, 30000));
        host.type("username", NokeStart.DEMO_EMAIL).type("password", NokeStart.DEMO_PASSWORD).click("clicklogin");
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 60000));
        NokeApiClient api = new NokeApiClient(host.app);

        share(api, gate, fred);
        HistoryEntry unlock = new HistoryEntry(); // as MyLocksActivity logs the lock's UNLOCKED report
        unlock.action = "unlock";
        // The unlock is logged as the logged-in user against the Gate lock id, with the
        // coordinates the map test reads back.
        unlock.byUserId = AppController.userId;
        unlock.lockId = gate;
        unlock.latitude = 52.3702;
        unlock.longitude = 4.8952;
        api.addLog(unlock);
        // Waits until the history holds this one entry before Ann's share is made.
        assertTrue(host.runUntil(() -> api.getHistory().size() == 1, 30000));
        share(api, gate, ann);

        host.clickText("Activity");
        assertTrue(host.runUntil(() -> history() != null && history().getCount() == 2, 30000));
    }

    /** Shares the lock through the app's API client, as the lock's share screen does, and waits for the reply. */
    private void share(NokeApiClient api, int lockId, int toUserId) {
        // A one-element array lets the anonymous receiver flip a flag that the runUntil lambda can
        // read.
        boolean[] added = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                added[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter("ADDEDSHARE"));
        Share share = new Share();
        share.lockId = lockId;
        share.toUserId = toUserId;
        share.role = "user";
        share.shareType = "full";
        share.online = 0;
        share.allDay = 1;
        share.startTime = "00:00:00";
        share.endTime = "23:59:00";
        share.repeatDays = "1111111";
        share.lockVersion = "1P-1.0";
        api.addShare(share);
        assertTrue(host.runUntil(() -> added[0], 30000));
        // Unregistering stops this receiver from also catching the reply to a later share.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /** The list of the Activity tab's first sub-tab (other tabs' lists share its id). */
    private ListView history() {
        View tabHost = host.top().findViewById(android.R.id.tabhost);
        // Returns null until the tab host exists, which lets runUntil poll before the Activity tab
        // has opened.
        return tabHost == null ? null : (ListView) tabHost.findViewById(android.R.id.list);
    }

    private int icon(int row) {
        ImageView icon = (ImageView) history().getChildAt(row).findViewById(R.id.historyicon);
        // The resource id the row's drawable was made from, as Robolectric records it.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
