/*
 * Schedules background syncs for one social-network service per manager, with managers cached by
 * service name in a static map. A caller's startSync request becomes a MSG_START_SYNC message on
 * the manager's own HandlerThread, where doSync builds a UserSyncTask and runs it on a
 * single-thread executor. Each finishing task calls onFinish, which posts MSG_TASK_FINISH so the
 * handler thread can run the next queued sub-task, end the sync and start the next queued request,
 * or, after cancelAll or loss of network, drain both queues with failed results. While a sync is
 * active, a broadcast receiver turns pause and go actions into a pause flag on every cached
 * manager. setApplicationContext must be called before getSyncManager, because the constructor
 * reads the stored context.
 */
package com.htc.socialnetwork.provider.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.provider.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements SyncTask.OnFinishListener so the manager itself can be added as the finish listener
 * of each task it hands to the executor.
 */
public class SocialNetworkSyncManager implements SyncTask.OnFinishListener, Constants {
    
    private static final String LOG_TAG = "SocialNetworkSyncManager";
    private static final boolean DEBUG = false;
   
    /**
     * Application context shared by all managers; the constructor, doSync, the receiver methods
     * and the broadcast listener all dereference it.
     */
    private static Context sContext;
   
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized
     * getFormatedTime.
     */
    private DateFormat dateformat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /**
     * With a single worker thread, at most one task of this manager runs at a time, and sub-tasks
     * run one after another.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private SocialNetworkClient mClient;
    private String mServiceName;
    private Looper mLooper;
    private Handler mHandler;
    /**
     * AND of all task results for the current sync; MSG_START_SYNC reseeds it to true, and
     * onFinish folds each result into it.
     */
    private boolean mTaskRes;
    private Date mDate;
    /**
     * -1 means no sync is active; isSyncRunning(-1) and the pending checks rely on this value.
     */
    private int mCurrSyncType = -1;
    /**
     * Set from doSync's result on the handler thread and read by startSync on caller threads to
     * choose between queueing and posting a new start message.
     */
    private boolean mDuringSync = false;
    /**
     * Set by MSG_CANCEL_ALL only when work is queued, and cleared again at the end of the cancel
     * branch of MSG_TASK_FINISH.
     */
    private boolean mCancelAll;
    /**
     * Listener of the running sync, taken from its SyncElem when the sync starts and cleared once
     * its result has been reported.
     */
    private OnSyncFinishListener mOnSyncFinishListener = null;
    
    /**
     * Looks up the client for the name, passes it the default display size, and starts a named
     * HandlerThread whose looper drives HandlerCallback; sContext must already be set.
     */
    private SocialNetworkSyncManager(String serviceName) throws SocialNetworkException {

        mClient = SocialNetworkFactory.getSNClientByName(serviceName, sContext);

        if(mClient == null) {
            // The exception makes getSyncManager return null and cache nothing, so a later call
            // tries to build the manager again.
            throw new SocialNetworkException(2017);
        }
        
        mServiceName = mClient.getServiceName();
        
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        mClient.setDisplaySize(dm.widthPixels, dm.heightPixels);

        HandlerThread thread = new HandlerThread(serviceName);
        thread.start();
        mLooper = thread.getLooper();
        // The priority is lowered after the looper is obtained, so only the handler thread's
        // message handling is affected.
        thread.setPriority(Thread.MIN_PRIORITY);
        mHandler = new Handler(mLooper, new HandlerCallback());
    }

    /**
     * Guards the scans in hasPendingSyncs and IsCurrentSyncServicePending; getSyncManager
     * synchronizes on the class instead.
     */
    private static final Object LOCK = new Object();
    private static ConcurrentHashMap<String, SocialNetworkSyncManager> sSyncManagerMap 
        = new ConcurrentHashMap<String, SocialNetworkSyncManager>();
    
