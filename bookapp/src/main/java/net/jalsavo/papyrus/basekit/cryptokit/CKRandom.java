/*
 * Draws the requested number of bytes from a new SecureRandom and returns them boxed in a list, in
 * the same order.
 */
package net.jalsavo.papyrus.basekit.cryptokit;

import java.security.SecureRandom;
import java.util.ArrayList;

public final class CKRandom {

    public static ArrayList<Byte> getDataWithLength(int size) {
        SecureRandom secureRandom = new SecureRandom();
        // A negative size throws NegativeArraySizeException; zero gives an empty list.
        byte[] randomBytes = new byte[size];
        ArrayList<Byte> randomBytesList = new ArrayList<>();
        secureRandom.nextBytes(randomBytes);
        for (byte b:
                randomBytes) {
            randomBytesList.add(b);
        }
        return randomBytesList;
    }
}
