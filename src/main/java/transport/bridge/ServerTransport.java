/*
 * Server transport that wraps each accepted connection in a server-mode BridgeTransport and opens
 * it, so accept returns only after the peer's device flag, and the DeviceInfo if one is sent, has
 * been read.
 */
package transport.bridge;

import transport.Transport;
import transport.TransportException;
import transport.TransportServer;

public class ServerTransport extends DelegatingTransport {

    public ServerTransport(TransportServer delegate) {
        super(delegate);
    }

    @Override
    protected Transport acceptImpl() throws TransportException {
        BridgeTransport transport = new BridgeTransport(delegate.accept());
        transport.open();

        return transport;
    }
}
