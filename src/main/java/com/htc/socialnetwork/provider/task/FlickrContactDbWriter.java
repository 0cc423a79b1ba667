/*
 * Maps Flickr users into contacts data for one account by filling in the hooks of
 * BaseContactDbWriter. addDataOps queues name, nickname and small-avatar rows for one user. It
 * either back-references a raw contact insert just queued or targets a stored raw contact id, and
 * for a stored contact with no avatar URL it queues a delete of the old avatar row. The event
 * hooks are empty, so neither hook writes anything to the calendar. The change hash covers only
 * the three user fields these rows use.
 */
package com.htc.socialnetwork.provider.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.htc.opensense.provider.BaseContactDbWriter;
import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.User;

import java.util.ArrayList;
import java.util.List;

public class FlickrContactDbWriter extends BaseContactDbWriter {
    private static final String LOG_TAG = "FlickrContactDbWriter";
    
    /**
     * content://com.android.contacts/data
     * mimetype = "com.htc.socialnetwork.flickr/smallavatar"
     * data1 = "small avatar url"
     * data2 = N/A
     * data3 = N/A
     */
    public static final String MIMETYPE_AVATAR_URL_SMALL = "com.htc.socialnetwork.flickr/smallavatar";
    
    /**
     * Passed to the base constructor as the account type.
     */
    private static final String ACCOUNT_TYPE = "com.htc.socialnetwork.flickr";
    private static final String ACCOUNT_TYPE_NAME = "Flickr";
    
    /**
     * Returned by getProfileData2Value; addDataOps here queues no profile row of its own.
     */
    private static final String PROFILE_DATA2 = "Flickr profile";
    
    /**
     * Only name and nickname mime types, handed over through getDeleteColumns; the small avatar
     * row is deleted by addDataOps itself for stored raw contacts without a URL.
     */
    private static final String[] DELETE_COLUMNS = new String[] { 
        StructuredName.CONTENT_ITEM_TYPE,
        Nickname.CONTENT_ITEM_TYPE
    };
    
    /**
     * Sets only the account type display name; unlike the Facebook writer, mSyncCalendarEvents is
     * not set here.
     */
    public FlickrContactDbWriter(Context context, String accountName) {
        super(context, ACCOUNT_TYPE, accountName);
        mAccountTypeName = ACCOUNT_TYPE_NAME;
    }

    @Override
    protected int getMaxContactBatchPerRawContactBatch() {
        // A base-class batch limit; the Facebook writer returns 2.
        return 3;
    }

    @Override
    protected String getProfileData2Value() {
        return PROFILE_DATA2;
    }
    
    /**
     * Events are ignored; together with the empty addEventOps below, this writer queues no
     * calendar rows.
     */
    @Override
    public void syncEvents(List<Event> events) { }
    
    @Override
    protected String[] getDeleteColumns() {
        return DELETE_COLUMNS;
    }

    /**
     * Back-references the last op when optionalRawContactId is -1, or else names that stored id.
     * Returns -1 in every case, whereas the Facebook writer returns its profile op's index when a
     * status is set.
     */
    @Override
    protected int addDataOps(ArrayList<ContentProviderOperation> ops,
            User user, int optionalRawContactId) {
        
        // No op to back-reference and no stored id: nothing is queued.
        if (ops.size() <= 0 && optionalRawContactId == -1) {
            return -1;
        }
        
        boolean useBackReference = optionalRawContactId == -1;
        
        // Example: with ops holding only a raw contact insert, indexId is 0 and the rows below
        // refer back to op 0.
        int indexId = useBackReference ? ops.size() - 1 : optionalRawContactId;
        
        // data set 1: name
        ops.add(getNewInsert(useBackReference, indexId,
                            Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.DISPLAY_NAME,
                                    !TextUtils.isEmpty(user.getFullName()) ? user
                                            .getFullName() : user.getUserName())
                            .withValue(StructuredName.GIVEN_NAME, null)
                            .withValue(StructuredName.FAMILY_NAME, null)
                            .withValue(StructuredName.PHONETIC_GIVEN_NAME, null)
                            .withValue(StructuredName.PHONETIC_MIDDLE_NAME, null)
                            .withValue(StructuredName.PHONETIC_FAMILY_NAME, null)
                            .withValue(StructuredName.PREFIX, null)
                            .withValue(StructuredName.MIDDLE_NAME, null)
                            .withValue(StructuredName.SUFFIX, null).build());
        
        // data set 2: nickname
        ops.add(
                    getNewInsert(useBackReference, indexId, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                            .withValue(Nickname.DATA, user.getUserName())
                            .withValue(Nickname.TYPE,
                                    Nickname.TYPE_DEFAULT).build());

        // data set 3: small picture
        if (!TextUtils.isEmpty(user.getBuddyIconURL())) {
            // The URL goes into Email.DATA, the data1 column that the MIMETYPE_AVATAR_URL_SMALL
            // description names.
            ops.add(getNewInsert(useBackReference, indexId,
                            Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, MIMETYPE_AVATAR_URL_SMALL)
                            .withValue(Email.DATA, user.getBuddyIconURL()).build());
        } else if (!useBackReference) {
            // Only when updating a stored raw contact: an empty small avatar URL removes that
            // contact's existing small avatar row.
            ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
                            Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
                            new String[] { MIMETYPE_AVATAR_URL_SMALL,
                                    String.valueOf(optionalRawContactId)
                            }).build());
        }
        
        return -1;
    }
    
    @Override
    protected int getHashFromUser(User user) {
        // Only the user name, full name (the display name comes from it) and small avatar URL are
        // hashed. A null user gives -1.
        return user != null ? UserHash.makeHash(new String[] {
                user.getUserName(), user.getFullName(), user.getBuddyIconURL() }) : -1;
    }

    /**
     * Left empty, so no birthday events are created for Flickr users.
     */
    @Override
    protected void addEventOps(ArrayList<ContentProviderOperation> ops,
            int calendarId, User user) { }
}
