/*
 * Runs as an intent-driven background service for social-network sync: each incoming broadcast
 * action is mapped to a command and dispatched to a handler that starts syncs, reports whether a
 * sync is running, records connectivity loss, or removes data for accounts that are gone. Sync
 * work is handed to a per-service SocialNetworkSyncManager together with the listeners at the
 * bottom of the class, which broadcast results and stop the service once no sync is pending. A
 * connectivity timestamp stored in system settings is written on each connectivity change and read
 * at boot to decide whether the active facebook account is removed. The service name list loaded
 * in onCreate is shared by the handlers that act on every service.
 */
package com.htc.socialnetwork.provider;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.htc.opensense.provider.BaseContactDbWriter;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.provider.task.SocialNetworkSyncManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SocialUpdateService extends IntentService implements Constants {

	private static final String LOG_TAG = "SocialUpdate";

	public enum ActionCmd {
		SYNC_NOW, QUERY_UPATE, CLEAR_USER, CONNECTIVITY_CHANGE, BOOT, ACCOUNT_CHANGED
	}

	/**
	 * Lookup from intent action string to command; an action not present here yields null in
	 * onHandleIntent and is logged and dropped.
	 */
	static HashMap<String, ActionCmd> mActionMap = new HashMap<String, ActionCmd>();

	static {
		mActionMap.put("com.htc.socialnetwork.action.SYNC_NOW", ActionCmd.SYNC_NOW);
		mActionMap.put("com.htc.socialnetwork.action.QUERY_UPDATE", ActionCmd.QUERY_UPATE);
		mActionMap.put("com.htc.socialnetwork.action.CLEAR_USER", ActionCmd.CLEAR_USER);
		mActionMap.put(Intent.ACTION_BOOT_COMPLETED, ActionCmd.BOOT);
		mActionMap.put("android.net.conn.CONNECTIVITY_CHANGE", ActionCmd.CONNECTIVITY_CHANGE);
		mActionMap.put("android.accounts.LOGIN_ACCOUNTS_CHANGED", ActionCmd.ACCOUNT_CHANGED);
	}

	/**
	 * Shared by all callers, so getFormatedTime is synchronized because SimpleDateFormat is not
	 * thread-safe.
	 */
	private static final DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static synchronized String getFormatedTime(final long time) {
		return dateformat.format(new Date(time));
	}

	/**
	 * Filled once in onCreate and read by doSync, queryUpdate and checkIfAccountLogout when they
	 * act on every known service.
	 */
	private String[] serviceNames;

	public SocialUpdateService() {
		super("SocialUpdateService");
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "UpdateService onCreate START. time: " + getFormatedTime(System.currentTimeMillis()));
		// The sync manager needs the application context set before any getSyncManager lookup made
		// by the handlers.
		serviceNames = SocialNetworkFactory.getServiceNames(getApplicationContext());
		SocialNetworkSyncManager.setApplicationContext(getApplicationContext());
		Log.d(LOG_TAG, "UpdateService onCreate END. time: " + getFormatedTime(System.currentTimeMillis()));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, so the handlers
		// below do not run concurrently with each other.
		ActionCmd cmd = mActionMap.get(intent.getAction());
		if (cmd == null) {
			Log.e(LOG_TAG, "Unknown intent action : " + intent.getAction());
			return;
		}

		switch (cmd) {
		case SYNC_NOW:
			doSync(intent);
			break;
		case QUERY_UPATE:
			queryUpdate(intent);
			break;
		case BOOT:
			checkIfNeedToForceLogout();
			break;
		case ACCOUNT_CHANGED:
			checkIfAccountLogout();
			break;
		case CONNECTIVITY_CHANGE:
			checkConnection(intent);
			break;
		// CLEAR_USER is accepted as a known action but triggers no work.
		case CLEAR_USER:
			break;
		default:
			Log.e(LOG_TAG, "Unknown intent action : " + intent.getAction());
			break;
		}
	}

	/**
	 * Syncs one named service with the requested type, or, when no SYNC_SERVICE extra is given,
	 * starts a 65535-type sync on every known service; a missing SYNC_TYPE extra reads as 0.
	 */
	protected void doSync(final Intent intent) {
		String serviceName = null;
		int sync_type = 0;
		Bundle bundle = intent.getExtras();
		Log.d(LOG_TAG, "UpdateService doStart START. time: " + getFormatedTime(System.currentTimeMillis()));
		if (bundle != null) {
			serviceName = bundle.getString("SYNC_SERVICE");
			sync_type = bundle.getInt("SYNC_TYPE");
		}

		if (serviceName != null) {
			if (sync_type == 65535) {
				SocialNetworkSyncManager m = SocialNetworkSyncManager.getSyncManager(serviceName);
				if (m != null) {
					Log.d(LOG_TAG, "Start sync and aquire wake lock 1");
					m.startSync(65535, mOnSyncFinishListener, mOnDuplicateSyncListener);
				}
			} else {
				SocialNetworkSyncManager m = SocialNetworkSyncManager.getSyncManager(serviceName);
				if (m != null) {
					Log.d(LOG_TAG, "Start sync and aquire wake lock 3");
					m.startSync(sync_type, mOnSyncFinishListener, mOnDuplicateSyncListener);
				}
			}
		} else if (serviceNames != null) {
			for (String name : serviceNames) {
				SocialNetworkSyncManager m = SocialNetworkSyncManager.getSyncManager(name);
				if (m != null) {
					Log.d(LOG_TAG, "Start sync and aquire wake lock 2");
					m.startSync(65535, mOnSyncFinishListener, mOnDuplicateSyncListener);
				}
			}
		}
	}

	private void queryUpdate(final Intent intent) {
		boolean res = false;
		String serviceName = null;
		int sync_type = 0;
		String user_id = null;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			serviceName = bundle.getString("SYNC_SERVICE");
			sync_type = bundle.getInt("SYNC_TYPE");
			user_id = bundle.getString("SYNC_USER");
		}

		// Without a service name the result is the OR of isSyncRunning(65535) across all services,
		// so it is true if any one service reports a running sync.
		if (serviceName == null) {
			if (serviceNames != null) {
				for (String name : serviceNames) {
					SocialNetworkSyncManager m = SocialNetworkSyncManager.getSyncManager(name);
					if (m != null) {
						res |= m.isSyncRunning(65535);
					}
				}
			}
		} else {
			SocialNetworkSyncManager m = SocialNetworkSyncManager.getSyncManager(serviceName);
			if (m != null) {
				res = m.isSyncRunning(sync_type);
			}
		}

		// The reply echoes the request extras, so with no service requested SYNC_SERVICE is sent
		// as null and SYNC_TYPE as whatever was read.
		Intent i = new Intent("com.htc.socialnetwork.action.QUERY_UPDATE_RESULT");
		i.putExtra("SYNC_RESULT", res);
		i.putExtra("SYNC_SERVICE", serviceName);
		i.putExtra("SYNC_TYPE", sync_type);
		i.putExtra("SYNC_USER", user_id);
		sendBroadcast(i);
		Log.v(LOG_TAG, "Query result: " + res + " , service: " + serviceName + " , sync_type: " + sync_type + " ,  user id: " + user_id);
	}

	private void checkConnection(final Intent intent) {
		NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
		if (netInfo != null && netInfo.isConnected()) {
			// Storing Long.MAX_VALUE makes the boot check compute now minus MAX_VALUE, a negative
			// interval, so no threshold is reached while the device was last seen connected.
			Settings.System.putString(getContentResolver(), "SOCIAL_NETWORK_LAST_NO_CONNECTION_TIME", String.valueOf(Long.MAX_VALUE));
		} else {
			Log.d(LOG_TAG, "Connectivity change. No connected. time: " + getFormatedTime(System.currentTimeMillis()));
			// Records when connectivity was lost; a later boot measures elapsed time from this
			// value.
			Settings.System.putString(getContentResolver(), "SOCIAL_NETWORK_LAST_NO_CONNECTION_TIME", String.valueOf(System.currentTimeMillis()));
		}
	}

	/**
	 * Only the facebook client is checked; if it cannot be obtained the check ends without
	 * touching any data.
	 */
	private void checkIfNeedToForceLogout() {
		String last_time = Settings.System.getString(getContentResolver(), "SOCIAL_NETWORK_LAST_NO_CONNECTION_TIME");
		String activeUserId;
		try {
			SocialNetworkClient client = SocialNetworkFactory.getSNClientByName("facebook", this);
			activeUserId = client.getDataHelper().getActiveUserId();
		} catch (SocialNetworkException e) {
			Log.d(LOG_TAG, "Error occured", e);
			return;
		}

		if (activeUserId != null) {
			if (last_time != null) {
				long lastTime = Long.parseLong(last_time);
				// Example: lost connection at 1,000,000 ms and booted at 5,000,000 ms gives an
				// interval of 4,000,000 ms, compared against the chosen threshold.
				long interval = System.currentTimeMillis() - lastTime;
				boolean prop = SystemProperties.getBoolean(PROP_CLEAN, false);
				if (prop) {
					Log.d(LOG_TAG, "Test clean db");
					// The 10-minute test threshold is used only when the PROP_CLEAN system property
					// is true.
					if (interval >= TEST_CLEAR_DB_THRESHOLD) {
						cleanDB(this);
					} else {
						Log.d(LOG_TAG, "Test. Not reach clear DB threshold yet");
					}

				} else {
					// 30 days without a connection before the active account is removed.
					if (interval >= CLEAR_DB_THRESHOLD) {
						cleanDB(this);
					} else {
						Log.d(LOG_TAG, "Not reach clear DB threshold yet");
					}
				}
			} else {
				Log.d(LOG_TAG, "LAST_NO_CONNECTION_TIME is NULL");
			}
		}
	}

	/**
	 * Removes the facebook active account through its data helper; a failure to get the client is
	 * only logged.
	 */
	synchronized private void cleanDB(final Context context) {
		try {
			SocialNetworkClient client = SocialNetworkFactory.getSNClientByName("facebook", context);
			boolean res = client.getDataHelper().removeActiveAccount();
			Log.d(LOG_TAG, "clean DB res: " + res);
		} catch (SocialNetworkException e) {
			Log.d(LOG_TAG, e.toString());
		}
	}

	/**
	 * For each service whose account type has no accounts left in AccountManager, cancels its
	 * syncs and deletes its rows from the UserHash table.
	 */
	synchronized private void checkIfAccountLogout() {
		AccountManager am = AccountManager.get(this);
		for (String service : serviceNames) {
			try {
				SocialNetworkFactory.getSNClientByName(service, this); // throws if the service is unknown
				String accountType = "com.htc.socialnetwork." + service;
				// Account types are built as com.htc.socialnetwork plus the service name, the same
				// form onFinish uses for facebook and flickr.
				if (am.getAccountsByType(accountType).length == 0) {
					cancelSync(service);
					ContentResolver resolver = getContentResolver();
					resolver.delete(BaseContactDbWriter.UserHash.CONTENT_URI, "account_type=?", new String[] { accountType });

				}
			} catch (SocialNetworkException e) {
				// ignore service not found error
			}catch(SQLiteException e){
				Log.e(LOG_TAG, "SQLiteException");
			}
		}

	}

	/**
	 * A null service name or a service without a sync manager does nothing.
	 */
	private void cancelSync(final String logout_service) {
		if (logout_service != null) {
			SocialNetworkSyncManager m = SocialNetworkSyncManager.getSyncManager(logout_service);
			if (m != null) {
				m.cancelAll(mOnLogoutListener);
				Log.v(LOG_TAG, "Got Logout action. cancel all for " + logout_service);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called by the sync manager when a sync ends, whether it completed or not; the last update
	 * time is set in both cases.
	 */
	private SocialNetworkSyncManager.OnSyncFinishListener mOnSyncFinishListener = new SocialNetworkSyncManager.OnSyncFinishListener() {

		@Override
		public void onFinish(SocialNetworkClient client, int syncType, boolean hasPendingSync, boolean complete) {
			Log.v(LOG_TAG, "onFinish: " + client.getServiceName() + " , syncType: " + syncType + " , hasPendingSync: " + hasPendingSync + " , complete: " + complete
					+ " , time: " + getFormatedTime(System.currentTimeMillis()));

			long now = System.currentTimeMillis();
			client.setLastUpdateTime(now);

			// Photo update time is set for the 65535 type or for any type whose bit with value 2
			// is set, for example 3 but not 5.
			if (65535 == syncType) {
				client.setPhotoLastUpdateTime(now);
			} else if ((syncType & 2) != 0 ) {
				client.setPhotoLastUpdateTime(now);
			}

			Intent i = new Intent("com.htc.socialnetwork.action.SYNC_FINISH");
			if (complete) {
				i.putExtra("SYNC_SERVICE", client.getServiceName());
				i.putExtra("SYNC_RESULT", "SYNC_SUCCESS");
			} else {
				i.putExtra("SYNC_SERVICE", client.getServiceName());
				i.putExtra("SYNC_RESULT", "SYNC_FAIL");
			}
			i.putExtra("SYNC_TYPE", syncType);
			sendBroadcast(i);

			// Only 65535-type syncs of facebook or flickr notify the contacts provider; other
			// services leave accountType null and send nothing.
			if (syncType == 65535) {
				String accountType = null;
				if("facebook".equals(client.getServiceName())){
					accountType = "com.htc.socialnetwork.facebook";
				}else if("flickr".equals(client.getServiceName())){
					accountType = "com.htc.socialnetwork.flickr";
				}
				
				if (!TextUtils.isEmpty(accountType)) {
					Intent i1 = new Intent("com.htc.opensense.provider.intent.ACTION_SYNC_CONTACTS");
					i1.putExtra("com.htc.opensense.provider.intent.EXTRA_RESULT", complete);
					i1.putExtra("com.htc.opensense.provider.intent.EXTRA_ACCOUNT_TYPE", accountType);
					sendBroadcast(i1);
				}
			}

			// The service stops only when the manager reports no further pending sync for this
			// client.
			if (!hasPendingSync) {
				stopSelf();
			}
		}
	};

	/**
	 * Called instead of starting when the requested sync is already running, and reports
	 * ALREADY_RUNNING on the same SYNC_FINISH action used for results.
	 */
	private SocialNetworkSyncManager.OnDuplicateSyncListener mOnDuplicateSyncListener = new SocialNetworkSyncManager.OnDuplicateSyncListener() {

		@Override
		public void onDuplicate(SocialNetworkClient client, int syncType) {
			Log.v(LOG_TAG, "onDuplicate: " + client.getServiceName() + " , syncType:" + syncType + " , time: " + getFormatedTime(System.currentTimeMillis()));

			Intent i = new Intent("com.htc.socialnetwork.action.SYNC_FINISH");
			i.putExtra("SYNC_RESULT", "ALREADY_RUNNING");
			i.putExtra("SYNC_SERVICE", client.getServiceName());
			i.putExtra("SYNC_TYPE", syncType);
			sendBroadcast(i);
		}
	};

	/**
	 * Passed to cancelAll in cancelSync; it only logs when cancellation is complete.
	 */
	private SocialNetworkSyncManager.OnCancelCompleteListener mOnLogoutListener = new SocialNetworkSyncManager.OnCancelCompleteListener() {

		@Override
		public void onComplete(SocialNetworkClient client) {
			Log.v(LOG_TAG, "onCancelComplete: " + client.getServiceName() + ", time: " + getFormatedTime(System.currentTimeMillis()));
		}
	};
}
