/*
 * Checks the two encryption helpers against what their callers rely on. The password sent to the
 * server must decrypt with standard AES-CBC under a key taken from the package name. Stored values
 * must encrypt the same way on every call so that encrypted text can be compared.
 */
package eco.app.libropia.v2.common.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {

    /** The server decrypts with AES/CBC, key and IV from SHA-256 of the package name. */
    @Test
    public void passwordCryptIsAesCbcKeyedByPackageName() throws Exception {
        // The helper is built on the application context and initialised before it encodes. The
        // test then rebuilds the expected cipher without using it.
        PasswordCrypt crypt = new PasswordCrypt(RuntimeEnvironment.getApplication());
        crypt.init();
        String sent = crypt.encodePw("secret-pw");

        // SHA-256 gives 32 bytes. Bytes 0 to 15 are used as the AES-128 key and bytes 16 to 31 as
        // the IV.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("eco.app.libropia.v2".getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
        // The encoded password is Base64 text, so it is decoded before decryption, and the
        // plaintext is read back as UTF-8.
        assertEquals("secret-pw", new String(c.doFinal(Base64.getDecoder().decode(sent)), "UTF-8"));
    }

    /** Stored values are encrypted the same way each time (DB lookups compare encrypted text). */
    @Test
    public void cryptcharIsDeterministicAndReversible() {
        String enc = Cryptchar.encrypt("device-1", "user@example.com");
        assertEquals(enc, Cryptchar.encrypt("device-1", "user@example.com"));
        // The first argument acts as the key, so a different device value must give different
        // ciphertext for the same input.
        assertNotEquals(enc, Cryptchar.encrypt("device-2", "user@example.com"));
        assertEquals("user@example.com", Cryptchar.decrypt("device-1", enc));
        // Text that is not ciphertext is expected to come back unchanged from decrypt rather than
        // fail.
        assertEquals("plain", Cryptchar.decrypt("device-1", "plain"));
    }
}
