package util;

/**
 * Told by an external channel when it starts or stops.
 */
public interface TransportListener {
    void connectionChanged(String channel, boolean connected);
}
