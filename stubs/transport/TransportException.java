/*
 * Stand-in for the Thrift-style runtime: a transport failure with an int type.
 */
package transport;

import thrift.ThriftException;

public class TransportException extends ThriftException {
    public static final int UNKNOWN = 0;

    public static final int END_OF_FILE = 4;

    private final int type;

    public TransportException(String message) {
        this(UNKNOWN, message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
        this.type = UNKNOWN;
    }

    public TransportException(int type, String message) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
