/*
 * Checks whether this device holds a valid signed license file for a product type and ID, and if
 * not shows a dialog that offers a QR scan or closes the app. The full constructor requests
 * permissions, reads the device code, requires a companion package and an intact certificate
 * asset, then runs checkLicense. checkLicense scans storage roots for license files, verifies each
 * file's signature against a bundled certificate and reads its purchase table, time table and QR
 * area. Results are shared through static fields and a preference flag. getQRBytes,
 * showProsecutorQR and write2File reuse the same checks.
 */
package com.lorvevik.license;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.widget.Toast;

import com.cpo.mtypes.CpoQR;
import com.cpo.security.ecc.CpoEcc;
import com.cpo.security.ecc.DataUtils;
import com.cpo.security.util.DataCoder;
import com.samhung.inapp.ResourceHelper;
import com.lorvevik.qrscanchecker.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.CRC32;

public class ProductLicense
{
    /**
     * Static, so the most recent full constructor or getQRBytes call sets the type and ID for
     * every instance, including the re-check that write2File starts.
     */
    static int m_nProductType;
    static int m_nProductID;
    /**
     * License file names must contain this code, the first header atom of a file must equal it,
     * and checkIndividualFile parses it as an int XOR key for the file's length and count fields.
     */
    static String m_strDevCode = "";
    /**
     * Static and cast to Activity by checkPermission, the dialogs and the exit path, so it must
     * hold an Activity.
     */
    public static Context parentContext;

    /**
     * Maps a license file name to its full path; a name found under several roots keeps the first
     * path seen, and the map is never cleared, so entries build up across calls on one instance.
     */
    HashMap<String, String> licenseFileList = new HashMap<String, String>();
    HashMap<String, Boolean> deleteFileList = new HashMap<String, Boolean>();

    /**
     * Passed to the scan activity, and makes the dialog's exit button only dismiss the dialog
     * instead of closing the app.
     */
    static boolean bDemoProductLicense = false;
    static boolean bSaveFileInfo = true;

    /**
     * Set by checkQRBuffer when a decoded QR carries an end time, even if that QR then fails its
     * date range; checkLicense then reports expiry instead of no purchase.
     */
    static boolean bTimingProduct = false;                                                  // 確定电子登记或试用标志
    /**
     * Set when any header atom carries QR_AREA_MARK and never set back to false here; getQRBytes
     * refuses when it is false, and the purchase and time tables are read only when it or
     * bIgnoreProsecutorSign is set.
     */
    static boolean bIsNewFileType = false;

    /**
     * When true, checkQRBuffer accepts without decoding the QR area, and the tables are read even
     * in files without a QR atom.
     */
    private static boolean bIgnoreProsecutorSign = false;

    /**
     * Lighter setup: only the device code and the certificate asset are checked, and success marks
     * the instance initialised so getQRBytes can run; no permission, package or license check
     * happens here.
     */
    public ProductLicense(Context parent) {
        parentContext = parent;
        DeviceCodeGenerator generator = new DeviceCodeGenerator(parent);
        m_strDevCode = generator.getDeviceCode();
        if (!checkCertFiles())
            return;

        m_bIsInited = true;

    }

    /**
     * Each failing gate stores a message and result code, shows the alert and stops. checkLicense
     * runs last because verifyBlock needs arrCertInfo, which only checkCertFiles fills.
     */
    public ProductLicense(Context parent, int nType, int nID) {
        captureActivity = null;
        parentContext = parent;

        // Called before any dialog resolves string IDs through ResourceHelper.
        ResourceHelper.initPackageName(parentContext);

        // Permission requests are asynchronous, so the checks below run without waiting for the
        // user's answer.
        checkPermission();

        m_nProductType = nType;
        m_nProductID = nID;

        DeviceCodeGenerator generator = new DeviceCodeGenerator(parent);
        m_strDevCode = generator.getDeviceCode();

        if (!checkPackageInstalled())
        {
            strAlertMessage = getAlertMessage(2);
            nResultCode = ERROR_PACKAGE_NOT_INSTALL;
            showLicenseAlert();
            return;
        }

        if (!checkCertFiles()){
            strAlertMessage = getAlertMessage(7);
            nResultCode = ERROR_CERT_FILE_CHANGED;
            showLicenseAlert();
            return;
        }

        checkLicense();
    }

    /**
     * Needs m_bIsInited, set by the light constructor after the certificate check or by a
     * successful checkLicense. It overwrites the static type and ID and repeats the scan and
     * verification. It returns the QR bytes of the decoded product info, with nResultCode telling
     * why it returned null.
     */
    public byte[] getQRBytes(int nType, int nID)
    {
        if (!m_bIsInited)
            return null;

        m_nProductType = nType;
        m_nProductID = nID;

        if (!getLicenseFileList())
        {
            nResultCode = ERROR_EMPTY_FILE;
            return null;
        }

        if(!checkProductInfo())
        {
            nResultCode = ERROR_NO_PURCHASE;
            return null;
        }

        //旧格式的不可打开
        if(!bIsNewFileType)
        {
            nResultCode = ERROR_NOT_NEW_FILE_TYPE;
            return null;
        }

        // m_productInfo is set only by checkQRBuffer, which returns early when
        // bIgnoreProsecutorSign is set, so a file can pass the checks above and still leave it
        // null.
        if(m_productInfo == null)
        {
            nResultCode = ERROR_NOT_EXIST_QR;
            return null;
        }

        nResultCode = PURCHASE_SUCCESS;
        return m_productInfo.m_bytesQRCode;
    }

