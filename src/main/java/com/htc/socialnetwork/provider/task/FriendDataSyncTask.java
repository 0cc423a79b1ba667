/*
 * Writes one account's friends into the social network store, and optionally into contacts and
 * photo-update rows. The constructor takes either ready User objects or bare ids, and the setters
 * choose the optional passes before doSync runs. doSync then fetches users by id if needed. For
 * each user it updates the row found through mUidPairs or queues an insert, and may queue status
 * or profile events through syncProfileUpdate. It then hands all users to mWriter and may queue
 * recent photos through insertUpdatedPhotos. The finally block clears the account row, id list and
 * pair map.
 */
package com.htc.socialnetwork.provider.task;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import com.htc.opensense.provider.BaseContactDbWriter;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FriendDataSyncTask extends SyncTask {

    private static final String LOG_TAG = "SocialNetwork-FriendDataSyncTask";

    private String mActiveUserRowId;
    private List<String> mUserIds;
    /**
     * Either the list given to the constructor or, when that was null, the list filled by
     * getUserByIds at the start of doSync.
     */
    List<User> mUsers;
    /**
     * Maps a server user id to the local row id of an already stored friend; a missing key makes
     * doSync insert a new row.
     */
    private Map<String, String> mUidPairs;
    /**
     * Holds the lastCheckTime passed in, not the clock; it is the value written as last_check_time
     * and as a photo's last_update_time.
     */
    private long now;
    private boolean syncUpdatedPhoto = false;
    private boolean syncProfileUpdate = false;
    private static final String PROFILE_UPDATE = "profile";
    private static final String STATUS_UPDATE = "status";
    private BaseContactDbWriter mWriter;

    /**
     * When users is non-null, its ids are copied in list order and idList is ignored; idList is
     * used only when users is null.
     */
    public FriendDataSyncTask(Context context, BaseContactDbWriter writer, SocialNetworkClient client, String auid,
            List<User> users, List<String> idList, Map<String, String> uidPairs, long lastCheckTime) throws SocialNetworkException {
        super(context, client);

        mActiveUserRowId = auid;

        mUsers = users;

        if(mUsers != null) {
            mUserIds = new ArrayList<String>();
            for(User u : mUsers) {
                mUserIds.add(u.getId());
            }
        } else if(idList != null) {
            mUserIds = idList;
        }

        mUidPairs = uidPairs;
        now = lastCheckTime;

        mWriter = writer;
    }

    public void setSyncUpdatedPhoto(boolean sync) {
        syncUpdatedPhoto = sync;
    }

    public boolean getSyncUpdatedPhoto() {
        return syncUpdatedPhoto;
    }

    public void setSyncProfileUpdate(boolean sync) {
        syncProfileUpdate = sync;
    }

    @Override
    protected boolean doSync() {

        try {
            // Reset before any work; only the exception handlers below set it to true, and the
            // method returns its negation.
            mRetryFail = false;

            long t = 0;
            long startTime = System.currentTimeMillis();
            // Only a task built from bare ids reaches the network here, so getIdsTime measures
            // that fetch and is near zero otherwise.
            if(mUsers == null) {
                mUsers = new LinkedList<User>();
                mClient.getUserByIds(mUserIds, mUsers);
            }

            Log.d("SOCIAL-TIME", "Start to get user data (net) " + this + " - " + mUserIds.size());
            t = SystemClock.uptimeMillis();
            long getIdsTime = System.currentTimeMillis() - startTime;

            Log.d(LOG_TAG, "Uids count: " + mUserIds.size() + " , User count: " + mUsers.size() + " , getIdsTime: " + getIdsTime);
            Log.d("SOCIAL-TIME", "Time used " + this + " - " + (SystemClock.uptimeMillis() - t));

            Log.d("SOCIAL-TIME", "Start to update to socialnetwork (db) " + this + " - " + mUserIds.size());

            t = SystemClock.uptimeMillis();
            for (User user : mUsers) {

                ContentValues dataValues = new ContentValues();
                String userId = user.getId();

                // full_name
                dataValues.put("full_name", (user.getFullName() == null ? "" : user.getFullName()));
                // first_name
                dataValues.put("first_name", (user.getFirstName() == null ? "" : user.getFirstName()));
                // last_name
                dataValues.put("last_name", (user.getLastName() == null ? "" : user.getLastName()));
                // current_status
                dataValues.put("status", (user.getStatus() == null ? "" : user.getStatus()));
                // current location
                dataValues.put("current_location", (user.getCurrentLocation() == null ? "" : user.getCurrentLocation()));
                // work_location
                dataValues.put("work_location", (user.getWorkLocation() == null ? "" : user.getWorkLocation()));
                // birthday
                dataValues.put("birthday", (user.getBirthday() == null ? "" : user.getBirthday()));
                
                String tmp = user.getBuddyIconURL();
                // A value that, once trimmed, does not begin with http becomes null and is stored
                // as an empty string; a kept value is stored untrimmed.
                String buddyIconUrl = (tmp == null || !tmp.trim().startsWith("http") ? null : tmp);
                tmp = user.getLargeBuddyIconURL();
                String largeBuddyIconUrl = (tmp == null || !tmp.trim().startsWith("http") ? null : tmp);
                tmp = user.getProfileUrl();
                String profileUrl = (tmp == null || !tmp.trim().startsWith("http") ? null : tmp);
                dataValues.put("large_buddy_icon", (largeBuddyIconUrl == null ? "" : largeBuddyIconUrl));
                dataValues.put("buddy_icon_url", (buddyIconUrl == null ? "" : buddyIconUrl));
                dataValues.put("profile_url", (profileUrl == null ? "" : profileUrl));

                // Each written user has icon_update_time reset to 0 on every sync, whether its row
                // is updated or inserted.
                dataValues.put("icon_update_time", 0);
                dataValues.put("status_update_time", user.getStatusUpdateTime());
                dataValues.put("profile_update_time", user.getProfileUpdateTime());

                // With profile checks on, last_check_time is left out here. syncProfileUpdate must
                // first read the previous stored value to compare against, and it queues its own
                // write of now afterwards.
                if (!syncProfileUpdate)
                    dataValues.put("last_check_time", now);

                String rowId = mUidPairs.get(userId);
                String where = "_id = " + rowId;

                // Existing rows are updated directly through mDataHelper.updateUser rather than
                // through operationList. Only new rows go through the batch.
                if (rowId != null) {
                    mDataHelper.updateUser(dataValues, where);                    
                } else {

                    dataValues.put("user_id", userId);
                    // user_name
                    dataValues.put("user_name", (user.getUserName() == null ? "" : user.getUserName()));
                    // friend of
                    dataValues.put("friend_of", mActiveUserRowId);

                    // TODO use bulk insert for better processing
                    ContentProviderOperation.Builder b = mDataHelper.getInsertFriendOperation(dataValues); 
                    // A null builder skips the whole user, so no profile check runs for it;
                    // mWriter still receives it in mUsers below.
                    if(b == null) {
                        Log.e(LOG_TAG, "Failed to insert friend");
                        continue;
                    }

                    operationList.add(b.build());

                    // The new row id is needed so syncProfileUpdate can address this user's row,
                    // so the insert is applied first when profile updates are checked.
                    checkShouldapplyBatch(syncProfileUpdate);

                    // The new row is looked up by server id plus account row, so it must already
                    // be applied for the lookup to find it.
                    rowId = mDataHelper.getUserRowId(userId, mActiveUserRowId);

                }

                Log.d(LOG_TAG, "END to writing user info: " + userId);

                // rowId is the mapped row for known users or the looked-up row for newly inserted
                // ones.
                if(syncProfileUpdate)
                    syncProfileUpdate(rowId, user);
            }

            // Called with true after the loop so operations still queued in operationList are not
            // carried into the contacts and photo steps.
            checkShouldapplyBatch(true);

            Log.d("SOCIAL-TIME", "Time used " + this + " - " + (SystemClock.uptimeMillis() - t));

            if(mWriter != null) {
                Log.d("SOCIAL-TIME", "Start to updato contacts (db) " + this + " - " + mUserIds.size());

                t = SystemClock.uptimeMillis();
                // Receives the full user list, including any user whose insert builder was null.
                mWriter.addOrUpdateContacts(mUsers);

                Log.d("SOCIAL-TIME", "Time used " + this + " - " + (SystemClock.uptimeMillis() - t));
            }

            if (syncUpdatedPhoto) {
                long startTimeMs = System.currentTimeMillis();
                long updateTime = mClient.getPhotoLastUpdateTime();
                if (updateTime <= 0) {
                    // default get latest 15 days update
                    updateTime = startTimeMs - 1296000000L;
                }

                // The result is keyed by server user id; each key is mapped to this account's
                // local row, and users with no stored row get no photo rows.
                HashMap<String,List<Photo>> photos = mClient.getUpdatePhotos(mUserIds, updateTime);
                if (photos != null) {
                    Iterator<String> i = photos.keySet().iterator();
                    while (i.hasNext()) {
                        // pair<user ID, photos>
                        String uId = i.next();
                        String rowId = mDataHelper.getUserRowId(uId, mActiveUserRowId);
                        if (rowId != null) {
                            List<Photo> photoList = photos.get(uId);
                            insertUpdatedPhotos(rowId, photoList);
                        }
                    }
                }
                long duration = System.currentTimeMillis() - startTimeMs;
                Log.d(LOG_TAG, "sync updated photo duration: " + duration);
            }

            // A second call with true, here for photo inserts queued with false by
            // insertUpdatedPhotos.
            checkShouldapplyBatch(true);

        } catch (SocialNetworkException e) {
            Log.e(LOG_TAG, e.toString(), e);

            // Error code 2020 also cancels every task through mSyncManager; any
            // SocialNetworkException marks the run as failed.
            if(e.getErrorCode() == 2020)
                mSyncManager.cancelAll();

            mRetryFail = true;
        } catch (AuthenticationException e) { 
            // An authentication failure removes the active account and logs out. A
            // SocialNetworkException raised while doing so is ignored, and the run still counts as
            // failed.
            try {
                mClient.getDataHelper().removeActiveAccount();
                mClient.Logout();
            } catch (SocialNetworkException e1) { }

            Log.d(LOG_TAG,"User logout while sync with server or session token expired. Please login again.");
            mRetryFail = true;
        }
        finally {

            // Cleared in every outcome, so calling doSync again on the same instance would have no
            // ids or pairs to work with.
            mActiveUserRowId = null;
            mUserIds = null;
            mUidPairs = null;
        }

        return !mRetryFail;
    }

    /**
     * The caller passes a local user row id, not a server id, and it is stored in the uid column.
     * A null collection only logs; each photo becomes one queued insert with url and thumbnail
     * turned to strings.
     */
    private void insertUpdatedPhotos(String userId, Collection<Photo> photos)
            throws SocialNetworkException {

        if (photos != null) {
            for (Photo p: photos) {
                ContentValues tmp = new ContentValues();
                tmp.put("uid", userId);
                tmp.put("photo_id", p.getPid());
                tmp.put("aid", p.getAlbum());
                tmp.put("title", p.getTitle() == null ? "" : p.getTitle());
                tmp.put("url", p.getUrl() == null ? "" : p.getUrl().toString());
                tmp.put("thumb_url", p.getThumbUrl() == null ? "" : p.getThumbUrl().toString());
                tmp.put("photo_update_time", p.getLastUpdateTime());
                tmp.put("last_update_time", now);
                ContentProviderOperation.Builder b = mDataHelper.getInsertPhotoUpdateOperation(tmp);
                if (b != null) {
                    operationList.add(b.build());
                    checkShouldapplyBatch(false);
                }
            }
        } else {
            Log.d(LOG_TAG, "photo is null");
        }
    }

    /**
     * Compares the stored last_check_time of row uid with the user's update times. Example: stored
     * 1000, status time 1500, profile time 900 gives one status event and no profile event. A
     * stored value of 0 or no row produces no events, yet the final update is still queued.
     */
    private void syncProfileUpdate(String uid, User user) throws SocialNetworkException {

        long lastCheckTime = 0;

        Cursor c = mDataHelper.getUserData(new String[] {"last_check_time"}, uid);
        if(c != null) {
            if(c.moveToNext())
                lastCheckTime = c.getLong(0);
            c.close();
        }
        // do not check profile update before the first sync
        if(lastCheckTime > 0) {

            if(user.getStatusUpdateTime() > lastCheckTime) {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("type", STATUS_UPDATE);
                values.put("extra", (user.getStatus() == null ? "" : user.getStatus()));
                values.put("last_check_time", now);

                ContentProviderOperation.Builder b = mDataHelper.getInsertProfileUpdateOperation(values);
                if(b != null) {
                    operationList.add(b.build());

                    checkShouldapplyBatch(false);
                }

                Log.d(LOG_TAG, user.getUserName() + " has status update");

            }

            if(user.getProfileUpdateTime() > lastCheckTime) {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("type", PROFILE_UPDATE);
                values.put("last_check_time", now);

                ContentProviderOperation.Builder b = mDataHelper.getInsertProfileUpdateOperation(values);
                if(b != null) {
                    operationList.add(b.build());

                    checkShouldapplyBatch(false);
                }

                Log.d(LOG_TAG, user.getUserName() + " has profile update");
            }

        }

        // Always queued, even on a first sync, so the next run compares against now rather than 0.
        ContentValues values = new ContentValues();
        values.put("last_check_time", now);
        String where = "_id = " + uid;

        ContentProviderOperation.Builder b = mDataHelper.getUpdateUserOperation(values, where);
        if(b != null) {
            operationList.add(b.build());

            checkShouldapplyBatch(false);
        }

        Log.d(LOG_TAG, "Finish check profile update of " + user.getUserName());
    }
}
