/*
 * Hashes a string with MD5 and spells the 16-byte digest as 32 lower-case hex characters.
 */
package com.ksyun.media.kmcshortvideo.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * MD5 of the UTF-8 bytes of a string
     *
     * @param str 输入
     * @return 32 lower-case hex digits
     */
    public static String hash(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Masking after the shift drops the sign bits: byte 0xAB (-85) >> 4 is -6, and &
                // 0xf gives 10, so 'a'; the low nibble then gives 'b'.
                out[2 * i] = HEX[(digest[i] >> 4) & 0xf];
                out[2 * i + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
