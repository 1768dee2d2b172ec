/*
 * Enciphers strings with ARIA under a 256-bit key and makes the result printable. encrypt takes
 * the text's default-charset bytes, pads them with AnsiXPadding and enciphers each 16-byte block
 * on its own with the key from makeCipHerPublicKey. It then converts the bytes through
 * ConvertBinary and swaps every NUL character for a marker; decrypt undoes these steps in reverse
 * order. Both paths write the static masterKey through setMasterKey just before AriaAlgorithm
 * reads it, and isEncryptData guesses whether a string is ciphertext by trying to decrypt it.
 */
package common.util.encryption.aria;

import common.util.encryption.AnsiXPadding;
import common.util.string.ConvertBinary;

public class AriaCipher {

  private static byte[] masterKey;

  private static final int ARIA_BLOCK_SIZE = 16;
  private static int keySize = 256;
  private static AnsiXPadding padding = new AnsiXPadding();

  private static final char NULL_VALUE = '\0';
  private static final String NULL_REPLACE_PADDING = "<%-UC0x00-%>";



  /**
   * Stores the key only when keySize is 128, 192 or 256; with any other keySize, masterKey keeps
   * its previous value.
   */
  private static void setMasterKey(byte[] value){
    switch (keySize) {
      case 128:
        masterKey = value;
        break;
      case 192:
        masterKey = value;
        break;
      case 256:
        masterKey = value;
        break;
    }
  }

  public static String encrypt(String inputString) throws Exception {
    try {
      if ((inputString != null) && (inputString.length() != 0)) {

        byte[] encryptbytes = encrypt(inputString.getBytes(), makeCipHerPublicKey() );
        String encryptStr = ConvertBinary.convertStringToBinary(encryptbytes);

        return addNullPadding(encryptStr);
      } else {
        // Null and empty strings are returned unchanged, not enciphered.
        return inputString;
      }
    }
    catch (Exception e) {
      throw e;
    }
  }

  private static byte[] encrypt(byte[] indata, byte[] szKey) throws Exception {

    // A new AriaAlgorithm is built on each call, so round keys from one call never carry into the
    // next.
    AriaAlgorithm aria = new AriaAlgorithm(256);
    setMasterKey(szKey);

    // Round keys are set up after setKey so that they come from the key just stored in masterKey.
    aria.setKey(masterKey);
    aria.setupEncRoundKeys();

    byte[] inDataBuffer = padding.addPadding(indata, ARIA_BLOCK_SIZE);

    byte[] encryptBytes = new byte[inDataBuffer.length];

    encryptBytes = byteCopyDataInit(encryptBytes);

    // Only whole blocks are enciphered: a 32-byte padded buffer gives rt = 2, with blocks at
    // offsets 0 and 16.
    int rt = inDataBuffer.length / ARIA_BLOCK_SIZE;
    for (int j = 0; j < rt; j++) {
      byte[] sSource = new byte[ARIA_BLOCK_SIZE];
      System.arraycopy(inDataBuffer, j * ARIA_BLOCK_SIZE, sSource, 0,
          ARIA_BLOCK_SIZE);

      byte[] encryptByte = aria.encrypt(sSource, 0);

      System.arraycopy(encryptByte, 0, encryptBytes, j * ARIA_BLOCK_SIZE,
          encryptByte.length);
    }

    return encryptBytes;
  }

  /**
   * Treats the string as encrypted when it is long enough, has no blanks and decrypts.
   */
  public static boolean isEncryptData(String inputString){
    try{
      if(inputString == null){
        return false;
      }

      Integer inputByteSize = inputString.getBytes().length;

      // Strings under 24 bytes, or containing a space, are treated as plain text without any
      // attempt to decrypt.
      if(inputByteSize >= 24){
        if(isBlankCharData(inputString)){
          return false;
        }

        // Any exception thrown while decrypting is swallowed by the catch below, so the answer
        // becomes false.
        String decryptStr = decrypt(inputString);

        if(decryptStr != null){
          return true;
        }
      }
    }
    catch(Exception e){ }

    return false;
  }

