/*
 * Keeps the process-wide registry of channels, split by kind into internal and external maps keyed
 * by name, plus capabilities keyed by class. addChannel is synchronized, so setting the default
 * channel name is a single check-and-set. The default becomes the first internal channel added and
 * is never changed afterwards, even if a later channel replaces that name's entry. Lookups read
 * the concurrent maps without locking.
 */
package core;

import service.Device;
import transport.bridge.Channel;
import transport.bridge.ExternalChannel;
import transport.bridge.InternalChannel;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that holds the channels by name and the capabilities by class. The default channel is
 * the first internal channel added.
 */
public class ChannelRegistry {
    /**
     * The single instance is created eagerly when the class loads.
     */
    private static final ChannelRegistry instance = new ChannelRegistry();

    private final Map<String, InternalChannel> internalChannels = new ConcurrentHashMap<String, InternalChannel>();

    private final Map<String, ExternalChannel> externalChannels = new ConcurrentHashMap<String, ExternalChannel>();

    private final Map<Class, Capability> capabilities = new ConcurrentHashMap<Class, Capability>();

    /**
     * This field is volatile so that readers outside addChannel see the name once it is set; it
     * stays null until an internal channel is added.
     */
    private volatile String defaultChannelName;

    public static ChannelRegistry getInstance() {
        return instance;
    }

    /**
     * Any channel that is not internal is cast to ExternalChannel, so a channel of neither kind
     * throws ClassCastException.
     */
    public synchronized void addChannel(Channel channel) {
        if (channel instanceof InternalChannel) {
            internalChannels.put(channel.getName(), (InternalChannel) channel);
            if (null == defaultChannelName) {
                defaultChannelName = channel.getName();
            }
        } else {
            externalChannels.put(channel.getName(), (ExternalChannel) channel);
        }
    }

    public void addCapability(Class type, Capability capability) {
        capabilities.put(type, capability);
    }

    public String getDefaultChannelName() {
        return defaultChannelName;
    }

    public ExternalChannel getExternalChannel(String name) {
        // A null name returns null instead of reaching ConcurrentHashMap.get, which throws on null
        // keys.
        return null == name ? null : externalChannels.get(name);
    }

    /**
     * The result is a live view of the map's values, so channels added later show up in it.
     */
    public Collection<ExternalChannel> getExternalChannels() {
        return externalChannels.values();
    }

    public Collection<InternalChannel> getInternalChannels() {
        return internalChannels.values();
    }

    /**
     * Internal channels are found by name alone; the device does not narrow the choice.
     */
    public InternalChannel getInternalChannel(Device device, String name) {
        return null == name ? null : internalChannels.get(name);
    }

    /**
     * Keys are exact Class objects, so asking with a subclass or an interface of the registered
     * type finds nothing.
     */
    public boolean hasCapability(Class type) {
        return capabilities.containsKey(type);
    }

    public Capability getCapability(Class type) {
        return capabilities.get(type);
    }
}
