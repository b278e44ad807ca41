/*
 * Decides whether two CompareItems are equal, returning true for equal. Items must agree in being
 * directories and in name. Files then need equal lengths and contents, compared through
 * FolderCompareJni when it reports itself available and otherwise by streaming both files.
 * Directories need child lists in which every left child has an equal right child, found by
 * recursing through compareItems. File results go into and come from the owner's cache, and after
 * setStopped(true) each method returns false at its next check.
 */
package fc.filecomparator;

import filecompare.app.FolderCompareJni;

import fc.core.CompareItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class FileComparator {
    private CompareTask2 owner;
    /**
     * No method in this class changes these three flags, so content comparison, recursion and
     * case-sensitive names are always on here.
     */
    private boolean compareContent = true;
    private boolean recurseDirs = true;
    private boolean caseSensitive = true;
    private FolderCompareJni nativeComparator = new FolderCompareJni();
    private boolean stopped;

    public FileComparator(CompareTask2 owner) {
        this.owner = owner;
    }

    /**
     * Both entries get selected cleared, different set to the result and matched set, whether the
     * result came from the cache or was computed. Directory results are read from the cache when
     * present, but only file results are written to it.
     */
    public boolean compareItems(CompareItem a, CompareItem b, String aPath, String bPath) {
        if (this.stopped) {
            return false;
        }
        if (a.getFile().isDirectory() != b.getFile().isDirectory()) {
            return false;
        }
        if (this.caseSensitive) {
            if (!a.getFile().getName().equals(b.getFile().getName())) {
                return false;
            }
        } else if (!a.getFile().getName().equalsIgnoreCase(b.getFile().getName())) {
            return false;
        }
        boolean diff;
        if (a.getFile().isDirectory()) {
            if (!this.recurseDirs) {
                return true;
            }
            boolean[] exists = new boolean[]{false};
            diff = this.owner.lookupResult(a, b, exists);
            if (!exists[0]) {
                diff = compareDirectories(a, b, aPath, bPath);
            }
            a.getEntry().setSelected(false);
            b.getEntry().setSelected(false);
            a.getEntry().setDifferent(diff);
            b.getEntry().setDifferent(diff);
            a.getEntry().setMatched(true);
            b.getEntry().setMatched(true);
            return diff;
        }
        boolean[] exists = new boolean[]{false};
        diff = this.owner.lookupResult(a, b, exists);
        if (!exists[0]) {
            diff = compareFileContents(a, b);
            this.owner.cacheResult(a, b, diff);
        }
        a.getEntry().setSelected(false);
        b.getEntry().setSelected(false);
        a.getEntry().setDifferent(diff);
        b.getEntry().setDifferent(diff);
        a.getEntry().setMatched(true);
        b.getEntry().setMatched(true);
        return diff;
    }

    /**
     * Differing lengths or a path that is not a regular file end the check before any bytes are
     * read.
     */
    private boolean compareFileContents(CompareItem a, CompareItem b) {
        if (this.stopped) {
            return false;
        }
        File aFile = a.getFile();
        File bFile = b.getFile();
        this.owner.postStatus(a.getLabel());
        if (!aFile.isFile() || !bFile.isFile() || aFile.length() != bFile.length()) {
            return false;
        }
        if (!this.compareContent) {
            return true;
        }
        if (FolderCompareJni.isAvailable()) {
            return this.nativeComparator.compare(aFile.getAbsolutePath(), bFile.getAbsolutePath());
        }
        return filesEqual(aFile, bFile);
    }

    /**
     * Counts children, treating a null listing as zero, and stores the counts on the items. Two
     * empty directories are equal and differing counts are unequal. Otherwise each left child is
     * compared with the right children in order until one is equal; a left child without an equal
     * partner, or a stop, ends the loop with false. Children are wrapped in new CompareItems, so
     * their flags do not touch the displayed items.
     */
    private boolean compareDirectories(CompareItem a, CompareItem b, String aPath, String bPath) {
        if (this.stopped) {
            return false;
        }
        this.owner.postStatus(a.getLabel());
        File[] leftKids = a.getFile().listFiles();
        File[] rightKids = b.getFile().listFiles();
        int leftCount = (leftKids == null || leftKids.length <= 0) ? 0 : leftKids.length;
        int rightCount = (rightKids == null || rightKids.length <= 0) ? 0 : rightKids.length;
        a.setChildCount(leftCount);
        b.setChildCount(rightCount);
        if (leftCount == 0 && rightCount == 0) {
            return true;
        }
        if (leftCount != rightCount) {
            return false;
        }
        boolean matched = true;
        boolean lastMatch = false;
        for (int i = 0; i < leftCount; i++) {
            lastMatch = false;
            int j = 0;
            while (true) {
                if (j >= leftCount) {
                    break;
                } else if (this.stopped) {
                    lastMatch = false;
                    break;
                } else {
                    FileEntry fileA = new FileEntry();
                    fileA.setFileRelativeTo(leftKids[i], aPath);
                    CompareItem itemA = new CompareItem(fileA, false, -1, 1);
                    FileEntry fileB = new FileEntry();
                    fileB.setFileRelativeTo(rightKids[j], bPath);
                    CompareItem itemB = new CompareItem(fileB, false, -1, 1);
                    if (compareItems(itemA, itemB, aPath, bPath)) {
                        lastMatch = true;
                        break;
                    } else {
                        j++;
                    }
                }
            }
            matched = matched && lastMatch;
            if (!matched) {
                break;
            }
        }
        return matched;
    }

    /**
     * Fills a 65536-byte block from each stream, looping because read may return fewer bytes, then
     * compares counts and contents. Bytes past a short count are zeroed because the buffers still
     * hold the previous block. read1 and read2 become -1 only when a stream ends; e.g. two equal
     * 100000-byte files give a full first block, then 34464 bytes followed by -1 on both, and the
     * result is true. A read error counts as unequal.
     */
    private boolean streamsEqual(InputStream is1, InputStream is2) {
        if (is1 == is2) {
            return true;
        }
        if (is1 == null && is2 == null) {
            return true;
        }
        if (is1 == null || is2 == null) {
            return false;
        }
        try {
            byte[] data1 = new byte[65536];
            byte[] data2 = new byte[65536];
            int read1 = -1;
            int read2 = -1;
            while (true) {
                int count1 = 0;
                while (count1 < 65536 && (read1 = is1.read(data1, count1, 65536 - count1)) >= 0) {
                    count1 += read1;
                    if (this.stopped) {
                        return false;
                    }
                }
                int count2 = 0;
                while (count2 < 65536 && (read2 = is2.read(data2, count2, 65536 - count2)) >= 0) {
                    count2 += read2;
                    if (this.stopped) {
                        return false;
                    }
                }
                if (count1 != count2) {
                    return false;
                }
                if (count1 != 65536) {
                    Arrays.fill(data1, count1, 65536, (byte) 0);
                    Arrays.fill(data2, count2, 65536, (byte) 0);
                }
                if (!Arrays.equals(data1, data2)) {
                    return false;
                }
                if (this.stopped) {
                    return false;
                }
                // both streams must reach their end together
                if (read1 < 0 || read2 < 0) {
                    return read1 < 0 && read2 < 0;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the files only after their lengths agree, and closes both streams in finally.
     */
    private boolean filesEqual(File lf, File rf) {
        boolean equalContents = false;
        if (this.stopped) {
            return false;
        }
        if (lf.length() != rf.length()) {
            return false;
        }
        InputStream is = null;
        InputStream is2 = null;
        try {
            is = new FileInputStream(lf);
            is2 = new FileInputStream(rf);
            equalContents = streamsEqual(is, is2);
        } catch (Exception e2) {
            // unreadable files count as not equal
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (is2 != null) {
                    is2.close();
                }
            } catch (Exception e) {
            }
        }
        return equalContents;
    }

    public void setStopped(boolean status) {
        this.stopped = status;
    }

    public boolean getStopped() {
        return this.stopped;
    }
}
