/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * requests on the children of an item.
 */
package com.onedrive.sdk.extensions;

public interface IItemCollectionRequestBuilder {
    IItemRequestBuilder byId(String id);
}
