package transport.bridge;

import service.Route;
import util.TransportListener;
import transport.TcpServerTransport;
import transport.TcpTransport;
import transport.Transport;
import transport.TransportException;
import transport.TransportServer;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * External channel over TCP: a Route is a host and a port, and the channel's one server, bound
 * on start at its host, serves all services on the channel. There is no TLS here, so the secure
 * forms hand out the same sockets as the plain ones.
 */
public class TcpChannel implements ExternalChannel {
    private final String name;

    private final String host;

    private final int port;

    private final RouteInfo routeInfo;

    private final List<TransportListener> listeners = new CopyOnWriteArrayList<TransportListener>();

    private volatile TcpServerTransport server;

    /**
     * port 0 takes any free port when the channel starts.
     */
    public TcpChannel(String name, String host, int port, int cost) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.routeInfo = new RouteInfo(cost);
    }

    @Override
    public synchronized void start() {
        if (null != server) {
            return;
        }
        try {
            server = new TcpServerTransport(InetAddress.getByName(host), port);
        } catch (TransportException | UnknownHostException e) {
            throw new IllegalStateException("Cannot start channel " + name + " on " + host, e);
        }
        notifyListeners();
    }

    @Override
    public synchronized void stop() {
        if (null == server) {
            return;
        }
        server.close();
        server = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (TransportListener listener : listeners) {
            listener.connectionChanged(name, isConnected());
        }
    }

    @Override
    public boolean isReady() {
        return null != server;
    }

    @Override
    public boolean isConnected() {
        return isReady();
    }

    @Override
    public TransportServer getServerTransport() {
        return server;
    }

    @Override
    public TransportServer getSecureServerTransport() {
        return getServerTransport();
    }

    /**
     * Connects to the request's route, or to this channel's own default route when it has none;
     * null when there is neither.
     */
    @Override
    public Transport createTransport(TransportRequest request) {
        Route route = null != request.getRoute() ? request.getRoute() : getDefaultRoute();
        if (null == route) {
            return null;
        }
        return new TcpTransport(route.getHost(), route.getPort(), request.getConnectTimeout(), request.getReadTimeout());
    }

    @Override
    public Transport createClientTransport(TransportRequest transportRequest) {
        return createTransport(transportRequest);
    }

    @Override
    public void addListener(TransportListener listener) {
        listeners.add(listener);
    }

    /**
     * The route to the peer of an open connection of this channel, at the given port.
     */
    @Override
    public Route createRoute(String port, Transport transport) {
        return new Route(((TcpTransport) transport).getSocket().getInetAddress().getHostAddress(), Integer.parseInt(port));
    }

    @Override
    public Route getDefaultRoute() {
        TcpServerTransport current = server;
        return null == current ? null : new Route(host, current.getPort());
    }

    @Override
    public String getRouteKey(Route route) {
        return route.toString();
    }

    /**
     * "local address:port -> remote address:port" of an open connection of this channel, else null.
     */
    @Override
    public String getConnectionInfo(Transport transport) throws TransportException {
        if (!(transport instanceof TcpTransport) || !transport.isOpen()) {
            return null;
        }
        Socket socket = ((TcpTransport) transport).getSocket();
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + " -> "
                + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    /**
     * Parses "host:port".
     */
    @Override
    public Route getRoute(String remoteRoute) throws TransportException {
        try {
            int colon = remoteRoute.lastIndexOf(':');
            return new Route(remoteRoute.substring(0, colon), Integer.parseInt(remoteRoute.substring(colon + 1)));
        } catch (RuntimeException e) {
            throw new TransportException("Bad route: " + remoteRoute, e);
        }
    }

    @Override
    public String getAddress(TransportServer server, boolean secure) throws TransportException {
        if (!(server instanceof TcpServerTransport)) {
            throw new TransportException("Not a server of channel " + name);
        }
        return host + ":" + ((TcpServerTransport) server).getPort();
    }

    @Override
    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object other) {
        int order = routeInfo.compareTo(((Channel) other).getRouteInfo());
        return order != 0 ? order : name.compareTo(((Channel) other).getName());
    }
}
