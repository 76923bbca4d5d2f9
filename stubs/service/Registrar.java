/*
 * Stand-in for the platform's registrar service, which is not part of this code. It answers from
 * what this process knows: the local device.
 */
package service;

import thrift.ThriftException;
import util.Equality;
import util.Platform;

public class Registrar {
    public static class Client {
        public ConnectionInfo getConnectionInfo(String deviceId) throws ThriftException {
            ConnectionInfo info = new ConnectionInfo();
            info.setLocalDevice(Platform.getDeviceInfo(true));
            if (Equality.equal(deviceId, info.getLocalDevice().getDeviceId())) {
                info.setDevice(info.getLocalDevice());
            }
            return info;
        }

        public ConnectionInfo getConnectionInfoV2(String deviceId) throws ThriftException {
            return getConnectionInfo(deviceId);
        }
    }
}
