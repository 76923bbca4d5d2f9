package util;

/**
 * Options a caller passes through TransportManager.getTransport; none is read here.
 */
public class TransportOptions {
}
