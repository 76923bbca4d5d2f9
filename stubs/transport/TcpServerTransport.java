/*
 * Stand-in for the Thrift-style runtime: a TCP server transport over java.net sockets. It binds
 * when it is created, so its port is known; port 0 takes any free port.
 */
package transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class TcpServerTransport extends TransportServer {
    private final ServerSocket serverSocket;

    public TcpServerTransport(InetAddress address, int port) throws TransportException {
        try {
            serverSocket = new ServerSocket(port, 50, address);
        } catch (IOException e) {
            throw new TransportException("Cannot bind " + address + ":" + port, e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void listen() {
        // bound and listening since creation
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    protected Transport acceptImpl() throws TransportException {
        try {
            return new TcpTransport(serverSocket.accept());
        } catch (IOException e) {
            throw new TransportException("Accept failed", e);
        }
    }
}
