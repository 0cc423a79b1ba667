/*
 * Carries one message-update count as a type string and a count, both fixed at construction, while
 * UPDATE_PROJECTION names the columns of a stored update row.
 */
package com.htc.socialnetwork;

/**
 * The count of new messages of one type, a row of the msg_update table.
 */
public class Update {
    public static final String[] UPDATE_PROJECTION = new String[] {
        "_id", "sid", "type", "uid", "count", "last_check_time"
    };

    private final String mType;
    private final int mCount;

    public Update(String type, int count) {
        mType = type;
        mCount = count;
    }

    public String getType() {
        return mType;
    }

    public int getCount() {
        return mCount;
    }
}
