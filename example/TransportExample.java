/*
 * Sets up a loopback internal channel and a TCP external channel in one process, registers them,
 * and sends each command-line message through four ways of getting a client transport from
 * TransportManager. Each message is read back on the matching server. send opens the client,
 * writes and flushes, then accepts on the server side. It prints the routing data it finds, which
 * is the sender DeviceInfo for a BridgeTransport and the header map otherwise, and reads exactly
 * as many bytes as were sent. Afterwards the example runs connectChannel and getRouteTransport on
 * the tcp channel and shuts down.
 */
import core.ChannelRegistry;
import service.AddressKind;
import service.ConnectionKind;
import service.Device;
import service.DeviceInfo;
import transport.Transport;
import transport.TransportServer;
import transport.bridge.BridgeTransport;
import transport.bridge.LoopbackChannel;
import transport.bridge.RoutedTransport;
import transport.bridge.TcpChannel;
import transport.bridge.TransportManager;
import transport.bridge.TransportManager.TransportResult;
import util.Platform;

import java.nio.charset.StandardCharsets;

/**
 * Runs the library's jobs as the platform does, over loopback TCP:
 * java -cp target/classes example/TransportExample.java MESSAGE...
 * The external channel's host is the setting transport.host (default localhost).
 */
public class TransportExample {
    public static void main(String[] args) throws Exception {
        // With no messages there is nothing to send, so the program prints usage and exits with
        // status 2.
        if (args.length == 0) {
            System.err.println("usage: java -cp target/classes example/TransportExample.java MESSAGE...");
            System.exit(2);
        }
        LoopbackChannel local = new LoopbackChannel("local", 0);
        TcpChannel tcp = new TcpChannel("tcp", System.getProperty("transport.host", "localhost"), 0, 1);
        local.start();
        // start binds the tcp channel's server, and getDefaultRoute returns null until it has done
        // so. The route stored for the remote device below depends on this call coming first.
        tcp.start();
        // local is the first internal channel added, so it becomes the registry's default channel
        // name.
        ChannelRegistry.getInstance().addChannel(local);
        ChannelRegistry.getInstance().addChannel(tcp);
        TransportManager manager = TransportManager.getInstance();

        Device service = new Device("echo", Platform.PLAIN, null, null);
        Device bridge = new Device("bridge", Platform.SECURE, AddressKind.BRIDGE, ConnectionKind.BRIDGE);
        TransportServer localServer = manager.createServerTransport(service, local, 0);
        TransportServer bridgeServer = manager.createServerTransport(bridge, local, 0);
        TransportServer remoteServer = manager.getExternalServerTransport("tcp", false);

        // Another device, reached on the tcp channel; here this process answers for it.
        DeviceInfo remote = new DeviceInfo("remote-device", "remote-key");
        // The remote device's tcp route points at this process's own tcp server, on transport.host
        // at the bound port, so connections meant for it arrive at remoteServer.
        remote.getRoutes().put("tcp", tcp.getDefaultRoute());

        for (String message : args) {
            send("local service", manager.getTransport(null, service, null, null, 5000, null, null), localServer, message);
            send("bridge service", manager.getTransport(remote, bridge, null, null, 5000, null, null), bridgeServer, message);
            send("remote device", manager.getTransport(remote, service, null, "config-1", 5000, null, null), remoteServer, message);
            send("remote device, API level 2", manager.getTransportForApi(remote, service, "tcp", null, 5000, null, null,
                    TransportManager.ApiLevel.API_LEVEL2), remoteServer, message);
        }

        TransportResult connected = manager.connectChannel("tcp");
        System.out.println("connectChannel: channel " + connected.channel + ", " + connected.connectionInfo);
        connected.transport.close();

        String routeKey = tcp.getRouteKey(tcp.getDefaultRoute());
        Transport route = manager.getRouteTransport("tcp", routeKey);
        route.open();
        System.out.println("getRouteTransport " + routeKey + ": open " + route.isOpen());
        route.close();

        // Servers are closed before the channels are stopped, and tcp.stop closes the tcp
        // channel's own server.
        localServer.close();
        bridgeServer.close();
        tcp.stop();
        local.stop();
    }

    /**
     * The client writes and flushes before the server accepts, so the message is already sent when
     * the accepted side opens and reads.
     */
    private static void send(String job, TransportResult result, TransportServer server, String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        result.transport.open();
        result.transport.write(data, 0, data.length);
        result.transport.flush();

        Transport accepted = server.accept();
        accepted.open();
        // What the example prints depends on the class of the accepted transport: a bridge
        // transport carries the sender's DeviceInfo, and any other is cast to RoutedTransport for
        // its header map.
        if (accepted instanceof BridgeTransport) {
            DeviceInfo sender = ((BridgeTransport) accepted).getDeviceInfo();
            System.out.println(job + " on " + result.channel + ": device " + sender.getDeviceId() + ", key " + sender.getKey() + ", routes " + sender.getRoutes());
        } else {
            System.out.println(job + " on " + result.channel + ": header " + ((RoutedTransport) accepted).getHeaders());
        }
        // The buffer is sized in UTF-8 bytes, not characters, so for "héllo" it is 6 bytes long.
        byte[] received = new byte[data.length];
        accepted.readAll(received, 0, received.length);
        System.out.println("  received: " + new String(received, StandardCharsets.UTF_8));
        accepted.close();
        result.transport.close();
    }
}
