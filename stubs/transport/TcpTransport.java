/*
 * Stand-in for the Thrift-style runtime: a TCP client transport over java.net sockets. Timeouts
 * are in milliseconds, 0 = none.
 */
package transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpTransport extends Transport {
    private final String host;

    private final int port;

    private final int connectTimeout;

    private final int readTimeout;

    private Socket socket;

    private InputStream in;

    private OutputStream out;

    public TcpTransport(String host, int port, int connectTimeout, int readTimeout) {
        this.host = host;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * An accepted, already connected socket.
     */
    public TcpTransport(Socket socket) throws IOException {
        this(null, 0, 0, 0);
        attach(socket);
    }

    private void attach(Socket socket) throws IOException {
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public boolean isOpen() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void open() throws TransportException {
        // This stub connects a fresh socket on every call, even while one is open, and does not
        // check host or port. Apache Thrift's TSocket throws an already-open error, and it rejects
        // an empty host or a port of 0 or less.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), connectTimeout);
            s.setSoTimeout(readTimeout);
            attach(s);
        } catch (IOException e) {
            close(s);
            throw new TransportException("Cannot connect to " + host + ":" + port, e);
        }
    }

    @Override
    public void close() {
        close(socket);
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TransportException {
        int n;
        try {
            n = in.read(buf, off, len);
        } catch (IOException e) {
            throw new TransportException("Read failed", e);
        }
        if (n < 0) {
            throw new TransportException(TransportException.END_OF_FILE, "End of file");
        }
        return n;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TransportException {
        try {
            out.write(buf, off, len);
        } catch (IOException e) {
            throw new TransportException("Write failed", e);
        }
    }

    @Override
    public void flush() throws TransportException {
        try {
            out.flush();
        } catch (IOException e) {
            throw new TransportException("Flush failed", e);
        }
    }
}
