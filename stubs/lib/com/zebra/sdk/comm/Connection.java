/*
 * Stand-in for the Zebra printer SDK (a device, not rebuilt): a link to a printer.
 */
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;

    /**
     * Waits up to timeoutMillis for the printer to answer, then returns what it sent until it
     * fell silent for a moment (empty when it did not answer).
     */
    byte[] read(int timeoutMillis) throws ConnectionException;
}
