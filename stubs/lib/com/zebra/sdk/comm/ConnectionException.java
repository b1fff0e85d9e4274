/*
 * Stand-in for the Zebra printer SDK (a device, not rebuilt): a failed open, read, write or close
 * of a printer connection.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
