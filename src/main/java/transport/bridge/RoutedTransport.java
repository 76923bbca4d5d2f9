package transport.bridge;

import service.Device;
import service.DeviceInfo;
import thrift.ThriftException;
import protocol.ProtocolException;
import transport.Transport;
import transport.TransportException;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prefixes a connection with its routing values as a CRLF text header ended by an empty line, one
 * "name: value" line each, null values left out. A client writes the header and a server reads
 * it, each once per instance, on open.
 */
public class RoutedTransport extends FilterTransport {

    private final boolean serverMode;

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private boolean opened;

    /**
     * Server mode: the header is read from the peer on open.
     */
    public RoutedTransport(Transport delegate) {
        super(delegate);
        this.serverMode = true;
    }

    /**
     * Client mode: the routing values are sent to the peer on open.
     */
    public RoutedTransport(Transport delegate, String tunnelKey, Device device, DeviceInfo localDevice, DeviceInfo deviceInfo, String channel, String config, String sessionKey, int timeout, String routeKey, String key, String deviceKey) {
        super(delegate);
        this.serverMode = false;
        put("service", device.getName());
        put("source", localDevice.getDeviceId());
        put("target", null == deviceInfo ? null : deviceInfo.getDeviceId());
        put("channel", channel);
        put("config", config);
        put("session", sessionKey);
        put("timeout", String.valueOf(timeout));
        put("route", routeKey);
        put("tunnel", tunnelKey);
        put("key", key);
        put("device-key", deviceKey);
    }

    private void put(String name, String value) {
        if (null != value) {
            headers.put(name, value);
        }
    }

    /**
     * The routing values sent, or in server mode those read once open.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void open() throws TransportException {
        if (!delegate.isOpen() && !serverMode) {
            delegate.open();
        }
        if (opened) {
            return;
        }

        try {
            Header protocol = new Header(delegate);
            if (serverMode) {
                for (String line : protocol.readString().split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon), line.substring(colon + 1).trim());
                    }
                }
            } else {
                StringBuilder header = new StringBuilder();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    header.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
                }
                protocol.writeString(header.append("\r\n").toString());
            }
            opened = true;
        } catch (ThriftException e) {
            throw new TransportException("Bad routing header", e);
        }
    }

    private static class Header extends HeaderProtocol {
        Header(Transport transport) {
            super(transport);
        }

        @Override
        protected int readHeaderSize(ByteArrayOutputStream baos) throws ProtocolException, TransportException {
            return 0;
        }
    }
}
