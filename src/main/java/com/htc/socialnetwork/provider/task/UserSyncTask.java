/*
 * Refreshes one social-network user's stored record and, for the signed-in account's own user,
 * runs the wider sync steps around it. doSync fetches the user with retries, then updates or
 * inserts their local row. It then picks a contact writer for the service and, depending on the
 * set flags, reconciles friends and queues batched friend-data subtasks. It also syncs events and
 * photo updates, records profile and status changes, and queues invite and message subtasks. The
 * `now` timestamp taken at the start of each pass is stamped on every row written, so rows from
 * one pass share the same time.
 */
package com.htc.socialnetwork.provider.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.htc.opensense.provider.BaseContactDbWriter;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The setters must be called before doSync runs, because each step reads its flag only once during
 * the pass.
 */
public class UserSyncTask extends SyncTask {
	private static final String LOG_TAG = "SocialNetwork-UserSyncTask";

	private static final String STATUS_UPDATE = "status";
	private static final String PROFILE_UPDATE = "profile";

	/**
	 * Local row id of the signed-in account's user; it becomes the `friend_of` value for friend
	 * rows, and friend data is queried under it.
	 */
	private String mActiveUserRowId;
	/**
	 * Remote id of the signed-in account; when it equals mUserId, the friend, event, invite and
	 * message steps are enabled.
	 */
	private String mActiveUserId;
	/**
	 * Remote id of the user this task refreshes.
	 */
	private String mUserId;

	private boolean syncFriends = false;
	private boolean syncUpdatedPhoto = false;
	private boolean syncEvent = false;
	private boolean syncProfileUpdate = false;
	private boolean syncFriendInvite = false;
	private boolean syncGroupInvite = false;
	private boolean syncMsgUpdate = false;
	/**
	 * Set once per pass in doSync and reused by the helper methods, so photo, profile-update and
	 * user rows from one pass share a single timestamp.
	 */
	private long now;

	public UserSyncTask(Context ctx, SocialNetworkClient client, String rowId, String activeUserId, String userId)
			throws SocialNetworkException {
		super(ctx, client);
		mActiveUserRowId = rowId;
		mActiveUserId = activeUserId;
		mUserId = userId;
	}

	public void setSyncFriends(boolean sync) {
		syncFriends = sync;
	}

	public void setSyncUpdatedPhoto(boolean sync) {
		syncUpdatedPhoto = sync;
	}

	public boolean getSyncUpdatedPhoto() {
		return syncUpdatedPhoto;
	}

	public void setSyncEvent(boolean sync) {
		syncEvent = sync;
	}

	public void setSyncProfileUpdate(boolean sync) {
		syncProfileUpdate = sync;
	}

	public void setSyncFriendInvite(boolean sync) {
		syncFriendInvite = sync;
	}

	public void setSyncGroupInvite(boolean sync) {
		syncGroupInvite = sync;
	}

	public void setSyncMsgUpdate(boolean sync) {
		syncMsgUpdate = sync;
	}

