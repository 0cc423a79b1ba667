/*
 * Holds the group id and name of one invitation, both set once by the constructor;
 * GROUP_INVITE_PROJECTION names the group_invite table's columns for queries.
 */
package com.htc.socialnetwork;

/**
 * An invitation into a group of the social network.
 */
public class GroupInvite {
    public static final String[] GROUP_INVITE_PROJECTION = new String[] {
        "_id", "sid", "uid", "group_id", "group_name", "request_time", "status", "accept_time"
    };

    private final String mGroupId;
    private final String mGroupName;

    public GroupInvite(String groupId, String groupName) {
        mGroupId = groupId;
        mGroupName = groupName;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getGroupName() {
        return mGroupName;
    }
}
