/*
 * Plain stand-in for the licence-signature library's DataCoder. It has no key, so verifyDecode always
 * refuses (null): no licence passes through it.
 */
package com.cpo.security.util;

public class DataCoder {
    public static byte[] verifyDecode(byte[] data, String curve, String publicKey1, String publicKey2, Object provider) {
        return null;
    }
}
