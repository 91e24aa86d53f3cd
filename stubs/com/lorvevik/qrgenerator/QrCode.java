/*
 * Stand-in for the QR generator library that ActivityQRGen calls: the encoding is handed on to
 * io.nayuki:qrcodegen, and toImage draws its modules into an Android Bitmap.
 */
package com.lorvevik.qrgenerator;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class QrCode {
    public enum Ecc { LOW }

    private final io.nayuki.qrcodegen.QrCode code;

    private QrCode(io.nayuki.qrcodegen.QrCode code) {
        this.code = code;
    }

    public static QrCode encodeBinary(byte[] data, Ecc ecl) {
        return new QrCode(io.nayuki.qrcodegen.QrCode.encodeBinary(data, io.nayuki.qrcodegen.QrCode.Ecc.valueOf(ecl.name())));
    }

    /** Draws each module as scale x scale pixels, dark on white, with border light modules around. */
    public Bitmap toImage(int scale, int border) {
        int side = (code.size + border * 2) * scale;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                boolean dark = code.getModule(x / scale - border, y / scale - border);
                pixels[y * side + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
    }
}
