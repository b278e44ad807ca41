/*
 * Gathers a snapshot of device facts (build data, screen, network, hardware features, locales,
 * CPU, storage and memory) into a Bundle of display strings, and also holds the static helpers
 * that find, cache and classify storage volumes. collectDeviceInfo is the main entry point. It
 * calls collectCpu and collectNetwork, the Configuration and feature helpers, and the StatFs and
 * /proc readers, and each result goes through addValue into one shared Bundle that callers read
 * with getBundle. The static side keeps a volume list cached in this class and fills the storage
 * lists in AppSettings. getStoragePaths merges three sources of mount paths and is used by both
 * the instance and the static code.
 */
package org.test.flashtest.systeminfo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.sellatec.app.CpuInfoReader;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.AndroidVersions;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

/**
 * Instance methods fill one Bundle per object, so collectMemInfo and collectDeviceInfo can add to
 * the same snapshot until clearInfo empties it. The static storage helpers share class-level
 * caches and the AppSettings lists, not the instance state.
 */
public class DeviceInfo {
    /**
     * Tag passed to ErrorLogger when feature listing or meminfo parsing fails.
     */
    private final String logTag = "DeviceInfoInstrument";

    /**
     * Localized placeholder stored in place of any value that could not be read, resolved once in
     * the constructor.
     */
    public String noInfoText = null;
    /**
     * Key-to-string store that every addValue and addFloat call writes into and that getBundle
     * hands out as is.
     */
    private Bundle bundle = null;
    private Context context = null;

    /**
     * The context must be non-null, because the constructor resolves the no-info text through it
     * right away and every collector later asks it for system services and resources.
     */
    public DeviceInfo(Context context) {
        bundle = new Bundle();
        this.context = context;
        noInfoText = this.context.getString(R.string.no_info);
    }

