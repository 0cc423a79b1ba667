/*
 * Drives the provider's broadcast handling end to end under Robolectric. Each test fakes the
 * host's broadcasts through Harness and then checks rows, a system setting or the broadcasts sent
 * back. setUp clears the sync managers left by earlier tests, logs user 100 into facebook, and
 * serves one friend invite, one group invite and an inbox count of 2. The sync tests park a sync
 * with Harness.hold, act while it waits (query, logout, pause), then let it go with
 * Harness.release. The boot tests seed the last-no-connection time and count the active accounts
 * after boot.
 */
package com.htc.socialnetwork.provider;

import static com.htc.socialnetwork.provider.Harness.app;
import static com.htc.socialnetwork.provider.Harness.rows;
import static com.htc.socialnetwork.provider.SyncTest.ANN;
import static com.htc.socialnetwork.provider.SyncTest.SYNC_FINISH;
import static com.htc.socialnetwork.provider.SyncTest.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.htc.socialnetwork.provider.task.SocialNetworkSyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
    /**
     * Settings.System key holding the time the connection was last lost, as a decimal string; the
     * connectivity test shows that Long.MAX_VALUE is stored while connected.
     */
    static final String LAST_NO_CONNECTION = "SOCIAL_NETWORK_LAST_NO_CONNECTION_TIME";
    /**
     * 86,400,000 ms; being a long keeps 30 * DAY, which is 2,592,000,000, from overflowing int.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void setUp() throws Exception {
        // Must run first, because a manager held or cancelled by an earlier test would otherwise
        // still sit in the static map and answer this test.
        Harness.resetSyncManagers();
        Harness.login("facebook", "100");
        Harness.serve("facebook", users(ANN + ",\"friend_invites\":[{\"from_user_id\":\"103\",\"from_user_name\":\"Bob\"}],"
                + "\"groups\":[],\"group_invites\":[{\"group_id\":\"g2\",\"group_name\":\"Hikers\"}],\"msg_updates\":[{\"type\":\"inbox\",\"count\":2}]"));
    }

    /** The results of both update services to a query. */
    private static List<Boolean> query(String service, int type) throws Exception {
        // The mark is taken before sending, so answers left over from an earlier query are not
        // counted.
        int mark = Harness.mark();
        Harness.send(new Intent("com.htc.socialnetwork.action.QUERY_UPDATE").putExtra("SYNC_SERVICE", service)
                .putExtra("SYNC_TYPE", type).putExtra("SYNC_USER", "100"));
        List<Intent> results;
        // Polls every 10 ms, up to 500 times (about 5 s), for two answers; if fewer arrive, the
        // shorter list makes the caller's comparison fail.
        for (int i = 0; (results = Harness.sent(mark, "com.htc.socialnetwork.action.QUERY_UPDATE_RESULT")).size() < 2 && i < 500; i++) {
            Thread.sleep(10);
        }
        List<Boolean> running = new ArrayList<Boolean>();
        for (Intent i : results) {
            // Every answer must echo back the service, type and user that were queried.
            assertEquals(service, i.getStringExtra("SYNC_SERVICE"));
            assertEquals(type, i.getIntExtra("SYNC_TYPE", -1));
            assertEquals("100", i.getStringExtra("SYNC_USER"));
            running.add(i.getBooleanExtra("SYNC_RESULT", false));
        }
        return running;
    }

    @Test
    public void queryUpdateTellsWhetherTheSyncRuns() throws Exception {
        // The 0x40 sync is parked in its first sub-task, so it counts as running while the queries
        // are made.
        int mark = Harness.hold("facebook", 0x40);
        assertEquals(Arrays.asList(true, true), query("facebook", 0x40));
        // No flickr sync was started, so both answers for flickr are false.
        assertEquals(Arrays.asList(false, false), query("flickr", 0x40));
        Harness.release();
        // After release, waits up to 15 s for the 0x40 finish; from then on the sync no longer
        // counts as running.
        assertNotNull(Harness.await(mark, SYNC_FINISH, "SYNC_TYPE", 0x40, 15000));
        assertEquals(Arrays.asList(false, false), query("facebook", 0x40));
    }

    @Test
    public void logoutCancelsTheSubTasksStillQueued() throws Exception {
        // The loop waits until the first sub-task has written the friend invite, so the logout
        // lands between sub-tasks.
        int mark = Harness.hold("facebook", 0x70);
        while (rows("friend_invites", "_id", null).isEmpty()) {
            Thread.sleep(10);
        }
        Harness.send(new Intent("com.htc.socialnetwork.action.ACTION_LOGOUT").putExtra("LOGOUT_SERVICE", "facebook"));
        // Polls up to about 5 s for the facebook manager to switch to cancel-all before the held
        // sync is let go.
        for (int i = 0; !SocialNetworkSyncManager.getSyncManager("facebook").isCancelAll(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        Harness.release();
        // The sync reports SYNC_FAIL. The friend invite written before the logout stays, while the
        // group invite and message update, whose sub-tasks were still queued, are never written.
        assertEquals("SYNC_FAIL", Harness.await(mark, SYNC_FINISH, "SYNC_TYPE", 0x70, 15000).getStringExtra("SYNC_RESULT"));
        assertEquals(1, rows("friend_invites", "_id", null).size());
        assertEquals(Collections.emptyList(), rows("group_invites", "_id", null));
        assertEquals(Collections.emptyList(), rows("msg_updates", "_id", null));
    }

    @Test
    public void logoutCancelsTheSyncsStillQueued() throws Exception {
        int mark = Harness.hold("facebook", 0x40);
        // Queues a 0x10 sync behind the held 0x40 one; the logout must cancel it before it writes
        // anything, so no friend invite row appears.
        Harness.send(new Intent("com.htc.socialnetwork.action.SYNC_NOW").putExtra("SYNC_SERVICE", "facebook").putExtra("SYNC_TYPE", 0x10),
                SocialNetworkReceiver.class);
        Harness.send(new Intent("com.htc.socialnetwork.action.ACTION_LOGOUT").putExtra("LOGOUT_SERVICE", "facebook"));
        for (int i = 0; !SocialNetworkSyncManager.getSyncManager("facebook").isCancelAll(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        Harness.release();
        assertEquals("SYNC_FAIL", Harness.await(mark, SYNC_FINISH, "SYNC_TYPE", 0x10, 15000).getStringExtra("SYNC_RESULT"));
        assertEquals(Collections.emptyList(), rows("friend_invites", "_id", null));
    }

    @Test
    public void backgroundStopHoldsTheSubTasksUntilGo() throws Exception {
        int mark = Harness.hold("facebook", 0x60);
        // After a 1 s wait there is still no finish (await with 0 ms checks once) and no message
        // update, so the background stop from hold really holds the sub-tasks.
        Thread.sleep(1000);
        assertNull(Harness.await(mark, SYNC_FINISH, null, null, 0));
        assertEquals(Collections.emptyList(), rows("msg_updates", "_id", null));
        Harness.release();
        assertEquals("SYNC_SUCCESS", Harness.await(mark, SYNC_FINISH, "SYNC_TYPE", 0x60, 15000).getStringExtra("SYNC_RESULT"));
        assertEquals(1, rows("msg_updates", "_id", null).size());
    }

    @Test
    public void socialPauseHoldsTheSubTasksUntilSocialGo() throws Exception {
        int mark = Harness.hold("facebook", 0x60);
        // Harness.broadcast reaches only receivers registered at runtime, so the pause is sent
        // only once the app listens for it; a pause sent earlier would be lost.
        while (!shadowOf(app()).hasReceiverForIntent(new Intent("com.htc.content.Intent.ACTION_SOCIAL_PAUSE"))) {
            Thread.sleep(10);
        }
        // The background go lifts the stop set by hold, leaving the social pause as the only thing
        // holding the sync; nothing may finish within 11 s.
        Harness.broadcast("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO");
        Harness.broadcast("com.htc.content.Intent.ACTION_SOCIAL_PAUSE");
        assertNull(Harness.await(mark, SYNC_FINISH, null, null, 11000));
        Harness.broadcast("com.htc.content.Intent.ACTION_SOCIAL_GO");
        assertEquals("SYNC_SUCCESS", Harness.await(mark, SYNC_FINISH, "SYNC_TYPE", 0x60, 15000).getStringExtra("SYNC_RESULT"));
    }

    @Test
    public void accountsChangedDropsTheHashesOfServicesWithoutAccount() throws Exception {
        // Seeds a hash row for user 101 under each service's account type, then removes the
        // facebook account and adds the flickr one, so that only flickr has an account when the
        // change arrives.
        for (String service : new String[] { "facebook", "flickr" }) {
            ContentValues v = new ContentValues();
            v.put("user_id", "101");
            v.put("account_type", "com.htc.socialnetwork." + service);
            v.put("account_name", "me");
            v.put("user_hash", 1);
            app().getContentResolver().insert(Harness.uri("user_hashs"), v);
        }
        AccountManager.get(app()).removeAccountExplicitly(new Account("me", "com.htc.socialnetwork.facebook"));
        AccountManager.get(app()).addAccountExplicitly(new Account("me", "com.htc.socialnetwork.flickr"), null, null);
        Harness.awaitHandled(Harness.send(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED")));
        assertEquals(Arrays.asList("com.htc.socialnetwork.flickr"), rows("user_hashs", "account_type", null));
    }

    @Test
    public void connectivityChangeRecordsWhenTheConnectionWentAway() throws Exception {
        // Starts connected: the handler stores Long.MAX_VALUE. After the same NetworkInfo is
        // switched to disconnected, the stored time must lie between the moment before the send
        // and now.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Harness.awaitHandled(Harness.send(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", info)));
        assertEquals(String.valueOf(Long.MAX_VALUE), Settings.System.getString(app().getContentResolver(), LAST_NO_CONNECTION));
        long before = System.currentTimeMillis();
        shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        Harness.awaitHandled(Harness.send(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", info)));
        long time = Long.parseLong(Settings.System.getString(app().getContentResolver(), LAST_NO_CONNECTION));
        assertEquals(true, time >= before && time <= System.currentTimeMillis());
    }

    /**
     * Seeds the setting, delivers boot completed and waits for the services it starts, then
     * reports whether the single active user row from setUp survived.
     */
    private static boolean bootKeepsTheAccount(long lastNoConnection) throws Exception {
        Settings.System.putString(app().getContentResolver(), LAST_NO_CONNECTION, String.valueOf(lastNoConnection));
        Harness.awaitHandled(Harness.send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        return rows("users", "_id", "active_account='Y'").size() == 1;
    }

    @Test
    public void bootKeepsAnAccountOfflineUnderThirtyDaysOrConnected() throws Exception {
        // Long.MAX_VALUE means never offline, and 29 days offline is still kept; with the removal
        // at 30 days plus 1 s below, the cut-off lies between these two times.
        assertEquals(true, bootKeepsTheAccount(Long.MAX_VALUE));
        assertEquals(true, bootKeepsTheAccount(System.currentTimeMillis() - 29 * DAY));
    }

    @Test
    public void bootRemovesAnAccountOfflineThirtyDays() throws Exception {
        assertEquals(false, bootKeepsTheAccount(System.currentTimeMillis() - 30 * DAY - 1000));
    }

    @Test
    public void bootUnderPropCleanRemovesAnAccountOfflineTenMinutes() throws Exception {
        // With PROP_CLEAN set to "true" the limit shrinks to minutes: 9 minutes offline keeps the
        // account and 11 minutes removes it.
        ShadowSystemProperties.override("PROP_CLEAN", "true");
        assertEquals(true, bootKeepsTheAccount(System.currentTimeMillis() - 9 * 60000));
        assertEquals(false, bootKeepsTheAccount(System.currentTimeMillis() - 11 * 60000));
    }

    @Test
    public void otherActionsStartTheUpdateServiceWithTheirCommand() {
        // Actions and commands are paired by index. deliver starts no services itself, so the next
        // recorded start is the one the receiver made, and it must carry the same action and the
        // matching command.
        String[] actions = { "com.htc.socialnetwork.action.CHECK_NETWORK", "android.intent.action.AIRPLANE_MODE",
                "android.intent.action.TIME_SET", "com.htc.socialnetwork.action.CLEAR_USER" };
        int[] commands = { Constants.COMMAND_CHECKNET, Constants.COMMAND_AIRPLANE, Constants.COMMAND_TIMECHANGED, Constants.COMMAND_CLEAR_USER };
        for (int i = 0; i < actions.length; i++) {
            Harness.deliver(new Intent(actions[i]), SocialNetworkReceiver.class);
            Intent started = shadowOf(app()).getNextStartedService();
            assertEquals(SocialNetworkUpdateService.class.getName(), started.getComponent().getClassName());
            assertEquals(actions[i], started.getAction());
            assertEquals(commands[i], started.getIntExtra(Constants.EXTRA_COMMAND, -1));
        }
    }
}
