/*
 * Holds an immutable request built through Builder: an optional route and the connect and read
 * timeouts. Values left unset on the builder are a null route and 0 timeouts.
 */
package transport.bridge;

import service.Route;

/**
 * What an external channel connects to: a route, or none for the channel's own default route,
 * and the timeouts in milliseconds.
 */
public class TransportRequest {
    private final Route route;

    private final int connectTimeout;

    private final int readTimeout;

    /**
     * The builder's values are copied, so changing the builder later does not affect requests
     * already built.
     */
    private TransportRequest(Builder builder) {
        this.route = builder.route;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public Route getRoute() {
        return route;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Each setter returns the builder for chaining, and every call to build makes a separate
     * request from the current values.
     */
    public static class Builder {
        private Route route;

        private int connectTimeout;

        private int readTimeout;

        public Builder setRoute(Route route) {
            this.route = route;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public TransportRequest build() {
            return new TransportRequest(this);
        }
    }
}
