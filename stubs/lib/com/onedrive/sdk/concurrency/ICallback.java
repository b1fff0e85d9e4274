/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * the result callback of an asynchronous call.
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
