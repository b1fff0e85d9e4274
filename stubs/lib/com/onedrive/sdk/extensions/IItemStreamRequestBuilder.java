/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * requests on the content of an item.
 */
package com.onedrive.sdk.extensions;

public interface IItemStreamRequestBuilder {
    IItemStreamRequest buildRequest();
}
