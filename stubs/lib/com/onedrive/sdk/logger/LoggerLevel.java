/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * how much the client logs.
 */
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error,
    Debug
}
