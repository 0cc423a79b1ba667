/*
 * Exposes a local SQLite database of social network data (services, users, albums, events,
 * invites, updates, photo caches and user hashes) to other components as a content provider. Each
 * call first maps its URI to an integer code through a static UriMatcher. A big switch then picks
 * the table, plus an "_id" filter when the URI ends in a numeric id. Queries can also span several
 * tables named in the URI path, or run a URL-encoded SELECT carried in the URI. A nested
 * SQLiteOpenHelper creates the schema, seeds it from a raw resource and, on a version change,
 * rebuilds every table except user_hash. During that rebuild it keeps service and active user rows
 * and re-registers their accounts.
 */
package com.htc.socialnetwork.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.htc.socialnetwork.Album;
import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.EventMember;
import com.htc.socialnetwork.FriendInvite;
import com.htc.socialnetwork.GroupInvite;
import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.PhotoCache;
import com.htc.socialnetwork.ProfileUpdate;
import com.htc.socialnetwork.Service;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.Update;
import com.htc.socialnetwork.User;
import com.htc.socialnetwork.account.BaseLoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Holds one SQLiteOpenHelper, made in onCreate and shared by every insert, query, update and
 * delete; the static matcher and projection maps are built once per class load and only read
 * afterwards.
 */
public class SocialNetworkProvider extends ContentProvider {
    private final static String LOG_TAG = "SocialNetworkProvider";
    /**
     * Fixed at true, so onCreate and getType always write debug log lines.
     */
    private final static boolean DEBUG = true;

    public final static String LOGIN_USER_NAME = "com.htc.socialnetwork.LOGIN_USER_NAME";
    public final static String ACTION_REQUEST_LOGIN = "com.htc.socialnetwork.account.REQUEST_LOGIN";

    private static final String DB_NAME = "SocialNetwork.db";
    /**
     * The helper compares this with the version stored in the database file; any difference runs
     * onUpgrade, which drops and rebuilds all tables except user_hash.
     */
    private static final int DB_VERSION = 14;

    /**
     * Null until onCreate runs; the database itself opens lazily on the first getWritableDatabase
     * or getReadableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper = null;

    /**
     * Codes come in pairs: the odd value names a whole table and the next even value names one row
     * of it by "_id"; USER_HASHES has no row form.
     */
    private static final int SERVICES        = 1001;
    private static final int SERVICES_ID     = 1002;
    private static final int USERS           = 1003;
    private static final int USERS_ID        = 1004;
    private static final int ALBUMS          = 1005;
    private static final int ALBUMS_ID       = 1006;
    private static final int EVENTS          = 1007;
    private static final int EVENTS_ID       = 1008;
    private static final int EVENT_MEMBERS    = 1009;
    private static final int EVENT_MEMBERS_ID = 1010;
    private static final int FRIEND_INVITES = 1011;
    private static final int FRIEND_INVITES_ID = 1012;
    private static final int GROUP_INVITES  = 1013;
    private static final int GROUP_INVITES_ID = 1014;
    private static final int MSG_UPDATES = 1015;
    private static final int MSG_UPDATES_ID = 1016;
    private static final int PHOTO_UPDATES = 1017;
    private static final int PHOTO_UPDATES_ID = 1018;
    private static final int PROFILE_UPDATES = 1019;
    private static final int PROFILE_UPDATES_ID = 1020;
    private static final int PHOTO_CACHES = 1021;
    private static final int PHOTO_CACHES_ID = 1022;
    private static final int USER_HASHES = 1023;

    /**
     * String form of the base URI for join queries; query compares the raw URI text against it
     * with startsWith, so its exact spelling matters.
     */
    private static final String join = SocialNetworkDataHelper.CONTENT_URI.toString();
    /**
     * String form of the base URI for raw SELECT queries; query strips this prefix plus one
     * separator character to reach the encoded SQL.
     */
    private static final String raw_query = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.toString();

