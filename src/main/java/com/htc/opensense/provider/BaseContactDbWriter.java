/*
 * Writes a list of users into the Android contacts provider for one account, one pass at a time,
 * and can also add calendar events for each user. For each user, addOrUpdateContacts compares the
 * hash from getHashFromUser with the one stored in the UserHash table and skips the user when they
 * match. Otherwise it inserts a new raw contact, or deletes the getDeleteColumns mimetype rows of
 * the existing one, and then has addDataOps append fresh data rows. Contact ops and event ops are
 * applied as separate batches, and only after that are the written users' hashes stored.
 * deleteContacts removes the raw contacts and hashes of users that are no longer listed.
 */
package com.htc.opensense.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.util.Log;

import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Writes the friends of one account into the contacts provider and, when mSyncCalendarEvents is
 * set, their birthdays into the account's calendar. A friend whose hash is unchanged since the
 * last write is skipped.
 */
public abstract class BaseContactDbWriter {
    private static final String LOG_TAG = "BaseContactDbWriter";
    private static final String CALENDAR_AUTHORITY = "com.android.calendar";

    /**
     * Patterns for dates with a year, such as 03/14/1990, and without one, such as 03/14; being
     * static, each is one instance shared by every writer and subclass.
     */
    protected static final SimpleDateFormat sBirthDateWithYear = new SimpleDateFormat("MM/dd/yyyy");
    protected static final SimpleDateFormat sBirthDate = new SimpleDateFormat("MM/dd");

    protected Context mContext;
    protected ContentResolver mResolver;
    protected String mAccountType;
    protected String mAccountName;
    protected String mAccountTypeName;
    /**
     * Off by default; when set, addOrUpdateContacts finds or creates the account's calendar once
     * per call and collects event ops for each written user.
     */
    protected boolean mSyncCalendarEvents = false;

    /**
     * The hash of each friend's contact data as last written, per account.
     */
    public static final class UserHash {
        /**
         * Rows here are keyed by account_type, account_name and user_id and hold user_hash;
         * getStoredHash reads them and storeHash writes them.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetworkDataHelper.CONTENT_URI, "user_hashs");

        public static int makeHash(String[] values) {
            // Order matters and null entries are allowed: {"a","b"} and {"b","a"} usually hash
            // differently, and a null array gives 0.
            return Arrays.hashCode(values);
        }
    }

    public BaseContactDbWriter(Context context, String accountType, String accountName) {
        // mAccountTypeName is not set here and stays null unless a subclass assigns it;
        // prepareCalendar uses it as the calendar's display name.
        mContext = context;
        mResolver = context.getContentResolver();
        mAccountType = accountType;
        mAccountName = accountName;
    }

    /**
     * Number of users handled per pass of addOrUpdateContacts; it must be positive, because the
     * loop steps by it and zero would never advance.
     */
    protected abstract int getMaxContactBatchPerRawContactBatch();

    protected abstract String getProfileData2Value();

    /**
     * The mimetypes of the data rows that are written anew for an existing raw contact.
     */
    protected abstract String[] getDeleteColumns();

    /**
     * Adds the data rows of user; optionalRawContactId is -1 when the raw contact insert is the
     * last op. Returns the index of the op that a status update refers to, or -1.
     */
    protected abstract int addDataOps(ArrayList<ContentProviderOperation> ops, User user, int optionalRawContactId);

    /**
     * Compared as an Integer with the stored hash, where equal means skip. It is called again
     * after the batches to store the hash, so it must give the same value for the same user.
     */
    protected abstract int getHashFromUser(User user);

    /**
     * calendarId is -1 when prepareCalendar could not insert a calendar; this is only called while
     * mSyncCalendarEvents is set.
     */
    protected abstract void addEventOps(ArrayList<ContentProviderOperation> ops, int calendarId, User user);

    public abstract void syncEvents(List<Event> events);

    /**
     * The default null means no status update is written. A builder returned by an override gets
     * StatusUpdates.DATA_ID from the result of the op at the index that addDataOps returned.
     */
    protected ContentProviderOperation.Builder getStatusUpdate(User user) {
        return null;
    }

