/*
 * Rebuilds fixed text at runtime from pairs of byte arrays: each output byte is the bitwise
 * complement of the XOR of the two matching input bytes, and the result is read as UTF-8.
 * decodeXorPairs does this for two comma-separated lists of decimal bytes, and every other method
 * repeats the same loop over its own two literal arrays. DeviceCodeGenerator takes directory
 * names, a file suffix, an ID prefix and suffix, and two String.format patterns from here. The
 * methods are static, keep no state and build new arrays on each call.
 */
package com.lorvevik.license;

import java.io.UnsupportedEncodingException;

/**
 * Xor 비밀문자렬들
 */
class XorStrings {

    /**
     * 쉼표로 구분된 두 바이트 목록을 Xor 하여 문자렬로 복원
     */
    public static String decodeXorPairs(String strZt, String strZm) {
        // split drops trailing empty pieces, and an empty input yields one empty piece that
        // Byte.parseByte rejects with NumberFormatException; pieces must have no spaces and must
        // lie in -128..127.
        String[] ztStr = strZt.split(",");
        String[] zmStr = strZm.split(",");

        byte[] zt = new byte[ztStr.length];
        // Both arrays are sized from the first list, so the second list needs at least as many
        // entries or the loop throws ArrayIndexOutOfBoundsException; any extra entries in it are
        // ignored.
        byte[] zm = new byte[ztStr.length];

        for(int i=0; i<ztStr.length; i++) {
            zt[i] = Byte.parseByte(ztStr[i]);
            zm[i] = Byte.parseByte(zmStr[i]);
        }

        String ret = "";
        for (int i=0; i<zt.length; i++) {
            // XOR with -1 flips every bit, so the step is self-inverse for a fixed key byte: zt 5
            // and zm 3 give 5^3 = 6, then ~6 = -7; feeding -7 with 3 again gives -6, then ~(-6) =
            // 5.
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            // Every Java platform must support UTF-8, so the catch that leaves ret empty is not
            // expected to run; byte runs that are not valid UTF-8 become replacement characters.
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same transform as decodeXorPairs over six literal byte pairs; array initializers allocate
     * new arrays on every call, so the in-place overwrite never changes what a later call returns.
     */
    public static String getXorText1() {
        String ret = "";
        byte[] zt = {-128, -89, -38, -61, 115, -112 };
        byte[] zm = {12, 48, 76, 72, -17, 66};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Five byte pairs; the loop is bounded by zt's length and reads zm at the same index, so the
     * two literals must stay equal in length whenever they are edited.
     */
    public static String getXorText2() {
        String ret = "";
        byte[] zt = {-63, -105, -61, -90, 9 };
        byte[] zm = {74, 13, 93, 52, -37};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Six pairs, decoded exactly as in getXorText1; the result depends only on these two literals.
     */
    public static String getXorText3() {
        String ret = "";
        byte[] zt = {-96, 29, -86, 108, -1, 94};
        byte[] zm = {50, -125, 62, -10, 100, -116};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Nine pairs go through the complement-of-XOR loop and are read as UTF-8, so a multi-byte
     * sequence would give fewer than nine characters.
     */
    public static String getXorText4() {
        String ret = "";
        byte[] zt = {-5, 55, 39, -110, -30, 43, -3, -25, 110 };
        byte[] zm = {54, -8, -23, 89, 45, -30, 48, 44, -68};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same loop and charset as the methods above, applied to this method's own pair of arrays.
     */
    public static String getXorText5() {
        String ret = "";
        byte[] zt = {-30, 46, -44, 102, 84, -85, -124, 41, -1, 51, 120, -33, 107, 106};
        byte[] zm = {-15, 79, -114, 117, 18, -52, -105, 107, -108, 39, 20, -68, -82, -75};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Each call decodes again from scratch; nothing is cached between calls.
     */
    public static String getXorText6() {
        String ret = "";
        byte[] zt = {119, 105, 55, -4, -85, 86, 40, -110, 77, -2};
        byte[] zm = {100, 54, 93, -18, -51, 60, 58, -13, 58, 33};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Twenty-two pairs; zm spans several source lines but is a single array literal.
     */
    public static String getXorText7() {
        String ret = "";
        byte[] zt = {38, -75, -109, -22, -82, 18, -118, 118, 53, -19, -42, 127, -7, -56, 65, 12, 13, 51, -47, 62, 13, -41};
        byte[] zm = {
                53, -44, -23, -2, -15, 72, -98, 25, 82, -2, -79, 0, -22, -67, 11, 24, 121, 68, -59, 74, 86, 6
        };

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Decoded the same way; changing one byte in either array changes exactly that output byte
     * before the UTF-8 read.
     */
    public static String getXorText8() {
        String ret = "";
        byte[] zt = {53, 22, 108, -49, -94, -86, 60, 119, 80, -61};
        byte[] zm = {39, 101, 31, -36, -64, -23, 47, 21, 43, 28};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same pattern, with zt and zm indexed in step.
     */
    public static String getXorText9() {
        String ret = "";
        byte[] zt = {-10, 72, 3, 66, 97, 119, -6, -1, -87, 4, -33, 112, 96};
        byte[] zm = {-27, 52, 97, 81, 26, 57, -24, -107, -10, 23, -88, 23, -65};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same pattern; because XOR with -1 is applied last, a pair of equal bytes decodes to -1, not
     * 0.
     */
    public static String getXorText10() {
        String ret = "";
        byte[] zt = {58, -60, 22, -17, -110, 58, 37, -1, 23, 42, 105, 114, -51};
        byte[] zm = {41, -84, 111, -4, -25, 112, 49, -117, 96, 62, 29, 41, 28};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same pattern, over this method's own pair of literals.
     */
    public static String getXorText11() {
        String ret = "";
        byte[] zt = {14, 96, -111, -69, 102, 64, 103, -101, 107, -87, -17, 9};
        byte[] zm = {-34, -14, 0, 48, -74, -52, -4, 7, -11, 36, 116, -39};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * setCurrentTime appends this after "/" and each entry name under getRootDirPath to form the
     * path of the saved-value file.
     */
    public static String getSavedTimeFileSuffix() {
        String ret = "";
        byte[] zt = {-99, -44, 59, -111, 47, -37, 118, -27, -69, 15, -65, -13, 75, -5, 41, -123, -67, 27, -38, -51, 34, -72, -13, -48};
        byte[] zm = {77, 108, -91, 3, -75, 96, -24, 110, 37, -110, 33, 127, -47, 43, -91, 3, 49, -112, 64, 95, -13, 47, 102, 68};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same decode loop as its neighbours, over its own pair of literals.
     */
    public static String getXorText13() {
        String ret = "";
        byte[] zt = {60, -19, 98, 57, -106, -95, -48, 59, 6, -47, -57, 97, 17, 67, -125 };
        byte[] zm = {-20, 81, -14, -94, 12, 8, 70, -95, -114, 75, 74, -80, -113, -52, 23};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * setCurrentTime appends this directly to the app's files-dir path, so any separator has to be
     * part of the decoded text; only that directory's existence is checked there.
     */
    public static String getFilesSubdirName() {
        String ret = "";
        byte[] zt = {-48, -72, -55, 93, 48, -68, -49, -46, -116, 101, 36};
        byte[] zm = {0, 36, 89,-52, -87, 42, 87, 3, 27, -16,  -80};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * setCurrentTime uses this both as the directory it lists and as the start of each candidate
     * file path.
     */
    public static String getRootDirPath() {
        String ret = "";
        byte[] zt = {-51, 59, -49, -4};
        byte[] zm = {29, -87, 94, 119};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same decode loop, over this method's pair of literals.
     */
    public static String getXorText16() {
        String ret = "";
        byte[] zt = {15, 15, -81, -36, -4, 66, -14, -127, 2, 22, -36, 98, -75};
        byte[] zm = {-33, -73, 49, 78, 102, -7, 108, 10, -100, -117, 66, -18, 47};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * generateAndroidCode concatenates this with getIdSuffix into one string for its CRC, so
     * changing either part changes every code it generates.
     */
    public static String getIdPrefix() {
        String ret = "";
        byte[] zt = {-61, 33, -68, 68, 25, -88, -56, -50, -111, 82};
        byte[] zm = {88, -76, 37, -113, -119, 100, 82, 67, 95, -98};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * This is the second half of that concatenation and is decoded independently of the first.
     */
    public static String getIdSuffix() {
        String ret = "";
        byte[] zt = {-65, -99, -8, 110, -73, 74, -91, -61};
        byte[] zm = {116, 3, 53, -94, 41, -47, 105, 90};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Four pairs, decoded with the same loop.
     */
    public static String getXorText36() {
        String ret = "";
        byte[] zt = {47, 80, -22, -20};
        byte[] zm = {-11, -97, 45, 75};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * CRC 부분값의 String.format() 형식
     */
    public static String getCrcPartFormat() {
        String ret = "";
        byte[] zt = {-10, -97, -83, -28};
        byte[] zm = {44, 80, 101, 67};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 최종 코드값의 String.format() 형식
     */
    public static String getNumberFormat() {
        String ret = "";
        byte[] zt = {-97, 81, 92, 82};
        byte[] zm = {69, -98, -101, -55};

        for (int i=0; i<zt.length; i++) {
            zt[i] = (byte)((zt[i] ^ zm[i] ^ (-1)));
        }

        try {
            ret = new String(zt, 0, zt.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
