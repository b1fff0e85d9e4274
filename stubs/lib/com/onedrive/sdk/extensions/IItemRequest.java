/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * fetches one item.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

public interface IItemRequest {
    void get(ICallback<Item> callback);
}
