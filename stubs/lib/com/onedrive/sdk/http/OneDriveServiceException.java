/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here): an
 * error answered by the OneDrive service, with its error code.
 */
package com.onedrive.sdk.http;

import com.onedrive.sdk.core.ClientException;

public class OneDriveServiceException extends ClientException {
    private static final long serialVersionUID = 1L;

    private final OneDriveError serviceError;

    public OneDriveServiceException(String message, OneDriveError serviceError) {
        super(message, null);
        this.serviceError = serviceError;
    }

    public OneDriveError getServiceError() {
        return serviceError;
    }
}
