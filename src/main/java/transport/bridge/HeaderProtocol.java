/*
 * Protocol for text headers that end with a blank line, CRLF CRLF. Only strings move: writeString
 * puts raw UTF-8 bytes on the transport with no length or terminator, and readString collects
 * bytes into a buffer until the end of the header. Subclasses implement readHeaderSize, which runs
 * first in each readString, may put leading bytes into the buffer and returns the state in which
 * readHeader resumes. Structure begin and end calls write nothing, and on read they return null or
 * an empty header; integer, boolean, double, byte and binary values throw ProtocolException.
 */
package transport.bridge;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import thrift.ThriftException;
import protocol.Field;
import protocol.ListHeader;
import protocol.MapHeader;
import protocol.MessageHeader;
import protocol.Protocol;
import protocol.ProtocolException;
import protocol.SetHeader;
import protocol.StructHeader;
import transport.Transport;
import transport.TransportException;

public abstract class HeaderProtocol extends Protocol {
    public HeaderProtocol(Transport transport) {
        super(transport);
    }

    /**
     * Called before readHeader with the same buffer. It must return a state from 0 to 3 that
     * counts how much of CRLFCRLF the bytes already consumed end with; any other value makes
     * readHeader throw after it reads one more byte.
     */
    protected abstract int readHeaderSize(ByteArrayOutputStream baos) throws ProtocolException, TransportException;

    protected static final int chunkSize = 8;

    /**
     * Scratch buffer that readHeader uses one byte at a time; it is shared per instance.
     */
    protected final byte[] chunk = new byte[chunkSize];


    // reads up to and including the CRLFCRLF that ends the header, starting in the given state
    private void readHeader(ByteArrayOutputStream baos, int state) throws ThriftException {
        // Reads one byte per pass and gives up after 8192 bytes read in this call, not counting
        // bytes that readHeaderSize already stored. The states count matched terminator bytes: 0
        // none, 1 CR, 2 CRLF, 3 CRLFCR. For "a\r\n\r\n" from state 0, a stays 0, CR goes to 1, LF
        // to 2, CR to 3, and the final LF returns. For "a\r\nb", the b after state 2 drops back to
        // 0.
        for (int i = 0; i < 8192; ++i) {
            if (transport.readAll(chunk, 0, 1) < 0) {
                throw new TransportException(TransportException.END_OF_FILE, "End of file reading header");
            }
            // Every byte, terminator included, goes into the buffer, so readString's result ends
            // with CRLFCRLF.
            baos.write(chunk, 0, 1);

            switch (state) {
                case 0:
                    if (chunk[0] == (byte) '\r') {
                        state = 1;
                    }
                    break;
                case 1:
                    if (chunk[0] == (byte) '\n') {
                        state = 2;
                    } else {
                        state = 0;
                    }
                    break;
                case 2:
                    if (chunk[0] == (byte) '\r') {
                        state = 3;
                    } else {
                        state = 0;
                    }
                    break;
                case 3:
                    if (chunk[0] == (byte) '\n') {
                        return;
                    } else {
                        state = 0;
                    }
                    break;
                default:
                    throw new ThriftException("Unknown state reading header");
            }
        }

        throw new ProtocolException(1, "Header data too long.");
    }


    /**
     * Structure markers write nothing, so a struct written here emits only the bytes of its string
     * fields, back to back.
     */
    @Override
    public void writeStructBegin(StructHeader struct) {}

    @Override
    public void writeStructEnd() {}

    @Override
    public void writeFieldBegin(Field field) {}

    @Override
    public void writeFieldEnd() {}

    @Override
    public void writeFieldStop() {}

    @Override
    public void writeMapBegin(MapHeader map) {}

    @Override
    public void writeMapEnd() {}

    @Override
    public void writeListBegin(ListHeader list) {}

    @Override
    public void writeListEnd() {}

    @Override
    public void writeMessageBegin(MessageHeader message) {}

    @Override
    public void writeMessageEnd() {}

    @Override
    public void writeInt(int i) throws ProtocolException {
        throw new ProtocolException(5, "Cannot write i32 to headers");
    }

    @Override
    public void writeShort(short i) throws ProtocolException {
        throw new ProtocolException(5, "Cannot write i16 to headers");
    }

    /**
     * writeDouble routes through this method, so doubles fail with the i64 message.
     */
    public void writeLong(long i) throws ProtocolException {
        throw new ProtocolException(5, "Cannot write i64 to headers");
    }

    @Override
    public void writeString(String str) throws ThriftException {
        try {
            // The limit counts UTF-16 chars, not encoded bytes; 8192 multi-byte characters pass
            // the check and write more than 8192 bytes.
            if (str.length() > 8192) {
                throw new ThriftException("String write contains more than max chars. Size:" + str.length() + ". Max:" + 8192);
            }

            byte[] data = str.getBytes("UTF-8");
            transport.write(data, 0, data.length);
        } catch (UnsupportedEncodingException e) {
            throw new ThriftException("JVM does not support UTF-8");
        }
    }

    @Override
    public void writeBool(boolean b) throws ProtocolException {
        throw new ProtocolException(5, "Cannot write boolean to headers");
    }

    @Override
    public void writeDouble(double v) throws ProtocolException {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Read markers consume no input and return null, except readStructBegin, which returns an
     * empty header.
     */
    @Override
    public MessageHeader readMessageBegin() {
        return null;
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
    public Field readFieldBegin() {
        return null;
    }

    @Override
    public void readFieldEnd() {}

    @Override
    public MapHeader readMapBegin() {
        return null;
    }

    @Override
    public void readMapEnd() {}

    @Override
    public ListHeader readListBegin() {
        return null;
    }

    @Override
    public void readListEnd() {}

    @Override
    public SetHeader readSetBegin() {
        return null;
    }

    @Override
    public void readSetEnd() {}

    @Override
    public int readInt() throws ProtocolException {
        throw new ProtocolException(5, "Cannot read i32 from headers");
    }

    @Override
    public long readLong() throws ProtocolException {
        throw new ProtocolException(5, "Cannot read i64 from headers");
    }

    @Override
    public short readShort() throws ProtocolException {
        throw new ProtocolException(5, "Cannot read i16 from headers");
    }

    @Override
    public String readString() throws ThriftException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(200);

            // Order matters: readHeaderSize consumes its part of the stream first, then readHeader
            // continues from the state it returned. Both append to one buffer, which is decoded as
            // UTF-8 at the end.
            int state = readHeaderSize(baos);

            readHeader(baos, state);

            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ThriftException("JVM does not support UTF-8");
        }
    }

    @Override
    public boolean readBool() throws ProtocolException {
        throw new ProtocolException(5, "Cannot read boolean from headers");
    }

    @Override
    public byte readByte() throws ProtocolException {
        throw new ProtocolException(5, "Cannot read byte from headers");
    }

    /**
     * Delegates to readLong, which always throws, so doubles cannot be read either.
     */
    @Override
    public double readDouble() throws ProtocolException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public byte[] readBinary() throws ProtocolException {
        throw new ProtocolException(5, "Cannot read binary data from headers");
    }
}
