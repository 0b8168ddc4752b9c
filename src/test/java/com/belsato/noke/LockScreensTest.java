/*
 * Drives the app's own screens for a single lock, from the lock's details through its settings to
 * its sharing, by tapping views by id or text and waiting with runUntil. Each test first seeds
 * StubServer with a fresh owner account and a lock named "Gate" through seed or openLock, then
 * logs in with a saved login. seed must run before login because it sets url, which login hands to
 * the phone. The host field is shared by all helpers, and the @After method closes it, so each
 * test must assign it. Results are checked in StubServer's records, through NokeApiClient or
 * AppController, and on a LockDevice that connect() brings into range.
 */
package com.belsato.noke;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.ui.access.SharedUsersFragment;
import com.belsato.noke.ui.activity.ChooseSharingActivity;
import com.belsato.noke.ui.activity.ChooseUserActivity;
import com.belsato.noke.ui.activity.EditLockActivity;
import com.belsato.noke.ui.activity.SharingDetailsActivity;
import com.belsato.noke.ui.activity.SingleSharedLockActivity;
import com.belsato.noke.ui.activity.SingleLockActivity;
import com.belsato.stubs.device.Devices;
import com.belsato.stubs.device.LockDevice;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A lock's own screens: its details, its settings and its sharing, as the Locks tab opens them. */
@RunWith(ApacheHttpRunner.class)
public class LockScreensTest {
    /**
     * OWNER and FRIEND are the account emails seeded into StubServer; MAC is the lock that seed
     * creates and is the key for Devices, AppController.locks and StubServer lookups.
     */
    private static final String OWNER = "demo@noke.test", FRIEND = "ann@noke.test", MAC = "C0:FF:EE:00:00:07";

    /**
     * Set by login, replaced when a test logs in again as the friend, and closed after each test.
     */
    private NokeHost host;
    /**
     * Filled by seed from NokeHost.server() and read by login, so seed must come first.
     */
    private String url;

    @After
    public void close() {
        host.close();
    }

    /** A new phone; the owner (the saved login) with a lock "Gate" of this version. */
    private int seed(String version) throws Exception {
        url = NokeHost.server();
        // Clears the simulated devices so that a LockDevice from an earlier test cannot advertise
        // into this one.
        Devices.reset();
        StubServer.account(OWNER, "demo1234", "Dora", "Demo");
        // Returns the server's id for the lock, which mayUnlock needs later.
        return StubServer.lock(OWNER, MAC, version, "Gate");
    }

    /** The owner, with the friend Ann, logged in and on the lock's screen. */
    private int openLock(String version) throws Exception {
        int id = seed(version);
        // The friend account and the friendship let Ann appear in the user chooser that
        // chooseFriend opens.
        StubServer.account(FRIEND, "ann12345", "Ann", "Friend");
        StubServer.friend(OWNER, FRIEND);
        host = login(OWNER, "demo1234");
        // Waits up to 10000 ms of run time for the list to show the lock before tapping it.
        assertTrue(host.runUntil(() -> has("Gate"), 10000));
        host.clickText("Gate");
        assertTrue(host.runUntilScreen(SingleLockActivity.class, 5000));
        return id;
    }

    /** Share → the friend Ann → the sharing screen. */
    private void chooseFriend() {
        host.click("sharenewuser");
        // Waits for the chooser screen and Ann's row together, since the row can arrive after the
        // screen opens.
        assertTrue(host.runUntil(() -> host.top() instanceof ChooseUserActivity && has("Ann"), 5000));
        host.clickText("Ann");
        assertTrue(host.runUntilScreen(ChooseSharingActivity.class, 3000));
    }

    private void edit() {
        host.menu("action_edit");
        assertTrue(host.runUntilScreen(EditLockActivity.class, 3000));
    }

    /** The lock comes in reach and the app connects to it. */
    private LockDevice connect() {
        // Builds the device from the server's record of MAC, so it holds the same lock the app
        // knows.
        LockDevice lock = Devices.fromServer(MAC);
        assertTrue(lock.advertise());
        // Waits until AppController's entry for MAC has pending set, then runs 3000 ms more before
        // handing back the device.
        assertTrue(host.runUntil(() -> AppController.locks.get(MAC).pending, 5000));
        host.run(3000);
        return lock;
    }

