/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * the error body of a service answer.
 */
package com.onedrive.sdk.http;

public class OneDriveError {
    public String code;
}
