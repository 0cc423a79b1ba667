package com.htc.socialnetwork.provider;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.htc.socialnetwork.provider.task.SocialNetworkSyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for the tests and the example: the server's file, the login, the
 * broadcasts and the services that Robolectric only records.
 */
final class Harness {
    static final Uri ROOT = Uri.parse("content://com.htc.socialnetwork.snprovider");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Uri uri(String path) {
        return Uri.withAppendedPath(ROOT, path);
    }

    /** Forgets the sync managers that a former test left in the sandbox's static map. */
    static void resetSyncManagers() throws Exception {
        Field map = SocialNetworkSyncManager.class.getDeclaredField("sSyncManagerMap");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(null)).clear();
    }

    /** Writes what the service's server answers. */
    static void serve(String service, String json) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), service + ".json"));
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    /** Logs in as the login would: the active user row and the Android account; returns its _id. */
    static String login(String service, String userId) {
        String sid = rows("services", "_id", "service_name='" + service + "'").get(0);
        ContentValues v = new ContentValues();
        v.put("sid", sid);
        v.put("user_id", userId);
        v.put("user_name", "me");
        v.put("friend", "N");
        v.put("friend_of", 0);
        v.put("active_account", "Y");
        v.put("profile_url", "");
        v.put("selected", "Y");
        Uri row = app().getContentResolver().insert(uri("users"), v);
        AccountManager.get(app()).addAccountExplicitly(new Account("me", "com.htc.socialnetwork." + service), null, null);
        return row.getLastPathSegment();
    }

    /** The values of column in the rows of path that match where, in _id order. */
    static List<String> rows(String path, String column, String where) {
        List<String> values = new ArrayList<String>();
        Cursor c = app().getContentResolver().query(uri(path), new String[] { column }, where, null, "_id");
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /** Sends the broadcast, lets the receivers run and starts each service they started. */
    static void send(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, started).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int mark() {
        return shadowOf(app()).getBroadcastIntents().size();
    }

    /** The first broadcast of action sent after mark whose extra key is value, or null in time. */
    static Intent await(int mark, String action, String key, Object value, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = new ArrayList<Intent>(shadowOf(app()).getBroadcastIntents());
            for (Intent i : sent.subList(mark, sent.size())) {
                if (action.equals(i.getAction()) && (key == null || value.equals(i.getExtras().get(key)))) {
                    return i;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
