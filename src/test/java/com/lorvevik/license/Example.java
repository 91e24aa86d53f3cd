package com.lorvevik.license;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The library's example: an app whose start runs the licence check, as a calling app does.
 * Run it with {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static class App extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The three-argument constructor runs the whole check from onCreate. Its outcome is
            // read afterwards from static fields.
            new ProductLicense(this, 0, 1);
        }
    }

    @Test
    public void run() {
        App app = Robolectric.buildActivity(App.class).setup().get();

        System.out.println("device code: " + ProductLicense.m_strDevCode);
        System.out.println("result code: " + ProductLicense.nResultCode);
        // This expects the check to have shown a dialog. With none, getLatestDialog is null.
        System.out.println("dialog showing: " + ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
