/*
 * Column names of the service table; SocialNetworkFactory reads service_name, service_class and
 * _id from it.
 */
package com.htc.socialnetwork;

/**
 * A row of the service table: one social network service and its session.
 */
public class Service {
    public static final String[] SERVICE_PROJECTION = new String[] {
        "_id", "service_name", "service_class", "api_key", "secret", "session_token", "capability"
    };
}
