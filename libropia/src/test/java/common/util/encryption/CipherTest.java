/*
 * Checks the padding helper and two block ciphers on single 16-byte blocks. Each cipher is keyed,
 * run on a fixed plaintext, compared with an expected ciphertext and, where its round keys allow,
 * run back to the plaintext.
 */
package common.util.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import common.util.encryption.aria.AriaAlgorithm;
import common.util.encryption.seed.SeedRoundKey;

import org.junit.Test;

/** ANSI X9.23 padding, SEED (RFC 4269) and ARIA (RFC 5794) against their published test vectors. */
public class CipherTest {

    /**
     * Turns each pair of hex digits into one byte; because of the integer division, a string of
     * odd length loses its last digit.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void ansiX923PaddingAddsCountAndAFullBlockWhenAligned() {
        AnsiXPadding padding = new AnsiXPadding();
        byte[] padded = padding.addPadding(new byte[] { 1, 2, 3 }, 16);
        // Three data bytes in a 16-byte block leave 13 to fill: twelve zeros, then a last byte
        // holding the count 13.
        assertArrayEquals(new byte[] { 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13 }, padded);
        // Input that is already a whole block still gets a full block of padding, 16 + 16 = 32, so
        // the last byte always holds a count for removePadding.
        assertEquals(32, padding.addPadding(new byte[16], 16).length);
        assertArrayEquals(new byte[] { 1, 2, 3 }, padding.removePadding(padded, 16));
    }

    @Test
    public void seedMatchesRfc4269Vector() {
        SeedRoundKey seed = new SeedRoundKey();
        // SeedEncRoundKey fills the 32 round-key ints, and the same array serves both encryption
        // and decryption below.
        int[] rk = new int[32];
        seed.SeedEncRoundKey(rk, new byte[16]);
        byte[] out = new byte[16];
        seed.SeedEncrypt(hex("000102030405060708090a0b0c0d0e0f"), rk, out);
        assertArrayEquals(hex("5ebac6e0054e166819aff1cc6d346cdb"), out);
        byte[] back = new byte[16];
        seed.SeedDecrypt(out, rk, back);
        assertArrayEquals(hex("000102030405060708090a0b0c0d0e0f"), back);
    }

    @Test
    public void ariaMatchesRfc5794Vectors() {
        byte[] pt = hex("00112233445566778899aabbccddeeff");
        AriaAlgorithm aria128 = new AriaAlgorithm(128);
        aria128.setKey(hex("000102030405060708090a0b0c0d0e0f"));
        // Encryption needs setupEncRoundKeys after setKey, before encrypt is called.
        aria128.setupEncRoundKeys();
        assertArrayEquals(hex("d718fbd6ab644c739da95f3be6451778"), aria128.encrypt(pt, 0));

        AriaAlgorithm aria256 = new AriaAlgorithm(256);
        aria256.setKey(hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"));
        aria256.setupEncRoundKeys();
        byte[] ct = aria256.encrypt(pt, 0);
        assertArrayEquals(hex("f92bd7c79fb72e2f2b8f80c1972d24fc"), ct);
        // Decryption needs its own round keys, set up from the same key before decrypt is called.
        aria256.setupDecRoundKeys();
        assertArrayEquals(pt, aria256.decrypt(ct, 0));
    }
}
