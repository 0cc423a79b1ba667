/*
 * Holds one photo from the service: its id, album, title, full and thumbnail urls and last update
 * time, all set once by the constructor. PHOTO_UPDATE_PROJECTION lists the photo update table's
 * columns in order for queries. SocialNetworkClient.getUpdatePhotos returns these objects grouped
 * by user id.
 */
package com.htc.socialnetwork;

/**
 * A photo of the social network; the update time is in milliseconds.
 */
public class Photo {
    public static final String[] PHOTO_UPDATE_PROJECTION = new String[] {
        "_id", "sid", "uid", "aid", "photo_id", "title", "description", "url", "thumb_url",
        "is_read", "photo_update_time", "last_update_time"
    };

    private final String mPid;
    private final String mAlbum;
    private final String mTitle;
    private final String mUrl;
    private final String mThumbUrl;
    private final long mLastUpdateTime;

    public Photo(String pid, String album, String title, String url, String thumbUrl,
            long lastUpdateTime) {
        mPid = pid;
        mAlbum = album;
        mTitle = title;
        mUrl = url;
        mThumbUrl = thumbUrl;
        mLastUpdateTime = lastUpdateTime;
    }

    public String getPid() {
        return mPid;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }
}
