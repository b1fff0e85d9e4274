/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * requests on one item.
 */
package com.onedrive.sdk.extensions;

public interface IItemRequestBuilder {
    IItemRequest buildRequest();

    IItemStreamRequestBuilder getContent();

    IItemRequestBuilder getItemWithPath(String path);

    IItemCollectionRequestBuilder getChildren();
}
