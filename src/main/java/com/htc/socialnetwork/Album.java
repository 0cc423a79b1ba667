/*
 * Column names of the album table, in order, for use as a query projection.
 */
package com.htc.socialnetwork;

/**
 * A row of the album table.
 */
public class Album {
    public static final String[] ALBUM_PROJECTION = new String[] {
        "_id", "sid", "uid", "album_id", "album_name", "visible", "photo_count", "cover_url",
        "update_time", "last_check_time"
    };
}
