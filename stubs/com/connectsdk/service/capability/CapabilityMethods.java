// Stand-in for ConnectSDK's CapabilityMethods (com.connectsdk.service.capability): the marker of capability interfaces.
package com.connectsdk.service.capability;

public interface CapabilityMethods {
}
