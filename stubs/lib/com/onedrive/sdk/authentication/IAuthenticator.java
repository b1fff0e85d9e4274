/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * the sign-in of a client.
 */
package com.onedrive.sdk.authentication;

public interface IAuthenticator {
    /**
     * The signed-in account, or null when no one is signed in.
     */
    IAccountInfo getAccountInfo();

    void logout();
}
