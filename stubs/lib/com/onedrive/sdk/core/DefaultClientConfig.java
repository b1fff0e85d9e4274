/*
 * Stand-in for the OneDrive SDK (a sign-in and cloud service that cannot be reached from here): a
 * client configuration holding the given authenticator and a logger.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

public class DefaultClientConfig implements IClientConfig {
    private final IAuthenticator authenticator;
    private final ILogger logger = new ILogger() {
        private LoggerLevel level = LoggerLevel.Error;

        @Override
        public void setLoggingLevel(LoggerLevel level) {
            this.level = level;
        }
    };

    private DefaultClientConfig(IAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(IAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }
}