	/**
	 * Returns true only if the user was fetched, stored and, when required, the friend list was
	 * fetched. The finally block nulls all three ids, so a second call on the same instance has no
	 * user to fetch.
	 */
	@Override
	protected boolean doSync() {
		try{
			User user = null;
			int retry = 0;

			// The bound of `retry <= 3` allows four attempts (retry 0, 1, 2, 3) before giving up
			// with user still null.
			while (retry <= 3) {
				try {
					user = mClient.getUserById(mUserId);

					// A null result without an exception counts as a failed attempt; `continue`
					// skips the break so the loop tries again.
					if (user == null) {
						Log.d(LOG_TAG, "user is NULL but no exception. retry: " + retry);
						++retry;
						continue;
					} else {
						Log.d(LOG_TAG, "Got user SUCCESS");
					}
					break;
				} catch (SocialNetworkException ex) {
					int errorCode = ex.getErrorCode();
					// For error codes 2021 and 2010 only, the thread waits 10 seconds before the
					// next attempt; other codes retry at once.
					if (errorCode == 2021 || errorCode == 2010) {
						try {
							Thread.sleep(10000);// 10 seconds
						} catch (InterruptedException e) {
							Log.d(LOG_TAG, e.toString());
						}
					}

					Log.d(LOG_TAG, ex.toString());
					Log.d(LOG_TAG, "Retry: " + retry);
					++retry;
				} catch (AuthenticationException ex) {
					Log.d(LOG_TAG, ex.toString());
					throw ex;
				} catch (Exception ex) {
					Log.d(LOG_TAG, ex.toString());
					Log.d(LOG_TAG, "Retry: " + retry);
					++retry;
				}
			}

			if (user == null) {
				return false;
			}

			boolean ret = false;

			// This block runs once; `break` inside it jumps to `return ret` with ret still false,
			// skipping every later step.
			do {
				ContentValues values = new ContentValues();
				now = System.currentTimeMillis();
				// Read before anything is written, so the photo step below uses the time from
				// before this pass.
				long lastPhotoUpdateTime = mClient.getPhotoLastUpdateTime();
				// Missing text fields are stored as "" rather than null.
				values.put("full_name",
						user.getFullName() == null ? "" : user.getFullName());
				values.put("first_name",
						user.getFirstName() == null ? "" : user.getFirstName());
				values.put("last_name",
						user.getLastName() == null ? "" : user.getLastName());
				values.put("status",
						user.getStatus() == null ? "" : user.getStatus());
				values.put("current_location",
						user.getCurrentLocation() == null ? "" : user.getCurrentLocation());
				values.put("work_location",
						user.getWorkLocation() == null ? "" : user.getWorkLocation());
				values.put("birthday",
						user.getBirthday() == null ? "" : user.getBirthday());

				String profileIcon = user.getBuddyIconURL();
				// Any URL that is missing or does not begin with "http" after trimming is stored
				// as "". For example, a relative path such as "/pic.jpg" becomes "".
				if (profileIcon == null || !profileIcon.trim().startsWith("http"))
					profileIcon = "";

				String largeProfileIcon = user.getLargeBuddyIconURL();
				if (largeProfileIcon == null || !largeProfileIcon.trim().startsWith("http"))
					largeProfileIcon = "";

				String profileUrl = user.getProfileUrl();
				if (profileUrl == null || !profileUrl.trim().startsWith("http"))
					profileUrl = "";

				values.put("large_buddy_icon",
						largeProfileIcon);
				values.put("buddy_icon_url",
						profileIcon);
				values.put("profile_url",
						profileUrl);
				values.put("icon_update_time", 0);

				values.put("status_update_time", user.getStatusUpdateTime());
				values.put("profile_update_time", user.getProfileUpdateTime());

				// When profile updates are synced, last_check_time is left alone here.
				// syncProfileUpdate compares against the stored value and then writes `now`
				// itself; writing it first would hide every change.
				if (!syncProfileUpdate)
					values.put("last_check_time", now);

				boolean isActiveUser = mUserId.equals(mActiveUserId);
				String rowId;

				if (isActiveUser) {
					rowId = mActiveUserRowId;
				} else {
					// For anyone other than the signed-in user, the row is looked up as a friend
					// of the active user's row; null means no row exists yet.
					rowId = mDataHelper.getUserRowId(mUserId, mActiveUserRowId);
				}

                String where = "_id = " + rowId;
                if (rowId != null) {
                    mDataHelper.updateUser(values, where);
                } else {
                    // The new row has `friend_of` set to the active user's row, so a user seen for
                    // the first time is stored as a friend record.
                    values.put("user_id", mUserId);
                    values.put("user_name",
							user.getUserName() == null ? "" : user.getUserName());
                    values.put("friend_of", mActiveUserRowId);

                    // If the insert fails, the break leaves the pass with ret false, so no later
                    // step runs.
                    if (mDataHelper.insertFriend(values) == false) {
                        Log.e(LOG_TAG, "Failed to insert friend");
                        break;
                    }

                    // The row id is read back after the insert, so later steps use the new local
                    // id rather than the remote id.
                    rowId = mDataHelper.getUserRowId(mUserId, mActiveUserRowId);
                }

				// writer is created only for the two service names below and stays null for any
				// other service.
				FriendDataSyncTask friendTask;
				BaseContactDbWriter writer = null;

				// Check before starting task
				if ("facebook".equals(mClient.getServiceName())) {
					String accountType = "com.htc.socialnetwork.facebook";
					AccountManager accountManager = AccountManager.get(mContext);
					Account[] accounts = null;

					try {
						accounts = accountManager.getAccountsByType(accountType);
					} catch (Exception ex) {
						Log.e(LOG_TAG, "No accounts found for " + accountType, ex);
					}

					// No account of the expected type raises AuthenticationException, which the
					// outer handler treats as a logged-out session.
					if (accounts == null || accounts.length < 1) {
						throw new AuthenticationException();
					}

					// When several accounts of the type exist, the first one names the writer.
					String name = accounts[0].name;

					writer = new FacebookContactDbWriter(mContext, name);
					Log.d(LOG_TAG, "starting FacebookContactDbWriter");
				} else if ("flickr".equals(mClient.getServiceName())) {
					String accountType = "com.htc.socialnetwork.flickr";
					AccountManager accountManager = AccountManager.get(mContext);
					Account[] accounts = null;

					try {
						accounts = accountManager.getAccountsByType(accountType);
					} catch (Exception ex) {
						Log.e(LOG_TAG, "No accounts found for " + accountType, ex);
					}

					if (accounts == null || accounts.length < 1) {
						throw new AuthenticationException();
					}

					String name = accounts[0].name;

					writer = new FlickrContactDbWriter(mContext, name);
					Log.d(LOG_TAG, "starting FlickrContactDbWriter");
				}

				// Only a failed friend step fails the sync; without it the flag starts clear.
				mRetryFail = syncFriends && isActiveUser;

				// The label lets a failed friend fetch leave only this block, so the photo,
				// profile, invite and message steps still run.
				friendSync:
				if (syncFriends && isActiveUser) {
					Log.d(LOG_TAG, "Start sync friends");
					// A TreeSet keeps friend ids sorted and removes duplicates, and the batch
					// slices below depend on that fixed order.
					Set<String> friendIds = new TreeSet<String>();
					List<User> friends = new ArrayList<User>();

					retry = 0;

					// This uses the same four-attempt retry and 10-second wait rules as the user
					// fetch.
					while (retry <= 3) {
						try {
							// Facebook returns ids only; other services return full User objects,
							// and their ids are collected from those objects.
							if ("facebook".equals(mClient.getServiceName())) {
								friendIds.addAll(user.getFriendList());
							} else {
								friends = user.getFriendsWithContactData();

								for (User u : friends) {
									friendIds.add(u.getId());
								}
							}
							// Cleared only on success, so exhausting the retries leaves it true
							// and the block is skipped.
							mRetryFail = false;
							Log.d(LOG_TAG, "Got friendIds SUCCESS");
							break;
						} catch (SocialNetworkException ex) {
							int errorCode = ex.getErrorCode();
							if (errorCode == 2021 || errorCode == 2010) {
								try {
									Thread.sleep(10000);// 10 seconds
								} catch (InterruptedException e) {
									Log.d(LOG_TAG, e.toString());
								}
							}
							Log.d(LOG_TAG, ex.toString());
							Log.d(LOG_TAG, "Retry: " + retry);
							++retry;
						} catch (AuthenticationException ex) {
							Log.e(LOG_TAG, ex.toString());
							throw ex;
						} catch (Exception ex) {
							Log.e(LOG_TAG, ex.toString());
							Log.d(LOG_TAG, "Retry: " + retry);
							++retry;
						}
					}

					// skip the rest of the friend sync, the other sync steps still run
					if (mRetryFail) break friendSync;

					List<Event> events = new LinkedList<Event>();

					// remove friends
					writer.deleteContacts(friendIds);
					// Maps each friend id that is still present to its local _id; the map is
					// handed to every batch task.
					SortedMap<String, String> uidPairs = new TreeMap<String, String>();
					Cursor c = mDataHelper.getFriendData(new String[]{
							"user_id",
							"_id"}, mActiveUserRowId);
					if (c != null) {
						try{
							while (c.moveToNext()) {
								String friendId = c.getString(0);
								// Any stored friend whose id is missing from the fresh list is
								// deleted.
								if (friendIds.contains(friendId) == false)
									mDataHelper.deleteFriend(friendId);
								else
									uidPairs.put(friendId, c.getString(1));
							}
						} catch (IllegalArgumentException e){
							Log.d(LOG_TAG, "IllegalArgumentException at getFriendData");
						}
						c.close();
					}
					user.setFriendIds(null);
					int numFriendsPerTask = 100;
					// This is ceiling division. For example, 250 ids give 250/100 = 2 plus 1 for
					// the remainder of 50, which is 3 tasks.
					int numFriendTasks = (friendIds.size() / numFriendsPerTask) +
							((friendIds.size() % numFriendsPerTask) == 0 ? 0 : 1);
					int startIndex = 0, endIndex = 0;

					if (syncEvent && isActiveUser) {
						try{
							user.getEvents(events, now);
						} catch (SocialNetworkException ex) {
							// Error 2009 is logged and ignored, so the sync continues without
							// events. Any other code is rethrown to the outer handler and fails
							// the whole pass.
							if (ex.getErrorCode() == 2009)
								Log.e(LOG_TAG, "getEvents not supported by " + mClient.getServiceName(), ex);
							else
								throw ex;
						}
					}

					for (int i = 0; i < numFriendTasks; ++i) {
						startIndex = i * numFriendsPerTask;

						// With 250 ids, the batches cover index ranges 0..100, 100..200 and
						// 200..250; the last batch is cut at the set size.
						if (((i + 1) * numFriendsPerTask) <= friendIds.size()) {
							endIndex = (i + 1) * numFriendsPerTask;
						} else {
							endIndex = friendIds.size();
						}

						Log.d(LOG_TAG, String.format("Spawn FriendDataSyncTask " +
								"batch=%d/%d index=%d..%d total=%d", i + 1, numFriendTasks, startIndex, endIndex, friendIds.size()));

						// The sorted set is copied into a list so it can be sliced by index.
						List<String> batchFriendIds = Collections.list(Collections.enumeration(friendIds));
						List<User> batchFriends;

						if ("facebook".equals(mClient.getServiceName())) {
							batchFriendIds = batchFriendIds.subList(startIndex, endIndex);
							batchFriends = null;
						} else {
							batchFriendIds = null;
							batchFriends = friends.subList(startIndex, endIndex);
						}

						// Exactly one of batchFriends and batchFriendIds is non-null: ids only for
						// facebook, full User objects otherwise.
						friendTask = new FriendDataSyncTask(mContext, writer, mClient, mActiveUserRowId, batchFriends, batchFriendIds, uidPairs, now);
						// Each batch inherits this task's photo and profile flags and `now`. The
						// batches run as subtasks rather than inline.
						friendTask.setSyncUpdatedPhoto(syncUpdatedPhoto);
						friendTask.setSyncProfileUpdate(syncProfileUpdate);
						friendTask.addOnFinishListener(mSyncManager.mOnFriendSyncFinishListener);
						addSubTask(friendTask);
					}

					if ("facebook".equals(mClient.getServiceName()) && syncEvent && isActiveUser) {
						List<Event> fbEvents = new LinkedList<Event>();
						for (Event ev : events) {
							// Only events with a non-empty creator are passed to the writer.
							if (!TextUtils.isEmpty(ev.getCreator()))
								fbEvents.add(ev);
						}
						writer.syncEvents(fbEvents);
						((FacebookContactDbWriter) writer).deleteEventsNotUpdated(now);
					}
				}

				if (syncUpdatedPhoto) {
					long start = System.currentTimeMillis();
					// A last update time of zero or less means there is no earlier point to
					// compare against, so nothing is fetched.
					if (lastPhotoUpdateTime > 0) {
						List<String> uids = new LinkedList<String>();
						uids.add(mUserId);
						// Updates are requested only for this one user, and only for those after
						// the stored update time.
						HashMap<String, List<Photo>> updatedPhotos = mClient.getUpdatePhotos(uids, lastPhotoUpdateTime);
						if (updatedPhotos != null) {
							Collection<List<Photo>> photoList = updatedPhotos.values();
							for (List<Photo> photos : photoList) {
								// Photos are filed under the local row id, not the remote user id.
								insertUpdatedPhotos(rowId, photos);
							}
						}
					} else {
						Log.d(LOG_TAG, "first time to sync photo update. no need to sync");
					}
					long duration = System.currentTimeMillis()-start;
					Log.d(LOG_TAG, "sync updated photo duration: "+duration);

				}

				if (syncProfileUpdate) {
					Log.d(LOG_TAG, "start sync profile update");
					syncProfileUpdate(rowId, user);
				}

				// The invite and message subtasks run only for the signed-in user and receive the
				// local row id together with the fetched User.
				if (syncFriendInvite && isActiveUser) {
					Log.d(LOG_TAG, "start sync friendInvites");
					FriendInviteSyncTask friendInviteTask = new FriendInviteSyncTask(
							mContext, mClient, rowId, user);
					addSubTask(friendInviteTask);
				}

				if (syncGroupInvite && isActiveUser) {
					Log.d(LOG_TAG, "start sync groupInvites");
					GroupInviteSyncTask groupInviteTask = new GroupInviteSyncTask(
							mContext, mClient, rowId, user);
					addSubTask(groupInviteTask);
				}

				if (syncMsgUpdate && isActiveUser) {
					Log.d(LOG_TAG, "start sync msgUpdates");
					MsgUpdateSyncTask msgUpdateTask = new MsgUpdateSyncTask(
							mContext, mClient, rowId, user);
					addSubTask(msgUpdateTask);
				}

				// Passing true applies whatever operations the earlier steps left queued.
				checkShouldapplyBatch(true);
				// The result is false only if the friend step ran out of retries.
				ret = !mRetryFail;
			} while (false);

			return ret;
		} catch (SocialNetworkException ex) {
			Log.e(LOG_TAG, ex.toString());
			int errorCode = ex.getErrorCode();
			// Error code 2020 also cancels all tasks in the sync manager, not just this one.
			if (errorCode == 2020) {
				mSyncManager.cancelAll();
			}
			// Any other service error fails this task; the flag and the return value agree.
			mRetryFail = true;
			return !mRetryFail;
		} catch (AuthenticationException ex) {
			// Errors from removing the account or logging out are ignored, so the method still
			// returns false.
			try {
				mClient.getDataHelper().removeActiveAccount();
				mClient.Logout();
			} catch (SocialNetworkException e) {
			}

            Log.d(LOG_TAG, "User logout while sync with server or session " +
                    "token expired. Please login again.");

			mRetryFail = true;
			return !mRetryFail;
		} finally {
			mActiveUserRowId = null;
			mActiveUserId = null;
			mUserId = null;
		}
	}

