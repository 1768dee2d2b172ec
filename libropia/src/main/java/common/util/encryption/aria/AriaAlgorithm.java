/*
 * Runs one 16-byte block at a time through the ARIA round structure. A caller sets the key with
 * setKey, prepares round keys with setupEncRoundKeys or setupDecRoundKeys, and only then calls
 * encrypt or decrypt. Both of those run the same crypt routine, so the direction depends only on
 * which setup ran last. The four S-box tables are static and filled once, shared by every
 * instance; the key and round keys belong to each instance.
 */
package common.util.encryption.aria;

/**
 * ARIA block cipher (KS X 1213, RFC 5794): 128 bit blocks, 128/192/256 bit keys,
 * 12/14/16 rounds. Byte oriented implementation.
 * SB1 is the AES S-box, SB2 = B x^247 + 0xE2 over GF(2^8) mod x^8+x^4+x^3+x+1,
 * SB3 and SB4 their inverses; all four are built at class load.
 */
public class AriaAlgorithm {

  private static final int BLOCK_SIZE = 16;

  private static final int[] SB1 = new int[256];
  private static final int[] SB2 = new int[256];
  private static final int[] SB3 = new int[256];
  private static final int[] SB4 = new int[256];

  /** Key schedule constants: fraction part of 1/pi. */
  private static final byte[][] C = {
      hex("517cc1b727220a94fe13abe8fa9a6ee0"),
      hex("6db14acc9e21c820ff28b1d5ef5de2b0"),
      hex("db92371d2126e9700324977504e8c90e") };

  static {
    int[] b = { 0xac, 0xc5, 0x12, 0xcf, 0x5b, 0x5f, 0x85, 0xee };
    for (int x = 0; x < 256; x++) {
      // power(0, 254) is 0, so zero goes through the affine step alone and maps to 0x63.
      int inv = power(x, 254);
      // AES affine map
      int s = inv ^ rotl8(inv, 1) ^ rotl8(inv, 2) ^ rotl8(inv, 3) ^ rotl8(inv, 4) ^ 0x63;
      SB1[x] = s;
      // Filling the inverse tables from the forward results relies on each forward table being a
      // permutation of 0..255, so every slot of SB3 and SB4 is written exactly once.
      SB3[s] = x;
      int t = 0;
      int p = power(x, 247);
      for (int i = 0; i < 8; i++) {
        if (((p >> i) & 1) != 0) t ^= b[i];
      }
      t ^= 0xe2;
      SB2[x] = t;
      SB4[t] = x;
    }
  }

  private final int keySize;
  private final int rounds;
  private byte[] masterKey;
  private byte[][] roundKeys;

  public AriaAlgorithm(int keySize) {
    if (keySize != 128 && keySize != 192 && keySize != 256) {
      throw new IllegalArgumentException("keySize: " + keySize);
    }
    this.keySize = keySize;
    // 128 gives 12 rounds, 192 gives 14, 256 gives 16.
    this.rounds = keySize / 32 + 8;
  }

  public void setKey(byte[] key) {
    if (key == null || key.length < keySize / 8) {
      throw new IllegalArgumentException("key too short");
    }
    // Only the first keySize/8 bytes are kept. Clearing roundKeys makes crypt throw until a setup
    // method runs again.
    masterKey = new byte[keySize / 8];
    System.arraycopy(key, 0, masterKey, 0, masterKey.length);
    roundKeys = null;
  }

  public void setupEncRoundKeys() {
    roundKeys = encRoundKeys();
  }

  public void setupDecRoundKeys() {
    byte[][] ek = encRoundKeys();
    byte[][] dk = new byte[rounds + 1][];
    // Decryption uses the encryption keys in reverse order, with each inner key passed through the
    // diffusion layer; the outer two stay unchanged because they are XORed outside any diffusion.
    dk[0] = ek[rounds];
    for (int i = 1; i < rounds; i++) {
      dk[i] = diffuse(ek[rounds - i]);
    }
    dk[rounds] = ek[0];
    roundKeys = dk;
  }

  public byte[] encrypt(byte[] in, int offset) {
    return crypt(in, offset);
  }

  public byte[] decrypt(byte[] in, int offset) {
    return crypt(in, offset);
  }

  private byte[] crypt(byte[] in, int offset) {
    if (roundKeys == null) {
      throw new IllegalStateException("round keys not set up");
    }
    byte[] p = new byte[BLOCK_SIZE];
    System.arraycopy(in, offset, p, 0, BLOCK_SIZE);
    // The final round skips diffusion and XORs a second key instead, which is why rounds+1 keys
    // are needed.
    for (int r = 0; r < rounds - 1; r++) {
      p = diffuse(substitute(xor(p, roundKeys[r]), r % 2 == 0));
    }
    return xor(substitute(xor(p, roundKeys[rounds - 1]), false), roundKeys[rounds]);
  }

