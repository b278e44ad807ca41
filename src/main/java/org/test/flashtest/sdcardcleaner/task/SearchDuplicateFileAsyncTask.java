/*
 * Walks the root folders once and sorts every non-empty file into a bucket by its byte length.
 * Only buckets holding two or more files are hashed, so a file whose size no other file shares is
 * never read. Digest buckets of two or more files become sets, which are sorted by size, cut down
 * by keepCount and described. The groups list and the group-to-items map travel together in a
 * two-element array to deliver, which casts them back. Stopping during hashing makes
 * doInBackground return null, and deliver ignores null.
 */
package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.test.flashtest.sdcardcleaner.callback.BiCallback;
import org.test.flashtest.sdcardcleaner.model.FileEntry;
import org.test.flashtest.util.ErrorLogger;

/**
 * Finds files with the same content under the root folders. Files are first grouped by size, and
 * files of one size are then told apart by the MD5 digest of their content. Each set of two or
 * more equal files becomes a group (its first file) with all its files as DuplicateItems; groups
 * come largest first.
 */
public class SearchDuplicateFileAsyncTask extends ScanTask<Object[]> {

    /** One file of a set of equal files. */
    public static class DuplicateItem extends FileEntry {
        public DuplicateItem(File file) {
            super(file);
        }
    }

    /**
     * Passed to keepCount: 0 or less, or 100 and above, keeps every set.
     */
    private final float percent;
    /**
     * Negated for walk, which takes a skip flag, so false here skips hidden files and hidden
     * folders with all they hold.
     */
    private final boolean includeHidden;
    private final boolean recursive;
    private final BiCallback<ArrayList<FileEntry>, HashMap<FileEntry, ArrayList<DuplicateItem>>> callback;

    /**
     * @param percent       share of the found groups that is returned (100: all)
     * @param includeHidden also look at hidden files and folders
     * @param recursive     also look inside subfolders
     */
    public SearchDuplicateFileAsyncTask(Activity activity, float percent, boolean includeHidden, boolean recursive,
                                        ArrayList<File> rootDirs,
                                        BiCallback<ArrayList<FileEntry>, HashMap<FileEntry, ArrayList<DuplicateItem>>> callback) {
        super(activity, rootDirs);
        this.percent = percent;
        this.includeHidden = includeHidden;
        this.recursive = recursive;
        this.callback = callback;
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        final HashMap<Long, ArrayList<File>> bySize = new HashMap<Long, ArrayList<File>>();
        // The .nomedia check is off for this search, so folders holding a .nomedia file are still
        // searched.
        walk(!includeHidden, false, recursive, new Visitor() {
            @Override
            public boolean visit(File file) {
                // Zero-byte files never enter a bucket, so they are never reported as duplicates.
                if (file.isFile() && file.length() > 0) {
                    ArrayList<File> list = bySize.get(file.length());
                    if (list == null) {
                        list = new ArrayList<File>();
                        bySize.put(file.length(), list);
                    }
                    list.add(file);
                }
                return true;
            }
        });

        ArrayList<ArrayList<File>> sets = new ArrayList<ArrayList<File>>();
        for (ArrayList<File> sameSize : bySize.values()) {
            if (sameSize.size() < 2) {
                continue;
            }
            // A new map for each size bucket, since files of different sizes cannot be equal. Its
            // insertion order keeps the sets in the order their first file was hashed.
            LinkedHashMap<String, ArrayList<File>> byDigest = new LinkedHashMap<String, ArrayList<File>>();
            for (File file : sameSize) {
                // Checked for each file because reading whole files is the slow step. The null
                // returned here reaches deliver, which skips it.
                if (isStopped()) {
                    return null;
                }
                String digest = digest(file);
                // A file that cannot be read is left out of every set instead of ending the
                // search.
                if (digest == null) {
                    continue;
                }
                ArrayList<File> list = byDigest.get(digest);
                if (list == null) {
                    list = new ArrayList<File>();
                    byDigest.put(digest, list);
                }
                list.add(file);
            }
            for (Map.Entry<String, ArrayList<File>> e : byDigest.entrySet()) {
                if (e.getValue().size() >= 2) {
                    sets.add(e.getValue());
                }
            }
        }
        // Largest first, by the first file's length; all files in a set share that length. Ties
        // return 0, and Collections.sort is stable, so sets of equal size keep their order.
        Collections.sort(sets, new Comparator<ArrayList<File>>() {
            @Override
            public int compare(ArrayList<File> a, ArrayList<File> b) {
                long la = a.get(0).length(), lb = b.get(0).length();
                return la < lb ? 1 : (la == lb ? 0 : -1);
            }
        });

        ArrayList<FileEntry> groups = new ArrayList<FileEntry>();
        HashMap<FileEntry, ArrayList<DuplicateItem>> map = new HashMap<FileEntry, ArrayList<DuplicateItem>>();
        // Example: 7 sets at percent 50 keep ceil(3.5) = 4, which are the four largest.
        int keep = keepCount(sets.size(), percent);
        for (int i = 0; i < keep && !isStopped(); i++) {
            ArrayList<File> set = sets.get(i);
            // The group is a separate FileEntry for the set's first file, and that file also
            // appears as the first DuplicateItem in its children.
            FileEntry group = new FileEntry(set.get(0));
            describe(group);
            ArrayList<DuplicateItem> children = new ArrayList<DuplicateItem>();
            for (File file : set) {
                DuplicateItem item = new DuplicateItem(file);
                describe(item);
                children.add(item);
            }
            groups.add(group);
            map.put(group, children);
        }
        return new Object[]{groups, map};
    }

    private static String digest(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[64 * 1024];
            int n;
            // read returns -1 at the end of the stream, and only positive counts are fed to the
            // digest.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Each of the 16 MD5 bytes becomes two lowercase hex digits, giving a 32-character
                // key.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            ErrorLogger.log(e);
            // Null tells doInBackground to leave this file out.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void deliver(Object[] result) {
        if (callback != null && result != null) {
            // Index 0 and index 1 match the array built at the end of doInBackground.
            callback.accept((ArrayList<FileEntry>) result[0], (HashMap<FileEntry, ArrayList<DuplicateItem>>) result[1]);
        }
    }
}
