/*
 * Drives NokeApiClient against the stub server and checks each job twice: in the broadcast the
 * client's work produces on the app's LocalBroadcastManager, and in what the server or the
 * client's cache holds afterwards. setUp gives every test a phone pointed at NokeHost.server()
 * with two confirmed accounts. It also registers one receiver that appends every matching intent
 * to heard. await runs the app until the wanted action is in heard, then takes it out, so each
 * broadcast is consumed once. Most tests log in through login, which itself awaits LOGIN_FINISHED,
 * before calling the job under test.
 */
package com.belsato.noke;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.Fob;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.noke.lock.KeyRecord;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.lock.LockRecord;
import com.belsato.noke.lock.Share;
import com.belsato.stubs.V2Commands;
import com.belsato.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The jobs NokeApiClient does against the server stand-in, one family each, as the screens call them. */
@RunWith(ApacheHttpRunner.class)
public class ServerTest {
    /**
     * The receiver's filter is built from this list, so a test awaiting any action missing here
     * can only time out.
     */
    private static final String[] ACTIONS = {"LOGIN_FINISHED", "SERVICEERROR", "LOCKSLOADED", "CANADDLOCK", "FAILEDADD",
            "ADDEDLOCK", "ADDEDFRIEND", "FRIENDSLOADED", "FRIEND_DELETED", "ADDEDSHARE", "SHARE_DELETED", "ADDEDLOG",
            "HISTORYLOADED", "ADDEDFOB", "FOBSLOADED", "ADDFOBCODE"};
    /**
     * Keeps arrival order; await removes what it returns, so two broadcasts of one action are
     * handed out oldest first.
     */
    private final List<Intent> heard = new ArrayList<>();
    private NokeHost host;
    private NokeApiClient client;

