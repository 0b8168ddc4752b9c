/*
 * Runs the add-lock flow end to end against a stub server and simulated Bluetooth locks: a saved
 * login, the Add button, a scan that finds the lock, the server's ownership check, the
 * CreateLockActivity wizard and Finish Setup. The helpers nest: search finds the lock,
 * toQuickClick goes on into the wizard, addThroughTheWizard picks an automatic quick-click and
 * waits for the lock to reconnect, and finishSetup checks the saved result on the server and in
 * the app. The @Before resets the stub devices and creates the one account, so tests start with no
 * locks unless they add them.
 */
package com.belsato.noke;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.database.DatabaseHelper;
import com.belsato.noke.lock.LockDetails;
import com.belsato.noke.ui.activity.CreateLockActivity;
import com.belsato.stubs.device.Devices;
import com.belsato.stubs.device.LockDevice;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Locks tab's add button: search, the server's check, the wizard, the lock saved and set up over Bluetooth. */
@RunWith(ApacheHttpRunner.class)
public class AddLockTest {
    /**
     * NEW is the MAC of the lock that every test adds. The ownership dialog shows it as the serial
     * SNC0FFEE000601.
     */
    static final String ME = "me@noke.test", PASSWORD = "pw123456", NEW = "C0:FF:EE:00:06:01";
    private final NokeHost host = new NokeHost(System.out);
    private String url;

    @Before
    public void account() throws Exception {
        url = NokeHost.server();
        StubServer.account(ME, PASSWORD, "Me", "User");
        Devices.reset();
    }

    @After
    public void appEnds() {
        host.close();
    }

    private String screen() {
        // The text of the top activity as NokeHost.describe renders it; the wizard's instructions
        // and the lock screen's title are matched against it.
        return NokeHost.describe(host.top());
    }

