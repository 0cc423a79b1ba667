/*
 * Looks up services in the provider's services table and builds their clients by reflection.
 * getServiceNames lists every service_name. getSNClientByName reads the named row's _id and
 * service_class, loads that class and calls its (Context, String, String) constructor with the
 * context, the name and the _id as sid, which matches SocialNetworkClient's constructor.
 */
package com.htc.socialnetwork;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Makes the clients of the services listed in the service table.
 */
public class SocialNetworkFactory {
    private static final String LOG_TAG = "SocialNetworkFactory";
    private static final Uri SERVICES_URI = Uri.withAppendedPath(SocialNetworkDataHelper.CONTENT_URI, "services");

    public static String[] getServiceNames(Context context) {
        Cursor c = context.getContentResolver().query(SERVICES_URI, new String[] { "service_name" }, null, null, null);
        if (c == null) {
            // Returns null, not an empty array, when the query fails.
            return null;
        }
        try {
            String[] names = new String[c.getCount()];
            // The array is sized from getCount, so the rows fill the slots in cursor order.
            for (int i = 0; c.moveToNext(); i++) {
                names[i] = c.getString(0);
            }
            return names;
        } finally {
            c.close();
        }
    }

    public static SocialNetworkClient getSNClientByName(String name, Context context) throws SocialNetworkException {
        Cursor c = context.getContentResolver().query(SERVICES_URI, new String[] { "_id", "service_class" },
                "service_name=?", new String[] { name }, null);
        // A failed query, an unknown name and any reflection failure below all give error 2017.
        if (c == null) {
            throw new SocialNetworkException(2017);
        }
        try {
            if (!c.moveToNext()) {
                throw new SocialNetworkException(2017);
            }
            // The class named in service_class must have a public (Context, String, String)
            // constructor, and the result is cast to SocialNetworkClient.
            return (SocialNetworkClient) Class.forName(c.getString(1))
                    .getConstructor(Context.class, String.class, String.class)
                    .newInstance(context, name, c.getString(0));
        } catch (ReflectiveOperationException e) {
            Log.e(LOG_TAG, "cannot create the client of " + name, e);
            throw new SocialNetworkException(2017);
        } finally {
            c.close();
        }
    }
}
