/*
 * Static file helpers for a file browser. They build names that don't collide with existing
 * entries, split names into base and extension, map extensions to numeric type codes, and fill the
 * display fields of local, SMB and transfer list items. The unique-name methods try one candidate
 * after another until File.exists is false; for a SafFile directory some of them also check
 * OtgFileUtils.exists. getFileTypeCodeByExtension is the single lookup behind the type-code and
 * fill methods, and its answer also depends on AppSettings.isActive and the two API-level flags.
 * Most failures are caught, passed to ErrorLogger.log, and replaced by a default value.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;

public class FileUtils2 {

    /**
     * Both flags are read once, when the class loads, and getFileTypeCodeByExtension then uses
     * them to decide whether heic, webm and webp get a type code.
     */
    public static boolean isApi28OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static boolean isApi18OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * Copies the asset to destFilePath + "/" + assetName, creating the parent directories first.
     * Returns true only when every byte has been written and flushed. Any exception, including a
     * missing asset, is logged and gives false.
     */
    public static boolean copyAssetToFile(Context context, String assetName, String destFilePath) {
        InputStream is = null;
        OutputStream os = null;
        boolean result = false;
        try {
            //check external storage
            if (Environment.getExternalStorageDirectory() == null) {
                // Thrown so that the catch below logs it and the method returns false, the same as
                // any other failure.
                throw new Exception("external storage dir not found");
            }

            File destFile = new File(destFilePath + "/" + assetName);
            destFile.getParentFile().mkdirs();
            // The old file is deleted first, so the copy starts from an empty file rather than
            // writing over an existing one.
            destFile.delete();
            is = context.getAssets().open(assetName);
            os = new FileOutputStream(destFile);
            byte[] buf = new byte[2048];
            int readLen = 0;
            // The loop stops only when read returns -1 at end of stream. A read of 0 bytes just
            // writes nothing and reads again.
            while ((readLen = is.read(buf)) >= 0) {
                os.write(buf, 0, readLen);
            }
            os.flush();
            result = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // The two streams are closed in separate try blocks, so a failure while closing the
            // input still lets the output close. Errors from close are dropped and don't change
            // the result.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Returns DeviceInfo.dataTotalBytes(), except that its -1 result becomes 0, so callers never
     * see a negative count.
     */
    static public long getAvailableBytes() {
        long bytes = DeviceInfo.dataTotalBytes();
        if (bytes == -1)
            bytes = 0;
        return bytes;
    }

    /**
     * Tries baseName, then baseName1, baseName2 and so on, and returns the first name free in
     * destDir. Example: if "img" and "img1" exist, index 0 yields "img1", index 1 yields "img2",
     * and "img2" is returned. No extension is handled, so the number always goes at the very end.
     */
    static public String generateUniqueName(String baseName, File destDir) {
        String unique = baseName;

        for (int index = 0;; index++) {
            String fullPath = destDir.getPath() + File.separator + unique;
            File checkedFile = new File(fullPath);
            if (checkedFile.exists()) {
                unique = baseName + (index + 1);
                continue;
            }
            // A SafFile directory needs a second check through OtgFileUtils, because File.exists
            // alone is not the only test used for it. A hit there also moves on to the next
            // number.
            if (destDir instanceof SafFile) {
                if (OtgFileUtils.exists(ImageViewerApp.instance, checkedFile.getAbsolutePath())) {
                    unique = baseName + (index + 1);
                    continue;
                }
            }
            break;
        }
        return unique;
    }

    /**
     * Keeps destFile's directory and swaps in a free name from generateUniqueNameWithExt. Example:
     * with "a.txt" taken, ".../a.txt" becomes ".../a1.txt".
     */
    static public File generateUniqueFile(File destFile) {
        File destDir = destFile.getParentFile();
        String unique = generateUniqueNameWithExt(destFile.getName(), destDir);
        return new File(destDir, unique);
    }

    /**
     * Like generateUniqueName, but the number goes before the extension. Example: "report.pdf"
     * with "report.pdf" taken gives "report1.pdf". The extension keeps its original case.
     */
    static public String generateUniqueNameWithExt(String name, File destDir) {
        String ext = "";
        //.oxp 처럼 .으로 시작하는 이름은 확장자로 보지 않는다.
        int pos = name.lastIndexOf('.');
        // pos > 0 also rejects a dot at the end, so "notes." has no extension and is numbered as
        // "notes.1".
        if (pos > 0 && pos < (name.length() - 1)) {
            ext = name.substring(pos + 1);
            name = name.substring(0, pos);
        }

        String unique = name;
        if (ext.length() > 0) {
            unique += "." + ext;

            // The extension branch checks File.exists and, for a SafFile directory,
            // OtgFileUtils.exists.
            for (int index = 0;; index++) {
                String fullPath = destDir.getPath() + File.separator + unique;
                File checkedFile = new File(fullPath);
                if (checkedFile.exists()) {
                    unique = name + (index + 1) + "." + ext;
                    continue;
                }
                if (destDir instanceof SafFile) {
                    if (OtgFileUtils.exists(ImageViewerApp.instance, checkedFile.getAbsolutePath())) {
                        unique = name + (index + 1) + "." + ext;
                        continue;
                    }
                }
                break;
            }
        } else {
            // With no extension, only File.exists decides, and the number is appended to the whole
            // name.
            for (int index = 0;; index++) {
                String fullPath = destDir.getPath() + File.separator + unique;
                File checkedFile = new File(fullPath);
                if (checkedFile.exists()) {
                    unique = name + (index + 1);
                    continue;
                }
                break;
            }
        }
        return unique;
    }

    /**
     * The returned name does not include the suffix. Callers append it, as getUniqueFilePath does.
     * Each candidate is checked as name + number + suffix.
     */
    static public String generateUniqueNameWithSuffix(String name, String suffix, File destDir) {
        String unique = name;
        for (int index = 0;; index++) {
            String fullPath = destDir.getPath() + File.separator + unique + suffix;
            File checkedFile = new File(fullPath);
            if (checkedFile.exists()) {
                unique = name + (index + 1);
                continue;
            } else {
                break;
            }
        }
        return unique;
    }


    /**
     * The path of a new file in destDir named name + suffix, numbered where that name is taken:
     * "photo" and ".pdf" give ".../photo.pdf", or ".../photo1.pdf" when that exists.
     */
    static public String getUniqueFilePath(String name, String suffix, File destDir) {
        return new File(destDir, generateUniqueNameWithSuffix(name, suffix, destDir) + suffix).getAbsolutePath();
    }

    /**
     * Returns the lower-cased text after the last dot, or "" for a directory or a name ending in a
     * dot. Because pos >= 0 is accepted, a leading-dot name like ".nomedia" gives "nomedia",
     * unlike splitNameAndExtension.
     */
    static public String getFileExtension(File file) {
        String ext = "";
        if (!file.isDirectory()) {
            String fname = file.getName();
            int pos = fname.lastIndexOf('.');
            if (pos >= 0 && pos < (fname.length() - 1)) {
                ext = fname.substring(pos + 1).toLowerCase();
            }
        }
        return ext;
    }

    /**
     * Same rules as getFileExtension but works on a bare name with no directory check: "Photo.JPG"
     * gives "jpg", "README" gives "".
     */
    static public String getFileExtensionFromName(String name) {
        String ext = "";
        int pos = name.lastIndexOf('.');
        if (pos >= 0 && pos < (name.length() - 1)) {
            ext = name.substring(pos + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Returns {base, extension}, with the extension lower-cased and the base keeping its case. A
     * dot at position 0 or at the end does not split: ".config" gives {".config", ""}, "a.TAR"
     * gives {"a", "tar"}.
     */
    static public String[] splitNameAndExtension(File file) {
        String[] names = new String[2];
        String fname = file.getName();
        String ext = "";
        int pos = fname.lastIndexOf('.');
        if (pos > 0 && pos < (fname.length() - 1)) {
            ext = fname.substring(pos + 1).toLowerCase();
            fname = fname.substring(0, pos);
        }
        names[0] = fname; //fname without extension
        names[1] = ext;
        return names;
    }

    /**
     * Name-only version of splitNameAndExtension, with the same pos > 0 rule.
     */
    static public String[] splitNameAndExtensionFromName(String name) {
        String[] names = new String[2];
        String ext = "";
        int pos = name.lastIndexOf('.');
        if (pos > 0 && pos < (name.length() - 1)) {
            ext = name.substring(pos + 1).toLowerCase();
            name = name.substring(0, pos);
        }
        names[0] = name; //fname without extension
        names[1] = ext;
        return names;
    }

    /**
     * Falls back to the absolute path when getCanonicalPath throws or returns an empty string, so
     * the result is never empty for a File built from a non-empty path.
     */
    static public String getCanonicalPathOrAbsolute(File file) {
        String result = null;
        try {
            result = file.getCanonicalPath();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        if (TextUtils.isEmpty(result))
            result = file.getAbsolutePath();
        return result;
    }

    /**
     * Replaces each listed character with '_'. Example: "a:b?.txt" becomes "a_b_.txt". When
     * canHaveSlashInName is true, '/' is replaced as well. If the cleaned name already exists in
     * destDir, it is renumbered through generateUniqueNameWithExt.
     */
    static public File getSafeFile(String destFileName, File destDir, boolean canHaveSlashInName) {
        char[] badChars;
        if (canHaveSlashInName)
            badChars = new char[] { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
        else
            badChars = new char[] { '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
        for (int i = 0; i < badChars.length; i++) {
            destFileName = destFileName.replace(badChars[i], '_');
        }

        File destFile = new File(destDir + "/" + destFileName);
        // Only File.exists is checked here. The renaming call may also check OtgFileUtils when
        // destDir is a SafFile.
        if (destFile.exists()) {
            destFileName = generateUniqueNameWithExt(destFileName, destDir);
            destFile = new File(destDir + "/" + destFileName);
        }
        return destFile;
    }

    /**
     * Returns defPath when the API level is below 8, when the system gives null, or when the call
     * throws. Otherwise it returns the absolute path of the public directory for type.
     */
    public static String getPublicDirectoryPath(String type, String defPath) {
        String resultPath = defPath;
        try {
            //API 8부터
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                File f = Environment.getExternalStoragePublicDirectory(type);
                if (f != null)
                    resultPath = f.getAbsolutePath();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return resultPath;
    }

    public static void ensureDirectoryExists(File targetDirectory) {
        try {
            // mkdirs runs when the path is missing or is not a directory. Its boolean result is
            // ignored, so callers have to check the directory themselves if they need it.
            if (!targetDirectory.exists() || !targetDirectory.isDirectory()) {
                targetDirectory.mkdirs();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Compares canonical paths, with the absolute path as fallback, and ignores case.
     * "/sdcard/A.jpg" and "/sdcard/./a.JPG" count as the same file.
     */
    public static boolean isSameFile(File file1, File file2) {
        String path1 = getCanonicalPathOrAbsolute(file1);
        String path2 = getCanonicalPathOrAbsolute(file2);
        return path1.equalsIgnoreCase(path2);
    }

    /**
     * Same check as isSameFile, also used for directories.
     */
    public static boolean isSamePath(File file1, File file2) {
        return isSameFile(file1, file2);
    }

    public static boolean isSamePathString(String pathname1, String pathname2) {
        return isSameFile(new File(pathname1), new File(pathname2));
    }

    /**
     * Lower-cases the whole name before taking the extension, so the compound-suffix tests in
     * getFileTypeCodeByExtension see ".tar.gz" whatever case the name had. A name without an
     * extension gives 0.
     */
    static public int getFileTypeCodeOfName(String name) {
        name = name.toLowerCase();
        int type = 0;
        int pos = name.lastIndexOf('.');
        if (pos >= 0 && pos < (name.length() - 1)) {
            String ext = name.substring(pos + 1);
            type = getFileTypeCodeByExtension(ext, name);
        }
        return type;
    }

    static public int getFileTypeCodeOfFile(File file) {
        return getFileTypeCode(file, null);
    }

    /**
     * When an extension is found, sbExt is cleared and filled with it, lower-cased. With no
     * extension, sbExt is left unchanged, so the caller should clear it first if the old contents
     * matter.
     */
    static public int getFileTypeCode(File file, StringBuilder sbExt) {
        String fname = file.getName().toLowerCase();
        int type = 0;
        int pos = fname.lastIndexOf('.');
        if (pos >= 0 && pos < (fname.length() - 1)) {
            String ext = fname.substring(pos + 1);
            type = getFileTypeCodeByExtension(ext, fname);
            if (sbExt != null) {
                sbExt.delete(0, sbExt.length());
                sbExt.append(ext);
            }
        }
        return type;
    }

    // Maps a lower-case extension to the app's file type code; 0 when unknown.
    static public int getFileTypeCodeByExtension(String ext, String fname) {
        // Extensions shorter than two characters always give 0. The switch on the first character
        // only narrows which equals tests run. Several extensions share a code, such as jpg/jpeg
        // and doc/docx.
        int type = 0;
        if (ext.length() >= 2) {
            switch (ext.charAt(0)) {
                case '0':
                    if (ext.equals("001")) {
                        // fname is the full lower-cased name, used to tell multi-part or compound
                        // suffixes apart. "x.7z.001" and "x.zip.001" get their own codes, and any
                        // other ".001" gets a third code.
                        if (fname.endsWith(".7z.001")) {
                            // When AppSettings.isActive is false, "x.7z.001" stays 0. It does not
                            // fall through to the generic ".001" code.
                            if (AppSettings.isActive)
                                type = 86;
                        } else if (fname.endsWith(".zip.001")) {
                            type = 87;
                        } else {
                            type = 113;
                        }
                    }
                    break;
                case '3':
                    if (ext.equals("3gp"))
                        type = 65;
                    break;
                case '7':
                    // "7z" gets a code only when AppSettings.isActive is true. Otherwise it is
                    // treated as unknown.
                    if (AppSettings.isActive) {
                        if (ext.equals("7z"))
                            type = 86;
                    }
                    break;
                case 'a':
                    if (ext.equals("alz"))
                        type = 85;
                    else if (ext.equals("ape"))
                        type = 58;
                    else if (ext.equals("apk"))
                        type = 35;
                    else if (ext.equals("asf"))
                        type = 69;
                    else if (ext.equals("avi"))
                        type = 67;
                    break;
                case 'b':
                    if (ext.equals("bmp"))
                        type = 19;
                    else if (ext.equals("bz2")) {
                        // "a.tar.bz2" gives 90, the same code as "tbz", and a plain "a.bz2" gives
                        // 91.
                        if (fname.endsWith(".tar.bz2"))
                            type = 90;
                        else
                            type = 91;
                    }
                    break;
                case 'c':
                    if (ext.equals("cbr"))
                        type = 92;
                    else if (ext.equals("cbz"))
                        type = 93;
                    break;
                case 'd':
                    if (ext.equals("db"))
                        type = 37;
                    else if (ext.equals("doc"))
                        type = 101;
                    else if (ext.equals("docx"))
                        type = 101;
                    else if (ext.equals("dpk"))
                        type = 80;
                    break;
                case 'e':
                    if (ext.equals("egg"))
                        type = 85;
                    else if (ext.equals("exe"))
                        type = 144;
                    break;
                case 'f':
                    if (ext.equals("flac"))
                        type = 58;
                    else if (ext.equals("flv"))
                        type = 74;
                    break;
                case 'g':
                    if (ext.equals("gif"))
                        type = 16;
                    else if (ext.equals("gz")) {
                        // Trace: "backup.tar.gz" has ext "gz" and ends with ".tar.gz", so it gives
                        // 84, the same as "tgz". "log.gz" gives 89.
                        if (fname.endsWith(".tar.gz"))
                            type = 84;
                        else
                            type = 89;
                    }
                    break;
                case 'h':
                    if (ext.equals("html") || ext.equals("htm"))
                        type = 36;
                    else if (ext.equals("hwp"))
                        type = 104;
                    else if (ext.equals("heic")) {
                        // On API levels below 28, heic stays 0 and is treated as unknown.
                        if (isApi28OrLater) {
                            //API 28
                            type = 23;
                        }
                    }
                    break;
                case 'j':
                    if (ext.equals("jpg"))
                        type = 17;
                    else if (ext.equals("jpeg"))
                        type = 17;
                    else if (ext.equals("jar"))
                        type = 81;
                    break;
                case 'k':
                    if (ext.equals("k3g"))
                        type = 74;
                    break;
                case 'l':
                    if (ext.equals("lzh"))
                        type = 88;
                    break;
                case 'm':
                    if (ext.equals("m4a"))
                        type = 58;
                    else if (ext.equals("mkv"))
                        type = 74;
                    else if (ext.equals("mov"))
                        type = 74;
                    else if (ext.equals("mp3"))
                        type = 48;
                    else if (ext.equals("mp4"))
                        type = 64;
                    else if (ext.equals("mpc"))
                        type = 58;
                    break;
                case 'o':
                    if (ext.equals("ogg"))
                        type = 51;
                    else if (ext.equals("obb"))
                        type = 95;
                    break;
                case 'p':
                    if (ext.equals("png"))
                        type = 18;
                    else if (ext.equals("ppt"))
                        type = 102;
                    else if (ext.equals("pptx"))
                        type = 102;
                    else if (ext.equals("pdf"))
                        type = 33;
                    break;
                case 'r':
                    if (ext.equals("rar"))
                        type = 82;
                    break;
                case 's':
                    if (ext.equals("svg"))
                        type = 21;
                    else if (ext.equals("smi"))
                        type = 146;
                    else if (ext.equals("srt"))
                        type = 146;
                    else if (ext.equals("swf"))
                        type = 32;
                    break;
                case 'v':
                    if (ext.equals("vtt"))
                        type = 146;
                    break;
                case 't':
                    if (ext.equals("tar"))
                        type = 83;
                    else if (ext.equals("tbz"))
                        type = 90;
                    else if (ext.equals("tgz"))
                        type = 84;
                    else if (ext.equals("torrent"))
                        type = 145;
                    else if (ext.equals("txt"))
                        type = 96;
                    else if (ext.equals("tif") || ext.equals("tiff"))
                        type = 20;
                    break;
                case 'w':
                    if (ext.equals("wav"))
                        type = 49;
                    else if (ext.equals("wbmp"))
                        type = 19;
                    else if (ext.equals("webm")) {
                        // On API levels below 18, webm and webp (below) stay 0.
                        if (isApi18OrLater) {
                            //API 18 이상에서만 지원하므로
                            type = 71;
                        }
                    } else if (ext.equals("webp")) {
                        if (isApi18OrLater) {
                            //API18
                            type = 22;
                        }
                    } else if (ext.equals("wma"))
                        type = 50;
                    else if (ext.equals("wmv"))
                        type = 66;
                    else if (ext.equals("war"))
                        type = 81;
                    break;
                case 'x':
                    if (ext.equals("xls"))
                        type = 103;
                    else if (ext.equals("xlsx"))
                        type = 103;
                    else if (ext.equals("xml"))
                        type = 97;
                    break;
                case 'z':
                    if (ext.equals("zip"))
                        type = 80;
                    else if (ext.equals("zipx"))
                        type = 80;
                    break;
            }
        }
        return type;
    }


    /**
     * Fills fileItem.sortKey with the number of children. -1 means not yet counted, so an item
     * that already has a count is left alone.
     */
    static public void computeItemCount(Context context, FileItem fileItem) {
        try {
            if (fileItem.sortKey == -1) {
                String[] files = fileItem.file.list();
                // A null from list() happens for a non-directory or an unreadable one. It becomes
                // 0, or the SafFile's own child count for document-backed files.
                if (files != null)
                    fileItem.sortKey = files.length;
                else {
                    fileItem.sortKey = 0;
                    if (fileItem.file instanceof SafFile) {
                        fileItem.sortKey = ((SafFile) fileItem.file).getChildCount();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during counting leaves the count at 0 instead of -1, so the item is
            // not counted again.
            fileItem.sortKey = 0;
            ErrorLogger.log(e);
        }
    }

    // itemType: 1 = file, 2 = directory
    static public void fillFileInfo(Context context, FileItem fileItem, boolean compactMode, int orientation) {
        // Marks the item as filled and sets its date, shortened display name, size and type.
        // Unlike fillFileInfoAndCollect, reading lastModified and formatting the date are not
        // wrapped in a try.
        fileItem.checked = true;
        Date dt = new Date();
        dt.setTime(fileItem.file.lastModified());
        String dateStr = AppSettings.dateFormat.format(dt);

        //긴 파일명을 잘라준다(compact 모드는 설정값, 리스트 모드 15자)
        if (compactMode && orientation == 1) {
            // Compact mode with orientation 1 cuts to AppSettings spacing characters. Non-compact
            // mode cuts to 15. Compact mode with another orientation keeps displayName unchanged.
            // Example: a 20-character name in list mode becomes its first 15 characters plus
            // "...", 18 in all.
            if (AppSettings.getInstance().spacing > 0
                    && fileItem.name != null
                    && fileItem.name.length() > AppSettings.getInstance().spacing) {
                String subName = fileItem.name.substring(0, AppSettings.getInstance().spacing);
                fileItem.displayName = subName + "...";
            }
        } else {
            if (!compactMode && fileItem.name != null && fileItem.name.length() > 15) {
                String subName = fileItem.name.substring(0, 15);
                fileItem.displayName = subName + "...";
            }
        }
        if (fileItem.itemType == 1) {
            fileItem.title = dateStr;
            fileItem.summary = Formatter.formatFileSize(context, fileItem.file.length());
            String fname = fileItem.file.getName().toLowerCase();
            int pos = fname.lastIndexOf('.');
            // A file without an extension keeps its earlier extension and fileType values.
            if (pos >= 0 && pos < (fname.length() - 1)) {
                String ext = fname.substring(pos + 1);
                int type = getFileTypeCodeByExtension(ext, fname);
                fileItem.extension = ext;
                fileItem.fileType = type;
            }
        } else if (fileItem.itemType == 2) {
            fileItem.title = dateStr;
            // A directory that was never counted gets 0 instead of -1.
            if (fileItem.sortKey == -1) {
                fileItem.sortKey = 0;
            }
        }
    }

    /**
     * Calls fillFileInfoAndCollect with no collection list, so nothing is gathered.
     */
    static public void fillFileInfoWithDefaults(Context context, FileItem fileItem, boolean compactMode, int orientation) {
        fillFileInfoAndCollect(context, fileItem, compactMode, orientation, null);
    }

    /**
     * Does the same as fillFileInfo, but a failure reading the date leaves the title as "". When
     * imageItems is not null, it also appends items whose type group or code selects them.
     */
    static private void fillFileInfoAndCollect(Context context, FileItem fileItem, boolean compactMode,
                                               int orientation, ArrayList<FileItem> imageItems) {
        fileItem.checked = true;

        Date dt = new Date();
        String dateStr ="";
        try {
            dt.setTime(fileItem.file.lastModified());
            dateStr = AppSettings.dateFormat.format(dt);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        //긴 파일명을 잘라준다(compact 모드는 설정값, 리스트 모드 15자)
        if (compactMode && orientation == 1) {
            if (AppSettings.getInstance().spacing > 0
                    && fileItem.name != null
                    && fileItem.name.length() > AppSettings.getInstance().spacing) {
                String subName = fileItem.name.substring(0, AppSettings.getInstance().spacing);
                fileItem.displayName = subName + "...";
            }
        } else {
            if (!compactMode && fileItem.name != null && fileItem.name.length() > 15) {
                String subName = fileItem.name.substring(0, 15);
                fileItem.displayName = subName + "...";
            }
        }
        if (fileItem.itemType == 1) {
            fileItem.title = dateStr;
            fileItem.summary = Formatter.formatFileSize(context, fileItem.file.length());
            String fname = fileItem.file.getName().toLowerCase();
            int pos = fname.lastIndexOf('.');
            if (pos >= 0 && pos < (fname.length() - 1)) {
                String ext = fname.substring(pos + 1);
                int type = getFileTypeCodeByExtension(ext, fname);
                fileItem.extension = ext;
                fileItem.fileType = type;
            }

            // type group: 16 = image, 48 = music
            int base = fileItem.fileType & 0xF0;
            // The high nibble picks the group: 17 & 0xF0 = 16 and 58 & 0xF0 = 48, so both jpg and
            // m4a qualify. If the name had no extension, fileType is whatever the item already
            // held.
            if (imageItems != null) {
                // Code 35 is added on its own, even though its group (35 & 0xF0 = 32) is not
                // selected.
                if (base == 16 || fileItem.fileType == 35)
                    imageItems.add(fileItem);
                // The 48 group is collected only on API 9 or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    if (base == 48) {
                        imageItems.add(fileItem);
                    }
                }
            }
        } else if (fileItem.itemType == 2) {
            fileItem.title = dateStr;
            if (fileItem.sortKey == -1) {
                fileItem.sortKey = 0;
            }
        }

    }

    // kind: 1 = file, 2 = directory
    public static void fillSmbFileInfo(Context context, SmbFileItem item, boolean compactMode, int orientation) {
        // Same steps as fillFileInfo, applied to the SMB item's fields. The remote lastModified is
        // also stored in item.lastModified, and a failure there leaves label as "".
        item.checked = true;
        Date dt = new Date();
        String dateStr = "";
        try {
            item.lastModified = item.smbFile.lastModified();
            dt.setTime(item.lastModified);
            dateStr = AppSettings.dateFormat.format(dt);
            item.label = dateStr;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        //긴 파일명을 잘라준다(compact 모드는 설정값, 리스트 모드 15자)
        if (compactMode && orientation == 1) {
            // The cut reads item.path and writes the result into item.rootPath.
            if (AppSettings.getInstance().spacing > 0
                    && item.path != null
                    && item.path.length() > AppSettings.getInstance().spacing) {
                String subName = item.path.substring(0, AppSettings.getInstance().spacing);
                item.rootPath = subName + "...";
            }
        } else {
            // Non-compact mode cuts to 15 characters. Compact mode with another orientation leaves
            // rootPath unchanged.
            if (!compactMode && item.path != null && item.path.length() > 15) {
                String subName = item.path.substring(0, 15);
                item.rootPath = subName + "...";
            }
        }
        // label is set again here to the same date string. An item that is neither kind 1 nor kind
        // 2 keeps the label set above.
        if (item.kind == 1) {
            item.label = dateStr;
            // The size comes from item.fileSize, which is already stored, and is not fetched from
            // smbFile again.
            item.note = Formatter.formatFileSize(context, item.fileSize);
            String fname = item.smbFile.getName().toLowerCase();
            int pos = fname.lastIndexOf('.');
            if (pos >= 0 && pos < (fname.length() - 1)) {
                String ext = fname.substring(pos + 1);
                int type = getFileTypeCodeByExtension(ext, fname);
                item.extra = ext;
                item.flags = type;
            }
        } else if (item.kind == 2) {
            item.label = dateStr;
            // -1 means not counted. It is shown as 0.
            if (item.folderCount == -1) {
                item.folderCount = 0;
            }
        }
    }


    public static boolean isApi26OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * transferItem.position does two jobs: a value of -1, 0 or 1 means the type is still unknown,
     * and it is replaced by the type code from getFileTypeCodeByExtension.
     */
    static public void fillTransferItemInfo(Context context, ImageItem transferItem, boolean compactMode, int orientation) {
        if (transferItem.position == -1 || transferItem.position == 0 || transferItem.position == 1) {
            String fname = transferItem.name;
            int pos = fname.lastIndexOf('.');
            // pos is found in the original name but used on the lower-cased copy. A name without
            // an extension leaves position as -1, 0 or 1.
            if (pos >= 0 && pos < (fname.length() - 1)) {
                String fname1 = fname.toLowerCase();
                String ext = fname1.substring(pos + 1);
                int type = getFileTypeCodeByExtension(ext, fname1);
                transferItem.position = type;
            }
        }
        Date dt = new Date();
        String dateStr = "";
        try {
            dt.setTime(transferItem.cacheFile.lastModified());
            dateStr = AppSettings.dateFormat.format(dt);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // summary is set even when the date fails, and then it is "".
        transferItem.summary = dateStr;
        // 2 = folder
        if (transferItem.position != 2) {
            // A size label is set for every position except 2, including the codes written above.
            transferItem.label = Formatter.formatFileSize(context, transferItem.cacheFile.length());
        }
    }

    //파일을 만들었다 지워서 쓰기 가능한지 확인한다.
    static public boolean makeCacheFile(File file) {
        // Checks that file can be created by opening an empty stream on it, closing it, and
        // deleting it. If the parent was missing, mkdirs creates it and only that immediate parent
        // is deleted afterwards.
        boolean result = true;
        try {
            boolean isNewDir = false;
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
                isNewDir = true;
            }
            // FileNotFoundException is an IOException, so an unwritable path ends in the catch and
            // returns false.
            OutputStream os = new FileOutputStream(file);
            os.close();
            file.delete();
            if (isNewDir) {
                dir.delete();
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
            result = false;
        }
        return result;
    }

    /**
     * Readability is judged only by File.canRead on the external storage root.
     */
    static public boolean isExternalStorageReadable() {
        File mountedPath = Environment.getExternalStorageDirectory();
        if (mountedPath.canRead()) {
            return true;
        }
        return false;
    }

    /**
     * Matches the lower-cased extension against a fixed list, so directories and names without an
     * extension give false. ogg, m4p and mp2 are also in isAudioFile's list, so such files count
     * as both.
     */
    public static boolean isVideoFile(File file) {
        String ext = getFileExtension(file);
        if (StringUtils.isNotEmpty(ext)) {
            String[] videoExtensions = {
                "mp4", "webm", "ogg", "mpK", "avi", "mkv", "flv", "mpg", "wmv", "vob", "ogv",
                "mov", "qt", "rm", "rmvb", "asf", "m4p", "m4v", "mp2", "mpeg",
                "mpe", "mpv", "m2v", "3gp", "f4p", "f4a", "f4b", "f4v"
            };
            String lowExt = ext.toLowerCase();
            for (String s : videoExtensions) {
                if (s.equals(lowExt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as isVideoFile, but with audio extensions.
     */
    public static boolean isAudioFile(File file) {
        String ext = getFileExtension(file);
        if (StringUtils.isNotEmpty(ext)) {
            String[] audioExtensions = {
                "3ga", "aac", "aif", "aifc", "aiff", "amr", "au", "aup","caf",
                "flac", "gsm", "kar", "m4a", "m4p", "m4r", "mid", "midi", "mmf", "mp2", "mp3", "mpga",
                "ogg", "oma", "opus", "qcp", "ra", "ram", "wav", "wma", "xspf"
            };
            String lowExt = ext.toLowerCase();
            for (String s : audioExtensions) {
                if (s.equals(lowExt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The extension is everything after the last dot in the whole path, with its case kept. With
     * no dot, ext is "". MimeTypeMap.getMimeTypeFromExtension returns null for an unknown
     * extension, so callers may get null rather than "".
     */
    public static String getMimeTypeFromName(String filePath) {
        String mimeType = "";
        try {
            String ext = "";
            if (!filePath.isEmpty()) {
                int pos = filePath.lastIndexOf('.');
                if (pos >= 0) {
                    ext = filePath.substring(pos + 1);
                }
            }
            MimeTypeMap map = MimeTypeMap.getSingleton();
            mimeType = map.getMimeTypeFromExtension(ext);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return mimeType;
    }

}