    /** Add → the lock found at the next scan (its shackle pressed). */
    private void search(LockDevice lock) {
        host.savedLogin(ME, PASSWORD).phone(url).launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 10000));
        host.click("addlock");
        assertTrue(host.runUntil(lock::advertise, 10000));
    }

    /** The wizard with a made quick-click, then the lock found again. */
    private void addThroughTheWizard(LockDevice lock) {
        toQuickClick(lock);
        // autobutton lets the app make the quick-click code. After clicknext the lock has to
        // advertise and connect again before Finish Setup can talk to it.
        host.click("autobutton").click("clicknext");
        assertTrue(host.runUntil(() -> screen().contains("Press and release the shackle, then press Finish Setup."), 5000));
        assertTrue(host.runUntil(lock::advertise, 10000));     // the shackle pressed and released
        assertTrue(host.runUntil(lock::connected, 5000));
    }

    /** Search, the server's check, then the wizard up to its quick-click menu: a name, the second default picture, one-step. */
    private void toQuickClick(LockDevice lock) {
        search(lock);
        assertTrue(host.runUntilScreen(CreateLockActivity.class, 5000));
        host.type("lockname", "Garage").click("clicknext").click("choosedefault");
        ListView pictures = (ListView) host.find("picturelist");
        // Letting the looper run lays out the picture list, so that getChildAt(1), the second
        // default picture, returns a row for the click.
        host.run(100);
        pictures.performItemClick(pictures.getChildAt(1), 1, 1);
        host.run(100);
        host.click("onestepunlockbutton");
    }

    private void finishSetup() {
        host.click("btnfinishsetup");
        // "Garage | Unlock | Noke" is the lock's own screen, reached only when setup succeeds.
        assertTrue(host.runUntil(() -> screen().contains("Garage | Unlock | Noke"), 30000));
        // The lock record on the server must belong to the account's id, so the lock now counts as
        // owned.
        assertEquals(StubServer.accountInfo(ME).get("id"), StubServer.lockInfo(NEW).get("ownerId"));
        assertTrue(host.runUntil(() -> StubServer.lockInfo(NEW).get("picture").toString().endsWith(".jpg"), 60000)); // uploaded on its own thread
        // A pull on the list refreshes it from the server, and the API client's lock list must
        // then carry the uploaded picture's URL.
        host.pull(host.find("swipe_container"));
        assertTrue(host.runUntil(() -> new NokeApiClient(host.app).getLocks().get(0).pictureUrl.endsWith(".jpg"), 5000)); // its picture
    }

    @Test
    public void aNewLegacyLockIsAddedSetUpAndListedAsMine() {
        LockDevice lock = Devices.lock(NEW, "1P-1.0");
        addThroughTheWizard(lock);
        finishSetup();
        Map<String, Object> info = StubServer.lockInfo(NEW);
        // Both keys the server stored must be among the keys the simulated lock holds, and its
        // quick-click must match too. Fob codes reach the server later, so they are polled rather
        // than checked once.
        assertTrue(lock.keys.contains(info.get("lockKey")) && lock.keys.contains(info.get("sharedLockKey")));
        assertEquals(lock.quickClick, info.get("quickClick"));
        assertTrue(lock.fobsEnabled);
        assertTrue(host.runUntil(() -> lock.fobCodes.equals(StubServer.lockInfo(NEW).get("fobCodes")), 5000));
    }

    @Test
    public void aNewV2LockIsAddedSetUpByTheServersCommandsAndListedAsMine() {
        LockDevice lock = Devices.lock(NEW, "2P-2.8");
        addThroughTheWizard(lock);
        finishSetup();
        // The version 2 lock is set up through the server's commands and must have been unlocked
        // exactly once along the way.
        assertEquals(1, lock.unlocks);
    }

    @Test
    public void aLockAnotherAccountOwnsIsOwnedBySomeoneElse() {
        StubServer.account("friend@noke.test", PASSWORD, "Friend", "User");
        StubServer.lock("friend@noke.test", NEW, "1P-1.0", "Theirs");
        // The lock belongs to the other account on the stub server, and Devices.fromServer builds
        // the simulated lock from that record. The app must refuse it with a dialog and never open
        // the wizard.
        search(Devices.fromServer(NEW));
        assertTrue(host.runUntil(() -> NokeHost.dialog().contains("Noke lock #SNC0FFEE000601 is owned by someone else."), 5000));
        assertFalse(host.opened.contains(CreateLockActivity.class));
    }

    @Test
    public void offlineALockAlreadyInTheListHasBeenAddedAndTheSearchEnds() {
        LockDetails cached = new LockDetails();         // kept by the phone from an earlier session
        cached.id = 7;
        cached.keyName = "Gate";
        cached.mac = NEW;
        cached.version = "1P-1.0";
        cached.owned = 1;
        new DatabaseHelper(host.app).insertLock(cached);
        // The lock is known only from the phone's database, because the server is stopped, so the
        // duplicate has to be detected offline.
        StubServer.stop();
        LockDevice lock = Devices.lock(NEW, "1P-1.0");
        search(lock);
        assertTrue(host.runUntil(() -> NokeHost.dialog().contains("This device has already been added."), 5000));
        assertFalse(host.opened.contains(CreateLockActivity.class));
        host.clickText("OK");
        assertTrue(host.runUntil(lock::advertise, 10000));     // pressed again after the search
        host.run(1000);
        // After OK, the lock advertising again must not bring the dialog back: one more second of
        // running leaves no dialog text.
        assertEquals("", NokeHost.dialog());
    }

    @Test
    public void aSetupTheLockNeverAnswersOffersARetryAndCancelRollsTheLockBack() {
        LockDevice lock = Devices.lock(NEW, "1P-1.0");
        addThroughTheWizard(lock);
        // A silent lock never answers setup. The first failure dialog's OK retries, which must
        // show a new dialog instance, and Cancel must delete the lock from the server.
        lock.silent = true;
        host.click("btnfinishsetup");
        assertTrue(host.runUntil(() -> NokeHost.dialog().contains("The lock setup was not completed."), 60000));
        Dialog first = ShadowDialog.getLatestDialog();
        host.clickText("OK");
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != first
                && NokeHost.dialog().contains("The lock setup was not completed."), 60000));
        host.clickText("Cancel");
        assertTrue(host.runUntil(() -> StubServer.lockInfo(NEW) == null, 5000));
    }

    @Test
    public void aLockThatTakesNoneOfTheKeysEndsTheSetupWithOneError() {
        LockDevice lock = Devices.lock(NEW, "1P-1.0");
        addThroughTheWizard(lock);
        // Replacing the lock's first key leaves it unable to take the keys it is sent. After the
        // first failure dialog, another 20000 of running must show no second one.
        lock.keys.set(0, "0A0B0C0D0E0F");
        host.click("btnfinishsetup");
        assertTrue(host.runUntil(() -> NokeHost.dialog().contains("The lock setup was not completed."), 60000));
        Dialog first = ShadowDialog.getLatestDialog();
        host.run(20000);
        assertTrue(ShadowDialog.getLatestDialog() == first);
    }

    @Test
    public void aTappedQuickClickShorterThanEightOrWithoutBothTapsIsRefused() {
        toQuickClick(Devices.lock(NEW, "1P-1.0"));
        host.click("createbutton");
        // Seven taps keep Next disabled and the eighth enables it, so eight taps is the shortest
        // code accepted. Eight short taps still have no long tap, so Next is refused with the
        // dialog and the wizard stays open.
        for (int k = 0; k < 7; k++) {
            host.click("shortclick");
        }
        assertFalse(host.find("clicknext").isEnabled());
        host.click("shortclick");
        assertTrue(host.find("clicknext").isEnabled());
        host.click("clicknext");
        assertEquals("A Quick-Click code needs at least one short and one long click. | OK", NokeHost.dialog());
        assertTrue(host.top() instanceof CreateLockActivity && !host.top().isFinishing());
    }

    @Test
    public void aTurnOfThePhoneKeepsTheWizardsStepAndTheName() {
        toQuickClick(Devices.lock(NEW, "1P-1.0"));
        // The activity is rotated mid-wizard; the step and the typed name must survive, so the
        // lock reaches the server still named "Garage".
        host.turn();
        host.click("autobutton").click("clicknext");
        assertTrue(host.runUntil(() -> StubServer.lockInfo(NEW) != null, 5000));
        assertEquals("Garage", StubServer.lockInfo(NEW).get("name"));
    }

    @Test
    public void deniedPicturePermissionsAreExplainedAndThePhotoNeedsBoth() {
        search(Devices.lock(NEW, "1P-1.0"));
        assertTrue(host.runUntilScreen(CreateLockActivity.class, 5000));
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.type("lockname", "Garage").click("clicknext").click("choosedefault").clickText("OK");
        // With storage denied, the default-picture choice asks for it after the OK, and a denial
        // shows the message to pick another option.
        host.answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(NokeHost.dialog().contains("Permission denied. Please choose a different option"));
        host.clickText("OK").click("takephoto").clickText("OK");
        // Taking a photo asks for two permissions; the first granted and the second denied must
        // give the camera-specific message.
        host.answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertTrue(NokeHost.dialog().contains("Camera permission denied. Please choose a default image"));
    }
}
