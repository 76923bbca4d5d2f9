/*
 * Stand-in for the Thrift-style runtime: the header of a set.
 */
package protocol;

public class SetHeader {
    public final byte elementType;

    public final int size;

    public SetHeader(byte elementType, int size) {
        this.elementType = elementType;
        this.size = size;
    }
}
