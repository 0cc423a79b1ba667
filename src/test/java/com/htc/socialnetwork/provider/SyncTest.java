/*
 * Drives whole syncs the way the host does. A test logs a user in through Harness, writes the
 * service's JSON with Harness.serve (read back by StandInClient), and sends SYNC_NOW with a
 * service and SYNC_TYPE. It waits for the SYNC_FINISH carrying that type, then checks provider
 * rows, recorded contacts and calendar writes, notifications and broadcasts. Harness.mark gives a
 * starting point so a later await or sent sees only broadcasts after it. setUp resets the sync
 * managers and registers fresh recording providers, so no recorded line carries over between
 * tests.
 */
package com.htc.socialnetwork.provider;

import static com.htc.socialnetwork.provider.Harness.app;
import static com.htc.socialnetwork.provider.Harness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String SYNC_FINISH = "com.htc.socialnetwork.action.SYNC_FINISH";
    /**
     * The user 100 members without braces; tests append their sections after a comma.
     */
    static final String ANN = "\"user_id\":\"100\",\"user_name\":\"ann\",\"full_name\":\"Ann Lee\"";

    static String users(String... users) {
        // Wraps each user's members in braces inside the users array: users("a", "b") gives
        // {"users":[{a},{b}]}.
        return "{\"users\":[{" + String.join("},{", users) + "}]}";
    }

    /** Asks for a sync as a phone does, through SocialUpdateReceiver, and waits for its end. */
    static Intent sync(String service, int type) throws Exception {
        // Marking before the send keeps an earlier SYNC_FINISH of the same type from being taken
        // for this one.
        int mark = Harness.mark();
        // The class argument limits delivery to SocialUpdateReceiver. SyncExample sends with no
        // class, which reaches both receivers.
        Harness.send(new Intent("com.htc.socialnetwork.action.SYNC_NOW").putExtra("SYNC_SERVICE", service)
                .putExtra("SYNC_TYPE", type), SocialUpdateReceiver.class);
        // await gives null when no matching finish arrives within the limit, and assertNotNull
        // turns that into a test failure.
        Intent finish = Harness.await(mark, SYNC_FINISH, "SYNC_TYPE", type, 20000);
        assertNotNull(finish);
        return finish;
    }

    static void assertSynced(String service, int type) throws Exception {
        assertEquals("SYNC_SUCCESS", sync(service, type).getStringExtra("SYNC_RESULT"));
    }

    RecordingProvider contacts;
    RecordingProvider calendar;

    @Before
    public void setUp() throws Exception {
        Harness.resetSyncManagers();
        contacts = RecordingProvider.register("com.android.contacts");
        calendar = RecordingProvider.register("com.android.calendar");
    }

    @Test
    public void facebookFriendsAreAddedUpdatedAndDeleted() throws Exception {
        // The returned id is the user's row id. Tests use it in users/<id> and as the friend_of
        // value of that user's friends.
        String me = Harness.login("facebook", "100");
        Harness.serve("facebook", users(ANN + ",\"friends\":[\"101\",\"102\"]",
                "\"user_id\":\"101\",\"user_name\":\"bob\"", "\"user_id\":\"102\",\"user_name\":\"cy\""));
        int mark = Harness.mark();
        assertSynced("facebook", 1);
        assertEquals("Ann Lee", rows("users/" + me, "full_name", null).get(0));
        assertEquals(Arrays.asList("101", "102"), rows("users", "user_id", "friend_of=" + me));
        // A zero wait checks that a SYNC_FINISH of type 65520 had already been sent by the time
        // the type 1 sync finished.
        assertNotNull(Harness.await(mark, SYNC_FINISH, "SYNC_TYPE", 65520, 0));
        assertEquals(1, contacts.calls("insert /raw_contacts", "sourceid=102").size());

        // The server now lists only bob as a friend, and gives him a full name. After the second
        // sync the only friend row left is bob's, with the new name.
        Harness.serve("facebook", users(ANN + ",\"friends\":[\"101\"]", "\"user_id\":\"101\",\"user_name\":\"bob\",\"full_name\":\"Bob Ray\""));
        assertSynced("facebook", 1);
        assertEquals(Arrays.asList("Bob Ray"), rows("users", "full_name", "friend_of=" + me));
    }

    @Test
    public void flickrFriendsComeWithTheirContactData() throws Exception {
        String me = Harness.login("flickr", "100");
        // User 999 has no entry in the file, so StandInClient.getUserByIds skips it, and only bob
        // is stored as a friend.
        Harness.serve("flickr", users(ANN + ",\"friends\":[\"101\",\"999\"]", "\"user_id\":\"101\",\"user_name\":\"bob\""));
        assertSynced("flickr", 1);
        assertEquals(Arrays.asList("bob"), rows("users", "user_name", "friend_of=" + me));
    }

    @Test
    public void photosUpdatedSinceTheLastPhotoSync() throws Exception {
        long now = System.currentTimeMillis();
        Harness.login("facebook", "100");
        // Ann's photo 3 is dated a minute ahead, bob's photo 1 one day back and bob's photo 2
        // twenty days back.
        Harness.serve("facebook", users(ANN + ",\"friends\":[\"101\"],\"photos\":[{\"photo_id\":\"3\",\"photo_update_time\":" + (now + 60000) + "}]",
                "\"user_id\":\"101\",\"user_name\":\"bob\",\"photos\":[{\"photo_id\":\"1\",\"photo_update_time\":" + (now - 86400000L)
                        + "},{\"photo_id\":\"2\",\"photo_update_time\":" + (now - 20 * 86400000L) + "}]"));
        assertSynced("facebook", 3);
        // The type 3 sync stores only bob's recent photo: ann's own photo and the twenty-day-old
        // one are both left out.
        assertEquals(Arrays.asList("1"), rows("photo_updates", "photo_id", null));
        assertSynced("facebook", 2);
        // The type 2 sync then adds ann's photo 3, and the earlier row stays.
        assertEquals(Arrays.asList("1", "3"), rows("photo_updates", "photo_id", null));
    }

    @Test
    public void facebookEventsOfFriendsGoToTheirContactsAndTheCalendar() throws Exception {
        // Must be put before the sync. It lets the sync find bob (sourceid 101) as raw contact 7
        // and attach his event there.
        contacts.tables.put("raw_contacts", new Object[][] { { "_id", "sourceid" }, { 7, "101" } });
        Harness.login("facebook", "100");
        // Event 56 has an empty creator; the last assertion expects the calendar never to see it.
        Harness.serve("facebook", users(ANN + ",\"friends\":[\"101\"],\"events\":[{\"event_id\":\"55\",\"name\":\"Party\",\"creator\":\"101\"},"
                + "{\"event_id\":\"56\",\"name\":\"Nobody's\",\"creator\":\"\"}]", "\"user_id\":\"101\",\"user_name\":\"bob\""));
        assertSynced("facebook", 5);
        // Exactly one data row with the htc_event_v2 type, linked to raw contact 7 and carrying
        // event id 55 in data3.
        assertEquals(1, contacts.calls("insert /data", "htc_event_v2", "raw_contact_id=7", "data3=55").size());
        assertEquals(1, calendar.calls("insert /events", "title=Party", "_sync_id=55").size());
        assertEquals(0, calendar.calls("Nobody").size());
    }

    @Test
    public void profileUpdatesNewerThanTheLastCheck() throws Exception {
        long now = System.currentTimeMillis();
        String me = Harness.login("facebook", "100");
        Harness.serve("facebook", users(ANN + ",\"status\":\"old\""));
        assertSynced("facebook", 8);
        // The first sync has no update times to compare, so nothing lands in profile_updates.
        assertEquals(Collections.emptyList(), rows("profile_updates", "type", null));
        // Both times are a minute ahead of now, so both are newer than the previous check.
        Harness.serve("facebook", users(ANN + ",\"status\":\"new\",\"status_update_time\":" + (now + 60000)
                + ",\"profile_update_time\":" + (now + 60000)));
        assertSynced("facebook", 8);
        // Expects two rows for the user, status first and then profile, and the status row carries
        // the new text in extra.
        assertEquals(Arrays.asList("status", "profile"), rows("profile_updates", "type", "uid=" + me));
        assertEquals("new", rows("profile_updates", "extra", "type='status'").get(0));
    }

    @Test
    public void friendInvitesGoneFromTheServerAreAcceptedOnce() throws Exception {
        Harness.login("facebook", "100");
        Harness.serve("facebook", users(ANN + ",\"friend_invites\":[{\"from_user_id\":\"103\",\"from_user_name\":\"Bob\"},"
                + "{\"from_user_id\":\"104\",\"from_user_name\":\"Cy\"}]"));
        assertSynced("facebook", 0x10);
        // Every invite still on the server is waiting (W).
        assertEquals(Arrays.asList("W", "W"), rows("friend_invites", "status", null));
        Harness.serve("facebook", users(ANN + ",\"friend_invites\":[{\"from_user_id\":\"103\",\"from_user_name\":\"Bob\"}]"));
        assertSynced("facebook", 0x10);
        // Invite 104 is gone from the server, so it becomes accepted (A), while 103 stays waiting.
        // Row order follows the first sync's order, 103 then 104.
        assertEquals(Arrays.asList("W", "A"), rows("friend_invites", "status", null));
        List<String> accepted = rows("friend_invites", "accept_time", "from_user_id='104'");
        assertSynced("facebook", 0x10);
        // A third sync must not accept again: the one accept time stays the same and no other row
        // gets one.
        assertEquals(accepted, rows("friend_invites", "accept_time", "accept_time IS NOT NULL"));
    }

    @Test
    public void groupInvitesGoneFromTheServerAreClosed() throws Exception {
        Harness.login("facebook", "100");
        Harness.serve("facebook", users(ANN + ",\"groups\":[],\"group_invites\":[{\"group_id\":\"g2\",\"group_name\":\"Hikers\"},"
                + "{\"group_id\":\"g3\",\"group_name\":\"Cooks\"}]"));
        assertSynced("facebook", 0x20);
        assertEquals(Arrays.asList("W", "W"), rows("group_invites", "status", null));
        Harness.serve("facebook", users(ANN + ",\"groups\":[\"g2\"],\"group_invites\":[]"));
        assertSynced("facebook", 0x20);
        // g2 now appears among the user's groups and becomes A. g3 vanished without a membership
        // and becomes R.
        assertEquals(Arrays.asList("A", "R"), rows("group_invites", "status", null));
    }

    @Test
    public void msgUpdatesAreKeptByTypeAndNotified() throws Exception {
        Harness.login("flickr", "100");
        Harness.serve("flickr", users(ANN + ",\"msg_updates\":[{\"type\":\"inbox\",\"count\":2},{\"type\":\"wall\",\"count\":3}]"));
        assertSynced("flickr", 0x40);
        Harness.serve("flickr", users(ANN + ",\"msg_updates\":[{\"type\":\"inbox\",\"count\":4}]"));
        assertSynced("flickr", 0x40);
        // The inbox row takes the new count 4. The wall row, missing from the second answer, keeps
        // its 3.
        assertEquals(Arrays.asList("4", "3"), rows("msg_updates", "count", null));
        NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The notification's number is 4, the newest inbox count, not the 7 of both kept rows.
        assertEquals(4, shadowOf(nm).getNotification(6005).number);
    }

    @Test
    public void fullSyncAlsoAsksForTheContactsSync() throws Exception {
        Harness.login("flickr", "100");
        Harness.serve("flickr", users(ANN + ",\"friends\":[]"));
        int mark = Harness.mark();
        assertSynced("flickr", 65535);
        // A null extra key in await matches any intent with that action, and the mark from before
        // the sync finds a broadcast sent during it.
        Intent contacts = Harness.await(mark, "com.htc.opensense.provider.intent.ACTION_SYNC_CONTACTS", null, null, 5000);
        assertTrue(contacts.getBooleanExtra("com.htc.opensense.provider.intent.EXTRA_RESULT", false));
        assertEquals("com.htc.socialnetwork.flickr", contacts.getStringExtra("com.htc.opensense.provider.intent.EXTRA_ACCOUNT_TYPE"));
    }

    @Test
    public void failedFriendStepFailsTheSync() throws Exception {
        Harness.login("facebook", "100");
        // ANN has no friends or msg_updates section, and StandInUser answers a request for a
        // missing section with error 2009.
        Harness.serve("facebook", users(ANN));
        assertEquals("SYNC_FAIL", sync("facebook", 0x41).getStringExtra("SYNC_RESULT"));
    }

    @Test
    public void noActiveUserFails() throws Exception {
        // No login, so the service has no active user to sync for.
        Harness.serve("facebook", users(ANN));
        assertEquals("SYNC_FAIL", sync("facebook", 1).getStringExtra("SYNC_RESULT"));
    }

    @Test
    public void noAndroidAccountFailsAndRemovesTheActiveAccount() throws Exception {
        Harness.login("flickr", "100");
        // Removes the flickr account that the test expects Harness.login to have created. The
        // failing sync must then also drop the user row.
        AccountManager.get(app()).removeAccountExplicitly(new Account("me", "com.htc.socialnetwork.flickr"));
        Harness.serve("flickr", users(ANN));
        assertEquals("SYNC_FAIL", sync("flickr", 0x40).getStringExtra("SYNC_RESULT"));
        assertEquals(Collections.emptyList(), rows("users", "_id", null));
    }

    @Test
    public void secondIdenticalRequestIsAlreadyRunning() throws Exception {
        Harness.login("facebook", "100");
        Harness.serve("facebook", users(ANN + ",\"msg_updates\":[]"));
        // hold keeps a facebook type 0x40 sync running until release. A second request of the same
        // kind must be answered ALREADY_RUNNING.
        int mark = Harness.hold("facebook", 0x40);
        assertEquals("ALREADY_RUNNING", sync("facebook", 0x40).getStringExtra("SYNC_RESULT"));
        Harness.release();
        // After release the held sync must still finish with success.
        assertNotNull(Harness.await(mark, SYNC_FINISH, "SYNC_RESULT", "SYNC_SUCCESS", 15000));
    }

    @Test
    public void bothReceiversAskingAtOnceMakeOneSyncAtATime() throws Exception {
        Harness.login("facebook", "100");
        Harness.serve("facebook", users(ANN + ",\"friend_invites\":[{\"from_user_id\":\"103\",\"from_user_name\":\"Bob\"}]"));
        int mark = Harness.mark();
        // Sent with no receiver class, so both receivers start their service for the same request.
        Harness.send(new Intent("com.htc.socialnetwork.action.SYNC_NOW").putExtra("SYNC_SERVICE", "facebook").putExtra("SYNC_TYPE", 0x10));
        for (int i = 0; Harness.sent(mark, SYNC_FINISH).size() < 2; i++) {
            // Gives up after about 1000 rounds of 20 ms.
            assertTrue(i < 1000);
            Thread.sleep(20);
        }
        for (Intent finish : Harness.sent(mark, SYNC_FINISH)) {
            // Each finish may be a success or ALREADY_RUNNING, but never a failure.
            assertTrue(finish.getStringExtra("SYNC_RESULT"), !"SYNC_FAIL".equals(finish.getStringExtra("SYNC_RESULT")));
        }
    }

    @Test
    public void updateServiceStopsItselfAfterEachSync() throws Exception {
        Harness.login("facebook", "100");
        Harness.serve("facebook", users(ANN));
        for (int i = 0; i < 2; i++) {
            int mark = Harness.mark();
            // send returns the services the request started; the test takes the one
            // SocialNetworkReceiver started.
            Service service = Harness.send(new Intent("com.htc.socialnetwork.action.SYNC_NOW").putExtra("SYNC_SERVICE", "facebook")
                    .putExtra("SYNC_TYPE", 0), SocialNetworkReceiver.class).get(0);
            assertNotNull(Harness.await(mark, SYNC_FINISH, "SYNC_RESULT", "SYNC_SUCCESS", 5000));
            // Waits until the service has called stopSelf. The second round shows a new request is
            // served after that stop.
            for (int wait = 0; !shadowOf(service).isStoppedBySelf(); wait++) {
                assertTrue(wait < 500);
                Thread.sleep(10);
            }
        }
    }
}
