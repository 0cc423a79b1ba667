/*
 * Stands in for the host around the provider under test. It writes the service's server answer,
 * inserts a logged-in user with its Android account, delivers broadcasts to manifest receivers and
 * runs the services they start, since Robolectric only records service starts. Checks on outgoing
 * broadcasts rest on marks: mark returns how many broadcasts were sent so far, and sent and await
 * look only past it. Each helper works on the one application from RuntimeEnvironment, so a test's
 * steps share its provider, settings and accounts.
 */
package com.htc.socialnetwork.provider;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
        // Reads the private static field by reflection and clears the map in place, so the class
        // keeps using the same map object.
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
        // Looks up the service's _id by name; get(0) throws if there is no such service row.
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
        // The account type is com.htc.socialnetwork. plus the service name, and the name is always
        // me, the same as user_name in the row.
        AccountManager.get(app()).addAccountExplicitly(new Account("me", "com.htc.socialnetwork." + service), null, null);
        // The provider's answer URI ends in the new row's _id.
        return row.getLastPathSegment();
    }

    /** The values of column in the rows of path that match where, in _id order. */
    static List<String> rows(String path, String column, String where) {
        List<String> values = new ArrayList<String>();
        // Reads every value as a string, whatever the column type; the cursor is closed once all
        // rows are read.
        Cursor c = app().getContentResolver().query(uri(path), new String[] { column }, where, null, "_id");
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /** Delivers the broadcast to each manifest receiver of its action (or only to the one named), each with its own copy as the system gives it. */
    static void deliver(Intent intent, Class<?>... only) {
        try {
            for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
                Class<?> cls = Class.forName(r.activityInfo.name);
                // Only the first class in only is compared, and an empty only delivers to every
                // matching receiver.
                if (only.length == 0 || only[0] == cls) {
                    ((BroadcastReceiver) cls.newInstance()).onReceive(app(), new Intent(intent));
                }
            }
        } catch (ReflectiveOperationException e) {
            // A receiver that cannot be loaded or built fails the test, not just the delivery.
            throw new AssertionError(e);
        }
    }

    /** Delivers the broadcast, then starts each service that the receivers started. */
    static List<Service> send(Intent intent, Class<?>... only) throws ClassNotFoundException {
        deliver(intent, only);
        List<Service> services = new ArrayList<Service>();
        Intent started;
        // Drains the recorded starts. Each service is built, created and started with flags 0 and
        // start id 1, so services started while this runs are picked up too.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(cls, started).create().startCommand(0, 1).get());
        }
        return services;
    }

    /** Waits until each IntentService among the services has handled its intent. */
    static void awaitHandled(List<Service> services) throws InterruptedException {
        for (Service service : services) {
            // Services that are not IntentServices are passed over at once. Otherwise it polls
            // every 10 ms until stopSelf has recorded an id, and fails after 500 tries (about 5
            // s).
            for (int i = 0; service instanceof IntentService && shadowOf(service).getStopSelfId() == 0; i++) {
                if (i == 500) {
                    throw new AssertionError(service + " not done");
                }
                Thread.sleep(10);
            }
        }
    }

    /** Sends the broadcast to the receivers that the app registered while it runs. */
    static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        // Runs the main looper until idle, so the receivers registered at runtime get the
        // broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int mark() {
        // Broadcasts are only recorded, never removed, so the count works as a position in the
        // list for sent and await.
        return shadowOf(app()).getBroadcastIntents().size();
    }

    /** The broadcasts of action sent after mark. */
    static List<Intent> sent(int mark, String action) {
        // Idles first, so broadcasts still queued on the main looper are counted; a mark larger
        // than the list makes subList throw.
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the list before taking subList, so broadcasts recorded during the loop cannot
        // disturb the view.
        List<Intent> sent = new ArrayList<Intent>(shadowOf(app()).getBroadcastIntents());
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : sent.subList(mark, sent.size())) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    /** The first broadcast of action sent after mark whose extra key is value, or null in time. */
    static Intent await(int mark, String action, String key, Object value, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while checks at least once, so a wait of 0 ms makes a single check and then
        // returns null; otherwise it re-checks every 20 ms until the time runs out.
        do {
            for (Intent i : sent(mark, action)) {
                // A null key matches the first broadcast of the action; otherwise the extra must
                // equal value, so boxed types must match (the Integer 0x40 matches an int extra).
                if (key == null || value.equals(i.getExtras().get(key))) {
                    return i;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Syncs nothing once through SocialNetworkReceiver to make the service's manager, pauses the
     * background work, then starts a sync of type, which is held in its first sub-task until
     * release; returns the mark before it.
     */
    static int hold(String service, int type) throws Exception {
        Intent sync = new Intent("com.htc.socialnetwork.action.SYNC_NOW").putExtra("SYNC_SERVICE", service).putExtra("SYNC_TYPE", 0);
        // This mark covers only the first sync's finish, and it is replaced after the stop, so the
        // caller's mark never sees that finish.
        int mark = mark();
        send(sync, SocialNetworkReceiver.class);
        // Waits up to 20 s for the type-0 finish, which shows that the manager exists and is idle
        // before the work is paused.
        if (await(mark, "com.htc.socialnetwork.action.SYNC_FINISH", "SYNC_TYPE", 0, 20000) == null) {
            throw new AssertionError("no first sync");
        }
        broadcast("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP");
        mark = mark();
        // putExtra overwrites SYNC_TYPE on the same intent, so the second sync differs from the
        // first only in its type.
        send(sync.putExtra("SYNC_TYPE", type), SocialNetworkReceiver.class);
        // Polls every 10 ms, up to 500 times, until the manager reports the new type as running,
        // so the caller acts only on a sync that has already started.
        for (int i = 0; !SocialNetworkSyncManager.getSyncManager(service).isSyncRunning(type); i++) {
            if (i == 500) {
                throw new AssertionError("sync not started");
            }
            Thread.sleep(10);
        }
        return mark;
    }

    static void release() {
        // Sends the background go that lifts the stop set in hold.
        broadcast("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO");
    }
}
