/*
 * Holds app-wide settings. One instance is created eagerly and reached through getInstance, while
 * static fields hold values shared across the app, such as selected files, storage roots and the
 * date format. The constructor fills device-dependent defaults. initDateFormat derives a date-time
 * pattern from the device's short date format, falling back to a fixed pattern, and stores the
 * result in the static dateFormat, which stays null until that first call. getDefaultPath uses the
 * only storage root, or otherwise the primary volume.
 */
package org.test.flashtest.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.systeminfo.StorageVolumes;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.text.LongText.ColorScheme;

public class AppSettings {
    public static String lastPath;
    public static boolean isSamsung;
    public static SimpleDateFormat dateFormat;
    /**
     * Created when the class loads, so the constructor sets the static isSamsung before any caller
     * reaches getInstance.
     */
    private static AppSettings instance = new AppSettings();
    public static boolean isActive = true;
    public boolean hasPermission;

    public boolean enabled = true;
    public boolean useNative;
    public int orientation;
    public String theme;
    /** The archive type a new archive gets ("zip", "7zip", "jar" ...). */
    public String customFont;
    public int textStyle = ColorScheme.Theme.Default.getValue();

    public int startPage;

    public int zoomLevel = 1;

    public int lastPosition = -1;
    /**
     * Static Vectors shared by every user of the class; each single call on them is synchronized,
     * but sequences of calls are not.
     */
    public static Vector<File> selectedFiles = new Vector<File>();
    public static Vector<File> storageRoots = new Vector<File>();

    public boolean animated;

    public boolean keepScreenOn;
    public boolean dialogs = true;
    public boolean confirmDelete;
    public boolean autoHide;
    public boolean swipeEnabled;

    public int scanMode;
    public boolean useCache;
    public String defaultPath;
    public String charset = "UTF-8";
    public boolean shortcuts = true;
    public int vibration;

    public boolean showFolders = true;
    public boolean showFiles = true;
    public boolean showHidden = false;

    public boolean showThumbnails = true;
    public boolean showPreview = true;
    public String sortMode = "NORMAL";
    public boolean sortAscending;
    public int maxItems;

    public boolean enableDebug = false;
    public String fontSizeText = "14";

    public int gridColumns;
    public boolean wrapText;
    public int iconSize;
    public int spacing;
    public int textSize;
    public int itemHeight;
    public int lineHeight;
    public int columnWidth;
    public int threadCount;
    public int threadCountValue;

    public int selection = -1;
    public boolean autoRefresh;
    public int overlayColor = -2130706433;
    public int dividerColor = -6765547;
    public int textTint = -5242822;
    public boolean showPreviewFlag;

    public int backgroundColor = Color.BLACK;
    public boolean scanning = true;
    public boolean copying = false;
    public boolean ready = false;
    public boolean paused = false;
    public int viewMode;

    /** What a copy does with a file that exists already: 0 skip, 1 overwrite, 2 rename. */
    public int uiTheme = 1;
    /** 0 shows whole file names, 1 cuts them to spacing characters. */
    public int fileNameDisplayType = 1;
    /** Whether password fields show their text. */
    public boolean korean = true;
    /** True in a debuggable build: extra logging of caught errors. */
    public boolean animate = false;

    public boolean locked = false;
    public boolean korean2 = false;

    public String versionName = "0.0";

    public boolean allowMove;

    public boolean tipsEnabled;

    public boolean muted;

    public static long lastScanTime = 0;
    public static long lastModified = 0;
    public int scrollPos = 0;
    public int clickCount = 0;
    public boolean verbose;
    public int accentColor = Color.parseColor("#009688");
    public int selectedIndex = -1;
    public int focusIndex = -1;
    public boolean useSystemFont = true;

    public static AtomicBoolean running = new AtomicBoolean(false);

    private AppSettings() {
        // isSamsung is only ever true from Lollipop on.
        isSamsung = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && Build.MANUFACTURER.toLowerCase().contains("samsung");
        hasPermission = true;
        allowMove = true;
        wrapText = false;
        threadCount = 1;
        tipsEnabled = true;
        verbose = false;

        // The default scan mode depends only on the API level, with KitKat as the cutoff.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            scanMode = 2;
        else
            scanMode = 1;

        muted = false;
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public void initDateFormat(Context context) {
        Configuration config_current = context.getResources().getConfiguration();
        String language = config_current.locale.getLanguage();
        // korean2 is true when the UI language is Korean; it only selects which fallback pattern
        // is used.
        if (language != null && language.equals(Locale.KOREAN.getLanguage())) {
            korean2 = true;
        } else {
            korean2 = false;
        }

        // build "<localized date> HH:mm", with single M/d widened to MM/dd
        String dateFormatPattern = "";
        try {
            StringBuilder sb = new StringBuilder();
            String localizedPattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();
            boolean foundYear = false;
            boolean foundMonth = false;
            boolean foundDay = false;
            boolean foundHour = false;
            boolean foundMinute = false;
            int monthCount = 0;
            int dateCount = 0;
            char prevC = 0;
            // Copies the localized pattern and doubles single M and d. Example "M/d/yy" becomes
            // "MM/dd/yy". A single letter at the very end is not doubled, because doubling happens
            // when the next character is read, e.g. "yy/M/d" gives "yy/MM/d".
            for (int i = 0; i < localizedPattern.length(); i++) {
                char c = localizedPattern.charAt(i);
                if (c == 'y') foundYear = true;
                else if (c == 'M') {
                    foundMonth = true;
                    monthCount++;
                } else if (c == 'd') {
                    foundDay = true;
                    dateCount++;
                } else if (c == 'H') foundHour = true;
                else if (c == 'm') foundMinute = true;

                // monthCount and dateCount count every M or d seen so far, so a run already two or
                // more long is left as it is.
                if (prevC == 'M' && c != 'M' && monthCount < 2)
                    sb.append('M');
                else if (prevC == 'd' && c != 'd' && dateCount < 2)
                    sb.append('d');
                sb.append(c);

                prevC = c;
            }

            // The derived pattern is used only when it has year, month and day letters and no hour
            // or minute letters. Otherwise, including localized patterns that use other letters,
            // the fallback applies.
            if (foundYear && foundMonth && foundDay && !foundHour && !foundMinute) {
                dateFormatPattern = sb.toString();
                // Example "yyyy. M. d." becomes "yyyy. MM. dd.", then "yyyy. MM. dd" without the
                // final dot, then "yyyy. MM. dd HH:mm".
                if (dateFormatPattern.endsWith("."))
                    dateFormatPattern = dateFormatPattern.substring(0, dateFormatPattern.length()-1);
                dateFormatPattern = dateFormatPattern.trim() + " HH:mm";
                // Building and using a formatter here makes an unusable pattern throw inside the
                // try, so it falls back instead of failing later.
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern);
                formatter.format(new Date());
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            dateFormatPattern = "";
        }

        if (TextUtils.isEmpty(dateFormatPattern)) {
            if (korean2) {
                dateFormatPattern = "yyyy/MM/dd HH:mm";
            } else {
                dateFormatPattern = "dd/MM/yy HH:mm";
            }
        }
        dateFormat = new SimpleDateFormat(dateFormatPattern);
    }

    /**
     * Exactly one storage root gives its path; zero or several roots, or an empty path, fall back
     * to the primary volume of the application instance.
     */
    public static String getDefaultPath() {
        String path = null;
        if(storageRoots.size() == 1) {
            path = storageRoots.get(0).getAbsolutePath();
        }

        return TextUtils.isEmpty(path) ? StorageVolumes.getPrimaryVolumePath(ImageViewerApp.instance) : path;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
