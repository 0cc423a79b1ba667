/*
 * Runs social-network sync requests off the main thread. onStart wraps each intent in a DO_START
 * message for a handler on a shared low-priority HandlerThread, and doStart then acts on the
 * intent's action: it starts syncs, cancels a service's work on logout, or broadcasts whether a
 * sync is running. Sync managers report back through the listener fields. The finish listener
 * stamps update times, broadcasts SYNC_FINISH, and stops the service once no sync is pending.
 * While a SYNC_NOW has been handled, a receiver pauses or resumes every sync manager on
 * background-operation stop and go broadcasts.
 */
package com.htc.socialnetwork.provider;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.provider.task.SocialNetworkSyncManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SocialNetworkUpdateService extends  Service 
{
	public static final boolean DEV = true;

	private static final int DO_START = 1;

	private static final String LOG_TAG = "SocialNetworkUpdateService";

	/**
	 * These are static, so the worker thread and its looper are created by the first onCreate and
	 * shared by every later instance of the service.
	 */
	private static Looper mLooper;
	private static Handler mHandler;
	private static HandlerThread mThread;
	private String[] serviceNames;

	private PowerManager mPowerManager;
	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	private PowerManager.WakeLock mWakeLock;
	public static final boolean DEBUG = true;
	private DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Date mDate;
	
	/**
	 * Called by a sync manager when a sync ends. It always sets the last update time. It sets the
	 * photo update time only for the all-types value 65535, or when bit value 2 is set: syncType 3
	 * (binary 11) updates photos, syncType 1 does not.
	 */
	private SocialNetworkSyncManager.OnSyncFinishListener mOnSyncFinishListener = new SocialNetworkSyncManager.OnSyncFinishListener() {

		@Override
		public void onFinish(SocialNetworkClient client, int syncType, boolean hasPendingSync,
				boolean complete) {
			Log.v(LOG_TAG, "onFinish: " + client.getServiceName()
					+ " , syncType: " + syncType + " , hasPendingSync: " + hasPendingSync
					+ " , complete: " + complete + " , time: "+ getFormatedTime(System.currentTimeMillis()));
			long now = System.currentTimeMillis();
			client.setLastUpdateTime(now); 
			if (65535 == syncType)
			{
				client.setPhotoLastUpdateTime(now);
			}
			else if ((syncType & 2) != 0)
			{
				client.setPhotoLastUpdateTime(now);
			}

			Intent i = new Intent("com.htc.socialnetwork.action.SYNC_FINISH");
			if (complete)
			{
				i.putExtra("SYNC_RESULT", "SYNC_SUCCESS");
			} 
			else
			{
				i.putExtra("SYNC_RESULT", "SYNC_FAIL");
			} 

			i.putExtra("SYNC_SERVICE", client.getServiceName());
			i.putExtra("SYNC_TYPE", syncType);
			SocialNetworkUpdateService.this.sendBroadcast(i);

			// The service stops only when the manager reports nothing queued; otherwise it stays
			// alive for the pending sync's own onFinish.
			if (!hasPendingSync) {
				stopSelf();
			}
		}

	};
	
	
	/**
	 * Fires when a requested sync is already running. It only broadcasts ALREADY_RUNNING; update
	 * times are left alone and the service is not stopped.
	 */
	private SocialNetworkSyncManager.OnDuplicateSyncListener mOnDuplicateSyncListener = new SocialNetworkSyncManager.OnDuplicateSyncListener() {

		@Override
		public void onDuplicate(SocialNetworkClient client, int syncType) {
			Log.v(LOG_TAG, "onDuplicate: " + client.getServiceName() + " , syncType:" + syncType + " , time: "+ getFormatedTime(System.currentTimeMillis()));
			Intent i = new Intent("com.htc.socialnetwork.action.SYNC_FINISH");
			i.putExtra("SYNC_RESULT",
					"ALREADY_RUNNING");
			i.putExtra("SYNC_SERVICE", client.getServiceName());
			i.putExtra("SYNC_TYPE", syncType);
			SocialNetworkUpdateService.this.sendBroadcast(i);
		}
	};
	
	
	/**
	 * Completion callback for cancelAll on logout; it only logs.
	 */
	private SocialNetworkSyncManager.OnCancelCompleteListener mOnLogoutListener = new SocialNetworkSyncManager.OnCancelCompleteListener() {

		@Override
		public void onComplete(SocialNetworkClient client) {
			Log.v(LOG_TAG, "onCancelComplete: " + client.getServiceName() + ", time: "+ getFormatedTime(System.currentTimeMillis()));
			// do nothing
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is driven only through startService intents.
		return null;
	}

	public void onCreate() {
		super.onCreate();

		if (DEBUG)
			Log.d(LOG_TAG, "UpdateService onCreate START. time: "+ getFormatedTime(System.currentTimeMillis()));

		// These names are what doStart loops over when a request carries no SYNC_SERVICE extra.
		serviceNames = SocialNetworkFactory.getServiceNames(getApplicationContext());
		// This runs before any message is posted, so the context is set before doStart first calls
		// getSyncManager.
		SocialNetworkSyncManager.setApplicationContext(getApplicationContext());
		
		// If getSystemService throws, the exception is swallowed and the manager fields stay null.
		try
		{
			mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		}
		catch (Exception e)
		{
		}

		// The null check makes later service instances reuse the running thread instead of
		// starting another one; the priority is lowered after start on the live thread.
		if (null == mThread)
		{
			mThread = new HandlerThread(LOG_TAG);
			mThread.start();
			mLooper = mThread.getLooper();
			mThread.setPriority(Thread.MIN_PRIORITY);
		}
		// Each instance handles its own starts, so stopSelf and the receiver reach the live one.
		mHandler = new Handler(mLooper, new HandlerCallback());
		Log.d(LOG_TAG, "UpdateService onCreate END. time: "+ getFormatedTime(System.currentTimeMillis()));
	}

	/**
	 * This only enqueues the intent and returns, so the sync dispatch in doStart runs on the
	 * worker thread rather than the main thread.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.d(LOG_TAG, "UpdateService onStart START. time: "+ getFormatedTime(System.currentTimeMillis()));
		
		Message message = Message.obtain(mHandler, DO_START, intent);
		message.sendToTarget();
		Log.d(LOG_TAG, "UpdateService onStart END. time: "+ getFormatedTime(System.currentTimeMillis()));
	}

	/**
	 * Runs on the handler thread. When the bundle or an extra is missing, the strings stay null
	 * and sync_type is 0, because Bundle.getInt returns 0 for an absent key.
	 */
	private void doStart(Intent intent) 
	{
		Log.d(LOG_TAG, "UpdateService doStart START. time: "+ getFormatedTime(System.currentTimeMillis()));
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		String serviceName = null;
		int sync_type = 0;
		String user_id = null;
		String logout_service = null;

		if (bundle != null)
		{
			serviceName = bundle
					.getString("SYNC_SERVICE");
			sync_type = bundle.getInt("SYNC_TYPE");
			user_id = bundle.getString("SYNC_USER");
			logout_service = bundle.getString("LOGOUT_SERVICE");
		}

		// The traffic-light receiver is registered at most once per instance, guarded by its null
		// field, and it stays registered until onDestroy.
		if (action.equals("com.htc.socialnetwork.action.SYNC_NOW"))
		{
			IntentFilter filter = new IntentFilter();
			if (null == mBackgroundTrafficLightReceiver) {
				mBackgroundTrafficLightReceiver = new BackgroundTrafficLightReceiver();
				filter.addAction("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO");
				filter.addAction("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP");
				registerReceiver(mBackgroundTrafficLightReceiver, filter);
			}
			// There are three cases. With a service named and a specific type, only that type is
			// synced. With a service named and type 65535, all types are synced for that service.
			// With no service, every known service gets a 65535 sync. For example, SYNC_SERVICE
			// without SYNC_TYPE gives sync_type 0, which is not 65535, so startSync(0, ...) is
			// called.
			if (serviceName != null && sync_type != 65535)
			{
				SocialNetworkSyncManager m = SocialNetworkSyncManager
						.getSyncManager(serviceName);
				if (m != null)
				{
					m.startSync(sync_type, mOnSyncFinishListener,
							mOnDuplicateSyncListener);
				} 
			} 
			else if (serviceName != null)
			{
				SocialNetworkSyncManager m = SocialNetworkSyncManager
						.getSyncManager(serviceName);
				if (m != null)
				{
					m.startSync(65535,
							mOnSyncFinishListener, mOnDuplicateSyncListener);
				}

			} 
			else if (serviceNames != null)
			{
				for (String name : serviceNames)
				{
					SocialNetworkSyncManager m = SocialNetworkSyncManager
							.getSyncManager(name);
					if (m != null)
					{
						m.startSync(65535,
								mOnSyncFinishListener, mOnDuplicateSyncListener);
					} 
				}
			}
		}
		else if (action.equals("com.htc.socialnetwork.action.ACTION_LOGOUT"))
		{
			// Logout reads the LOGOUT_SERVICE extra, not SYNC_SERVICE, and cancels every task of
			// that one service's manager.
			if (logout_service != null)
			{
				SocialNetworkSyncManager m = SocialNetworkSyncManager
						.getSyncManager(logout_service);
				if (m != null)
				{
					m.cancelAll(mOnLogoutListener);
					Log.v(LOG_TAG, "Got Logout action. cancel all for "
							+ logout_service);
				}

			}

		}
		else if (action.equals("com.htc.socialnetwork.action.QUERY_UPDATE"))
		{
			// res stays false when no matching manager exists, so an unknown service name is
			// reported as not running.
			boolean res = false;
			if (serviceName == null)
			{
				if (serviceNames != null)
				{
					for (String name : serviceNames)
					{
						SocialNetworkSyncManager m = SocialNetworkSyncManager
								.getSyncManager(name);
						if (m != null)
						{
							// The non-short-circuit |= still queries every manager after one
							// reports true.
							res |= m.isSyncRunning(65535);
						}
					}
				}
			}
			else
			{
				SocialNetworkSyncManager m = SocialNetworkSyncManager
						.getSyncManager(serviceName);
				if (m != null)
				{
					res = m.isSyncRunning(sync_type);
				} 
			}

			// The reply echoes the request's extras, so SYNC_SERVICE and SYNC_USER may be null and
			// SYNC_TYPE may be 0.
			Intent i = new Intent("com.htc.socialnetwork.action.QUERY_UPDATE_RESULT");
			i.putExtra("SYNC_RESULT", res);
			i.putExtra("SYNC_SERVICE", serviceName);
			i.putExtra("SYNC_TYPE", sync_type);
			i.putExtra("SYNC_USER", user_id);
			sendBroadcast(i);
			Log.v(LOG_TAG, "Query result: " + res + " , service: "
					+ serviceName + " , sync_type: " + sync_type
					+ " ,  user id: " + user_id);
		}
		Log.d(LOG_TAG, "UpdateService doStart END. time: "+ getFormatedTime(System.currentTimeMillis()));
	}

	   /**
	    * This is synchronized because the main thread, the handler thread and the sync callbacks
	    * all call it, and they share the SimpleDateFormat and mDate, which are not thread-safe.
	    */
	   public synchronized String getFormatedTime(long time){
		   mDate = new Date(time);
		   return dateformat.format(mDate);
	   }
	 
	/**
	 * Runs on the worker looper. It returning true marks each message as handled, so the Handler's
	 * own handleMessage is not called; messages other than DO_START, or ones without an Intent,
	 * are dropped.
	 */
	private class HandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case DO_START:
				if (msg.obj != null  && msg.obj instanceof Intent) {
					doStart((Intent) msg.obj);
				}
				break;

			}
			return true;
		}

	}
	
	private void newPowerLock() {

		if (mWakeLock == null)
		{
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
		}
	}

	private void getWakeLock() {
		if (DEBUG)
			Log.i(LOG_TAG, "Trying to get Wake lock");
		try
		{
			if (mWakeLock != null && !mWakeLock.isHeld())
			{
				mWakeLock.acquire();
				if (DEBUG)
					Log.i(LOG_TAG, "Got Wake lock");
			}
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.i(LOG_TAG, "Wake Lock exception: " + e.toString());
		}
	}

	private void releaseWakeLock() {
		if (DEBUG)
			Log.i(LOG_TAG, "Trying to release Wake lock");
		try
		{
			if (mWakeLock != null && mWakeLock.isHeld())
			{
				mWakeLock.release();
				if (DEBUG)
					Log.i(LOG_TAG, "Release Wake lock");
			}
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.i(LOG_TAG, "Release wake Lock exception: " + e.toString());
		}
	}

	private void getWifiLock() {
		if (mWifiManager.isWifiEnabled())
		{
			if (DEBUG)
				Log.i(LOG_TAG, "Trying to get WIFI lock");
			try
			{ 
				if (mWifiLock == null)
				{
					mWifiLock = mWifiManager.createWifiLock(LOG_TAG);
				}
             if (mWifiLock != null && !mWifiLock.isHeld())
             {
            	 mWifiLock.acquire();
            	 if (DEBUG)
            		 Log.i(LOG_TAG, "Got WIFI lock");
             }
			}
			catch (Exception e)
			{
				if (DEBUG)
					Log.i(LOG_TAG, "Wifi Lock exception: " + e.toString());
			}
		}
	}

	private void releaseWifiLock() {
		if (DEBUG)
			Log.i(LOG_TAG, "Trying to release Wifi lock");
		try
		{
			if (mWifiLock != null && mWifiLock.isHeld())
			{
				mWifiLock.release();
				if (DEBUG)
					Log.i(LOG_TAG, "Release WIFI lock");
			}
		}
		catch (Exception e)
		{
			if (DEBUG)
				Log.i(LOG_TAG, "Release wifi Lock exception: " + e.toString());
		}
	}

	/**
	 * unregisterReceiver throws when nothing was registered, which happens when no SYNC_NOW
	 * arrived during this instance's life; catching Throwable lets onDestroy finish in that case.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		 try {
             unregisterReceiver(mBackgroundTrafficLightReceiver);
             mBackgroundTrafficLightReceiver = null;
         } catch (Throwable e) {
         }
		
         if (DEBUG) { 
  			
  			Log.d(LOG_TAG, "onDestroy");
  		}
	}

	/**
	 * Pauses every sync manager on the stop broadcast and resumes them on the go broadcast, the
	 * two actions it is registered for in doStart.
	 */
	class BackgroundTrafficLightReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP")) {
				if (DEBUG) {
					Log.d(LOG_TAG, "receive red light");
				}
				// do iO suspend here.
				SocialNetworkSyncManager.setPauseAll(true);
			} else if (action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO")) {
				if (DEBUG) {
					Log.d(LOG_TAG, "receive green light");
				}
				// do iO resume here.
				SocialNetworkSyncManager.setPauseAll(false);
			} else {
				// don't care yellow light
				if (DEBUG) {
					Log.d(LOG_TAG, "yellow light???");
				}
			}
		}
	}

	/**
	 * A null value means no receiver is registered. The field is volatile because doStart sets it
	 * on the handler thread while onDestroy clears it on the main thread.
	 */
	private volatile BroadcastReceiver mBackgroundTrafficLightReceiver = null;

}
