/*
 * Stands in for a host content provider (contacts, calendar) in Robolectric tests. register builds
 * one under a given authority, and after that the resolver's writes for that authority land here.
 * insert, update, delete and applyBatch each append a text line to calls, which tests filter with
 * calls(parts). query answers from tables, keyed by the URI's last path segment. Tests must fill
 * tables before the code under test queries, because a missing table answers null.
 */
package com.htc.socialnetwork.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a host provider (contacts, calendar) for the tests: records each write as a line and
 * answers a query on a table with the rows that the test gave it, first row the column names.
 */
public class RecordingProvider extends ContentProvider {
    /**
     * One line per write, in arrival order. insert also uses the list's size as the new row id, so
     * after "batch 1" and one insert the returned URI ends in /2.
     */
    final List<String> calls = new ArrayList<String>();
    final Map<String, Object[][]> tables = new HashMap<String, Object[][]>();

    static RecordingProvider register(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        // Robolectric's create(info) attaches the ProviderInfo and registers the provider with the
        // shadow resolver under info.authority.
        return Robolectric.buildContentProvider(RecordingProvider.class).create(info).get();
    }

    /** The recorded lines that hold every part. */
    List<String> calls(String... parts) {
        List<String> found = new ArrayList<String>();
        for (String call : calls) {
            boolean all = true;
            for (String part : parts) {
                // A line is kept only if it contains every part as a substring. With no parts
                // every line is kept; for example "sourceid=102" picks out the raw_contacts insert
                // for that friend.
                all &= call.contains(part);
            }
            if (all) {
                found.add(call);
            }
        }
        return found;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
        calls.add("batch " + ops.size());
        // ContentProvider.applyBatch applies each operation through this provider's own insert,
        // update and delete. So a batch of two inserts records "batch 2" followed by two insert
        // lines.
        return super.applyBatch(ops);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Object[][] rows = tables.get(uri.getLastPathSegment());
        if (rows == null) {
            return null;
        }
        // Copies the header row into a String[] for the column names; a header cell that is not a
        // String makes Arrays.copyOf throw ArrayStoreException.
        MatrixCursor c = new MatrixCursor(Arrays.copyOf(rows[0], rows[0].length, String[].class));
        for (int i = 1; i < rows.length; i++) {
            c.addRow(rows[i]);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // ContentValues.toString prints the values as key=value pairs, which is the text tests
        // match on, such as "raw_contact_id=7".
        calls.add("insert " + uri.getPath() + " " + values);
        return ContentUris.withAppendedId(uri, calls.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        calls.add("update " + uri.getPath() + " " + values);
        // Always reports one row changed, whatever the selection.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        calls.add("delete " + uri.getPath() + " " + selection + " " + Arrays.toString(args));
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
