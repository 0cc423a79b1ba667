package com.htc.socialnetwork.provider.task;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Mirrors the friend invitations of one account row (mUid) into the invite table. It inserts new
 * invitations and closes as accepted, with accept_time, the waiting ones that the server no
 * longer lists.
 */
public class FriendInviteSyncTask extends SyncTask {

    private static final String LOG_TAG = "SocialNetwork-FriendInviteSyncTask";

    private String mUid;
    private User mUser;

    public FriendInviteSyncTask(Context context, SocialNetworkClient client, String uid, User user) throws SocialNetworkException {
        super(context, client);

        mUid = uid;
        mUser = user;
    }

    @Override
    protected boolean doSync() {

        try
        {
            // One timestamp is shared by every request_time and accept_time written in this run.
            long now = System.currentTimeMillis();
            // key(from user id), value(from user name)
            HashMap<String, String> aliveFriendInvitesInDB = mDataHelper.getFriendInvites(mUid, null);
            HashMap<String, String> friendInvitesFromServer = new HashMap<String, String>();
            HashMap<String, String> friendInvites = new HashMap<String, String>();

            // Fills the map from the service. Services without invitations raise code 2009, which
            // is handled below.
            mUser.getFriendInvites(friendInvites);

            if (friendInvites != null) {
                Iterator<String> i = friendInvites.keySet().iterator();
                while(i.hasNext()) {
                    String from_user_id = i.next();
                    String from_user_name = friendInvites.get(from_user_id);
                    Log.d(LOG_TAG, "friend invite from user id: " + from_user_id + " , name: " + from_user_name);
                    // insert to friend invitation table:
                    ContentValues tmp = new ContentValues();
                    tmp.put("uid", mUid);
                    tmp.put("from_user_id", from_user_id);
                    tmp.put("from_user_name", from_user_name);
                    // add request_time for new invitations
                    if (!aliveFriendInvitesInDB.containsKey(from_user_id)) {
                        // Invitations already in the database are not inserted again, so they keep
                        // their first request_time.
                        tmp.put("request_time", now);
                        ContentProviderOperation.Builder b = mDataHelper.getInsertFriendInviteOperation(tmp);
                        if(b != null) {
                            operationList.add(b.build());

                            checkShouldapplyBatch(false);
                        }
                    }
                    // Every server invitation is recorded, new or not, so the check below sees
                    // only those that disappeared.
                    friendInvitesFromServer.put(from_user_id, from_user_name);
                } // end of while
            } // end of if

            // update waiting friend invitations which are no longer on server
            HashMap<String, String> pendingFriendInvitesInDB = mDataHelper.getFriendInvites(mUid, "W");
            // Only invitations with status "W" are compared. A vanished one is closed as accepted
            // with accept_time, so a later sync leaves that time as it is.
            for (String from_user_id_InDB : pendingFriendInvitesInDB.keySet()) {
                if (!friendInvitesFromServer.containsKey(from_user_id_InDB)) {
                    // already handled on the server, record accept_time
                    ContentValues tmp = new ContentValues();
                    tmp.put("uid", mUid);
                    tmp.put("from_user_id", from_user_id_InDB);
                    tmp.put("from_user_name", pendingFriendInvitesInDB.get(from_user_id_InDB));
                    tmp.put("accept_time", now);
                    tmp.put("status", "A");
                    ContentProviderOperation.Builder b = mDataHelper.getUpdateFriendInviteOperation(tmp);
                    if(b != null) {
                        operationList.add(b.build());

                        checkShouldapplyBatch(false);
                    }
                } 
            } // end of for(pending friendinvites in local device)

            checkShouldapplyBatch(true);
    
            // Reached only if every step succeeded. The handlers below clear the flag only for
            // code 2009.
            mRetryFail = false;
        } catch (SocialNetworkException e) {
            // Code 2009 counts as success, so no retry is requested.
            if(e.getErrorCode() == 2009) {
                Log.d(LOG_TAG, "getFriendInvites not supported by " + mClient.getServiceName());
                mRetryFail = false;
            }
            else if(e.getErrorCode() == 2020) {
                mSyncManager.cancelAll();
            } else {
                Log.e(LOG_TAG, e.toString());
            }
        } catch (AuthenticationException e) {
            try {
                mClient.getDataHelper().removeActiveAccount();
                mClient.Logout();
            } catch (SocialNetworkException e1) { }

            Log.d(LOG_TAG,"User logout while sync with server or session token expired. Please login again.");
        }
        finally {

            mUid = null;
            mUser = null;
        }

        return !mRetryFail;
    }
}
