/*
 * Stand-in for a user as the servers of the social network services give it, read by
 * StandInClient from the service's file. A section the user's entry lacks (friends, events,
 * friend_invites, group_invites, groups, msg_updates) gives error 2009: the service does not offer
 * it.
 */
package com.htc.socialnetwork.standin;

import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.GroupInvite;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.Update;
import com.htc.socialnetwork.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StandInUser extends User {
    private final StandInClient mClient;
    private final JSONObject mJson;

    StandInUser(StandInClient client, JSONObject json) {
        mClient = client;
        mJson = json;
        mId = json.optString("user_id");
        mUserName = json.optString("user_name");
        mFullName = json.optString("full_name");
        mFirstName = json.optString("first_name");
        mLastName = json.optString("last_name");
        mStatus = json.optString("status");
        mStatusUpdateTime = json.optLong("status_update_time");
        mProfileUpdateTime = json.optLong("profile_update_time");
        mCurrentLocation = json.optString("current_location");
        mWorkLocation = json.optString("work_location");
        mBirthday = json.optString("birthday");
        mBuddyIconURL = json.optString("buddy_icon_url");
        mLargeBuddyIconURL = json.optString("large_buddy_icon");
        mProfileUrl = json.optString("profile_url");
        mPhoneNumber = json.optString("phone");
        mCellNumber = json.optString("cell");
        mEmailAddress = json.optString("email");
        if (json.has("friends")) {
            mFriendIds = strings(json.optJSONArray("friends"));
        }
    }

    private JSONArray section(String name) throws SocialNetworkException {
        JSONArray section = mJson.optJSONArray(name);
        if (section == null) {
            throw new SocialNetworkException(2009);
        }
        return section;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    @Override
    public List<User> getFriendsWithContactData() throws SocialNetworkException {
        List<User> friends = new ArrayList<User>();
        mClient.getUserByIds(strings(section("friends")), friends);
        return friends;
    }

    @Override
    public void getEvents(List<Event> out, long now) throws SocialNetworkException {
        JSONArray events = section("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            out.add(new Event(e.optString("event_id"), e.optString("name"), e.optString("creator"),
                    e.optString("description"), e.optString("location"), e.optLong("start_time"),
                    e.optLong("end_time"), strings(e.optJSONArray("members"))));
        }
    }

    @Override
    public void getFriendInvites(HashMap<String, String> fromIdToName) throws SocialNetworkException {
        JSONArray invites = section("friend_invites");
        for (int i = 0; i < invites.length(); i++) {
            fromIdToName.put(invites.optJSONObject(i).optString("from_user_id"),
                    invites.optJSONObject(i).optString("from_user_name"));
        }
    }

    @Override
    public List<GroupInvite> getGroupInvites() throws SocialNetworkException {
        JSONArray invites = section("group_invites");
        List<GroupInvite> list = new ArrayList<GroupInvite>();
        for (int i = 0; i < invites.length(); i++) {
            list.add(new GroupInvite(invites.optJSONObject(i).optString("group_id"),
                    invites.optJSONObject(i).optString("group_name")));
        }
        return list;
    }

    @Override
    public List<String> getGroups() throws SocialNetworkException {
        return strings(section("groups"));
    }

    @Override
    public List<Update> getMsgUpdates() throws SocialNetworkException {
        JSONArray updates = section("msg_updates");
        List<Update> list = new ArrayList<Update>();
        for (int i = 0; i < updates.length(); i++) {
            list.add(new Update(updates.optJSONObject(i).optString("type"), updates.optJSONObject(i).optInt("count")));
        }
        return list;
    }
}
