/*
 * Stand-in for the licence-signature library's DataUtils: the hex text of a byte array.
 */
package com.cpo.security.ecc;

public class DataUtils {
    public static String byteArrayToHexStr(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
