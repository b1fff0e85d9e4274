/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * the error of a client call.
 */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
