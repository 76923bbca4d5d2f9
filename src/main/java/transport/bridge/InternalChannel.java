/*
 * Channel for services on this device, addressed by a service name and an int; TransportManager
 * uses it for local and bridge connections and for server transports.
 */
package transport.bridge;

import transport.Transport;
import transport.TransportServer;

public interface InternalChannel extends Channel {
    TransportServer createServerTransport(String service, int port);

    TransportServer createSecureServerTransport(String service, int port);

    Transport createClientTransport(String service, int port);

    Transport createPlainClientTransport(String service, int port);
}
