package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.cryptokit.CKRandom;

/**
 * The "crypto" module that scripts get from require("crypto"): random bytes and digests, the same
 * ones as the runtime's random() and hash() functions.
 */
public class BKScriptCrypto {
    public ArrayList<Byte> randomBytes(int length) {
        return CKRandom.getDataWithLength(length);
    }

    /**
     * The MD5 digest of the text in lower-case hex.
     */
    public String md5(String string) {
        return BKString.md5String(string);
    }
}
