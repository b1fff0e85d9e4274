/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * reads or writes the content of an item, blocking.
 */
package com.onedrive.sdk.extensions;

import java.io.InputStream;

public interface IItemStreamRequest {
    InputStream get();

    Item put(byte[] content);
}