  private static boolean isBlankCharData(String inputString){
    // Only the space character counts; tabs and other whitespace do not.
    int blankIndex = inputString.indexOf(' ');

    return blankIndex != -1 ? true : false;
  }

  public static String decrypt(String inputString) throws Exception {

    try {
      if ((inputString != null) && (inputString.length() != 0)) {
        String inData = deleteNullPaddingData(inputString);
        byte[] encryptbytes = ConvertBinary.convertBinaryToString(inData);

        // A null from ConvertBinary ends decryption with null, which isEncryptData reads as not
        // encrypted.
        if (encryptbytes == null) {
          return null;
        }

        byte[] decryptbytes = decryptByte(encryptbytes, makeCipHerPublicKey());

        // Decodes with the platform default charset, matching the getBytes call in encrypt.
        String decryptData = new String(decryptbytes);

        return decryptData;
      } else {
        return inputString;
      }
    }
    catch (Exception e) {
      throw e;
    }

  }

  private static byte[] decryptByte(byte[] encryptBytes, byte[] szKey)
      throws Exception {

    AriaAlgorithm aria = new AriaAlgorithm(256);
    setMasterKey(szKey);

    aria.setKey(masterKey);
    aria.setupDecRoundKeys();

    byte[] decryptBytes = new byte[encryptBytes.length];

    decryptBytes = byteCopyDataInit(decryptBytes);

    // The block count comes from the ciphertext length, so for 48 bytes rt is 3.
    int rt = decryptBytes.length / ARIA_BLOCK_SIZE;
    for (int j = 0; j < rt; j++) {
      byte[] sSource = new byte[ARIA_BLOCK_SIZE];
      System.arraycopy(encryptBytes, j * ARIA_BLOCK_SIZE, sSource, 0,
          ARIA_BLOCK_SIZE);

      byte[] sTarget = aria.decrypt(sSource, 0);

      System.arraycopy(sTarget, 0, decryptBytes, j * ARIA_BLOCK_SIZE,
          ARIA_BLOCK_SIZE);
    }

    // Padding is removed from the whole deciphered buffer at once, after the loop.
    return padding.removePadding(decryptBytes, ARIA_BLOCK_SIZE);
  }

  /**
   * Builds the 32-byte key 0x00..0x1f.
   */
  public static byte[] makeCipHerPublicKey() {
		byte[] szKey = new byte[ 32 ];
    for(int i=0;i<szKey.length;i++){
      szKey[i] = (byte)i;
    }

    return szKey;
  }

  /**
   * Zeroes the array in place and returns the same reference.
   */
  private static byte[] byteCopyDataInit(byte[] szCopyData) {
    for (int i = 0; i < szCopyData.length; i++) {
      szCopyData[i] = 0;
    }

    return szCopyData;
  }

  /**
   * Turns each NULL_REPLACE_PADDING marker back into a NUL character.
   */
  public static String deleteNullPaddingData(String value) throws Exception {
    if (value == null || value.length() <= 0) {
      throw new Exception("Decrypt Target Data is NULL");
    }

    // replaceAll reads the marker as a regular expression, but it has no metacharacters, so it
    // matches literally; running addNullPadding and then this method gives back the converted
    // ciphertext text.
    String result = value.replaceAll(NULL_REPLACE_PADDING, "" + NULL_VALUE);

    return result;
  }

  /**
   * Replaces each NUL character with the NULL_REPLACE_PADDING marker.
   */
  public static String addNullPadding(String value) throws Exception {
    StringBuffer resultValue = new StringBuffer();

    if (value == null || value.equals("")) {
      throw new Exception("Encrypt Complete Value is NULL");
    }

    // Each NUL character is replaced by the marker, so a, NUL, b becomes a, the marker, b, and the
    // output carries no NUL.
    for (int i = 0; i < value.length(); i++) {
      char encryptChar = value.charAt(i);

      if (encryptChar == NULL_VALUE) {
        resultValue.append(NULL_REPLACE_PADDING);
      } else {
        resultValue.append(encryptChar);
      }
    }
    return resultValue.toString();
  }
}