	private void insertEvents(String userId, Collection<Event> events) throws SocialNetworkException {
		boolean res = mDataHelper.deleteEvents();
		Log.d(LOG_TAG, "deleteEvents res: " +res);
		ArrayList<ContentProviderResult> results = new ArrayList<ContentProviderResult>();
		int operationListSizeBeforInsertEvent = operationList.size() -1;
		
		Log.d(LOG_TAG, "start insert event "+events.size());
		
		for (Event event : events) {
			ContentProviderOperation.Builder operation = mDataHelper.getInsertEventOperation(userId, event, now);
			if (operation != null) {
				operationList.add(operation.build());
				// Flushed every BATCH_LIMIT queued operations. Results are kept so each event's new row id
				// can be recovered.
				if (operationList.size() >= BATCH_LIMIT) {
					ContentProviderResult[] operationResults = checkShouldapplyBatch(false);
					if (operationResults != null) {
						if (operationResults.length <= operationListSizeBeforInsertEvent) {
							throw new SocialNetworkException(2014);
						}
						int start = operationListSizeBeforInsertEvent < 0 ? 0 : operationListSizeBeforInsertEvent;
						for(int j=start; j<operationResults.length; j++) {
							ContentProviderResult cpr = operationResults[j];
							results.add(cpr);
						}
						operationListSizeBeforInsertEvent = 0;
					}
				}
			}
		}
		
		//apply remaining events
		ContentProviderResult[] operationResults = checkShouldapplyBatch(true); 
		if (operationResults != null) {
			for(ContentProviderResult cpr: operationResults){
				results.add(cpr);
			}
		}

		int i = 0;
		
		for (Event event : events) {
			List<String> members = event.getEventMembers();
			ContentProviderResult cpr = results.get(i++);
			String eventId = String.valueOf(ContentUris.parseId(cpr.uri));
			for (String member : members) {
				ContentProviderOperation.Builder insertEventMemberOp = mDataHelper
						.getInsertEventMemberOperation(userId, member, eventId);
				if (insertEventMemberOp != null) {
					operationList.add(insertEventMemberOp.build());
					checkShouldapplyBatch(false);
				}
			}
		}
	}

