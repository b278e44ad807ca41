/*
 * Fixed directory paths, all placed under one folder named on external storage and kept as static
 * strings. Because they are built when the class is first loaded, a later change to the storage
 * location is not picked up.
 */
package org.test.flashtest.pref;

import android.os.Environment;

public class StoragePaths {

    /**
     * Environment returns a File, and string concatenation uses its toString path. Every constant
     * below builds on this prefix.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory() + "/Zipper";
    public static final String tempDir = rootDir + "/Temp";
    public static final String httpServerDir = rootDir + "/Temp/HttpServer";
    /**
     * Names starting with a dot are hidden in usual file listings, which suits cache-like working
     * folders.
     */
    public static final String comicDir = rootDir + "/Temp/.comic";
    public static final String dropboxDir = rootDir + "/Temp/.dropbox";
    public static final String onedriveDir = rootDir + "/Temp/.onedrive";
    public static final String rootExplorerDir = rootDir + "/Temp/.rootexplr";
    public static final String rootWorkDir = rootDir + "/RootWork";
    public static final String driveDir = rootDir + "/Temp/.drive";
    public static final String lanDir = rootDir + "/Temp/.lan";

    public static final String fingerPaintDir = rootDir + "/FingerPaint";
    /**
     * Nested under fingerPaintDir rather than rootDir, so moving that folder moves both
     * subfolders.
     */
    public static final String fingerPaintWorkDir = fingerPaintDir + "/Work";
    public static final String fingerPaintBackDir = fingerPaintDir + "/Back";

    public static final String memoWidgetDir = rootDir + "/MemoWidget";

    public static final String webRootDir = rootDir + "/WebRoot";
    /**
     * The upload folder sits inside the web root folder.
     */
    public static final String plUploadDir = webRootDir + "/plupload";

    public static final String svgDir = rootDir + "/Svg";
    public static final String svgDrawableDir = svgDir + "/drawable";

    public static final String checkDir = rootDir + "/.Check";

    public static final String freeImageDir = rootDir + "/FreeImage";
}
