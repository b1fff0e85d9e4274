/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * builds a client by signing in. Sign-in would leave the device, so it fails through the callback
 * with a ClientException and no client is built.
 */
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient {

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            callback.failure(new ClientException("OneDrive cannot be reached from here", null));
        }
    }
}
