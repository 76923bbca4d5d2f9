/*
 * Stand-in for the Thrift-style runtime: the header of a list.
 */
package protocol;

public class ListHeader {
    public final byte elementType;

    public final int size;

    public ListHeader(byte elementType, int size) {
        this.elementType = elementType;
        this.size = size;
    }
}
