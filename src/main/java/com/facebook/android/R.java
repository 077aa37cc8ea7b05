package com.facebook.android;

public final class R {
        public static final class drawable {
                public static final int close=0x7f020000;
                public static final int facebook_icon=0x7f020002;
        };
};
