/*
 * Exercises the Locks tab after a saved login: how rows are listed, how locks in Bluetooth range
 * are connected and unlocked, and what reaches the server. @Before seeds two accounts and resets
 * devices. Each test then places locks, shares, pictures or tokens through StubServer or directly
 * in its Store, launches with logIn and waits with runUntil. Rows are read as text in the form
 * "name | status | Unlock" through row. Outcomes are checked in the store's logs, shares and token
 * expiries, or on the LockDevice. One test drives LockController alone with encrypted frames,
 * without the app.
 */
package com.belsato.noke;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.services.ByteUtils;
import com.belsato.stubs.device.Device;
import com.belsato.stubs.device.Devices;
import com.belsato.stubs.device.LockDevice;
import com.belsato.stubs.server.Api;
import com.belsato.stubs.server.Json;
import com.belsato.stubs.server.Store;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Locks tab as the app opens it with a saved login: my locks, unlocking them, what the locks report. */
@RunWith(ApacheHttpRunner.class)
public class LocksTest {
    /**
     * ME is the logged-in user; FRIEND owns locks that get shared with ME, or receives ME's
     * shares.
     */
    static final String ME = "me@noke.test", FRIEND = "friend@noke.test", PASSWORD = "pw123456";
    /**
     * The two lock addresses, paired in the tests with version strings "1P-1.0" and "2P-2.8".
     */
    static final String LEGACY = "C0:FF:EE:00:05:01", V2 = "C0:FF:EE:00:05:02";
    /**
     * JUnit makes a new test object for each test, so each test gets its own host.
     */
    private final NokeHost host = new NokeHost(System.out);
    private String url;

    @Before
    public void accounts() throws Exception {
        // Must be set before logIn, which hands it to the phone.
        url = NokeHost.server();
        StubServer.account(ME, PASSWORD, "Me", "User");
        StubServer.account(FRIEND, PASSWORD, "Friend", "User");
        // Clears simulated devices so none from an earlier test can advertise.
        Devices.reset();
    }

    @After
    public void appEnds() {
        host.close();
    }

    /** The server stand-in's own state, for what its seeding hooks do not reach (shares, logs, pictures). */
    private static Store store() {
        return StubServer.store();
    }

    /** The friend's lock shared with me, as share/add makes it. */
    private static void share(int lockId, String type, String days) {
        // Written straight into the store; the start and end days span every date these tests use,
        // so only type and days decide access.
        Store.Share s = new Store.Share();
        s.id = store().newId();
        s.lockId = lockId;
        s.toUserId = store().accountByEmail(ME).id;
        s.type = type;
        // Seven characters, one per weekday; "1111111" allows every day and "0000000" none.
        s.days = days;
        s.startDay = "2000-01-01";
        s.endDay = "2100-01-01";
        store().shares.put(s.id, s);
    }

    /** The lock's history on the server, "action battery" each. */
    private static List<String> logs(int lockId) {
        List<String> found = new ArrayList<>();
        for (Store.Log g : store().logs) {
            if (g.lockId == lockId) {
                // For example "unlock 2900", in the store's order of logs.
                found.add(g.action + " " + g.battery);
            }
        }
        return found;
    }

    /** A request of another user's app to the server. */
    private static void as(String email, String path, Object... body) {
        // Holds the StubServer class lock while it logs the user in and handles the request.
        synchronized (StubServer.class) {
            String token = store().login(store().accountByEmail(email));
            // Body is name/value pairs for Json.obj; any result other than "success" fails the
            // test.
            assertEquals("success", new Api(store(), StubServer.baseUrl()).handle(path, Json.obj(body), token).get("result"));
        }
    }

