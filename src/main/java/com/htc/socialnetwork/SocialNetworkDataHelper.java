/*
 * Wraps the social network provider's tables for one service. Queries and direct writes go through
 * the ContentResolver, while the get...Operation methods return builders that callers collect and
 * run with batchInsert. Insert builders copy the caller's values and add sid, and friend inserts
 * also set their flag columns. The users row with active_account='Y' is the anchor: friends point
 * to its _id through friend_of, and removeActiveAccount deletes along that link.
 */
package com.htc.socialnetwork;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes the rows of one service (sid) through the social network provider. Every row it
 * writes carries the service's sid.
 */
public class SocialNetworkDataHelper {
    private static final String LOG_TAG = "SocialNetworkDataHelper";
    private static final String AUTHORITY = "com.htc.socialnetwork.snprovider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri RAW_QUERY_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "raw_query");

    private static final Uri USERS_URI = Uri.withAppendedPath(CONTENT_URI, "users");
    private static final Uri EVENTS_URI = Uri.withAppendedPath(CONTENT_URI, "events");
    private static final Uri EVENT_MEMBERS_URI = Uri.withAppendedPath(CONTENT_URI, "event_members");
    private static final Uri FRIEND_INVITES_URI = Uri.withAppendedPath(CONTENT_URI, "friend_invites");
    private static final Uri GROUP_INVITES_URI = Uri.withAppendedPath(CONTENT_URI, "group_invites");
    private static final Uri MSG_UPDATES_URI = Uri.withAppendedPath(CONTENT_URI, "msg_updates");
    private static final Uri PHOTO_UPDATES_URI = Uri.withAppendedPath(CONTENT_URI, "photo_updates");
    private static final Uri PROFILE_UPDATES_URI = Uri.withAppendedPath(CONTENT_URI, "profile_updates");
    private static final Uri ALBUMS_URI = Uri.withAppendedPath(CONTENT_URI, "albums");

    private final ContentResolver mResolver;
    private final String mSid;

    public SocialNetworkDataHelper(Context context, String sid) {
        mResolver = context.getContentResolver();
        mSid = sid;
    }

