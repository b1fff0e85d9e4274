/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here): a
 * file or folder of a drive.
 */
package com.onedrive.sdk.extensions;

public class Item {
    public String id;
}
