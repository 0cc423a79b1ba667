/*
 * Checks what the facebook and flickr contact writers send to the contacts and calendar providers.
 * setUp registers a RecordingProvider for each authority; it logs each call as a string and
 * answers queries from tables that a test seeds. fetch serves a JSON file and reads the users back
 * through the service's client, so the writers get users the way a sync would. Assertions pick
 * logged calls by the pieces they contain, so each count depends on the exact form in which a call
 * is logged.
 */
package com.htc.socialnetwork.provider;

import static com.htc.socialnetwork.provider.Harness.app;
import static com.htc.socialnetwork.provider.Harness.rows;
import static com.htc.socialnetwork.provider.SyncTest.ANN;
import static com.htc.socialnetwork.provider.SyncTest.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.User;
import com.htc.socialnetwork.provider.task.FacebookContactDbWriter;
import com.htc.socialnetwork.provider.task.FlickrContactDbWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactDbWriterTest {
    /**
     * One friend, 101, with every field the writers copy; tests append keys to it, and a repeated
     * key takes the later value, as full_name "Other" shows.
     */
    static final String BOB = "\"user_id\":\"101\",\"user_name\":\"bob\",\"full_name\":\"Bob Ray\",\"status\":\"hi\",\"phone\":\"555\","
            + "\"cell\":\"556\",\"email\":\"b@x\",\"buddy_icon_url\":\"http://s\",\"large_buddy_icon\":\"http://l\",\"birthday\":\"03/07/1990\"";

    RecordingProvider contacts;
    RecordingProvider calendar;

    @Before
    public void setUp() {
        contacts = RecordingProvider.register("com.android.contacts");
        calendar = RecordingProvider.register("com.android.calendar");
    }

    /** The users of the service's file as its client gives them. */
    static List<User> fetch(String service, String json, String... ids) throws Exception {
        Harness.serve(service, json);
        List<User> users = new ArrayList<User>();
        SocialNetworkFactory.getSNClientByName(service, app()).getUserByIds(Arrays.asList(ids), users);
        return users;
    }

    @Test
    public void facebookFriendBecomesARawContactWithDataStatusAndBirthday() throws Exception {
        new FacebookContactDbWriter(app(), "me").addOrUpdateContacts(fetch("facebook", users(BOB), "101"));
        // Exactly one raw contact is inserted, under account type facebook, account name me, with
        // sourceid 101.
        assertEquals(1, contacts.calls("insert /raw_contacts", "account_type=com.htc.socialnetwork.facebook", "account_name=me", "sourceid=101").size());
        // Each of the eight data rows (name, nickname, phone, cell, email, both avatars, birthday
        // event) is inserted once for raw contact 2.
        for (String row : new String[] { "data1=Bob Ray", "nickname", "data1=555", "data1=556", "data1=b@x", "smallavatar", "largeavatar", "htc_event_v2" }) {
            assertEquals(row, 1, contacts.calls("insert /data", "raw_contact_id=2", row).size());
        }
        // The status must point at the profile data row, whose id is taken as its position in the
        // call log plus one; for example, if the profile insert is logged at index 4, the status
        // must carry presence_data_id=5.
        int profile = contacts.calls.indexOf(contacts.calls("insert /data", "vnd.facebook.profile", "data1=101").get(0)) + 1;
        assertEquals(1, contacts.calls("insert /status_updates", "status=hi", "presence_data_id=" + profile).size());
        assertEquals(1, calendar.calls("insert /calendars", "account_name=me").size());
        // Birthday 03/07/1990 becomes a yearly all-day event on month 3, day 7, in a calendar for
        // account me, synced under the id 101-birthday.
        assertEquals(1, calendar.calls("insert /events", "rrule=FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=7;INTERVAL=1", "allDay=1", "_sync_id=101-birthday").size());
    }

    @Test
    public void flickrFriendHasNameNicknameAndSmallAvatar() throws Exception {
        new FlickrContactDbWriter(app(), "me").addOrUpdateContacts(fetch("flickr", users(BOB), "101"));
        // Flickr writes only three data rows, one of them the small avatar, and never touches the
        // calendar.
        assertEquals(3, contacts.calls("insert /data", "raw_contact_id=2").size());
        assertEquals(1, contacts.calls("insert /data", "flickr/smallavatar", "data1=http://s").size());
        assertEquals(Collections.emptyList(), calendar.calls);
    }

    @Test
    public void unchangedFriendIsSkipped() throws Exception {
        FacebookContactDbWriter writer = new FacebookContactDbWriter(app(), "me");
        writer.addOrUpdateContacts(fetch("facebook", users(BOB), "101"));
        int written = contacts.calls.size();
        writer.addOrUpdateContacts(fetch("facebook", users(BOB), "101"));
        // An identical second write logs just one more call and no inserts, while a changed full
        // name is written again.
        assertEquals(written + 1, contacts.calls.size());
        writer.addOrUpdateContacts(fetch("facebook", users(BOB + ",\"full_name\":\"Other\""), "101"));
        assertEquals(1, contacts.calls("insert /data", "data1=Other").size());
    }

    @Test
    public void existingRawContactGetsItsRowsWrittenAgain() throws Exception {
        // A raw contact 9 already holds sourceid 101, so no raw contact is inserted; seven data
        // rows of 9 are deleted by mimetype, and the rows are written again on 9.
        contacts.tables.put("raw_contacts", new Object[][] { { "_id", "sourceid" }, { 9, "101" } });
        new FacebookContactDbWriter(app(), "me").addOrUpdateContacts(fetch("facebook", users(BOB), "101"));
        assertEquals(Collections.emptyList(), contacts.calls("insert /raw_contacts"));
        assertEquals(7, contacts.calls("delete /data", "raw_contact_id=? AND mimetype=?", "[9, ").size());
        assertEquals(1, contacts.calls("insert /data", "raw_contact_id=9", "vnd.facebook.profile").size());
    }

    @Test
    public void friendsAreWrittenInBatches() throws Exception {
        new FacebookContactDbWriter(app(), "me").addOrUpdateContacts(
                fetch("facebook", users(BOB, "\"user_id\":\"102\"", "\"user_id\":\"103\""), "101", "102", "103"));
        // Three friends end up in two batch calls, with one raw contact insert each.
        assertEquals(2, contacts.calls("batch").size());
        assertEquals(3, contacts.calls("insert /raw_contacts").size());
    }

    @Test
    public void contactsOfFormerFriendsAreDeletedWithTheirHashes() throws Exception {
        // Seeds flickr hashes and raw contacts for 101 and 102. deleteContacts is given only 101,
        // and what goes is raw contact 2 (sourceid 102) together with 102's hash.
        for (String id : new String[] { "101", "102" }) {
            ContentValues v = new ContentValues();
            v.put("user_id", id);
            v.put("account_type", "com.htc.socialnetwork.flickr");
            v.put("account_name", "me");
            v.put("user_hash", 1);
            app().getContentResolver().insert(Harness.uri("user_hashs"), v);
        }
        contacts.tables.put("raw_contacts", new Object[][] { { "_id", "sourceid" }, { 1, "101" }, { 2, "102" } });
        new FlickrContactDbWriter(app(), "me").deleteContacts(new HashSet<String>(Arrays.asList("101")));
        assertEquals(Arrays.asList("delete /raw_contacts/2 null null"), contacts.calls("delete"));
        assertEquals(Arrays.asList("101"), rows("user_hashs", "user_id", null));
    }

    @Test
    public void facebookEventsUpdateTheCalendarAndStaleOnesGo() throws Exception {
        contacts.tables.put("raw_contacts", new Object[][] { { "_id", "sourceid" }, { 7, "101" } });
        calendar.tables.put("events", new Object[][] { { "_id" }, { 3 } });
        FacebookContactDbWriter writer = new FacebookContactDbWriter(app(), "me");
        // Event 55 of friend 101 adds an event data row on raw contact 7 and rewrites calendar
        // event 3 with the title Party.
        writer.syncEvents(Arrays.asList(new Event("55", "Party", "101", "", "", 0, 0, Collections.<String>emptyList())));
        assertEquals(1, contacts.calls("insert /data", "htc_event_v2", "raw_contact_id=7", "data3=55").size());
        assertEquals(1, calendar.calls("update /events/3", "title=Party").size());
        // Given the current time, deleteEventsNotUpdated removes calendar event 3.
        writer.deleteEventsNotUpdated(System.currentTimeMillis());
        assertTrue(calendar.calls("delete /events/3").size() == 1);
    }
}
