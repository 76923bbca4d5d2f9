/*
 * Checks the byte-level rules of BridgeTransport, FilterTransport and HeaderProtocol on
 * MemoryTransport instead of sockets. MemoryTransport serves fixed input in pieces of at most
 * chunk bytes, records writes, and can be armed to fail its next call once. header builds a
 * HeaderProtocol whose readHeaderSize seeds the buffer with a prefix and reports a given state, so
 * a test can begin header parsing partway through.
 */
package transport.bridge;

import org.junit.Test;
import protocol.ProtocolException;
import service.DeviceInfo;
import thrift.ThriftException;
import transport.Transport;
import transport.TransportException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The rules that the jobs rest on: BridgeTransport's header, FilterTransport's end of file and
 * HeaderProtocol's reading and refusals.
 */
public class TransportRulesTest {

    /** Reads from given bytes, at most chunk bytes a call, and records what is written. */
    static class MemoryTransport extends Transport {
        /**
         * The bytes one instance records become the input of another, which is how the bridge
         * tests carry a header from client to server.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final byte[] input;
        final int chunk;
        /**
         * This is the index of the next unread input byte; once it reaches the end, read throws
         * END_OF_FILE.
         */
        int position;
        /**
         * A test arms this; the next read or write throws it, and the field is then cleared.
         */
        TransportException failure;

        MemoryTransport(byte[] input, int chunk) {
            this.input = input;
            this.chunk = chunk;
        }

        private void failOnce() throws TransportException {
            TransportException f = failure;
            // Cleared before the throw, so only one call fails and a retry goes through.
            failure = null;
            if (f != null) {
                throw f;
            }
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TransportException {
            failOnce();
            if (position == input.length) {
                throw new TransportException(TransportException.END_OF_FILE, "end");
            }
            // n is the least of len, chunk and what is left. For example, chunk 3, 10 bytes left
            // and len 8 give 3.
            int n = Math.min(Math.min(len, chunk), input.length - position);
            System.arraycopy(input, position, buf, off, n);
            position += n;
            return n;
        }

        @Override
        public void write(byte[] buf, int off, int len) throws TransportException {
            failOnce();
            written.write(buf, off, len);
        }
    }

    /**
     * The prefix counts as header bytes already read, and state is what readHeaderSize reports for
     * them.
     */
    private static HeaderProtocol header(Transport transport, final String prefix, final int state) {
        return new HeaderProtocol(transport) {
            @Override
            protected int readHeaderSize(ByteArrayOutputStream baos) {
                byte[] bytes = prefix.getBytes(StandardCharsets.UTF_8);
                baos.write(bytes, 0, bytes.length);
                return state;
            }
        };
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void bridgeHeaderGoesOncePerInstanceAndARetryAfterAFailedWriteSendsIt() throws Exception {
        MemoryTransport wire = new MemoryTransport(new byte[0], 1);
        // The first write fails and nothing is recorded. The two later opens must then leave
        // exactly one header, which the server parses.
        wire.failure = new TransportException("down");
        BridgeTransport client = new BridgeTransport(wire, new DeviceInfo("id", "key"));
        try {
            client.open();
            fail("the failed write must fail open");
        } catch (TransportException expected) {
            assertEquals(0, wire.written.size());
        }
        client.open();
        client.open();

        // Chunk 3 makes the server gather the header over several reads. After the header the
        // input is spent, so read gives -1.
        BridgeTransport server = new BridgeTransport(new MemoryTransport(wire.written.toByteArray(), 3));
        server.open();
        assertEquals("id", server.getDeviceInfo().getDeviceId());
        assertEquals("key", server.getDeviceInfo().getKey());
        assertEquals(-1, server.read(new byte[1], 0, 1));
    }

    @Test
    public void aFalseFlagLeavesTheDeviceInfoAsConstructed() throws Exception {
        MemoryTransport wire = new MemoryTransport(new byte[0], 1);
        // The client sends its header with a null DeviceInfo. The server, built with its own
        // DeviceInfo and true, keeps that same object after open.
        new BridgeTransport(wire, null).open();
        DeviceInfo constructed = new DeviceInfo("own", null);
        BridgeTransport server = new BridgeTransport(new MemoryTransport(wire.written.toByteArray(), 1), constructed, true);
        server.open();
        assertSame(constructed, server.getDeviceInfo());
    }

    @Test
    public void filterEndOfFileIsMinusOneAndOtherFailuresAreRethrown() throws Exception {
        MemoryTransport wire = new MemoryTransport(new byte[] {1}, 1);
        FilterTransport filter = new BridgeTransport(wire);
        byte[] buf = new byte[2];
        // One byte arrives and then the input ends: readAll reports -1 instead of throwing, and so
        // does the next read.
        assertEquals(-1, filter.readAll(buf, 0, 2));
        assertEquals(-1, filter.read(buf, 0, 1));

        TransportException other = new TransportException(1, "not open");
        // A failure code other than END_OF_FILE passes through as the very same exception.
        wire.failure = other;
        try {
            filter.read(buf, 0, 1);
            fail();
        } catch (TransportException e) {
            assertSame(other, e);
        }
    }

    @Test
    public void headerEndsAtCrlfCrlfSplitBetweenPrefixAndTransport() throws Exception {
        MemoryTransport wire = new MemoryTransport(bytes("\n\r\nrest"), 8);
        assertEquals("a: b\r\n\r\n", header(wire, "a: b\r", 1).readString());
        // Four bytes, rest, remain. So parsing stops at the terminator, whose last three bytes
        // came from the transport after the \r in the prefix.
        assertEquals(4, wire.input.length - wire.position);

        MemoryTransport reset = new MemoryTransport(bytes("\r\n\rx\r\n\r\n"), 8);
        // The \r\n\r followed by x does not end the header; only the later full \r\n\r\n does.
        assertEquals("\r\n\rx\r\n\r\n", header(reset, "", 0).readString());
    }

    @Test
    public void headerOverTheLimitFailsWithCodeOne() throws Exception {
        // 8193 bytes with no terminator make readString fail with code 1.
        byte[] data = new byte[8193];
        Arrays.fill(data, (byte) 'a');
        try {
            header(new MemoryTransport(data, 8), "", 0).readString();
            fail();
        } catch (ProtocolException e) {
            assertEquals(1, e.getCode());
        }
    }

    @Test
    public void numericAndBooleanCallsFailWithCodeFive() throws Exception {
        HeaderProtocol protocol = header(new MemoryTransport(new byte[0], 1), "", 0);
        for (Call call : new Call[] {
                () -> protocol.readInt(), () -> protocol.writeBool(true), () -> protocol.readDouble(), () -> protocol.writeDouble(1)}) {
            try {
                call.run();
                fail();
            } catch (ProtocolException e) {
                assertEquals(5, e.getCode());
            }
        }
    }

    /**
     * Runnable cannot throw the checked ThriftException, so the calls are listed as this type.
     */
    interface Call {
        void run() throws ThriftException;
    }
}