    private void logIn() {
        // The saved login and phone URL must be in place before launch.
        host.savedLogin(ME, PASSWORD).phone(url).launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 10000));
    }

    private ListView list() {
        // Null whenever the top screen is not the list, which row and tapUnlock rely on.
        return host.top() instanceof MyLocksActivity ? (ListView) host.top().findViewById(android.R.id.list) : null;
    }

    /** The named lock's row as the list draws it now ("(none)" if not listed). */
    private String row(String name) {
        ListView list = list();
        // Builds a view for every adapter position, including rows off screen, not only the
        // children drawn.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            String row = NokeHost.texts(list.getAdapter().getView(i, null, list));
            // The " | " after the name keeps a longer name from matching a shorter one.
            if (row.startsWith(name + " | ")) {
                return row;
            }
        }
        return "(none)";
    }

    private void tapUnlock(String name) {
        ListView list = list();
        // Unlike row, looks only at the drawn children and clicks every one that matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (NokeHost.texts(list.getChildAt(i)).startsWith(name + " | ")) {
                list.getChildAt(i).findViewById(R.id.unlockbutton).performClick();
            }
        }
        host.run(100);
    }

    /** The user sets the lock to two-step (unlock on tap only), as the lock's screen does. */
    private void twoStep(String name) {
        // Waits for the row so the app's lock cache is filled before it is changed.
        assertTrue(host.runUntil(() -> !row(name).equals("(none)"), 10000));
        NokeApiClient api = new NokeApiClient(host.app);
        for (LockDetails lock : api.getLocks()) {
            if (lock.keyName.equals(name)) {
                lock.autoUnlock = 0;
                // Only the app's cache changes; the server's record keeps its setting.
                api.updateLockCache(lock);
            }
        }
    }

    @Test
    public void myOwnedAndSharedLocksWithNameAndPictureRefreshedByPullToRefresh() {
        int door = StubServer.lock(ME, LEGACY, "1P-1.0", "Front door");
        int shed = StubServer.lock(FRIEND, V2, "2P-2.8", "Shed");
        share(shed, "full", "1111111");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 48 by 12 PNG, whose width later identifies it as the downloaded picture.
        Bitmap.createBitmap(48, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        store().pictures.put("door.png", png.toByteArray());
        store().locks.get(door).picture = "door.png";
        logIn();
        assertTrue(host.runUntil(() -> row("Front door").equals("Front door | Unlock")
                && row("Shed").equals("Shed | Shared with you | Unlock"), 10000));
        // The first drawn row, whose background must become the 48-pixel-wide bitmap.
        View picture = list().getChildAt(0).findViewById(R.id.tablerow);
        assertTrue(host.runUntil(() -> picture.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getBackground()).getBitmap().getWidth() == 48, 5000));

        store().locks.get(shed).name = "Garden shed";
        // The name changed only on the server, so the new name appears only once the pull
        // refreshes the list.
        host.pull(host.find("swipe_container"));
        assertTrue(host.runUntil(() -> row("Garden shed").equals("Garden shed | Shared with you | Unlock"), 5000));
    }

    @Test
    public void aOneStepLockInRangeIsFoundConnectedAndUnlockedAndItsClosingIsLogged() {
        int id = StubServer.lock(ME, LEGACY, "1P-1.0", "Front door");
        LockDevice door = Devices.fromServer(LEGACY);
        logIn();
        assertTrue(host.runUntil(() -> !row("Front door").equals("(none)"), 10000));
        // Runs 100 ms between attempts until the device manages to advertise.
        while (!door.advertise()) {
            host.run(100);
        }
        // Runs at most 20 main-looper tasks one by one to catch the short Nearby state before the
        // connection moves on to Connected.
        for (int k = 0; k < 20 && !row("Front door").contains("Nearby"); k++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Front door | Nearby | Unlock", row("Front door"));
        assertTrue(host.runUntil(() -> door.open, 5000));
        assertEquals("Front door | Connected | Unlock", row("Front door"));
        // The unlock is logged with the device's battery value.
        assertTrue(host.runUntil(() -> logs(id).equals(Collections.singletonList("unlock " + door.battery)), 5000));

        door.close();
        // Closing the lock adds "locked 0" after the unlock, and the row loses its Connected
        // status.
        assertTrue(host.runUntil(() -> logs(id).equals(Arrays.asList("unlock " + door.battery, "locked 0")), 5000));
        assertEquals("Front door | Unlock", row("Front door"));
    }

    @Test
    public void tapUnlockOnATwoStepLegacyLockUnlocksItAndLogsItsBattery() {
        int id = StubServer.lock(ME, LEGACY, "1P-1.0", "Front door");
        LockDevice door = Devices.fromServer(LEGACY);
        // The log must then read "unlock 2900".
        door.battery = 2900;
        logIn();
        twoStep("Front door");
        assertTrue(host.runUntil(door::advertise, 10000));
        assertTrue(host.runUntil(door::connected, 5000));
        host.run(500);
        // Connected and 500 ms later still shut: a two-step lock waits for the tap.
        assertFalse(door.open);
        tapUnlock("Front door");
        assertTrue(host.runUntil(() -> door.open, 5000));
        assertTrue(host.runUntil(() -> logs(id).equals(Collections.singletonList("unlock 2900")), 5000));
    }

    @Test
    public void tapUnlockOnAV2LockRelaysTheServersCommandsAndUploadsTheLocksReport() {
        int id = StubServer.lock(ME, V2, "2P-2.8", "Shed");
        LockDevice shed = Devices.fromServer(V2);
        logIn();
        twoStep("Shed");
        assertTrue(host.runUntil(shed::advertise, 10000));
        assertTrue(host.runUntil(shed::connected, 5000));
        host.run(500);
        assertFalse(shed.open);
        tapUnlock("Shed");
        assertTrue(host.runUntil(() -> shed.open, 5000));
        host.realMillisPerTick = 100;       // the app's wall clock, which its 10 s upload timer reads, keeps pace
        // Waits up to 25000 ms, well past the 10 s upload timer.
        assertTrue(host.runUntil(() -> !logs(id).isEmpty(), 25000));
        host.run(3000);
        // After 3000 ms more there is still exactly one log entry.
        assertEquals(Collections.singletonList("unlock " + shed.battery), logs(id));
    }

    @Test
    public void theServerRefusingTheUnlockShowsNoPermission() {
        int id = StubServer.lock(FRIEND, V2, "2P-2.8", "Shed");
        share(id, "custom", "0000000");     // on no day of the week
        // Both locks are shared with no allowed day, so the server must refuse each of them.
        share(StubServer.lock(FRIEND, LEGACY, "1P-1.0", "Front door"), "custom", "0000000");
        LockDevice shed = Devices.fromServer(V2), door = Devices.fromServer(LEGACY);
        logIn();
        assertTrue(host.runUntil(() -> !row("Shed").equals("(none)") && !row("Front door").equals("(none)"), 10000));
        assertTrue(host.runUntil(door::advertise, 10000));
        assertTrue(host.runUntil(() -> NokeHost.dialog().equals("You don't have permission to unlock this lock right now. | OK"), 5000));
        host.run(2000);
        // After the refusal, 2000 ms pass without the lock being unlocked.
        assertEquals(0, door.unlocks);
        // Dismissing the first dialog lets the second lock's refusal show.
        host.clickText("OK");
        assertTrue(host.runUntil(shed::advertise, 10000));
        assertTrue(host.runUntil(() -> NokeHost.dialog().equals("You don't have permission to unlock this lock right now. | OK"), 5000));
        assertEquals(0, shed.unlocks);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsRenewedAndTheSharedLockStillOpens() {
        share(StubServer.lock(FRIEND, LEGACY, "1P-1.0", "Front door"), "full", "1111111");
        LockDevice door = Devices.fromServer(LEGACY);
        logIn();
        assertTrue(host.runUntil(() -> !row("Front door").equals("(none)"), 10000));
        // The app's token becomes unknown to the server once the shared lock is listed, so the
        // unlock must first get a new session.
        store().revokeTokens(store().accountByEmail(ME));
        assertTrue(host.runUntil(door::advertise, 10000));
        // Allows up to 60000 ms for the session renewal and the unlock.
        assertTrue(host.runUntil(() -> door.open, 60000));
    }

    @Test
    public void aFrameThatFailsItsChecksumReportsNoUnlock() throws Exception {
        // The controller is built alone with Device.FACTORY_KEY; no app runs in this test.
        LockController lock = new LockController("Front door", LEGACY, 0, 1, Device.FACTORY_KEY, false);
        List<String> results = new ArrayList<>();
        // Records the command of each callback, whatever its success flag.
        lock.listener = (controller, success, command) -> results.add(command);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        // Both frames are single 16-byte blocks, so ECB with no padding gives exactly one
        // encrypted block each.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ByteUtils.hexToBytes("00CF3BA3E3CC6CC2887CA4115725F521"), "AES"));
        lock.onDataReceived(aes.doFinal(new byte[] {0x7E, 4, 7, (byte) 0x89, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        // The two frames differ in their fourth byte only; just this second one yields a callback,
        // with UNLOCK.
        lock.onDataReceived(aes.doFinal(new byte[] {0x7E, 4, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertEquals(Collections.singletonList("UNLOCK"), results);
    }

    @Test
    public void withBluetoothOffTheSnackbarsOkTurnsItOnAndATapUnlocksNothing() {
        StubServer.lock(ME, LEGACY, "1P-1.0", "Front door");
        LockDevice door = Devices.fromServer(LEGACY);
        host.savedLogin(ME, PASSWORD).phone(url);
        // The adapter is turned off before launch, so the app starts with Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.launch();
        assertTrue(host.runUntil(() -> row("Front door").equals("Front door | Unlock"), 10000));
        assertTrue(NokeHost.describe(host.top()).contains("Bluetooth is turned off | Ok"));
        // No device can advertise while the adapter is off, so the tap below reaches no lock.
        assertFalse(door.advertise());
        tapUnlock("Front door");
        host.run(3000);
        assertEquals(0, door.unlocks);
        // Ok on the snackbar, then OK on the dialog that follows, leave the adapter turned on.
        host.clickText("Ok").clickText("OK");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void deleteFromTheLocksContextMenuRemovesItHereAndOnTheServer() {
        StubServer.lock(ME, LEGACY, "1P-1.0", "Front door");
        StubServer.lock(ME, V2, "2P-2.8", "Shed");
        logIn();
        assertTrue(host.runUntil(() -> list() != null && list().getChildCount() == 2, 10000));
        list().showContextMenuForChild(list().getChildAt(1));     // a long press on the second row
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The long press opens a dialog list whose first entry is Delete.
        assertEquals("Delete", String.valueOf(menu.getAdapter().getItem(0)));
        menu.performItemClick(null, 0, 0);
        // Only the second row's lock, Shed, leaves the server and the list; Front door stays in
        // both.
        assertTrue(host.runUntil(() -> StubServer.lockInfo(V2) == null, 5000));
        assertEquals("(none)", row("Shed"));
        assertEquals("Front door | Unlock", row("Front door"));
        assertNotNull(StubServer.lockInfo(LEGACY));
    }

    @Test
    public void aOneTimeShareOnceUsedLeavesTheFriendsList() {
        int id = StubServer.lock(FRIEND, LEGACY, "1P-1.0", "Front door");
        share(id, "onetime", "1111111");
        LockDevice door = Devices.fromServer(LEGACY);
        logIn();
        assertTrue(host.runUntil(() -> row("Front door").equals("Front door | Shared with you | Unlock"), 10000));
        assertTrue(host.runUntil(door::advertise, 10000));
        assertTrue(host.runUntil(() -> door.open, 5000));
        // After the one use, the lock leaves ME's list.
        assertTrue(host.runUntil(() -> row("Front door").equals("(none)"), 5000));
        // The unlock log may arrive after the row is gone, so this waits up to 30000 ms.
        assertTrue(host.runUntil(() -> logs(id).contains("unlock " + door.battery), 30000));
        assertEquals(1, door.unlocks);
    }

    @Test
    public void withoutLocationPermissionTheDialogsOkRequestsItAndOnceGrantedUnlocksAreLoggedWhereThePhoneIs() {
        int id = StubServer.lock(ME, LEGACY, "1P-1.0", "Front door");
        LockDevice door = Devices.fromServer(LEGACY);
        host.savedLogin(ME, PASSWORD).phone(url);
        // Both location permissions are denied before launch, so the app asks at start.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 10000));
        assertEquals("Location access required | Noke needs location access to find your locks over Bluetooth. | OK", NokeHost.dialog());
        host.clickText("OK");
        // Only coarse location is requested.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(host.top()).getLastRequestedPermission().requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.answerPermissions(PackageManager.PERMISSION_GRANTED);
        // The phone's position, which must be logged exactly with the lock's entry.
        host.locate(48.8584, 2.2945);
        assertTrue(host.runUntil(door::advertise, 10000));
        assertTrue(host.runUntil(() -> store().logs.stream().anyMatch(g -> g.lockId == id && g.latitude == 48.8584 && g.longitude == 2.2945), 5000));
    }

    @Test
    public void aLockWhoseConnectionKeepsFailingWithAGattErrorBringsTheResetDialog() {
        StubServer.lock(ME, LEGACY, "1P-1.0", "Front door");
        LockDevice door = Devices.fromServer(LEGACY);
        // Every connection attempt to this device fails with this status.
        door.failStatus = 133;
        logIn();
        assertTrue(host.runUntil(() -> !row("Front door").equals("(none)"), 10000));
        assertTrue(host.runUntil(door::advertise, 10000));
        assertTrue(host.runUntil(() -> NokeHost.dialog().equals("Connection Error | Resetting Bluetooth..."), 5000));
        // The lock is never unlocked.
        assertEquals(0, door.unlocks);
    }

    @Test
    public void theTokenIsTestedWithTheServerEveryFiveMinutesUntilTheScreenClosesWhichReleasesTheServiceAndLocation() {
        logIn();
        // Runs 2000 ms so the start-up requests are over before the mark is set.
        host.run(2000);
        String token = store().tokenOf(store().accountByEmail(ME));
        // A million seconds ahead, so any renewal sets an expiry below the mark.
        long mark = System.currentTimeMillis() / 1000L + 1000000L;
        store().expiry.put(token, mark);    // each request with the token renews its lifetime
        // At 2 + 270 = 272 s after launch no request has used the token; by 307 s, past five
        // minutes, one has.
        host.run(270000);
        assertEquals(mark, (long) store().expiry.get(token));
        host.run(35000);
        assertTrue(store().expiry.get(token) < mark);

        host.close();
        // The mark is reset after close, and 305 s with no renewal show that the check stopped.
        store().expiry.put(token, mark);
        host.run(305000);
        assertEquals(mark, (long) store().expiry.get(token));
        // No service is bound and no location listener is left.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aLockSharedWithMeArrivesByPush() {
        int id = StubServer.lock(FRIEND, LEGACY, "1P-1.0", "Front door");
        logIn();
        host.run(2000);
        // The lock is not listed before the share exists.
        assertEquals("(none)", row("Front door"));
        as(FRIEND, "share/add", "lockId", id, "toUserId", store().accountByEmail(ME).id, "shareType", "full");
        // The row arrives within 3000 ms without a pull to refresh.
        assertTrue(host.runUntil(() -> row("Front door").equals("Front door | Shared with you | Unlock"), 3000));
    }

    @Test
    public void aFriendsUnlockReachesMeByPushOnlyWhileTheLocksNotificationsAreOn() {
        int id = StubServer.lock(ME, LEGACY, "1P-1.0", "Front door");
        as(ME, "share/add", "lockId", id, "toUserId", store().accountByEmail(FRIEND).id, "shareType", "full");
        logIn();
        host.run(2000);
        int friend = store().accountByEmail(FRIEND).id;
        NokeApiClient app = new NokeApiClient(host.app);
        // Counts the entries in ME's history that came from the friend.
        LongSupplier friendsEntries = () -> app.getHistory().stream().filter(entry -> entry.byUserId == friend).count();
        // With notifications off, the friend's first unlock gives ME no entry within 3000 ms.
        store().locks.get(id).notification = 0;
        as(FRIEND, "log/add", "lockId", id, "action", "unlock");
        host.run(3000);
        assertEquals(0, friendsEntries.getAsLong());
        store().locks.get(id).notification = 1;
        as(FRIEND, "log/add", "lockId", id, "action", "unlock");
        // Once notifications are on, the second unlock is pushed and ME's history then holds both
        // of the friend's entries, so the count is 2.
        assertTrue(host.runUntil(() -> friendsEntries.getAsLong() == 2, 3000));
    }
}
