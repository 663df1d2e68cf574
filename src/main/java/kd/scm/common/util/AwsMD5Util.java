package kd.scm.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 signature for the invoice cloud (AWS) interfaces.
 */
public class AwsMD5Util {

    /**
     * @return the MD5 of the UTF-8 text as 32 lower-case hex characters
     */
    public static String md5crypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // The mask treats each byte as unsigned, so -1 prints as ff, and %02x keeps
                // leading zeros, so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