    @Before
    public void setUp() throws Exception {
        host = new NokeHost(System.out).phone(NokeHost.server());
        StubServer.account("demo@noke.test", "demo1234", "Demo", "User");
        StubServer.account("ann@noke.test", "ann12345", "Ann", "Friend");
        // The client uses the same app context whose LocalBroadcastManager the receiver below is
        // registered with.
        client = new NokeApiClient(host.app);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /** The first broadcast of this action not yet taken, after running the app until it comes. */
    private Intent await(String action) {
        // The failure message lists every broadcast not yet consumed, which shows what arrived
        // instead.
        assertTrue("no " + action + " in " + heard, host.runUntil(() -> heard.stream().anyMatch(i -> i.getAction().equals(action)), 100000));
        // Cannot be empty here, because the assertTrue above passed only once a match existed.
        Intent found = heard.stream().filter(i -> i.getAction().equals(action)).findFirst().get();
        // Removes this exact intent object, so a later await for the same action waits for a new
        // broadcast.
        heard.remove(found);
        return found;
    }

    private void login(String email, String password) {
        client.login(email, password, false);
        // A missing status extra reads as false, so a failed login fails here as well.
        assertTrue(await("LOGIN_FINISHED").getBooleanExtra("status", false));
    }

    private LockDetails cached(String mac) {
        // Reads the client's cached lock list and gives null when no lock has that MAC.
        return client.getLocks().stream().filter(l -> l.mac.equals(mac)).findFirst().orElse(null);
    }

    @Test
    public void loginWithTheRightPasswordOnlyLogsIn() {
        client.login("demo@noke.test", "wrong", false);
        // A wrong password still broadcasts LOGIN_FINISHED, but without any status extra.
        assertFalse(await("LOGIN_FINISHED").hasExtra("status"));
        login("demo@noke.test", "demo1234");
        // After a successful login, AppController.userName holds the email that was used.
        assertEquals("demo@noke.test", AppController.userName);
    }

    @Test
    public void locksAreListedAddedAfterTheUniqueCheckAndRefusedWhenSomeoneElseOwnsThem() {
        // Gate belongs to demo and the lock at :09 belongs to ann; both are on the server before
        // demo logs in.
        StubServer.lock("demo@noke.test", "AA:00:00:00:00:01", "1P-1.0", "Gate");
        StubServer.lock("ann@noke.test", "AA:00:00:00:00:09", "1P-1.0", "Ann's");
        login("demo@noke.test", "demo1234");
        client.fetchLocks();
        await("LOCKSLOADED");
        assertEquals("Gate", cached("AA:00:00:00:00:01").keyName);

        client.checkLockUnique("AA:00:00:00:00:02");
        // A MAC nobody owns is answered with CANADDLOCK and a lower-case "serial" extra.
        assertNotNull(await("CANADDLOCK").getStringExtra("serial"));
        LockDetails v1 = new LockDetails();
        v1.mac = "AA:00:00:00:00:02";
        v1.version = "1P-1.0";
        v1.keyName = "Shed";
        v1.autoUnlock = 1;
        v1.lockKey = "0A0B0C0D0E0F";
        v1.sharedLockKey = "1A1B1C1D1E1F";
        // The 1P lock is sent with its two keys; the addLockV2 call below sends none, and the
        // server reads afterwards check both.
        client.addLock(v1);
        assertEquals("Shed", ((LockDetails) await("ADDEDLOCK").getSerializableExtra("newlock")).keyName);
        LockDetails v2 = new LockDetails();
        v2.mac = "AA:00:00:00:00:03";
        v2.version = "2P-2.8";
        v2.keyName = "Door";
        v2.autoUnlock = 0;
        client.addLockV2(v2);
        await("ADDEDLOCK");
        assertEquals("0A0B0C0D0E0F", StubServer.lockInfo("AA:00:00:00:00:02").get("lockKey"));
        assertEquals("2P-2.8", StubServer.lockInfo("AA:00:00:00:00:03").get("version"));

        client.checkLockUnique("AA:00:00:00:00:09");
        // A MAC owned by another account gets FAILEDADD instead, and its extra key is the
        // upper-case "SERIAL".
        assertNotNull(await("FAILEDADD").getStringExtra("SERIAL"));
        client.fetchLocks();
        await("LOCKSLOADED");
        // Three locks: Gate, Shed and Door. Ann's lock is refused, so it never joins demo's list.
        assertEquals(3, client.getLocks().size());
    }

    @Test
    public void friendsAreAddedListedAndDeleted() {
        login("demo@noke.test", "demo1234");
        KeyRecord ann = new KeyRecord();
        ann.email = "ann@noke.test";
        ann.nickname = "Annie";
        client.addFriend(ann);
        await("ADDEDFRIEND");
        client.fetchFriends();
        await("FRIENDSLOADED");
        // The friend shows the nickname given at add ("Annie"), not the account's first name
        // "Ann".
        assertEquals("Annie", client.getFriends().get(0).nickname);
        client.deleteFriend(client.getFriends().get(0));
        await("FRIEND_DELETED");
        client.fetchFriends();
        await("FRIENDSLOADED");
        assertTrue(client.getFriends().isEmpty());
    }

    @Test
    public void aCustomShareOpensTheLockToTheFriendOnlyOnItsScheduleUntilDeleted() throws Exception {
        // Both calls return the server-side ids that the share refers to.
        int lockId = StubServer.lock("demo@noke.test", "AA:00:00:00:00:01", "1P-1.0", "Gate");
        int annId = StubServer.account("ann@noke.test", "ann12345", "Ann", "Friend");
        // The share's dates and the fixed clocks below are all built from today in the default
        // time zone.
        ZonedDateTime today = ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().getID()));
        login("demo@noke.test", "demo1234");
        Share share = new Share();
        share.lockId = lockId;
        share.toUserId = annId;
        share.role = "user";
        share.shareType = "custom";
        share.online = 1;
        share.allDay = 0;
        share.startTime = "9:00:00";
        share.endTime = "17:00:00";
        share.repeatDays = "1111111";
        share.startDay = today.toLocalDate().toString();
        // A start of today and an end 50 years on keep the fixed clocks within the share's date
        // range, and repeatDays sets all seven flags.
        share.endDay = today.toLocalDate().plusYears(50).toString();
        share.autoUnlock = 1;
        share.lockVersion = "1P-1.0";
        client.addShare(share);
        await("ADDEDSHARE");
        // The share as stored after ADDEDSHARE; the later deleteShare call is given this object.
        Share added = client.getShares().get(0);

        login("ann@noke.test", "ann12345");
        client.fetchLocks();
        await("LOCKSLOADED");
        // For Ann the lock appears in her list, but with owned 0.
        assertEquals(0, cached("AA:00:00:00:00:01").owned);
        StubServer.setClock(Clock.fixed(today.withHour(12).toInstant(), ZoneId.of("UTC")));
        // checkCanUnlock answers directly with a boolean, so no broadcast is awaited. Noon falls
        // inside the 9:00 to 17:00 window; 20:00 falls outside it.
        assertTrue(client.checkCanUnlock(String.valueOf(lockId)));
        StubServer.setClock(Clock.fixed(today.withHour(20).toInstant(), ZoneId.of("UTC")));
        assertFalse(client.checkCanUnlock(String.valueOf(lockId)));