	/**
	 * Each photo queues one insert row; the batch is applied once it reaches its size limit. A
	 * null collection queues nothing.
	 */
	private void insertUpdatedPhotos(String uid, Collection<Photo> photos) throws SocialNetworkException {
		if (photos != null) {
			for (Photo photo : photos) {
				ContentValues tmp = new ContentValues();
				tmp.put("uid", uid);
				tmp.put("photo_id", photo.getPid());
				tmp.put("aid", photo.getAlbum());
				tmp.put("title",
						photo.getTitle() == null ? "" : photo.getTitle());
				tmp.put("url",
						photo.getUrl() == null ? "" : photo.getUrl().toString());
				tmp.put("thumb_url",
						photo.getThumbUrl() == null ? "" : photo.getThumbUrl().toString());
				tmp.put("photo_update_time", photo.getLastUpdateTime());
				tmp.put("last_update_time", now);
				ContentProviderOperation.Builder insertPhotoUpdateOp = mDataHelper.getInsertPhotoUpdateOperation(tmp);
				if (insertPhotoUpdateOp != null) {
					operationList.add(insertPhotoUpdateOp.build());
					checkShouldapplyBatch(false);
				}
			}
		} else {
			Log.d(LOG_TAG, "photo is null");
		}
	}

	/**
	 * Reads the stored last_check_time for the row `uid` and queues one "status" row and one
	 * "profile" row for each update time newer than it. The check time is always moved forward to
	 * `now`.
	 */
	private void syncProfileUpdate(String uid, User user) throws SocialNetworkException {
		long lastCheckTime = 0;
		Cursor c = mDataHelper.getUserData(new String[] {
				"last_check_time"
		}, uid);

		// If no row exists, lastCheckTime stays 0, so only the timestamp update below is queued.
		if (c != null) {
			if (c.moveToNext()) {
				lastCheckTime = c.getLong(0);
			}

			c.close();
		}

		// A zero check time means this is the first run. For example, with a stored time of 1000,
		// a status time of 1500 queues a row, while a profile time of 900 does not.
		if (lastCheckTime > 0) {
			if (user.getStatusUpdateTime() > lastCheckTime) {
				ContentValues status = new ContentValues();

				status.put("uid", uid);
				status.put("type", STATUS_UPDATE);
				// Status rows carry the status text in `extra`; profile rows carry no text.
				status.put("extra", user.getStatus() == null ? "" : user.getStatus());
				status.put("last_check_time", now);
				ContentProviderOperation.Builder insertProfileUpdateOp = mDataHelper.getInsertProfileUpdateOperation(status);
				if (insertProfileUpdateOp != null) {
					operationList.add(insertProfileUpdateOp.build());
					checkShouldapplyBatch(false);
				}
			}

			if (user.getProfileUpdateTime() > lastCheckTime) {
				ContentValues profile = new ContentValues();

				profile.put("uid", uid);
				profile.put("type", PROFILE_UPDATE);
				profile.put("last_check_time", now);
				ContentProviderOperation.Builder insertProfileUpdateOp = mDataHelper.getInsertProfileUpdateOperation(profile);
				if (insertProfileUpdateOp != null) {
					operationList.add(insertProfileUpdateOp.build());
					checkShouldapplyBatch(false);
				}
			}
		}

		// This runs on every call, including the first, so the next run compares against this
		// pass's `now`.
		ContentValues cv = new ContentValues();

		cv.put("last_check_time", now);
        String where = "_id = " + uid;
		ContentProviderOperation.Builder updateUserOp = mDataHelper.getUpdateUserOperation(cv, where);
		if (updateUserOp != null) {
			operationList.add(updateUserOp.build());
			checkShouldapplyBatch(false);
		}
	}
}
