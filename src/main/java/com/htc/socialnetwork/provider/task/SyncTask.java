/*
 * Base for sync jobs run as a Runnable. run lowers the thread priority, calls the subclass's
 * doSync, passes its result to each listener and then drops its references. Subclasses queue
 * ContentProviderOperations in operationList and push them to the data helper through
 * checkShouldapplyBatch.
 */
package com.htc.socialnetwork.provider.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class SyncTask implements Runnable {
    
    public interface OnFinishListener {

        public void onFinish(boolean success);
    }
    
    protected static final boolean DEBUG = true;
    
    protected static final int RETRY_TIME = 3;
    protected static final int BATCH_LIMIT = 30;

    protected Context mContext = null;
    protected SocialNetworkClient mClient = null;
    protected SocialNetworkDataHelper mDataHelper = null;
    protected SocialNetworkSyncManager mSyncManager = null;
    
    /**
     * Starts true, so doSync counts as failed unless a subclass clears it on success.
     */
    protected boolean mRetryFail = true;
    
    private List<OnFinishListener> mOnFinishListenerList = new LinkedList<OnFinishListener>();
    
    /**
     * Shared with subclasses in this package; its initial capacity matches the batch limit.
     */
    ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(BATCH_LIMIT);

    public SyncTask(Context context, SocialNetworkClient client) throws SocialNetworkException {
        this.mContext = context.getApplicationContext();
        this.mClient = client;
        mDataHelper = mClient.getDataHelper();
    }
    
    protected void setSyncManager(SocialNetworkSyncManager manager) {
    	this.mSyncManager = manager;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        
        boolean res = doSync();
        
        for ( OnFinishListener listener : mOnFinishListenerList ) {
            listener.onFinish(res);
        }

        // Listeners must be added before run, because the list and the other references are
        // cleared here.
        mContext = null;
        mSyncManager = null;
        mClient = null;
        mDataHelper = null;
        mOnFinishListenerList = null;
    }
    
    protected abstract boolean doSync();
    
    protected void addSubTask(SyncTask task) {
    	// Requires setSyncManager first, since mSyncManager starts null.
    	mSyncManager.addTask(task);
    }

    public void addOnFinishListener(OnFinishListener listener) {
        if ( listener == null ) throw new NullPointerException();
        this.mOnFinishListenerList.add(listener);
    }
    
    public ContentProviderResult[] checkShouldapplyBatch(boolean force) throws SocialNetworkException
    {
    	ContentProviderResult[] results = null;
    	
    	// Returns null when nothing is queued, or when fewer than 30 operations are queued and
    	// force is false; for example, 29 queued operations wait for the 30th or for a forced
    	// call.
    	if (operationList.size() == 0) 
    		return null;
    	else if ( operationList.size() < BATCH_LIMIT && !force ) 
    		return null;
    	
        results = mDataHelper.batchInsert(operationList);
        Log.d("SocialNetworkUpdateService ", "batch insert");
        
        // Clearing only after batchInsert returns keeps the operations queued if it throws.
        operationList.clear();
        
    	return results;
    }
}
