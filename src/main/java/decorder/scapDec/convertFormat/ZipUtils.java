package decorder.scapDec.convertFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.test.flashtest.util.Logger;

/**
 * zip 파일 풀기
 *
 */
public class ZipUtils {
    private static final int BUFFER_SIZE = 4096;
    private static void extractFile(ZipInputStream zipIn, File parentDir, String filePath) throws IOException {
        final byte[] bytesIn = new byte[BUFFER_SIZE];

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(parentDir, filePath)));
        int read = 0;
        while ((read = zipIn.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        bos.close();
    }

    private static void mkdirs(File parentDir, String dirPath) {
        final File dir = new File(parentDir, dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private static boolean isInsideDir(File parentDir, String name) throws IOException {
        final String base = parentDir.getCanonicalPath();
        final String target = new File(parentDir, name).getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static String dirpart(String name) {
        int s = name.lastIndexOf(File.separatorChar);
        return s == -1 ? null : name.substring(0, s);
    }

    /**
     * 압출 풀기
     */
    public static void extract(File zipFile, File extractFolder) {
        try {
            final ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                String path = entry.getName();
                if (!isInsideDir(extractFolder, path)) {
                    Logger.error("skip zip entry outside extract folder: " + path);
                } else if (!entry.isDirectory()) {
                    // if the entry is a file, extracts it
                    String dirPath = dirpart(path);
                    if (dirPath != null) {
                        mkdirs(extractFolder, dirPath);
                    }
                    extractFile(zipIn, extractFolder, path);
                } else {
                    // if the entry is a directory, make the directory
                    mkdirs(extractFolder, path);
                }
                entry = zipIn.getNextEntry();
            }
            zipIn.close();
        } catch (IOException e) {
            Logger.error(e);
        }
    }

}
