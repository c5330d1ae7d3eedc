package org.jboss.aerogear.android.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {

    public static final class string {

        public static final int app_name = 2131099699;

        public string() {
        }

    }

    public R() {
    }

}
