/*
 * Base class of a per-service client. It keeps the application context, the service name and the
 * sid of the service's row, and it stores update times in a SharedPreferences file named after the
 * service. getDataHelper returns a SocialNetworkDataHelper bound to the same sid, Logout clears
 * that row's session_token, and subclasses implement the user and photo queries against the
 * service itself.
 */
package com.htc.socialnetwork;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;

/**
 * The client of one social network service, made by SocialNetworkFactory from the service's row.
 * The update times are kept per service across runs.
 */
public abstract class SocialNetworkClient {
    protected final Context mContext;
    private final String mServiceName;
    private final String mSid;
    private final SharedPreferences mPrefs;
    private int mDisplayWidth;
    private int mDisplayHeight;

    public SocialNetworkClient(Context context, String serviceName, String sid) {
        // The application context is kept rather than the one passed in, so the client holds no
        // shorter-lived context.
        mContext = context.getApplicationContext();
        mServiceName = serviceName;
        mSid = sid;
        // One preferences file per service name; for example, service "demo" uses "sync_demo". The
        // setters below write it with apply, which saves in the background.
        mPrefs = mContext.getSharedPreferences("sync_" + serviceName, Context.MODE_PRIVATE);
    }

    public String getServiceName() {
        return mServiceName;
    }

    public SocialNetworkDataHelper getDataHelper() throws SocialNetworkException {
        return new SocialNetworkDataHelper(mContext, mSid);
    }

    public void setLastUpdateTime(long time) {
        mPrefs.edit().putLong("last_update_time", time).apply();
    }

    public void setPhotoLastUpdateTime(long time) {
        mPrefs.edit().putLong("photo_last_update_time", time).apply();
    }

    public long getPhotoLastUpdateTime() {
        // Returns 0 until a photo update time has been stored, so callers get 0 on a first run.
        return mPrefs.getLong("photo_last_update_time", 0);
    }

    public void setDisplaySize(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False when there is no active network or it is not yet connected.
        return info != null && info.isConnected();
    }

    /**
     * Forgets the service's session.
     */
    public void Logout() throws SocialNetworkException {
        ContentValues values = new ContentValues();
        values.putNull("session_token");
        // Clears only session_token in this service's row, addressed as services/<sid>; the other
        // columns stay as they are.
        mContext.getContentResolver().update(
                Uri.withAppendedPath(SocialNetworkDataHelper.CONTENT_URI, "services/" + mSid), values, null, null);
    }

    /**
     * Returns null when the service does not know the id.
     */
    public abstract User getUserById(String userId) throws SocialNetworkException, AuthenticationException;

    /**
     * Adds to out each user of ids that the service knows.
     */
    public abstract void getUserByIds(List<String> ids, List<User> out) throws SocialNetworkException, AuthenticationException;

    /**
     * Maps each of the user ids to that user's photos updated after since.
     */
    public abstract HashMap<String, List<Photo>> getUpdatePhotos(List<String> userIds, long since) throws SocialNetworkException, AuthenticationException;
}
