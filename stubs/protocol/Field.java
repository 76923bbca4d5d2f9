/*
 * Stand-in for the Thrift-style runtime: the header of a struct field, and the type codes of the
 * binary encoding that this code uses.
 */
package protocol;

public class Field {
    public static final byte STOP = 0;
    public static final byte I32 = 8;
    public static final byte STRING = 11;
    public static final byte STRUCT = 12;
    public static final byte MAP = 13;

    public final byte type;

    public final short id;

    public Field(byte type, short id) {
        this.type = type;
        this.id = id;
    }
}
