/*
 * Stand-in for the servers of the social network services (facebook, flickr), which can't be had
 * here. The client answers from <service name>.json in the app's files dir, which whoever plays
 * the server writes: {"users":[{"user_id":..., "friends":[...], "photos":[...], ...}]}. No network,
 * no keys. An unknown user id gives nothing; an unreadable file gives error 2010 (try again later).
 */
package com.htc.socialnetwork.standin;

import android.content.Context;

import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StandInClient extends SocialNetworkClient {

    public StandInClient(Context context, String serviceName, String sid) {
        super(context, serviceName, sid);
    }

    private JSONObject findUser(String userId) throws SocialNetworkException {
        try {
            File file = new File(mContext.getFilesDir(), getServiceName() + ".json");
            JSONArray users = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("user_id").equals(userId)) {
                    return users.getJSONObject(i);
                }
            }
            return null;
        } catch (IOException | JSONException e) {
            throw new SocialNetworkException(2010);
        }
    }

    @Override
    public User getUserById(String userId) throws SocialNetworkException {
        JSONObject user = findUser(userId);
        return user == null ? null : new StandInUser(this, user);
    }

    @Override
    public void getUserByIds(List<String> ids, List<User> out) throws SocialNetworkException {
        for (String id : ids) {
            User user = getUserById(id);
            if (user != null) {
                out.add(user);
            }
        }
    }

    @Override
    public HashMap<String, List<Photo>> getUpdatePhotos(List<String> userIds, long since) throws SocialNetworkException {
        HashMap<String, List<Photo>> updated = new HashMap<String, List<Photo>>();
        for (String id : userIds) {
            JSONObject user = findUser(id);
            JSONArray photos = user == null ? null : user.optJSONArray("photos");
            if (photos == null) {
                continue;
            }
            List<Photo> list = new ArrayList<Photo>();
            for (int i = 0; i < photos.length(); i++) {
                JSONObject p = photos.optJSONObject(i);
                if (p.optLong("photo_update_time") > since) {
                    list.add(new Photo(p.optString("photo_id"), p.optString("aid"), p.optString("title"),
                            p.optString("url"), p.optString("thumb_url"), p.optLong("photo_update_time")));
                }
            }
            updated.put(id, list);
        }
        return updated;
    }
}
