/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here): a
 * signed-in client. None is ever built here, as sign-in fails.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient {
    IDriveRequestBuilder getDrive();

    IAuthenticator getAuthenticator();
}
