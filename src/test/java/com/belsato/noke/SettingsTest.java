/*
 * Exercises the Settings tab's screens and checks their effects in toasts, on the stub server, in
 * shared preferences and across a relaunch. Before each test the server gets the demo account and
 * the host gets a saved demo login. open then launches the phone, waits for MyLocksActivity and
 * taps Settings and the named row. appEnds closes the host after every test.
 */
package com.belsato.noke;

import android.view.View;

import com.belsato.noke.ui.activity.SettingsSupportActivity;
import com.belsato.noke.ui.activity.SplashScreenActivity;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static com.belsato.noke.NokeStart.DEMO_EMAIL;
import static com.belsato.noke.NokeStart.DEMO_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Settings tab's screens, opened from the app's launch with the demo login saved. */
@RunWith(ApacheHttpRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final NokeHost host = new NokeHost(System.out);
    private String url;

    @Before
    public void demoLoginSaved() throws Exception {
        // The URL is kept for open(), so a test can add server data first, as the rekey test does
        // with its lock.
        url = NokeHost.server();
        StubServer.account(DEMO_EMAIL, DEMO_PASSWORD, "Demo", "User");
        host.savedLogin(DEMO_EMAIL, DEMO_PASSWORD);
    }

    @After
    public void appEnds() {
        host.close();
    }

    private void open(String row) {
        host.phone(url).launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 20000));
        host.clickText("Settings").clickText(row);
    }

    /**
     * Only the latest toast is compared, so an older toast with the same text does not count.
     */
    private boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstNameChangeReachesTheServer() {
        open("Account");
        host.type("editfirstname", "Dana").click("savename");
        // The toast is waited for with runUntil; the stored first name is then read back from the
        // server.
        assertTrue(host.runUntil(() -> toast(host.app.getString(R.string.accountupdated)), 20000));
        assertEquals("Dana", StubServer.accountInfo(DEMO_EMAIL).get("firstName"));
    }

    @Test
    public void pictureFromTheLibraryIsCroppedAndUploaded() throws Exception {
        open("Account");
        // galleryPicks is set up before the tap that opens the photo library. Success leaves the
        // server's picture no longer empty.
        host.galleryPicks().click("photolibrary");
        assertTrue(host.runUntil(() -> toast(host.app.getString(R.string.pictureupdated)), 20000));
        assertFalse(StubServer.accountInfo(DEMO_EMAIL).get("picture").equals(""));
    }

    @Test
    public void passwordChangeAfterTwoMistakesIsUsedByTheNextStart() {
        open("Change Password");
        host.type("oldpassword", DEMO_PASSWORD).type("newpassword", "new1").type("confirmnewpassword", "new2").click("clickchangepassword");
        // Checked without running the app, so the mismatch of new1 and new2 is reported at the tap
        // itself.
        assertTrue(toast(host.app.getString(R.string.passwordsdonotmatch)));
        // Now the confirmation matches new1 but the old password is wrong; that toast comes later,
        // and its text is a literal.
        host.type("oldpassword", "wrong").type("confirmnewpassword", "new1").click("clickchangepassword");
        assertTrue(host.runUntil(() -> toast("Incorrect password"), 20000));
        // Only the old password is retyped; the new and confirm fields still hold new1.
        host.type("oldpassword", DEMO_PASSWORD).click("clickchangepassword");
        assertTrue(host.runUntil(() -> toast(host.app.getString(R.string.passwordchanged)), 20000));

        host.close();
        host.launch();
        // The relaunch uses the login saved after the change, and it must still reach the locks
        // screen.
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 20000));
    }

    @Test
    public void aboutShowsTheNameAndVersionAndSupportOpens() {
        open("About");
        assertTrue(NokeHost.describe(host.top()).contains("Noke | Version 1.0"));
        host.back().clickText("Support");
        assertTrue(host.top() instanceof SettingsSupportActivity);
    }

    @Test
    public void rekeySwitchShowsTheRekeyButtonInALocksSettings() {
        StubServer.lock(DEMO_EMAIL, "AA:BB:CC:DD:EE:01", "2P-2.8", "Gate");
        open("Advanced Settings");
        // Turns the switch on, goes back, then opens Gate's settings through the Locks tab and the
        // edit action.
        host.click("rekeyswitch").back().clickText("Locks").clickText("Gate").menu("action_edit");
        assertEquals(View.VISIBLE, host.find("rekeybutton").getVisibility());
    }

    @Test
    public void logoutAfterTheConfirmationShowsTheLoginScreenAlsoAtTheNextStart() {
        open("Logout");
        host.clickText("OK");
        assertTrue(host.runUntilScreen(SplashScreenActivity.class, 20000));
        // Logout takes the "Password" key out of the "UserInfo" preferences.
        assertFalse(host.app.getSharedPreferences("UserInfo", 0).contains("Password"));

        host.close();
        // Cleared so that the check below covers only the screens of the relaunch.
        host.opened.clear();
        host.launch();
        assertTrue(host.runUntilScreen(SplashScreenActivity.class, 20000));
        assertFalse(host.opened.contains(MyLocksActivity.class));
    }
}
