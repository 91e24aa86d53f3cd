/*
 * Checks that DeviceCodeGenerator derives an eight-digit decimal code from the device's
 * ANDROID_ID. The same id must give the same code, and a different id a different code.
 */
package com.lorvevik.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCodeGeneratorTest {

    private String codeFor(String androidId) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes the id into Robolectric's secure settings before a new generator is built, so
        // each call reads the value just set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return new DeviceCodeGenerator(app).getDeviceCode();
    }

    @Test
    public void codeIsEightDigitsAndFollowsTheAndroidId() {
        String code = codeFor("9774d56d682e549c");

        assertTrue(code, code.matches("\\d{8}"));
        assertEquals(code, codeFor("9774d56d682e549c"));
        assertNotEquals(code, codeFor("1c2b3a4d5e6f7081"));
    }
}
