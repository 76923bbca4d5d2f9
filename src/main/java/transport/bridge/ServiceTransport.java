package transport.bridge;

import transport.TransportServer;

/**
 * A server that already handles its own connections; TransportManager does not wrap it.
 */
public abstract class ServiceTransport extends TransportServer {
}
