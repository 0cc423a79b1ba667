/*
 * Runnable demonstration of a full facebook sync that asserts nothing and only prints. It writes
 * the served JSON for three users, logs in as user 100 and registers recording providers for
 * contacts and calendar. It then broadcasts SYNC_NOW to every receiver. It waits for the two
 * finishes that carry the broadcast's type, then prints every SYNC_FINISH, dumps the synced tables
 * and prints the number of writes the host providers saw.
 */
package com.htc.socialnetwork.provider;

import static com.htc.socialnetwork.provider.Harness.app;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The example: plays only the host's part (the server's file, the login, the host's contacts and
 * calendar, the SYNC_NOW broadcast and the services it starts), then prints the synced rows.
 * Run it with: mvn -B -q test -Dtest=SyncExample
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

    @Test
    public void syncFacebook() throws Exception {
        // The times are relative to now: the event starts 86400000 ms (one day) ahead and ends
        // 90000000 ms (25 hours) ahead, and bob's photo dates from 3600000 ms (one hour) ago.
        long now = System.currentTimeMillis();
        Harness.serve("facebook", "{\"users\":["
                + "{\"user_id\":\"100\",\"user_name\":\"ann\",\"full_name\":\"Ann Lee\",\"friends\":[\"101\",\"102\"],\"groups\":[],"
                + "\"group_invites\":[{\"group_id\":\"7\",\"group_name\":\"Hikers\"}],"
                + "\"friend_invites\":[{\"from_user_id\":\"103\",\"from_user_name\":\"Dan\"}],"
                + "\"events\":[{\"event_id\":\"55\",\"name\":\"Party\",\"creator\":\"101\",\"start_time\":" + (now + 86400000L) + ",\"end_time\":" + (now + 90000000L) + ",\"members\":[\"100\"]}],"
                + "\"msg_updates\":[{\"type\":\"inbox\",\"count\":2}]},"
                + "{\"user_id\":\"101\",\"user_name\":\"bob\",\"full_name\":\"Bob Ray\",\"status\":\"hiking\",\"birthday\":\"03/07/1990\","
                + "\"photos\":[{\"photo_id\":\"1\",\"aid\":\"9\",\"title\":\"Summit\",\"photo_update_time\":" + (now - 3600000L) + "}]},"
                + "{\"user_id\":\"102\",\"user_name\":\"cy\",\"full_name\":\"Cy Oh\"}]}");
        Harness.login("facebook", "100");
        // Registered after login but before the broadcast, so every contacts and calendar write of
        // the sync is recorded.
        RecordingProvider contacts = RecordingProvider.register("com.android.contacts");
        RecordingProvider calendar = RecordingProvider.register("com.android.calendar");

        // The mark is taken before sending, so only broadcasts caused by this request are counted
        // and printed.
        int mark = Harness.mark();
        Harness.send(new Intent("com.htc.socialnetwork.action.SYNC_NOW").putExtra("SYNC_SERVICE", "facebook").putExtra("SYNC_TYPE", 65535));
        // Both receivers take SYNC_NOW and start their service: one syncs, the other is told
        // ALREADY_RUNNING (or syncs again when the first one has ended).
        while (Harness.sent(mark, "com.htc.socialnetwork.action.SYNC_FINISH").stream().filter(i -> i.getIntExtra("SYNC_TYPE", 0) == 65535).count() < 2) {
            Thread.sleep(50);
        }
        for (Intent i : Harness.sent(mark, "com.htc.socialnetwork.action.SYNC_FINISH")) {
            System.out.println("SYNC_FINISH " + i.getStringExtra("SYNC_SERVICE") + " type " + i.getIntExtra("SYNC_TYPE", 0) + ": " + i.getStringExtra("SYNC_RESULT"));
        }
        for (String table : new String[] { "users", "friend_invites", "group_invites", "msg_updates", "photo_updates" }) {
            // A null projection returns all columns, which dumpCursorToString prints row by row.
            Cursor c = app().getContentResolver().query(Harness.uri(table), null, null, null, null);
            System.out.println(table + ":\n" + DatabaseUtils.dumpCursorToString(c));
            c.close();
        }
        System.out.println("contacts writes: " + contacts.calls.size() + ", calendar writes: " + calendar.calls.size());
    }
}
