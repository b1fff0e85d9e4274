/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here):
 * Microsoft account sign-in for an app's client id and scopes. No account can sign in here, so
 * there is never an account and logout has nothing to clear.
 */
package com.onedrive.sdk.authentication;

public abstract class MSAAuthenticator implements IAuthenticator {
    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public IAccountInfo getAccountInfo() {
        return null;
    }

    @Override
    public void logout() {
    }
}
