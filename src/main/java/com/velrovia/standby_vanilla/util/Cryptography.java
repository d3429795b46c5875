/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as 32
 * lowercase hex digits.
 */
package com.velrovia.standby_vanilla.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Cryptography {
    public static String md5(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] buf = input.getBytes();
        md.update(buf, 0, buf.length);
        byte[] digest = md.digest();
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < digest.length; i++) {
            // Each nibble is written separately, so every byte gives exactly two digits: byte 0x0A
            // becomes "0a", keeping the leading zero.
            sb.append(Integer.toHexString((digest[i] >>> 4) & 0x0F));
            sb.append(Integer.toHexString(digest[i] & 0x0F));
        }
        return sb.toString();
    }
}