    /**
     * Anything not registered below matches NO_MATCH; insert, update, delete and getType throw on
     * that, and only query gives it a meaning.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "services", SERVICES);
        // The "#" wildcard only matches a numeric segment, so path segment 1 of every *_ID URI is
        // digits, and the code pastes it straight into "_id=" clauses.
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "services/#", SERVICES_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "users", USERS);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "users/#", USERS_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "albums", ALBUMS);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "albums/#", ALBUMS_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "events", EVENTS);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "events/#", EVENTS_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "event_members", EVENT_MEMBERS);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "event_members/#", EVENT_MEMBERS_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "friend_invites", FRIEND_INVITES);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "friend_invites/#", FRIEND_INVITES_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "group_invites", GROUP_INVITES);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "group_invites/#", GROUP_INVITES_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "msg_updates", MSG_UPDATES);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "msg_updates/#", MSG_UPDATES_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "photo_updates", PHOTO_UPDATES);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "photo_updates/#", PHOTO_UPDATES_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "profile_updates", PROFILE_UPDATES);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "profile_updates/#", PROFILE_UPDATES_ID);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "photo_caches", PHOTO_CACHES);
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "photo_caches/#", PHOTO_CACHES_ID);
        // Registered under "user_hashs" with no numeric form, so callers can only address
        // user_hash as a whole table.
        sURIMatcher.addURI("com.htc.socialnetwork.snprovider", "user_hashs", USER_HASHES);
    }

    /**
     * Each projection map sends a column name to itself, so a query builder using it passes listed
     * columns through unchanged and rejects columns not in the entity's projection array; a null
     * projection expands to every mapped column.
     */
    private static HashMap<String, String> mServiceProjectionMap;
    static {
        mServiceProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < Service.SERVICE_PROJECTION.length; ++i) {
            mServiceProjectionMap
            .put(Service.SERVICE_PROJECTION[i], Service.SERVICE_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mUserProjectionMap;
    static {
        mUserProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < User.USER_PROJECTION.length; ++i) {
            mUserProjectionMap
            .put(User.USER_PROJECTION[i], User.USER_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mAlbumProjectionMap;
    static {
        mAlbumProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < Album.ALBUM_PROJECTION.length; ++i) {
            mAlbumProjectionMap
            .put(Album.ALBUM_PROJECTION[i], Album.ALBUM_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mEventProjectionMap;
    static {
        mEventProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < Event.EVENT_PROJECTION.length; ++i) {
            mEventProjectionMap
            .put(Event.EVENT_PROJECTION[i], Event.EVENT_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mEventMemberProjectionMap;
    static {
        mEventMemberProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < EventMember.EVENT_MEMBER_PROJECTION.length; ++i) {
            mEventMemberProjectionMap
            .put(EventMember.EVENT_MEMBER_PROJECTION[i], EventMember.EVENT_MEMBER_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mFriendInviteProjectionMap;
    static {
        mFriendInviteProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < FriendInvite.FRIEND_INVITE_PROJECTION.length; ++i) {
            mFriendInviteProjectionMap
            .put(FriendInvite.FRIEND_INVITE_PROJECTION[i], FriendInvite.FRIEND_INVITE_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mGroupInviteProjectionMap;
    static {
        mGroupInviteProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < GroupInvite.GROUP_INVITE_PROJECTION.length; ++i) {
            mGroupInviteProjectionMap
            .put(GroupInvite.GROUP_INVITE_PROJECTION[i], GroupInvite.GROUP_INVITE_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mMsgUpdateProjectionMap;
    static {
        mMsgUpdateProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < Update.UPDATE_PROJECTION.length; ++i) {
            mMsgUpdateProjectionMap
            .put(Update.UPDATE_PROJECTION[i], Update.UPDATE_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mPhotoUpdateProjectionMap;
    static {
        mPhotoUpdateProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < Photo.PHOTO_UPDATE_PROJECTION.length; ++i) {
            mPhotoUpdateProjectionMap
            .put(Photo.PHOTO_UPDATE_PROJECTION[i], Photo.PHOTO_UPDATE_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mProfileUpdateProjectionMap;
    static {
        mProfileUpdateProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < ProfileUpdate.PROFILE_UPDATE_PROJECTION.length; ++i) {
            mProfileUpdateProjectionMap
            .put(ProfileUpdate.PROFILE_UPDATE_PROJECTION[i], ProfileUpdate.PROFILE_UPDATE_PROJECTION[i]);
        }
    }

    private static HashMap<String, String> mPhotoCacheProjectionMap;
    static {
        mPhotoCacheProjectionMap = new HashMap<String, String>();
        for (int i = 0; i < PhotoCache.PHOTO_CACHE_PROJECTION.length; ++i) {
            mPhotoCacheProjectionMap
            .put(PhotoCache.PHOTO_CACHE_PROJECTION[i], PhotoCache.PHOTO_CACHE_PROJECTION[i]);
        }
    }

    /**
     * Owns the schema: creates it, fills it with seed rows, and on a version change backs up the
     * service rows and the active user rows, rebuilds the tables, restores that data and
     * re-registers accounts.
     */
    private final class DatabaseHelper extends SQLiteOpenHelper  {
        private Context mContext;

        public DatabaseHelper(Context context)  {
            super(context, DB_NAME, null, DB_VERSION);
            mContext = context;
        }

        /**
         * Set by onUpgrade just before it calls onCreate, so onCreate can tell a rebuild from a
         * first install; onCreate resets it at once so the flag never lasts past one call.
         */
        boolean isUpgrade = false;

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE service (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,service_name TEXT NOT NULL,service_class TEXT NOT NULL,api_key TEXT NOT NULL,secret TEXT NOT NULL,session_token TEXT,capability INTEGER  NOT NULL );");
                // The UNIQUE(sid, user_id, friend_of) constraint means the same remote user can
                // appear once per service and per owning account; a second insert with that triple
                // fails rather than duplicating the row.
                db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, user_id TEXT NOT NULL, user_name TEXT NOT NULL, full_name TEXT, first_name TEXT, last_name TEXT, friend CHAR(1) NOT NULL, friend_of INTEGER NOT NULL, active_account CHAR(1) NOT NULL, buddy_icon_url TEXT, large_buddy_icon TEXT, status TEXT DEFAULT '', profile_url TEXT NOT NULL, current_location TEXT, work_location TEXT, birthday TEXT, selected CHAR(1) NOT NULL, icon_update_time INTEGER, status_update_time INTEGER, profile_update_time INTEGER, last_check_time INTEGER, contact_id INTEGER, contact_data TEXT , UNIQUE( sid , user_id , friend_of ));");
                db.execSQL("CREATE TABLE album (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, uid INTEGER NOT NULL, album_id INTEGER NOT NULL, album_name TEXT NOT NULL, visible INTEGER, photo_count INTEGER NOT NULL, cover_url TEXT, update_time INTEGER, last_check_time INTEGER , UNIQUE ( sid , uid , album_id ));");
                db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, event_id INTEGER NOT NULL, uid INTEGER NOT NULL, name TEXT NOT NULL, creator TEXT NOT NULL, description TEXT, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL, update_time INTEGER, is_read INTEGER NOT NULL, last_check_time INTEGER , UNIQUE( sid , event_id , uid ));");
                db.execSQL("CREATE TABLE event_member (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, eid INTEGER NOT NULL, uid INTEGER NOT NULL , UNIQUE( sid , eid , uid ));");
                db.execSQL("CREATE TABLE friend_invite (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, uid INTEGER NOT NULL, from_user_id TEXT NOT NULL, from_user_name TEXT NOT NULL, request_time INTEGER NOT NULL, status CHAR(1), accept_time INTEGER , UNIQUE( sid , uid , from_user_id ));");
                db.execSQL("CREATE TABLE group_invite (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, uid INTEGER NOT NULL, group_id INTEGER NOT NULL, group_name TEXT NOT NULL, request_time INTEGER NOT NULL, status CHAR(1), accept_time INTEGER , UNIQUE( sid , uid , group_id ));");
                db.execSQL("CREATE TABLE msg_update (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, type TEXT NOT NULL, uid INTEGER NOT NULL, count INTEGER, last_check_time INTEGER , UNIQUE( sid , uid , type ));");
                db.execSQL("CREATE TABLE photo_update (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, uid INTEGER NOT NULL, aid INTEGER, photo_id INTEGER NOT NULL, title TEXT, description TEXT, url TEXT, thumb_url TEXT, is_read INTEGER NOT NULL, photo_update_time INTEGER NOT NULL, last_update_time INTEGER NOT NULL );");
                db.execSQL("CREATE TABLE profile_update (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid INTEGER NOT NULL, uid INTEGER NOT NULL, type TEXT NOT NULL, extra TEXT, is_read INTEGER NOT NULL, last_check_time INTEGER NOT NULL  );");
                db.execSQL("CREATE TABLE photo_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, photo_id INTEGER NOT NULL, sid INTEGER NOT NULL, album_id INTEGER NOT NULL, url TEXT NOT NULL, thumb_url TEXT, link TEXT, create_time INTEGER NOT NULL, modified_time INTEGER, width INTEGER, height INTEGER, UNIQUE( photo_id , sid , album_id ));");
                // The text replacement turns this into CREATE TABLE IF NOT EXISTS, because
                // onUpgrade never drops user_hash and a plain CREATE TABLE would fail on the
                // rebuild path.
                db.execSQL("CREATE TABLE user_hash (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, account_name TEXT, account_type TEXT,user_hash INTEGER NOT NULL);".replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));

                // Only after a rebuild: user_hash survives with its old rows, and every hash is
                // reset to 0 while user_id and account columns stay as they were.
                if (isUpgrade) {
                    isUpgrade = false;
                    // overwrite the user_hash to zero
                    db.execSQL("update user_hash set user_hash = 0");
                }

                // Seeding runs after all tables exist, because onUpgrade's restore step updates
                // service rows by "_id" and so relies on the seed rows being there.
                insertInitValues(db);
                Log.d(LOG_TAG, "populating table and data OK");
            } catch (SQLException sqle) {
                throw sqle;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            Log.d(LOG_TAG, "Upgrading Socialnetwork database from version " +
                    oldV + " to " + newV + ", which will destroy all old data");

            ContentValues[] servicesData = null;
            ContentValues[] usersData = null;
            try{
                // Both backups read the old tables before they are dropped; an SQLException here,
                // for example a missing table, goes to the catch below and is rethrown, so the
                // upgrade fails as a whole.
                servicesData = this.backupLoginData(db);
                usersData = this.backupUserData(db);

                db.execSQL("DROP TABLE IF EXISTS service");
                db.execSQL("DROP TABLE IF EXISTS user");
                db.execSQL("DROP TABLE IF EXISTS album");
                db.execSQL("DROP TABLE IF EXISTS event");
                db.execSQL("DROP TABLE IF EXISTS event_member");
                db.execSQL("DROP TABLE IF EXISTS friend_invite");
                db.execSQL("DROP TABLE IF EXISTS group_invite");
                db.execSQL("DROP TABLE IF EXISTS msg_update");
                db.execSQL("DROP TABLE IF EXISTS photo_update");
                db.execSQL("DROP TABLE IF EXISTS profile_update");
                // user_hash is left out of the drop list on purpose; onCreate keeps it through IF
                // NOT EXISTS and zeroes its hashes.
                db.execSQL("DROP TABLE IF EXISTS photo_cache");

                isUpgrade = true;

            }catch(SQLException ex){
                Log.e(LOG_TAG, "couldn't drop table in SocialNetwork database");
                throw ex;
            }
            // Recreates the tables and seed rows; isUpgrade is true at this point, so user_hash is
            // reset inside that call.
            onCreate(db);

            // recovery services and users data after re-populated
            HashMap<String, String> serviceMap = new HashMap<String, String>();

            // Restoring updates the reseeded rows rather than inserting new ones, so a backed-up
            // service only comes back if a seed row with the same "_id" exists; others are dropped
            // silently, since update then matches 0 rows.
            if (servicesData != null) {
                for (ContentValues value : servicesData) {
                    String sid = value.getAsString("_id");
                    // "_id" is taken out of the values so the update overwrites the other columns
                    // and never the primary key; the old id is still kept in sid for the where
                    // clause.
                    value.remove("_id");
                    serviceMap.put(sid, value.getAsString("service_name"));
                    db.update("service", value, "_id=?", new String[]{sid});
                }
            }

            if (usersData != null) {
                for (ContentValues values : usersData) {
                    // The backup holds every column as a string, "_id" and sid included, so users
                    // come back with their old primary keys and service ids; SQLite column
                    // affinity turns the numeric strings back into integers.
                    db.insert("user", null, values);

                    // 2 × 60 × 60 × 1000 = 7,200,000 ms, passed on as the sync interval for each
                    // re-registered account.
                    final long sync_period = 2 * 60 * 60 * 1000L; //2hr
                    // The sid string must appear in serviceMap, which was filled from the service
                    // backup; only "facebook" and "flickr" users get an account, and users of any
                    // other service are restored without one.
                    if(serviceMap.get(values.getAsString("sid")).equals("facebook")){
                        loginToAccountAndSync(values.getAsString("user_name"), "com.htc.socialnetwork.facebook", new String[]{"com.android.contacts", "com.htc.socialnetwork.facebook"}, sync_period);
                    }else if(serviceMap.get(values.getAsString("sid")).equals("flickr")){
                        loginToAccountAndSync(values.getAsString("user_name"), "com.htc.socialnetwork.flickr", new String[]{"com.android.contacts", "com.htc.socialnetwork.flickr"}, sync_period);
                    }
                }

                // Reached whenever the user backup is non-null, which includes an empty backup;
                // both flags go into Settings.System through the provider's content resolver.
                Settings.System.putInt(SocialNetworkProvider.this.getContext().getContentResolver(), "upgrade_facebook", 1);
                Settings.System.putInt(SocialNetworkProvider.this.getContext().getContentResolver(), "upgrade_flickr", 1);
                Log.w(LOG_TAG, "Facebook and Flickr upgrade complete. Do not broadcast");
            }
        }

        /**
         * Re-creates a device account under the given name and type with no password, adds extras
         * marked for multiple login, removal and no broadcast, then hands the account, authorities
         * and interval to BaseLoginActivity.doAfterLoginAccount.
         */
        private void loginToAccountAndSync(String name, String type, String[] syncable, long syncInteval){
            Account account = new Account(name, type);
            AccountManager accountManager = AccountManager.get(mContext);
            Bundle account_extras = new Bundle();
            account_extras.putString("MultipleLogin", "true");
            account_extras.putString("CanRemove", "true");
            Log.d(LOG_TAG, "Do not broadcast account changed action: "+type);
            account_extras.putBoolean("nobroadcast", true);
            accountManager.addAccountExplicitly(account, null, account_extras);
            BaseLoginActivity.doAfterLoginAccount(mContext, account, syncable, syncInteval);
        }

        /**
         * Copies every row and column of service into ContentValues, reading each value with
         * getString. The array is sized from getCount and filled in cursor order, and the cursor
         * is closed in finally even if a read throws. Null is only returned when the cursor itself
         * is null.
         */
        private ContentValues[] backupLoginData(SQLiteDatabase db){
            Cursor c = db.query("service", null, null, null, null, null, null);
            ContentValues[] result = null;
            if(c!=null){
                try{
                    // For an empty table this gives a zero-length array, which still counts as
                    // non-null in onUpgrade.
                    result = new ContentValues[c.getCount()];
                    for (int i=0; c.moveToNext(); i++) {
                        result[i] = new ContentValues();
                        for(int j=0; j<c.getColumnCount(); j++){
                            result[i].put(c.getColumnName(j), c.getString(j));
                        }
                    }
                }finally{
                    c.close();
                }
            }
            return result;
        }

        /**
         * Same copy as backupLoginData, but only for users with active_account = 'Y'. All other
         * user rows are lost when the table is dropped, along with every album, event, invite,
         * update and cache row.
         */
        private ContentValues[] backupUserData(SQLiteDatabase db){
            Cursor c = db.query("user", null, "active_account='Y'", null, null, null, null);
            ContentValues[] result = null;
            if(c!=null){
                try{
                    result = new ContentValues[c.getCount()];
                    for (int i=0; c.moveToNext(); i++) {
                        result[i] = new ContentValues();
                        for(int j=0; j<c.getColumnCount(); j++){
                            result[i].put(c.getColumnName(j), c.getString(j));
                        }
                    }
                }finally{
                    c.close();
                }
            }
            return result;
        }

        /**
         * Executes a bundled raw resource as SQL, one statement per line. Failures are logged and
         * not thrown, so onCreate finishes even when seeding stops part way.
         */
        private void insertInitValues(SQLiteDatabase db) {
            InputStream inStream = null;
            BufferedReader din = null;
            try {
                inStream = mContext.getResources().openRawResource(R.raw.initvalues);
                din = new BufferedReader(new InputStreamReader(inStream));

                String curLine;
                // Each line goes to execSQL on its own, so a statement must not span lines and a
                // line must not hold more than one statement.
                while((curLine=din.readLine())!=null) {
                    Log.d(LOG_TAG, "sql " + curLine);
                    db.execSQL(curLine);
                }

            } catch(IOException e) {
                Log.e(LOG_TAG, "error reading insert values");
            } catch(SQLException e) {
                Log.e(LOG_TAG, "insert initial values fail!");
            } catch (UnsupportedOperationException e) {
                Log.e(LOG_TAG, e.toString());
            }

            // Closing runs after the catches whatever happened above; each close is guarded by a
            // null check because openRawResource may have thrown before either stream existed.
            try {
                if(inStream != null) {
                    inStream.close();
                }
                if(din != null) {
                    din.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "error closing InputStream and BufferedReader");
            }
        }
    }

    @Override
    public boolean onCreate() {
        if (DEBUG) Log.d(LOG_TAG, "onCreate");

        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int numInserted = 0;
        db.beginTransaction();
        try {
            // The returned count is always values.length. A row that fails inside insert returns
            // null there instead of throwing, so it still counts and does not roll back the batch.
            numInserted = values.length;
            for(int i=0; i<numInserted; i++) {
                insert(uri, values[i]);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // One notification for the whole batch URI, on top of the one each successful insert
        // already sent for its own row URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return numInserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = sURIMatcher.match(uri);

        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so the caller's ContentValues is never changed by this call.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = 0;
        // Only collection codes are accepted; an *_ID URI falls to default and throws, since the
        // row id comes from the database.
        switch(match) {
        case SERVICES:
            // The second argument is the column SQLite sets to NULL when values is empty, because
            // an INSERT with no columns is not valid SQL.
            rowId = db.insert("service", "service_name", values);
            break;
        case USERS:
            // Fails with rowId -1 when the (sid, user_id, friend_of) triple already exists, and
            // that failure ends up as a null return.
            rowId = db.insert("user", "user_name", values);
            break;
        case ALBUMS:
            // Unique on (sid, uid, album_id); a duplicate album for the same owner and service is
            // rejected rather than replaced.
            rowId = db.insert("album", "album_name", values);
            break;
        case EVENTS:
            // Unique on (sid, event_id, uid); the same event can be stored once per user per
            // service.
            rowId = db.insert("event", "name", values);
            break;
        case EVENT_MEMBERS:
            rowId = db.insert("event_member", "eid", values);
            break;
        case FRIEND_INVITES:
            // Unique on (sid, uid, from_user_id), so at most one invite from a given sender per
            // account.
            rowId = db.insert("friend_invite", "uid", values);
            break;
        case GROUP_INVITES:
            rowId = db.insert("group_invite", "group_name", values);
            break;
        case MSG_UPDATES:
            rowId = db.insert("msg_update", "type", values);
            break;
        case PHOTO_UPDATES:
            // photo_update has no UNIQUE constraint, so repeated inserts of the same photo_id all
            // succeed as separate rows.
            rowId = db.insert("photo_update", "photo_id", values);
            break;
        case PROFILE_UPDATES:
            rowId = db.insert("profile_update", "uid", values);
            break;
        case PHOTO_CACHES:
            // Unique on (photo_id, sid, album_id) for cached photos.
            rowId = db.insert("photo_cache", "photo_id", values);
            break;
        case USER_HASHES:
            // user_hash has no UNIQUE constraint and its user_hash column is NOT NULL, so values
            // without user_hash fail.
            rowId = db.insert("user_hash", "user_id", values);
            break; 
        default: 
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Uri resUri = null;
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as success and
        // earns a change notification.
        if (rowId > 0) {
            resUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(resUri, null);
        } else {
            Log.w(LOG_TAG, "Failed to insert row into " + uri);
        }

        return resUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // A caller's sort order wins when given; otherwise each branch puts in its own default, so
        // an explicit order is never replaced.
        boolean isDefaultSortOrder = TextUtils.isEmpty(sortOrder);
        String defaultSortOrder = null;

        final String url = uri.toString();
        switch (sURIMatcher.match(uri)) {
        case UriMatcher.NO_MATCH: {
            // join query: the path segments after the join URI name the tables
            if(url.startsWith(join)){
                StringBuilder table = new StringBuilder();
                String str = url.substring(join.length());
                String[] array = str.split("/");
                int count = 0;
                for(String k : array){
                    // The first element is always the text before the first slash after the
                    // prefix, empty in the example, so it never names a table.
                    if(++count == 1) continue;
                    table.append(k + ",");
                }
                // Needs at least one table name after the skipped element, or there is no trailing
                // comma for lastIndexOf to find.
                table.deleteCharAt(table.lastIndexOf(","));

                // No projection map is set for a join, so projection, selection and sort go to
                // SQLite as given and must use names that are unambiguous across the joined
                // tables.
                qb.setTables(table.toString());
            }
            if (isDefaultSortOrder) {
                // defaultSortOrder is still null here, so a join with no caller sort order runs
                // unordered.
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case SERVICES: {
            qb.setTables("service");
            // With the map set, the builder accepts only columns listed in
            // Service.SERVICE_PROJECTION.
            qb.setProjectionMap(mServiceProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case SERVICES_ID: {
            qb.setTables("service");
            qb.setProjectionMap(mServiceProjectionMap);
            // The numeric id from the URI is added to the WHERE clause before the caller's
            // selection, so the caller's clause can narrow the row but never widen it.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case USERS: {
            qb.setTables("user");
            qb.setProjectionMap(mUserProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case USERS_ID: {
            qb.setTables("user");
            qb.setProjectionMap(mUserProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case ALBUMS: {
            qb.setTables("album");
            qb.setProjectionMap(mAlbumProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case ALBUMS_ID: {
            qb.setTables("album");
            qb.setProjectionMap(mAlbumProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case EVENTS: {
            qb.setTables("event");
            qb.setProjectionMap(mEventProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case EVENTS_ID: {
            qb.setTables("event");
            qb.setProjectionMap(mEventProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case EVENT_MEMBERS: {
            qb.setTables("event_member");
            qb.setProjectionMap(mEventMemberProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case EVENT_MEMBERS_ID: {
            qb.setTables("event_member");
            qb.setProjectionMap(mEventMemberProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case FRIEND_INVITES: {
            qb.setTables("friend_invite");
            qb.setProjectionMap(mFriendInviteProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case FRIEND_INVITES_ID: {
            qb.setTables("friend_invite");
            qb.setProjectionMap(mFriendInviteProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case GROUP_INVITES: {
            qb.setTables("group_invite");
            qb.setProjectionMap(mGroupInviteProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case GROUP_INVITES_ID: {
            qb.setTables("group_invite");
            qb.setProjectionMap(mGroupInviteProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case MSG_UPDATES: {
            qb.setTables("msg_update");
            qb.setProjectionMap(mMsgUpdateProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case MSG_UPDATES_ID: {
            qb.setTables("msg_update");
            qb.setProjectionMap(mMsgUpdateProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case PHOTO_UPDATES: {
            qb.setTables("photo_update");
            qb.setProjectionMap(mPhotoUpdateProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case PHOTO_UPDATES_ID: {
            qb.setTables("photo_update");
            qb.setProjectionMap(mPhotoUpdateProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case PROFILE_UPDATES: {
            qb.setTables("profile_update");
            qb.setProjectionMap(mProfileUpdateProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case PROFILE_UPDATES_ID: {
            qb.setTables("profile_update");
            qb.setProjectionMap(mProfileUpdateProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case PHOTO_CACHES: {
            qb.setTables("photo_cache");
            qb.setProjectionMap(mPhotoCacheProjectionMap);
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case PHOTO_CACHES_ID: {
            qb.setTables("photo_cache");
            qb.setProjectionMap(mPhotoCacheProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            defaultSortOrder =  "_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;            
        }
        case USER_HASHES: {
            // user_hash gets no projection map, so any requested column goes straight through to
            // SQLite.
            qb.setTables("user_hash");
            // Sorted by user_id instead of "_id", unlike every other table.
            defaultSortOrder =  "user_id ASC";
            if (isDefaultSortOrder) {
                sortOrder = defaultSortOrder;
            }
            break;          
        }
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The readable database is opened only after the switch, so an unknown URI throws before
        // any database work.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c;
        // Whatever case matched, a URL starting with the raw query prefix ignores the query
        // builder along with the caller's projection, selection, arguments and sort order.
        if(url.startsWith(raw_query)){
            // raw query: the URL-encoded SQL follows the raw query URI; only a SELECT runs, so a
            // caller reads through it and alters nothing
            String rawSQL = url.substring(raw_query.length() + 1);
            try {
                // If decoding fails, the exception is only logged and the still-encoded text goes
                // on to the statement type check.
                rawSQL = URLDecoder.decode(rawSQL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, e.toString());
            }
            // getSqlStatementType classifies by the leading keyword, and anything but a SELECT
            // ends the call with an exception before it reaches the database.
            if (DatabaseUtils.getSqlStatementType(rawSQL) != DatabaseUtils.STATEMENT_SELECT) {
                throw new IllegalArgumentException("Not a SELECT " + uri);
            }
            // No bind arguments are passed, so every value must sit literally in the decoded SQL.
            c = db.rawQuery(rawSQL, null);
        } else {
            c = qb.query(
                    db,            // The database to query
                    projection,    // The columns to return from the query
                    selection,     // The columns for the where clause
                    selectionArgs, // The values for the where clause
                    null,          // don't group the rows
                    null,          // don't filter by row groups
                    sortOrder      // The sort order
                    );
        }
        // Registered on the URI the caller passed, so notifyChange on it, or on a URI below it,
        // from insert, update or delete tells this cursor to refresh.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String where,
            String[] whereArgs) {
        ContentValues values;
        if (initialValues != null) {
            // A null value set becomes an empty copy; the caller's values are never changed.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (sURIMatcher.match(uri)) {
        case SERVICES: {
            // Collection URIs pass the caller's where clause through untouched; a null where
            // updates every row of the table.
            count = db.update("service", values, where, whereArgs);
            break;            
        }
        case SERVICES_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("service", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case USERS: {
            count = db.update("user", values, where, whereArgs);
            break;            
        }
        case USERS_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("user", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case ALBUMS: {
            count = db.update("album", values, where, whereArgs);
            break;            
        }
        case ALBUMS_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("album", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case EVENTS: {
            count = db.update("event", values, where, whereArgs);
            break;            
        }
        case EVENTS_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("event", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case EVENT_MEMBERS: {
            count = db.update("event_member", values, where, whereArgs);
            break;            
        }
        case EVENT_MEMBERS_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("event_member", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case FRIEND_INVITES: {
            count = db.update("friend_invite", values, where, whereArgs);
            break;            
        }
        case FRIEND_INVITES_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("friend_invite", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case GROUP_INVITES: {
            count = db.update("group_invite", values, where, whereArgs);
            break;            
        }
        case GROUP_INVITES_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("group_invite", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case MSG_UPDATES: {
            count = db.update("msg_update", values, where, whereArgs);
            break;            
        }
        case MSG_UPDATES_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("msg_update", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case PHOTO_UPDATES: {
            count = db.update("photo_update", values, where, whereArgs);
            break;            
        }
        case PHOTO_UPDATES_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("photo_update", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case PROFILE_UPDATES: {
            count = db.update("profile_update", values, where, whereArgs);
            break;            
        }
        case PROFILE_UPDATES_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("profile_update", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case PHOTO_CACHES: {
            count = db.update("photo_cache", values, where, whereArgs);
            break;            
        }
        case PHOTO_CACHES_ID: {
            String itemId = uri.getPathSegments().get(1);
            count = db.update("photo_cache", values, 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case USER_HASHES: {
            // user_hash has no row URI, so changes to it are always selected by the caller's where
            // clause.
            count = db.update("user_hash", values, where, whereArgs);
            break;          
        }
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sent even when count is 0, so observers of the URI are told whether or not any row
        // changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        String itemId;
        switch (sURIMatcher.match(uri)) {
        case SERVICES: {
            // A null where on a collection URI deletes every row of that table.
            count = db.delete("service", where, whereArgs);
            break;            
        }
        case SERVICES_ID: {
            // itemId is digits only, guaranteed by the "#" pattern, so it can be joined into the
            // clause without quoting.
            itemId = uri.getPathSegments().get(1);
            count = db.delete("service", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case USERS: {
            count = db.delete("user", where, whereArgs);
            break;            
        }
        case USERS_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("user", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case ALBUMS: {
            count = db.delete("album", where, whereArgs);
            break;            
        }
        case ALBUMS_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("album", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case EVENTS: {
            count = db.delete("event", where, whereArgs);
            break;            
        }
        case EVENTS_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("event", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case EVENT_MEMBERS: {
            count = db.delete("event_member", where, whereArgs);
            break;            
        }
        case EVENT_MEMBERS_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("event_member", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);

            break;            
        }
        case FRIEND_INVITES: {
            count = db.delete("friend_invite", where, whereArgs);
            break;            
        }
        case FRIEND_INVITES_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("friend_invite", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case GROUP_INVITES: {
            count = db.delete("group_invite", where, whereArgs);
            break;            
        }
        case GROUP_INVITES_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("group_invite", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case MSG_UPDATES: {
            count = db.delete("msg_update", where, whereArgs);
            break;            
        }
        case MSG_UPDATES_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("msg_update", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case PHOTO_UPDATES: {
            count = db.delete("photo_update", where, whereArgs);
            break;            
        }
        case PHOTO_UPDATES_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("photo_update", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case PROFILE_UPDATES: {
            count = db.delete("profile_update", where, whereArgs);
            break;            
        }
        case PROFILE_UPDATES_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("profile_update", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case PHOTO_CACHES: {
            count = db.delete("photo_cache", where, whereArgs);
            break;            
        }
        case PHOTO_CACHES_ID: {
            itemId = uri.getPathSegments().get(1);
            count = db.delete("photo_cache", 
                    "_id=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" +  where + ")" : ""), whereArgs);
            break;            
        }
        case USER_HASHES: {
            // The only way to remove user_hash rows, since that table has no row URI.
            count = db.delete("user_hash", where, whereArgs);
            break;          
        }
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sent regardless of how many rows were deleted, including none.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (DEBUG) Log.d(LOG_TAG, "match " + match);

        String type = null;
        switch (match) {
        case SERVICES:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.service";
            break;    
        case SERVICES_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.service";
            break;    
        case USERS:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.user";
            break;    
        case USERS_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.user";
            break;    
        case ALBUMS:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.album";
            break;    
        case ALBUMS_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.album";
            break;    
        case EVENTS:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.event";
            break;    
        case EVENTS_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.event";
            break;    
        case EVENT_MEMBERS:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.event_member";
            break;    
        case EVENT_MEMBERS_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.event_member";
            break;    
        case FRIEND_INVITES:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.friend_invite";
            break;    
        case FRIEND_INVITES_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.friend_invite";
            break;    
        case GROUP_INVITES:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.group_invite";
            break;    
        case GROUP_INVITES_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.group_invite";
            break;    
        case MSG_UPDATES:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.msg_update";
            break;    
        case MSG_UPDATES_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.msg_update";
            break;    
        case PHOTO_UPDATES:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.photo_update";
            break;    
        case PHOTO_UPDATES_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.photo_update";
            break;    
        case PROFILE_UPDATES:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.profile_update";
            break;    
        case PROFILE_UPDATES_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.profile_update";
            break;    
        case PHOTO_CACHES:
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.photo_cache";
            break;    
        case PHOTO_CACHES_ID:
            type =  "vnd.android.cursor.item/vnd.socialnetwork.photo_cache";
            break;    
        case USER_HASHES:
            // The user_hash collection reports an sn_rawcontact type instead of one named after
            // its table.
            type =  "vnd.android.cursor.dir/vnd.socialnetwork.sn_rawcontact";
            break;    
        default:
            // Unlike query, getType gives NO_MATCH no meaning, so join and raw query URIs throw
            // here.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }
}
