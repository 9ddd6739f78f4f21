package com.garrobex.lbs.proximityservice.connection;

/**
 * The last known state of one radio connection and the device it is with.
 */
public class BasicConnectionChange {

    public enum ConnectionStatus {
        UNKNOWN, CONNECTED, DISCONNECTED
    }

    final ConnectionStatus status;
    final String name;
    final int deviceType;
    final String address;

    BasicConnectionChange(ConnectionStatus status, String name, int deviceType, String address) {
        this.status = status;
        this.name = name;
        this.deviceType = deviceType;
        this.address = address;
    }

    public boolean isConnected() {
        return status == ConnectionStatus.CONNECTED;
    }
}
