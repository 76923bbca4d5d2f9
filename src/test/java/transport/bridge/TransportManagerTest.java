/*
 * Drives each job of the shared TransportManager singleton against three channels that are started
 * once and registered in ChannelRegistry: one loopback channel and two TCP channels on localhost.
 * Every test shares that singleton and those channels. So a test that stops a channel restarts it
 * in a finally block, and a test that leaves a connection pending accepts and closes it. The usual
 * path is a server from the manager, then a client TransportResult from getTransport, then
 * exchange, which moves the bytes end to end and returns the accepted transport for header checks.
 */
package transport.bridge;

import core.ChannelRegistry;
import org.junit.BeforeClass;
import org.junit.Test;
import service.AddressKind;
import service.ConnectionKind;
import service.Device;
import service.DeviceInfo;
import transport.TcpServerTransport;
import transport.Transport;
import transport.TransportException;
import transport.TransportServer;
import transport.bridge.TransportManager.TransportResult;
import util.Platform;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * The jobs of TransportManager over loopback TCP, with the channels joined as the example joins
 * them. Clients connect and write before the server accepts, so one thread runs both ends.
 */
public class TransportManagerTest {
    /**
     * One instance serves all tests, so channel state that one test changes is seen by the tests
     * after it.
     */
    private static final TransportManager manager = TransportManager.getInstance();
    /**
     * The header checks below expect this name as the service value.
     */
    private static final Device service = new Device("echo", Platform.PLAIN, null, null);
    private static LoopbackChannel local;
    private static TcpChannel tcp;
    private static TcpChannel tcp2;

    @BeforeClass
    public static void addChannels() {
        // Tests never assume a port number; they read it back through getDefaultRoute.
        local = new LoopbackChannel("local", 0);
        tcp = new TcpChannel("tcp", "localhost", 0, 1);
        tcp2 = new TcpChannel("tcp2", "localhost", 0, 2);
        for (Channel channel : Arrays.asList(local, tcp, tcp2)) {
            channel.start();
            ChannelRegistry.getInstance().addChannel(channel);
        }
    }

    /**
     * Routes are keyed by channel name. With no channels the device has no routes, and
     * getTransport then gives a null transport, as the last assertion of errorsAreRaised expects.
     */
    private static DeviceInfo remoteDevice(TcpChannel... channels) {
        DeviceInfo remote = new DeviceInfo("remote-device", "remote-key");
        for (TcpChannel channel : channels) {
            remote.getRoutes().put(channel.getName(), channel.getDefaultRoute());
        }
        return remote;
    }

