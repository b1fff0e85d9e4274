/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * requests on the signed-in user's drive.
 */
package com.onedrive.sdk.extensions;

public interface IDriveRequestBuilder {
    IItemRequestBuilder getItems(String id);
}
