/*
 * Process-wide singleton that chooses channels and builds client and server transports for
 * devices. A client request enters at getTransport or getTransportForApi, which resolve connection
 * details through the Registrar for remote devices. Bridge services then go to
 * createBridgeTransport and all other devices to createRemoteTransport, which uses an internal
 * channel for local devices and an external channel picked from the device's routes for remote
 * ones. createRemoteTransport wraps the result in a RoutedTransport unless it is already a
 * FilterTransport or TunnelTransport. Several public entry points catch Throwable and pass it to
 * rethrow, so checked exceptions escape without being declared.
 */
package transport.bridge;

import service.AddressKind;
import service.ConnectionInfo;
import service.ConnectionKind;
import service.Device;
import service.DeviceInfo;
import service.Registrar;
import service.Route;
import util.Equality;
import util.Log;
import util.Platform;
import util.RegistrarHandle;
import util.Strings;
import util.TransportOptions;
import core.ChannelRegistry;
import thrift.ThriftException;
import transport.Transport;
import transport.TransportException;
import transport.TransportServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class TransportManager {
    /**
     * Outcome of a transport lookup. transport is null when no channel fits, and connectionInfo is
     * set only by connectChannel.
     */
    public static class TransportResult {
        public final Transport transport;
        public final String channel;
        public final String connectionInfo;

        public TransportResult(Transport transport, String channel, String connectionInfo) {
            this.transport = transport;
            this.channel = channel;
            this.connectionInfo = connectionInfo;
        }

        public TransportResult(Transport transport, String channel) {
            this(transport, channel, null);
        }
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation makes that happen once even across threads.
     */
    private abstract static class InstanceHolder {
        private static final TransportManager instance
                = new TransportManager();

        public static TransportManager getInstance() {
            return instance;
        }
    }

    TransportManager() {

    }

    /**
     * The find methods and createRemoteTransport get the registry through this method, while the
     * public lookups call ChannelRegistry.getInstance directly.
     */
    ChannelRegistry getChannelRegistry() {
        return ChannelRegistry.getInstance();
    }

    /**
     * Shortcut for getTransportForApi at API_LEVEL1.
     */
    public TransportResult getTransport(DeviceInfo deviceInfo, Device device, String channel, String configuration, int timeout, TransportOptions options, Set excludeChannels) {
        return getTransportForApi(deviceInfo, device, channel, configuration, timeout, options, excludeChannels, ApiLevel.API_LEVEL1);
    }

    /**
     * Dereferences deviceInfo without a null check; its only caller, isUsableChannel reached from
     * findExternalChannels, passes a device already known to be non-null.
     */
    private boolean hasRoute(DeviceInfo deviceInfo, ExternalChannel externalChannel) {
        return null != externalChannel && null != deviceInfo.getRoutes().get(externalChannel.getName());
    }

    private boolean hasChannelRoute(DeviceInfo deviceInfo, String channelName) {
        // Null-safe: a null device, or one with no routes, has no route for any channel.
        return null != deviceInfo && deviceInfo.getRouteCount() != 0 && deviceInfo.getRoutes().containsKey(channelName);
    }

    private static boolean isExcluded(Channel ch, Set excludeChannels) {
        return excludeChannels != null && excludeChannels.contains(ch.getName());
    }

    /**
     * FilterTransport covers BridgeTransport, so bridged and tunnelled transports are returned
     * without a RoutedTransport around them.
     */
    private boolean needsBridgeWrap(Transport transport) {
        return !(transport instanceof FilterTransport)
                && !(transport instanceof TunnelTransport);
    }

    /**
     * A missing DeviceInfo counts as this device, which sends the request down the
     * internal-channel path.
     */
    private boolean isLocalDevice(DeviceInfo deviceInfo) {
        return null == deviceInfo || Platform.isLocal(deviceInfo);
    }

    /**
     * An external channel qualifies only if it exists, is connected, is not excluded by name, and
     * the device has a route under its name.
     */
    private boolean isUsableChannel(DeviceInfo deviceInfo, ExternalChannel channel, Set excludeChannels) {
        return null != channel && channel.isConnected() && !isExcluded(channel, excludeChannels)
                && hasRoute(deviceInfo, channel);
    }

    private boolean isBridgeService(Device device) {
        // Both the address kind and the connection kind must be BRIDGE; one alone is not enough.
        return Equality.equal(device.getAddressKind(), AddressKind.BRIDGE)
                && Equality.equal(device.getConnectionKind(), ConnectionKind.BRIDGE);
    }

    private boolean isAvailable(InternalChannel channel, Set excludeChannels) {
        return null != channel && channel.isReady() && !isExcluded(channel, excludeChannels);
    }

    private String getDefaultChannel() {
        return ChannelRegistry.getInstance().getDefaultChannelName();
    }

    private TransportServer getExternalTransport(String channelName, boolean secure) throws TransportException {
        ExternalChannel channel = getExternalChannel(channelName);
        if (null == channel) {
            throw new TransportException("Failed to get external communication factory for channel: " + channelName);
        }

        return secure ? channel.getSecureServerTransport() : channel.getServerTransport();
    }

    private String getTunnelKey(TransportOptions options) {
        return null;
    }

    /**
     * Returns null for an empty collection but an empty list when channels exist and none is
     * ready; for example, three channels with none ready give a list of size 0. Callers turn null
     * into a null array.
     */
    private ArrayList availableChannels(Collection channels) {
        ArrayList list = new ArrayList(channels.size());
        if (channels.size() > 0) {
            Iterator iter = channels.iterator();
            while (iter.hasNext()) {
                Channel channel = (Channel) iter.next();
                if (channel.isReady()) {
                    list.add(channel);
                }
            }
        } else {
            list = null;
        }
        return list;
    }

    /**
     * Bridge services always use an internal channel, and the null channel name makes
     * findInternalChannel start from the registry default. The transport found is wrapped in a
     * client-mode BridgeTransport that sends deviceInfo on open. On failure the result has both
     * fields null, rather than being null itself.
     */
    private TransportResult createBridgeTransport(DeviceInfo deviceInfo, Device device, int timeout, Set excludeChannels) {
        TransportResult result = createInternalTransport(device, null, timeout, excludeChannels);
        if (result != null) {
            result = new TransportResult(new BridgeTransport(result.transport, deviceInfo), result.channel);
        } else {
            result = new TransportResult(null, null);
        }

        return result;
    }

    private TransportResult createRemoteTransport(ConnectionInfo connection, Device device, String channel, String config, int connectTimeout, int readTimeout, TransportOptions options, Set excludeChannels) {
        TransportResult result;
        DeviceInfo deviceInfo = connection.getDevice();
        String tunnelKey = null;
        boolean secure = false;
        // A null or local DeviceInfo uses an internal channel; any other device needs an external
        // channel chosen from its routes.
        if (isLocalDevice(deviceInfo)) {
            Log.debug("TTransportManager", String.format("Get transport for local device %s", device.getName()));
            result = createInternalTransport(device, channel, connectTimeout, excludeChannels);
        } else {
            Log.debug("TTransportManager", String.format("Get transport for remote device %s", device.getName() + "; channel:" + channel));
            // Secure transport kinds make createExternalTransport use createClientTransport
            // instead of createTransport.
            secure = Platform.isSecure(device.getTransportKind());
            result = createExternalTransport(deviceInfo, channel, connectTimeout, readTimeout, secure, excludeChannels);
            if (result != null) {
                tunnelKey = getTunnelKey(options);
            }
        }

        // When no channel fits, the requested channel name is returned with a null transport.
        if (result == null) {
            return new TransportResult(null, channel);
        }

        ChannelRegistry registry = getChannelRegistry();
        Transport transport = result.transport;
        ExternalChannel external = registry.getExternalChannel(result.channel);
        String routeKey = null;
        DeviceInfo localDevice = connection.getLocalDevice();

        // The route key comes from the local device's own route on the chosen channel; it stays
        // null when that external channel or that route is missing.
        if (null != external && null != localDevice && localDevice.getRouteCount() > 0 && localDevice.getRoutes().containsKey(result.channel)) {
            routeKey = external.getRouteKey(localDevice.getRoutes().get(result.channel));
        }
        if (needsBridgeWrap(transport)) {
            if (ChannelRegistry.getInstance().hasCapability(BridgeCapable.class) && secure) {
                // the secure bridge path is not available and ends in a NullPointerException
                android.support.v4.media.session.b_2.a(ChannelRegistry.getInstance().getCapability(BridgeCapable.class));
                connection.getSessionKey();
                connection.getTimeout();
                localDevice.getKey();
                Platform.getDeviceKey(localDevice);
                throw null;
            } else {
                transport = new RoutedTransport(transport, tunnelKey, device, localDevice, deviceInfo, result.channel, config, connection.getSessionKey(), connection.getTimeout(), routeKey, localDevice.getKey(), Platform.getDeviceKey(localDevice));
            }
        }

        return new TransportResult(transport, result.channel);
    }

    /**
     * Collects the usable external channels named in the device's routes into a TreeSet, so
     * iteration follows the channels' Comparable order; the set is empty when the device is null
     * or has no routes.
     */
    Set findExternalChannels(DeviceInfo deviceInfo, Set excludeChannels) {
        Set channels = new TreeSet();
        if (null == deviceInfo || deviceInfo.getRouteCount() == 0) {
            return channels;
        }

        Set names = deviceInfo.getRoutes().keySet();
        Iterator iter = names.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            ExternalChannel channel = getChannelRegistry().getExternalChannel(name);
            Log.debug("TTransportManager", "Getting external transport for channel:" + name + ": Channel connected? :" + ((channel == null) ? false : channel.isConnected()) + ": ext channel :" + channel);
            if (isUsableChannel(deviceInfo, channel, excludeChannels)) {
                channels.add(channel);
            }
        }

        return channels;
    }

    /**
     * A named channel is taken if the device has a route for it and the registry knows it, without
     * the connected or exclusion checks. An empty name picks the first usable channel in TreeSet
     * order; for example, with connected routes for B and A, it returns whichever channel compares
     * lowest.
     */
    ExternalChannel findExternalChannel(DeviceInfo deviceInfo, String channelName, Set excludeChannels) {
        ExternalChannel channel = null;
        if (null == deviceInfo) {
            return channel;
        }

        if (!Strings.isEmpty(channelName)) {
            channel = findExternalChannelByName(deviceInfo, channelName);
        } else {
            Set channels = findExternalChannels(deviceInfo, excludeChannels);
            Iterator iter = channels.iterator();
            if (iter.hasNext()) {
                channel = (ExternalChannel) iter.next();
            }
        }
        return channel;
    }

    ExternalChannel findExternalChannelByName(DeviceInfo deviceInfo, String channelName) {
        ExternalChannel channel = null;
        if (Strings.isEmpty(channelName) || !hasChannelRoute(deviceInfo, channelName)) {
            return channel;
        }

        Log.debug("TTransportManager", "Getting external transport for channel:" + channelName);
        ChannelRegistry registry = getChannelRegistry();
        channel = registry.getExternalChannel(channelName);
        return channel;
    }

    Set findInternalChannels(Set excludeChannels) {
        Set channels = new TreeSet();
        Iterator<InternalChannel> iter = getChannelRegistry().getInternalChannels().iterator();
        while (iter.hasNext()) {
            InternalChannel channel = iter.next();
            if (!isAvailable(channel, excludeChannels)) {
                continue;
            }

            channels.add(channel);
        }

        return channels;
    }

    /**
     * The registry's answer for the named or default channel is returned without readiness or
     * exclusion checks. Only when it is null does the search fall back to the first ready,
     * non-excluded channel in sort order.
     */
    InternalChannel findInternalChannel(Device device, String channelName, Set excludeChannels) {
        InternalChannel channel;
        channel = getInternalChannelFor(device, channelName);
        if (null != channel) {
            return channel;
        }

        Set channels = findInternalChannels(excludeChannels);
        Iterator iterator = channels.iterator();
        if (iterator.hasNext()) {
            channel = (InternalChannel) iterator.next();
        }

        return channel;
    }

    InternalChannel getInternalChannelFor(Device device, String channelName) {
        ChannelRegistry registry = getChannelRegistry();
        // An empty name is replaced by the registry's default channel name before the lookup.
        if (Strings.isEmpty(channelName)) {
            channelName = getDefaultChannel();
        }
        return registry.getInternalChannel(device, channelName);
    }

    public static TransportManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public ExternalChannel getExternalChannel(String name) {
        return ChannelRegistry.getInstance().getExternalChannel(name);
    }

    /**
     * Returns null when the registry has no external channels at all; otherwise it returns an
     * array of only the ready channels, which may be empty.
     */
    public ExternalChannel[] getExternalChannels() {
        Collection all = ChannelRegistry.getInstance().getExternalChannels();
        ArrayList results = availableChannels(all);
        if (null == results) {
            return null;
        }
        ExternalChannel[] channels = new ExternalChannel[results.size()];
        results.toArray(channels);
        return channels;
    }

    public InternalChannel getInternalChannel(String name) {
        return ChannelRegistry.getInstance().getInternalChannel(null, name);
    }

    public InternalChannel[] getInternalChannels() {
        Collection all = ChannelRegistry.getInstance().getInternalChannels();
        ArrayList results = availableChannels(all);
        if (null == results) {
            return null;
        }
        InternalChannel[] channels = new InternalChannel[results.size()];
        results.toArray(channels);

        return channels;
    }

    /**
     * getExternalTransport throws when the channel is unknown; a known channel that returns no
     * server is reported by the check below.
     */
    public final TransportServer getExternalServerTransport(String channelName, boolean secure) {
        try {
            TransportServer server = getExternalTransport(channelName, secure);
            if (null == server) {
                throw new TransportException("Failed to get delegate external server transport for channel: " + channelName);
            }

            // A non-secure request gets the channel's server transport wrapped in a
            // ChannelServerTransport tagged with the channel name; a secure request without
            // BridgeCapable throws TransportException.
            if (secure) {
                if (ChannelRegistry.getInstance().hasCapability(BridgeCapable.class)) {
                    // the secure bridge path is not available and ends in a NullPointerException
                    android.support.v4.media.session.b_2.a(ChannelRegistry.getInstance().getCapability(BridgeCapable.class));
                    throw null;
                } else {
                    throw new TransportException("Failed to get the external server transport");
                }
            } else {
                server = new ChannelServerTransport(server, channelName);
            }

            return server;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A negative port becomes 0; for example, -1 passes 0 to the channel. Plain device types get
     * createServerTransport and others the secure variant. Bridge services are also wrapped in a
     * ServerTransport, so each accepted connection performs the BridgeTransport handshake.
     */
    public TransportServer createServerTransport(Device device, InternalChannel internalChannel, int port) {
        try {
            TransportServer server = null;
            if (Platform.isPlain(device.type)) {
                server = internalChannel.createServerTransport(device.address, port < 0 ? 0 : port);
            } else {
                server = internalChannel.createSecureServerTransport(device.address, port < 0 ? 0 : port);
                if (isBridgeService(device)) {
                    server = new ServerTransport(server);
                }
            }

            // Servers that are already wrapped, either a DelegatingTransport such as
            // ServerTransport or a ServiceTransport, are returned as they are. Other servers are
            // wrapped in a ChannelServerTransport named after the channel, unless the transport
            // kind is secure, which throws when BridgeCapable is absent.
            if (!(server instanceof DelegatingTransport) && !(server instanceof ServiceTransport)) {
                if (Platform.isSecure(device.getTransportKind())) {
                    if (ChannelRegistry.getInstance().hasCapability(BridgeCapable.class)) {
                        // the secure bridge path is not available and ends in a NullPointerException
                        android.support.v4.media.session.b_2.a(ChannelRegistry.getInstance().getCapability(BridgeCapable.class));
                        internalChannel.getName();
                        throw null;
                    } else {
                        throw new TransportException("Secure Transport not supported");
                    }
                } else {
                    server = new ChannelServerTransport(server, internalChannel.getName(), true, true);
                }
            }

            return server;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public TransportResult getTransportForApi(DeviceInfo deviceInfo, Device device, String channel, String configuration, int timeout, TransportOptions options, Set excludeChannels, ApiLevel apiLevel) {
        try {
            ConnectionInfo connectionInfo;
            RegistrarHandle handle = null;
            // Only a non-null, non-local device triggers a Registrar query; the handle is closed
            // in finally whether or not the call succeeds.
            if (null != deviceInfo && !Platform.isLocal(deviceInfo)) {
                try {
                    handle = Platform.openRegistrar();
                    Registrar.Client client = (Registrar.Client) handle.getRegistrar();
                    // API_LEVEL1 and API_LEVEL2 each pick the matching Registrar call.
                    if (apiLevel == ApiLevel.API_LEVEL1) {
                        connectionInfo = client.getConnectionInfo(deviceInfo.getDeviceId());
                    } else if (apiLevel == ApiLevel.API_LEVEL2) {
                        connectionInfo = client.getConnectionInfoV2(deviceInfo.getDeviceId());
                    } else {
                        connectionInfo = null;
                    }
                } catch (ThriftException exp) {
                    // A Registrar failure is logged and replaced by a ConnectionInfo built from
                    // this device and the DeviceInfo passed in, so the request still proceeds.
                    Log.warn("TTransportManager", "Exception when trying to get ConnectionInfo from Registrar. Using the default device passed in. Exception :" + exp.getMessage());
                    connectionInfo = new ConnectionInfo();
                    connectionInfo.setLocalDevice(Platform.getDeviceInfo(true));
                    connectionInfo.setDevice(deviceInfo);
                } finally {
                    if (handle != null) {
                        handle.close();
                    }
                }
                //If the ConnectionInfo/DeviceInfo in it is null or if it does not have the right routes then just use the DeviceInfo passed in
                if (null == connectionInfo.getDevice() || connectionInfo.getDevice().getRouteCount() == 0
                        || (!Strings.isEmpty(channel) && !connectionInfo.getDevice().getRoutes().containsKey(channel))) {
                    connectionInfo.setDevice(deviceInfo);
                } else {
                    // Otherwise the Registrar's device replaces the caller's for both the bridge
                    // and the remote paths.
                    deviceInfo = connectionInfo.getDevice();
                }
            } else {
                // For a null or local device both sides of the ConnectionInfo are this device, so
                // createRemoteTransport takes the internal path.
                connectionInfo = new ConnectionInfo();
                connectionInfo.setLocalDevice(Platform.getDeviceInfo(true));
                connectionInfo.setDevice(connectionInfo.getLocalDevice());
            }

            // Bridge services are checked before routing, and they ignore the channel,
            // configuration and options arguments.
            if (isBridgeService(device)) {
                Log.debug("TTransportManager", String.format("Get transport for bridge service %s", device.getName()));
                return createBridgeTransport(deviceInfo, device, timeout, excludeChannels);
            }

            // The single timeout serves as both the connect timeout and the read timeout.
            return createRemoteTransport(connectionInfo, device, channel, configuration, timeout, timeout, options, excludeChannels);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Opens a transport on the named external channel with zero connect and read timeouts and
     * returns it with the channel's connection info. A missing channel, transport or connection
     * info throws TransportException, and in the last case the opened transport is closed first.
     */
    public TransportResult connectChannel(String channelName) throws TransportException {
        Transport transport;
        String connectionInfo;

        ChannelRegistry registry = ChannelRegistry.getInstance();
        ExternalChannel external = registry.getExternalChannel(channelName);
        if (null == external) {
            throw new TransportException("Could not find factory for channel :" + channelName);
        }

        transport = external.createTransport(new TransportRequest.Builder().setConnectTimeout(0).setReadTimeout(0).build());
        if (null == transport) {
            throw new TransportException("Could not create transport for channel :" + channelName);
        }

        transport.open();

        connectionInfo = external.getConnectionInfo(transport);

        if (null == connectionInfo) {
            transport.close();
            throw new TransportException("Could not create connection info for channel :" + channelName);
        }

        return new TransportResult(transport, channelName, connectionInfo);
    }

    /**
     * Resolves remoteRoute through the channel and builds a transport with zero timeouts; unlike
     * connectChannel, it does not open the transport.
     */
    public Transport getRouteTransport(String channelName, String remoteRoute) throws TransportException {
        Transport transport = null;
        ChannelRegistry registry = ChannelRegistry.getInstance();
        ExternalChannel external = registry.getExternalChannel(channelName);
        if (null == external) {
            throw new TransportException("Could not find factory for channel :" + channelName);
        }

        Route route = external.getRoute(remoteRoute);
        Log.debug("TTransportManager", "Route obtained from channel :" + channelName + " is :" + route);
        transport = external.createTransport(new TransportRequest.Builder().setRoute(route).setConnectTimeout(0).setReadTimeout(0).build());

        if (null == transport) {
            throw new TransportException("Could not create transport for channel :" + channelName);
        }

        return transport;
    }

    /**
     * Returns null when the device has no routes, when no channel is found, or when the device has
     * no route under the chosen channel's name. Negative timeouts are clamped to 0, so -5 becomes
     * 0. Secure requests use createClientTransport and others createTransport, and the transport
     * in the result is whatever the channel returned.
     */
    protected TransportResult createExternalTransport(DeviceInfo deviceInfo, String channelName, int connectionTimeout, int readTimeout, boolean secure, Set excludeChannels) {
        Transport transport = null;
        if (null == deviceInfo || deviceInfo.getRouteCount() == 0) {
            Log.warn("TTransportManager", "Unable to get external transport, device or routes is null, channel=" + channelName);
            return null;
        }

        ExternalChannel channel = findExternalChannel(deviceInfo, channelName, excludeChannels);
        if (null == channel) {
            Log.warn("TTransportManager", "Unable to get external transport, channel factory is null, channel=" + channelName);
            return null;
        }
        Route route = deviceInfo.getRoutes().get(channel.getName());
        if (null == route) {
            Log.warn("TTransportManager", "Unable to get external transport, route info null, channel=" + channelName);
            return null;
        }
        transport = secure ? channel.createClientTransport(new TransportRequest.Builder().setRoute(route).setConnectTimeout(connectionTimeout < 0 ? 0 : connectionTimeout).setReadTimeout(readTimeout < 0 ? 0 : readTimeout).build()) : channel.createTransport(new TransportRequest.Builder().setRoute(route).setConnectTimeout(connectionTimeout < 0 ? 0 : connectionTimeout).setReadTimeout(readTimeout < 0 ? 0 : readTimeout).build());

        return new TransportResult(transport, channel.getName());
    }

    /**
     * Returns null only when no internal channel is found. Otherwise the device name and the
     * clamped timeout go to the plain or the regular client factory, depending on the device's
     * transport kind.
     */
    protected TransportResult createInternalTransport(Device device, String channelName, int connectTimeout, Set excludeChannels) {
        Transport transport;
        InternalChannel factory = findInternalChannel(device, channelName, excludeChannels);
        if (null == factory) {
            Log.warn("TTransportManager", "Unable to get internal transport, channel factory is null");
            return null;
        }

        transport = Platform.isPlain(device.getTransportKind()) ? factory.createPlainClientTransport(device.getName(), connectTimeout < 0 ? 0 : connectTimeout) : factory.createClientTransport(device.getName(), connectTimeout < 0 ? 0 : connectTimeout);

        return new TransportResult(transport, factory.getName());
    }

    /**
     * Selects which Registrar connection-info call getTransportForApi makes.
     */
    public enum ApiLevel {

        API_LEVEL1,
        API_LEVEL2;
    }

    /**
     * Sneaky throw: the cast to a type variable is erased, so any Throwable, checked ones
     * included, propagates unchanged. Callers write throw rethrow(x) so that the compiler sees the
     * path end; the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
 }
