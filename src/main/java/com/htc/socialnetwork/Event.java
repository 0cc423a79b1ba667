/*
 * Holds one event as read from the service: its ids, text fields, start and end times and member
 * ids. All fields are final and set once by the constructor. The member list is stored as passed,
 * not copied, so later changes the caller makes to it show through getEventMembers.
 * EVENT_PROJECTION lists the event table's columns in order, and SocialNetworkDataHelper writes
 * most of these fields into that table.
 */
package com.htc.socialnetwork;

import java.util.List;

/**
 * An event of the social network; times are in milliseconds.
 */
public class Event {
    public static final String[] EVENT_PROJECTION = new String[] {
        "_id", "sid", "event_id", "uid", "name", "creator", "description", "start_time", "end_time",
        "update_time", "is_read", "last_check_time"
    };

    private final String mId;
    private final String mName;
    private final String mCreator;
    private final String mDescription;
    private final String mLocation;
    private final long mStartTime;
    private final long mEndTime;
    private final List<String> mEventMembers;

    public Event(String id, String name, String creator, String description, String location,
            long startTime, long endTime, List<String> eventMembers) {
        mId = id;
        mName = name;
        mCreator = creator;
        mDescription = description;
        mLocation = location;
        mStartTime = startTime;
        mEndTime = endTime;
        mEventMembers = eventMembers;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getCreator() {
        return mCreator;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLocation() {
        return mLocation;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public List<String> getEventMembers() {
        return mEventMembers;
    }
}
