/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * what a client is built from.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.logger.ILogger;

public interface IClientConfig {
    ILogger getLogger();
}
