package service;

/**
 * A service on a device: its address is the name it is bound and looked up under, and its type
 * is its transport kind (util.Platform.PLAIN or SECURE).
 */
public class Device {
    public int type;

    public String address;

    private final AddressKind addressKind;

    private final ConnectionKind connectionKind;

    public Device(String address, int type, AddressKind addressKind, ConnectionKind connectionKind) {
        this.address = address;
        this.type = type;
        this.addressKind = addressKind;
        this.connectionKind = connectionKind;
    }

    public String getName() {
        return address;
    }

    public int getTransportKind() {
        return type;
    }

    public AddressKind getAddressKind() {
        return addressKind;
    }

    public ConnectionKind getConnectionKind() {
        return connectionKind;
    }
}
