package org.sellatec.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

/**
 * Reads CPU, memory, partition, sensor and network details from /proc, /sys and the system
 * services, for the system information screen.
 */
public class CpuInfoReader {

    /**
     * [total, free] bytes of the A2SD partition (/sd-ext), or null when there is none.
     */
    public static long[] getA2sdSize(Context context) {
        return partitionSize(new File("/sd-ext"));
    }

    /**
     * [total, free] bytes of the system partition, or null when it can't be read.
     */
    public static long[] getSystemSize(Context context) {
        return partitionSize(Environment.getRootDirectory());
    }

    /**
     * [total, free] bytes of the cache partition, or null when it can't be read.
     */
    public static long[] getCacheSize(Context context) {
        return partitionSize(Environment.getDownloadCacheDirectory());
    }

    private static long[] partitionSize(File dir) {
        try {
            if (dir == null || !dir.isDirectory()) {
                return null;
            }
            StatFs stat = new StatFs(dir.getPath());
            long blockSize = stat.getBlockSizeLong();
            long total = blockSize * stat.getBlockCountLong();
            long free = blockSize * stat.getAvailableBlocksLong();
            if (total <= 0) {
                return null;
            }
            return new long[]{total, free};
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    public static List<Sensor> getSensorList(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return new ArrayList<Sensor>();
        }
        return new ArrayList<Sensor>(sensorManager.getSensorList(Sensor.TYPE_ALL));
    }

    /**
     * The sensor row: the number of sensors, or the no-info text when count is -1.
     */
    public static String getSensorInfo(Context context, int count) {
        if (count < 0) {
            return context.getString(R.string.no_info);
        }
        return String.valueOf(count);
    }

    /**
     * Bytes of a /proc/meminfo line such as "MemTotal:  1882280 kB", or -1 when the line is
     * missing or has no number.
     */
    public static long parseMemInfoValue(String line) {
        if (line == null) {
            return -1L;
        }
        String[] toks = line.trim().split("\\s+");
        for (int i = 1; i < toks.length; i++) {
            try {
                long value = Long.parseLong(toks[i]);
                if (i + 1 < toks.length && toks[i + 1].equalsIgnoreCase("kB")) {
                    value *= 1024L;
                }
                return value;
            } catch (NumberFormatException e) {
                // not the number yet
            }
        }
        return -1L;
    }

    /**
     * The IPv4 addresses of the interfaces that are up and not loopback, comma separated, or an
     * empty string.
     */
    public static String getNetworkAddress() {
        StringBuilder sb = new StringBuilder();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp() || intf.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return sb.toString();
    }

    /**
     * The CPU row: model, number of cores and current frequency of cpu0. valueText[0] receives the
     * model and valueText[1] the current frequency, each left null when unknown.
     */
    public static String getCpuInfo(Context context, String[] valueText) {
        String model = readCpuInfoField("model name");
        if (TextUtils.isEmpty(model)) {
            model = readCpuInfoField("Processor");
        }
        if (TextUtils.isEmpty(model)) {
            model = getCpuName();
        }
        String curFreq = readSysValue("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", true);
        if (valueText != null && valueText.length >= 2) {
            valueText[0] = TextUtils.isEmpty(model) ? null : model;
            valueText[1] = curFreq;
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(model)) {
            sb.append(model);
        }
        int cores = Runtime.getRuntime().availableProcessors();
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(cores).append(cores == 1 ? " core" : " cores");
        if (curFreq != null) {
            sb.append(", ").append(curFreq);
        }
        return sb.toString();
    }

    /**
     * The first line of a /sys value, or null when it can't be read. With freq set, the value is
     * taken as kHz and shown in MHz, e.g. "1200000" gives "1200 MHz".
     */
    public static String readSysValue(String path, boolean freq) {
        String line = readFirstLine(path);
        if (line == null) {
            return null;
        }
        line = line.trim();
        if (line.length() == 0) {
            return null;
        }
        if (freq) {
            try {
                return (Long.parseLong(line) / 1000L) + " MHz";
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return line;
    }

    /**
     * The chip name: the Hardware line of /proc/cpuinfo, else Build.HARDWARE.
     */
    public static String getCpuName() {
        String name = readCpuInfoField("Hardware");
        if (TextUtils.isEmpty(name)) {
            name = Build.HARDWARE;
        }
        return name;
    }

    /**
     * The current frequency of each CPU (cpu0, cpu1 ...), one entry per CPU; a CPU that is offline
     * or can't be read gives a blank entry.
     */
    public static ArrayList<String> readCurrentFrequencies(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        int count = Runtime.getRuntime().availableProcessors();
        for (int i = 0; ; i++) {
            File cpu = new File("/sys/devices/system/cpu/cpu" + i);
            if (!cpu.exists() && i >= count) {
                break;
            }
            String freq = readSysValue(cpu.getPath() + "/cpufreq/scaling_cur_freq", true);
            list.add(freq == null ? " " : freq);
        }
        return list;
    }

    private static String readCpuInfoField(String name) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equals(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            closeQuietly(reader);
        }
        return null;
    }

    private static String readFirstLine(String path) {
        BufferedReader reader = null;
        try {
            File file = new File(path);
            if (!file.canRead()) {
                return null;
            }
            reader = new BufferedReader(new FileReader(file));
            return reader.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    private static void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
