package transport.bridge;

import transport.TcpServerTransport;
import transport.TcpTransport;
import transport.Transport;
import transport.TransportException;
import transport.TransportServer;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal channel over loopback TCP. Each service's server binds a port and is recorded under the
 * service name, where the client calls look it up. Both ends are on this machine, so the secure
 * and plain forms use the same sockets.
 */
public class LoopbackChannel implements InternalChannel {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final String name;

    private final RouteInfo routeInfo;

    private final Map<String, Integer> servicePorts = new ConcurrentHashMap<String, Integer>();

    private volatile boolean ready;

    public LoopbackChannel(String name, int cost) {
        this.name = name;
        this.routeInfo = new RouteInfo(cost);
    }

    @Override
    public TransportServer createServerTransport(String service, int port) {
        try {
            TcpServerTransport server = new TcpServerTransport(LOOPBACK, port);
            servicePorts.put(service, server.getPort());
            return server;
        } catch (TransportException e) {
            throw new IllegalStateException("Cannot serve " + service + " on channel " + name, e);
        }
    }

    @Override
    public TransportServer createSecureServerTransport(String service, int port) {
        return createServerTransport(service, port);
    }

    /**
     * The int is the timeout in milliseconds, for both connect and read; null for a service that
     * no server of this channel was created for.
     */
    @Override
    public Transport createClientTransport(String service, int timeout) {
        Integer port = servicePorts.get(service);
        return null == port ? null : new TcpTransport(LOOPBACK.getHostAddress(), port, timeout, timeout);
    }

    @Override
    public Transport createPlainClientTransport(String service, int timeout) {
        return createClientTransport(service, timeout);
    }

    @Override
    public boolean isReady() {
        return ready;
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
    public void start() {
        ready = true;
    }

    @Override
    public void stop() {
        ready = false;
    }

    @Override
    public int compareTo(Object other) {
        int order = routeInfo.compareTo(((Channel) other).getRouteInfo());
        return order != 0 ? order : name.compareTo(((Channel) other).getName());
    }
}
