/*
 * Stand-in for the backup framework's agent service, which can't be had here: on a restore it asks
 * determineAction what to do with the backup's file, copies it over the app's database of the same
 * name for OVERWRITE, then calls convertData. mVersion is the app's version name.
 */
package com.htc.util.backup;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class BackupRestoreService extends IntentService {
    private static final String LOG_TAG = "BackupRestoreService";

    public enum ActionType {
        OVERWRITE, SKIP
    }

    protected String mVersion;

    public BackupRestoreService() {
        super(LOG_TAG);
    }

    public abstract ActionType determineAction(String model, String appVersion, String backupName) throws Exception;

    public abstract void convertData(String model, String appVersion, String backupName) throws Exception;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String model = intent.getStringExtra(BackupRestoreReceiver.EXTRA_MODEL);
        String appVersion = intent.getStringExtra(BackupRestoreReceiver.EXTRA_APP_VERSION);
        String backupName = intent.getStringExtra(BackupRestoreReceiver.EXTRA_BACKUP_FILE);
        try {
            if (determineAction(model, appVersion, backupName) == ActionType.OVERWRITE) {
                File database = getDatabasePath(new File(backupName).getName());
                database.getParentFile().mkdirs();
                Files.copy(new File(backupName).toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
                convertData(model, appVersion, backupName);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "restore of " + backupName + " failed", e);
        }
    }
}
