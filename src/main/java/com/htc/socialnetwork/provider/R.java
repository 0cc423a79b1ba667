package com.htc.socialnetwork.provider;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon_facebook=0x7f020000;
    }
    public static final class raw {
        public static final int initvalues=0x7f030000;
    }
    public static final class string {
        public static final int facebook=0x7f040000;
    }
}
