/*
 * Mirrors the group invitations of one account row (mUid) into the group invite table. It first
 * inserts server invitations not yet stored, with request_time. Then each stored waiting
 * invitation ("W") that the server no longer lists is closed with accept_time, as accepted ("A")
 * when the user's group list holds that group or as rejected ("R") otherwise. Error code 2009
 * counts as success, 2020 cancels all tasks, and an authentication failure logs the account out.
 */
package com.htc.socialnetwork.provider.task;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.GroupInvite;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;

import java.util.HashMap;
import java.util.List;

public class GroupInviteSyncTask extends SyncTask {

    private static final String LOG_TAG = "SocialNetwork-GroupInviteSyncTask";

    private String mUid;
    private User mUser;

    public GroupInviteSyncTask(Context context, SocialNetworkClient client, String uid, User user) throws SocialNetworkException {
        super(context, client);

        mUid = uid;
        mUser = user;
    }

    @Override
    protected boolean doSync()
    {
        try
        {
            // One timestamp serves as both request_time and accept_time for every row written in
            // this run.
            long now = System.currentTimeMillis();

            List<GroupInvite> groupInvites = mUser.getGroupInvites();

            // Passing null as status gathers stored invitations of every status. An invite already
            // closed as accepted or rejected is therefore not inserted again when the server still
            // lists it.
            HashMap<String, String> aliveGroupInvitesInDB = mDataHelper.getGroupInvites(mUid, null);
            HashMap<String, String> groupInvitesFromServer = new HashMap<String, String>();
            if (groupInvites != null) {
                for (GroupInvite groupInvite : groupInvites) {
                    String groupId = groupInvite.getGroupId();
                    String groupName = groupInvite.getGroupName();
                    Log.d(LOG_TAG, "group invite groupId: " + (groupId) + " , groupName: " + groupName);
                    // insert to group invitation table:
                    ContentValues tmp = new ContentValues();
                    tmp.put("uid", mUid);
                    tmp.put("group_id", groupId);
                    tmp.put("group_name", groupName);
                    // add request_time for new invitations
                    if (!aliveGroupInvitesInDB.containsKey(groupId)) {
                        tmp.put("request_time", now);
                        ContentProviderOperation.Builder b = mDataHelper.getInsertGroupInviteOperation(tmp);
                        if(b != null) {                            
                            operationList.add(b.build());

                            checkShouldapplyBatch(false);
                        }
                    }
                    // Every server invite is recorded, new or already stored, so the pass below
                    // sees the server's full set.
                    groupInvitesFromServer.put(groupId, groupName);
                }
            } // end of if groupInvites != null
            // update waiting group invitations which are no longer on server
            HashMap<String, String> pendingGroupInvitesInDB = mDataHelper.getGroupInvites(mUid, "W");
            // Fetched once and reused for each vanished invitation.
            List<String> groups = mUser.getGroups();
            for (String groupId: pendingGroupInvitesInDB.keySet()) {
                if (!groupInvitesFromServer.containsKey(groupId)) {
                    Log.d(LOG_TAG, "groupId: " + groupId + " is at local and not on server");
                    // already handled on the server: accepted if the user is now in the group, rejected otherwise
                    ContentValues tmp = new ContentValues();
                    tmp.put("uid", mUid);
                    tmp.put("group_id", groupId);
                    tmp.put("accept_time", now);
                    // Defaults to rejected and is replaced by "A" on a match. Example: stored
                    // waiting g1 and g2, server lists g2, groups holds g1; then g1 becomes "A" and
                    // g2 is left untouched.
                    tmp.put("status", "R");

                    if (groups != null) {
                        for (String checkGroupId : groups) {
                            Log.d(LOG_TAG, "active user groupId: " + (checkGroupId));
                            if (groupId.equals(checkGroupId)) {
                                tmp.put("status", "A");
                                break;
                            }
                        }
                    }
                    ContentProviderOperation.Builder b = mDataHelper.getUpdateGroupInviteOperation(tmp);
                    if(b != null) {

                        // A failure while building or queuing this one update is logged, and the
                        // loop moves on to the next group.
                        try {
                            operationList.add(b.build());

                            checkShouldapplyBatch(false);
                        } catch(Throwable e) {                            
                            Log.e(LOG_TAG, "Error?", e);
                        }
                    }
                } else { 
                  Log.d(LOG_TAG, "do not have a group at local which is not on server");
                }
            } // end of for(pending grouinvites in local device)

            // Called with true so the remaining queued inserts and updates are not left in
            // operationList when the task ends.
            checkShouldapplyBatch(true);

            // Reached only after both passes complete. A service that does not support group
            // invites (code 2009) also ends with mRetryFail false.
            mRetryFail = false;
        } catch (SocialNetworkException e) {
            if(e.getErrorCode() == 2009) {
                Log.d(LOG_TAG, "getGroupInvites not supported by " + mClient.getServiceName());
                mRetryFail = false;
            } else if(e.getErrorCode() == 2020)
                mSyncManager.cancelAll();
            else
                Log.e(LOG_TAG, e.toString());
        } catch (AuthenticationException e) {
            try {
                mClient.getDataHelper().removeActiveAccount();
                mClient.Logout();
            } catch (SocialNetworkException e1) { }

            Log.d(LOG_TAG,"User logout while sync with server or session token expired. Please login again.");
        }
        finally {

            // Cleared in every outcome, so the instance holds no account row or user after doSync
            // returns.
            mUid = null;
            mUser = null;
        }

        return !mRetryFail;
    }
}
