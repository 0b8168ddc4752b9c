package com.belsato.noke;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.lock.HistoryEntry;
import com.belsato.stubs.server.Api;
import com.belsato.stubs.server.Json;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server's pushes: what changes for a logged-in user reaches the app without a pull to refresh. */
@RunWith(ApacheHttpRunner.class)
public class PushTest {
    private static final String ME = "me@noke.test", FRIEND = "friend@noke.test", PASSWORD = "pw123456", GATE = "C0:FF:EE:00:07:01";
    private final NokeHost host = new NokeHost(System.out);
    private String url;

    @Before
    public void accounts() throws Exception {
        url = NokeHost.server();
        StubServer.account(ME, PASSWORD, "Me", "User");
        StubServer.account(FRIEND, PASSWORD, "Friend", "User");
    }

    @After
    public void appEnds() {
        host.close();
    }

    /** A request of another user's app to the server. */
    private static void as(String email, String path, Object... body) {
        synchronized (StubServer.class) {
            String token = StubServer.store().login(StubServer.store().accountByEmail(email));
            assertEquals("success", new Api(StubServer.store(), StubServer.baseUrl()).handle(path, Json.obj(body), token).get("result"));
        }
    }

    private void logIn() {
        host.savedLogin(ME, PASSWORD).phone(url).launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 10000));
        host.run(2000);
    }

    private long friendsUnlocks() {
        return new NokeApiClient(host.app).getHistory().stream().filter(entry -> "unlock".equals(entry.action)
                && entry.byUserId == (int) StubServer.accountInfo(FRIEND).get("id")).count();
    }

    @Test
    public void aLockSharedWithMeAppearsOnTheLocksTab() {
        int gate = StubServer.lock(FRIEND, GATE, "1P-1.0", "Gate");
        logIn();
        assertFalse(NokeHost.describe(host.top()).contains("Gate"));
        as(FRIEND, "share/add", "lockId", gate, "toUserId", StubServer.accountInfo(ME).get("id"), "shareType", "full");
        assertTrue(host.runUntil(() -> NokeHost.describe(host.top()).contains("Gate | Shared with you | Unlock"), 3000));
    }

    @Test
    public void aFriendsUnlockReachesTheOwnerOnlyWhileTheLocksNotificationsAreOn() {
        int gate = StubServer.lock(ME, GATE, "1P-1.0", "Gate");
        as(ME, "share/add", "lockId", gate, "toUserId", StubServer.accountInfo(FRIEND).get("id"), "shareType", "full");
        logIn();
        StubServer.store().locks.get(gate).notification = 0;
        as(FRIEND, "log/add", "lockId", gate, "action", "unlock");
        host.run(3000);
        assertEquals(0, friendsUnlocks());
        StubServer.store().locks.get(gate).notification = 1;
        as(FRIEND, "log/add", "lockId", gate, "action", "unlock");
        assertTrue(host.runUntil(() -> friendsUnlocks() == 2, 3000));
    }
}