    /**
     * From API 23 on, collects every listed permission not yet granted and asks for all of them in
     * one request with code 0; the answer arrives in the activity's permission callback. On older
     * versions permissions come with installation, so nothing is done.
     */
    public static void checkPermission(){
        Activity activity = (Activity)parentContext;

        ArrayList<String> permissionArray = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(Manifest.permission.READ_PHONE_STATE);
            }

            if( activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(Manifest.permission.CAMERA);
            }

            if( activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if( activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if( activity.checkSelfPermission(Manifest.permission.WAKE_LOCK)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(Manifest.permission.WAKE_LOCK);
            }
            // INTERNET, WAKE_LOCK and VIBRATE are normal permissions granted at install when
            // declared, so they are normally not part of the request.
            if( activity.checkSelfPermission(Manifest.permission.INTERNET)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(Manifest.permission.INTERNET);
            }
            if( activity.checkSelfPermission(Manifest.permission.VIBRATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArray.add(Manifest.permission.VIBRATE);
            }
            if( permissionArray.size() != 0) {
                activity.requestPermissions(permissionArray.toArray(new String[permissionArray.size()]), 0);
            }
        }
    }

    /**
     * Four gates in order: matching files exist, one file verifies for this product, the stored
     * preference flag is set, and the build-wide expiry has not passed. Only when all four pass
     * does it set m_bIsInited and PURCHASE_SUCCESS.
     */
    public void checkLicense()
    {
        if (!getLicenseFileList())
        {
            strAlertMessage = getAlertMessage(m_nProductType);
            nResultCode = ERROR_EMPTY_FILE;
            showLicenseAlert();
            return;
        }

        if(!checkProductInfo())
        {
            // A failure after meeting a time-limited QR is reported as expiry; otherwise it is
            // reported as no purchase.
            if(bTimingProduct)
            {
                strAlertMessage = getAlertMessage(6);
                nResultCode = ERROR_DATE_EXPIRED;
                showLicenseAlert();
                return;
            }
            else
            {
                strAlertMessage = getAlertMessage(m_nProductType);
                nResultCode = ERROR_NO_PURCHASE;
                showLicenseAlert();
                return;
            }
        }

        // Mode 0 is MODE_PRIVATE. The flag is written true by checkIndividualFile and never
        // cleared in this class, so after any earlier success this gate passes.
        SharedPreferences settings = parentContext.getSharedPreferences(PREFS_NAME, 0);
        boolean bCorrectLicense = settings.getBoolean(FIELD_NAME, false);

        if (!bCorrectLicense)
        {
            strAlertMessage = getAlertMessage(m_nProductType);
            nResultCode = ERROR_ILLEGEL_PURCHASE;
            showLicenseAlert();
            return;
        }

        // Compares the time from TimeChangeDetector against EXPIRE_DATE; a parse failure also
        // counts as expired.
        if(checkDateExpired())
        {
            strAlertMessage = getAlertMessage(6);
            nResultCode = ERROR_DATE_EXPIRED;
            showLicenseAlert();
            return;
        }
        m_bIsInited = true;
        nResultCode = PURCHASE_SUCCESS;
    }

    /**
     * Reads the AllCerts.cert asset, unmasks it, and checks a SHA-512 hash over its body. It then
     * loads the certificate entries that verifyBlock later uses. Any exception or mismatch returns
     * false, and arrCertInfo may then hold only part of the entries.
     */
    public boolean checkCertFiles(){
        AssetManager assets = parentContext.getAssets();
        InputStream fis = null;
        try{
            fis = assets.open("AllCerts.cert");

            DataInputStream dis = new DataInputStream(fis);

            int dataLen = dis.available();
            byte[] data = new byte[dataLen];
            dis.read(data);

            dis.close();
            fis.close();

            // Works from the end back: each byte at index 128 or more is XORed with the byte 128
            // places before it. For example, byte 200 becomes raw[200]^raw[72], and raw[72] is
            // still unchanged because lower indices are handled later. The first 128 bytes are
            // then XORed with 0x83.
            int i=data.length-1;
            for(;i>=128;i--)
                data[i] = (byte)(data[i]^data[i-128]);
            for(;i>=0;i--)
                data[i] = (byte)(data[i]^0x83);

            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis2 = new DataInputStream(bis);

            // The unmasked layout is an int hash length, the hash, then the body that the hash
            // covers.
            int hashLen = dis2.readInt();
            byte[] hash = new byte[hashLen];
            dis2.read(hash);

            int mainDataLen = dis2.available();
            byte[] mainData = new byte[mainDataLen];
            dis2.read(mainData);

            ByteArrayInputStream bis2 = new ByteArrayInputStream(mainData);
            DataInputStream dis3 = new DataInputStream(bis2);

            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] digest = md.digest(mainData);
            if(!MessageDigest.isEqual(digest, hash))
                return false;

            // Cleared first so a repeated call does not add duplicate certificates for verifyBlock
            // to search.
            arrCertInfo.clear();
            // The body holds a count, then for each entry an int name length, the name, an int
            // data length and the data.
            int certInfoCnt = dis3.readInt();
            for(int i1=0;i1<certInfoCnt;i1++){
                CertFileInfo certInfo = new CertFileInfo();
                int nameLen = dis3.readInt();
                byte[] nameBuf = new byte[nameLen];
                dis3.read(nameBuf);
                certInfo.fileName = new String(nameBuf);

                int bufLen = dis3.readInt();
                certInfo.data = new byte[bufLen];
                dis3.read(certInfo.data);

                // Entries named in certFiles are kept, and each one's SHA-1 must equal CERT_VALUES
                // at the same index as its name. Names not in the list are skipped silently.
                if((certInfo.fileName.compareTo("cert.hf")!=0)){
                    int j;
                    for(j=0;j<certFiles.length;j++)
                        if(certFiles[j].compareTo(certInfo.fileName)==0)
                            break;

                    if(j<certFiles.length){
                        arrCertInfo.add(certInfo);

                        byte[] tmphash = MessageDigest.getInstance("SHA-1").digest(certInfo.data);
                        if(!MessageDigest.isEqual(tmphash, CERT_VALUES[j]))
                            return false;
                    }
                }
                else
                {
                    //cert.hf
                    fis = assets.open(certInfo.fileName);
                    // The cert.hf entry must match the bundled asset of the same name byte for
                    // byte.
                    byte[] rawData = new byte[fis.available()];
                    fis.read(rawData);
                    fis.close();
                    if (!MessageDigest.isEqual(rawData, certInfo.data))
                        return false;
                }
            }
            dis3.close();
            bis2.close();
        }
        catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * After XOR with the key's low byte, the first byte of each extra header atom marks its kind:
     * 125 is the time table and 127 is the QR area.
     */
    final int TIME_ATOM_MARK = 125;
    final int DELETE_FILE_MARK = 126;
    final int QR_AREA_MARK = 127;

    /**
     * Compared with the companion package's versionName parsed as a float: "4.6" passes, while
     * "4.10" parses to 4.1 and fails.
     */
    final float VERSION_NAME = 4.54f;
    /**
     * Preference file and key that checkIndividualFile sets to true after a successful purchase or
     * time check.
     */
    final String PREFS_NAME = "lorvevik_prefs";
    final String FIELD_NAME = "license";
    final String EXPIRE_DATE = "";
    /**
     * Tried in order by checkPackageInstalled.
     */
    final String[] PACKAGE_NAME_ARRAY = {
            "",
            "com.samhung_pyongyang.mycompany",
            "com.samhung_bluesky.mycompany",
            "com.samhung_special.mycompany"};
    final byte[][] CERT_VALUES = {
    };
    /**
     * A file's alias atom must name one of these entries for verifyBlock to find a certificate;
     * positions must line up with CERT_VALUES.
     */
    String[] certFiles = {"catchrsa2048_2.cer", "catchrsa2048_3.cer", "catchrsa2048_4.cer", "catchrsa2048_5.cer",
            "", "", "", "", "", "catchec256_1.cer",
            "catchec256_2.cer", "catchec256_3.cer", "catchec256_4.cer", "catchec256_5.cer", "catchec571_1.cer",
            "catchec571_2.cer", "catchec571_3.cer", "catchec571_4.cer", "catchec571_5.cer"};

    /**
     * Result codes stored in the static nResultCode; showLicenseAlert chooses its dialog by them.
     */
    public final static int PURCHASE_SUCCESS = 0;
    public final static int ERROR_EMPTY_FILE = 1;
    public final static int ERROR_NO_PURCHASE = 2;
    public final static int ERROR_ILLEGEL_PURCHASE = 3;
    public final static int ERROR_PACKAGE_NOT_INSTALL = 4;
    public final static int ERROR_DATE_EXPIRED = 5;
    public final static int ERROR_CERT_FILE_CHANGED = 6;
    public final static int ERROR_DELETE_OLD_LICS = 7;
    public final static int ERROR_NOT_NEW_FILE_TYPE = 8;
    public final static int ERROR_NOT_EXIST_QR = 9;


    private Vector<CertFileInfo> arrCertInfo = new Vector<CertFileInfo>();

    /**
     * The buffer holds an int name length, the name, an int content size, the content and a 4-byte
     * big-endian CRC32 of the content. It returns false on a CRC mismatch, no storage roots, no
     * product directory, or a name that leaves that directory. Otherwise it writes the file and
     * re-runs the full license check.
     */
    public static boolean write2File(byte[] buffer) throws IOException{
        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bis);
        int fileNameLen = dis.readInt();
        byte[] fileName =  new byte[fileNameLen];
        dis.read(fileName);

        int fileSize = dis.readInt();
        byte[] content =  new byte[fileSize];
        dis.read(content);
        dis.close();

        // Closing dis has no effect on the underlying ByteArrayInputStream, so the CRC bytes can
        // still be read from bis.
        byte[] crcData = new byte[4];
        bis.read(crcData);
        long crcVal = 0;
        // Builds the unsigned value: bytes 0x12 0x34 0x56 0x78 give 0x12345678, and a byte read as
        // -16 has 256 added to count as 240.
        for(int i=0;i<4;i++){
            crcVal<<=8;
            if(crcData[i]<0)
                crcVal += 256+crcData[i];
            else
                crcVal += crcData[i];
        }
        CRC32 crc = new CRC32();
        crc.update(content);
        if(crc.getValue()!=crcVal)
            return false; //"Buffer content changed!"

        bis.close();

        // fileType picks the product subdirectory through getProductDir.
        int fileType = 0;
        String strFileName = new String(fileName);
        if(strFileName.endsWith("")) fileType = 0;
        else if(strFileName.endsWith("")) fileType = 1;

        Vector<String> mediaList = new Vector<String>();
        String[] tmpMediaList = null;
        File rootFile = new File("");
        tmpMediaList = rootFile.list();
        if(tmpMediaList!=null && tmpMediaList.length>0){
            for(int i=0;i<tmpMediaList.length;i++)
                mediaList.add(""+tmpMediaList[i]+"/");
        }

        rootFile = new File("/storage");
        tmpMediaList = rootFile.list();
        if(tmpMediaList!=null && tmpMediaList.length>0){
            for(int i=0;i<tmpMediaList.length;i++)
                mediaList.add("/storage/"+tmpMediaList[i]+"/");
        }

        if(mediaList==null || mediaList.size()<=0)
            return false;

        String strProductDir = getProductRootDir()+"/"+getProductDir(fileType);
        String folderPath = null;

        // When several roots hold the product directory, the last one in mediaList wins, because
        // the loop keeps going after a match.
        for(String mediaPath:mediaList){
            final File productDir = new File(mediaPath+strProductDir);
            if(productDir.exists()){
                folderPath = productDir.getPath();
            }
        }

        if(folderPath==null)
            return false;

        File outFile = new File(folderPath, strFileName);
        // Comparing canonical paths rejects names such as "../x" that would resolve outside the
        // product directory.
        String basePath = new File(folderPath).getCanonicalPath() + File.separator;
        if(!outFile.getCanonicalPath().startsWith(basePath))
            return false;

        FileOutputStream fos = new FileOutputStream(outFile);
        fos.write(content);
        fos.close();

        // Re-runs the full check with the static context, type and ID, which can show the alert
        // dialogs again.
        new ProductLicense(parentContext, m_nProductType, m_nProductID);
        return true;
    }

