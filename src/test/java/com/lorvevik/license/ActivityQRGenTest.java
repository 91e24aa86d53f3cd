/*
 * Robolectric tests for ActivityQRGen, the screen that draws a byte buffer as a QR code. One test
 * opens it with a buffer, reads the drawn bitmap back through ZXing and compares the bytes, then
 * checks the hint text, the back button and that the static instance is cleared on destroy. The
 * other opens it with no buffer and expects a toast and an immediate finish.
 */
package com.lorvevik.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.samhung.inapp.ResourceHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityQRGenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * ResourceHelper keeps the resources and package name in static fields, and every view lookup
     * below goes through them, so they must be set before the screen is built.
     */
    @Before
    public void initResources() {
        // As the 3-argument ProductLicense does before any screen of the library opens.
        ResourceHelper.initPackageName(app);
    }

    /**
     * Turns the bitmap's ARGB pixels into a luminance source and decodes it with ZXing's QR
     * reader, which throws if no code is found. The raw byte segment is returned instead of the
     * result text, so bytes above 0x7F come back unchanged rather than passing through a character
     * set.
     */
    @SuppressWarnings("unchecked")
    private static byte[] decode(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result = new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        // The whole buffer fits in one byte-mode segment, so the first entry holds all of it.
        return ((List<byte[]>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS)).get(0);
    }

    @Test
    public void showsTheQrCodeOfTheBufferAndGoesBack() throws Exception {
        // Mixes 0x00, 0x7F, 0x80 and 0xFF with ASCII letters so the round trip covers the full
        // byte range.
        byte[] buffer = {(byte) 0x80, 0x00, 0x7F, (byte) 0xFF, 'Q', 'R'};
        ActivityController<ActivityQRGen> controller = Robolectric.buildActivity(ActivityQRGen.class,
                new Intent(app, ActivityQRGen.class).putExtra("buffer", buffer)).setup();
        ActivityQRGen screen = controller.get();
        // While the screen is alive, getInstance returns this very object.
        assertSame(screen, ActivityQRGen.getInstance());

        ImageView image = screen.findViewById(ResourceHelper.getViewId("image"));
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int modules = io.nayuki.qrcodegen.QrCode.encodeBinary(buffer, io.nayuki.qrcodegen.QrCode.Ecc.LOW).size;
        // The screen draws each module as 10 by 10 pixels inside a 10-module light border. Six
        // bytes at low error correction fit a version 1 code of 21 modules, giving (21 + 20) * 10
        // = 410 pixels.
        assertEquals((modules + 2 * 10) * 10, bitmap.getWidth());
        assertArrayEquals(buffer, decode(bitmap));

        TextView hint = screen.findViewById(ResourceHelper.getViewId("hint"));
        assertEquals("제품인증을 위한 QR코드입니다.", hint.getText().toString());

        screen.findViewById(ResourceHelper.getViewId("btn_back")).performClick();
        assertTrue(screen.isFinishing());

        controller.destroy();
        // Destroying the screen must clear the static instance.
        assertNull(ActivityQRGen.getInstance());
    }

    @Test
    public void withoutBufferShowsToastAndFinishes() {
        // Built without the "buffer" extra, so the screen has nothing to encode.
        ActivityQRGen screen = Robolectric.buildActivity(ActivityQRGen.class).setup().get();

        assertEquals("제품인증에 대한 2차원식별부호를 현시할수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
