/*
 * Stand-in for the Thrift-style runtime that the platform ships beside this library: its base
 * checked exception.
 */
package thrift;

public class ThriftException extends Exception {

    public ThriftException(String message) {
        super(message);
    }

    public ThriftException(Throwable cause) {
        super(cause);
    }

    public ThriftException(String message, Throwable cause) {
        super(message, cause);
    }
}
