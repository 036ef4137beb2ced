/*
 * Stand-in for Play services' GoogleApiClient (play-services-appindexing is not served by Maven Central,
 * and the real client talks to the Play services app on a device, which isn't here). It only lets
 * VistaObra build, connect and disconnect its client; it reaches no service.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        /**
         * Play services would throw IllegalArgumentException here if no API had been added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
