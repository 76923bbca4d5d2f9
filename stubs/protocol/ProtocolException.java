/*
 * Stand-in for the Thrift-style runtime: a protocol failure with an int code.
 */
package protocol;

import thrift.ThriftException;

public class ProtocolException extends ThriftException {
    private final int code;

    public ProtocolException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
