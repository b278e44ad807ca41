/*
 * Installs and loads an optional native library that arrives as a zip at ZIP_FILE_PATH, which the
 * download activity writes. installLibrary unzips the archive, checks that both per-ABI copies of
 * the .so are present, and copies them into the app cache directory with NativeUtil. It then calls
 * loadLibrary, which loads one copy with System.load. A static flag records success for the rest
 * of the process. The native methods at the end can be called only after a load has succeeded;
 * before that they throw UnsatisfiedLinkError.
 */
package decorder.scapDec.convertFormat;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.Logger;

public class UseFreeImage {
    private final static String TAG = "CCImgLib";

    public final static String ZIP_FILE = "Zipper_FreeImageConvert_2019_10_17.zip";
    private final static String UNZIP_FOLDER = "Zipper_FreeImageConvert_2019_10_17";
    /**
     * This shared path is where the download activity saves the zip and where installLibrary looks
     * for it.
     */
    public final static String ZIP_FILE_PATH = StoragePaths.freeImageDir + "/" + ZIP_FILE;

    private final static String ARM_64_FOLDER = "arm64-v8a";
    private final static String ARM_FOLDER = "armeabi";
    private final static String SO_FILE = "libFreeImage2.so";
    /**
     * Process-wide flag, set only after a System.load succeeds and never cleared.
     */
    private static boolean gIsLoadFreeImageSoFile = false;

    public static boolean isLoadedLibrary() {
        return gIsLoadFreeImageSoFile;
    }

    //folder layout
    //installDir
    // |-- zip file
    // |-- unzip folder
    //   |-- arm64-v8a/libFreeImage2.so
    //   |-- armeabi/libFreeImage2.so

    /**
     * Zipper_FreeImageConvert_2019_10_17.zip 파일 설치
     */
    public static void installLibrary(Context context) throws IOException {
        File freeImageZipFile = new File(ZIP_FILE_PATH);
        File installDir = freeImageZipFile.getParentFile();
        // If the zip is missing, the method returns without doing anything or reporting it.
        if (freeImageZipFile.exists()) {
            File unzipFolder = new File(installDir, UNZIP_FOLDER);
            // The old unzip folder is removed first, so no files from an earlier archive stay next
            // to the new ones.
            deleteFile(unzipFolder);
            unzipFolder.mkdirs();
            ZipUtils.extract(freeImageZipFile, unzipFolder);
            File arh = new File(unzipFolder + "/" + ARM_64_FOLDER, SO_FILE);
            File arm = new File(unzipFolder + "/" + ARM_FOLDER, SO_FILE);
            if (arh.exists() && arm.exists()) {
                // This 1024-byte check only rejects empty or stub files. loadLibrary requires much
                // larger files, more than 7,000,000 bytes for arm64 and 5,000,000 for armeabi, so
                // smaller copies are installed but never loaded.
                if (arh.length() > 1024 && arm.length() > 1024) {
                    String cacheDir = context.getCacheDir().getAbsolutePath();

                    File installLibDir = new File(cacheDir);
                    installLibDir.mkdirs();

                    File arhInstallDir = new File(installLibDir, ARM_64_FOLDER);
                    arhInstallDir.mkdirs();
                    File armInstallDir = new File(installLibDir, ARM_FOLDER);
                    armInstallDir.mkdirs();

                    File arhSo = new File(arhInstallDir, SO_FILE);
                    File armSo = new File(armInstallDir, SO_FILE);

                    // Both ABI copies are installed under cacheDir/<abi>/libFreeImage2.so, the
                    // same paths that loadLibrary and existLibraryFile build.
                    NativeUtil.installLibrary(context, arh.getAbsolutePath(), arhSo.getAbsolutePath());
                    NativeUtil.installLibrary(context, arm.getAbsolutePath(), armSo.getAbsolutePath());

                    // The boolean result is dropped here, so callers check isLoadedLibrary
                    // afterwards.
                    loadLibrary(context);
                }
            }
        }
    }

