/*
 * Base for transports that wrap another transport and forward each call to it. Close, flush and
 * isOpen tolerate a null delegate. Read and readAll turn an END_OF_FILE TransportException into a
 * return of -1, so callers see end of stream as a value rather than an exception, while other
 * errors propagate. TransportManager returns any FilterTransport without wrapping it in a
 * RoutedTransport.
 */
package transport.bridge;

import transport.Transport;
import transport.TransportException;

public abstract class FilterTransport extends Transport {
    protected Transport delegate;

    protected FilterTransport(Transport delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() {
        if (delegate == null) {
            return;
        }

        // Pending output is flushed before closing; a flush failure is ignored so that the
        // delegate still gets closed.
        try {
            delegate.flush();
        } catch (Exception eat) {

            //eat
        }
        delegate.close();
    }

    @Override
    public void flush() throws TransportException {
        if (delegate == null) {
            return;
        }

        delegate.flush();
    }

    @Override
    public boolean isOpen() {
        if (delegate == null) {
            return false;
        }

        return delegate.isOpen();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TransportException {
        try {
            return delegate.read(buf, off, len);
        } catch (TransportException ex) {
            // Only END_OF_FILE maps to -1; other error types are rethrown unchanged.
            if (ex.getType() == TransportException.END_OF_FILE) {
                return -1;
            }

            throw ex;
        }
    }

    @Override
    public int readAll(byte[] buf, int off, int len) throws TransportException {
        try {
            return delegate.readAll(buf, off, len);
        } catch (TransportException ex) {
            if (ex.getType() == TransportException.END_OF_FILE) {
                return -1;
            }

            throw ex;
        }
    }

    @Override
    public void consumeBuffer(int len) {
        delegate.consumeBuffer(len);
    }

    @Override
    public byte[] getBuffer() {
        return delegate.getBuffer();
    }

    @Override
    public int getBufferPosition() {
        return delegate.getBufferPosition();
    }

    @Override
    public int getBytesRemainingInBuffer() {
        return delegate.getBytesRemainingInBuffer();
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TransportException {
        delegate.write(buf, off, len);
    }
}
