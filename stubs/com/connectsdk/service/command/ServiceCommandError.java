// Stand-in for ConnectSDK's ServiceCommandError (com.connectsdk.service.command), written from its callers.
package com.connectsdk.service.command;

public class ServiceCommandError extends Error {
    public ServiceCommandError(String message) {
        super(message);
    }

    public static ServiceCommandError notSupported() {
        return new ServiceCommandError("Not supported");
    }
}
