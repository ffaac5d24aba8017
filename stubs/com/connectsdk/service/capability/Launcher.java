// Stand-in for ConnectSDK's Launcher capability (com.connectsdk.service.capability), written from its callers.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface Launcher extends CapabilityMethods {
    // A launch succeeds with the id of the app that was started.
    interface AppLaunchListener extends ResponseListener<Object> {}

    void launchApp(String appId, AppLaunchListener listener);
}
