/*
 * Tests the Fobs tab of MyLocksActivity against a stub server and simulated fobs: listing and
 * refresh, adding legacy and version 2 fobs, refusing one owned elsewhere, linking fobs to locks,
 * unlinking, resetting and removing. The @Before builds the host on the stub server, creates the
 * demo account and resets devices, and each test then logs in through logIn or openFobsTab.
 * Helpers wait for texts in dialogs or on screen with until. Link and removal steps go through
 * wake, which waits for the app's prompt, presses OK and makes the fob advertise.
 */
package com.belsato.noke;

import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.ui.access.FobListFragment;
import com.belsato.noke.ui.activity.ChooseLockActivity;
import com.belsato.noke.ui.activity.NameFobActivity;
import com.belsato.noke.ui.activity.SingleFobActivity;
import com.belsato.noke.ui.activity.SplashScreenActivity;
import com.belsato.stubs.device.Devices;
import com.belsato.stubs.device.FobDevice;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Fobs tab as the app opens it: list, add, link to locks, unlink, reset and remove. */
@RunWith(ApacheHttpRunner.class)
public class FobsTest {
    /**
     * GATE is set up as a legacy lock and SHED as a version 2 lock.
     */
    private static final String ME = "demo@noke.test", GATE = "C0:FF:EE:00:00:01", SHED = "C0:FF:EE:00:00:02";
    /**
     * FOB3 is the fob that another account owns in the adding test.
     */
    private static final String FOB1 = "C0:FF:EE:00:00:F1", FOB2 = "C0:FF:EE:00:00:F2", FOB3 = "C0:FF:EE:00:00:F3";
    private NokeHost host;

    @Before
    public void demoAccount() throws Exception {
        // The host is pointed at the stub server before the account exists, and no test launches
        // until it has set up the server.
        host = new NokeHost(System.out).phone(NokeHost.server());
        StubServer.account(ME, "demo1234", "Demo", "User");
        Devices.reset();
    }

    @After
    public void close() {
        host.close();
    }

