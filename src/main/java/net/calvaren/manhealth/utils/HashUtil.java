package net.calvaren.manhealth.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class HashUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * MD5 of the UTF-8 bytes of src as hex. See {@link #md5(byte[], int, int)} for the two ints.
     * Returns null for null.
     */
    public static String md5(String src, int lenType, int caseType) {
        if (src == null) {
            return null;
        }
        return md5(src.getBytes(UTF8), lenType, caseType);
    }

    /**
     * MD5 of data as hex.
     * lenType: 2 = the full 32 characters, 1 = the 16 characters in the middle (8 to 24).
     * caseType: 1 = lower case, any other value = upper case.
     * Returns null for null.
     */
    public static String md5(byte[] data, int lenType, int caseType) {
        if (data == null) {
            return null;
        }

        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }

        char[] hex = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            hex[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX[digest[i] & 0x0f];
        }
        String result = new String(hex);

        if (lenType == 1) {
            result = result.substring(8, 24);
        }
        if (caseType != 1) {
            result = result.toUpperCase(Locale.US);
        }
        return result;
    }
}
