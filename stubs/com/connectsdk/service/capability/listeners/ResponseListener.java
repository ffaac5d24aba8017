// Stand-in for ConnectSDK's ResponseListener (com.connectsdk.service.capability.listeners), written from its callers.
package com.connectsdk.service.capability.listeners;

public interface ResponseListener<T> extends ErrorListener {
    void onSuccess(T object);
}
