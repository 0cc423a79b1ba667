/*
 * Tests the app's content provider through the resolver under Robolectric. Harness supplies the
 * application, the URI of each table and rows(table, column, where), which the assertions use as
 * one column read as strings in row order. The tests cover the seeded services, writes on table
 * and row URIs, MIME types and refusal of unknown paths. They also cover joins named by path, raw
 * SELECTs sent URL-encoded in the URI, and the upgrade of a hand-built version 13 database file.
 */
package com.htc.socialnetwork.provider;

import static com.htc.socialnetwork.provider.Harness.app;
import static com.htc.socialnetwork.provider.Harness.rows;
import static com.htc.socialnetwork.provider.Harness.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;

import com.htc.socialnetwork.SocialNetworkDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkProviderTest {

    /**
     * All rows built here share sid 1 and count 1. The later update on "count=?" and delete on
     * "sid=?" count on that.
     */
    private static ContentValues msg(String type) {
        ContentValues v = new ContentValues();
        v.put("sid", 1);
        v.put("uid", 7);
        v.put("type", type);
        v.put("count", 1);
        return v;
    }

    @Test
    public void newDatabaseHoldsTheServicesOfInitValues() {
        // A new database already holds facebook then flickr, and both name StandInClient. That is
        // why the sync tests can serve their data from JSON files.
        assertEquals(Arrays.asList("facebook", "flickr"), rows("services", "service_name", null));
        assertEquals(Arrays.asList("com.htc.socialnetwork.standin.StandInClient", "com.htc.socialnetwork.standin.StandInClient"),
                rows("services", "service_class", null));
    }

    @Test
    public void insertQueryUpdateDeleteOnTableAndRow() {
        ContentResolver r = app().getContentResolver();
        Uri row = r.insert(uri("msg_updates"), msg("inbox"));
        // The returned row URI is the table URI plus "/" and the new id, so cutting at the last
        // slash gives the table URI back.
        assertEquals(uri("msg_updates").toString(), row.toString().substring(0, row.toString().lastIndexOf('/')));
        assertEquals(2, r.bulkInsert(uri("msg_updates"), new ContentValues[] { msg("wall"), msg("notes") }));

        ContentValues count = new ContentValues();
        count.put("count", 5);
        // An update on a row URI touches only that row, so 1 comes back even though the selection
        // is null.
        assertEquals(1, r.update(row, count, null, null));
        Cursor c = r.query(row, new String[] { "type", "count" }, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals("inbox", c.getString(0));
        assertEquals(5, c.getInt(1));
        c.close();
        // The inbox row now has count 5, so only the two bulk-inserted rows still match count=1,
        // and 2 comes back.
        assertEquals(2, r.update(uri("msg_updates"), count, "count=?", new String[] { "1" }));

        // A row URI and a selection are combined: the inbox row is not of type wall, so nothing is
        // deleted.
        assertEquals(0, r.delete(row, "type='wall'", null));
        assertEquals(1, r.delete(row, null, null));
        // The two rows left both have sid 1; after this the table must be empty.
        assertEquals(2, r.delete(uri("msg_updates"), "sid=?", new String[] { "1" }));
        assertEquals(0, rows("msg_updates", "_id", null).size());
    }

    @Test
    public void typesOfTableAndRow() {
        ContentResolver r = app().getContentResolver();
        // A table path maps to the dir type and a path with a row id to the item type. Both use
        // the singular "user".
        assertEquals("vnd.android.cursor.dir/vnd.socialnetwork.user", r.getType(uri("users")));
        assertEquals("vnd.android.cursor.item/vnd.socialnetwork.user", r.getType(uri("users/3")));
    }

    @Test
    public void unknownUriIsRefused() {
        ContentResolver r = app().getContentResolver();
        for (Runnable call : new Runnable[] {
                () -> r.insert(uri("nosuch"), msg("x")),
                () -> r.update(uri("nosuch"), msg("x"), null, null),
                () -> r.delete(uri("users/1/x"), null, null),
                () -> r.getType(uri("nosuch")) }) {
            // Each call must throw IllegalArgumentException. fail() throws AssertionError, which
            // this catch does not take, so a call that returns normally fails the test. users/1/x
            // shows a segment after a row id is refused.
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void joinQueryNamesTheTablesAfterTheRoot() {
        // Leaves one flickr user row with user_id u9. The path user/service names the real tables
        // user and service, and the selection joins them, so exactly one row comes back.
        Harness.login("flickr", "u9");
        Cursor c = app().getContentResolver().query(uri("user/service"), new String[] { "user_id", "service_name" },
                "user.sid=service._id", null, null);
        assertTrue(c.moveToNext());
        assertEquals("u9", c.getString(0));
        assertEquals("flickr", c.getString(1));
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void rawQueryRunsTheEncodedSql() throws Exception {
        // The SQL travels URL-encoded as the last path segment. The test expects only flickr to
        // have an _id above 1.
        Cursor c = app().getContentResolver().query(Uri.parse(SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI + "/"
                + URLEncoder.encode("SELECT service_name FROM service WHERE _id > 1", "UTF-8")), null, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals("flickr", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
        try {
            // A statement that is not a SELECT is refused with IllegalArgumentException. The check
            // below shows the DELETE never ran.
            app().getContentResolver().query(Uri.parse(SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI + "/"
                    + URLEncoder.encode("DELETE FROM service", "UTF-8")), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(Arrays.asList("facebook", "flickr"), rows("services", "service_name", null));
    }

    @Test
    public void olderDatabaseIsUpgradedWithItsLoginsKept() {
        // The old file has to exist at the provider's database path with version 13 before
        // anything in this test opens the database. The first rows() call then opens it and runs
        // the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("SocialNetwork.db"), null);
        old.execSQL("CREATE TABLE service (_id INTEGER PRIMARY KEY, service_name TEXT, service_class TEXT, api_key TEXT, secret TEXT, session_token TEXT, capability INTEGER)");
        old.execSQL("INSERT INTO service VALUES (1, 'facebook', 'com.htc.socialnetwork.standin.StandInClient', 'k', 's', 'token', 0)");
        old.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY, sid INTEGER, user_id TEXT, user_name TEXT, friend CHAR(1), friend_of INTEGER, active_account CHAR(1), profile_url TEXT, selected CHAR(1))");
        old.execSQL("INSERT INTO user VALUES (4, 1, '100', 'ann', 'N', 0, 'Y', '', 'Y')");
        old.execSQL("INSERT INTO user VALUES (5, 1, '101', 'bob', 'Y', 4, 'N', '', 'N')");
        old.execSQL("CREATE TABLE user_hash (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, account_name TEXT, account_type TEXT, user_hash INTEGER NOT NULL)");
        old.execSQL("INSERT INTO user_hash (user_id, account_name, account_type, user_hash) VALUES ('101', 'ann', 'com.htc.socialnetwork.facebook', 77)");
        old.setVersion(13);
        old.close();

        // After the upgrade facebook keeps its session token and flickr is added with no token.
        assertEquals(Arrays.asList("token", null), rows("services", "session_token", null));
        // Only the active account's row (ann, user_id 100) is kept; bob, a friend row with
        // friend_of 4, is dropped.
        assertEquals(Arrays.asList("100"), rows("users", "user_id", null));
        // The stored hash of 77 reads back as 0 after the upgrade.
        assertEquals(Arrays.asList("0"), rows("user_hashs", "user_hash", null));

        Account account = new Account("ann", "com.htc.socialnetwork.facebook");
        assertEquals(Arrays.asList(account), Arrays.asList(AccountManager.get(app()).getAccounts()));
        // The upgrade must leave the account syncable, set to sync automatically and given a
        // periodic sync of 7200 seconds (the unit ContentResolver periodic syncs use). This holds
        // for both the contacts authority and the facebook one.
        for (String authority : new String[] { "com.android.contacts", "com.htc.socialnetwork.facebook" }) {
            assertEquals(1, ContentResolver.getIsSyncable(account, authority));
            assertTrue(ContentResolver.getSyncAutomatically(account, authority));
            assertEquals(7200, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
        }
        // A default of 0 is passed, so a missing setting fails the check; both services must be
        // marked 1.
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), "upgrade_facebook", 0));
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), "upgrade_flickr", 0));
    }
}
