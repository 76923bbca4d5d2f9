/*
 * Stand-in for the Thrift-style runtime: the binary encoding. Integers are big-endian, strings
 * are an i32 byte count and UTF-8, a field is its type byte and i16 id, and a stop byte ends a
 * struct.
 */
package protocol;

import java.nio.charset.StandardCharsets;
import thrift.ThriftException;
import transport.Transport;

public class BinaryProtocol extends Protocol {
    private final byte[] buffer = new byte[8];

    public BinaryProtocol(Transport transport) {
        super(transport);
    }

    private void writeBytes(long value, int count) throws ThriftException {
        for (int i = 0; i < count; i++) {
            buffer[i] = (byte) (value >>> (8 * (count - 1 - i)));
        }
        transport.write(buffer, 0, count);
    }

    private long readBytes(int count) throws ThriftException {
        transport.readAll(buffer, 0, count);
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (buffer[i] & 0xff);
        }
        return value;
    }

    @Override
    public void writeMessageBegin(MessageHeader message) throws ThriftException {
        writeString(message.name);
        writeBytes(message.type, 1);
        writeInt(message.sequenceId);
    }

    @Override
    public void writeMessageEnd() {}

    @Override
    public void writeStructBegin(StructHeader struct) {}

    @Override
    public void writeStructEnd() {}

    @Override
    public void writeFieldBegin(Field field) throws ThriftException {
        writeBytes(field.type, 1);
        writeShort(field.id);
    }

    @Override
    public void writeFieldEnd() {}

    @Override
    public void writeFieldStop() throws ThriftException {
        writeBytes(Field.STOP, 1);
    }

    @Override
    public void writeMapBegin(MapHeader map) throws ThriftException {
        writeBytes(map.keyType, 1);
        writeBytes(map.valueType, 1);
        writeInt(map.size);
    }

    @Override
    public void writeMapEnd() {}

    @Override
    public void writeListBegin(ListHeader list) throws ThriftException {
        writeBytes(list.elementType, 1);
        writeInt(list.size);
    }

    @Override
    public void writeListEnd() {}

    @Override
    public void writeBool(boolean b) throws ThriftException {
        writeBytes(b ? 1 : 0, 1);
    }

    @Override
    public void writeShort(short i) throws ThriftException {
        writeBytes(i, 2);
    }

    @Override
    public void writeInt(int i) throws ThriftException {
        writeBytes(i, 4);
    }

    @Override
    public void writeDouble(double v) throws ThriftException {
        writeBytes(Double.doubleToLongBits(v), 8);
    }

    @Override
    public void writeString(String str) throws ThriftException {
        byte[] data = str.getBytes(StandardCharsets.UTF_8);
        writeInt(data.length);
        transport.write(data, 0, data.length);
    }

    @Override
    public MessageHeader readMessageBegin() throws ThriftException {
        return new MessageHeader(readString(), readByte(), readInt());
    }

    @Override
    public void readMessageEnd() {}

    @Override
    public StructHeader readStructBegin() {
        return new StructHeader();
    }

    @Override
    public void readStructEnd() {}

    @Override
    public Field readFieldBegin() throws ThriftException {
        byte type = readByte();
        return new Field(type, type == Field.STOP ? 0 : readShort());
    }

    @Override
    public void readFieldEnd() {}

    @Override
    public MapHeader readMapBegin() throws ThriftException {
        return new MapHeader(readByte(), readByte(), readInt());
    }

    @Override
    public void readMapEnd() {}

    @Override
    public ListHeader readListBegin() throws ThriftException {
        return new ListHeader(readByte(), readInt());
    }

    @Override
    public void readListEnd() {}

    @Override
    public SetHeader readSetBegin() throws ThriftException {
        return new SetHeader(readByte(), readInt());
    }

    @Override
    public void readSetEnd() {}

    @Override
    public boolean readBool() throws ThriftException {
        return readByte() != 0;
    }

    @Override
    public byte readByte() throws ThriftException {
        return (byte) readBytes(1);
    }

    @Override
    public short readShort() throws ThriftException {
        return (short) readBytes(2);
    }

    @Override
    public int readInt() throws ThriftException {
        return (int) readBytes(4);
    }

    @Override
    public long readLong() throws ThriftException {
        return readBytes(8);
    }

    @Override
    public double readDouble() throws ThriftException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public String readString() throws ThriftException {
        return new String(readBinary(), StandardCharsets.UTF_8);
    }

    @Override
    public byte[] readBinary() throws ThriftException {
        // In this stub a negative length fails here with NegativeArraySizeException. Apache
        // Thrift's binary protocol checks the size first and throws its protocol exception.
        byte[] data = new byte[readInt()];
        transport.readAll(data, 0, data.length);
        return data;
    }
}
