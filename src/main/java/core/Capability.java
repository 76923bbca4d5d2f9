package core;

/**
 * Marker for what a platform can do; the ChannelRegistry holds capabilities by class.
 */
public interface Capability {
}
