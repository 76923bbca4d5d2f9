/*
 * Stand-in for the Thrift-style runtime: a server that hands out a Transport for each accepted
 * connection.
 */
package transport;

public abstract class TransportServer {

    public abstract void listen();

    public abstract void close();

    public void interrupt() {
    }

    public final Transport accept() throws TransportException {
        return acceptImpl();
    }

    protected abstract Transport acceptImpl() throws TransportException;
}
