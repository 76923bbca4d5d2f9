/*
 * Server transport that forwards listen, close and interrupt to a wrapped TransportServer and
 * leaves accepting to subclasses, as ServerTransport does. TransportManager.createServerTransport
 * treats any instance as already wrapped.
 */
package transport.bridge;

import transport.TransportServer;

public abstract class DelegatingTransport extends TransportServer {

    protected TransportServer delegate;

    public DelegatingTransport(TransportServer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void listen() {
        delegate.listen();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void interrupt() {
        delegate.interrupt();
    }

    public TransportServer getDelegate() {
        return delegate;
    }
}
