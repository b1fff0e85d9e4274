/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * the signed-in account.
 */
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    String getAccessToken();
}
