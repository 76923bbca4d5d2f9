/*
 * Stand-in for the Thrift-style runtime: the header of a struct.
 */
package protocol;

public class StructHeader {
}
