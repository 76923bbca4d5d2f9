/*
 * Stand-in for the Thrift-style runtime: reads and writes typed values on a Transport.
 */
package protocol;

import thrift.ThriftException;
import transport.Transport;

/**
 * This stub declares no writers for sets, single bytes, longs or binary data, all of which Apache
 * Thrift's TProtocol declares.
 */
public abstract class Protocol {
    protected final Transport transport;

    protected Protocol(Transport transport) {
        this.transport = transport;
    }

    public abstract void writeMessageBegin(MessageHeader message) throws ThriftException;

    public abstract void writeMessageEnd() throws ThriftException;

    public abstract void writeStructBegin(StructHeader struct) throws ThriftException;

    public abstract void writeStructEnd() throws ThriftException;

    public abstract void writeFieldBegin(Field field) throws ThriftException;

    public abstract void writeFieldEnd() throws ThriftException;

    public abstract void writeFieldStop() throws ThriftException;

    public abstract void writeMapBegin(MapHeader map) throws ThriftException;

    public abstract void writeMapEnd() throws ThriftException;

    public abstract void writeListBegin(ListHeader list) throws ThriftException;

    public abstract void writeListEnd() throws ThriftException;

    public abstract void writeBool(boolean b) throws ThriftException;

    public abstract void writeShort(short i) throws ThriftException;

    public abstract void writeInt(int i) throws ThriftException;

    public abstract void writeDouble(double v) throws ThriftException;

    public abstract void writeString(String str) throws ThriftException;

    public abstract MessageHeader readMessageBegin() throws ThriftException;

    public abstract void readMessageEnd() throws ThriftException;

    public abstract StructHeader readStructBegin() throws ThriftException;

    public abstract void readStructEnd() throws ThriftException;

    public abstract Field readFieldBegin() throws ThriftException;

    public abstract void readFieldEnd() throws ThriftException;

    public abstract MapHeader readMapBegin() throws ThriftException;

    public abstract void readMapEnd() throws ThriftException;

    public abstract ListHeader readListBegin() throws ThriftException;

    public abstract void readListEnd() throws ThriftException;

    public abstract SetHeader readSetBegin() throws ThriftException;

    public abstract void readSetEnd() throws ThriftException;

    public abstract boolean readBool() throws ThriftException;

    public abstract byte readByte() throws ThriftException;

    public abstract short readShort() throws ThriftException;

    public abstract int readInt() throws ThriftException;

    public abstract long readLong() throws ThriftException;

    public abstract double readDouble() throws ThriftException;

    public abstract String readString() throws ThriftException;

    public abstract byte[] readBinary() throws ThriftException;
}
