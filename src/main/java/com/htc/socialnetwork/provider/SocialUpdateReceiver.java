/*
 * Forwards every broadcast it receives to SocialUpdateService through startService, after logging
 * its action.
 */
package com.htc.socialnetwork.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SocialUpdateReceiver extends BroadcastReceiver  {

	 private final static String LOG_TAG = "SocialUpdate";

	 @Override
	 public void onReceive(Context context, Intent intent) 
	 {
	     
	     Log.d(LOG_TAG, "Start SocialUpdate service with " + intent.getAction());
	     // Only the target class changes, so the action and extras pass through to the service as
	     // received.
	     intent.setClass(context, SocialUpdateService.class);
	     	     
	     context.startService(intent);
	     
	     
	 }
}