    /**
     * Decodes a UTF-8 byte array into the root directory name; an encoding failure leaves the
     * empty default.
     */
    private static String getProductRootDir()
    {
        byte[] buffer = {};
        String ret = "";
        try
        {
            ret = new String(buffer, "UTF-8");
        }
        catch (Exception ex)
        {
        }
        return ret;
    }

    /**
     * Types 0 and 1 have their own name bytes. Any other type leaves buffer null, the String
     * constructor throws, and the exception is swallowed, so the default is returned.
     */
    private static String getProductDir(int nType)
    {
        byte[] buffer = null;
        switch(nType)
        {
            case 0:	buffer = new byte[]{};	 break;
            case 1:	buffer = new byte[]{};	 break;
        }
        String ret = "";
        try
        {
            ret = new String(buffer, "UTF-8");
        }
        catch (Exception ex)
        {
        }
        return ret;
    }

    /**
     * Selectors 0 and 1 build a message from the expected license directory path plus text. Other
     * selectors are compared with the ERROR_ codes and take that branch's text. An unmatched
     * selector returns the empty default. checkLicense passes m_nProductType directly, so product
     * types 0 and 1 get the path message.
     */
    private String getAlertMessage(int nType)
    {
        String finalMsg = "";
        if (nType == 0 || nType == 1)
        {
            byte[] messageBytes = {};
            String prefix = "/" + getProductRootDir() + "/" + getProductDir(nType) + "/";
            String ext = "";
            switch (nType) {
                case 0:
                    ext = "";
                    break;
                case 1:
                    ext = "";
                    break;
            }
            try {
                String msg = new String(messageBytes, "UTF-8");
                finalMsg = prefix + ext + "  " + msg;
            } catch (Exception ex) {
            }
        }
        else if (nType == ERROR_NO_PURCHASE)
        {
            byte[] messageBytes = {};
            try
            {
                finalMsg = new String(messageBytes, "UTF-8");
            }
            catch (Exception ex)
            {
            }
        }
        else if (nType == ERROR_ILLEGEL_PURCHASE)
        {
            byte[] messageBytes = {};
            try
            {
                finalMsg = new String(messageBytes, "UTF-8");
            }
            catch (Exception ex)
            {
            }
        }
        else if (nType == ERROR_PACKAGE_NOT_INSTALL)
        {
            byte[] messageBytes = {};
            try
            {
                finalMsg = new String(messageBytes, "UTF-8");
            }
            catch (Exception ex)
            {
            }
        }
        else if (nType == ERROR_DATE_EXPIRED)
        {
            byte[] messageBytes = {};
            try
            {
                finalMsg = new String(messageBytes, "UTF-8");
            }
            catch (Exception ex)
            {
            }
        }
        else if (nType == ERROR_CERT_FILE_CHANGED)
        {
            byte[] messageBytes = {};
            try
            {
                finalMsg = new String(messageBytes, "UTF-8");
            }
            catch (Exception ex)
            {
            }
        }
        else if (nType == ERROR_DELETE_OLD_LICS)
        {
            byte[] messageBytes = {};
            try
            {
                finalMsg = new String(messageBytes, "UTF-8");
            }
            catch (Exception ex)
            {
            }
        }
        else if (nType == ERROR_NOT_NEW_FILE_TYPE)
        {
            byte[] messageBytes = {};
            try
            {
                finalMsg = new String(messageBytes, "UTF-8");
            }
            catch (Exception ex)
            {
            }
        }

        return finalMsg;
    }

