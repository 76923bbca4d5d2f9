package transport.bridge;

import transport.Transport;

/**
 * A transport that already carries its own routing; TransportManager does not wrap it.
 */
public abstract class TunnelTransport extends Transport {
}
