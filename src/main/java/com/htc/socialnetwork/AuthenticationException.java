package com.htc.socialnetwork;

/**
 * The service no longer accepts the user's session, or the user logged out.
 */
public class AuthenticationException extends Exception {
}
