/*
 * Encrypts login values for the server with AES, using a key and IV derived from the app's package
 * name. The constructor only records the name. init must run before encodePw, which otherwise
 * throws, and it builds the one Cipher that every later encodePw call reuses.
 */
package eco.app.libropia.v2.common.crypt;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 서버로 보내는 아이디/비밀번호 암호화 (AES/CBC/PKCS5Padding, 결과는 Base64).
 * 키와 IV 는 앱 패키지 이름의 SHA-256 값 앞 16바이트와 뒤 16바이트로, 서버도 같은 방법으로 복호화한다.
 */
public class PasswordCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CHARSET = "UTF-8";

    private final String seed;
    private Cipher cipher = null;

    public PasswordCrypt(Context context) {
        this.seed = context.getPackageName();
    }

    public void init() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, UnsupportedEncodingException {
        // The 32-byte digest splits evenly: bytes 0 to 15 become the AES-128 key and bytes 16 to
        // 31 the IV.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(CHARSET));
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
        System.arraycopy(hash, 16, iv, 0, 16);
        cipher = Cipher.getInstance(TRANSFORMATION);
        // The key and IV are fixed, and doFinal returns the cipher to this initialized state, so
        // the same input always gives the same Base64 output.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    }

    public String encodePw(String value) throws IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        if (cipher == null) {
            throw new IllegalStateException("init() first");
        }
        // PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte password gives 16 bytes,
        // which is 24 Base64 characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(CHARSET)));
    }
}
