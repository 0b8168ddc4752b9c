/*
 * Updates the firmware of a legacy lock and of a legacy fob through FirmwareUpdatingActivity, with
 * simulated devices whose version and flags change as the transfer runs. Every test first calls
 * phone, directly or through openLockUpdate: it resets the devices, creates the demo account and
 * builds a new host with a saved login. The device is then registered on the stub server before
 * launch. watchSteps has to be hooked once the update screen is on top. It records each
 * instruction into steps, which the tests compare with the expected sequence, and start presses
 * Next and wakes the device.
 */
package com.belsato.noke;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsato.noke.ui.activity.EditLockActivity;
import com.belsato.noke.ui.activity.FirmwareUpdatingActivity;
import com.belsato.noke.ui.activity.SingleFobActivity;
import com.belsato.noke.ui.activity.SingleLockActivity;
import com.belsato.stubs.V2Commands;
import com.belsato.stubs.device.Device;
import com.belsato.stubs.device.Devices;
import com.belsato.stubs.device.FobDevice;
import com.belsato.stubs.device.LockDevice;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Firmware update of a lock (from its settings) and of a fob (from its screen), through the DFU stand-in. */
@RunWith(ApacheHttpRunner.class)
public class FirmwareTest {
    /**
     * Built anew in phone, which every test calls before close runs.
     */
    private NokeHost host;
    private final List<String> steps = new ArrayList<>();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void lockGetsTheFirmwareComesBackAndIsSynced() throws Exception {
        LockDevice lock = openLockUpdate("C0:FF:EE:00:01:01");
        start(lock);
        assertTrue(host.runUntil(() -> steps.contains("Update complete."), 60000));
        // The whole sequence must match exactly, so a skipped, extra or reordered instruction
        // fails.
        assertEquals(Arrays.asList("Press lock shackle once.", "Beginning firmware update", "Firmware update in progress.",
                "Firmware successfully sent to lock.", "Update complete."), steps);
        // After success the bar reads 100, the lock reports the new version 2P-2.6 and is left
        // open.
        assertEquals(100, ((ProgressBar) host.find("firmwareProgressBar")).getProgress());
        assertEquals("2P-2.6", lock.version);
        assertTrue(lock.open);
        host.clickText("Done");
        assertTrue(host.runUntilScreen(EditLockActivity.class, 2000));
    }

    @Test
    public void theScreenTurnedOffAndOnDuringTheTransferStillFollowsItAndThenIgnoresAnotherDevice() throws Exception {
        LockDevice lock = openLockUpdate("C0:FF:EE:00:01:03");
        start(lock);
        assertTrue(host.runUntil(() -> steps.contains("Firmware update in progress."), 30000));
        // The screen goes off and on mid-transfer, and the update must still reach "Update
        // complete.".
        host.screenOff(0);
        assertTrue(host.runUntil(() -> steps.contains("Update complete."), 60000));

        // the service reports a connection of a device that is not one of the account's
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent("nokeSDKService.NOKE_CONNECTED")
                .putExtra("nokeSDKService.MAC_ADDRESS", "C0:FF:EE:00:09:09"));
        assertEquals("Update complete.", steps.get(steps.size() - 1));
    }

    @Test
    public void fobGetsTheFirmwareComesBackAndIsSynced() throws Exception {
        phone();
        StubServer.fob(NokeStart.DEMO_EMAIL, "C0:FF:EE:00:01:0F", "1F-1.0", "Keyfob");
        FobDevice fob = Devices.fob("C0:FF:EE:00:01:0F", "1F-1.0");
        host.launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 60000));
        // Gives the lists time to load before the Fobs tab and the fob's row are tapped.
        host.run(2000);
        host.clickText("Fobs").clickText("Keyfob");
        assertTrue(host.runUntilScreen(SingleFobActivity.class, 5000));
        host.click("updatefirmware");
        watchSteps();
        start(fob);
        assertTrue(host.runUntil(() -> steps.contains("Update complete."), 60000));
        // Only the first five steps are fixed, because more may follow once the fob is synced.
        assertEquals(Arrays.asList("Squeeze fob until light turns red.", "Beginning firmware update", "Firmware update in progress.",
                "Firmware successfully sent to fob.", "Update complete."), steps.subList(0, 5));
        // The fob's command log must show the fob-clear operation from the update.
        assertTrue(fob.log.contains("v2 op " + V2Commands.OP_FOB_CLEAR + " 1/1"));
        assertEquals("2F-2.9", fob.version);
        host.clickText("Done");
        assertTrue(host.runUntilScreen(SingleFobActivity.class, 2000));
    }

    @Test
    public void anAbortedTransferShowsTheErrorAndGoesBackToStepOne() throws Exception {
        LockDevice lock = openLockUpdate("C0:FF:EE:00:01:02");
        // The transfer is aborted, and the error dialog must show, after which OK returns to the
        // first instruction. The lock stays in its bootloader on the old version 1P-1.0.
        lock.abortTransfer = true;
        start(lock);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
        host.findText("Firmware updating was unsuccessful.  Please try again.");
        host.clickText("OK");
        assertEquals("Press lock shackle once.", steps.get(steps.size() - 1));
        assertTrue(lock.bootloader);
        assertEquals("1P-1.0", lock.version);
    }

    /** The demo account's saved login, no devices yet. */
    private void phone() throws Exception {
        String url = NokeHost.server();
        Devices.reset();
        StubServer.account(NokeStart.DEMO_EMAIL, NokeStart.DEMO_PASSWORD, "Demo", "User");
        host = new NokeHost(System.out);
        host.savedLogin(NokeStart.DEMO_EMAIL, NokeStart.DEMO_PASSWORD);
        host.phone(url);
    }

    /** A legacy lock "Gate" of the demo account: its screen, Edit, Update Firmware. */
    private LockDevice openLockUpdate(String mac) throws Exception {
        phone();
        StubServer.lock(NokeStart.DEMO_EMAIL, mac, "1P-1.0", "Gate");
        LockDevice lock = Devices.fromServer(mac);
        host.launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 60000));
        host.run(2000);
        host.clickText("Gate");
        assertTrue(host.runUntilScreen(SingleLockActivity.class, 5000));
        host.menu("action_edit").click("updatebutton");
        watchSteps();
        return lock;
    }

    /** Records each instruction the screen shows, by its first line. */
    private void watchSteps() {
        // Fails at once if the update screen is not on top, because instructiontext is looked up
        // on the top activity.
        assertTrue(host.top() instanceof FirmwareUpdatingActivity);
        ((TextView) host.find("instructiontext")).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Keeps only the first line, trimmed: for example, "Press lock shackle once.\n…"
                // is stored as "Press lock shackle once.". This runs after every text change, so
                // setting the same instruction twice records it twice.
                steps.add(s.toString().split("\n")[0].trim());
            }
        });
    }

    /** Next, then the user presses the shackle (squeezes the fob): it wakes up and the phone sees it. */
    private void start(Device device) {
        host.clickText("Next");
        // The device advertises only after Next, once the screen is looking for it.
        device.advertiseSoon();
    }
}
