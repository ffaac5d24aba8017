// Stand-in for ConnectSDK's ServiceSubscription (com.connectsdk.service.command), written from its callers.
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
    void removeListener(T listener);
}
