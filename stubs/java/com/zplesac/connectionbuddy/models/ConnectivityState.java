/*
 * Stand-in for ConnectionBuddy's connection state.
 */
package com.zplesac.connectionbuddy.models;

public enum ConnectivityState {
    CONNECTED, DISCONNECTED
}
