package com.pingan.fstandard.sdk;

import b.a.a_2;

public final class R {

    public static final class string {
        public static int app_name = a_2.g.app_name;
    }
}
