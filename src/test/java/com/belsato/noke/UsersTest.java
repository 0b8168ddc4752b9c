/*
 * Drives the Users tab: listing, adding and deleting friends, and sharing Gate with a friend.
 * accounts() creates three accounts before each test. Each test then puts its friendships and
 * locks on the server before usersTab launches the app with the demo login saved. pickSharing,
 * shareGate and gateShare wrap the sharing screens and read Gate's share with Sam back from the
 * server.
 */
package com.belsato.noke;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.ui.access.UserListFragment;
import com.belsato.noke.ui.activity.ChooseLockActivity;
import com.belsato.noke.ui.activity.ChooseSharingActivity;
import com.belsato.noke.ui.activity.SharingDetailsActivity;
import com.belsato.noke.ui.activity.SingleUserActivity;
import com.belsato.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Users tab: friends, and the locks shared with them. */
@RunWith(ApacheHttpRunner.class)
public class UsersTest {
    private static final String DEMO = NokeStart.DEMO_EMAIL, SAM = "sam@noke.test", KIM = "kim@noke.test", GATE = "AA:BB:CC:DD:EE:01";
    private final NokeHost host = new NokeHost(System.out);
    private String url;

    @Before
    public void accounts() throws Exception {
        url = NokeHost.server();
        StubServer.account(DEMO, NokeStart.DEMO_PASSWORD, "Demo", "User");
        StubServer.account(SAM, "sam12345", "Sam", "Lee");
        StubServer.account(KIM, "kim12345", "Kim", "Park");
    }

    /** Logs in as the demo account (saved login) and selects the Users tab; returns its list. */
    private ListView usersTab() {
        host.savedLogin(DEMO, NokeStart.DEMO_PASSWORD);
        host.phone(url).launch();
        assertTrue(host.runUntilScreen(MyLocksActivity.class, 30000));
        host.clickText("Users");
        // Page index 1 is the Users page, and its list view is what the tests read.
        return ((UserListFragment) ((MyLocksActivity) host.top()).getPageFragment(1)).getListView();
    }

    /** On ChooseSharingActivity or SharingDetailsActivity: 1 full, 3 one-time, 4 remove; then Accept. */
    private void pickSharing(int position) {
        ((Spinner) host.find("sharingspinner")).setSelection(position);
        // Gives the app time to handle the spinner selection before Accept is pressed.
        host.run(300);
        host.menu("action_accept");
    }

    private String gateShare() {
        // Null when the server holds no share of Gate with Sam.
        return StubServer.share(GATE, SAM) == null ? null : (String) StubServer.share(GATE, SAM).get("shareType");
    }

    private void shareGate(ListView shares) {
        host.click("addnewlock");
        assertTrue(host.top() instanceof ChooseLockActivity);
        host.clickText("Gate").run(300);
        assertTrue(host.top() instanceof ChooseSharingActivity);
        pickSharing(1);
        // Waits until the friend's share list starts with Gate, then checks that the server
        // recorded a full share.
        assertTrue(host.runUntil(() -> NokeHost.texts(shares).startsWith("Gate"), 30000));
        assertEquals("full", gateShare());
    }

    @Test
    public void friendsComeOnTabSelectAndPullToRefreshAndLeaveByTheContextMenu() {
        StubServer.friend(DEMO, SAM);
        ListView users = usersTab();
        // The only row is Sam, the friend set up before launch.
        assertTrue(host.runUntil(() -> NokeHost.texts(users).equals("Sam"), 30000));

        users.getChildAt(0).performLongClick();
        host.run(200);
        host.clickText("Delete");
        // Checked at once, so the row leaves the list before the server answers; the client's
        // friend cache empties afterwards.
        assertEquals("", NokeHost.texts(users));
        assertTrue(host.runUntil(() -> new NokeApiClient(host.app).getFriends().isEmpty(), 30000));

        StubServer.friend(DEMO, KIM);
        // Kim is friended only on the server after the list loaded, so Kim shows up only after the
        // pull.
        host.pull((View) users.getParent()).run(1000);
        assertTrue(host.runUntil(() -> !NokeHost.texts(users).isEmpty(), 30000));
        assertEquals("Kim", NokeHost.texts(users));

        UserListFragment closed = (UserListFragment) ((MyLocksActivity) host.top()).getPageFragment(1);
        host.close();
        StubServer.friend(DEMO, SAM);
        new NokeApiClient(host.app).fetchFriends();
        assertTrue(host.runUntil(() -> new NokeApiClient(host.app).getFriends().size() == 2, 30000));
        // fetchFriends fills the client cache with Kim and Sam, but the fragment taken before
        // close still holds one user.
        assertEquals(1, closed.users.size());       // a closed screen's list no longer follows
    }

    @Test
    public void addFriendByEmailButNotAnEmailWithoutAccount() {
        ListView users = usersTab();
        host.click("adduser");
        // Done starts out disabled.
        assertFalse(host.find("clickdone").isEnabled());
        host.type("nickname", "Nobody").type("useremail", "nobody@noke.test").click("clickdone");
        host.click("adduser").type("nickname", "Sammy").type("useremail", SAM).click("clickdone");
        assertTrue(host.runUntil(() -> !NokeHost.texts(users).isEmpty(), 30000));
        // The address without an account adds no row, so only Sammy is listed.
        assertEquals("Sammy", NokeHost.texts(users));
    }

    @Test
    public void shareALockWithAFriendRemoveAndEditItThenRemoveTheFriend() {
        StubServer.friend(DEMO, SAM);
        StubServer.lock(DEMO, GATE, "2P-2.8", "Gate");
        ListView users = usersTab();
        assertTrue(host.runUntil(() -> NokeHost.texts(users).equals("Sam"), 30000));
        host.clickText("Sam");
        assertTrue(host.top() instanceof SingleUserActivity);
        ListView shares = (ListView) host.find("list");
        assertEquals("", NokeHost.texts(shares));

        shareGate(shares);
        host.clickText("Gate");
        assertTrue(host.top() instanceof SharingDetailsActivity);
        pickSharing(4);
        // Removal must empty both the shown list and the server's record.
        assertTrue(host.runUntil(() -> NokeHost.texts(shares).isEmpty() && gateShare() == null, 30000));

        shareGate(shares);
        host.clickText("Gate");
        pickSharing(3);
        assertTrue(host.runUntil(() -> "onetime".equals(gateShare()), 30000));
        host.back().clickText("Sam");
        // After the change to one-time, Sam's screen still lists Gate when it is opened again.
        assertTrue(NokeHost.texts((ListView) host.find("list")).startsWith("Gate"));

        host.click("removeuser").clickText("Yes");
        assertTrue(host.runUntil(() -> host.top() instanceof MyLocksActivity && NokeHost.texts(users).isEmpty(), 30000));
        assertNull(gateShare());
        // Removing the friend ends on the locks screen with the Users list empty, and drops the
        // share on the server and in the client's cache.
        assertTrue(new NokeApiClient(host.app).getShares().isEmpty());
    }
}
