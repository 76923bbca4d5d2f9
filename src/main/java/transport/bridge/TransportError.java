/*
 * ThriftException subclass built only from a cause throwable.
 */
package transport.bridge;

import thrift.ThriftException;

public class TransportError extends ThriftException {

    public TransportError(Throwable cause) {
        super(cause);
    }
}
