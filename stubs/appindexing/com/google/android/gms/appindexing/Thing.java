/*
 * Stand-in for Play services' app-indexing Thing (play-services-appindexing is not served by Maven
 * Central): the builder that VistaObra calls, keeping nothing.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
