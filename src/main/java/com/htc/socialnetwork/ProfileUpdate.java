/*
 * Column names of the profile_update table, in order, for use as a query projection.
 */
package com.htc.socialnetwork;

/**
 * A row of the profile_update table: a status or profile change of a user.
 */
public class ProfileUpdate {
    public static final String[] PROFILE_UPDATE_PROJECTION = new String[] {
        "_id", "sid", "uid", "type", "extra", "is_read", "last_check_time"
    };
}
