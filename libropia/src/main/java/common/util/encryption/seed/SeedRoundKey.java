package common.util.encryption.seed;

/**
 * SEED 128 bit block cipher (KISA, RFC 4269): round key generation and one block
 * encryption / decryption. 16 rounds, 32 round keys of 32 bits.
 * The S-boxes are built from their algebraic definition (S1 = A1 x^247 + 169,
 * S2 = A2 x^251 + 56 over GF(2^8) mod x^8+x^6+x^5+x+1).
 */
public class SeedRoundKey {

  private static final int[] SS0 = new int[256];
  private static final int[] SS1 = new int[256];
  private static final int[] SS2 = new int[256];
  private static final int[] SS3 = new int[256];

  /** KC(i) = golden ratio constant 0x9e3779b9 rotated left by i. */
  private static final int[] KC = new int[16];

  static {
    // columns of the affine matrices A1, A2 (bit i of the input selects column i)
    int[] a1 = { 0x2c, 0xd0, 0x69, 0xc2, 0x41, 0x44, 0x58, 0xe2 };
    int[] a2 = { 0xd0, 0x2a, 0xe1, 0x2c, 0x21, 0x30, 0xa2, 0x6c };
    int m0 = 0xfc, m1 = 0xf3, m2 = 0xcf, m3 = 0x3f;
    for (int x = 0; x < 256; x++) {
      int s1 = linear(a1, power(x, 247)) ^ 169;
      int s2 = linear(a2, power(x, 251)) ^ 56;
      SS0[x] = ((s1 & m3) << 24) | ((s1 & m2) << 16) | ((s1 & m1) << 8) | (s1 & m0);
      SS1[x] = ((s2 & m0) << 24) | ((s2 & m3) << 16) | ((s2 & m2) << 8) | (s2 & m1);
      SS2[x] = ((s1 & m1) << 24) | ((s1 & m0) << 16) | ((s1 & m3) << 8) | (s1 & m2);
      SS3[x] = ((s2 & m2) << 24) | ((s2 & m1) << 16) | ((s2 & m0) << 8) | (s2 & m3);
    }
    for (int i = 0; i < 16; i++) {
      KC[i] = Integer.rotateLeft(0x9e3779b9, i);
    }
  }

  private static int gfMul(int a, int b) {
    int r = 0;
    while (b != 0) {
      if ((b & 1) != 0) r ^= a;
      a <<= 1;
      if ((a & 0x100) != 0) a ^= 0x163;
      b >>= 1;
    }
    return r;
  }

  private static int power(int x, int e) {
    int r = 1;
    while (e != 0) {
      if ((e & 1) != 0) r = gfMul(r, x);
      x = gfMul(x, x);
      e >>= 1;
    }
    return r;
  }

  private static int linear(int[] cols, int v) {
    int r = 0;
    for (int i = 0; i < 8; i++) {
      if (((v >> i) & 1) != 0) r ^= cols[i];
    }
    return r;
  }

  private static int g(int x) {
    return SS0[x & 0xff] ^ SS1[(x >>> 8) & 0xff] ^ SS2[(x >>> 16) & 0xff] ^ SS3[(x >>> 24) & 0xff];
  }

  private static int getInt(byte[] b, int off) {
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }

  private static void putInt(byte[] b, int off, int v) {
    b[off] = (byte) (v >>> 24);
    b[off + 1] = (byte) (v >>> 16);
    b[off + 2] = (byte) (v >>> 8);
    b[off + 3] = (byte) v;
  }

  /** Makes the 32 round keys of a 16 byte user key. */
  public void SeedEncRoundKey(int[] roundKey, byte[] userKey) {
    int a = getInt(userKey, 0), b = getInt(userKey, 4), c = getInt(userKey, 8), d = getInt(userKey, 12);
    for (int i = 0; i < 16; i++) {
      roundKey[2 * i] = g(a + c - KC[i]);
      roundKey[2 * i + 1] = g(b - d + KC[i]);
      if (i % 2 == 0) {
        // A||B rotated right by 8 bits
        int t = a;
        a = (a >>> 8) | (b << 24);
        b = (b >>> 8) | (t << 24);
      } else {
        // C||D rotated left by 8 bits
        int t = c;
        c = (c << 8) | (d >>> 24);
        d = (d << 8) | (t >>> 24);
      }
    }
  }

  private static void round(int[] lr, int k0, int k1) {
    // lr = {L0, L1, R0, R1}; L ^= F(R)
    int t0 = lr[2] ^ k0;
    int t1 = lr[3] ^ k1;
    t1 ^= t0;
    t1 = g(t1);
    t0 += t1;
    t0 = g(t0);
    t1 += t0;
    t1 = g(t1);
    t0 += t1;
    lr[0] ^= t0;
    lr[1] ^= t1;
  }

  private static void crypt(byte[] in, int[] roundKey, byte[] out, boolean encrypt) {
    int[] lr = { getInt(in, 0), getInt(in, 4), getInt(in, 8), getInt(in, 12) };
    for (int i = 0; i < 16; i++) {
      int r = encrypt ? i : 15 - i;
      round(lr, roundKey[2 * r], roundKey[2 * r + 1]);
      if (i < 15) {
        int t0 = lr[0], t1 = lr[1];
        lr[0] = lr[2];
        lr[1] = lr[3];
        lr[2] = t0;
        lr[3] = t1;
      }
    }
    putInt(out, 0, lr[0]);
    putInt(out, 4, lr[1]);
    putInt(out, 8, lr[2]);
    putInt(out, 12, lr[3]);
  }

  public void SeedEncrypt(byte[] in, int[] roundKey, byte[] out) {
    crypt(in, roundKey, out, true);
  }

  public void SeedDecrypt(byte[] in, int[] roundKey, byte[] out) {
    crypt(in, roundKey, out, false);
  }
}
