/*
 * Channel that reaches other devices through routes. TransportManager picks one by route name from
 * a device's routes and requires isConnected for unnamed lookups. It builds client transports with
 * createTransport, or with createClientTransport when the target is secure, and derives route keys
 * with getRouteKey.
 */
package transport.bridge;

import service.Route;
import util.TransportListener;
import transport.Transport;
import transport.TransportException;
import transport.TransportServer;

public interface ExternalChannel extends Channel {
    TransportServer getServerTransport();

    TransportServer getSecureServerTransport();

    Transport createTransport(TransportRequest request);

    Transport createClientTransport(TransportRequest transportRequest);

    void addListener(TransportListener listener);

    Route createRoute(String port, Transport transport);

    Route getDefaultRoute();

    String getRouteKey(Route route);

    String getConnectionInfo(Transport transport) throws TransportException;

    boolean isConnected();

    Route getRoute(String remoteRoute) throws TransportException;

    String getAddress(TransportServer server, boolean secure) throws TransportException;
}