    /**
     * All columns of this service's active account row, empty when there is none.
     */
    public HashMap<String, String> getActiveUserData() {
        // Reads only the first matching row, and every column comes back as a string, so callers
        // parse numbers themselves.
        HashMap<String, String> data = new HashMap<String, String>();
        Cursor c = mResolver.query(USERS_URI, null, "sid=? AND active_account='Y'", new String[] { mSid }, null);
        if (c != null) {
            if (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    data.put(c.getColumnName(i), c.getString(i));
                }
            }
            c.close();
        }
        return data;
    }

    public String getActiveUserId() {
        // Null when there is no active row or its user_id is null.
        return getActiveUserData().get("user_id");
    }

    /**
     * Deletes the active account row, its friends and this service's rows that hang off it.
     */
    public boolean removeActiveAccount() {
        String rowId = getActiveUserData().get("_id");
        if (rowId == null) {
            return false;
        }
        String[] sid = new String[] { mSid };
        // The side tables are cleared for the whole service by sid, not just for rows of the
        // active account.
        for (Uri uri : new Uri[] { EVENTS_URI, EVENT_MEMBERS_URI, FRIEND_INVITES_URI, GROUP_INVITES_URI,
                MSG_UPDATES_URI, PHOTO_UPDATES_URI, PROFILE_UPDATES_URI, ALBUMS_URI }) {
            mResolver.delete(uri, "sid=?", sid);
        }
        // Returns whether the users delete removed at least one row; the side-table deletes above
        // do not affect the result.
        return mResolver.delete(USERS_URI, "sid=? AND (_id=? OR friend_of=?)", new String[] { mSid, rowId, rowId }) > 0;
    }

    /**
     * The _id of the friend userId of the active row activeRowId, or null.
     */
    public String getUserRowId(String userId, String activeRowId) {
        String rowId = null;
        // Matches only friends of activeRowId within this sid; the first row found wins.
        Cursor c = mResolver.query(USERS_URI, new String[] { "_id" }, "sid=? AND user_id=? AND friend_of=?",
                new String[] { mSid, userId, activeRowId }, null);
        if (c != null) {
            if (c.moveToNext()) {
                rowId = c.getString(0);
            }
            c.close();
        }
        return rowId;
    }

    /**
     * The user row rowId, or null when rowId is null.
     */
    public Cursor getUserData(String[] projection, String rowId) {
        if (rowId == null) {
            return null;
        }
        // Addresses the row by appending rowId to the users uri; no selection or sid filter is
        // added here.
        return mResolver.query(Uri.withAppendedPath(USERS_URI, rowId), projection, null, null, null);
    }

    public Cursor getFriendData(String[] projection, String activeRowId) {
        // Every friend row of the active row in this service; the caller owns the cursor and must
        // close it.
        return mResolver.query(USERS_URI, projection, "sid=? AND friend_of=?", new String[] { mSid, activeRowId }, null);
    }

    public void updateUser(ContentValues values, String where) {
        // where takes no arguments and no sid filter is added, so the caller's clause alone
        // decides which rows change.
        mResolver.update(USERS_URI, values, where, null);
    }

    public boolean insertFriend(ContentValues values) {
        // True when the provider returned a uri for the new row.
        return mResolver.insert(USERS_URI, friendValues(values)) != null;
    }

    public void deleteFriend(String userId) {
        // Rows not flagged friend='Y' are kept, even when their user_id matches.
        mResolver.delete(USERS_URI, "sid=? AND user_id=? AND friend='Y'", new String[] { mSid, userId });
    }

    public ContentProviderOperation.Builder getInsertFriendOperation(ContentValues values) {
        return ContentProviderOperation.newInsert(USERS_URI).withValues(friendValues(values));
    }

    public ContentProviderOperation.Builder getUpdateUserOperation(ContentValues values, String where) {
        return ContentProviderOperation.newUpdate(USERS_URI).withValues(values).withSelection(where, null);
    }

    public ContentProviderOperation.Builder getInsertPhotoUpdateOperation(ContentValues values) {
        // New photo and profile updates start with is_read set to 0, overriding any is_read given
        // in values.
        return ContentProviderOperation.newInsert(PHOTO_UPDATES_URI).withValues(newValues(values)).withValue("is_read", 0);
    }

    public ContentProviderOperation.Builder getInsertProfileUpdateOperation(ContentValues values) {
        return ContentProviderOperation.newInsert(PROFILE_UPDATES_URI).withValues(newValues(values)).withValue("is_read", 0);
    }

    /**
     * Updates the row of the same uid and type, else inserts one.
     */
    public ContentProviderOperation.Builder getInsertOrUpdateMsgUpdateOperation(ContentValues values) {
        String where = "sid=? AND uid=? AND type=?";
        String[] args = new String[] { mSid, values.getAsString("uid"), values.getAsString("type") };
        // The existence check runs now, when the builder is made, not when the batch is later
        // applied.
        Cursor c = mResolver.query(MSG_UPDATES_URI, new String[] { "_id" }, where, args, null);
        boolean exists = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        if (exists) {
            // The update uses values as given, without adding sid; the selection already limits it
            // to this service.
            return ContentProviderOperation.newUpdate(MSG_UPDATES_URI).withValues(values).withSelection(where, args);
        }
        return ContentProviderOperation.newInsert(MSG_UPDATES_URI).withValues(newValues(values));
    }

    /**
     * The friend invitations of uid, from user id to from user name; a null status means all.
     */
    public HashMap<String, String> getFriendInvites(String uid, String status) {
        return getInvites(FRIEND_INVITES_URI, "from_user_id", "from_user_name", uid, status);
    }

    /**
     * The group invitations of uid, group id to group name; a null status means all.
     */
    public HashMap<String, String> getGroupInvites(String uid, String status) {
        return getInvites(GROUP_INVITES_URI, "group_id", "group_name", uid, status);
    }

    private HashMap<String, String> getInvites(Uri uri, String key, String name, String uid, String status) {
        HashMap<String, String> invites = new HashMap<String, String>();
        // A null status leaves the status test out of the selection, so rows of every status
        // match.
        Cursor c = status == null
                ? mResolver.query(uri, new String[] { key, name }, "sid=? AND uid=?", new String[] { mSid, uid }, null)
                : mResolver.query(uri, new String[] { key, name }, "sid=? AND uid=? AND status=?", new String[] { mSid, uid, status }, null);
        if (c != null) {
            while (c.moveToNext()) {
                // With duplicate keys, the last row read wins, so each key appears once in the
                // map.
                invites.put(c.getString(0), c.getString(1));
            }
            c.close();
        }
        return invites;
    }

    public ContentProviderOperation.Builder getInsertFriendInviteOperation(ContentValues values) {
        // New invites always get status 'W', overriding any status given in values.
        return ContentProviderOperation.newInsert(FRIEND_INVITES_URI).withValues(newValues(values)).withValue("status", "W");
    }

    public ContentProviderOperation.Builder getUpdateFriendInviteOperation(ContentValues values) {
        return getUpdateInviteOperation(FRIEND_INVITES_URI, "from_user_id", values);
    }

    public ContentProviderOperation.Builder getInsertGroupInviteOperation(ContentValues values) {
        return ContentProviderOperation.newInsert(GROUP_INVITES_URI).withValues(newValues(values)).withValue("status", "W");
    }

    public ContentProviderOperation.Builder getUpdateGroupInviteOperation(ContentValues values) {
        return getUpdateInviteOperation(GROUP_INVITES_URI, "group_id", values);
    }

    /**
     * Updates the invitation row of the same uid and key.
     */
    private ContentProviderOperation.Builder getUpdateInviteOperation(Uri uri, String key, ContentValues values) {
        // The row is picked by sid plus the uid and key read from values itself, and those same
        // values become the new column values.
        return ContentProviderOperation.newUpdate(uri).withValues(values).withSelection("sid=? AND uid=? AND " + key + "=?",
                new String[] { mSid, values.getAsString("uid"), values.getAsString(key) });
    }

    public boolean deleteEvents() {
        // Removes every event of this service; returns true when at least one row was deleted.
        return mResolver.delete(EVENTS_URI, "sid=?", new String[] { mSid }) > 0;
    }

    public ContentProviderOperation.Builder getInsertEventOperation(String userId, Event event, long now) {
        // Both update_time and last_check_time are set to now, and is_read starts at 0.
        return ContentProviderOperation.newInsert(EVENTS_URI)
                .withValue("sid", mSid)
                .withValue("event_id", event.getId())
                .withValue("uid", userId)
                .withValue("name", event.getName())
                .withValue("creator", event.getCreator())
                .withValue("description", event.getDescription())
                .withValue("start_time", event.getStartTime())
                .withValue("end_time", event.getEndTime())
                .withValue("update_time", now)
                .withValue("is_read", 0)
                .withValue("last_check_time", now);
    }

    public ContentProviderOperation.Builder getInsertEventMemberOperation(String userId, String member, String eventId) {
        // Makes one row per member: eid holds the event id and uid the member.
        return ContentProviderOperation.newInsert(EVENT_MEMBERS_URI)
                .withValue("sid", mSid)
                .withValue("eid", eventId)
                .withValue("uid", member);
    }

    public ContentProviderResult[] batchInsert(ArrayList<ContentProviderOperation> ops) throws SocialNetworkException {
        // A successful batch returns its results directly. A RemoteException or
        // OperationApplicationException is logged and turned into error 2014; other runtime
        // exceptions pass through uncaught.
        try {
            return mResolver.applyBatch(AUTHORITY, ops);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "batch failed", e);
        } catch (OperationApplicationException e) {
            Log.e(LOG_TAG, "batch failed", e);
        }
        throw new SocialNetworkException(2014);
    }

    private ContentValues newValues(ContentValues values) {
        // Works on a copy, so adding sid leaves the caller's ContentValues unchanged.
        ContentValues v = new ContentValues(values);
        v.put("sid", mSid);
        return v;
    }

    private ContentValues friendValues(ContentValues values) {
        ContentValues v = newValues(values);
        // These flags override any of the same keys given in values.
        v.put("friend", "Y");
        v.put("active_account", "N");
        v.put("selected", "N");
        return v;
    }
}