    private NokeHost login(String email, String password) {
        // Each login gets a new host that logs to System.out; the caller must close any previous
        // host first.
        NokeHost h = new NokeHost(System.out);
        h.savedLogin(email, password);
        h.phone(url).launch();
        assertTrue(h.runUntilScreen(MyLocksActivity.class, 10000));
        return h;
    }

    private boolean has(String text) {
        // Matches any text in NokeHost.describe of the top screen, so a substring of a longer
        // label also counts.
        return NokeHost.describe(host.top()).contains(text);
    }

    /**
     * Spinner positions as these tests use them: 1 saves a share with no further choices, 2 opens
     * the custom schedule, 3 stores shareType "onetime" and 4 removes the share.
     */
    private void pick(int type) {
        ((Spinner) host.find("sharingspinner")).setSelection(type);
        // Runs 300 ms so the screen can react to the new selection before the next tap.
        host.run(300);
    }

    /** The server's v1/lock/unlock check, asked as the app asks it, at this time of the share's zone. */
    private static boolean mayUnlock(NokeApiClient client, int lockId, LocalDateTime when) throws Exception {
        // The server's clock is fixed at the instant of when in the system zone and stays there
        // until set again.
        StubServer.setClock(Clock.fixed(when.atZone(ZoneId.systemDefault()).toInstant(), ZoneOffset.UTC));
        return client.checkCanUnlock(String.valueOf(lockId));
    }

