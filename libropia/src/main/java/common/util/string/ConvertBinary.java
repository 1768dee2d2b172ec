package common.util.string;

import java.util.Base64;

/**
 * Turns encrypted bytes into text that can travel in a request or be stored, and back (Base64).
 */
public class ConvertBinary {

  public static String convertStringToBinary(byte[] data) {
    if (data == null) {
      return null;
    }
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * @return the bytes, or null when the text is no valid Base64
   */
  public static byte[] convertBinaryToString(String text) {
    if (text == null) {
      return null;
    }
    try {
      return Base64.getDecoder().decode(text.trim());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
