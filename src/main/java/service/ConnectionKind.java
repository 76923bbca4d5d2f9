package service;

/**
 * How a device's service is connected to.
 */
public enum ConnectionKind {
    BRIDGE
}
