/*
 * Stand-in for the Zebra printer SDK (a device, not rebuilt): a Bluetooth link to the printer with
 * the given MAC address. Bluetooth cannot be had here, so open fails.
 */
package com.zebra.sdk.comm;

public class BluetoothConnection implements Connection {
    private final String macAddress;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        throw new ConnectionException("Bluetooth printer " + macAddress + " cannot be reached from here");
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        throw new ConnectionException("The connection is not open");
    }

    @Override
    public byte[] read(int timeoutMillis) throws ConnectionException {
        throw new ConnectionException("The connection is not open");
    }
}
