/*
 * Stand-in for Play services' app-indexing Action (play-services-appindexing is not served by Maven
 * Central): the builder that VistaObra calls, keeping nothing.
 */
package com.google.android.gms.appindexing;

public class Action {

    public static class Builder {

        public Builder(String actionType) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
