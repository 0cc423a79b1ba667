/*
 * Stand-in for the backup framework's receiver, which can't be had here: it takes the framework's
 * restore broadcast (ACTION_RESTORE with the model, the app version of the backup and the backup's
 * file) and starts the agent service that getServiceClassName names with that intent.
 */
package com.htc.util.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BackupRestoreReceiver extends BroadcastReceiver {
    public static final String ACTION_RESTORE = "com.htc.util.backup.action.RESTORE";
    public static final String EXTRA_MODEL = "model";
    public static final String EXTRA_APP_VERSION = "app_version";
    public static final String EXTRA_BACKUP_FILE = "backup_file";

    protected abstract String getServiceClassName();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getServiceClassName());
        context.startService(intent);
    }
}
