// Stand-in for ConnectSDK's ConnectableDevice (com.connectsdk.device): a named device whose one service
// (the stand-in renderer DeviceService) provides every capability.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaPlayer;

public class ConnectableDevice {
    private final String id, friendlyName;
    private final DeviceService service;

    public ConnectableDevice(String id, String friendlyName, DeviceService service) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.service = service;
    }

    public String getId() { return id; }

    public String getFriendlyName() { return friendlyName; }

    public MediaPlayer getMediaPlayer() { return service; }

    public <T extends CapabilityMethods> T getCapability(Class<T> controllerClass) {
        return controllerClass.isInstance(service) ? controllerClass.cast(service) : null;
    }
}