    /**
     * 프리 이미지 라이브러리 로드
     */
    public static boolean loadLibrary(Context context) {
        String cacheDir = context.getCacheDir().getAbsolutePath();
        File installLibDir = new File(cacheDir);
        if (installLibDir.isDirectory()) {

            File arhInstallDir = new File(installLibDir, ARM_64_FOLDER);
            File armInstallDir = new File(installLibDir, ARM_FOLDER);

            File arhSo = new File(arhInstallDir, SO_FILE);
            File armSo = new File(armInstallDir, SO_FILE);

            if (arhSo.exists() && armSo.exists()) {
                if (arhSo.length() > 7000000 && armSo.length() > 5000000) {
                    final String sArm = armSo.getAbsolutePath();
                    final String sArh = arhSo.getAbsolutePath();
                    // The armeabi copy is tried first. System.load throws an Error such as
                    // UnsatisfiedLinkError when the ABI does not match, which is why Throwable is
                    // caught, and the arm64 copy is then tried if the first load failed.
                    if (!gIsLoadFreeImageSoFile) {
                        try {
                            System.load(sArm);
                            gIsLoadFreeImageSoFile = true;
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                    if (!gIsLoadFreeImageSoFile) {
                        try {
                            System.load(sArh);
                            gIsLoadFreeImageSoFile = true;
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                }
            }
        }
        return gIsLoadFreeImageSoFile;
    }

    /**
     * Checks only that both files exist, not their size. It can return true even when loadLibrary
     * would reject the files.
     */
    public static boolean existLibraryFile(Context context) {
        String cacheDir = context.getCacheDir().getAbsolutePath();
        File installLibDir = new File(cacheDir);
        if (installLibDir.isDirectory()) {

            File arhInstallDir = new File(installLibDir, ARM_64_FOLDER);
            File armInstallDir = new File(installLibDir, ARM_FOLDER);

            File arhSo = new File(arhInstallDir, SO_FILE);
            File armSo = new File(armInstallDir, SO_FILE);

            if (arhSo.exists() && armSo.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 파일 삭제
     */
    public static boolean deleteFile(File file) {
        if (file == null) return false;
        if (file.isFile()) {
            return __deleteFile(file);
        } else if (file.isDirectory()) {
            List<File> folderlist = new ArrayList<File>();
            Queue<File> queue = new LinkedList<File>();
            queue.add(file);
            folderlist.add(file);
            while (!queue.isEmpty()) {
                File f = queue.poll();
                if (f != null) {
                    File[] flist = f.listFiles();
                    // listFiles returns null when a folder cannot be read, and such a folder's
                    // contents are skipped.
                    if (flist != null) {
                        for (File cf : flist) {
                            if (cf.isDirectory()) {
                                queue.add(cf);
                                folderlist.add(cf);
                            } else if (cf.isFile()) {
                                deleteFile(cf);
                            }
                        }
                    }
                }
            }
            // delete folders deepest first
            for (int i = folderlist.size() - 1; i >= 0; i--) {
                File df = folderlist.get(i);
                __deleteFile(df);
            }
        }
        return false;
    }

    private static boolean __deleteFile(final File file) {
        boolean ret = false;
        if (file != null) {
            ret = file.delete();
        }
        return ret;
    }

    /**
     * These native entry points are bound only once loadLibrary has succeeded. The methods ending
     * in 2 take int buffer and length arguments, while the later ones take file paths.
     */
    public static native int convert2(int inMemBuff, int memBuffLen, String fileFormatName, int flag);

    public static native int crop2(int x, int y, int cropWidth, int cropHeight, int inMemBuff, String outputFile);

    public static native int[] getSize2(int inMemBuff, int memBufflen);

    public static native int convertAndResize2(int inMemBuff, int memBuffLen, String fileFormatName, int flag, int newWidth, int newHeight);

    public static native int resize2(int newWidth, int newHeight, int inMemBuff, String outputFile, int flag);

    public static native int convert(String inputFile, String outputFile, int flag);

    public static native int crop(int x, int y, int cropWidth, int cropHeight, String inputFile, String outputFile);

    public static native int[] getSize(String filePath);

    public static native int convertAndResize(String inputFile, String outputFile, int flag, int newWidth, int newHeight);

    public static native int resize(int x, int y, String inputFile, String outputFile, int flag);
}