    /**
     * Builds candidate roots from the children of several base directories, including /storage,
     * each as "<base><child>/". For each root holding the product directory of the current type,
     * it records files accepted by ProductFilter whose names contain the device code. Exceptions
     * are printed, and whatever was gathered is kept.
     */
    private boolean getLicenseFileList() {
        int nType = m_nProductType;
        boolean ret = false;

        try {
            Vector<String> mediaList = new Vector<String>();
            String[] tmpMediaList = null;

            File rootFile = new File("");
            tmpMediaList = rootFile.list();
            if(tmpMediaList!=null && tmpMediaList.length>0){
                for(int i=0;i<tmpMediaList.length;i++)
                    mediaList.add(""+tmpMediaList[i]+"/");
            }

            rootFile = new File("/storage");
            tmpMediaList = rootFile.list();
            if(tmpMediaList!=null && tmpMediaList.length>0){
                for(int i=0;i<tmpMediaList.length;i++)
                    mediaList.add("/storage/"+tmpMediaList[i]+"/");
            }

            rootFile = new File("");
            tmpMediaList = rootFile.list();
            if(tmpMediaList!=null && tmpMediaList.length>0){
                for(int i=0;i<tmpMediaList.length;i++)
                    mediaList.add(""+tmpMediaList[i]+"/");
            }

            rootFile = new File("");
            tmpMediaList = rootFile.list();
            if(tmpMediaList!=null && tmpMediaList.length>0){
                for(int i=0;i<tmpMediaList.length;i++)
                    mediaList.add(""+tmpMediaList[i]+"/");
            }

            if(mediaList==null || mediaList.size()<=0)
                return false;

            String strProductDir = getProductRootDir()+"/"+getProductDir(nType);

            for(String mediaPath:mediaList){
                final File productDir = new File(mediaPath+strProductDir);
                if(productDir.exists()){
                    //parse files
                    String[] fileList = productDir.list(new ProductFilter(nType));
                    if(fileList!=null && fileList.length>0){
                        for (String fileName : fileList) {
                            if (fileName.contains(m_strDevCode)) {
                                if (!licenseFileList.containsKey(fileName)) {
                                    String finalPath = productDir + "/" + fileName;
                                    licenseFileList.put(fileName, finalPath);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        // The result is true whenever the map is non-empty, which includes entries kept from
        // earlier calls.
        if(licenseFileList!=null && licenseFileList.size()>0)
            ret = true;
        return ret;
    }

    /**
     * File layout is a body, a signature, and a trailing int signature length XOR key. The body
     * holds an XORed atom count and XORed length-prefixed atoms: device code, certificate alias,
     * signature algorithm, then typed atoms. A purchase table and a time table follow. A match in
     * either table must also pass checkQRBuffer. Any exception before a match returns false.
     */
    private boolean checkIndividualFile(int nID, String filePath) {
        long nStartTime = System.currentTimeMillis();
        long nEndTime = 0;

        boolean bBuy = false;

        // Parsed outside the try, so a non-numeric device code throws NumberFormatException out of
        // this method and out of checkProductInfo.
        int xorValue = Integer.valueOf(m_strDevCode);

        int nSignLen=0;

        // ...first get block to be verified...
        try
        {
            RandomAccessFile ras = new RandomAccessFile(filePath, "");
            long nFileLen = ras.length();

            ras.seek(nFileLen-4);
            // Example: a 1000-byte file whose trailer decodes to 256 has its signature at bytes
            // 740 to 995 and a 740-byte body starting at 0.
            nSignLen = ras.readInt()^xorValue;

            ras.seek(nFileLen-4-nSignLen);
            byte[] signValue = new byte[nSignLen];
            ras.read(signValue);

            ras.seek(0);
            byte[] buffer = new byte[(int)(nFileLen-nSignLen-4)];
            ras.read(buffer);

            ras.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);

            // ...header verifying ... atom header
            int headerAtomCount = dis.readInt()^xorValue;

            int[] atomBufferLengths = new int[headerAtomCount];
            byte[][] atomBuffers = new byte[headerAtomCount][];

            for(int i=0;i<headerAtomCount;i++)
            {
                atomBufferLengths[i] = dis.readInt()^xorValue;
                atomBuffers[i] = new byte[atomBufferLengths[i]];
                dis.read(atomBuffers[i]);
            }

            int i=0;

            // A license made for another device code is rejected before any signature work.
            String imei = new String(atomBuffers[i]);
            if(imei.compareTo(m_strDevCode)!=0)
            {
                dis.close();
                bais.close();
                return false;
            }
            i++;

            String ALIAS = new String(atomBuffers[i]);
            i++;

            String SIGN_ALG = new String(atomBuffers[i]);
            i++;

            // The whole body is signed, including header atoms and both tables, so any change to
            // them fails verification.
            if(!verifyBlock(signValue, buffer, ALIAS+"",SIGN_ALG)) {
                return false;
            }

            for(;i<headerAtomCount;i++)
            {
                ByteArrayInputStream atomBais =
                        new ByteArrayInputStream(atomBuffers[i]);
                DataInputStream atomDis =  new DataInputStream(atomBais);
                // XOR with the int key and the byte cast keep only the low 8 bits. With key
                // 1234567 (0x12D687), the stored byte 0xFA reads as 250, and 250^key has low byte
                // 0x7D, which is 125, the time mark.
                byte version = (byte)(atomDis.read()^xorValue);

                // Inside typed atoms, apart from the time table's item count and fields, counts
                // and lengths are read plain, without the key.
                if(version == TIME_ATOM_MARK)
                {
                    int timeBufferLen = atomDis.available();
                    bytesTimeBuffer = new byte[timeBufferLen];
                    atomDis.read(bytesTimeBuffer, 0, timeBufferLen);
                }

                if(version == QR_AREA_MARK)
                {
                    bIsNewFileType = true;

                    // nProductOrder becomes the index of this product's ID in the atom's list, and
                    // the last match wins; with no match it keeps its previous value, -1 at first.
                    int productCnt = atomDis.readInt();
                    for(int productIter = 0; productIter < productCnt; productIter++)
                    {
                        int productId = atomDis.readInt();
                        if(productId == m_nProductID)
                            nProductOrder = productIter;
                    }

                    int qrBufferLen = atomDis.readInt();
                    bytesQRBuffer = new byte[qrBufferLen];
                    atomDis.read(bytesQRBuffer, 0, qrBufferLen);
                }
                atomDis.close();
                bais.close();
            }
            if(bIsNewFileType || bIgnoreProsecutorSign)
            {
                if(!bBuy && dis.available() > 0)
                {
                    int nItemCount = dis.readInt() ^ xorValue;
                    for (int index = 0; index < nItemCount; index++)
                    {
                        int nSavedID = dis.readInt() ^ xorValue;
                        int nItemSize = dis.readInt() ^ xorValue;
                        if (nID == nSavedID)
                        {
                            // A purchase entry counts only with a size above 0 and below 2^30.
                            if (nItemSize > 0 && nItemSize < 1024 * 1024 * 1024)
                            {
                                bBuy = checkQRBuffer();
                                if (bBuy)
                                {
                                    strLicenseFileName = filePath;
                                    SharedPreferences settings = parentContext.getSharedPreferences(PREFS_NAME, 0);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean(FIELD_NAME, true);
                                    editor.commit();
                                    break;
                                }
                            }
                        }
                    }
                }

                if(!bBuy && bytesTimeBuffer != null)
                {
                    ByteArrayInputStream timeBais = new ByteArrayInputStream(bytesTimeBuffer);
                    DataInputStream timeDis = new DataInputStream(timeBais);
                    int timeItemCnt = timeDis.readInt() ^ xorValue;
                    for (int index = 0; index < timeItemCnt; index++)
                    {
                        int nSavedID = timeDis.readInt() ^ xorValue;
                        // The int key is widened to long before the XOR, so a negative key also
                        // flips the high 32 bits.
                        long startMilis = timeDis.readLong() ^ xorValue;
                        long endMilis = timeDis.readLong() ^ xorValue;

                        Date startD = new Date(startMilis);
                        Date endD = new Date(endMilis);

                        if (nID == nSavedID)
                        {
                            // Uses the device clock, with start and end excluded.
                            if (checkDateBetween(startD, endD))
                            {
                                bBuy = checkQRBuffer();
                                if (bBuy)
                                {
                                    strLicenseFileName = filePath;
                                    SharedPreferences settings = parentContext.getSharedPreferences(PREFS_NAME, 0);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean(FIELD_NAME, true);
                                    editor.commit();
                                    break;
                                }
                            }
                        }
                    }
                    timeDis.close();
                    timeBais.close();
                }
            }
            dis.close();
            bais.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        nEndTime = System.currentTimeMillis();

        return bBuy;
    }

    /**
     * Decodes the QR area entry for nProductOrder and requires its device code to start with this
     * device's code and its product ID to match. A toTime other than -1 marks a time-limited
     * license whose range must contain now. m_productInfo stays set even when this returns false.
     */
    private boolean checkQRBuffer()
    {
        if(bIgnoreProsecutorSign) {
            return true;
        }

        if (nProductOrder == -1)
            return false;

        m_productInfo = processForQrArea(bytesQRBuffer, nProductOrder);
        if (m_productInfo == null ||
                !m_productInfo.m_strDeviceCode.startsWith(m_strDevCode) ||
                m_productInfo.m_nProductID != m_nProductID)
        {
            return false;
        }

        if(m_productInfo.m_nToTime!=-1)
        {// time-limited license
            bTimingProduct = true;
            Date startD = new Date(m_productInfo.m_nFromTime);
            Date endD = new Date(m_productInfo.m_nToTime);
            if (!checkDateBetween(startD, endD))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Filled by checkIndividualFile and not reset between files, so each keeps what the last atom
     * of its kind set.
     */
    byte[] bytesTimeBuffer = null;
    byte[] bytesQRBuffer = null;
    int nProductOrder = -1;

    /**
     * Finds the certificate entry whose name equals the alias atom. If its data holds several
     * certificates, only the last one parsed is used. The body is then checked with the algorithm
     * named in the file. A missing alias or any exception gives false.
     */
    private boolean verifyBlock(byte[] sign_buf, byte[] data_buf, String certFile, String signAlg)
    {
        int certFileNum=0;
        for(certFileNum=0;certFileNum<arrCertInfo.size();certFileNum++)
            if(arrCertInfo.get(certFileNum).fileName.compareTo(certFile)==0)
                break;

        if(certFileNum==arrCertInfo.size())
            return false;

        try
        {
            ByteArrayInputStream bis;
            bis = new ByteArrayInputStream(arrCertInfo.get(certFileNum).data);
            CertificateFactory cf = CertificateFactory.getInstance("");
            Certificate cert = null;

            while(bis.available() > 0)
            {
                cert = cf.generateCertificate(bis);
            }
            bis.close();


            Signature signatureVerifier = Signature.getInstance(signAlg);
            signatureVerifier.initVerify(cert);
            signatureVerifier.update(data_buf);

            return signatureVerifier.verify(sign_buf);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Tries each recorded path and stops at the first that verifies; HashMap order is unspecified,
     * so which file sets strLicenseFileName and m_productInfo depends on hash order.
     */
    private boolean checkProductInfo() {
        if(licenseFileList.size() <= 0)
            return false;

        Collection<String> listFiles =  licenseFileList.values();
        Vector<File> arrCheckedFiles = new Vector<File>();
        for(String filePath: listFiles)
        {
            if(checkIndividualFile(m_nProductID, filePath))
                return true;
        }

        return false;
    }

    /**
     * Flag 8192 is GET_UNINSTALLED_PACKAGES. Packages that are absent throw and are skipped, and
     * so are those with a lower version. The first package at or above VERSION_NAME decides the
     * result.
     */
    private boolean checkPackageInstalled() {
        for(int i=0;i<PACKAGE_NAME_ARRAY.length;i++)
        {
            PackageInfo info = null;
            try
            {
                info = parentContext.getPackageManager().getPackageInfo(PACKAGE_NAME_ARRAY[i], 8192);
                if(info!=null && Float.parseFloat(info.versionName)>=VERSION_NAME)
                {
                    if(info.packageName.equalsIgnoreCase(PACKAGE_NAME_ARRAY[i]) &&
                            Float.parseFloat(info.versionName)>=VERSION_NAME)
                        return true;
                    else
                        return false;
                }
            }
            catch(Exception ex)
            {
            }
        }
        return false;
    }

    /**
     * Reads year, month and day from characters 0-4, 5-7 and from 8 of a yyyy-MM-dd text. It
     * builds a local Date at 23:59:59 of that day, so expiry starts only after that day ends. Any
     * exception counts as expired.
     */
    private boolean checkDateExpired()
    {
        try
        {
            Date curDate = new Date(TimeChangeDetector.getRealTime(parentContext));
            int expireYear = Integer.parseInt("".substring(0, 4)) - 1900;
            int expireMonth = Integer.parseInt("".substring(5, 7)) - 1;
            int expireDay = Integer.parseInt("".substring(8));

            Date expireDate = new Date(expireYear, expireMonth, expireDay, 23, 59, 59);
            if(curDate.after(expireDate))
                return true;
        }
        catch(Exception ex)
        {
            return true;
        }
        return false;
    }

    /**
     * Uses the device clock through Calendar, unlike checkDateExpired. Both ends are excluded, and
     * an exception counts as within range.
     */
    private boolean checkDateBetween(Date startD, Date endD)
    {
        try
        {
            Date curDate = Calendar.getInstance().getTime();
            if(curDate.after(startD) && curDate.before(endD))
                return true;
        }
        catch(Exception ex)
        {
            return true;
        }
        return false;
    }

    private CaptureActivity captureActivity = null;
    /**
     * When false, the scan-offer dialog is skipped, but the exit dialog for other result codes
     * still shows.
     */
    public static boolean bShowAlertDialog = true;
    /**
     * Static and shared by all instances; the last check run decides what showLicenseAlert and
     * callers see.
     */
    public static int nResultCode = 0;
    public static String strLicenseFileName = "";
    private ProductInfo m_productInfo = null;
    private boolean m_bIsInited = false;
    String strAlertMessage = "";
    /**
     * Runs on the UI thread. Empty file, no purchase, or a timed product's expiry get a dialog
     * offering a QR scan; every other code goes to showExitDialog.
     */
    public void showLicenseAlert()
    {
        final byte[] className = {};
        final byte[] methodName = {};

        Runnable action = new Runnable()
        {
            public void run() {
                if(nResultCode==ERROR_EMPTY_FILE ||
                        nResultCode==ERROR_NO_PURCHASE ||
                        (bTimingProduct && nResultCode==ERROR_DATE_EXPIRED))
                {
                    if(!bShowAlertDialog){
                        return;
                    }
                    // Created only so its class can be named in the scan intent below.
                    captureActivity = new CaptureActivity();
                    AlertDialog ad = new AlertDialog.Builder(parentContext, AlertDialog.THEME_HOLO_DARK)
                            .setTitle(strAlertMessage)
                            .setMessage(parentContext.getString(ResourceHelper.getStringId("alert_qrscan")))
                            .setCancelable(false)
                            .setNegativeButton(parentContext.getString(ResourceHelper.getStringId("action_yes")), new DialogInterface.OnClickListener()
                            {
                                // The negative button, labelled with action_yes, starts the scan
                                // with capture type 85, the demo flag and the device code.
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    Intent intent = new Intent(parentContext, captureActivity.getClass());
                                    intent.putExtra("capture_type", 85);
                                    intent.putExtra("isDemo", bDemoProductLicense);
                                    intent.putExtra("device_code", m_strDevCode);

                                    parentContext.startActivity(intent);
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(parentContext.getString(ResourceHelper.getStringId("action_no")), new DialogInterface.OnClickListener()
                            {
                                // The positive button, labelled with action_no, finishes the
                                // activity. It then reflectively calls a static one-int method
                                // with 0 on the class named by the byte arrays, and falls back to
                                // System.exit(0) if that call fails.
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (bDemoProductLicense)
                                        dialog.cancel();
                                    else
                                    {
                                        Activity ac = (Activity)parentContext;
                                        ac.finish();
                                        try
                                        {
                                            Class.forName(new String(className)).getMethod(new String(methodName), int.class).invoke(null, 0);
                                        }
                                        catch (Exception e)
                                        {
                                            System.exit(0);
                                        }
                                    }
                                }
                            }).create();
                    ad.show();
                }
                else
                {
                    showExitDialog();
                }
            }
        };
        ((Activity)parentContext).runOnUiThread(action);
    }

    /**
     * Shows a non-cancelable dialog whose only button closes the app the same way as the scan
     * dialog's exit button. If the dialog cannot be built, the exit runs at once.
     */
    private void showExitDialog()
    {
        final byte[] className = {};
        final byte[] methodName = {};

        if(nResultCode == ERROR_EMPTY_FILE)
            return;

        try {
            Dialog dlg = new AlertDialog.Builder(parentContext, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(new String(new byte[]{}, "UTF-8"))
                    .setMessage(strAlertMessage)
                    .setCancelable(false)
                    .setPositiveButton(new String(new byte[]{}, "UTF-8"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Activity ac = (Activity) parentContext;
                            ac.finish();
                            try {
                                Class.forName(new String(className)).getMethod(new String(methodName), int.class).invoke(null, 0);
                            } catch (Exception e) {
                                System.exit(0);
                            }
                        }
                    })
                    .create();
            dlg.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
                Class.forName(new String(className)).getMethod(new String(methodName), int.class).invoke(null, 0);
            } catch (Exception e) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
    }

    /**
     * The buffer holds short blockCnt, short blockSize, then blockCnt six-byte entries (short
     * page, int offset), then short-length QR records. The decoded block must be exactly as long
     * as its prefix says. Any failure prints and returns null.
     */
    private ProductInfo processForQrArea(byte[] buffer, int productOrder)
    {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bis);

            int blockCnt = dis.readShort();
            int blockSize = dis.readShort();

            // Entry index is productOrder / blockSize: with blockSize 10 and productOrder 23,
            // entry 2 is read, 12 bytes after the 4-byte head.
            int skipBytes = productOrder / blockSize * 6;

            dis.skipBytes(skipBytes);
            int nPage = dis.readShort();
            int nOffset = dis.readInt();

            dis.close();
            bis.close();

            bis = new ByteArrayInputStream(buffer);
            dis = new DataInputStream(bis);
            // Offsets count from the end of the table: with 5 entries and offset 40, the record
            // starts at 4+30+40 = 74.
            long nSkip2 = 4 + blockCnt * 6 + nOffset;
            dis.skip(nSkip2);

            int qrDataLen = dis.readShort();
            byte[] qrData = new byte[qrDataLen];
            dis.read(qrData, 0, qrDataLen);

            bis.close();
            dis.close();

            String publicKey1 = "";
            String publicKey2 = "";

            CpoEcc.init(null);
            CpoQR qr =  new CpoQR(DataUtils.byteArrayToHexStr(qrData));
            String keyId = qr.getKeyId();

            // QR codes whose key id is not "50" are rejected before decoding.
            if(!keyId.equals("50")){
                throw new Exception("Not Northwind QR Image!");
            }

            byte[] qrDataBloc = qr.getDataBlock();
            byte[] dec = DataCoder.verifyDecode(qrDataBloc, "", publicKey1, publicKey2, null);
            ByteArrayInputStream decodedBis = new ByteArrayInputStream(dec);
            DataInputStream decodedDis = new DataInputStream(decodedBis);

            int bufferLen = decodedDis.readShort();
            if(bufferLen!=decodedDis.available())
                throw new Exception("Not Northwind QR Image!");

            ProductInfo info = new ProductInfo();
            //deviceCode
            int deviceCodeLen = decodedDis.readShort();
            byte[] deviceCodeBytes = new byte[deviceCodeLen];
            decodedDis.read(deviceCodeBytes, 0, deviceCodeLen);
            info.m_strDeviceCode = new String(deviceCodeBytes, "utf8");

            info.m_nFromTime = decodedDis.readLong();
            //prosecutorId
            info.m_nBusinesID = decodedDis.readShort();
            //productId and toTime pairs
            while(decodedDis.available()>0)
            {
                info.m_nProductID = decodedDis.readInt();
                info.m_nToTime = decodedDis.readLong();
                if(info.m_nProductID == m_nProductID)
                    break;
            }

            decodedDis.close();
            decodedBis.close();

            if(info.m_nProductID !=  m_nProductID) {
                throw new Exception("Product not found!");
            }

            // Returns a copy of the raw QR record so callers cannot alter the parsed buffer.
            info.m_bytesQRCode = new byte[qrData.length];
            System.arraycopy(qrData, 0, info.m_bytesQRCode, 0, qrData.length);
            return info;
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }
        return null;
    }

    /**
     * Passes getQRBytes' result, possibly null, to ActivityQRGen as the "buffer" extra; if
     * building or starting the intent throws, a long toast is shown instead.
     */
    public void showProsecutorQR(Context ctx, int nType, int nID)
    {
        try
        {
            Intent intent = new Intent(ctx, ActivityQRGen.class);
            intent.putExtra("buffer", getQRBytes(nType, nID));
            ctx.startActivity(intent);
        }
        catch(Exception ex)
        {
            Toast.makeText(ctx,
                    "\uc81c\ud488\uc778\uc99d\uc5d0 \ub300\ud55c 2\ucc28\uc6d0\uc2dd\ubcc4\ubd80\ud638\ub97c \ud604\uc2dc\ud560\uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
