/*
 * Holds a device id, a key and a map from external channel name to Route, and converts them to and
 * from a struct on a Protocol. Field 1 is the id string, field 2 the key string, and field 3 a map
 * from channel name to Route struct. write leaves out a null id or key. read takes fields in any
 * order until STOP and throws on any unknown id or mismatched type.
 */
package service;

import protocol.Field;
import protocol.MapHeader;
import protocol.Protocol;
import protocol.ProtocolException;
import protocol.StructHeader;
import thrift.ThriftException;

import java.util.HashMap;
import java.util.Map;

/**
 * A device: its id, its key, and its routes by external channel name.
 */
public class DeviceInfo {
    private String deviceId;

    private String key;

    /**
     * getRoutes returns this map itself, so callers add routes to it directly. Being a HashMap, it
     * is written in hash order rather than insertion order.
     */
    private final Map<String, Route> routes = new HashMap<String, Route>();

    public DeviceInfo() {
    }

    public DeviceInfo(String deviceId, String key) {
        this.deviceId = deviceId;
        this.key = key;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getKey() {
        return key;
    }

    public Map<String, Route> getRoutes() {
        return routes;
    }

    public int getRouteCount() {
        return routes.size();
    }

    public void write(Protocol protocol) throws ThriftException {
        protocol.writeStructBegin(new StructHeader());
        writeString(protocol, (short) 1, deviceId);
        writeString(protocol, (short) 2, key);
        protocol.writeFieldBegin(new Field(Field.MAP, (short) 3));
        // The count in the map header comes from routes.size(), and it must match the number of
        // entries the loop writes.
        protocol.writeMapBegin(new MapHeader(Field.STRING, Field.STRUCT, routes.size()));
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            protocol.writeString(entry.getKey());
            entry.getValue().write(protocol);
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
        // The STOP field ends the struct; the reader's loop runs until it sees it.
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }

    private static void writeString(Protocol protocol, short id, String value) throws ThriftException {
        // A null value is left out entirely, so a reader keeps the field null.
        if (null != value) {
            protocol.writeFieldBegin(new Field(Field.STRING, id));
            protocol.writeString(value);
            protocol.writeFieldEnd();
        }
    }

    public void read(Protocol protocol) throws ThriftException {
        protocol.readStructBegin();
        for (Field field = protocol.readFieldBegin(); field.type != Field.STOP; field = protocol.readFieldBegin()) {
            if (field.id == 1 && field.type == Field.STRING) {
                deviceId = protocol.readString();
            } else if (field.id == 2 && field.type == Field.STRING) {
                key = protocol.readString();
            } else if (field.id == 3 && field.type == Field.MAP) {
                MapHeader map = protocol.readMapBegin();
                for (int i = 0; i < map.size; i++) {
                    String channel = protocol.readString();
                    Route route = new Route();
                    route.read(protocol);
                    // Entries are added to the existing map, so reading into a filled instance
                    // merges routes and overwrites any channel names that repeat.
                    routes.put(channel, route);
                }
                protocol.readMapEnd();
            } else {
                // An unknown field, or a known id with the wrong type, fails with code 1 instead
                // of being skipped.
                throw new ProtocolException(1, "Unknown DeviceInfo field " + field.id);
            }
            protocol.readFieldEnd();
        }
        protocol.readStructEnd();
    }
}
