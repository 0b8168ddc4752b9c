/*
 * Checks where the launch goes from NokeLoadingScreen: to the login screen, to nothing after back,
 * or offline to the locks with no server. It also checks that NokeApiClient.updateLockCache
 * changes both the DatabaseHelper row and the AppController controller. Each test creates its own
 * host, and close ends it afterwards.
 */
package com.belsato.noke;

import android.content.Context;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.database.DatabaseHelper;
import com.belsato.noke.lock.LockController;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.ui.activity.NokeLoadingScreen;
import com.belsato.noke.ui.activity.SplashScreenActivity;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's start as the manifest launches it, and the local lock cache under it. */
@RunWith(ApacheHttpRunner.class)
public class StartTest {
    private NokeHost host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void withoutSavedLoginTheLoadingScreenOpensTheLoginScreen() throws Exception {
        host = new NokeHost(System.out).phone(NokeHost.server());
        host.launch();
        assertTrue(host.runUntilScreen(SplashScreenActivity.class, 10000));
        // opened records screens in launch order, so index 0 is the first screen shown.
        assertEquals(NokeLoadingScreen.class, host.opened.get(0));
    }

    @Test
    public void backOnTheLoadingScreenLeavesTheAppClosed() throws Exception {
        host = new NokeHost(System.out).savedLogin("demo@noke.test", "demo1234");
        host.phone(NokeHost.server()).launch();
        // Checked before any running, so the loading screen is the top right after launch.
        assertTrue(host.top() instanceof NokeLoadingScreen);
        host.back().run(6000);
        assertEquals(null, host.top());
        // With back pressed and 6000 more run, no screen is left and the login screen never
        // opened.
        assertFalse(host.opened.contains(SplashScreenActivity.class));
    }

    @Test
    public void savedLoginWithNoServerGoesOfflineToTheLocks() throws Exception {
        String url = NokeHost.server();
        // The URL is taken first and the server is then stopped, so the phone points at an address
        // where nothing answers.
        StubServer.stop();
        host = new NokeHost(System.out);
        host.savedLogin("demo@noke.test", "demo1234");
        host.phone(url).launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 10000));
        assertFalse(AppController.online);
    }

    @Test
    public void updateLockCacheKeepsTheUnlockMethodInTheCacheAndTheController() {
        host = new NokeHost(System.out);
        Context context = host.app;
        LockDetails lock = new LockDetails();
        lock.id = 7;
        lock.keyName = "Gate";
        lock.mac = "AA:BB:CC:DD:EE:07";
        lock.version = "1P-1.0";
        lock.autoUnlock = 1;
        new DatabaseHelper(context).insertLock(lock);
        // The lock is in both places before the update, as the app would hold it.
        AppController.locks.put(lock.mac, new LockController("Gate", lock.mac, 1, 7, "", false));

        lock.autoUnlock = 0;
        NokeApiClient client = new NokeApiClient(context);
        client.updateLockCache(lock);

        LockDetails cached = client.getLocks().get(0);
        assertEquals("Gate", cached.keyName);
        // The row inserted above comes back with autoUnlock now 0, and the controller's useFob is
        // false as well.
        assertEquals(Integer.valueOf(0), cached.autoUnlock);
        assertFalse(AppController.locks.get(lock.mac).useFob);
    }
}
