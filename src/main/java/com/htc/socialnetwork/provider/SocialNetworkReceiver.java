/*
 * Turns incoming broadcasts into command codes and forwards the same intent to
 * SocialNetworkUpdateService with the code stored under EXTRA_COMMAND. Boot, network check,
 * airplane mode, time change and clear-user each get their own code. Sync, query and logout share
 * COMMAND_DEFAULT. Connectivity changes and unknown actions start nothing.
 */
package com.htc.socialnetwork.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SocialNetworkReceiver extends BroadcastReceiver implements
		Constants {

	private static final String LOG_TAG = "SocialNetworkReceiver";
	private static final boolean DEBUG = false;
	private DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Date mDate;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(LOG_TAG, "onReceive START. time: "
				+ getFormatedTime(System.currentTimeMillis()));
		String action = intent.getAction();
		if (action.equals("android.intent.action.BOOT_COMPLETED")) {

			startUpdateService(context, intent, COMMAND_AFTERBOOT);

		} else if (action.equals("com.htc.socialnetwork.action.CHECK_NETWORK")) {

			startUpdateService(context, intent, COMMAND_CHECKNET);
		} else if (action.equals("android.intent.action.AIRPLANE_MODE")) {
			startUpdateService(context, intent, COMMAND_AIRPLANE);
		} else if (action.equals("android.intent.action.TIME_SET")) {
			startUpdateService(context, intent, COMMAND_TIMECHANGED);

		} else if (action.equals("com.htc.socialnetwork.action.SYNC_NOW")
				|| action.equals("com.htc.socialnetwork.action.QUERY_UPDATE")
				|| action.equals("com.htc.socialnetwork.action.ACTION_LOGOUT")) {
			// All three actions get the same code, so the service has to tell them apart by the
			// intent's action string, which it does in doStart.
			startUpdateService(context, intent, COMMAND_DEFAULT);
		} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			// connectivity changes are ignored
		} else if (action.equals("com.htc.socialnetwork.action.CLEAR_USER")) {

			startUpdateService(context, intent, COMMAND_CLEAR_USER);
		}

		Log.d(LOG_TAG, "onReceive END. time: "
				+ getFormatedTime(System.currentTimeMillis()));
	}

	/**
	 * The received intent is reused rather than copied. Its action and extras, such as
	 * SYNC_SERVICE and SYNC_TYPE, therefore reach the service unchanged, and only the target class
	 * and the command extra are added.
	 */
	private void startUpdateService(Context context, Intent intent, int command) {
		intent.setClass(context, SocialNetworkUpdateService.class);
		intent.putExtra(EXTRA_COMMAND, command);
		context.startService(intent);
	}

	/**
	 * Formats epoch milliseconds in the default time zone as "yyyy-MM-dd HH:mm:ss". It is used
	 * only for the start and end log lines.
	 */
	public String getFormatedTime(long time) {

		mDate = new Date(time);
		return dateformat.format(mDate);
	}
}
