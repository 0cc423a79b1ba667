/*
 * Reads the user's message-update counts from the client and turns each one into an
 * insert-or-update operation keyed by type and uid. The operations are written in batches through
 * the inherited operation list. After a final forced flush it posts one notification whose number
 * and lockscreen text carry the summed count. Fetch and batch errors are handled by error code,
 * and an authentication failure drops the active account and logs out. The boolean result tells
 * SyncTask.run whether the sync succeeded.
 */
package com.htc.socialnetwork.provider.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;

import java.util.Iterator;
import java.util.List;

public class MsgUpdateSyncTask extends SyncTask{

    private static final String LOG_TAG = "SocialNetwork-MsgUpdateSyncTask";

    private String mUid = null;
    private User mUser = null;
    
    private static final String NOTIFICATION_DESCRIPTION1 ="You have ";
    private static final String NOTIFICATION_DESCRIPTION2 =" updates";

    public MsgUpdateSyncTask(Context context, SocialNetworkClient client, String uid, User user) throws SocialNetworkException {
        super(context, client);
        this.mUid = uid;
        this.mUser = user;
    }

   	@Override
    protected boolean doSync() {
        
    	try {
    	
    		// One timestamp is taken up front so every row's last_check_time and the
    		// notification's time match.
    		long currentTime = System.currentTimeMillis();
    		List<com.htc.socialnetwork.Update> updates = mUser.getMsgUpdates();
    		if ( updates != null ) {

    			int updateCount = 0;
    			Iterator<com.htc.socialnetwork.Update> it = updates.iterator();
    			while ( it.hasNext() ) {
                
    				com.htc.socialnetwork.Update update = it.next();
    				Log.d(LOG_TAG, "Type: " + update.getType() + " , UID: " + mUid  + " , count: " + update.getCount());
    				
    				ContentValues values = new ContentValues();
    				values.put("type", update.getType());
    				values.put("uid", mUid);
    				values.put("count", update.getCount());
                	values.put("last_check_time", currentTime);
                
    				// A null builder skips the row, and its count is then left out of the
    				// notification total.
    				ContentProviderOperation.Builder builder = mDataHelper.getInsertOrUpdateMsgUpdateOperation(values);
                
    				Log.d(LOG_TAG, "add new event");
                
    				if ( builder != null ) {
    					operationList.add(builder.build());
                    
    					// Writes only once 30 operations are queued; a failing batch throws
    					// SocialNetworkException, which ends the loop and lands in the catch
    					// below.
    					checkShouldapplyBatch(false);
                    
    					updateCount += update.getCount();
    				}
    				else
    					Log.d(LOG_TAG, "builder = null");
                
    				Log.d(LOG_TAG, "length " + operationList.size());
    			}
            
    			// Forces out the leftover operations: for example, 35 updates give one batch of 30
    			// inside the loop and a batch of 5 here.
    			checkShouldapplyBatch(true);
            
    			//Generate Notification
    			Notification notification = new Notification();
    			notification.when = currentTime;
    			// With counts 3 and 4 this is 7, and the lockscreen text reads "You have 7
    			// updates".
    			notification.number = updateCount;
    			notification.extras.putString("lockscreen_title", mClient.getServiceName());
    			notification.extras.putString("lockscreen_text", NOTIFICATION_DESCRIPTION1 + updateCount + NOTIFICATION_DESCRIPTION2);
    			((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(6005, notification);
        
    		}
            
            // Also reached when updates is null, so a null list counts as success with no rows
            // written and no notification.
            mRetryFail = false;
        }
    	catch (SocialNetworkException e) {
        	switch (e.getErrorCode()) {
        		case 2009:
        			Log.d(LOG_TAG, "getMsgUpdates not supported by " + mClient.getServiceName());      			
        			// An unsupported call is not treated as a failure, so the task reports
        			// success; any other code leaves mRetryFail true and the task reports failure.
        			mRetryFail = false;
        			break;
        		case 2020:
        			// Needs setSyncManager to have been called first; this task itself still
        			// reports failure.
        			mSyncManager.cancelAll();
        			break;
        		default:
        			Log.e(LOG_TAG, e.toString());        			
        			break;
        	}
        }
    	catch (AuthenticationException e) {
        	// user log out while sync with server or session token expired
        	try {
        		mClient.getDataHelper().removeActiveAccount();
				mClient.Logout();
			} catch (SocialNetworkException e1) {
				// ignored, the account is being dropped anyway
			}        		
        	Log.d(LOG_TAG, "User logout while sync with server or session token expired. Please login again.");
        	
    	} finally {
    		// The task holds no user references after doSync returns.
    		mUid = null;
    		mUser = null;            
        }
        
        return !mRetryFail;
    }
}
