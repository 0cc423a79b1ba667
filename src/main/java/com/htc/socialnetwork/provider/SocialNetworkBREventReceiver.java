/*
 * Hands the backup-restore base receiver the class name of the agent service it should run.
 */
package com.htc.socialnetwork.provider;

import com.htc.util.backup.BackupRestoreReceiver;

public class SocialNetworkBREventReceiver extends BackupRestoreReceiver{

    @Override
    protected String getServiceClassName() {
        return SocialNetworkBRAgentService.class.getName();
    }

}
