/*
 * Robolectric tests for ProductLicense's licence check, run against a bare host activity. They
 * vary the companion package's version, the app's assets, a licence file on a volume under
 * /storage and the static flags. Each test then reads the static result code and the latest
 * dialog, or the intent the dialog's button starts. Since the flags, the result code and the files
 * outlive a test, the @After step puts them back. write2File is fed buffers built here in its
 * length-prefixed format with a CRC32 trailer.
 */
package com.lorvevik.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Looper;

import com.lorvevik.qrscanchecker.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductLicenseTest {

    private static final File STORAGE = new File("/storage");
    /**
     * The licence check looks for the licence file on volumes under /storage, so tests that need
     * one place it in this directory.
     */
    private static final File VOLUME = new File(STORAGE, "license-test-volume");

    private Activity activity;
    private String deviceCode;
    /**
     * Set only when this test created /storage itself, so cleanup never removes a directory that
     * was already there.
     */
    private boolean madeStorage;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        deviceCode = new DeviceCodeGenerator(activity).getDeviceCode();
    }

    @After
    public void reset() {
        // These flags are static on ProductLicense, so a value set by one test would carry into
        // the next without this reset.
        ProductLicense.bShowAlertDialog = true;
        ProductLicense.bDemoProductLicense = false;
        File[] files = VOLUME.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        VOLUME.delete();
        if (madeStorage)
            STORAGE.delete();
    }

    /**
     * Registers the companion package with the given version name in the shadow package manager.
     * The tests show that 4.53 is refused with ERROR_PACKAGE_NOT_INSTALL and 4.54 gets past this
     * check.
     */
    private void installCompanion(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.samhung_pyongyang.mycompany";
        info.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private File makeVolume() {
        madeStorage = STORAGE.mkdir();
        // Fails if a previous run left the volume behind, so every test starts without a licence
        // file.
        assertTrue(VOLUME.mkdir());
        return VOLUME;
    }

    /**
     * Builds the buffer write2File reads. A big-endian 4-byte name length is followed by the name
     * bytes, then the same for the content, and then the CRC as 4 bytes.
     */
    private static byte[] licenceBuffer(String name, byte[] content, long crc) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(name.getBytes().length);
        out.write(name.getBytes());
        out.writeInt(content.length);
        out.write(content);
        // The cast keeps the low 32 bits, which hold the whole CRC32 value. For example,
        // 0xFFFFFFFF is written as -1 but with the same four bytes.
        out.writeInt((int) crc);
        return bytes.toByteArray();
    }

    private static long crcOf(byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(content);
        return crc.getValue();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * With no companion installed the check stops at the first step, asks for the four runtime
     * permissions and shows a dialog that cannot be cancelled.
     */
    @Test
    public void freshHostAsksPermissionsAndShowsTheExitDialog() {
        new ProductLicense(activity, 0, 1);

        assertEquals(ProductLicense.ERROR_PACKAGE_NOT_INSTALL, ProductLicense.nResultCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /** An app whose assets hold no certificate bundle. */
    public static class NoBundleActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            // A fresh AssetManager has no app assets loaded. With the companion at 4.54 the check
            // reaches the certificate bundle step and fails there.
            return new AssetManager();
        }
    }

    @Test
    public void missingCertBundleIsReported() {
        activity = Robolectric.buildActivity(NoBundleActivity.class).setup().get();
        installCompanion("4.54");
        new ProductLicense(activity, 0, 1);

        assertEquals(ProductLicense.ERROR_CERT_FILE_CHANGED, ProductLicense.nResultCode);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void companionOlderThan454IsNotEnough() {
        installCompanion("4.53");
        new ProductLicense(activity, 0, 1);

        assertEquals(ProductLicense.ERROR_PACKAGE_NOT_INSTALL, ProductLicense.nResultCode);
    }

    @Test
    public void noLicenceFilePromptsAScanThatStartsTheScanner() {
        installCompanion("4.54");
        new ProductLicense(activity, 0, 1);

        assertEquals(ProductLicense.ERROR_EMPTY_FILE, ProductLicense.nResultCode);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(activity.getResources().getIdentifier("alert_qrscan", "string",
                activity.getPackageName())), shadowOf(dialog).getMessage().toString());

        // The negative button starts the scanner. The main looper is idled so tasks the click
        // posts run before the started intent is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // The scanner gets capture type 85, the demo flag off and this device's code.
        assertEquals(85, started.getIntExtra("capture_type", 0));
        assertFalse(started.getBooleanExtra("isDemo", true));
        assertEquals(deviceCode, started.getStringExtra("device_code"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void demoScanPromptOnlyClosesOnNo() {
        ProductLicense.bDemoProductLicense = true;
        installCompanion("4.54");
        new ProductLicense(activity, 0, 1);

        AlertDialog dialog = latestDialog();
        // In demo mode the positive button only dismisses the prompt and leaves the host activity
        // running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noDialogWhenAlertsAreOff() {
        ProductLicense.bShowAlertDialog = false;
        installCompanion("4.54");
        new ProductLicense(activity, 0, 1);

        assertEquals(ProductLicense.ERROR_EMPTY_FILE, ProductLicense.nResultCode);
        // The result code is still set, but no dialog is ever created.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void licenceFileOnAVolumeIsCheckedAndRefused() throws Exception {
        installCompanion("4.54");
        // The licence file is named after the device code with a ".s2" suffix. Three arbitrary
        // bytes are found on the volume but refused, which gives ERROR_NO_PURCHASE.
        Files.write(new File(makeVolume(), deviceCode + ".s2").toPath(), new byte[]{1, 2, 3});
        new ProductLicense(activity, 0, 1);

        assertEquals(ProductLicense.ERROR_NO_PURCHASE, ProductLicense.nResultCode);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void write2FileChecksCrcVolumeAndNameThenRechecks() throws Exception {
        installCompanion("4.54");
        new ProductLicense(activity, 0, 1);
        byte[] content = {5, 6, 7, 8};
        String name = deviceCode + ".s2";

        // No volume exists yet, so even a well-formed buffer cannot be written.
        assertFalse(ProductLicense.write2File(licenceBuffer(name, content, crcOf(content))));
        File volume = makeVolume();
        // Flipping the lowest bit makes the stored CRC disagree with the content.
        assertFalse(ProductLicense.write2File(licenceBuffer(name, content, crcOf(content) ^ 1)));
        // A name with a parent-directory step is refused, and the next line confirms nothing was
        // written into /storage itself.
        assertFalse(ProductLicense.write2File(licenceBuffer("../" + name, content, crcOf(content))));
        assertFalse(new File(STORAGE, name).exists());

        // A valid buffer is written byte for byte to the volume. The check then runs again and
        // refuses the new file with ERROR_NO_PURCHASE.
        assertTrue(ProductLicense.write2File(licenceBuffer(name, content, crcOf(content))));
        assertArrayEquals(content, Files.readAllBytes(new File(volume, name).toPath()));
        assertEquals(ProductLicense.ERROR_NO_PURCHASE, ProductLicense.nResultCode);
    }

    @Test
    public void productQrNeedsALicenceAndOpensTheQrScreen() {
        // The one-argument constructor runs no check of its own. getQRBytes then returns null and
        // sets ERROR_EMPTY_FILE, because no licence file exists.
        ProductLicense license = new ProductLicense(activity);

        assertNull(license.getQRBytes(0, 1));
        assertEquals(ProductLicense.ERROR_EMPTY_FILE, ProductLicense.nResultCode);

        // Even so, showProsecutorQR opens the QR screen with a "buffer" extra.
        license.showProsecutorQR(activity, 0, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityQRGen.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("buffer"));
    }
}
