package util;

import core.ChannelRegistry;
import service.DeviceInfo;
import service.Registrar;
import service.Route;
import transport.bridge.ExternalChannel;

import java.util.UUID;

/**
 * The local device and the platform's rules on transport kinds. The local device id and key are
 * the settings transport.device.id and transport.device.key, or made once per process.
 */
public final class Platform {
    public static final int PLAIN = 0;

    public static final int SECURE = 1;

    private static final String DEVICE_ID = System.getProperty("transport.device.id", UUID.randomUUID().toString());

    private static final String DEVICE_KEY = System.getProperty("transport.device.key", UUID.randomUUID().toString());

    private Platform() {
    }

    /**
     * With routes: one for each connected external channel, its default route.
     */
    public static DeviceInfo getDeviceInfo(boolean withRoutes) {
        DeviceInfo info = new DeviceInfo(DEVICE_ID, DEVICE_KEY);
        if (withRoutes) {
            for (ExternalChannel channel : ChannelRegistry.getInstance().getExternalChannels()) {
                Route route = channel.isConnected() ? channel.getDefaultRoute() : null;
                if (null != route) {
                    info.getRoutes().put(channel.getName(), route);
                }
            }
        }
        return info;
    }

    public static boolean isLocal(DeviceInfo deviceInfo) {
        return Equality.equal(DEVICE_ID, deviceInfo.getDeviceId());
    }

    public static boolean isPlain(int transportKind) {
        return transportKind == PLAIN;
    }

    public static boolean isSecure(int transportKind) {
        return transportKind == SECURE;
    }

    public static String getDeviceKey(DeviceInfo deviceInfo) {
        return deviceInfo.getKey();
    }

    public static RegistrarHandle openRegistrar() {
        return new RegistrarHandle(new Registrar.Client());
    }
}