    public void addOrUpdateContacts(List<User> users) {
        // The calendar is looked up or created once per call, before any pass; without calendar
        // sync the id stays -1 and is never used.
        int calendarId = mSyncCalendarEvents ? prepareCalendar() : -1;
        int batch = getMaxContactBatchPerRawContactBatch();
        // Example: with 250 users and a batch of 100, the passes cover users 0-99, 100-199 and
        // 200-249, and each pass builds and applies its own op lists.
        for (int start = 0; start < users.size(); start += batch) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ArrayList<ContentProviderOperation> eventOps = new ArrayList<ContentProviderOperation>();
            List<User> written = new ArrayList<User>();
            for (User user : users.subList(start, Math.min(start + batch, users.size()))) {
                int hash = getHashFromUser(user);
                // getStoredHash returns null when no hash row exists, and Integer.equals(null) is
                // false, so a user with no stored hash is never skipped.
                if (Integer.valueOf(hash).equals(getStoredHash(user.getId()))) {
                    continue;
                }
                int rawContactId = getRawContactId(user.getId());
                int statusIndex;
                if (rawContactId == -1) {
                    // SOURCE_ID holds the user's id, which is what getRawContactId and
                    // deleteContacts later match on.
                    ops.add(ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(RawContacts.CONTENT_URI))
                            .withValue(RawContacts.ACCOUNT_TYPE, mAccountType)
                            .withValue(RawContacts.ACCOUNT_NAME, mAccountName)
                            .withValue(RawContacts.SOURCE_ID, user.getId()).build());
                    statusIndex = addDataOps(ops, user, -1);
                } else {
                    // Only rows of the getDeleteColumns mimetypes are removed, so any other data
                    // rows of the raw contact stay as they are.
                    for (String mimetype : getDeleteColumns()) {
                        ops.add(ContentProviderOperation.newDelete(appendCallerIsSyncAdapter(Data.CONTENT_URI))
                                .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                                        new String[] { String.valueOf(rawContactId), mimetype }).build());
                    }
                    statusIndex = addDataOps(ops, user, rawContactId);
                }
                // The status update is built only when addDataOps reported an op index; the back
                // reference fills DATA_ID with the id that the op at that index produces in the
                // same batch.
                ContentProviderOperation.Builder status = statusIndex == -1 ? null : getStatusUpdate(user);
                if (status != null) {
                    ops.add(status.withValueBackReference(StatusUpdates.DATA_ID, statusIndex).build());
                }
                if (mSyncCalendarEvents) {
                    // Event ops go to their own list because they are applied on the calendar
                    // authority, not the contacts one.
                    addEventOps(eventOps, calendarId, user);
                }
                // Only users that got ops are recorded, so skipped users keep their stored hash
                // untouched.
                written.add(user);
            }
            // Runs even when ops is empty, for example when every user in the pass was unchanged;
            // with ignoreError set, a failure is only logged and the next pass still runs.
            applyBatch(mResolver, ContactsContract.AUTHORITY, ops, true);
            if (eventOps.size() > 0) {
                applyBatch(mResolver, CALENDAR_AUTHORITY, eventOps, true);
            }
            for (User user : written) {
                // Hashes are stored only after both batches of the pass have run, so the next call
                // skips these users until their hash changes.
                storeHash(user.getId(), getHashFromUser(user));
            }
        }
    }

    /**
     * Deletes this account's raw contacts whose friend is not among friendIds, with their hashes.
     */
    public void deleteContacts(Set<String> friendIds) {
        // Reads only this account's raw contacts; column 0 is the raw contact id and column 1 the
        // SOURCE_ID set when the contact was inserted.
        Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.SOURCE_ID },
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?",
                new String[] { mAccountType, mAccountName }, null);
        if (c == null) {
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        try {
            while (c.moveToNext()) {
                String sourceId = c.getString(1);
                if (!friendIds.contains(sourceId)) {
                    // Each raw contact gets its own delete op by id. The hash row is removed at
                    // once, before the batch runs, so if the friend comes back they are written in
                    // full.
                    ops.add(ContentProviderOperation.newDelete(appendCallerIsSyncAdapter(
                            ContentUris.withAppendedId(RawContacts.CONTENT_URI, c.getLong(0)))).build());
                    mResolver.delete(UserHash.CONTENT_URI, "account_type=? AND account_name=? AND user_id=?",
                            new String[] { mAccountType, mAccountName, sourceId });
                }
            }
        } finally {
            c.close();
        }
        if (ops.size() > 0) {
            applyBatch(mResolver, ContactsContract.AUTHORITY, ops, true);
        }
    }

    /**
     * Null when no row exists or the query fails, which addOrUpdateContacts treats as changed.
     */
    private Integer getStoredHash(String userId) {
        Integer hash = null;
        Cursor c = mResolver.query(UserHash.CONTENT_URI, new String[] { "user_hash" },
                "account_type=? AND account_name=? AND user_id=?", new String[] { mAccountType, mAccountName, userId }, null);
        if (c != null) {
            if (c.moveToNext()) {
                hash = c.getInt(0);
            }
            c.close();
        }
        return hash;
    }

    private void storeHash(String userId, int hash) {
        ContentValues values = new ContentValues();
        values.put("user_hash", hash);
        // Tries an update first; only when no row matched is a row inserted with the key columns
        // added, so repeated calls for one user keep updating the same row.
        if (mResolver.update(UserHash.CONTENT_URI, values, "account_type=? AND account_name=? AND user_id=?",
                new String[] { mAccountType, mAccountName, userId }) == 0) {
            values.put("user_id", userId);
            values.put("account_type", mAccountType);
            values.put("account_name", mAccountName);
            mResolver.insert(UserHash.CONTENT_URI, values);
        }
    }

    private int getRawContactId(String sourceId) {
        // Returns the first matching raw contact id as an int, or -1 when the query fails or finds
        // nothing.
        int id = -1;
        Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.SOURCE_ID + "=?",
                new String[] { mAccountType, mAccountName, sourceId }, null);
        if (c != null) {
            if (c.moveToNext()) {
                id = c.getInt(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * An insert into uri whose column holds index: the result of the op at that index when
     * useBackReference is set, else the value itself.
     */
    protected ContentProviderOperation.Builder getNewInsert(boolean useBackReference, int index, Uri uri, String column) {
        // Example: with useBackReference true and index 0, column gets the id produced by the
        // first op of the batch; with false, column is set to the number 0 itself.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(appendCallerIsSyncAdapter(uri));
        return useBackReference ? builder.withValueBackReference(column, index) : builder.withValue(column, index);
    }

    /**
     * Applies ops on the authority; with ignoreError a failure is only logged.
     */
    protected static ContentProviderResult[] applyBatch(ContentResolver resolver, String authority,
            ArrayList<ContentProviderOperation> ops, boolean ignoreError) {
        try {
            // After a logged failure this returns null when ignoreError is set; otherwise the
            // exception is rethrown wrapped in IllegalStateException. Callers in this class ignore
            // the result.
            return resolver.applyBatch(authority, ops);
        } catch (Exception e) {
            Log.e(LOG_TAG, "applyBatch on " + authority + " failed", e);
            if (!ignoreError) {
                throw new IllegalStateException(e);
            }
            return null;
        }
    }

    /**
     * The id of this account's calendar, created when missing.
     */
    protected int prepareCalendar() {
        // Returns the account's first calendar when one exists; the finally block closes the
        // cursor on that early return too.
        Cursor c = mResolver.query(Calendars.CONTENT_URI, new String[] { Calendars._ID },
                Calendars.ACCOUNT_TYPE + "=? AND " + Calendars.ACCOUNT_NAME + "=?",
                new String[] { mAccountType, mAccountName }, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        // With no calendar found, one named after the account is inserted with syncing and
        // visibility turned on.
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_TYPE, mAccountType);
        values.put(Calendars.ACCOUNT_NAME, mAccountName);
        values.put(Calendars.NAME, mAccountName);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, mAccountTypeName);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.VISIBLE, 1);
        Uri uri = mResolver.insert(appendCallerIsSyncAdapter(Calendars.CONTENT_URI), values);
        // -1 when the insert returns no uri; otherwise the new id is parsed from the last path
        // segment.
        return uri == null ? -1 : (int) ContentUris.parseId(uri);
    }

    protected static Uri appendCallerIsSyncAdapter(Uri uri) {
        // Adds caller_is_syncadapter=true to the uri; every contacts and calendar write in this
        // class goes through it.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
