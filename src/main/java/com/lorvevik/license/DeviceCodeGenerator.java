/*
 * Derives a short numeric device code by hashing device-specific text with JCrc32. getDeviceCode
 * first runs setCurrentTime, which looks for a saved file under a fixed directory or else builds a
 * 14-character timestamp, and then replaces m_savedTime with the telephony device ID or, failing
 * that, ANDROID_ID. generateAndroidCode then runs CRCs over the first four characters of that
 * value, a fixed ID string and the whole value, giving an eight-digit code. m_savedTime is shared
 * between these steps, so setCurrentTime must run before a generator, and getSavedTime returns
 * whatever the last call left there.
 */
package com.lorvevik.license;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

/**
 * Android device's instance id generating class
 */
public class DeviceCodeGenerator {
    /**
     * Used for the telephony, files-dir and content-resolver lookups; a null context makes
     * getDeviceCode throw from getFilesDir, which is outside any try.
     */
    private Context context;
    private int nType = 0;

    /**
     * Written by setCurrentTime and read by both generators; it starts empty.
     */
    private String m_savedTime = "";

    public DeviceCodeGenerator(Context c) {
        context = c;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            // Sorts the telephony device ID: 15 characters that are not all '0' give type 1,
            // fifteen zeros or any other length give type 2, and null or any exception, such as a
            // SecurityException when phone-state permission is missing, gives type 3.
            if(deviceId != null) {
                if (deviceId.length() == 15) {
                    int cnt = 0;
                    // For "000000000000000" cnt reaches 15, giving type 2; a single non-zero digit
                    // keeps cnt below 15, giving type 1.
                    for(int i=0; i<15; i++) {
                        if(deviceId.charAt(i) == '0')
                            cnt++;
                    }
                    if(cnt < 15)
                        nType = 1;
                    else
                        nType = 2;
                } else {
                    nType = 2;
                }
            } else {
                nType = 3;
            }
        } catch (Exception e) {
            nType = 3;
            e.printStackTrace();
        }