    /**
     * Stores the application context of the given context instead of the context itself.
     */
    public static void setApplicationContext(Context context){
        sContext = context.getApplicationContext();
    }
    
    public static Context getContext(){
        return sContext;
    }
    

    /**
     * Class-level synchronization keeps two callers from both constructing a manager for the same
     * name; returns null when no client exists for the name.
     */
    public static synchronized SocialNetworkSyncManager getSyncManager(String serviceName){
        SocialNetworkSyncManager syncManager = sSyncManagerMap.get(serviceName);
        if(syncManager == null){
            try {
                syncManager = new SocialNetworkSyncManager(serviceName);
            } catch (SocialNetworkException e) {
                // syncManager is still null here, so the caller gets null.
                return syncManager;
            }

            sSyncManagerMap.put(serviceName, syncManager);
        }
        
        return syncManager;
    }

    /**
     * One sync request: carried as the obj of MSG_START_SYNC and stored in mPendingSyncs while
     * another sync runs.
     */
    private static final class SyncElem {
        int syncType;
        OnSyncFinishListener onFinishListener;
        OnDuplicateSyncListener onDuplicateSyncListener;
        
        public SyncElem(int sync, OnSyncFinishListener onFinishListener, OnDuplicateSyncListener onDuplicateListener){
            this.syncType = sync;
            this.onFinishListener = onFinishListener;
            this.onDuplicateSyncListener = onDuplicateListener;
        }
    }
    
    
    
    /**
     * Sub-tasks added through addTask during a sync; each MSG_TASK_FINISH runs the next one, and
     * the sync only counts as finished once this queue is empty.
     */
    private LinkedBlockingQueue<SyncTask> mPendingSubTasks = new LinkedBlockingQueue<SyncTask>();
    /**
     * Requests that arrived while a sync was running, in FIFO order; one is started after each
     * finished sync.
     */
    private LinkedBlockingQueue<SyncElem> mPendingSyncs = new LinkedBlockingQueue<SyncElem>();
    
    public interface OnSyncFinishListener {
        /**
         * hasPendingSyncsOfAllService is computed over all cached managers, not only the one
         * reporting.
         */
        public void onFinish(final SocialNetworkClient client, final int syncType, final boolean hasPendingSyncsOfAllService, final boolean result);
    }

    public interface OnCancelCompleteListener {
        public void onComplete(final SocialNetworkClient client);
    }

    public interface OnDuplicateSyncListener {
        public void onDuplicate(final SocialNetworkClient client, final int syncType);
    }
    