    /**
    * 기기 정보를 얻음
    */
    @SuppressWarnings("deprecation")
    public void collectDeviceInfo() {
        // CPU keys are written first, and collectCpu may overwrite its own CPU entry with a
        // chip-name line when the primary parse yields neither model nor frequency.
        collectCpu(context);

        addValue(BUILD_ID, Build.ID);//빌드 아이디
        addValue(BUILD_NAME, Build.PRODUCT);//product name
        addValue(BUILD_DEVICE, Build.DEVICE);//device name
        addValue(BUILD_BOARD, Build.BOARD);//board name
        addValue(BUILD_MANUFACTURER, Build.MANUFACTURER);//manufacture name
        addValue(BUILD_BRAND, Build.BRAND);//brand name
        addValue(BUILD_MODEL, Build.MODEL);//model name
        addValue(BUILD_TYPE, Build.TYPE);//type name
        addValue(BUILD_FINGERPRINT, Build.FINGERPRINT);//fingerprint
        addValue(BUILD_VERSION, android.os.Build.VERSION.RELEASE);//Release Version
        String runtime = "";
        // Joins the codename text from AndroidVersions with "Dalvik" or "ART" from runtimeName,
        // and the trim removes the outer spaces left when either part is blank.
        runtime = AndroidVersions.withCodename(android.os.Build.VERSION.SDK_INT, android.os.Build.VERSION.RELEASE) + " " + runtimeName();
        runtime = runtime.trim();
        addValue(ANDROID_PLATFORM_VERSION, runtime);//Android platform version
        // Fills the metrics from the default display of the window service, and these same values
        // feed the pixel, density, dpi and bucket entries below.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        addValue(SCREEN, metrics.widthPixels + " x " + metrics.heightPixels);//Screen
        addValue(SCREEN_WIDTH, metrics.widthPixels + " (pixel)");//스크린 가로 해상도
        addValue(SCREEN_HEIGHT, metrics.heightPixels + " (pixel)");//스크린 세로 해상도
        // Density and dpi are stored as floats, not strings, so readers of the Bundle must use
        // getFloat for these three keys.
        addFloat(SCREEN_DENSITY, metrics.density);
        addFloat(XDPI, metrics.xdpi);
        addFloat(YDPI, metrics.ydpi);
        addValue(SCREEN_DENSITY_BUCKET, densityBucket(metrics));
        addValue(SCREEN_SIZE, screenSizeName());
        // Stores the carrier name the telephony service reports, and then collectNetwork adds the
        // connection-type, roaming, Wi-Fi and address keys.
        TelephonyManager telephonyManager=((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        addValue(Network, telephonyManager.getNetworkOperatorName());
        collectNetwork(context);

        addValue(FEATURES_DETAILS, collectFeatureDetails());
        addValue(OPENGL_VERSION, openGlEsVersionName());
        // Each of these Configuration helpers returns null for a value it does not list, and then
        // the key is left out of the Bundle instead of being stored as null.
        String info = touchscreenType();
        if (info != null) {
            addValue(TOUCH, info);
        }
        info = navigationType();
        if (info != null) {
            addValue(NAVIGATION, info);
        }
        info = keyboardType();
        if (info != null) {
            addValue(KEYPAD, info);
        }
        addValue(LOCALES, collectLocales());

        //sd카드 용량 구하기
        String stotalSpace = noInfoText;
        // The byte helpers return -1 when the volume is not mounted or StatFs fails, and that
        // sentinel keeps the placeholder text in place of a formatted size.
        long totalSpace = externalTotalBytes();
        if (totalSpace != -1l) {
            stotalSpace = Formatter.formatFileSize(context, totalSpace);
        }

        String savailSpace = noInfoText;
        long availSpace = externalFreeBytes();
        if (availSpace != -1l) {
            savailSpace = Formatter.formatFileSize(context, availSpace);
        }

        String sUsedInfo = noInfoText;
        // Usage is used over total, truncated to an int. For example, 32 GB total with 8 GB free
        // gives 24 GB used, and (24/32)*100 gives "75%". When free space is zero or either read
        // failed, the entry stays as the no-info text.
        if (totalSpace > 0 && availSpace > 0) {
            long usedSpace = totalSpace - availSpace;
            String susedSpace = Formatter.formatFileSize(context, usedSpace);
            int usage = (int) (((double) usedSpace / totalSpace) * 100);
            // The format pattern is built by adding the localized "used" word after the
            // placeholders, so that word is part of the pattern itself.
            sUsedInfo = String.format("(%s/%s) %d%% " + context.getString(R.string.used), susedSpace, stotalSpace, usage);
        }
        addValue(SD_CARD, sUsedInfo);


        //SD카드2 용량 구하기
        try {
            // getStoragePaths leaves out the primary external directory and returns its paths in
            // sorted string order, so element 0 is the first secondary mount path in that order,
            // not necessarily the card the user thinks of as second.
            Vector<String> mountpoints = getStoragePaths();
            if (mountpoints.size() > 0) {
                File extSDCard = new File(mountpoints.get(0));
                totalSpace = totalBytes(extSDCard);
                availSpace = freeBytes(extSDCard);
                // Both SD-card-2 keys are added only when this check passes. When there is no
                // secondary path or its stats cannot be read, the keys are missing from the
                // Bundle, not set to the no-info text.
                if (totalSpace > 0 && availSpace > 0) {
                    stotalSpace = Formatter.formatFileSize(context, totalSpace);
                    savailSpace = Formatter.formatFileSize(context, availSpace);
                    long usedSpace = totalSpace - availSpace;
                    String susedSpace = Formatter.formatFileSize(context, usedSpace);
                    int usage = (int) (((double) usedSpace / totalSpace) * 100);
                    sUsedInfo = String.format("(%s/%s) %d%% " + context.getString(R.string.used), susedSpace, stotalSpace, usage);

                    addValue(SD_CARD2, sUsedInfo);
                    addValue(SD_CARD2_PATH, extSDCard.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        //내부메모리 용량 구하기
        String internalTotalSpace = noInfoText;
        // Measures the partition under Environment.getDataDirectory, and the -1 checks and
        // percentage math below work the same way as for the SD card.
        long internalTotalBytes = dataTotalBytes();
        if (internalTotalBytes != -1) {
            internalTotalSpace = Formatter.formatFileSize(context, internalTotalBytes);
        }

        String internalavailSpace = noInfoText;
        long internalAvailSpace = dataFreeBytes();
        if (internalAvailSpace != -1) {
            internalavailSpace = Formatter.formatFileSize(context, internalAvailSpace);
        }

        String internalUsedInfo = noInfoText;
        if (internalTotalBytes > 0 && internalAvailSpace > 0) {
            long usedSpace = internalTotalBytes - internalAvailSpace;
            String susedSpace = Formatter.formatFileSize(context, usedSpace);
            int usage = (int) (((double) usedSpace / internalTotalBytes) * 100);
            internalUsedInfo = String.format("(%s/%s) %d%% " + context.getString(R.string.used), susedSpace, internalTotalSpace, usage);
        }
        addValue(INTERNAL_MEM, internalUsedInfo);

        //RAM 메모리 용량
        long totalRAMSize = totalMemory();
        long availRAMSize = availableMemory();

        String ramMemoryInfo = noInfoText;
        // Only a positive total is checked. The used figure is total minus the ActivityManager's
        // available bytes, formatted and divided the same way as the disk figures.
        if (totalRAMSize > 0) {
            long usedSpace = totalRAMSize - availRAMSize;
            String susedSpace = Formatter.formatFileSize(context, usedSpace);
            String savailRAMSize = Formatter.formatFileSize(context, totalRAMSize);
            int usage = (int) (((double) usedSpace / totalRAMSize) * 100);
            ramMemoryInfo = String.format("(%s/%s) %d%% " + context.getString(R.string.used), susedSpace, savailRAMSize, usage);
        }
        addValue(RAM_MEM, ramMemoryInfo);

        //A2SD용량 구하기
        String a2sdInfo = noInfoText;
        // CpuInfoReader returns a two-element array {total, free} in bytes, and any other shape
        // (null or a different length) leaves the A2SD entry as the no-info text.
        long a2sdMemory[] = CpuInfoReader.getA2sdSize(context);
        if (a2sdMemory != null && a2sdMemory.length == 2) {
            long total = a2sdMemory[0];
            long free = a2sdMemory[1];
            long usedSpace = total - free;
            String susedSpace = Formatter.formatFileSize(context, usedSpace);
            String savailRAMSize = Formatter.formatFileSize(context, total);
            a2sdInfo = String.format("(%s/%s) %d%% " + context.getString(R.string.used), susedSpace, savailRAMSize, (int) ((usedSpace / (double) total) * 100));
        }
        addValue(A2SD, a2sdInfo);

        //시스템메모리 용량 구하기
        String systemInfo = noInfoText;
        // Same {total, free} convention and formatting as the A2SD block, applied to the system
        // partition.
        long systemMemory[] = CpuInfoReader.getSystemSize(context);
        if (systemMemory != null && systemMemory.length == 2) {
            long total = systemMemory[0];
            long free = systemMemory[1];
            long usedSpace = total - free;
            String susedSpace = Formatter.formatFileSize(context, usedSpace);
            String savailRAMSize = Formatter.formatFileSize(context, total);
            systemInfo = String.format("(%s/%s) %d%% " + context.getString(R.string.used), susedSpace, savailRAMSize, (int) ((usedSpace / (double) total) * 100));
        }
        addValue(SYSTEM, systemInfo);

        //시스템 캐시메모리 용량 구하기
        String systemCacheInfo = noInfoText;
        // Same {total, free} convention and formatting, applied to the cache partition.
        long systemCacheMemory[] = CpuInfoReader.getCacheSize(context);
        if (systemCacheMemory != null && systemCacheMemory.length == 2) {
            long total = systemCacheMemory[0];
            long free = systemCacheMemory[1];
            long usedSpace = total - free;
            String susedSpace = Formatter.formatFileSize(context, usedSpace);
            String savailRAMSize = Formatter.formatFileSize(context, total);
            systemCacheInfo = String.format("(%s/%s) %d%% " + context.getString(R.string.used), susedSpace, savailRAMSize, (int) ((usedSpace / (double) total) * 100));
        }
        addValue(SYSTEM_CACHE, systemCacheInfo);

        // The sensor list is replaced on every collection, and getSensors returns whatever the
        // latest call produced.
        if (sensors != null) sensors.clear();
        sensors = CpuInfoReader.getSensorList(context);
        // -1 tells getSensorInfo that the list was null or empty, and otherwise the real sensor
        // count is passed.
        int sensorCount = -1;
        if (sensors != null && sensors.size() > 0) {
            sensorCount = sensors.size();
        }
        String sensoerInfo = CpuInfoReader.getSensorInfo(context, sensorCount);

        addValue(SENSOR, sensoerInfo);
    }

    /**
     * Public so callers can put extra string entries into the same snapshot. Any earlier value
     * under the same key is replaced.
     */
    public void addValue(String key, String value) {
        bundle.putString(key, value);
    }

    /**
     * Float entries are read back with Bundle.getFloat, not getString.
     */
    private void addFloat(String key, float value) {
        bundle.putFloat(key, value);
    }

    /**
     * Masks screenLayout down to its size bits and maps the known constants to names. Any other
     * value is shown in hex; for example, SCREENLAYOUT_SIZE_XLARGE (4) falls to the default and
     * gives "0x4".
     */
    private String screenSizeName() {
        final Configuration config = context.getResources().getConfiguration();
        final int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String result = String.format("0x%x", screenSize);
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                result = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                result = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                result = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                result = "undefined";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Maps the four classic density constants to their resource qualifiers and returns any other
     * dpi as its number. For example, a 480 dpi screen gives "480", not a bucket name.
     */
    private String densityBucket(DisplayMetrics metrics) {
        int dpi = metrics.densityDpi;
        String name;
        switch (dpi) {
            case DisplayMetrics.DENSITY_LOW: name = "ldpi"; break;
            case DisplayMetrics.DENSITY_MEDIUM: name = "mdpi"; break;
            case DisplayMetrics.DENSITY_HIGH: name = "hdpi"; break;
            case DisplayMetrics.DENSITY_XHIGH: name = "xhdpi"; break;
            default: name = "" + dpi;
        }
        return name;
    }

    /**
     * Builds one "name=true|false" line per FEATURE_ constant found on PackageManager, then adds
     * "name=true" for every available feature the device reports that is not one of those
     * constants. Any exception, including the RuntimeException that systemFeatureNames throws, is
     * logged, and the text built up to that point is returned.
     */
    private String collectFeatureDetails() {
        StringBuilder result = new StringBuilder();
        try {
            Set<String> found = new HashSet<String>();
            PackageManager pm = context.getPackageManager();
            for (String name : systemFeatureNames()) {
                // Every constant name is recorded whether or not the device has it, so the second
                // pass adds only features that have no constant on this platform level.
                found.add(name);
                appendFeature(result, name, "", pm.hasSystemFeature(name));
            }
            FeatureInfo[] features = pm.getSystemAvailableFeatures();
            if (features != null) {
                for (FeatureInfo feature: features) {
                    // Entries with a null name are skipped here because they carry the OpenGL ES
                    // version, not a named feature (openGlEsVersionName uses them).
                    if (feature.name == null) continue;
                    if (!found.contains(feature.name)) {
                        appendFeature(result, feature.name, "", true);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(logTag, "Error getting features: " + e.getMessage(), e);
        }
        return result.toString();
    }
    /**
     * Writes exactly one newline-terminated line. The msg argument does not reach the output.
     */
    private void appendFeature(StringBuilder sb, String name, String msg, boolean on) {
        sb.append(name).append('=').append(on).append('\n');
    }

    /**
     * Uses reflection over the public PackageManager fields, so the list follows whatever FEATURE_
     * constants the running platform exposes. An IllegalAccessException is wrapped in a
     * RuntimeException, which collectFeatureDetails catches.
     */
    private List<String> systemFeatureNames() {
        try {
            List<String> features = new ArrayList<String>();
            Field[] flds = PackageManager.class.getFields();
            for (Field fld : flds) {
                if (!fld.getName().startsWith("FEATURE_")) continue;
                // Passing null to Field.get works only because these constants are static.
                features.add((String) fld.get(null)); // static field so no arg
            }
            return features;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the version string of the first available feature whose name is null, which is how
     * PackageManager reports the OpenGL ES version. The fixed English message is returned when
     * there is no such entry.
     */
    private String openGlEsVersionName() {
        PackageManager pm = context.getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        if (features != null && features.length > 0) {
            for (FeatureInfo feature : features) {
                if (feature.name == null) { return feature.getGlEsVersion(); }
            }
        }
        return "No feature for Open GL ES version.";
    }

    /**
     * Returns one of four names for Configuration.touchscreen, or null for any other value.
     */
    public String touchscreenType() {
        final Configuration config = context.getResources().getConfiguration();

        String ret = null;
        if(config.touchscreen == Configuration.TOUCHSCREEN_UNDEFINED) {
            ret = "undefined";
        } else if(config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
            ret = "notouch";
        } else if(config.touchscreen == Configuration.TOUCHSCREEN_STYLUS) {
            ret = "stylus";
        } else if(config.touchscreen == Configuration.TOUCHSCREEN_FINGER) {
            ret = "finger";
        }

        return ret;
    }

    /**
     * Returns one of five names for Configuration.navigation, or null for any other value.
     */
    public String navigationType() {
        String ret = null;
        final Configuration config = context.getResources().getConfiguration();

        if(config.navigation == Configuration.NAVIGATION_UNDEFINED) {
            ret = "undefined";
        } else if(config.navigation == Configuration.NAVIGATION_NONAV) {
            ret = "nonav";
        } else if(config.navigation == Configuration.NAVIGATION_DPAD) {
            ret = "dpad";
        } else if(config.navigation == Configuration.NAVIGATION_TRACKBALL) {
            ret = "trackball";
        } else if(config.navigation == Configuration.NAVIGATION_WHEEL) {
            ret = "wheel";
        }
        return ret;
    }

    /**
     * Returns one of four names for Configuration.keyboard, or null for any other value.
     */
    public String keyboardType() {
        String ret = null;
        final Configuration config = context.getResources().getConfiguration();

        if(config.keyboard == Configuration.KEYBOARD_UNDEFINED) {
            ret = "undefined";
        } else if(config.keyboard == Configuration.KEYBOARD_NOKEYS) {
            ret = "nokeys";
        } else if(config.keyboard == Configuration.KEYBOARD_QWERTY) {
            ret = "qwerty";
        } else if(config.keyboard == Configuration.KEYBOARD_12KEY) {
            ret = "12key";
        }
        return ret;
    }

    //locale정보 수집
    public String collectLocales() {
        // The asset manager may list an empty string among its locales, and it is written as
        // "en_US" here. For example, {"", "ko_KR"} becomes "en_US;ko_KR;", and each entry ends
        // with a semicolon.
        String[] locales = context.getAssets().getLocales();
        StringBuilder result = new StringBuilder();
        for (String locale: locales) {
            if(locale.length() == 0)
                result.append(new Locale("en", "US").toString());
            else
                result.append(locale);
            result.append(";");
        }
        return result.toString();
    }

    /**
     * Returns the live Bundle, not a copy, so later collect calls or clearInfo change what callers
     * already hold.
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Set only by collectDeviceInfo, so it is null until the first collection.
     */
    private List<Sensor> sensors;
    public List<Sensor> getSensors() {
        return sensors;
    }

    /**
     * Empties the shared Bundle, so a fresh snapshot can be built with the same object.
     */
    public void clearInfo() {
        bundle.clear();
    }

    //==============================================================================================
    //용량 구하기 공통 메소드
    public static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts. Read-only or shared states count as not mounted,
        // and the byte helpers then return -1.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Size in bytes of the data partition, as block size times block count. For example, 4096-byte
     * blocks × 3,000,000 blocks = 12,288,000,000 bytes. Returns -1 if StatFs or anything else
     * throws.
     */
    public static long dataTotalBytes() {
        try {
            // Get root the private data partition
            File path = Environment.getDataDirectory();
            StatFs fstats = new StatFs(path.getPath());

            long blockSize = -1L;
            long totalBlocks = -1L;
            // API 18 and above use the long getters. If the method is still missing at run time,
            // the NoSuchMethodError is logged and control falls through to the older int getters
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    blockSize = fstats.getBlockSizeLong();
                    totalBlocks = fstats.getBlockCountLong();
                    return blockSize * totalBlocks;
                } catch (java.lang.NoSuchMethodError err) {
                    ErrorLogger.log(err);
                }
            }
            // The int getters are widened into long variables before multiplying, so the product
            // itself is computed in long arithmetic.
            blockSize = fstats.getBlockSize();
            totalBlocks = fstats.getBlockCount();
            return blockSize * totalBlocks;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return -1L;
        }
    }

    /**
     * Total bytes of the primary external storage directory, with the same long-then-int getter
     * fallback as dataTotalBytes. Returns -1 when the storage is not mounted or StatFs throws.
     */
    public static long externalTotalBytes() {
        long totalSize = -1L;
        try {
            if (isExternalStorageMounted()) {
                // Get the SD card directory
                File sdcardDir = Environment.getExternalStorageDirectory();
                StatFs sdstats = new StatFs(sdcardDir.getPath());
                long blockSize = -1L;
                long blockCount = -1L;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        blockSize = sdstats.getBlockSizeLong();
                        blockCount = sdstats.getBlockCountLong();
                        totalSize = blockSize * blockCount;
                        return totalSize;
                    } catch (java.lang.NoSuchMethodError err) {
                        ErrorLogger.log(err);
                    }
                }

                blockSize = sdstats.getBlockSize();
                blockCount = sdstats.getBlockCount();
                totalSize = blockSize * blockCount;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            totalSize = -1L;
        }
        return totalSize;
    }

    /**
     * Total bytes of the file system holding dir. The mounted check looks at primary external
     * storage, not at dir, so the result is -1 whenever the primary volume is not mounted,
     * whatever dir is.
     */
    public static long totalBytes(File dir) {
        long totalSize = -1L;
        try {
            if (isExternalStorageMounted()) {
                StatFs sdstats = new StatFs(dir.getPath());
                long blockSize = -1L;
                long blockCount = -1L;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        blockSize = sdstats.getBlockSizeLong();
                        blockCount = sdstats.getBlockCountLong();
                        totalSize = blockSize * blockCount;
                        return totalSize;
                    } catch (java.lang.NoSuchMethodError err) {
                        ErrorLogger.log(err);
                    }
                }

                blockSize = sdstats.getBlockSize();
                blockCount = sdstats.getBlockCount();
                totalSize = blockSize * blockCount;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            totalSize = -1L;
        }
        return totalSize;
    }

    /**
     * Free bytes available to apps on the data partition, as block size times available blocks
     * (not free blocks), with the same getter fallback. Returns -1 on any exception.
     */
    public static long dataFreeBytes() {
        try {
            // Get root the private data partition
            File path = Environment.getDataDirectory();
            StatFs fstats = new StatFs(path.getPath());
            long blockSize = -1L;
            long availableBlocks = -1L;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    // Get block size and availabke blocks
                    blockSize = fstats.getBlockSizeLong();
                    availableBlocks = fstats.getAvailableBlocksLong();
                    // Now calculate the free bytes
                    return blockSize * availableBlocks;
                } catch (java.lang.NoSuchMethodError err) {
                    ErrorLogger.log(err);
                }
            }

            // Get block size and availabke blocks
            blockSize = fstats.getBlockSize();
            availableBlocks = fstats.getAvailableBlocks();
            // Now calculate the free bytes
            return blockSize * availableBlocks;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return -1L;
        }
    }

    /**
     * Available bytes on the primary external directory, or -1 when it is not mounted or the read
     * throws.
     */
    public static long externalFreeBytes() {
        long availSize = -1L;
        try {
            if (isExternalStorageMounted()) {
                // Get the SD card directory
                File sdcardDir = Environment.getExternalStorageDirectory();
                StatFs sdstats = new StatFs(sdcardDir.getPath());
                long blockSize = -1L;
                long availableBlocks = -1L;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        // Get block size and availabke blocks
                        blockSize = sdstats.getBlockSizeLong();
                        availableBlocks = sdstats.getAvailableBlocksLong();
                        // Now calculate the free bytes
                        availSize = blockSize * availableBlocks;
                        return availSize;
                    } catch (java.lang.NoSuchMethodError err) {
                        ErrorLogger.log(err);
                    }
                }

                // Get block size and availabke blocks
                blockSize = sdstats.getBlockSize();
                availableBlocks = sdstats.getAvailableBlocks();
                // Now calculate the free bytes
                availSize = blockSize * availableBlocks;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            availSize = -1L;
        }
        return availSize;
    }

    /**
     * Available bytes on the file system holding dir. Like totalBytes, it checks that the primary
     * external volume is mounted and returns -1 otherwise.
     */
    public static long freeBytes(File dir) {
        long availSize = -1L;
        try {
            if (isExternalStorageMounted()) {
                StatFs sdstats = new StatFs(dir.getPath());
                long blockSize = -1L;
                long availableBlocks = -1L;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        // Get block size and availabke blocks
                        blockSize = sdstats.getBlockSizeLong();
                        availableBlocks = sdstats.getAvailableBlocksLong();
                        // Now calculate the free bytes
                        availSize = blockSize * availableBlocks;
                        return availSize;
                    } catch (java.lang.NoSuchMethodError err) {
                        ErrorLogger.log(err);
                    }
                }

                // Get block size and availabke blocks
                blockSize = sdstats.getBlockSize();
                availableBlocks = sdstats.getAvailableBlocks();
                // Now calculate the free bytes
                availSize = blockSize * availableBlocks;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            availSize = -1L;
        }
        return availSize;
    }

    /**
     * Reads only the first line of /proc/meminfo and takes its last number as kilobytes. For
     * example, "MemTotal:  1843492 kB" is cut at " kB", split on single spaces, and the last token
     * 1843492 × 1024 gives 1,887,735,808 bytes. Any failure is logged and 1000 is returned.
     */
    public synchronized long totalMemory() {
        long totalSize = 1000L;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            load = load.split(" kB")[0];
            String[] toks = load.split(" ");
            totalSize = Integer.parseInt(toks[toks.length - 1]) * 1024L;
            reader.close();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Throwable ex) {
            ErrorLogger.log(ex);
        }

        return totalSize;
    }

    /**
     * Bytes the ActivityManager reports as available right now. It is used as the free figure for
     * RAM in collectDeviceInfo and for FREE in collectMemInfo.
     */
    public synchronized long availableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        return mi.availMem;
    }

    /**
     * These instance constants serve as the Bundle keys. The collectors write them through
     * addValue or addFloat, and callers of getBundle look values up by the same strings, so
     * renaming one changes the key.
     */
    public final String BUILD_ID = "Build ID"; //빌드 아이디
    public final String BUILD_NAME = "Build name"; //product name
    public final String BUILD_DEVICE = "Build device"; //device name
    public final String BUILD_BOARD = "Build board"; //board name
    public final String BUILD_MANUFACTURER = "Build manufacturer"; //manufacture name
    public final String BUILD_BRAND = "Build brand"; //brand name
    public final String BUILD_MODEL = "Build model";//model name
    public final String BUILD_TYPE = "Build type";//type name
    public final String BUILD_FINGERPRINT = "Build fingerprint";//fingerprint
    public final String CPU_ABI = "CPU abi";//cpu abi
    public final String CPU_ABI2 = "CPU abi2";//cpu abi2
    public final String BUILD_VERSION = "Build version"; //Release Version
    public final String ANDROID_PLATFORM_VERSION = "Android platform version";//Android platform version
    public final String SCREEN = "Screen";//Screen
    public final String SCREEN_WIDTH = "Screen width";//스크린 가로 해상도
    public final String SCREEN_HEIGHT = "Screen height";//스크린 세로 해상도
    public final String SCREEN_DENSITY = "Screen density";//density
    public final String XDPI = "Xdpi";//xdpi
    public final String YDPI = "Ydpi";//ydpi
    public final String SCREEN_DENSITY_BUCKET = "Screen density bucket";
    public final String SCREEN_SIZE = "Screen size";

    public final String PHONE_NUM = "phoneNumber";
    public final String IMSI = "imsi";
    public final String IMEI = "imei";

    public final String LOCALES = "locales";
    public final String Network = "Network";

    public final String OPENGL_VERSION = "OpenGLES version";
    public final String KEYPAD = "keypad";
    public final String NAVIGATION = "Navigation";
    public final String TOUCH = "Touch";
    public final String FEATURES = "Features";
    public final String FEATURES_DETAILS = "Features details";

    public final String A2SD = "A2SD storage";
    public final String SYSTEM = "System storage";
    public final String SYSTEM_CACHE = "System cache";
    public final String TOTAL = "Total";
    public final String FREE = "Free";
    public final String IDLE = "Idle";
    public final String THRESHOLD = "Threshold";
    public final String BUFFERS = "Buffers";
    public final String CACHED = "Cached";
    public final String SWAP_TOTAL = "Swap Total";
    public final String SWAP_FREE = "Swap Free";
    public final String SD_CARD = "sd card";
    public final String SD_CARD2 = "sd card2";
    public final String SD_CARD2_PATH = "sd card2 path";
    public final String INTERNAL_MEM = "internal memory";

    public final String CAMERA_PREVIEW_SIZE = "camera preview size";
    public final String CAMERA_PICTURE_SIZE = "camera picture size";

    public final String NETWORK_TYPE = "Network type";
    public final String NETWORK_ADDRESS = "Network address";
    public final String EXTRASINFO = "Extra Info";
    public final String ROAMINGSTATE = "Roaming State";
    public final String WIFI_STATE = "Wifi State";

    public final String CPU = "CPU";

    public final String PROCESSES = "processes";
    public final String RAM_MEM = "RAM memory";

    public final String SENSOR = "Sensor";
    public final String SENSOR_DETAIL= "Sensor Details";

    // CPU variable
    public final String CPU_MODEL = "Model";
    public final String CPU_CURRENT_FREQ = "Current Frequency";
    public final String CPU_FREQ_RANGE = "CPU Frequency Range";
    public final String CPU_SCALING_RANGE = "Scaling Range";
    public final String CPU_SCALING_GOV = "Scaling Governor";

    /**
     * Class-wide cache of volume roots, filled by scanVolumes and read through getStorageVolumes.
     */
    private static ArrayList<String> volumes = new ArrayList<String>();
    /**
     * Read-only view of volumes handed to callers. Because it is a view, it shows later clears and
     * additions to the backing list.
     */
    private static List<String> unmodifiableVolumes = new ArrayList<String>();
    /**
     * @param flush True to flush previous values
     * @return A list of available external storage volumes
     */
    public static synchronized List<String> getStorageVolumes(boolean flush) {
        if (flush) {
            volumes.clear();
        }
        if (volumes.size() == 0) {
            scanVolumes();
            unmodifiableVolumes = Collections.unmodifiableList(volumes);
        }
        return unmodifiableVolumes;
    }

    /**
     * Scans all external storage volumes
     */
    @SuppressLint("InlinedApi")
    public static ArrayList<String> scanVolumes() {
        String mountedDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ArrayList<String> listStorage = new ArrayList<String>();
        listStorage.add(mountedDir);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // getExternalFilesDirs is looked up and invoked through reflection on the
                    // application instance. A null type argument asks for the base files directory
                    // on each volume.
                    Method methodExternalFilesDirs = Context.class.getMethod("getExternalFilesDirs", String.class);
                    File[] dirs = (File[]) methodExternalFilesDirs.invoke(ImageViewerApp.instance, (String) null);
                    if (dirs != null && dirs.length > 0) {
                        String subPaths = "/Android/data/" + AppSettings.lastPath;
                        for (int i = 0; i < dirs.length; i++) {
                            if (dirs[i] != null) {
                                String mountPath = dirs[i].getAbsolutePath();
                                if (!TextUtils.isEmpty(mountPath)) {
                                    // Cuts each directory at "/Android/data/" plus
                                    // AppSettings.lastPath to get the volume root. For example,
                                    // with lastPath "p", "/storage/ABCD-1234/Android/data/p/files"
                                    // gives "/storage/ABCD-1234". The check pos > 0 skips paths
                                    // where that text is missing.
                                    int pos = mountPath.indexOf(subPaths);
                                    if (pos > 0) {
                                        mountPath = mountPath.substring(0, pos);
                                        if (!mountPath.equals(mountedDir)) {
                                            listStorage.add(mountPath);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        // The volumes are appended to the cache, not replacing it, so only getStorageVolumes'
        // clear-before-scan keeps the cache from growing on repeated calls.
        volumes.addAll(listStorage);
        return listStorage;
    }

    /**
     * Empties both AppSettings storage lists, so that refreshVolumeCache sees them as empty and
     * rebuilds them from scratch.
     */
    public static void resetCaches() {
        AppSettings.selectedFiles.clear();
        AppSettings.storageRoots.clear();
        refreshVolumeCache();
    }

    /**
     * Rebuilds AppSettings.selectedFiles and storageRoots only when either is empty. The finally
     * block runs even if scanning throws, and it makes sure the primary volume path is in
     * storageRoots.
     */
    public static void refreshVolumeCache() {
        String mountedPath = StorageVolumes.getPrimaryVolumePath(ImageViewerApp.instance);
        try {
            // 전체 용량 체크 목록 갱신
            if (AppSettings.selectedFiles.size() <= 0 || AppSettings.storageRoots.size() <= 0) {
                StorageVolumes sv = new StorageVolumes();
                sv.scanStorage();
                // fillVolumeList changes selectedFiles only when it is empty, so a non-empty
                // selectedFiles is kept as it is while the roots are rebuilt.
                fillVolumeList();
                // USB mount points are added only when storageRoots is still empty. Each one is
                // skipped if FileUtils2 finds the same path already in storageRoots or
                // selectedFiles.
                if (AppSettings.storageRoots.size() == 0) {
                    String[] mountPoints = sv.getUsbMountPoints();
                    if (mountPoints != null) {
                        for (int i = 0; i < mountPoints.length; i++) {
                            File dir = new File(mountPoints[i]);
                            boolean found = false;
                            for (File r : AppSettings.storageRoots) {
                                if (FileUtils2.isSamePath(dir, r)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                for (File r : AppSettings.selectedFiles) {
                                    if (FileUtils2.isSamePath(dir, r)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    AppSettings.storageRoots.add(dir);
                                }
                            }
                        }
                    }
                }
                sv.clearLists();
            }
        } finally {
            // 내부 저장소를 감지를 못한 경우 기본 설정 디렉토리로 라도 포함하자
            if (StringUtils.isNotEmpty(mountedPath)) {
                File mountedDir = new File(mountedPath);
                if (AppSettings.storageRoots.size() > 0) {
                    for (int j = 0; j < AppSettings.storageRoots.size(); j++) {
                        if (FileUtils2.isSamePath(mountedDir, AppSettings.storageRoots.get(j))) {
                            return;
                        }
                    }
                }
                AppSettings.storageRoots.add(mountedDir);
            }
        }
    }

    /**
     * Only fills an empty selectedFiles: first the primary external directory, if it exists as a
     * directory, then every secondary path getStoragePaths finds. getStoragePaths leaves out the
     * primary root, so that root is not added twice.
     */
    public static void fillVolumeList() {
        if (AppSettings.selectedFiles.size() == 0) {
            File rootDir = Environment.getExternalStorageDirectory();
            if (rootDir.isDirectory() && rootDir.exists()) {
                AppSettings.selectedFiles.add(rootDir);
            }
            Vector<String> stores = getStoragePaths();
            for (int i = 0; i < stores.size(); i++) {
                AppSettings.selectedFiles.add(new File(stores.get(i)));
            }
        }
    }


    @SuppressWarnings("unused")
    public static Vector<String> getStoragePaths() {
        Vector<String> stores = new Vector<String>();
        TreeSet<String> tmpSet = new TreeSet<String>();


        // 기본 정규 마운트 폴더를 가져옴
        Set<String> finlPaths  = new TreeSet<String>();
        //Storage 구분 허수 경로 리스트
        Set<String> tempFsPaths = new HashSet<String>();
        // Known prefixes of removable-card mount points. A /proc/mounts path is considered only if
        // its lowercased form starts with one of these.
        String mounts[] = {
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_sd",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
        };
        try {
            BufferedReader bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufReader.readLine()) != null) {
                // Each /proc/mounts line has the fields device, mount point, file system type,
                // options and so on, split on runs of spaces. For example, "/dev/block/x
                // /storage/sdcard1 vfat rw 0 0" gives path "/storage/sdcard1" and type "vfat".
                String[] fields = line.split(" +");
                if (fields.length >= 3) {
                    String path = fields[1];
                    String fs_type = fields[2];
                    if (path != null && path.length() > 0) {
                        String pathTemp = path.trim().toLowerCase();
                        for (int i = 0; i < mounts.length; i++) {
                            if (pathTemp.startsWith(mounts[i])) {
                                // tmpfs mounts under these prefixes go into a separate set, and
                                // only mounts of other types go into the candidate set.
                                if (fs_type.equals("tmpfs")) {
                                    tempFsPaths.add(path); // Add to 허수 경로 set
                                } else {
                                    finlPaths.add(path);
                                }
                            }
                        }
                    }
                }
            }
            bufReader.close();

            // Candidates are kept only if the path exists now. When the removable sdcard1 path
            // resolves to the same place as /storage/sdcard1, the shorter name is kept, so the set
            // holds one spelling.
            for(String temp : finlPaths){
                if(new File(temp).exists()){
                    if (temp.equals("/storage/removable/sdcard1") && samePath(temp, "/storage/sdcard1")){
                        temp = "/storage/sdcard1";
                    }
                    tmpSet.add(temp);

                }
            }
        } catch (Exception e) {
            ErrorLogger.log("diskusage", "Failed to get mount points", e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Method methodExternalFilesDirs = Context.class.getMethod("getExternalFilesDirs", String.class);
                    File[] dirs = (File[])methodExternalFilesDirs.invoke(ImageViewerApp.instance, (String)null);
                    if (dirs != null && dirs.length > 0) {
                        String subPaths = "/Android/data/" + AppSettings.lastPath;
                        for (int i = 0; i < dirs.length; i++) {
                            if (dirs[i] != null) {
                                String mountPath = dirs[i].getAbsolutePath();
                                if (!TextUtils.isEmpty(mountPath)) {
                                    int pos = mountPath.indexOf(subPaths);
                                    // Same root extraction as in scanVolumes, but the primary root
                                    // is not excluded here. The final isSameFile pass removes it.
                                    if (pos > 0) {
                                        mountPath = mountPath.substring(0, pos);
                                        tmpSet.add(mountPath);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        try {
            // Also asks StorageVolumes for its mount points and releases its lists with clearLists
            // afterwards.
            StorageVolumes sv = new StorageVolumes();
            sv.scanStorage();
            String[] mountPoints = sv.getMountPoints();
            if (mountPoints != null) {
                for (int i = 0; i < mountPoints.length; i++) {
                    tmpSet.add(mountPoints[i]);
                }
            }
            sv.clearLists();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        //tmpSet 을돌면서 중복을제거함
        File externalRootFile = Environment.getExternalStorageDirectory();
        // The TreeSet removes exact duplicate strings and gives lexicographic order, and this loop
        // drops anything that is the same file as the primary external directory.
        for (String temp : tmpSet) {
            File realRootDir = new File(temp);
            if (!FileUtils2.isSameFile(externalRootFile, realRootDir)) {
                stores.add(temp);
            }
        }

        return stores;
    }

    /**
     * Returns true if the two strings match ignoring case, or if their canonical paths match
     * ignoring case. When canonicalization throws, it logs the error and compares the absolute
     * paths instead. Returns false otherwise.
     */
    private static boolean samePath(String path1, String path2) {
        File file1 = new File(path1);
        File file2 = new File(path2);
        try {
            if (path1.equalsIgnoreCase(path2)) {
                return true;
            }
            String canonicalPath1 = file1.getCanonicalPath();
            String canonicalPath2 = file2.getCanonicalPath();

            if (canonicalPath1.equalsIgnoreCase(canonicalPath2)) {
                return true;
            }

        } catch (Exception e2) {
            ErrorLogger.log(e2);
            try {
                String absolutePath1 = file1.getAbsolutePath();
                String absolutePath2 = file2.getAbsolutePath();

                if (absolutePath1.equalsIgnoreCase(absolutePath2)) {
                    return true;
                }
            } catch (Exception e3) {
                ErrorLogger.log(e3);
            }
        }
        return false;
    }

    /**
     * This is a plain string-prefix test against the primary external directory's absolute path,
     * so it does not resolve symlinks. It returns false for null.
     */
    public static boolean isOnExternalStorage(File path) {
        if (path == null) {
            return false;
        }
        return path.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Returns true only when at least two volumes are cached and path starts with one that is not
     * the primary directory. With one or no volumes, it is always false.
     */
    public static boolean isOnSecondaryStorage(File path) {
        List<String> volumes = getStorageVolumes(false);
        if (volumes != null && volumes.size() > 1) {
            for (String vol : volumes) {
                if (!samePath(vol, Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    if (path.getAbsolutePath().startsWith(vol)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Paths starting with "/sdcard" or "/mnt/sdcard" are never internal. Otherwise, when two or
     * more volumes are cached, the path is internal only if it starts with none of them, and the
     * primary one counts too. With fewer volumes, everything else is treated as internal. For
     * example, "/data/data/x" gives true.
     */
    public static boolean isInternalPath(String path) {
        if (path.startsWith("/sdcard") || path.startsWith("/mnt/sdcard")) {
            return false;
        }
        List<String> volumes = getStorageVolumes(false);
        if (volumes != null && volumes.size() > 1) {
            for (String vol : volumes) {
                if (path.startsWith(vol)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Returns the first cached volume, in scan order, that is not the primary directory, or an
     * empty string when there are fewer than two volumes or none differs.
     */
    public static String getSecondaryStoragePath() {
        List<String> volumes = getStorageVolumes(false);
        if (volumes != null && volumes.size() > 1) {
            for (String vol : volumes) {
                if (!samePath(vol, Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    return vol;
                }
            }
        }
        return "";
    }

    /**
     * Adds RAM detail keys by scanning /proc/meminfo for the first line starting with each of six
     * labels. It stops reading once all six are found. Each line's number is parsed by
     * CpuInfoReader, and the available memory and threshold figures come from ActivityManager.
     */
    public void collectMemInfo(Context context){
        List<Long>list = new ArrayList<Long>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/meminfo"))), 1024);
            String line;
            String tMemTotal = null;
            String tMemFree = null;
            String tBuffers = null;
            String tCached = null;
            String tSwapTotal = null;
            String tSwapFree = null;
            long MemTotal;
            long MemFree;
            long Buffers;
            long Cached;
            long SwapTotal;
            long SwapFree;

            for (; (line = reader.readLine()) != null;){
                // Each label is taken only once, so a later line with the same prefix cannot
                // overwrite the first match.
                if (tMemTotal == null && line.startsWith("MemTotal"))
                    tMemTotal = line;
                else if (tMemFree == null && line.startsWith("MemFree"))
                    tMemFree = line;
                else if (tBuffers == null && line.startsWith("Buffers"))
                    tBuffers = line;
                else if (tCached == null && line.startsWith("Cached"))
                    tCached = line;
                else if (tSwapTotal == null && line.startsWith("SwapTotal"))
                    tSwapTotal = line;
                else if (tSwapFree == null && line.startsWith("SwapFree"))
                    tSwapFree = line;
                // Ends the scan early once every label is found. A label that never appears stays
                // null, and its null line is passed to the parser.
                if (tMemTotal != null && tMemFree != null && tBuffers != null && tCached != null && tSwapTotal != null && tSwapFree != null)
                    break;
            }
            MemTotal = CpuInfoReader.parseMemInfoValue(tMemTotal);
            MemFree = CpuInfoReader.parseMemInfoValue(tMemFree);
            Buffers = CpuInfoReader.parseMemInfoValue(tBuffers);
            Cached = CpuInfoReader.parseMemInfoValue(tCached);
            SwapTotal = CpuInfoReader.parseMemInfoValue(tSwapTotal);
            SwapFree = CpuInfoReader.parseMemInfoValue(tSwapFree);

            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            // FREE is ActivityManager's available memory, while IDLE is the kernel's MemFree, so
            // the two values usually differ.
            addValue(TOTAL, formatSize(MemTotal, context));
            addValue(FREE, formatSize(memoryInfo.availMem,context));
            addValue(IDLE, formatSize(MemFree, context));
            addValue(THRESHOLD, formatSize(memoryInfo.threshold, context));
            addValue(BUFFERS,formatSize( Buffers, context));
            addValue(CACHED, formatSize(Cached, context));
            addValue(SWAP_TOTAL, formatSize(SwapTotal, context));
            addValue(SWAP_FREE, formatSize(SwapFree, context));

        } catch (Exception e) {
            ErrorLogger.log(logTag, e.getLocalizedMessage(), e);
        } finally{
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                ErrorLogger.log(logTag, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * -1 is shown as the localized no-info text, and any other value is formatted as a
     * human-readable size.
     */
    private String formatSize(long size, Context context) {
        if (size == -1L) {
            return context.getString(R.string.no_info);
        }
        return  Formatter.formatFileSize(context, size);
    }

    /**
     * Adds the network type, extra info, roaming, Wi-Fi details and network address keys. Only a
     * connected active network supplies type, subtype, extra info and roaming. Otherwise the type
     * stays the localized "unknown" text and roaming is false.
     */
    private void collectNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        String type = context.getString(R.string.unknown);
        String subType = null;
        String extraInfo = null;
        boolean isRoaming = false;
        String wifiStateText = null;
        if (info != null && info.isConnected()) {
            type = info.getTypeName();
            subType = info.getSubtypeName();
            extraInfo = info.getExtraInfo();
            isRoaming = info.isRoaming();
        }

        // The subtype is added in parentheses when present; for example, "MOBILE" with subtype
        // "LTE" gives "MOBILE (LTE)". The placeholder is used only when both are empty.
        if (TextUtils.isEmpty(type) && TextUtils.isEmpty(subType)) {
            type = noInfoText; //정보 없음
        } else {
            if (!TextUtils.isEmpty(subType)) {
                type += " (" + subType + ")";
            }
        }

        addValue(NETWORK_TYPE, type);

        if (TextUtils.isEmpty(extraInfo)) {
            extraInfo = noInfoText; //정보 없음
        }
        addValue(EXTRASINFO, extraInfo);

        int resId = isRoaming ? R.string.roaming : R.string.not_roaming;

        addValue(ROAMINGSTATE, context.getString(resId));

        // The Wi-Fi block runs only for a connected Wi-Fi network, so WIFI_STATE is missing from
        // the Bundle on mobile data or without a connection.
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            StringBuilder buf = new StringBuilder();
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo conn = wifiManager.getConnectionInfo();
            if (conn != null) {
                buf.append("SSID: ").append(conn.getSSID()).append('\n');
                buf.append("BSSID: ").append(conn.getBSSID()).append('\n');
                buf.append(context.getString(R.string.mac_addr)).append(": ").append(conn.getMacAddress()).append('\n');
                buf.append(context.getString(R.string.link_speed)).append(": ").append(conn.getLinkSpeed()).append("Mbps").append('\n');
                buf.append(context.getString(R.string.sig_strength)).append(": ").append(conn.getRssi()).append('\n');
            }

            // Each DHCP address is followed by ": a.b.c.d" and a newline through appendAddress.
            // The lease time is written in seconds and is the only line with no trailing newline.
            final DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (dhcp != null) {
                buf.append(context.getString(R.string.dhcp_srv));
                appendAddress(buf, dhcp.serverAddress);
                buf.append(context.getString(R.string.gateway));
                appendAddress(buf, dhcp.gateway);
                buf.append(context.getString(R.string.ip_addr));
                appendAddress(buf, dhcp.ipAddress);
                buf.append(context.getString(R.string.netmask));
                appendAddress(buf, dhcp.netmask);
                buf.append("DNS 1");
                appendAddress(buf, dhcp.dns1);
                buf.append("DNS 2");
                appendAddress(buf, dhcp.dns2);
                buf.append(context.getString(R.string.lease_duration)).append(": ");
                buf.append(dhcp.leaseDuration).append(' ').append(context.getString(R.string.seconds));
            }

            // When neither connection info nor DHCP info was available, the localized "unknown"
            // text is stored instead of an empty string.
            wifiStateText = (buf.length() == 0) ? context.getString(R.string.unknown) : buf.toString();
            addValue(WIFI_STATE, wifiStateText);
        }
        String networkAddress = CpuInfoReader.getNetworkAddress();
        if (TextUtils.isEmpty(networkAddress)) {
            networkAddress = noInfoText;
        }
        addValue(NETWORK_ADDRESS, networkAddress);
    }

    private void appendAddress(StringBuilder buf, int address) {
        buf.append(": ");
        buf.append(address & 0xff).append('.');
        buf.append((address >>>= 8) & 0xff).append('.');
        buf.append((address >>>= 8) & 0xff).append('.');
        buf.append((address >>>= 8) & 0xff).append('\n');
    }

    /**
     * Stores the CpuInfoReader summary under CPU and passes in a two-slot array whose slots are
     * then read as model and current frequency. Those two keys are added only when both slots are
     * non-empty. Frequency ranges and the governor come from cpu0's sysfs files.
     */
    public void collectCpu(Context context) {
        String[] valueText = new String[2];
        String info = CpuInfoReader.getCpuInfo(this.context, valueText);
        addValue(CPU, info);
        if (StringUtils.isNotEmpty(valueText[0]) && StringUtils.isNotEmpty(valueText[1])) {
            addValue(CPU_MODEL, valueText[0]);
            addValue(CPU_CURRENT_FREQ, valueText[1]);
        }

        //frequency
        int count = 0;
        if (StringUtils.isNotEmpty(valueText[0])) {
            count++;
        }
        if (StringUtils.isNotEmpty(valueText[1])) {
            count++;
        }

        //cpu min freq
        String text1 = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
        String info1 = CpuInfoReader.readSysValue(text1, true);

        //cpu max freq
        String text2 = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        String info2 = CpuInfoReader.readSysValue(text2, true);

        //scaling min
        String text3 = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";
        String info3 = CpuInfoReader.readSysValue(text3, true);

        //scaling max
        String text4 = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
        String info4 = CpuInfoReader.readSysValue(text4, true);

        //scaling governor
        String text5 = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
        String info5 = CpuInfoReader.readSysValue(text5, false);

        //cpu freq range
        if (info1 != null && info2 != null) {
            addValue(CPU_FREQ_RANGE, info1 + " - " + info2);
        }

        if (info3 != null && info4 != null) {
            addValue(CPU_SCALING_RANGE, info3 + " - " + info4);
        }

        if (info5 != null) {
            addValue(CPU_SCALING_GOV, info5);
        }

        if (count == 0) {
            //get cpu chip name
            String cpuName = CpuInfoReader.getCpuName();
            if (StringUtils.isNotEmpty(cpuName)) {
                if (info1 != null && info2 != null) {
                    addValue(CPU, cpuName + ", " + info1 + " - " + info2);
                } else {
                    addValue(CPU, cpuName);
                }
            }
        }
    }

    /**
     * Gets the runtime name from the system property "java.vm.version"
     * @return the runtime name: Dalvik if less than "2.0.0" else ART
     */
    private String runtimeName() {
        String version = "Dalvik";
        try {
            String vm = System.getProperty("java.vm.version");
            if (TextUtils.isEmpty(vm)) {
                vm = StringUtils.replaceAll(vm, ".", "");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < vm.length(); i++) {
                char ch = vm.charAt(i);
                if (ch >='0' && ch <= '9') {
                    sb.append(ch);
                }
            }
            int iver = Integer.parseInt(sb.toString());
            if (iver >= 200) {
                version = "ART";
            } else {
                version = "Dalvik";
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return version;
    }
}
