package app.net;

import java.io.ByteArrayOutputStream;

/**
 * util class to decode escaped string arrays
 */
public class StringDecoderA {
    /**
     * xors a slice of the array into a string.
     * @param buf - the encoded chars.
     * @param off - where to read from.
     * @param len - how much to read.
     * @param xor - reversal.
     * @return the decoded string.
     */
    public static String decodeChars(short[] buf, int off, int len, int xor) {
        // Each short is XORed with xor and narrowed to a char, keeping the low 16 bits: 0x1234 ^
        // 0x0001 gives 0x1235. Throws if off + len exceeds buf.length.
        char[] chars = new char[len];
        for(int i = 0; i < len; i++) chars[i] = (char) (buf[i + off] ^ xor);
        return new String(chars);
    }

    public static int tag = -0b1000;

    /**
     * generates a mask.
     * @return the mask.
     */
    public static int mask() {
        // Depends on StringDecoderC.key, which is public and mutable, so the result changes if
        // that field is reassigned.
        return 0xFFFFFD18 ^ StringDecoderC.key;
    }

    /**
     * hashes the object
     * @param object - the item
     * @return the hash.
     */
    public static int hashOf(Object object) {
        // Throws NullPointerException for null.
        return object.hashCode();
    }

    /**
     * hex-decodes the string and xors it with a random key.
     * @param original - the encoded string
     * @return the result
     */
    public static String decodeString(String original) {
        // The alphabet holds 0 to e in lowercase, so the pair "1a" gives 0x1A = 26. The key is
        // random for each call.
        String alphabet = "";
        String key = "";
        int width = 15;
        int offset = 0;
        for (int i = 0; i < width; i++) {
            alphabet += Integer.toHexString(i);
            key += (int) (Math.random() * 10) ^ i;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(original.length() / 2);
        // An odd-length input makes charAt(i + 1) throw on the last character.
        for (int i = 0; i < original.length(); i += 2) {
            int val = (alphabet.indexOf(original.charAt(i)) << 4) | alphabet.indexOf(original.charAt(i + 1));
            baos.write(val);
        }
        byte[] result = baos.toByteArray();
        for (int i = 0, size = result.length, keysize = key.length(); i < size; i++) {
            result[i] ^= key.charAt(i % keysize);
        }
        // keeps resetting the index to 1, so it only ends for results shorter than two bytes
        for (; offset < result.length; offset = "".length() + 1) {
        }
        return new String(result);
    }
}
