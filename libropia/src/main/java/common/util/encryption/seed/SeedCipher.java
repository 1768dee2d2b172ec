/*
 * Enciphers strings with SEED in 16-byte blocks, using a key derived from SEED_MASTER_KEY_STR. The
 * public encrypt methods encode the text, pad it with AnsiXPadding, encipher each block with 32
 * round keys from the shared static SeedRoundKey and convert the bytes through ConvertBinary. The
 * decrypt methods run the same steps backwards and strip the padding. The one-argument decrypt
 * first turns PADDING_NAME markers back into NUL characters, while the charset overload passes its
 * input straight to ConvertBinary.
 */
package common.util.encryption.seed;

import common.util.encryption.AnsiXPadding;
import common.util.string.ConvertBinary;

import java.io.UnsupportedEncodingException;

public class SeedCipher {

  private static final int SEED_BLOCK_SIZE = 16;
  private static final String SEED_MASTER_KEY_STR = "SEED_MASTER_KEY";
  private static final String PADDING_NAME = "ANSI/X/Seed/Padding";

  private static AnsiXPadding padding = new AnsiXPadding();

  private static SeedRoundKey seedKey = new SeedRoundKey();

	@SuppressWarnings({ "unused" })
  private static byte[] encrypt(byte[] indata, byte[] szKey) throws UnsupportedEncodingException {

	  // SeedEncRoundKey fills these 32 ints from szKey, and the same array then drives every
	  // block.
	  int[] sRoundKey = new int[32];
    seedKey.SeedEncRoundKey(sRoundKey, szKey);

    byte[] inDataBuffer = padding.addPadding(indata, SEED_BLOCK_SIZE);

    byte[] encryptBytes = new byte[inDataBuffer.length];

    // For a 32-byte padded buffer rt is 2, and the two enciphered blocks land at offsets 0 and 16.
    int rt = inDataBuffer.length / SEED_BLOCK_SIZE;
    for (int j = 0; j < rt; j++) {
      byte[] sSource = new byte[SEED_BLOCK_SIZE];
      byte[] sTarget = new byte[SEED_BLOCK_SIZE];
		  System.arraycopy(inDataBuffer, j * SEED_BLOCK_SIZE, sSource, 0,
				  SEED_BLOCK_SIZE);
      seedKey.SeedEncrypt(sSource, sRoundKey, sTarget);

      System.arraycopy(sTarget, 0, encryptBytes, j * sTarget.length,
          sTarget.length);
    }
    return encryptBytes;

	}

	/**
	 * Uses the default charset; a null inData throws NullPointerException from getBytes.
	 */
	public static String encrypt( String inData ) throws UnsupportedEncodingException {
		try {
			byte[] szKey = cipHerKeyVerify( SeedCipher.SEED_MASTER_KEY_STR.getBytes() );
			byte[] encryptbytes = encrypt(inData.getBytes() ,szKey);
			return ConvertBinary.convertStringToBinary(encryptbytes);
		} catch( UnsupportedEncodingException e ){
			throw e;
		}
	}

	/**
	 * Unlike the other entry points, this is an instance method; an unknown charset name raises
	 * UnsupportedEncodingException, which is rethrown unchanged.
	 */
	public String encrypt( String inData, String charset ) throws UnsupportedEncodingException {
		try {
			byte[] szKey = cipHerKeyVerify( SeedCipher.SEED_MASTER_KEY_STR.getBytes() );
			byte[] encryptbytes = encrypt(inData.getBytes(charset), szKey);
			return ConvertBinary.convertStringToBinary(encryptbytes);
		} catch( UnsupportedEncodingException e ){
			throw e;
		}
	}

