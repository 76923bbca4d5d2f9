package service;

/**
 * How a device's service is addressed.
 */
public enum AddressKind {
    BRIDGE
}