    private void answer(int which) {
        // Presses a button of the most recent dialog, so the caller must have just opened one.
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) d).getButton(which).performClick();
        host.run(100);
    }

    @Test
    public void shareWithAFriendOnACustomScheduleLetsTheFriendInWithinIt() throws Exception {
        int lockId = openLock("1P-1.0");
        chooseFriend();
        // Position 2 is the custom schedule.
        pick(2);
        // Chooses Monday, flips the all-day switch and opens the start time picker.
        host.clickText("Mon").click("alldayswitch").click("txtstarttime");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting returns to the lock screen, whose sharing list must then show Ann.
        host.menu("action_accept");
        assertTrue(host.runUntil(() -> host.top() instanceof SingleLockActivity && has("Ann"), 5000));

        // The owner's host is closed before the friend logs in on a new one.
        host.close();
        host = login(FRIEND, "ann12345");
        assertTrue(host.runUntil(() -> has("Gate"), 10000));
        // Built on the friend's app, so the check runs with the friend's login.
        NokeApiClient friend = new NokeApiClient(host.app);
        // TemporalAdjusters.next always picks a later date, so if today is a Monday this is next
        // week's Monday at 8:45.
        LocalDateTime monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atTime(8, 45);
        // At Monday 8:45, after the 8:30 start, the server allows it; 8:15 comes before the start
        // and Tuesday 8:45 is not a chosen day, so both are refused.
        assertTrue(mayUnlock(friend, lockId, monday));
        assertFalse(mayUnlock(friend, lockId, monday.minusMinutes(30)));
        assertFalse(mayUnlock(friend, lockId, monday.plusDays(1)));

        host.clickText("Gate");
        // The friend's view of the share shows its type and the 8:30 start chosen above.
        assertTrue(host.runUntil(() -> host.top() instanceof SingleSharedLockActivity && has("Custom Access") && has("8:30 AM"), 5000));
        // After the tap the friend's cached lock has autoUnlock 0 and AppController's entry has
        // useFob false.
        host.click("autounlockswitch");
        assertEquals(Integer.valueOf(0), friend.getLocks().get(0).autoUnlock);
        assertFalse(AppController.locks.get(MAC).useFob);
        host.click("forgetlock");
        assertTrue(host.runUntil(() -> StubServer.share(MAC, FRIEND) == null && host.top() instanceof MyLocksActivity, 5000));
        // Runs 2000 ms more so the list has settled before checking that Gate is gone.
        host.run(2000);
        assertFalse(has("Gate"));
    }

    @Test
    public void customChosenAgainStartsAsItShowsAllDayAndNoDays() throws Exception {
        openLock("1P-1.0");
        chooseFriend();
        pick(2);
        // Monday and the all-day switch are changed, then the type is left and chosen again.
        host.clickText("Mon").click("alldayswitch");
        pick(1);
        pick(2);
        host.menu("action_accept");
        assertTrue(host.runUntil(() -> StubServer.share(MAC, FRIEND) != null, 5000));
        // The saved share has allDay 1 and no days, so the earlier Monday and switch changes did
        // not survive the type change.
        assertEquals(1, StubServer.share(MAC, FRIEND).get("allDay"));
        assertEquals("0000000", StubServer.share(MAC, FRIEND).get("daysOfTheWeek"));
    }

    @Test
    public void editAShareThenRemoveIt() throws Exception {
        openLock("1P-1.0");
        chooseFriend();
        pick(1);
        host.menu("action_accept");
        assertTrue(host.runUntil(() -> host.top() instanceof SingleLockActivity && has("Ann"), 5000));
        // Keeps the lock screen's first fragment so that, after the share is removed, it shows
        // that fragment was not updated.
        SharedUsersFragment first = (SharedUsersFragment) ((SingleLockActivity) host.top()).getSupportFragmentManager().getFragments().get(0);
        host.clickText("Ann");
        assertTrue(host.runUntilScreen(SharingDetailsActivity.class, 3000));
        pick(3);
        host.menu("action_accept");
        // Position 3 has been saved as a one-time share.
        assertTrue(host.runUntil(() -> "onetime".equals(StubServer.share(MAC, FRIEND).get("shareType")), 5000));
        // Goes back to the list and reopens Gate, so a new lock screen loads the shares.
        host.back().clickText("Gate");
        assertTrue(host.runUntil(() -> host.top() instanceof SingleLockActivity && has("Ann"), 3000));
        host.clickText("Ann");
        assertTrue(host.runUntilScreen(SharingDetailsActivity.class, 3000));
        pick(4);
        host.menu("action_accept");
        // Position 4 removes the share, and the lock screen then no longer lists Ann.
        assertTrue(host.runUntil(() -> host.top() instanceof SingleLockActivity && !has("Ann"), 5000));
        assertNull(StubServer.share(MAC, FRIEND));
        assertEquals(1, first.shares.size());       // the screen closed before no longer follows
    }

    @Test
    public void renameTheLockWhileTheScreenGoesOffAndSwitchItsNotificationsOff() throws Exception {
        openLock("1P-1.0");
        edit();
        // The notification switch is stored on the server before the rename is accepted, with no
        // accept of its own.
        host.click("notificationswitch");
        assertTrue(host.runUntil(() -> Integer.valueOf(0).equals(StubServer.lockInfo(MAC).get("notification")), 5000));
        host.type("editlockname", "Back Gate").menu("action_accept");
        // Turns the screen off for 3000 ms while the rename is being saved.
        host.screenOff(3000);
        assertTrue(host.runUntil(() -> host.top() instanceof MyLocksActivity && has("Back Gate"), 10000));
        assertEquals("Back Gate", StubServer.lockInfo(MAC).get("name"));
    }

    @Test
    public void forgetTheLock() throws Exception {
        openLock("2P-2.8");
        edit();
        host.click("forgetbutton");
        // Confirms the forget dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.top() instanceof MyLocksActivity && has("Locks"), 10000));
        // Runs 2000 ms more before checking that Gate has left the list and the server.
        host.run(2000);
        assertFalse(has("Gate"));
        assertNull(StubServer.lockInfo(MAC));
    }

    @Test
    public void mistakesAreExplained() throws Exception {
        openLock("1P-1.0");
        chooseFriend();
        host.menu("action_accept");
        // Accepting before any sharing type is chosen gives this dialog.
        assertTrue(dialogSays("Please choose a sharing type"));
        // Two back presses leave the chooser screens for the lock screen.
        host.back().back();
        assertTrue(host.runUntilScreen(SingleLockActivity.class, 3000));
        edit();
        // A short and a long make two clicks, which is below the eight the dialog asks for.
        host.click("shortclick").click("longclick").click("savebtn");
        assertTrue(dialogSays("at least 8 clicks"));
        for (int i = 0; i < 6; i++) {
            host.click("deleteclick");
        }
        for (int i = 0; i < 8; i++) {
            host.click("shortclick");
        }
        // After the deletes, eight short taps are entered, so the refusal is about mixing kinds
        // rather than length.
        host.click("savebtn");
        assertTrue(dialogSays("one short and one long"));
    }

    private boolean dialogSays(String text) {
        return NokeHost.dialog().contains(text);
    }

    @Test
    public void newQuickClickGoesToTheServerThenToTheConnectedLock() throws Exception {
        openLock("1P-1.0");
        edit();
        // Each tap adds one click; reading short as 1 and long as 2, this sequence is "12122112",
        // the value the server must receive.
        for (String tap : new String[] {"short", "long", "short", "long", "long", "short", "short", "long"}) {
            host.click(tap + "click");
        }
        host.click("savebtn");
        // The code reaches the server first, and the dialog reports that the lock is not
        // connected.
        assertTrue(host.runUntil(() -> "12122112".equals(StubServer.lockInfo(MAC).get("quickClick")) && dialogSays("not connected"), 5000));
        LockDevice lock = connect();
        // Clears the device's code, so the later equality proves the app sent it after connecting.
        lock.quickClick = "";
        // The positive answer sends the saved code to the now connected lock.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> dialogSays("Success"), 5000));
        assertEquals("12122112", lock.quickClick);
    }

    @Test
    public void rekeyPutsNewKeysOnTheServerAndInTheLock() throws Exception {
        openLock("1P-1.0");
        LockDevice lock = connect();
        String oldKey = (String) StubServer.lockInfo(MAC).get("lockKey");
        // Set before the edit screen opens.
        AppController.rekeyEnabled = true;
        edit();
        host.click("rekeybutton");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The server gets a new lockKey first; then, within 10000 ms, the lock holds it and the
        // sharedLockKey, and no longer holds the old key.
        assertTrue(host.runUntil(() -> !oldKey.equals(StubServer.lockInfo(MAC).get("lockKey")), 5000));
        assertTrue(host.runUntil(() -> lock.keys.contains(StubServer.lockInfo(MAC).get("lockKey")), 10000));
        assertTrue(lock.keys.contains(StubServer.lockInfo(MAC).get("sharedLockKey")));
        assertFalse(lock.keys.contains(oldKey));
    }

    @Test
    public void ownedLockShowsItsFobsAndKeepsTheUnlockMethodForTheNextConnection() throws Exception {
        seed("1P-1.0");
        StubServer.fob(OWNER, "C0:FF:EE:00:00:F1", "1F-1.0", "Blue fob");
        // Links the fob to the lock, so both the Fobs tab and the lock screen's Fobs list show it.
        StubServer.link("C0:FF:EE:00:00:F1", MAC);
        host = login(OWNER, "demo1234");
        host.clickText("Fobs");
        assertTrue(host.runUntil(() -> has("Blue fob"), 5000));
        host.clickText("Locks").clickText("Gate");
        assertTrue(host.runUntilScreen(SingleLockActivity.class, 5000));
        host.clickText("Fobs");
        assertTrue(host.runUntil(() -> has("Blue fob"), 5000));
        host.click("unlockmethod");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the two-step item instead of tapping a menu
        // row.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.two_step_unlock));
        host.run(100);
        assertTrue(has("Two-Step Unlock"));
        // Two-step is stored as autoUnlock 0, and a later connection must not unlock the lock.
        assertEquals(Integer.valueOf(0), new NokeApiClient(host.app).getLocks().get(0).autoUnlock);
        assertEquals(0, connect().unlocks);
    }

    @Test
    public void theLockScreenHandsBackItsListPosition() throws Exception {
        seed("1P-1.0");
        StubServer.lock(OWNER, "C0:FF:EE:00:00:08", "1P-1.0", "Shed");
        host = login(OWNER, "demo1234");
        assertTrue(host.runUntil(() -> has("Gate") && has("Shed"), 10000));
        // Taps the lock at index 1 of the app's cached list, whichever its name, so the screen
        // must hand back position 1.
        host.clickText(new NokeApiClient(host.app).getLocks().get(1).keyName);
        assertTrue(host.runUntilScreen(SingleLockActivity.class, 5000));
        Activity lockScreen = host.top();
        shadowOf(lockScreen).clickMenuItem(android.R.id.home);
        // The default of -1 makes a missing POSITION extra fail the check.
        assertEquals(1, shadowOf(lockScreen).getResultIntent().getIntExtra("POSITION", -1));
    }
}
