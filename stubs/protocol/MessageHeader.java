/*
 * Stand-in for the Thrift-style runtime: the header of a message.
 */
package protocol;

public class MessageHeader {
    public final String name;

    public final byte type;

    public final int sequenceId;

    public MessageHeader(String name, byte type, int sequenceId) {
        this.name = name;
        this.type = type;
        this.sequenceId = sequenceId;
    }
}
