/*
 * Contract shared by internal and external channels; its Comparable order decides which channel
 * TransportManager's TreeSet lookups yield first.
 */
package transport.bridge;

public interface Channel extends Comparable {
    boolean isReady();

    RouteInfo getRouteInfo();

    String getName();

    void start();

    void stop();
}
