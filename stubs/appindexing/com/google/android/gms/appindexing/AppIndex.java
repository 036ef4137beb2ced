/*
 * Stand-in for Play services' AppIndex (play-services-appindexing is not served by Maven Central, and
 * the real index lives in the Play services app on a device). start and end report nothing.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Object API = new Object();

    public static final class AppIndexApi {

        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