  private byte[][] encRoundKeys() {
    if (masterKey == null) {
      throw new IllegalStateException("key not set");
    }
    byte[] kl = new byte[16];
    byte[] kr = new byte[16];
    System.arraycopy(masterKey, 0, kl, 0, 16);
    // For a 128-bit key nothing is copied and kr stays zero; a 192-bit key fills only its first 8
    // bytes.
    System.arraycopy(masterKey, 16, kr, 0, masterKey.length - 16);
    // 128 gives 0, 192 gives 1, 256 gives 2, and the constants are then taken cyclically. For
    // example, 256 uses C[2], C[0], C[1].
    int first = (keySize - 128) / 64;
    byte[] ck1 = C[first % 3], ck2 = C[(first + 1) % 3], ck3 = C[(first + 2) % 3];

    byte[] w0 = kl;
    byte[] w1 = xor(diffuse(substitute(xor(w0, ck1), true)), kr);
    byte[] w2 = xor(diffuse(substitute(xor(w1, ck2), false)), w0);
    byte[] w3 = xor(diffuse(substitute(xor(w2, ck3), true)), w1);

    byte[][] w = { w0, w1, w2, w3 };
    int[] rot = { 19, 31, -61, -31, -19 }; // right rotations; negative = left
    byte[][] ek = new byte[17][];
    for (int i = 0; i < 17; i++) {
      int n = rot[i / 4];
      // Negative entries become right rotations by 128+n, so -61 means right 67, the same as left
      // 61. For example, i=5 uses rot[1]=31: w1 XOR (w2 rotated right 31). All 17 keys are built
      // and the first rounds+1 are returned.
      ek[i] = xor(w[i % 4], rotr(w[(i + 1) % 4], n > 0 ? n : 128 + n));
    }
    byte[][] out = new byte[rounds + 1][];
    System.arraycopy(ek, 0, out, 0, rounds + 1);
    return out;
  }

  /** Substitution layer: type 1 (odd rounds) SB1,SB2,SB3,SB4; type 2 SB3,SB4,SB1,SB2. */
  private static byte[] substitute(byte[] x, boolean odd) {
    byte[] y = new byte[BLOCK_SIZE];
    for (int i = 0; i < BLOCK_SIZE; i++) {
      int v = x[i] & 0xff;
      // The offset makes type 2 start with SB3. For i=0, type 1 takes SB1 and type 2 takes SB3;
      // for i=5, k is 1 (SB2) or 3 (SB4).
      int k = (i + (odd ? 0 : 2)) % 4;
      y[i] = (byte) (k == 0 ? SB1[v] : k == 1 ? SB2[v] : k == 2 ? SB3[v] : SB4[v]);
    }
    return y;
  }

  private static final int[][] DIFFUSION = {
      { 3, 4, 6, 8, 9, 13, 14 }, { 2, 5, 7, 8, 9, 12, 15 }, { 1, 4, 6, 10, 11, 12, 15 },
      { 0, 5, 7, 10, 11, 13, 14 }, { 0, 2, 5, 8, 11, 14, 15 }, { 1, 3, 4, 9, 10, 14, 15 },
      { 0, 2, 7, 9, 10, 12, 13 }, { 1, 3, 6, 8, 11, 12, 13 }, { 0, 1, 4, 7, 10, 13, 15 },
      { 0, 1, 5, 6, 11, 12, 14 }, { 2, 3, 5, 6, 8, 13, 15 }, { 2, 3, 4, 7, 9, 12, 14 },
      { 1, 2, 6, 7, 9, 11, 12 }, { 0, 3, 6, 7, 8, 10, 13 }, { 0, 3, 4, 5, 9, 11, 14 },
      { 1, 2, 4, 5, 8, 10, 15 } };

  /** Diffusion layer A (an involution). */
  private static byte[] diffuse(byte[] x) {
    byte[] y = new byte[BLOCK_SIZE];
    for (int i = 0; i < BLOCK_SIZE; i++) {
      int v = 0;
      for (int j : DIFFUSION[i]) {
        v ^= x[j];
      }
      y[i] = (byte) v;
    }
    return y;
  }

  private static byte[] xor(byte[] a, byte[] b) {
    byte[] r = new byte[BLOCK_SIZE];
    for (int i = 0; i < BLOCK_SIZE; i++) {
      r[i] = (byte) (a[i] ^ b[i]);
    }
    return r;
  }

  /** 128 bit right rotation by n bits. */
  private static byte[] rotr(byte[] x, int n) {
    byte[] r = new byte[BLOCK_SIZE];
    // n=19 gives q=2 and s=3, so r[i] takes x[i-2] shifted right 3, plus the low 3 bits of x[i-3]
    // moved to the top. When s is 0, the lo term lands above bit 7 and the byte cast drops it.
    int q = n / 8, s = n % 8;
    for (int i = 0; i < BLOCK_SIZE; i++) {
      int hi = x[(i - q + BLOCK_SIZE) % BLOCK_SIZE] & 0xff;
      int lo = x[(i - q - 1 + 2 * BLOCK_SIZE) % BLOCK_SIZE] & 0xff;
      r[i] = (byte) ((hi >>> s) | (lo << (8 - s)));
    }
    return r;
  }

  private static int rotl8(int v, int n) {
    return ((v << n) | (v >>> (8 - n))) & 0xff;
  }

  private static int gfMul(int a, int b) {
    int r = 0;
    while (b != 0) {
      if ((b & 1) != 0) r ^= a;
      a <<= 1;
      // Reduces by x^8+x^4+x^3+x+1 whenever the shift passes bit 7, which keeps a below 256.
      if ((a & 0x100) != 0) a ^= 0x11b;
      b >>= 1;
    }
    return r;
  }

  /**
   * Square-and-multiply in the same field; x^254 is the inverse of a nonzero x because x^255 is 1.
   */
  private static int power(int x, int e) {
    int r = 1;
    while (e != 0) {
      if ((e & 1) != 0) r = gfMul(r, x);
      x = gfMul(x, x);
      e >>= 1;
    }
    return r;
  }

  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }
}
