/*
 * Stand-in for the platform's hidden com.google.android.collect.Lists, which SDK 35 no longer
 * holds: only the call this project makes.
 */
package com.google.android.collect;

import java.util.ArrayList;

public class Lists {
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
