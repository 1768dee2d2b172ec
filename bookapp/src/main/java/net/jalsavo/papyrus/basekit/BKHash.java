/*
 * Incremental hashing over MessageDigest, with MD5 as the only algorithm. Update calls accumulate
 * input until digest() returns the 16-byte hash; like MessageDigest, it then resets for new input.
 */
package net.jalsavo.papyrus.basekit;

import java.security.MessageDigest;

public class BKHash {

    public enum BKHashAlgorithm {
        MD5
    };

    private BKHashAlgorithm mAlgorithm;
    private MessageDigest mDigest;

    public BKHash(BKHashAlgorithm algorithm) {
        mAlgorithm = algorithm;
        mDigest = initMessageDigest(mAlgorithm);
    }

    public void updateString(String string) {
        // getBytes() without arguments uses the platform default charset, so non-ASCII text can
        // hash differently under different charsets.
        mDigest.update(string.getBytes());
    }

    public void updateBytes(byte[] bytes) {
        mDigest.update(bytes);
    }

    public byte[] digest() {
        return mDigest.digest();
    }

    private MessageDigest initMessageDigest(BKHashAlgorithm algorithm) {
        MessageDigest digest = null;
        try {
            if (algorithm == BKHashAlgorithm.MD5) {
                digest = MessageDigest.getInstance("MD5");
            }
        } catch (Exception e) {
        }
        return digest;
    }

}
