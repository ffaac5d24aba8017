// Stand-in for ConnectSDK's ErrorListener (com.connectsdk.service.capability.listeners), written from its callers.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ErrorListener {
    void onError(ServiceCommandError error);
}
