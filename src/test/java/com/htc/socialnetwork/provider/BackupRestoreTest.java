/*
 * Checks, under Robolectric, what the restore broadcast does with a backup file. A file named
 * SocialNetwork.db replaces the provider's database, and any other file is neither restored nor
 * copied into the database directory. Each test writes its file into the cache directory, then
 * sends the restore intent and waits for the started services before reading rows.
 */
package com.htc.socialnetwork.provider;

import static com.htc.socialnetwork.provider.Harness.app;
import static com.htc.socialnetwork.provider.Harness.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.htc.util.backup.BackupRestoreReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Sends the restore intent with the backup's path through Harness.send, then waits until every
     * IntentService it started has handled the intent, so the rows read afterwards reflect the
     * restore.
     */
    private static void restore(File backup) throws Exception {
        Harness.awaitHandled(Harness.send(new Intent(BackupRestoreReceiver.ACTION_RESTORE)
                .putExtra(BackupRestoreReceiver.EXTRA_MODEL, "phone")
                .putExtra(BackupRestoreReceiver.EXTRA_APP_VERSION, "1.0")
                .putExtra(BackupRestoreReceiver.EXTRA_BACKUP_FILE, backup.getPath())));
    }

    @Test
    public void databaseBackupOverwritesTheDatabase() throws Exception {
        File backup = new File(app().getCacheDir(), "SocialNetwork.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null);
        db.execSQL("CREATE TABLE service (_id INTEGER PRIMARY KEY, service_name TEXT, service_class TEXT, api_key TEXT, secret TEXT, session_token TEXT, capability INTEGER)");
        db.execSQL("INSERT INTO service VALUES (1, 'facebook', 'com.htc.socialnetwork.standin.StandInClient', '', '', 'restored', 0)");
        // The restored file carries its own schema version, written before close so the provider
        // reads it from the file.
        db.setVersion(14);
        db.close();
        restore(backup);
        // Only the token from the backup shows up, so the file's single service row replaced the
        // services that were there before.
        assertEquals(Arrays.asList("restored"), rows("services", "session_token", null));
    }

    @Test
    public void otherEntryIsSkipped() throws Exception {
        File other = new File(app().getCacheDir(), "settings.xml");
        FileOutputStream out = new FileOutputStream(other);
        out.write("<settings/>".getBytes("UTF-8"));
        out.close();
        restore(other);
        // The two services the provider starts with are still there, which shows the non-database
        // file changed nothing.
        assertEquals(Arrays.asList("facebook", "flickr"), rows("services", "service_name", null));
        assertFalse(app().getDatabasePath("settings.xml").exists());
    }
}
