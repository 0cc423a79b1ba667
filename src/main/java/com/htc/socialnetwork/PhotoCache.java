/*
 * Column names of the photo_cache table, in order, for use as a query projection.
 */
package com.htc.socialnetwork;

/**
 * A row of the photo_cache table.
 */
public class PhotoCache {
    public static final String[] PHOTO_CACHE_PROJECTION = new String[] {
        "_id", "photo_id", "sid", "album_id", "url", "thumb_url", "link", "create_time",
        "modified_time", "width", "height"
    };
}
