package service;

/**
 * What the registrar knows of a connection: the device reached, the local device, the session key
 * and the timeout.
 */
public class ConnectionInfo {
    private DeviceInfo device;

    private DeviceInfo localDevice;

    private String sessionKey;

    private int timeout;

    public DeviceInfo getDevice() {
        return device;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public DeviceInfo getLocalDevice() {
        return localDevice;
    }

    public void setLocalDevice(DeviceInfo localDevice) {
        this.localDevice = localDevice;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getTimeout() {
        return timeout;
    }
}
