/*
 * Column names of the friend_invite table, in order, for use as a query projection.
 */
package com.htc.socialnetwork;

/**
 * A row of the friend_invite table.
 */
public class FriendInvite {
    public static final String[] FRIEND_INVITE_PROJECTION = new String[] {
        "_id", "sid", "uid", "from_user_id", "from_user_name", "request_time", "status", "accept_time"
    };
}
