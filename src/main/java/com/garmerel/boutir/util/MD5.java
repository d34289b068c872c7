/*
 * Computes the MD5 digest of a string's bytes in the platform default charset as lowercase hex, or
 * an empty string if MD5 is unavailable.
 */
package com.garmerel.boutir.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String getMD5(String str) {
        String md5Str = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                sb.append(Integer.toHexString(b & 0xFF));
            }
            // Adding 0x100 forces three hex digits so substring(1) keeps two with any leading
            // zero, e.g. byte 0x0a gives 10a then 0a; 16 bytes give 32 characters.
            for (int i = 0; i < digest.length; i++) {
                md5Str += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            }

        } catch (NoSuchAlgorithmException e) {

        }
        return md5Str;
    }
}
