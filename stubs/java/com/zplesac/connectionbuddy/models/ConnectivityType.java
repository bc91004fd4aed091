/*
 * Stand-in for ConnectionBuddy's network type.
 */
package com.zplesac.connectionbuddy.models;

public enum ConnectivityType {
    NONE, WIFI, MOBILE, UNDEFINED
}
