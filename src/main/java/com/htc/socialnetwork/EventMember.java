/*
 * Column names of the event_member table, for use as a projection.
 */
package com.htc.socialnetwork;

/**
 * A row of the event_member table: one member of one event.
 */
public class EventMember {
    public static final String[] EVENT_MEMBER_PROJECTION = new String[] {
        "_id", "sid", "eid", "uid"
    };
}
