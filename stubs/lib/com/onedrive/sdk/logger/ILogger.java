/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * the client's logger; it keeps its level.
 */
package com.onedrive.sdk.logger;

public interface ILogger {
    void setLoggingLevel(LoggerLevel level);
}