    /**
     * Writes the message through the client, accepts it on the server, opens the accepted
     * transport where the server leaves that to its caller, and checks the bytes.
     */
    private static Transport exchange(TransportResult result, TransportServer server, String message, boolean openAccepted) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        // The client opens, writes and flushes before the accept, because one thread runs both
        // ends and accept can only return once a connection is pending.
        result.transport.open();
        result.transport.write(data, 0, data.length);
        result.transport.flush();
        Transport accepted = server.accept();
        // Callers pass false for servers from createServerTransport and true for the channel's
        // external server.
        if (openAccepted) {
            accepted.open();
        }
        byte[] received = new byte[data.length];
        accepted.readAll(received, 0, received.length);
        assertEquals(message, new String(received, StandardCharsets.UTF_8));
        // The client is closed only after the bytes are checked; the accepted end is returned
        // without being closed so its headers or device info can still be read.
        result.transport.close();
        return accepted;
    }

    @Test
    public void localServiceGetsItsHeaderThenTheBytes() throws Exception {
        TransportServer server = manager.createServerTransport(service, local, 0);
        try {
            // A null device with no channel named resolves to the local channel, as the next
            // assertion checks.
            TransportResult result = manager.getTransport(null, service, null, null, 5000, null, null);
            assertEquals("local", result.channel);
            Map<String, String> header = ((RoutedTransport) exchange(result, server, "hello", false)).getHeaders();
            assertEquals("echo", header.get("service"));
            assertEquals("local", header.get("channel"));
            assertEquals(Platform.getDeviceInfo(false).getDeviceId(), header.get("source"));
        } finally {
            server.close();
        }
    }

    @Test
    public void bridgeServiceReceivesTheSendersDeviceInfo() throws Exception {
        Device bridge = new Device("bridge", Platform.SECURE, AddressKind.BRIDGE, ConnectionKind.BRIDGE);
        TransportServer server = manager.createServerTransport(bridge, local, 0);
        try {
            // For a bridge device the server is a ServerTransport, and the client is a
            // BridgeTransport carrying the remote DeviceInfo given to getTransport.
            assertTrue(server instanceof ServerTransport);
            TransportResult result = manager.getTransport(remoteDevice(tcp), bridge, null, null, 5000, null, null);
            assertTrue(result.transport instanceof BridgeTransport);
            DeviceInfo sender = ((BridgeTransport) exchange(result, server, "hi", false)).getDeviceInfo();
            assertEquals("remote-device", sender.getDeviceId());
            assertEquals("remote-key", sender.getKey());
            // The port that comes back matches the tcp channel's route port, so the routes map
            // makes the trip along with the id and key.
            assertEquals(tcp.getDefaultRoute().getPort(), sender.getRoutes().get("tcp").getPort());
        } finally {
            server.close();
        }
    }

    @Test
    public void remoteDeviceIsReachedOnItsRouteAtBothApiLevels() throws Exception {
        // Computed once; every round expects this key in the route header.
        String routeKey = tcp.getRouteKey(tcp.getDefaultRoute());
        for (TransportManager.ApiLevel level : TransportManager.ApiLevel.values()) {
            // Closing this server leaves the channel's shared server to the next round.
            TransportServer server = manager.getExternalServerTransport("tcp", false);
            // The config string passed here comes back as the config header.
            TransportResult result = manager.getTransportForApi(remoteDevice(tcp), service, null, "config-1", 5000, null, null, level);
            assertEquals("tcp", result.channel);
            Map<String, String> header = ((RoutedTransport) exchange(result, server, "to " + level, true)).getHeaders();
            server.close();
            assertEquals("echo", header.get("service"));
            assertEquals("remote-device", header.get("target"));
            assertEquals("config-1", header.get("config"));
            assertEquals(routeKey, header.get("route"));
        }
    }

    @Test
    public void connectChannelOpensAConnectionToTheChannel() throws Exception {
        // connectChannel returns an already open transport, and its connection info ends in the
        // channel's route port.
        TransportResult result = manager.connectChannel("tcp");
        assertTrue(result.transport.isOpen());
        assertTrue(result.connectionInfo.endsWith(":" + tcp.getDefaultRoute().getPort()));
        // Takes the pending connection off the channel's shared server so that a later accept on
        // it does not receive this one.
        manager.getExternalServerTransport("tcp", false).accept().close();
        result.transport.close();
    }

    @Test
    public void routeTransportConnectsToTheGivenRoute() throws Exception {
        // A plain server outside the manager; its bound port goes into the host:port route string.
        TcpServerTransport server = new TcpServerTransport(InetAddress.getLoopbackAddress(), 0);
        try {
            Transport transport = manager.getRouteTransport("tcp", InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
            // getRouteTransport gives an unopened transport, and the caller opens it.
            assertFalse(transport.isOpen());
            transport.open();
            transport.write(new byte[] {7}, 0, 1);
            byte[] received = new byte[1];
            server.accept().readAll(received, 0, 1);
            assertEquals(7, received[0]);
            transport.close();
        } finally {
            server.close();
        }
    }

    @Test
    public void listingsLeaveOutChannelsThatAreNotReady() {
        // At first local is the only internal channel, and tcp2 is found by name.
        assertEquals(Arrays.asList(local), Arrays.asList(manager.getInternalChannels()));
        assertSame(tcp2, manager.getExternalChannel("tcp2"));
        // Stopped channels drop out of both listings. The finally block restarts them so later
        // tests see all three, which the last two assertions confirm.
        tcp2.stop();
        local.stop();
        try {
            assertEquals(0, manager.getInternalChannels().length);
            assertEquals(Collections.singletonList(tcp), Arrays.asList(manager.getExternalChannels()));
        } finally {
            tcp2.start();
            local.start();
        }
        assertSame(local, manager.getInternalChannel("local"));
        assertEquals(2, manager.getExternalChannels().length);
    }

    @Test
    public void channelChoiceFollowsOrderReadinessExclusionAndRoutes() {
        // tcp is picked even though tcp2's route was added first, so the choice does not follow
        // route order. Excluding tcp moves the choice to tcp2.
        assertEquals("tcp", manager.getTransport(remoteDevice(tcp2, tcp), service, null, null, 0, null, null).channel);
        assertEquals("tcp2", manager.getTransport(remoteDevice(tcp2, tcp), service, null, null, 0, null, Collections.singleton("tcp")).channel);

        // A named channel with no route on the device is still reported as the channel, but with a
        // null transport.
        TransportResult unrouted = manager.getTransport(remoteDevice(tcp), service, "tcp2", null, 0, null, null);
        assertNull(unrouted.transport);
        assertEquals("tcp2", unrouted.channel);

        DeviceInfo remote = remoteDevice(tcp2, tcp);
        // With tcp stopped, the same device falls back to tcp2.
        tcp.stop();
        try {
            assertEquals("tcp2", manager.getTransport(remote, service, null, null, 0, null, null).channel);
        } finally {
            tcp.start();
        }
    }

    @Test
    public void errorsAreRaised() {
        // A true second argument makes getExternalServerTransport throw, and a SECURE device
        // cannot get a server on the local channel.
        assertThrows(TransportException.class, () -> manager.getExternalServerTransport("tcp", true));
        Device secure = new Device("secure", Platform.SECURE, null, null);
        assertThrows(TransportException.class, () -> manager.createServerTransport(secure, local, 0));

        // Unknown channel names and a route string without a port also throw. A device with no
        // routes gets a null transport instead of an exception.
        assertThrows(TransportException.class, () -> manager.getExternalServerTransport("nope", false));
        assertThrows(TransportException.class, () -> manager.connectChannel("nope"));
        assertThrows(TransportException.class, () -> manager.getRouteTransport("nope", "localhost:1"));
        assertThrows(TransportException.class, () -> manager.getRouteTransport("tcp", "no-port"));

        assertNull(manager.getTransport(remoteDevice(), service, null, null, 0, null, null).transport);
    }
}
