/*
 * Stand-in for ConnectionBuddy's event: the network type, state and strength after a change.
 */
package com.zplesac.connectionbuddy.models;

public class ConnectivityEvent {

    private final ConnectivityType type;
    private final ConnectivityState state;
    private final ConnectivityStrength strength;

    public ConnectivityEvent(ConnectivityType type, ConnectivityState state, ConnectivityStrength strength) {
        this.type = type;
        this.state = state;
        this.strength = strength;
    }

    public ConnectivityType getType() {
        return type;
    }

    public ConnectivityState getState() {
        return state;
    }

    public ConnectivityStrength getStrength() {
        return strength;
    }
}
