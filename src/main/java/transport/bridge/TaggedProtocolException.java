/*
 * ProtocolException that also carries a caller-supplied byte tag in a public field.
 */
package transport.bridge;

import protocol.ProtocolException;

public class TaggedProtocolException extends ProtocolException {
   public byte type;

   public TaggedProtocolException(byte type, int code, String msg) {
      super(code, msg);
      this.type = type;
   }
}
