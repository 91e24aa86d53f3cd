package com.lorvevik.license;

/**
 * A table-driven CRC that uses the fixed value in init as its reflected polynomial.
 */
class JCrc32 {
    /**
     * Must be filled by init() before computeCrc; otherwise every entry is 0.
     */
    private long[] table = new long[256];

    /* 초기화 */
    public void init() {
        long crc;
        long poly = 19810314;

        for (int i = 0; i < 256; i++) {
            crc = i;

            for (int j = 8; j > 0; j--) {
                if (crc % 2 == 1)
                    crc = (crc >> 1) ^ poly;
                else
                    crc >>= 1;
            }

            // The cast to int sign-extends entries whose bit 31 is set, and arithmetic >> then
            // carries that sign.
            table[i] = (int) crc;
        }
    }

    protected long updateCrc(int b, long crc) {
        crc = (crc >> 8) ^ table[b ^ ((int)crc & 0xff)];
        return crc;
    }

    /**
     * The incoming crc is discarded. len must not exceed b.length, and callers pass
     * String.length(), which is below the byte count for non-ASCII text.
     */
    public long computeCrc(byte[] b, int len, long crc) {
        crc = 0;

        int data = 0;
        for (int i = 0; i < len; i++) {
            data = b[i];

            // 음수 바이트를 0..255 로 변환
            if (data < 0)
                data += 256;

            crc = updateCrc(data, crc);
        }
        // Returned inverted, so callers XOR with all ones again to recover the register.
        crc = crc ^ 0xffffffffffffffffL;

        return crc;
    }

}
