package eco.app.libropia.v2.common.crypt;

import java.io.UnsupportedEncodingException;

/**
 * 기기에 저장하는 값(아이디, 비밀번호, 이용자 번호)의 문자 단위 암호화.
 * UTF-8 바이트를 키 바이트와 차례로 XOR 하고 16진수 문자열로 만든다. 같은 키와 값이면 늘 같은 결과가
 * 나오므로 암호화한 값으로 DB 를 조회할 수 있다.
 */
public class Cryptchar {

    private static final String CHARSET = "UTF-8";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encrypt(String key, String value) {
        if (value == null || key == null || key.length() == 0) {
            return value;
        }
        try {
            byte[] data = xor(value.getBytes(CHARSET), key.getBytes(CHARSET));
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte b : data) {
                sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * @return the plain value; a value that is no encrypted text (e.g. stored before encryption) is returned as it is
     */
    public static String decrypt(String key, String value) {
        if (value == null || key == null || key.length() == 0 || value.length() % 2 != 0) {
            return value;
        }
        byte[] data = new byte[value.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(value.charAt(2 * i), 16);
            int lo = Character.digit(value.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return value;
            }
            data[i] = (byte) ((hi << 4) | lo);
        }
        try {
            return new String(xor(data, key.getBytes(CHARSET)), CHARSET);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }
}
