/*
 * Wraps a transport with a device handshake that runs once, when the transport is opened. The
 * client side writes a boolean saying whether a DeviceInfo follows, then the DeviceInfo itself,
 * over a BinaryProtocol on the wrapped transport. The server side reads the same boolean and, when
 * it is true, fills deviceInfo from the stream. After open, all other reads and writes pass
 * through FilterTransport to the wrapped transport.
 */
package transport.bridge;

import service.DeviceInfo;
import util.Log;
import thrift.ThriftException;
import protocol.BinaryProtocol;
import protocol.Protocol;
import transport.Transport;
import transport.TransportException;

public class BridgeTransport extends FilterTransport {

    /**
     * Set at construction and never changed; open uses it to decide whether the handshake is
     * written or read.
     */
    private boolean serverMode;

    private DeviceInfo deviceInfo;

    /**
     * serverOpened and clientOpened make each handshake run once per instance; they are set only
     * after success, so a failed open can be retried and will redo the handshake.
     */
    private boolean serverOpened;

    private boolean clientOpened;

    /**
     * Server-mode wrapper with no device yet, used for accepted connections; the peer's device is
     * read during open.
     */
    public BridgeTransport(Transport delegate) {
        this(delegate, null, true);
    }

    /**
     * Client-mode wrapper; a null deviceInfo makes open write only a false flag.
     */
    public BridgeTransport(Transport delegate, DeviceInfo deviceInfo) {
        this(delegate, deviceInfo, false);
    }

    public BridgeTransport(Transport delegate, DeviceInfo deviceInfo, boolean serverMode) {
        super(delegate);
        this.deviceInfo = deviceInfo;
        this.serverMode = serverMode;
    }

    /**
     * In server mode, the peer's device once open; in client mode, the device sent.
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    private void openClient() throws TransportException {
        if (clientOpened) {
            return;
        }

        try {
            // The flag must come before the struct so that the server's readBool knows whether to
            // call DeviceInfo.read.
            Protocol protocol = new BinaryProtocol(delegate);
            protocol.writeBool(deviceInfo != null);
            if (deviceInfo != null) {
                deviceInfo.write(protocol);
            }
            clientOpened = true;
        } catch (ThriftException e) {
            Log.error("TBridgeTransport", "Open Client Error:", e);
            throw new TransportException("Bad write of Device", e);
        }
    }

    private void openServer() throws TransportException {
        if (serverOpened) {
            return;
        }

        try {
            Protocol protocol = new BinaryProtocol(delegate);
            if (protocol.readBool()) {
                // A fresh DeviceInfo replaces whatever was set at construction; a false flag
                // leaves the field as it was.
                deviceInfo = new DeviceInfo();
                deviceInfo.read(protocol);
            }
            serverOpened = true;
        } catch (ThriftException e) {
            Log.error("TBridgeTransport", "Open Server Error:", e);
            throw new TransportException("Bad read of Device", e);
        }
    }

    @Override
    public void open() throws TransportException {
        // Only the client opens the wrapped transport, and only if it is closed; in server mode
        // the wrapped transport comes from accept and is used as is.
        if (!delegate.isOpen() && !serverMode) {
            delegate.open();
        }
        if (serverMode) {
            openServer();
        } else {
            openClient();
        }
    }
}