  @SuppressWarnings("unused")
  private static byte[] decrypt(byte[] encryptBytes, byte[] szKey)
      throws UnsupportedEncodingException {

    int[] sRoundKey = new int[32];

    byte[] decryptBytes = new byte[encryptBytes.length];

    // Decryption also builds its round keys with SeedEncRoundKey, and SeedDecrypt applies them.
    seedKey.SeedEncRoundKey(sRoundKey, szKey);

    int rt = encryptBytes.length / SEED_BLOCK_SIZE;

    // The block buffers are reused across iterations because each result is copied into
    // decryptBytes before the next block overwrites them.
    byte[] sSource = new byte[SEED_BLOCK_SIZE];
    byte[] sTarget = new byte[SEED_BLOCK_SIZE];

    for (int j = 0; j < rt; j++) {
      System.arraycopy(encryptBytes, j * SEED_BLOCK_SIZE, sSource, 0,
          SEED_BLOCK_SIZE);
      seedKey.SeedDecrypt(sSource, sRoundKey, sTarget);

      System.arraycopy(sTarget, 0, decryptBytes, j * SEED_BLOCK_SIZE,
          SEED_BLOCK_SIZE);
    }

    return padding.removePadding(decryptBytes, SEED_BLOCK_SIZE);
  }

	public static String decrypt( String encryptStr ) throws Exception {
		try {
			byte[] 	szKey = cipHerKeyVerify( SeedCipher.SEED_MASTER_KEY_STR.getBytes() );
			// Null or empty input fails here with an Exception whose message includes the value.
			String inData = deleteNullPaddingData(encryptStr);
			byte[]	encryptbytes = ConvertBinary.convertBinaryToString( inData );
			byte[] decryptbytes = decrypt( encryptbytes ,szKey);
			String decryptData = new String(decryptbytes);
			return decryptData;
		} catch( Exception e ){
			throw e;
		}
	}

	public static String decrypt( String encryptStr, String charset ) throws Exception {
		try {
			byte[] 	szKey = cipHerKeyVerify( SeedCipher.SEED_MASTER_KEY_STR.getBytes() );
			byte[]	encryptbytes = ConvertBinary.convertBinaryToString( encryptStr );
			byte[]	decryptbytes = decrypt( encryptbytes , szKey );
			// The charset must match the one used when encrypting, or the decoded text differs.
			String decryptData = new String(decryptbytes, charset);
			String resultData = decryptData;

			return resultData;
		} catch( Exception e ){
			throw e;
		}
	}

  /**
   * Extends a key shorter than the block size by appending PADDING_NAME.
   */
  private static byte[] cipHerKeyVerify(byte[] szKey) {
    // A null key is returned as null.
    if (szKey != null) {
      String chipHerKeyStr = new String(szKey);

      if (chipHerKeyStr.length() < SEED_BLOCK_SIZE) {
        // One append always suffices because PADDING_NAME alone is 19 characters: the 15-character
        // SEED_MASTER_KEY_STR becomes 34 characters, and the loop breaks on its first pass.
        for (int i = 0; i <= SEED_BLOCK_SIZE; i++) {
          chipHerKeyStr = chipHerKeyStr + PADDING_NAME;

          if (chipHerKeyStr.length() >= SEED_BLOCK_SIZE) {
            szKey = chipHerKeyStr.getBytes();
            break;
          }
        }
      }
    }

    return szKey;
  }

	/**
	 * Turns each PADDING_NAME marker back into a NUL character.
	 */
	public static String deleteNullPaddingData(String value) throws Exception {
		if (value == null || value.equals("") ) {
			throw new Exception("복호화 대상 데이터가 NULL 입니다.["+value+"]");
		}

    // Slashes are not regex metacharacters, so replaceAll matches the marker literally, and each
    // occurrence becomes one NUL character.
    String result = value.replaceAll(PADDING_NAME, "" + '\0');

    return result;
	}

	/**
	 * Replaces each NUL character with the PADDING_NAME marker.
	 */
	public static String addNullPadding(String value) throws Exception {
		StringBuffer resultValue = new StringBuffer();

		if (value == null || value.equals("") ) {
			throw new Exception("NULL 치환 대상 데이터인 암호화 완료값이 NULL 입니다.");
		}

		for(int i=0;i<value.length();i++) {
			char encryptChar = value.charAt(i);

      // Only NUL characters are replaced and all others are copied as they are, so
      // deleteNullPaddingData turns the markers back into NUL.
      if (encryptChar == '\0') {
        resultValue.append(SeedCipher.PADDING_NAME);
			} else {
				resultValue.append(encryptChar);
			}
		}
		return resultValue.toString();
	}

}
