/*
 * A checked exception that carries a numeric error code set at construction; its message is built
 * from the code, so code 2017 gives "Social network error 2017".
 */
package com.htc.socialnetwork;

/**
 * A failure reported by a social network service or by the local store. The error code tells the
 * callers what to do: 2009 the service does not offer the call, 2010 and 2021 retry later, 2014
 * batch results short, 2017 no client for a service, 2020 stop the whole sync.
 */
public class SocialNetworkException extends Exception {
    private final int mErrorCode;

    public SocialNetworkException(int errorCode) {
        super("Social network error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
