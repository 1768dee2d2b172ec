// Stand-in for the in-app billing sample helper's Base64 (com.android.vending.billing):
// standard Base64 without line breaks, through java.util.Base64.
package com.android.vending.billing;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