        login("demo@noke.test", "demo1234");
        client.deleteShare(added);
        await("SHARE_DELETED");
        login("ann@noke.test", "ann12345");
        StubServer.setClock(Clock.fixed(today.withHour(12).toInstant(), ZoneId.of("UTC")));
        // Even at noon, inside the old window, the deleted share no longer lets Ann open the lock.
        assertFalse(client.checkCanUnlock(String.valueOf(lockId)));
    }

    @Test
    public void aLogIsAddedAndFetched() {
        int lockId = StubServer.lock("demo@noke.test", "AA:00:00:00:00:01", "1P-1.0", "Gate");
        login("demo@noke.test", "demo1234");
        HistoryEntry entry = new HistoryEntry();
        entry.action = "unlock";
        // The user id that login stored in AppController.
        entry.byUserId = AppController.userId;
        entry.lockId = lockId;
        entry.battery = 2900;
        client.addLog(entry);
        HistoryEntry added = (HistoryEntry) await("ADDEDLOG").getSerializableExtra("historyitem");
        client.fetchLogsFromStart();
        await("HISTORYLOADED");
        // The entry is matched by the logId the server gave it; lockName comes back as "Gate"
        // although the entry carried only lockId.
        assertTrue(client.getHistory().stream().anyMatch(h -> h.logId == added.logId && "unlock".equals(h.action) && "Gate".equals(h.lockName)));
    }

    @Test
    public void aFobIsAddedListedAndGivenALocksFobCode() {
        int lockId = StubServer.lock("demo@noke.test", "AA:00:00:00:00:01", "1P-1.0", "Gate");
        login("demo@noke.test", "demo1234");
        LockRecord fob = new LockRecord();
        fob.mac = "FF:00:00:00:00:01";
        fob.name = "Keys";
        fob.version = "1F-1.0";
        client.addFob(fob);
        await("ADDEDFOB");
        client.fetchFobs();
        await("FOBSLOADED");
        // The server-assigned fob id is only known after fetchFobs.
        int fobId = client.getFobs().get(0).fobId;
        client.addFobCode(fobId, lockId);
        assertEquals("FF:00:00:00:00:01", await("ADDFOBCODE").getStringExtra("fobmac"));
        // The server keeps fob codes in a map keyed by the Integer 0. AppController.fobCodes holds
        // the same code under "Code", and under "Mac" the lock MAC without colons:
        // "AA:00:00:00:00:01" becomes "AA0000000001".
        Map<?, ?> codes = (Map<?, ?>) StubServer.lockInfo("AA:00:00:00:00:01").get("fobCodes");
        assertEquals(codes.get(0), AppController.fobCodes.get(0).get("Code"));
        assertEquals("AA0000000001", AppController.fobCodes.get(0).get("Mac"));
        client.fetchFobs();
        await("FOBSLOADED");
        // After the code is added, fetchFobs also yields a link tying the fob to the lock and to
        // that same code.
        Fob link = client.getFobLinks().get(0);
        assertEquals(lockId, link.lockId);
        assertEquals(codes.get(0), link.lockFobCode);
    }

    @Test
    public void sendUnlockV2QueuesTheCommandsTheLockAcceptsForItsSession() {
        StubServer.lock("demo@noke.test", "AA:00:00:00:00:03", "2P-2.8", "Door");
        login("demo@noke.test", "demo1234");
        client.fetchLocks();
        await("LOCKSLOADED");
        // The controller for this MAC is looked up only after LOCKSLOADED.
        LockController lock = AppController.locks.get("AA:00:00:00:00:03");
        // A session of 40 hex characters, that is 20 bytes.
        String session = "00112233445566778899AABBCCDDEEFF00112233";
        client.sendUnlockV2("AA:00:00:00:00:03", session);
        // sendUnlockV2 returns before anything is queued, so the app runs until the controller has
        // a packet.
        assertTrue(host.runUntil(() -> !lock.packets.isEmpty(), 100000));
        String key = (String) StubServer.lockInfo("AA:00:00:00:00:03").get("deviceKey");
        // Decodes the first queued packet with the device key the server stored for this lock and
        // the same session, and expects an unlock command.
        V2Commands.Command command = V2Commands.check(key, session, lock.packets.get(0).payload);
        assertEquals(V2Commands.OP_UNLOCK, command.op);
    }
}
