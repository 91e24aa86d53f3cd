/*
 * Plain stand-in for the QR scanner library's camera screen (a device, not rebuilt here): an empty
 * Activity, so that ProductLicense's scan prompt has a screen to start.
 */
package com.lorvevik.qrscanchecker;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
