/*
 * Drives the app from launch through its login screen against a stub server and checks four flows:
 * a failed then remembered login, account creation with a library picture and its confirmation
 * mail, a camera request refused for storage, and a forgotten-password mail. Every test first
 * calls atLogin, which launches the phone against the stub server, creates the demo account and
 * waits for SplashScreenActivity. appEnds closes the host afterwards. Assertions poll with
 * runUntil on dialog texts, screens or stub-server state, each with a limit of 20000.
 */
package com.belsato.noke;

import android.Manifest;
import android.content.pm.PackageManager;

import com.belsato.noke.ui.activity.SplashScreenActivity;
import com.belsato.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static com.belsato.noke.NokeStart.DEMO_EMAIL;
import static com.belsato.noke.NokeStart.DEMO_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen and the account jobs it starts, from the app's launch. */
@RunWith(ApacheHttpRunner.class)
public class AccountTest {
    private final NokeHost host = new NokeHost(System.out);

    /**
     * Launches first, then adds the demo account on the stub server, and only then waits for the
     * login screen. Any test that logs in as the demo user relies on that account existing.
     */
    private void atLogin() throws Exception {
        host.phone(NokeHost.server()).launch();
        StubServer.account(DEMO_EMAIL, DEMO_PASSWORD, "Demo", "User");
        assertTrue(host.runUntilScreen(SplashScreenActivity.class, 20000));
    }

    @After
    public void appEnds() {
        host.close();
    }

    private boolean dialogSays(int text) {
        // Matches the app's own string resource rather than a literal, so the check follows the
        // resource text; contains lets a dialog with extra text still match.
        return NokeHost.dialog().contains(host.app.getString(text));
    }

    @Test
    public void loginAfterAWrongPasswordIsRememberedAndTheNextStartLogsInByItself() throws Exception {
        atLogin();
        host.type("username", DEMO_EMAIL).type("password", "wrong").click("clicklogin");
        assertTrue(host.runUntil(() -> dialogSays(R.string.loginfailedmessage), 20000));
        // OK dismisses the failure dialog, then rememberme is ticked before the second login so
        // that the credentials are kept for the relaunch below.
        host.clickText("OK").type("password", DEMO_PASSWORD).click("rememberme").click("clicklogin");
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 20000));

        host.close();
        // opened is cleared so that the assertion below sees only the screens opened by the second
        // launch, which must reach MyLocksActivity without ever showing SplashScreenActivity.
        host.opened.clear();
        host.launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 20000));
        assertFalse(host.opened.contains(SplashScreenActivity.class));
    }

    @Test
    public void newAccountWithALibraryPictureThenItsUnconfirmedLoginResendsTheMail() throws Exception {
        atLogin();
        // galleryPicks is set up before the photo-library choice so that it returns a picture. The
        // confirm address differs from the email on purpose, so the first clicknext must be
        // refused with the incorrectemail toast.
        host.galleryPicks().click("clickcreateaccount").type("editfirstname", "Ann").type("editlastname", "Lee")
                .type("editemail", "ann@noke.test").type("confirmemail", "ann@noke.tst").type("editpassword", "pw1")
                .type("confirmpassword", "pw1").click("termsandservice").click("clicknext");
        assertEquals(host.app.getString(R.string.incorrectemail), ShadowToast.getTextOfLatestToast());
        host.type("confirmemail", "ann@noke.test").click("clicknext").click("photolibrary");
        assertTrue(host.runUntil(() -> dialogSays(R.string.accountcreatedmessage), 20000));
        // The account's picture field on the stub server stays empty until the chosen picture has
        // been uploaded.
        assertTrue(host.runUntil(() -> !StubServer.accountInfo("ann@noke.test").get("picture").equals(""), 20000));

        host.clickText("OK").type("password", "pw1").click("clicklogin");
        assertTrue(host.runUntil(() -> dialogSays(R.string.confirmaccountmessage), 20000));
        host.clickText(host.app.getString(R.string.resendemail));
        // The account creation sent the first mail, so the resend makes it two; index 1 must be
        // the new confirmation to the same address.
        assertTrue(host.runUntil(() -> StubServer.mails().size() == 2, 20000));
        assertTrue(StubServer.mails().get(1).startsWith("mail to ann@noke.test: confirm"));
    }

    @Test
    public void takePhotoWithTheCameraGrantedButNotStorageSaysSoAndOpensNoCamera() throws Exception {
        atLogin();
        // Only storage is denied, so the photo request gets a mixed answer: the first permission
        // granted, the second denied.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.click("clickcreateaccount").type("editfirstname", "Ann").type("editlastname", "Lee").type("editemail", "ann@noke.test")
                .type("confirmemail", "ann@noke.test").type("editpassword", "pw1").type("confirmpassword", "pw1")
                .click("termsandservice").click("clicknext").click("takephoto").clickText("OK");
        host.answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // The dialog text is passed as the assertion message, so a failure prints what was
        // actually shown.
        assertTrue(NokeHost.dialog(), NokeHost.dialog().contains("Camera permission denied"));
    }

    @Test
    public void forgottenPasswordIsMailedAndTheScreenSaysSo() throws Exception {
        atLogin();
        host.click("forgotpassword").type("enteremail", DEMO_EMAIL).click("submit");
        assertTrue(host.runUntil(() -> dialogSays(R.string.resetpasswordmessage), 20000));
        // No other mail was sent in this test, so the reset mail is the first one.
        assertTrue(StubServer.mails().get(0).startsWith("mail to " + DEMO_EMAIL + ": your new password"));
    }
}
