/*
 * Marker capability with no members; TransportManager tests ChannelRegistry.hasCapability for it
 * on secure transport paths.
 */
package transport.bridge;

import core.Capability;

public interface BridgeCapable extends Capability {
}