    private void logIn() {
        host.savedLogin(ME, "demo1234");
        host.launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 120000));
    }

    private void openFobsTab() {
        logIn();
        host.run(2000);
        host.clickText("Fobs");
    }

    /** The Users tab has views with the same ids: look in the Fobs tab's own page. */
    private View inFobsTab(int id) {
        // Picks the FobListFragment among the activity's fragments and looks up the id in its own
        // view. Without this, the Users tab's view with the same id could be found instead; no
        // such page fails the test.
        for (Fragment page : ((MyLocksActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (page instanceof FobListFragment) {
                return page.getView().findViewById(id);
            }
        }
        throw new AssertionError("no Fobs tab");
    }

    private void tapAdd() {
        inFobsTab(R.id.adduser).performClick();
        // Lets the looper run the click's work before the next step checks the screen.
        host.run(100);
    }

    private boolean shows(String text) {
        // True if the text is in the current dialog or anywhere on the top screen.
        return NokeHost.dialog().contains(text) || NokeHost.describe(host.top()).contains(text);
    }

    private void until(String text) {
        // The awaited text is the failure message, so a timeout names what never appeared.
        assertTrue(text, host.runUntil(() -> shows(text), 60000));
    }

    @Test
    public void fobsShowOnTabSelectAndPullToRefresh() throws Exception {
        StubServer.fob(ME, FOB1, "1F-1.0", "Keys");
        logIn();
        // The server lists Keys before Car exists, so "Car" can only appear if selecting the tab
        // fetches again. Van is added later still, so it needs the pull.
        assertTrue(host.runUntil(() -> new NokeApiClient(host.app).getFobs().size() == 1, 60000));
        StubServer.fob(ME, FOB2, "2F-2.8", "Car");
        host.clickText("Fobs");
        until("Car");
        StubServer.fob(ME, FOB3, "2F-2.8", "Van");
        host.pull(inFobsTab(R.id.swipe_container));
        until("Van");
    }

    @Test
    public void addLegacyAndV2FobsButNotOneOwnedBySomeoneElse() throws Exception {
        StubServer.account("other@noke.test", "other123", "Other", "User");
        StubServer.fob("other@noke.test", FOB3, "1F-1.0", "Theirs");
        openFobsTab();
        // Each row holds a MAC, a firmware version and the name typed for it: one legacy fob and
        // one version 2 fob.
        String[][] fobs = {{FOB1, "1F-1.0", "Keys"}, {FOB2, "2F-2.8", "Car"}};
        for (String[] f : fobs) {
            tapAdd();
            until("Searching for Noke Fob");
            Devices.fob(f[0], f[1]).advertiseSoon();
            assertTrue(host.runUntilScreen(NameFobActivity.class, 60000));
            host.type("fobname", f[2]).click("clickdone");
            until(f[2]);
        }
        tapAdd();
        Devices.fob(FOB3, "1F-1.0").advertiseSoon();
        // FOB3 belongs to the other account, so adding it is refused with the ownership message.
        until("This Noke fob is owned by someone else. Please contact the owner.");
        host.clickText("OK");
        // With Bluetooth off, tapping Add must say so instead of searching.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tapAdd();
        until("Bluetooth is off");
    }

    @Test
    public void openAFobLinkLocksUnlinkResetAndRemoveIt() throws Exception {
        StubServer.lock(ME, GATE, "1P-1.0", "Gate");
        StubServer.lock(ME, SHED, "2P-2.8", "Shed");
        StubServer.fob(ME, FOB1, "1F-1.0", "Keys");
        StubServer.fob(ME, FOB2, "2F-2.8", "Car");
        FobDevice keys = Devices.fob(FOB1, "1F-1.0"), car = Devices.fob(FOB2, "2F-2.8");
        openFobsTab();
        until("Keys");
        host.clickText("Keys");
        choose("Shed");
        // Keys is a legacy fob and Shed a version 2 lock, so the link is refused as incompatible.
        until("Incompatible Firmware");
        host.clickText("OK");
        link("Gate", keys);
        // The first fob code the server holds for Gate must equal the code the Keys fob took for
        // Gate.
        assertEquals(((Map<?, ?>) StubServer.lockInfo(GATE).get("fobCodes")).get(0), keys.codes.get(GATE));
        host.clickText("Gate").clickText("Yes");
        // Unlinking from the legacy fob asks for a press until the light turns red, and afterwards
        // the fob holds no codes.
        wake(keys, "To remove lock, place fob near phone. Press fob until light turns red");
        assertTrue(host.runUntil(() -> !shows("Gate"), 60000));
        assertTrue(keys.codes.isEmpty());

        link("Gate", keys);
        host.click("resetfob").clickText("Yes");
        wake(keys, "To finish resetting");
        assertTrue(host.runUntil(() -> !shows("Gate"), 60000));
        assertTrue(keys.codes.isEmpty());
        // Removing the legacy fob goes through Reset and a wake, then returns to the locks list
        // without it.
        host.click("removeuser").clickText("Reset");
        wake(keys, "To finish removing the fob");
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 60000));
        assertTrue(host.runUntil(() -> !shows("Keys"), 60000));

        host.clickText("Car");
        link("Shed", car);
        assertTrue(car.codes.containsKey(SHED));
        host.clickText("Shed").clickText("Yes");
        // The version 2 fob's prompt asks for a single press instead.
        wake(car, "To remove lock, place fob near phone. Press fob once");
        assertTrue(host.runUntil(() -> !shows("Shed"), 60000));
        assertTrue(car.codes.isEmpty());
        // Removing the version 2 fob needs only Yes, with no wake, before it drops from the list.
        host.click("removeuser").clickText("Yes");
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 60000));
        assertTrue(host.runUntil(() -> !shows("Car"), 60000));
    }

    @Test
    public void addingAFobWorksAfterASearchAndLoggingInAgain() throws Exception {
        openFobsTab();
        tapAdd();
        // Cancelling the search dialog, as Back does, leaves the search unfinished before logging
        // out.
        ShadowDialog.getLatestDialog().cancel(); // Back on the search
        host.clickText("Settings").clickText("Logout").clickText("OK");
        assertTrue(host.runUntilScreen(SplashScreenActivity.class, 20000));
        // Logging in by hand after a logout must leave adding a fob working, so a second search
        // finds FOB2.
        host.type("username", ME).type("password", "demo1234").click("clicklogin");
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 60000));
        host.run(2000);
        host.clickText("Fobs");
        tapAdd();
        Devices.fob(FOB2, "2F-2.8").advertiseSoon();
        assertTrue(host.runUntilScreen(NameFobActivity.class, 60000));
    }

    /** Add Lock → Choose Lock → pick one → back on the fob. */
    private void choose(String lock) {
        host.click("addnewlock");
        assertTrue(host.runUntilScreen(ChooseLockActivity.class, 10000));
        host.clickText(lock);
        assertTrue(host.runUntilScreen(SingleFobActivity.class, 10000));
    }

    /** A compatible lock: the fob is woken, takes its codes, and the link shows. */
    private void link(String lock, FobDevice fob) {
        choose(lock);
        // A compatible lock makes the app prompt to wake the fob so that it can take its codes.
        // The lock's name then shows on the fob's screen.
        wake(fob, "To finish setup");
        until(lock);
    }

    /** The app asks to wake the fob (message), OK, and the fob advertises. */
    private void wake(FobDevice fob, String message) {
        until(message);
        host.clickText("OK");
        fob.advertiseSoon();
    }
}
