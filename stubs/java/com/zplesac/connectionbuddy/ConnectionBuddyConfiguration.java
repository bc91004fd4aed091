/*
 * Stand-in for ConnectionBuddy's configuration: which network types to report, and whether to
 * report only settled (connected or disconnected) states.
 */
package com.zplesac.connectionbuddy;

import android.content.Context;

public class ConnectionBuddyConfiguration {

    final Context context;
    final boolean mobileChanges;
    final boolean wifiChanges;
    final boolean onlyReliableEvents;

    private ConnectionBuddyConfiguration(Builder builder) {
        context = builder.context;
        mobileChanges = builder.mobileChanges;
        wifiChanges = builder.wifiChanges;
        onlyReliableEvents = builder.onlyReliableEvents;
    }

    public static class Builder {

        private final Context context;
        private boolean mobileChanges = true;
        private boolean wifiChanges = true;
        private boolean onlyReliableEvents;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder registerForMobileNetworkChanges(boolean register) {
            mobileChanges = register;
            return this;
        }

        public Builder registerForWiFiChanges(boolean register) {
            wifiChanges = register;
            return this;
        }

        public Builder notifyOnlyReliableEvents(boolean onlyReliable) {
            onlyReliableEvents = onlyReliable;
            return this;
        }

        public ConnectionBuddyConfiguration build() {
            return new ConnectionBuddyConfiguration(this);
        }
    }
}
