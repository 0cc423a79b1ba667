/*
 * Tells the backup-restore framework what to do with each backup entry: an entry whose name ends
 * in SocialNetwork.db overwrites the local data, and every other entry is skipped.
 */
package com.htc.socialnetwork.provider;

import com.htc.util.backup.BackupRestoreService;
import com.htc.util.backup.Version;

public class SocialNetworkBRAgentService extends BackupRestoreService {
    private final String SN_DB = "SocialNetwork.db";

    @Override
    public ActionType determineAction(String model, String appVersion, String backupName) throws Exception {
        // This is a suffix match, so a name with a leading path, such as
        // "databases/SocialNetwork.db", also matches.
        if(backupName.endsWith(SN_DB)) {
            return ActionType.OVERWRITE;
        }
        else {
            return ActionType.SKIP;
        }
    }
    
    @Override
    public void convertData(String model, String appVersion, String backupName) throws Exception {
        Version newVersion = Version.parse(mVersion);
        Version backupVersion = Version.parse(appVersion);
        if(backupName.endsWith(SN_DB)) {
            //do data migration if need
        }
    }
}