    /**
     * Message codes handled by HandlerCallback on the manager's handler thread.
     */
    private static final int MSG_TASK_FINISH = 1;
    private static final int MSG_START_SYNC = 2;
    private static final int MSG_CANCEL_ALL = 3;
    /**
     * Written by setPause from the receiver's thread and read by task threads in the listener
     * added by addTask.
     */
    private boolean paused = false;
    /**
     * All three message kinds run on the one handler thread, so the state changes they make do not
     * interleave with each other; mCancelAllListener is kept from MSG_CANCEL_ALL until a cancel
     * branch of MSG_TASK_FINISH reports completion.
     */
    private class HandlerCallback implements Handler.Callback {
        OnCancelCompleteListener mCancelAllListener = null;
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_START_SYNC) {
                if (isCancelAll()) {
                    Log.d(LOG_TAG,
                            "cancelAll at MSG_START_SYNC , "
                                    + mServiceName
                                    + " , time: "
                                    + getFormatedTime(System
                                            .currentTimeMillis())
                                    + " pendingSubTasks size: "
                                    + mPendingSubTasks.size()
                                    + " , pendingSyncs size: "
                                    + mPendingSyncs.size());

                    // retry once the cancellation has been handled
                    Message newMsg = Message.obtain(mHandler, msg.what,
                            msg.arg1, msg.arg2, msg.obj);
                    // A new Message is built because msg is recycled by the looper once this
                    // method returns; the request is retried every second for as long as
                    // mCancelAll stays set.
                    mHandler.sendMessageDelayed(newMsg, 1000);
                } else {
                    SyncElem se = null;
                    if (msg.obj != null && msg.obj instanceof SyncElem) {
                        se = (SyncElem) msg.obj;
                    }

                    // A sync may have started after the caller's check in startSync, so the
                    // request goes through startSync again to be reported as a duplicate or queued
                    // instead of run at once.
                    if (mDuringSync) {
                        Log.d(LOG_TAG,
                                "mDuringSync is TRUE at MSG_START_SYNC , "
                                        + mServiceName
                                        + " , time: "
                                        + getFormatedTime(System
                                                .currentTimeMillis())
                                        + " pendingSubTasks size: "
                                        + mPendingSubTasks.size()
                                        + " , pendingSyncs size: "
                                        + mPendingSyncs.size()
                                        + " , mCurrSyncType: "
                                        + mCurrSyncType);
                        if (se == null){
                            Log.e(LOG_TAG, "SyncElem is NULL at START_SYNC");
                            // With no SyncElem there are no listeners, so this request finishes
                            // silently.
                            startSync(msg.arg1, null, null);
                        } else {
                            startSync(msg.arg1, se.onFinishListener, se.onDuplicateSyncListener);
                        }
                    } else {
                        // Idle path: this request becomes the current sync and its listener
                        // becomes the one to be told of the result.
                        mCurrSyncType = msg.arg1;
                        if(se != null)
                            mOnSyncFinishListener = se.onFinishListener;
                        // This is the seed value for the AND in onFinish(boolean). It is reset for
                        // every new sync before the task starts, so a task that fails at once is
                        // not counted as a success.
                        mTaskRes = true;
                        // doSync returns false when no task was started, because the active user
                        // is incomplete or a SocialNetworkException occurred; no MSG_TASK_FINISH
                        // will come then.
                        mDuringSync = doSync(mCurrSyncType);
                        Log.v(LOG_TAG, "MSG_START_SYNC: " + mServiceName + " , syncType:" + mCurrSyncType + " , time: "
                                + getFormatedTime(System.currentTimeMillis()));

                        if (!mDuringSync) {
                            Log.d(LOG_TAG,
                                    "mDuringSync is FALSE at MSG_START_SYNC , "
                                            + mServiceName
                                            + " , time: "
                                            + getFormatedTime(System
                                                    .currentTimeMillis()));
                            // With no task running, the failure is reported here and the next
                            // queued request is started, for example a queued 0x4 request is
                            // posted as MSG_START_SYNC with arg1 0x4.
                            int tmpType = mCurrSyncType;
                            mCurrSyncType = -1;
                            if (mOnSyncFinishListener != null){
                                // hasPendingSyncs runs after mCurrSyncType is reset to -1, so this
                                // manager only counts as busy if it still has queued requests.
                                mOnSyncFinishListener.onFinish(mClient, tmpType, hasPendingSyncs(), false);
                            }
                            mOnSyncFinishListener = null;
                            if (mPendingSyncs.size() != 0) {
                                Log.d(LOG_TAG,
                                        "mPendingSyncs not 0 at MSG_START_SYNC , "
                                                + mServiceName
                                                + " , time: "
                                                + getFormatedTime(System
                                                        .currentTimeMillis()));
                                SyncElem s = mPendingSyncs.remove();
                                Message m = Message.obtain(mHandler,
                                        MSG_START_SYNC, s.syncType, 0, s);
                                m.sendToTarget();
                            }
                        } else {
                            Log.d(LOG_TAG,
                                    "mDuringSync is TRUE at MSG_START_SYNC , "
                                            + mServiceName
                                            + " , time: "
                                            + getFormatedTime(System
                                                    .currentTimeMillis()));
                        }
                    }
                }
            } else if (msg.what == MSG_TASK_FINISH) {
                // Arrives once per finished task, both for the main UserSyncTask and for each
                // sub-task.
                Log.v(LOG_TAG, "MSG_TASK_FINISH(LOCK): " + mServiceName + " , syncType:" + mCurrSyncType + " , time: "
                        + getFormatedTime(System.currentTimeMillis()));
                // The normal path needs both no pending cancel and an available network; otherwise
                // all remaining work is dropped below.
                if(!isCancelAll() && mClient.isNetworkAvailable()){
                    if (mPendingSubTasks.size() == 0) {
                        Log.d(LOG_TAG,
                                "normal MSG_TASK_FINISH no pendingSubTasks "
                                        + mServiceName + " , syncType: "
                                        + mCurrSyncType + " , time: "
                                        + getFormatedTime(System
                                                .currentTimeMillis()));

                        int tmpType = mCurrSyncType;
                        // Reset before the listener call so that hasPendingSyncs does not count
                        // the sync being reported.
                        mCurrSyncType = -1;
                        if(mOnSyncFinishListener != null){
                            mOnSyncFinishListener.onFinish(mClient, tmpType, hasPendingSyncs(), mTaskRes);
                        }
                        
                        if (mPendingSyncs.size() != 0) {
                            Log.d(LOG_TAG,
                                    "normal MSG_TASK_FINISH HAS pendingSyncs "
                                            + mServiceName
                                            + " , syncType: "
                                            + tmpType
                                            + " , time: "
                                            + getFormatedTime(System
                                                    .currentTimeMillis()));
                            // The next request is only posted; it is handled after this message,
                            // by which point mDuringSync below is already false, so it takes the
                            // idle path.
                            SyncElem se = mPendingSyncs.remove();
                            Message m = Message.obtain(mHandler,
                                    MSG_START_SYNC, se.syncType, 0, se);
                            m.sendToTarget();
                        } else {
                            Log.d(LOG_TAG,
                                    "normal MSG_TASK_FINISH NO pendingSyncs "
                                            + mServiceName
                                            + " , syncType: "
                                            + tmpType
                                            + " , time: "
                                            + getFormatedTime(System
                                                    .currentTimeMillis()));
                        }
                        mDuringSync = false;
                        mOnSyncFinishListener = null;
                    } else {
                        Log.d(LOG_TAG,
                                "normal MSG_TASK_FINISH HAS pendingSubTasks "
                                        + mServiceName + " , syncType: "
                                        + mCurrSyncType + " , time: "
                                        + getFormatedTime(System
                                                .currentTimeMillis()));
                        // The next sub-task is wired to this manager only when it is dequeued; its
                        // own finish comes back as another MSG_TASK_FINISH, and mTaskRes keeps
                        // accumulating, so a true main task followed by a false sub-task is
                        // reported as false.
                        SyncTask task = mPendingSubTasks.remove();
                        task.setSyncManager(SocialNetworkSyncManager.this);
                        task.addOnFinishListener(SocialNetworkSyncManager.this);
                        mExecutor.execute(task);
                    }
                }else{
                    Log.v(LOG_TAG, "cancelAll or Network not available at MSG_TASK_FINISH "
                            + mServiceName + " , syncType: "
                            + mCurrSyncType + " , time: "
                            + getFormatedTime(System.currentTimeMillis()));
                    // Cancel or no-network path: the current sync and every queued request are
                    // ended with results given to their listeners.
                    int tmpType = mCurrSyncType;
                    mCurrSyncType = -1;
                    if(mOnSyncFinishListener != null){
                        Log.d(LOG_TAG, "mOnSyncFinishListener NOT null at cancelAll MSG_TASK_FINISH "
                                + mServiceName + " , syncType: "
                                + tmpType + " , time: "
                                + getFormatedTime(System.currentTimeMillis()));

                        if( mPendingSubTasks.size() == 0){
                            Log.d(LOG_TAG, "No PendingSubTasks at cancelAll MSG_TASK_FINISH "
                                    + mServiceName + " , syncType: "
                                    + tmpType + " , time: "
                                    + getFormatedTime(System.currentTimeMillis()));

                            // With no sub-task left, the result gathered so far is reported
                            // unchanged.
                            mOnSyncFinishListener.onFinish(mClient, tmpType, hasPendingSyncs(), mTaskRes);
                        }else{
                            Log.d(LOG_TAG, "HAS PendingSubTasks at cancelAll MSG_TASK_FINISH "
                                    + mServiceName + " , syncType: "
                                    + tmpType + " , time: "
                                    + getFormatedTime(System.currentTimeMillis())
                                    + " . Clear PendingSubTasks");
                            // Remaining sub-tasks are dropped, so the sync is reported as failed
                            // whatever mTaskRes holds.
                            mPendingSubTasks.clear();
                            mOnSyncFinishListener.onFinish(mClient, tmpType, hasPendingSyncs(), false);
                        }
                    }
                    // Left sub-tasks go with or without a listener, so none runs in a later sync.
                    mPendingSubTasks.clear();
                    
                    // Each queued request is told it failed; hasPendingSyncs is evaluated after
                    // the removal, so it reflects the shrinking queue.
                    while(mPendingSyncs.size() != 0){
                        Log.d(LOG_TAG, "removing pending syncs "
                                + mServiceName + " , syncType: "
                                + tmpType + " , time: "
                                + getFormatedTime(System.currentTimeMillis()));
                        SyncElem se = mPendingSyncs.remove();
                        if(se.onFinishListener != null)
                            se.onFinishListener.onFinish(mClient, se.syncType, hasPendingSyncs(), false);
                    }
                    mDuringSync = false;
                    mOnSyncFinishListener = null;
                    // onComplete is called only if mCancelAll was set, which happens only when
                    // MSG_CANCEL_ALL found queued sub-tasks or syncs.
                    if(mCancelAll && mCancelAllListener != null){
                        Log.d(LOG_TAG, "onComplete");
                        // Called on the handler thread after all listeners of dropped syncs have
                        // been told.
                        mCancelAllListener.onComplete(mClient);
                    }
                    // Clearing the flag lets MSG_START_SYNC messages that are waiting in the
                    // one-second retry loop proceed.
                    mCancelAll = false;
                    mCancelAllListener = null;
                }
                // When this manager has no queued request and no current sync type, the
                // traffic-light receiver is dropped; doSync registers it again on the next started
                // task.
                if (!IsCurrentSyncServicePending()) {
                    Log.d(LOG_TAG, "No pending sync for LOCK");
                    unregReceiver();
                }
            } else if (msg.what == MSG_CANCEL_ALL) {
                // Cancelling only sets flags here; the draining happens at the next
                // MSG_TASK_FINISH of the running task.
                if (mPendingSubTasks.size() != 0) {
                    Log.d(LOG_TAG,
                            "MSG_CANCEL_ALL has "
                                    + mPendingSubTasks.size()
                                    + " pendingSubTasks " + mServiceName
                                    + " , syncType: " + mCurrSyncType
                                    + " , time: "
                                    + getFormatedTime(System
                                            .currentTimeMillis()));
                    // mDuringSync is cleared so new startSync calls post MSG_START_SYNC, which
                    // then wait in the retry loop while mCancelAll holds.
                    mCancelAll = true;
                    mDuringSync = false;
                } else if (mPendingSyncs.size() != 0) {
                    Log.d(LOG_TAG,
                            "MSG_CANCEL_ALL has "
                                    + mPendingSyncs.size()
                                    + " PendingSyncs " + mServiceName
                                    + " , syncType: " + mCurrSyncType
                                    + " , time: "
                                    + getFormatedTime(System
                                            .currentTimeMillis()));
                    // With only queued syncs and no sub-tasks, the running sync's MSG_TASK_FINISH
                    // takes the cancel branch as well, which empties the queue.
                    mCancelAll = true;
                    mDuringSync = false;
                } else {
                    // With nothing queued, mCancelAll stays false and the running sync, if any,
                    // finishes through the normal path.
                    Log.d(LOG_TAG, "MSG_CANCEL_ALL has NO pending Tasks " + mServiceName + " , syncType: "
                            + mCurrSyncType + " , time: "
                            + getFormatedTime(System.currentTimeMillis()));
                }
                Object o = msg.obj;
                if (o != null && o instanceof OnCancelCompleteListener) {
                    Log.d(LOG_TAG,
                            "MSG_CANCEL_ALL OnCancelCompleteListener NOT null "
                                    + mServiceName + " , syncType: "
                                    + mCurrSyncType + " , time: "
                                    + getFormatedTime(System
                                            .currentTimeMillis()));
                    // The listener is stored even when nothing was queued, but onComplete is only
                    // called from the cancel branch of MSG_TASK_FINISH while mCancelAll is set.
                    mCancelAllListener = (OnCancelCompleteListener) o;
                } else {
                    Log.d(LOG_TAG, "MSG_CANCEL_ALL OnCancelCompleteListener is NULL " + mServiceName + " , syncType: "
                            + mCurrSyncType + " , time: "
                            + getFormatedTime(System.currentTimeMillis()));
                }
            }
            // Returning true marks every message as handled by this callback.
            return true;
        }
    }


    /**
     * Asynchronous: returns before anything is cancelled; the listener hears of completion on the
     * handler thread.
     */
    public void cancelAll(OnCancelCompleteListener listener) {
        Message msg = Message.obtain(mHandler, MSG_CANCEL_ALL, listener);
        msg.sendToTarget();
    }
    
    public void cancelAll() {
        Message msg = Message.obtain(mHandler,MSG_CANCEL_ALL);
        msg.sendToTarget();
    }
    
    /**
     * Read from the handler thread and from any caller.
     */
    public boolean isCancelAll() {
        return mCancelAll;
    }
    
    /**
     * Returns true only when a new MSG_START_SYNC was posted; during a sync the request is either
     * reported as a duplicate or queued, and false is returned.
     */
    public boolean startSync(final int syncType, final OnSyncFinishListener onSyncFinishListener,
            final OnDuplicateSyncListener onDuplicateSyncListener) {
        boolean newSync = false;
        if (mDuringSync) {
            // XOR is zero only for equal values, so types must match exactly: while 0x3 runs, 0x3
            // is a duplicate but 0x1 is queued.
            boolean isCurrSyncType = (mCurrSyncType ^ syncType) == 0;
         
            boolean isPendingSync = false;
            for(SyncElem se : mPendingSyncs){
                isPendingSync |= (se.syncType ^ syncType) == 0;
            }
            
            if(isCurrSyncType || isPendingSync ) {
                if(onDuplicateSyncListener != null)
                    onDuplicateSyncListener.onDuplicate(mClient, syncType);
            }else{
                // Queued entries keep the finish listener but not the duplicate listener.
                mPendingSyncs.add(new SyncElem(syncType, onSyncFinishListener, null));
            }
            newSync = false;
            
        } else {
            // No duplicate check is done when idle; if two calls post here before a sync starts,
            // the second is re-checked through startSync when its message is handled.
            Message msg = Message.obtain(mHandler, MSG_START_SYNC, syncType, 0, new SyncElem(syncType, onSyncFinishListener, onDuplicateSyncListener));
            msg.sendToTarget();
            newSync = true;
        }

        return newSync;
    }

    /**
     * isSyncRunning(-1) is true when the manager is idle.
     */
    public boolean isSyncRunning(final int type){
        return mCurrSyncType == type;
    }
    
    /**
     * Queues a sub-task of the current sync; it is started at the next MSG_TASK_FINISH, and its
     * finish listener holds the task's thread while paused is set.
     */
    void addTask(SyncTask task) {
        // holds the finishing task's thread while syncing is paused
        task.addOnFinishListener(new SyncTask.OnFinishListener() {
            
            @Override
            public void onFinish(boolean res) {
                // paused is checked again every ten seconds; any Throwable, an interrupt included,
                // is swallowed so the wait continues.
                while (paused) {
                    try {
                        Thread.yield();
                        Thread.sleep(10000);
                    } catch (Throwable e) {
                    }
                }
            }
        });
        mPendingSubTasks.add(task);
    }

    /**
     * Reads the active user from the client's data helper; with either user_id or _id missing, or
     * on SocialNetworkException, it returns false and starts nothing.
     */
    private boolean doSync(final int syncType) {
        boolean newSync = false;
        try{
            HashMap<String, String> activeUserData = mClient.getDataHelper().getActiveUserData();
            String activeUserId = activeUserData.get("user_id");
            String activeUserRowId= activeUserData.get("_id");
            
            if( activeUserId != null && activeUserRowId != null){
                UserSyncTask task = new UserSyncTask(sContext, mClient, activeUserRowId, activeUserId, activeUserId);
                
                // syncType is a bit mask of the parts to sync
                if ((syncType & 0x1) != 0)
                    task.setSyncFriends(true);
                // Each bit enables one part, so for example syncType 0x9 syncs friends and profile
                // updates and nothing else.
                if ((syncType & 0x8) != 0){
                    task.setSyncProfileUpdate(true);
                }
                if ((syncType & 0x2) != 0){
                    task.setSyncUpdatedPhoto(true);
                }
                if((syncType & 0x10) != 0){
                    task.setSyncFriendInvite(true);
                }
                if((syncType & 0x20) != 0){
                    task.setSyncGroupInvite(true);
                }
                if((syncType & 0x4) != 0){
                    task.setSyncEvent(true);
                }
                if ((syncType & 0x40) != 0) {
                    task.setSyncMsgUpdate(true);
                }
                task.setSyncManager(this);
                task.addOnFinishListener(this);
                mExecutor.execute(task);
                // The receiver is registered only once a task has actually been handed to the
                // executor.
                regReceiver();
                
                newSync = true;
            }else{
                newSync = false;
            }
        }catch (SocialNetworkException e) {
            Log.e(LOG_TAG, "Exception at startSyncAll. " + e.toString());
            newSync = false;
        }
        return newSync;
    }   

    
    
    /**
     * Synchronized because the shared DateFormat and mDate are used from the handler thread and
     * from task threads.
     */
    public synchronized String getFormatedTime(final long time) {

        mDate = new Date(time);
        return dateformat.format(mDate);
    }

    @Override
    public void onFinish(boolean res) {
        // Runs on the task's thread; the result is folded into mTaskRes and the next step is left
        // to the handler thread through MSG_TASK_FINISH.
        mTaskRes &= res;
        Message msg = Message.obtain(mHandler,
                MSG_TASK_FINISH);
        msg.sendToTarget();
    }
    
    /**
     * True if any cached manager has queued requests or a current sync type other than -1.
     */
    private static boolean hasPendingSyncs() {
        synchronized(LOCK){
            boolean result = false;
            Collection<SocialNetworkSyncManager> managers = sSyncManagerMap.values();
            for(SocialNetworkSyncManager m : managers){
                result |= (m.mPendingSyncs.size() != 0);
                result |=(!m.isSyncRunning(-1));
            }
            return result;
        }
    }
    /**
     * Same test as hasPendingSyncs, but only for the manager cached under this service name.
     */
    private boolean IsCurrentSyncServicePending(){
        synchronized(LOCK){
            Log.d(LOG_TAG, "IsCurrentSyncServicePending() mServiceName=" + mServiceName);
            boolean result = false;
            if(sSyncManagerMap.containsKey(mServiceName)){
                SocialNetworkSyncManager m = sSyncManagerMap.get(mServiceName);
                result |= (m.mPendingSyncs.size() != 0);
                result |=(!m.isSyncRunning(-1));
            }
            return result;
        }
    }
    /**
     * Broadcasts a sync-finish intent with the result, the service name and a fixed SYNC_TYPE
     * value for the task that gets this listener.
     */
    protected SyncTask.OnFinishListener mOnFriendSyncFinishListener = new SyncTask.OnFinishListener(){

        @Override
        public void onFinish(boolean res) {
            Log.v(LOG_TAG, "onFinish: " + mClient.getServiceName() + " , syncType: " + "SYNC_FRIEND_PARTIAL" + " , time: "
                    + getFormatedTime(System.currentTimeMillis()));
            Intent i = new Intent("com.htc.socialnetwork.action.SYNC_FINISH");
            i.putExtra("SYNC_RESULT", res ? "SYNC_SUCCESS" : "SYNC_FAIL");
            i.putExtra("SYNC_SERVICE", mClient.getServiceName());
            i.putExtra("SYNC_TYPE", 65520);
            sContext.sendBroadcast(i);
        }
    };
    
    /**
     * Only sets the flag; tasks already waiting in addTask's listener notice it at their next
     * ten-second check.
     */
    public void setPause(boolean pause){
        Log.d(LOG_TAG, "Get pause signal : " + pause);
        
        paused = pause;
    }
    private static final String ACTION_GO = "com.htc.content.Intent.ACTION_SOCIAL_GO";
    private static final String ACTION_PAUSE = "com.htc.content.Intent.ACTION_SOCIAL_PAUSE";
    // Traffic lights implementation
    private volatile boolean receiverRegistered = false;
    private volatile BroadcastReceiver mBackgroundTrafficLightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(ACTION_PAUSE)){
                Log.d(LOG_TAG, "receive red light");
                // A pause or go action applies to every cached manager, not only this one.
                setPauseAll(true);
            }else if(action.equals(ACTION_GO)){
                Log.d(LOG_TAG, "receive green light");
                setPauseAll(false);
            }else{
                Log.d(LOG_TAG, "yellow light???");
            }

        }
    };
    
    
    /**
     * Not synchronized; iterating the ConcurrentHashMap's values does not throw if managers are
     * added meanwhile.
     */
    public static void setPauseAll(boolean pause){
        Collection<SocialNetworkSyncManager> managers = sSyncManagerMap.values();
        for(SocialNetworkSyncManager m : managers){
            m.setPause(pause);
        }
    }
    
    PowerManager.WakeLock mWakeLock = null;
    /**
     * Creates a partial wake lock on first use and acquires it only when it is not held, so
     * repeated calls do not stack acquisitions.
     */
    private void aquireLock(){
        Log.d(LOG_TAG, "AQUIRE LOCK");
        if(mWakeLock == null){
            PowerManager pm = (PowerManager)sContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        }
        if(mWakeLock != null && !mWakeLock.isHeld())
            mWakeLock.acquire();
    }
    private void releaseLock(){
        // Releases only a held lock, so calling it twice or before acquiring does nothing.
        if(mWakeLock != null && mWakeLock.isHeld()){
            Log.d(LOG_TAG, "RELEASE LOCK");
            mWakeLock.release();
        }
    }
    
    private void regReceiver(){
        // The flag keeps the same receiver from being registered twice with the context.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_GO);
            filter.addAction(ACTION_PAUSE);
            sContext.registerReceiver(mBackgroundTrafficLightReceiver, filter);
        }
    }
    
    private void unregReceiver(){
        if (receiverRegistered) {
            try {
                // Any failure to unregister is swallowed, and the flag is cleared regardless so
                // regReceiver can register again.
                sContext.unregisterReceiver(mBackgroundTrafficLightReceiver);
            } catch (Throwable e) {
            }
            receiverRegistered = false;
        }
    }

       
}
