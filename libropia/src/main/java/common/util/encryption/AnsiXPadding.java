package common.util.encryption;

/**
 * ANSI X9.23 block padding: zero bytes, the last byte holding the number of bytes added.
 * A full block is added when the data already fills whole blocks.
 */
public class AnsiXPadding {

  public byte[] addPadding(byte[] source, int blockSize) {
    int padCount = blockSize - (source.length % blockSize);
    byte[] padded = new byte[source.length + padCount];
    System.arraycopy(source, 0, padded, 0, source.length);
    padded[padded.length - 1] = (byte) padCount;
    return padded;
  }

  /**
   * Removes the padding; data whose last byte is no valid pad count is returned unchanged.
   */
  public byte[] removePadding(byte[] source, int blockSize) {
    if (source == null || source.length == 0 || source.length % blockSize != 0) {
      return source;
    }
    int padCount = source[source.length - 1] & 0xff;
    if (padCount < 1 || padCount > blockSize) {
      return source;
    }
    byte[] data = new byte[source.length - padCount];
    System.arraycopy(source, 0, data, 0, data.length);
    return data;
  }
}
