/*
 * Decrypts a Base64 string with AES in CBC mode with PKCS5 padding, using the "BC" provider. It
 * returns the plaintext as a list of boxed bytes, or null if any step fails.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalsavo.papyrus.basekit.StringUtils;

/**
 * @brief Encrypted-Data wrapper.
 */
public class PapyrusEncryptedData {
	
	/**
	 * Get decoded data.
	 * @param base64String encrypted data string.
	 * @param cipherKey key bytes.
	 * @return decoded bytes array.
	 */
	public static ArrayList<Byte> getDataWithBase64String(String base64String, byte[] cipherKey) {
		ArrayList<Byte> data = null;
		// Sixteen bytes is the AES block size, which CBC needs as its IV length.
		byte[] iv = new byte[16];
		try {
			Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, cipherKey, iv);
			byte[] srcData = StringUtils.toBase64Bytes(base64String);
			// If makeCipher returned null, this call throws, and the catch below turns that into a
			// null result.
			byte[] dstData = cipher.doFinal(srcData);
			data = new ArrayList<Byte>();
			for (int i = 0; i < dstData.length; i++) {
				data.add(dstData[i]);
			}
		} catch (Exception e) {
			// Decryption failed; return null.
		}
		return data;
	}	


	private static Cipher makeCipher(int mode, byte[] key, byte[] iv) {
        SecretKeySpec px = new SecretKeySpec(key, "AES");
        IvParameterSpec IV = new IvParameterSpec(iv);
        Cipher ci = null;
        try {
	        // An unavailable provider or a key of invalid AES length lands in the catch, which
	        // makes the result null.
	        ci = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
	        ci.init(mode, px, IV);
        } catch (Exception e) {
        	ci = null;
        }
        return ci;
    }

}
