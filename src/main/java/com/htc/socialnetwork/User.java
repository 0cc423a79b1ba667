/*
 * Models a social-network user as a value holder plus a set of abstract fetch calls. A subclass
 * fills the protected fields, and the getters hand them back unchanged. The friend ids are set
 * separately through setFriendIds. Each abstract call reaches the service and may fail with
 * SocialNetworkException or AuthenticationException. Some of these calls return new lists, while
 * getEvents and getFriendInvites fill a container the caller passes in. USER_PROJECTION lists the
 * columns of a stored user row.
 */
package com.htc.socialnetwork;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A user of a social network service as its client fetched it, with the ids of the user's friends.
 * The calls that reach the service are implemented by the service's client.
 */
public abstract class User {
    /**
     * Column names in the order a query of the user table would return them; a cursor read by
     * index depends on this order.
     */
    public static final String[] USER_PROJECTION = new String[] {
        "_id", "sid", "user_id", "user_name", "full_name", "first_name", "last_name", "friend",
        "friend_of", "active_account", "buddy_icon_url", "large_buddy_icon", "status",
        "profile_url", "current_location", "work_location", "birthday", "selected",
        "icon_update_time", "status_update_time", "profile_update_time", "last_check_time",
        "contact_id", "contact_data"
    };

    protected String mId;
    protected String mUserName;
    protected String mFullName;
    protected String mFirstName;
    protected String mLastName;
    protected String mStatus;
    protected long mStatusUpdateTime;
    protected long mProfileUpdateTime;
    protected String mCurrentLocation;
    protected String mWorkLocation;
    protected String mBirthday;
    protected String mBuddyIconURL;
    protected String mLargeBuddyIconURL;
    protected String mProfileUrl;
    protected String mPhoneNumber;
    protected String mCellNumber;
    protected String mEmailAddress;
    /**
     * Left null until setFriendIds is called, so getFriendList returns null for a user whose
     * friends were never set.
     */
    protected Collection<String> mFriendIds;

    public String getId() {
        return mId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getStatus() {
        return mStatus;
    }

    public long getStatusUpdateTime() {
        return mStatusUpdateTime;
    }

    public long getProfileUpdateTime() {
        return mProfileUpdateTime;
    }

    public String getCurrentLocation() {
        return mCurrentLocation;
    }

    public String getWorkLocation() {
        return mWorkLocation;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getBuddyIconURL() {
        return mBuddyIconURL;
    }

    public String getLargeBuddyIconURL() {
        return mLargeBuddyIconURL;
    }

    public String getProfileUrl() {
        return mProfileUrl;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getCellNumber() {
        return mCellNumber;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    /**
     * The ids of the friends fetched with this user.
     */
    public Collection<String> getFriendList() {
        return mFriendIds;
    }

    public void setFriendIds(Collection<String> friendIds) {
        // Keeps the caller's collection itself, so later changes the caller makes to it show
        // through getFriendList.
        mFriendIds = friendIds;
    }

    /**
     * The friends with their own contact data.
     */
    public abstract List<User> getFriendsWithContactData() throws SocialNetworkException, AuthenticationException;

    /**
     * Adds the user's events to out; now is the time of the sync.
     */
    public abstract void getEvents(List<Event> out, long now) throws SocialNetworkException, AuthenticationException;

    /**
     * Puts each waiting friend invitation into fromIdToName: from user id to from user name.
     */
    public abstract void getFriendInvites(HashMap<String, String> fromIdToName) throws SocialNetworkException, AuthenticationException;

    /**
     * Returns the group invitations waiting for this user.
     */
    public abstract List<GroupInvite> getGroupInvites() throws SocialNetworkException, AuthenticationException;

    /**
     * The ids of the groups the user is in.
     */
    public abstract List<String> getGroups() throws SocialNetworkException, AuthenticationException;

    /**
     * Returns one Update per message type, each with its count of new messages.
     */
    public abstract List<Update> getMsgUpdates() throws SocialNetworkException, AuthenticationException;
}
