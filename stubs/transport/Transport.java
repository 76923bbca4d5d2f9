/*
 * Stand-in for the Thrift-style runtime: a byte stream that can be opened, read, written and
 * closed. Transports without a buffer keep the buffer defaults.
 */
package transport;

public abstract class Transport {

    public abstract boolean isOpen();

    public abstract void open() throws TransportException;

    public abstract void close();

    public abstract int read(byte[] buf, int off, int len) throws TransportException;

    public abstract void write(byte[] buf, int off, int len) throws TransportException;

    /**
     * Reads exactly len bytes; a stream that ends first is an end of file.
     */
    public int readAll(byte[] buf, int off, int len) throws TransportException {
        int got = 0;
        while (got < len) {
            int ret = read(buf, off + got, len - got);
            if (ret <= 0) {
                throw new TransportException(TransportException.END_OF_FILE, "End of file after " + got + " of " + len + " bytes");
            }
            got += ret;
        }
        return got;
    }

    public void flush() throws TransportException {
    }

    public void consumeBuffer(int len) {
    }

    public byte[] getBuffer() {
        return null;
    }

    public int getBufferPosition() {
        return 0;
    }

    public int getBytesRemainingInBuffer() {
        return -1;
    }
}
