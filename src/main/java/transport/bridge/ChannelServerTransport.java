package transport.bridge;

import util.Log;
import transport.Transport;
import transport.TransportException;
import transport.TransportServer;

/**
 * Wraps each accepted connection of a channel's server in a server-mode RoutedTransport.
 */
public class ChannelServerTransport extends DelegatingTransport {

    private final String channel;

    private final boolean openOnAccept;

    private final boolean ownsServer;

    /**
     * For an external channel's shared server: accepted transports are returned unopened, so the
     * accepting thread does not wait on a remote peer's header, and close leaves the server to
     * its channel.
     */
    public ChannelServerTransport(TransportServer delegate, String channel) {
        this(delegate, channel, false, false);
    }

    /**
     * openOnAccept: accept reads the routing header before it returns the transport, as
     * ServerTransport does. ownsServer: close also closes the wrapped server.
     */
    public ChannelServerTransport(TransportServer delegate, String channel, boolean openOnAccept, boolean ownsServer) {
        super(delegate);
        this.channel = channel;
        this.openOnAccept = openOnAccept;
        this.ownsServer = ownsServer;
    }

    @Override
    protected Transport acceptImpl() throws TransportException {
        RoutedTransport transport = new RoutedTransport(delegate.accept());
        Log.debug("TChannelServerTransport", "Accepted a connection on channel " + channel);
        if (openOnAccept) {
            transport.open();
        }

        return transport;
    }

    @Override
    public void close() {
        if (ownsServer) {
            delegate.close();
        }
    }
}
