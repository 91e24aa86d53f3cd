/*
 * Plain stand-in for the licence-signature library's QR payload type. Its format and key ids are not
 * known here, so it names no key id and holds no data block: every licence QR is refused.
 */
package com.cpo.mtypes;

public class CpoQR {
    public CpoQR(String hex) {
    }

    public String getKeyId() {
        return "";
    }

    public byte[] getDataBlock() {
        return new byte[0];
    }
}
