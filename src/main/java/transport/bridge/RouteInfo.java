package transport.bridge;

/**
 * The cost of reaching devices through a channel; channels of lower cost come first.
 */
public class RouteInfo implements Comparable<RouteInfo> {
    private final int cost;

    public RouteInfo(int cost) {
        this.cost = cost;
    }

    @Override
    public int compareTo(RouteInfo other) {
        return cost < other.cost ? -1 : (cost == other.cost ? 0 : 1);
    }
}
