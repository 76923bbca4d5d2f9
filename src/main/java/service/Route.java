/*
 * A host and port pair that converts to and from a struct with host as string field 1 and port as
 * i32 field 2. toString gives "host:port", which is the form TcpChannel uses as a route key.
 */
package service;

import protocol.Field;
import protocol.Protocol;
import protocol.ProtocolException;
import protocol.StructHeader;
import thrift.ThriftException;

/**
 * How a device is reached on an external channel: a host and a port.
 */
public class Route {
    private String host;

    private int port;

    public Route() {
    }

    public Route(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void write(Protocol protocol) throws ThriftException {
        protocol.writeStructBegin(new StructHeader());
        protocol.writeFieldBegin(new Field(Field.STRING, (short) 1));
        // host is written even when it is null, unlike DeviceInfo's optional strings, so the
        // protocol has to handle a null string.
        protocol.writeString(host);
        protocol.writeFieldEnd();
        protocol.writeFieldBegin(new Field(Field.I32, (short) 2));
        protocol.writeInt(port);
        protocol.writeFieldEnd();
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }

    public void read(Protocol protocol) throws ThriftException {
        protocol.readStructBegin();
        // A field missing from the input leaves host null or port 0; an unknown field throws with
        // code 1.
        for (Field field = protocol.readFieldBegin(); field.type != Field.STOP; field = protocol.readFieldBegin()) {
            if (field.id == 1 && field.type == Field.STRING) {
                host = protocol.readString();
            } else if (field.id == 2 && field.type == Field.I32) {
                port = protocol.readInt();
            } else {
                throw new ProtocolException(1, "Unknown Route field " + field.id);
            }
            protocol.readFieldEnd();
        }
        protocol.readStructEnd();
    }

    @Override
    public String toString() {
        // For example, new Route("localhost", 5000) prints "localhost:5000".
        return host + ":" + port;
    }
}
