package zalnovik;

/**
 * Conversion of the bytes received from the server.
 */
public class Convert {
  /* Joins the two value bytes of a frame, high byte first (as writeShort writes them): 0xFF 0xFE
     gives -2, 0x34 0x56 gives 0x3456. */
  public static short bytebyte2short(byte high, byte low) {
    return (short) (((high & 0xff) << 8) | (low & 0xff));
  }
}
