package net.jalsavo.papyrus.errs;

import java.util.HashMap;

/**
 * Makes the resource key of a protected book from its identifier and the string entries of its
 * info. The work is done by the errs library.
 */
public class KeyGenerator {

    private final String mIdentifier;

    public KeyGenerator(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * The entries are passed in key order, so the same entries always give the same key.
     */
    public byte[] generateKey(HashMap<String, String> keyDict) {
        String[] keys = keyDict.keySet().toArray(new String[0]);
        java.util.Arrays.sort(keys);
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = keyDict.get(keys[i]);
        }
        return nativeGenerateKey(mIdentifier, keys, values);
    }

    private native byte[] nativeGenerateKey(String identifier, String[] keys, String[] values);
}
