/*
 * Stand-in for ConnectionBuddy's signal strength (known for Wi-Fi only).
 */
package com.zplesac.connectionbuddy.models;

public enum ConnectivityStrength {
    POOR, GOOD, EXCELLENT, UNDEFINED
}