        nType = 3;
    }

    /**
     * m_savedTime 를 설정한 다음 Android 형식의 기기코드를 생성
     */
    public String getDeviceCode() {
        String ret="";

        // This must come first because generateAndroidCode reads m_savedTime; skipping it would
        // hash the value left by an earlier call, or the Build fallback on a first call.
        setCurrentTime();

        ret = generateAndroidCode();
        // An empty result also clears the saved value, so getSavedTime then returns "" as well.
        if(ret == "") {
            m_savedTime = "";
        }
        return ret;
    }

    /**
     * Returns what the last getDeviceCode call stored, or "" before any call or after an empty
     * code.
     */
    public String getSavedTime() {
        return m_savedTime;
    }

    /**
     * 파일에 기록된 시간 또는 현재 시간을 읽은 다음, 최종적으로 기기 id (없으면 ANDROID_ID) 를 m_savedTime 에 설정
     */
    private void setCurrentTime() {
        m_savedTime = "";

        // Only the existence of this files-dir subdirectory gates the search; the entries that are
        // actually listed and opened live under getRootDirPath.
        File filesDir = new File(context.getFilesDir().getAbsolutePath() + XorStrings.getFilesSubdirName());
        boolean isFirst = true;

        if (filesDir.exists()) {
            String[] fileList = null;

            File fd = new File(XorStrings.getRootDirPath());
            fileList = fd.list();

            // File.list returns null when the path is not a readable directory, so that case skips
            // the loop just like an empty listing.
            if (fileList != null && fileList.length > 0) {
                for (int i=0; i<fileList.length; i++) {
                    // Each entry name is placed between the root path and the fixed suffix; the
                    // first such file that exists and reads without an exception wins because of
                    // the break below.
                    File ldFile = new File(XorStrings.getRootDirPath() + "/" + fileList[i] + XorStrings.getSavedTimeFileSuffix());
                    if (ldFile.exists()) {                            // file exist
                        try {
                            FileInputStream in = new FileInputStream(ldFile);
                            byte[] endStr = new byte[128];
                            byte[] date = new byte[14];
                            // A 128-byte block is read first, so the 14-byte block read next
                            // starts at offset 128.
                            in.read(endStr);

                            String strEndStr = new String(endStr);

                            in.read(date);
                            for (int j=0; j<date.length; j++) {
                                // XOR with -1 is a bitwise NOT, so each stored byte is the
                                // complement of a character: a stored -50 becomes 49, which is the
                                // digit '1'.
                                date[j] = (byte) (date[j] ^ (-1));
                            }

                            String strDate = new String(date);

                            in.close();

                            m_savedTime = strDate;
                            isFirst = false;
                            break;
                        } catch (Exception e) {
                            // A failed read resets the value and the loop moves on to the next
                            // entry; isFirst stays true, so the current time is used if no entry
                            // succeeds.
                            m_savedTime = "";
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if (isFirst) {
            try {
                Calendar cal = Calendar.getInstance();
                // A four-digit year plus five two-digit fields is exactly 14 characters, so the
                // padding loop below adds zeros only when the year has fewer digits.
                m_savedTime = Integer.toString(cal.get(Calendar.YEAR)) +
                        String.format("%02d", cal.get(Calendar.MONTH)) +
                        String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) +
                        String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) +
                        String.format("%02d", cal.get(Calendar.MINUTE)) +
                        String.format("%02d", cal.get(Calendar.SECOND));
                for (int i=m_savedTime.length(); i< 14; i++) {
                    m_savedTime += "0";
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_savedTime = "";
            }
        }

        // Whatever the steps above produced is replaced at the end: m_savedTime finally holds the
        // ID chosen here.
        String strDeviceId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            strDeviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An ID that is null, shorter than 15 characters or fifteen zeros is replaced by
        // ANDROID_ID; strDeviceId stays "" if getDeviceId threw, which also triggers this
        // fallback.
        if (strDeviceId == null || strDeviceId.length() < 15 || strDeviceId.equals("000000000000000")) {
            try {
                ContentResolver resolver = context.getContentResolver();
                strDeviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        m_savedTime = strDeviceId;
    }

    /**
     * phone device 의 id 번호를 생성
     */
    private String generatePhoneCode() {
        // Needs a device ID of at least 15 characters and an m_savedTime of at least 14; shorter
        // values or a missing telephony service throw inside the try, and "" is returned.
        String ret = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String tSim = telephonyManager.getDeviceId().substring(1, 15);
            // tSimA takes ID characters 1 to 7 and saved-value characters 7 to 13; tSimB takes ID
            // characters 8 to 14 and saved-value characters 0 to 6, so each half mixes both
            // sources.
            String tSimA = tSim.substring(0, 7) + m_savedTime.substring(7, 14);
            String tSimB = tSim.substring(7, 14) + m_savedTime.substring(0, 7);

            JCrc32 jCrc = new JCrc32();
            jCrc.init();
            long crc = 0x0;
            crc = jCrc.computeCrc(tSimA.getBytes(), tSimA.length(), crc);

            // Masking to the low 28 bits keeps the int non-negative before it is formatted.
            String strCodePartA = String.format(XorStrings.getCrcPartFormat(), (int) (crc & 0x0fffffffL));

            crc = jCrc.computeCrc(tSimB.getBytes(), tSimB.length(), crc);

            String strCodePartB = String.format(XorStrings.getCrcPartFormat(), (int) (crc & 0x0fffffffL));

            String strCodePart = strCodePartA + strCodePartB;

            crc = jCrc.computeCrc(strCodePart.getBytes(), strCodePart.length(), crc);

            // computeCrc returns a complemented value; complementing it again gives a number below
            // 2^25, because JCrc32's table entries stay in that range, so the remainder is never
            // negative.
            crc = crc ^ 0xffffffffffffffffL;
            long crcValue = crc % 100000000;

            String strCode = String.format(XorStrings.getNumberFormat(), crcValue);
            ret = strCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * android device 의 id 번호 생성
     */
    private String generateAndroidCode() {
        String ret = "";
        String tSim = "";
        String tSimA = "";

        tSim = m_savedTime;
        // A null or empty saved value falls back to the build ID followed by the build time
        // written in decimal.
        if (tSim == null || tSim.length() <= 0) {
            tSim = Build.ID + Build.TIME;
        }

        tSimA = XorStrings.getIdPrefix() + XorStrings.getIdSuffix();

        // This is outside the try, so a tSim shorter than 4 characters throws
        // StringIndexOutOfBoundsException to the caller instead of returning "".
        String strPrePart = tSim.substring(0, 4);

        try {

            JCrc32 jCrc = new JCrc32();
            jCrc.init();
            long crc = 0x0;
            crc = jCrc.computeCrc(strPrePart.getBytes(), strPrePart.length(), crc);

            crc = crc ^ 0xffffffffffffffffL;
            // The double complement leaves a non-negative value, so crc % 100 lies in 0..99 and
            // "%02d" always gives two digits; for example, 7 becomes "07".
            long crcValue = crc % 100;

            strPrePart = String.format("%02d", crcValue);

            crc = jCrc.computeCrc(tSimA.getBytes(), tSimA.length(), crc);

            // The CRC is masked to 28 bits so the int passed to the fetched format pattern is
            // non-negative.
            String strCodePartA = String.format(XorStrings.getCrcPartFormat(), (int) (crc & 0x0fffffffL));

            crc = jCrc.computeCrc(tSim.getBytes(), tSim.length(), crc);

            String strCodePartB = String.format(XorStrings.getCrcPartFormat(), (int) (crc & 0x0fffffffL));

            String strCodePart = strCodePartA + strCodePartB;

            crc = jCrc.computeCrc(strCodePart.getBytes(), strCodePart.length(), crc);

            crc = crc ^ 0xffffffffffffffffL;
            // The value is non-negative here as well, so 0..999999 is padded to six digits, and a
            // successful code has eight: a prefix of 07 with 4321 gives "07004321".
            crcValue = crc % 1000000;

            String strCode = String.format("%06d", crcValue);
            ret = strPrePart + strCode;
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
    }
}
