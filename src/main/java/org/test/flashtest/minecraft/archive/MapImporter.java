/*
 * Finds a file named level.dat inside an archive and extracts it, or unpacks a whole archive into
 * a folder, using EGG, 7-Zip, RAR or legacy ZIP code chosen by a numeric mode. extractLevelDat
 * first lists the archive into the shared entries list (listEgg, or listSevenZip, which can hand
 * over to listRar). It then extracts the first entry whose path ends in level.dat by its archive
 * index and reports the written file through a one-slot array. The list and extract methods share
 * instance state: archiveFile, mode, charset, password, the cancelled flag and fallbackToLegacy. A
 * fast 7-Zip failure sets fallbackToLegacy, and later extraction steps on the same instance then
 * go to RAR. Apart from the EGG listing, every back end reports through a static listener that is
 * cleared before registration and again in finally; cancel() only raises a flag that those
 * listeners and the parse loops poll.
 */
package org.test.flashtest.minecraft.archive;

import android.content.Context;
import android.text.format.Formatter;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.test.flashtest.archive.egg.EggArchive;
import org.test.flashtest.archive.egg.EggListener;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.archive.ArchiveTask;
import org.test.flashtest.archive.LegacyZipExtractor;
import org.test.flashtest.archive.RarExtractor;
import org.test.flashtest.archive.SevenZipExtractor;
import org.test.flashtest.archive.SevenZipListingExtractor;
import org.test.flashtest.browser.dialog.entries.FileEntry;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class MapImporter {
    /**
     * Matched as a suffix of each listed path, so "world/level.dat" and a bare "level.dat" both
     * qualify, as would any path that merely ends in these characters.
     */
    private final String levelDatName = "level.dat";

    /**
     * Listing output shared between the list methods and extractLevelDat. Each list method clears
     * it first, and in the sorted passes missing parent folders are inserted just before the entry
     * that needs them.
     */
    private ArrayList<FileEntry> entries;
    /**
     * Set by cancel() and never reset here, so once raised, every later parse loop and extraction
     * on this instance stops early or returns its default result.
     */
    private boolean cancelled = false;

    /**
     * Last result code from listSevenZip or listRar; zero means the listing call succeeded and the
     * names delivered by the callback are parsed.
     */
    private int errorCode = 0;
    /**
     * Numeric archive type from the caller. 85 routes to the EGG code, and 82, 86, 92 and 128
     * select 7-Zip listing and extraction modes as traced in the methods below.
     */
    private int mode;
    /**
     * Passed to the plain ZIP listing, to 7-Zip single-entry extraction and to the legacy ZIP
     * extractor for entry names.
     */
    private String charset;

    /**
     * Given to every extractor; it starts empty, and each assignment in this class sets it back to
     * empty after a failed or password-flagged extraction.
     */
    private String password = "";
    private File archiveFile;
    private Context context;
    /**
     * Filled by the onFiles callback while a listing call runs and parsed after it returns; set to
     * null before each 7-Zip or RAR listing and again once the sorted copy is made.
     */
    private String[] entryNames = null;
    /**
     * Becomes true when a 7-Zip attempt on modes 82, 92 or 128 fails within two seconds. It is
     * never cleared, so later level.dat extraction and checkLevelDat for modes 82 and 92 on this
     * instance use the RAR extractors directly.
     */
    private boolean fallbackToLegacy = false;

    /**
     * The context is used only to format size labels with Android's Formatter.
     */
    public MapImporter(Context context) {
        this.context = context;
        entries = new ArrayList<FileEntry>();
    }

    /**
     * Lists the archive, then extracts only the first entry, in listing order, whose path ends in
     * level.dat into outpath and stores the file in extractedLevelDat[0]. The array needs at least
     * one slot, and that slot should start as null, because the return value is only whether the
     * slot is non-null afterwards. With an empty listing or no matching entry nothing is extracted
     * and false is returned. Mode 85 extracts with EGG code; other modes use RAR if
     * fallbackToLegacy is already set, and 7-Zip otherwise.
     */
    public boolean extractLevelDat(File inputFile, int inArcMode, String fileCharSet, File outpath,
                                   File[] extractedLevelDat) {
        this.archiveFile = inputFile;
        this.mode = inArcMode;
        this.charset = fileCharSet;

        // 85 is the EGG archive type
        if (this.mode == 85) {
            listEgg();

        } else {
            // Every non-EGG mode is listed through 7-Zip first; listSevenZip itself switches to
            // listRar and sets fallbackToLegacy when 7-Zip fails fast on modes 82, 92 or 128.
            listSevenZip();
        }

        boolean result = false;
        for (FileEntry entry : entries) {
            ErrorLogger.debug("ReadFileInArchiveFile", entry.getPath());
            if (entry.getPath().endsWith(levelDatName)) {
                if (this.mode == 85) {
                    // The entry carries the archive index the extractor needs in fileCount: its
                    // line position for EGG listings, or the last numeric field of the 7-Zip or
                    // RAR listing line.
                    extractEgg(outpath, entry, extractedLevelDat);
                } else {
                    if (fallbackToLegacy) {
                        extractRar(outpath, entry, extractedLevelDat);
                    } else {
                        extractSevenZip(outpath, entry, extractedLevelDat);
                    }
                }
                // Taken from the slot, not from the extractor's return value. A successful
                // extraction stores a File built from whatever path the callbacks captured,
                // possibly an empty one, while a cancelled, failed or password-flagged extraction
                // leaves the slot as it was.
                result = extractedLevelDat[0] != null;
                // Only the first match is extracted; later entries that also end in level.dat are
                // ignored.
                break;
            }
        }
        return result;
    }

    /**
     * Unpacks the whole archive into chkpath without listing it or searching for level.dat, and
     * returns whether the chosen extractor reported success. Mode 85 goes to checkEgg. Modes 82
     * and 92 go to 7-Zip, or to RAR once fallbackToLegacy is set, and the 7-Zip path can itself
     * retry as RAR. Every other mode, including 86 and 128, goes to the legacy ZIP extractor.
     */
    public boolean checkLevelDat(File inputFile, int inArcMode, String fileCharSet, File chkpath) {
        this.archiveFile = inputFile;
        this.mode = inArcMode;
        this.charset = fileCharSet;
        boolean result = false;
        if (this.mode == 85) {
            result = checkEgg(chkpath);
        } else if (this.mode == 82 || this.mode == 92) {
            if (fallbackToLegacy) {
                result = extractRarFile(chkpath);
            } else {
                result = extractSevenZipFile(chkpath);
            }
        } else {
            result = extractLegacyZip(chkpath);
        }
        return result;
    }

    /**
     * Only raises the flag: running work stops when a listener callback or loop next polls it, and
     * the flag stays set for the life of the instance.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Fills entries from the 7-Zip lister, whose onFiles callback delivers one pipe-separated line
     * per entry: path, usedSize, totalSize, isFolder, summary and count. Mode 86 lists with
     * MODE_ALL and modes 82, 92 and 128 with MODE_CURRENT, both using the current password; other
     * modes call listZip with charset. An open failure or a non-zero code returns with entries
     * empty, unless the RAR fallback fills it. After an exception, parsing still goes on with any
     * names the callback had already delivered.
     */
    private void listSevenZip() {
        entries.clear();
        entryNames = null;
        ArrayList<String> tempDirs = new ArrayList<String>();
        HashSet<String> addedDirs = new HashSet<String>();
        SevenZipListingExtractor sevenZipLister;

        sevenZipLister = new SevenZipListingExtractor();
        // While listing, outputDir points at the archive's parent folder; extraction later builds
        // its own lister aimed at the caller's output folder.
        sevenZipLister.outputDir = archiveFile.getParentFile().getAbsolutePath();

        try {
            if (!sevenZipLister.openArchive(archiveFile.getAbsolutePath())) {
                ErrorLogger.debug("Zipper", "7Zip 파일 목록 조회 실패");
                return;
            }
            // Un7Zip holds its listener statically, so any earlier one is removed before this
            // call's callback is attached, and the finally block removes it again.
            Un7Zip.clearListener();
            Un7Zip.addListener(new ArchiveCallback() {
                @Override
                public void onFile(String currentFile) {

                }

                @Override
                public void onProgress(int percent) {

                }

                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onFiles(String[] pathNames) {
                    // Keeps the delivered lines for parsing after the call returns. A cancel seen
                    // here also stops the native task, and the parse loops below stop on the same
                    // flag.
                    entryNames = pathNames;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }

                @Override
                public void onError(int errorCode) {

                }
            });

            // Start of the two-second window that decides whether a failure may fall back to RAR.
            long startTime = System.currentTimeMillis();
            errorCode = 0;

            if (mode == 86) {
                errorCode = sevenZipLister.listWithPassword(ArchiveTask.MODE_ALL, password);

            } else if (mode == 82 || mode == 92 || mode == 128) {
                errorCode = sevenZipLister.listWithPassword(ArchiveTask.MODE_CURRENT, password);
            } else {
                errorCode = sevenZipLister.listZip(charset);
            }

            if (errorCode != 0) {
                ErrorLogger.debug("Zipper", "Failed to List (7zip)");
                // Only modes 82, 92 and 128 may retry as RAR; other modes return with entries
                // empty.
                if (mode == 82 || mode == 92 || mode == 128) {
                    // a fast failure falls back to the RAR decoder
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    // Example: a 7-Zip failure after 400 ms switches to RAR and sets
                    // fallbackToLegacy, while a failure after 2500 ms returns with entries empty
                    // and no fallback.
                    if (elapsedTime >= 2000) {
                        return;
                    }
                    fallbackToLegacy = true;
                    // listRar clears entries and entryNames itself and fills entries from its own
                    // callback, so none of the parsing below runs after it.
                    listRar();
                    return;
                }
                return;
            }
        } catch (Exception e) {
            try {
                // Exceptions are logged only when the animate setting is on, and the inner catch
                // also swallows Errors raised while reading that setting.
                if (AppSettings.getInstance().animate) {
                    ErrorLogger.error(e);
                }
            } catch (Exception | Error ex) {
            }
        } finally {
            try {
                Un7Zip.clearListener();
                // Also stops any native task still running, whether the listing succeeded or not.
                Un7Zip.cancelTask();
            } catch (Exception e) {
            }
        }

        if (entryNames != null) {
            // Above 5000 lines the names are parsed in delivery order, with no sorting, no
            // synthesized parent folders and no duplicate check. A line is kept only if the
            // tokenizer reaches its sixth token, the count, so a line with five tokens is dropped.
            if (entryNames.length > 5000) {
                for (int i = 0; i < entryNames.length && !cancelled; i++) {
                    String line = entryNames[i];
                    if (line == null || line.length() == 0) {
                        continue;
                    }
                    // A single leading slash is removed so paths are relative to the archive, e.g.
                    // "/world/level.dat" becomes "world/level.dat"; a line that is only "/" stays
                    // as it is.
                    if (line.charAt(0) == '/' && line.length() > 1) {
                        line = line.substring(1, line.length());
                    }

                    FileEntry lineEntry = new FileEntry();
                    boolean validPath = false;
                    DelimitedTokenizer st2 = new DelimitedTokenizer(line, "|");
                    for (int nIndex = 0; st2.hasMore(); nIndex++) {
                        String token = st2.nextToken();
                        switch (nIndex) {
                            case 0:
                                lineEntry.setPath(token);
                                break;
                            case 1:
                                long usedSize = 0;
                                // A malformed number is logged and leaves the field at zero
                                // instead of dropping the line; the same holds for every numeric
                                // token below.
                                try {
                                    usedSize = Long.parseLong(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                lineEntry.usedSize = usedSize;
                                break;
                            case 2:
                                long totalSize = 0;
                                try {
                                    totalSize = Long.parseLong(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                lineEntry.totalSize = totalSize;
                                // The label is the human-readable form of totalSize, formatted
                                // with the constructor's context.
                                String label = Formatter.formatFileSize(context, lineEntry.totalSize);
                                lineEntry.label = label;
                                break;
                            case 3:
                                int isFolder = 0;
                                try {
                                    isFolder = Integer.parseInt(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                // Only the value 1 marks a folder; any other value, including an
                                // unparsable token, makes a file. Folder paths are given a
                                // trailing slash.
                                if (isFolder == 1) {
                                    lineEntry.directory = true;
                                    if (!lineEntry.path.endsWith("/")) {
                                        lineEntry.path += "/";
                                    }
                                } else {
                                    lineEntry.directory = false;
                                }
                                break;
                            case 4:
                                lineEntry.summary = token;
                                break;
                            case 5:
                                int entryCount = 0;
                                try {
                                    entryCount = Integer.parseInt(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                lineEntry.fileCount = entryCount;
                                // fileCount holds the archive index that extraction later passes
                                // to extractSelected, and reaching this token is what makes the
                                // line valid.
                                validPath = true;
                                break;
                            default:
                                break;
                        }
                    }

                    if (validPath) {
                        entries.add(lineEntry);
                    }
                }

                // Returns without the sorted pass, so entries keeps the unsorted order.
                return;
            }
            // A TreeSet orders the raw lines by their whole text and drops exact duplicates before
            // they are parsed.
            SortedSet<String> sorted = new TreeSet<String>();

            for (int i = 0; i < entryNames.length; i++) {
                sorted.add(entryNames[i]);
            }
            // Dropped here because only the sorted copy is read from now on.
            entryNames = null;
            for (String line : sorted) {
                if (cancelled) {
                    break;
                }
                if (line == null || line.length() == 0) {
                    continue;
                }
                // Same leading-slash strip as the unsorted pass.
                if (line.charAt(0) == '/' && line.length() > 1) {
                    line = line.substring(1, line.length());
                }

                FileEntry lineEntry = new FileEntry();
                DelimitedTokenizer st2 = new DelimitedTokenizer(line, "|");
                for (int nIndex = 0; st2.hasMore(); nIndex++) {
                    String token = st2.nextToken();
                    switch (nIndex) {
                        case 0:
                            lineEntry.setPath(token);
                            break;
                        case 1:
                            long usedSize = 0;
                            try {
                                usedSize = Long.parseLong(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            lineEntry.usedSize = usedSize;
                            break;
                        case 2:
                            long totalSize = 0;
                            try {
                                totalSize = Long.parseLong(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            lineEntry.totalSize = totalSize;
                            String label = Formatter.formatFileSize(context, lineEntry.totalSize);
                            lineEntry.label = label;
                            break;
                        case 3:
                            int isFolder = 0;
                            try {
                                isFolder = Integer.parseInt(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            // As above, folder paths end in "/", which matches the keys used for
                            // the synthesized parent folders, so an explicit folder line can be
                            // recognized as already present.
                            if (isFolder == 1) {
                                lineEntry.directory = true;
                                if (!lineEntry.path.endsWith("/")) {
                                    lineEntry.path += "/";
                                }
                            } else {
                                lineEntry.directory = false;
                            }
                            break;
                        case 4:
                            lineEntry.summary = token;
                            break;
                        case 5:
                            int entryCount = 0;
                            try {
                                entryCount = Integer.parseInt(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            lineEntry.fileCount = entryCount;
                            break;
                        default:
                            break;
                    }
                }
                // Collects the missing ancestor folders of this entry, nearest first, and stops at
                // the first one already recorded. Example for "a/b/level.dat" with nothing
                // recorded: parentPath gives "a/b", stored as "a/b/", then "a", stored as "a/",
                // and the empty string ends the loop.
                tempDirs.clear();
                String tempPath = parentPath(lineEntry.path);
                while (tempPath != null && tempPath.length() > 0) {
                    tempPath = tempPath + "/";
                    if (addedDirs.contains(tempPath)) { // if contain
                        break;
                    }
                    tempDirs.add(tempPath);
                    tempPath = parentPath(tempPath);
                }
                FileEntry tmpDirEntry;
                if (tempDirs.size() > 0) {
                    // Added in reverse so the list reads "a/", then "a/b/", then the entry itself,
                    // outermost folder first; each is a directory FileEntry with an empty third
                    // argument.
                    for (int i = tempDirs.size() - 1; i >= 0; i--) {
                        tmpDirEntry = new FileEntry(true, tempDirs.get(i), "");
                        entries.add(tmpDirEntry);
                        addedDirs.add(tempDirs.get(i));
                    }
                }

                // Set.add returns false for a path already present, so a folder line for a folder
                // synthesized earlier, or a repeated path, is not added a second time.
                if (addedDirs.add(lineEntry.path)) {
                    entries.add(lineEntry);
                }
            }
            sorted.clear();
            tempDirs.clear();
            addedDirs.clear();
        }
    }

    /**
     * Fills entries from the EGG file-info list, whose lines are path, usedSize, totalSize and a
     * mark flag, keeping the archive order. Each entry's fileCount is its position in that array,
     * and extractEgg passes it as the index to extract; blank lines are skipped but still use up a
     * position. A null list leaves entries empty, and the loop stops at once on cancel.
     */
    private void listEgg() {
        entries.clear();

        ArrayList<String> tempDirs = new ArrayList<String>();
        SortedSet<String> addedDirs = new TreeSet<String>();
        String[] eggFileInfoList = UnEgg.getFileInfoListTask(archiveFile.getAbsolutePath());

        if (eggFileInfoList != null) {
            for (int i = 0; i < eggFileInfoList.length && !cancelled; i++) {
                String line = eggFileInfoList[i];
                if (line == null || line.length() == 0) {
                    continue;
                }

                FileEntry lineEntry = new FileEntry();
                // Position-based index: the third non-blank line after one blank line still gets
                // fileCount 3.
                lineEntry.fileCount = i;
                DelimitedTokenizer st2 = new DelimitedTokenizer(line, "|");
                for (int nIndex = 0; st2.hasMore(); nIndex++) {
                    String token = st2.nextToken();
                    switch (nIndex) {
                        case 0:
                            lineEntry.setPath(token);
                            break;
                        case 1:
                            long usedSize = 0;
                            try {
                                usedSize = Long.parseLong(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            lineEntry.usedSize = usedSize;

                            break;
                        case 2:
                            long totalSize = 0;
                            try {
                                totalSize = Long.parseLong(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            lineEntry.totalSize = totalSize;
                            String label = Formatter.formatFileSize(context, lineEntry.totalSize);
                            lineEntry.label = label;

                            break;
                        case 3:

                            int isMark = 0;
                            try {
                                isMark = Integer.parseInt(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            // Token 3 sets marked only when it equals 1. EGG lines carry no folder
                            // token here, so only the synthesized parents are created as directory
                            // entries.
                            if (isMark == 1) {
                                lineEntry.marked = true;
                            } else {
                                lineEntry.marked = false;
                            }

                            break;
                        default:
                            break;
                    }
                }

                tempDirs.clear();

                // Same ancestor walk as the 7-Zip sorted pass, with parents recorded under a
                // trailing slash so each folder is added once even when many files share it.
                String tempPath = parentPath(lineEntry.path);
                while (tempPath != null && tempPath.length() > 0) {
                    tempPath = tempPath + "/";
                    if (addedDirs.contains(tempPath)) { // if contain
                        break;
                    }
                    tempDirs.add(tempPath);
                    tempPath = parentPath(tempPath);
                }
                FileEntry tmpDirEntry;
                if (tempDirs.size() > 0) {
                    for (int j = tempDirs.size() - 1; j >= 0; j--) {
                        tmpDirEntry = new FileEntry(true, tempDirs.get(j), "");
                        entries.add(tmpDirEntry);
                        addedDirs.add(tempDirs.get(j));
                    }
                }

                // Unlike the 7-Zip and RAR sorted passes, the entry is added without a duplicate
                // check, so a repeated path appears twice.
                entries.add(lineEntry);

                addedDirs.add(lineEntry.path);
            }

            addedDirs.clear();

            tempDirs.clear();
        }
    }

    /**
     * RAR counterpart of listSevenZip, reached from its fast-failure fallback. Lines carry seven
     * fields: path, usedSize, totalSize, isFolder, summary, an encrypted flag and count. The
     * archive index is therefore the seventh token, and a non-zero sixth token marks the entry.
     */
    private void listRar() {
        entries.clear();

        entryNames = null;

        ArrayList<String> tempDirs = new ArrayList<String>();
        HashSet<String> addedDirs = new HashSet<String>();
        RarExtractor rarLister;

        rarLister = new RarExtractor();
        // Here outputDir is the archive path itself, and the current password is set before
        // listing.
        rarLister.outputDir = archiveFile.getAbsolutePath();
        rarLister.password = password;
        try {
            if (!rarLister.openArchive(archiveFile.getAbsolutePath())) {
                ErrorLogger.debug("Zipper", "Rar 파일 목록 조회 실패");
                return;
            }

            UnRar.clearListener();
            // Same callback pattern as the 7-Zip listing: lines are stored for the parse below,
            // and a cancel stops the native task.
            UnRar.addListener(new ArchiveCallback() {
                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onFiles(String[] pathNames) {
                    entryNames = pathNames;

                    if (cancelled) {
                        UnRar.cancelTask();
                    }
                }

                @Override
                public void onFile(String currentFile) {
                }

                @Override
                public void onProgress(int percent) {
                }

                @Override
                public void onError(int errorCode) {
                }
            });

            // There is no further fallback: a non-zero code returns with entries empty.
            errorCode = rarLister.list();
            if (errorCode != 0) {
                ErrorLogger.debug("Zipper", "Failed to List (Rar)");
                return;
            }
        } catch (Exception e) {
            try {
                if (AppSettings.getInstance().animate) {
                    ErrorLogger.error(e);
                }
            } catch (Exception | Error ex) {
            }
        } finally {
            try {
                UnRar.clearListener();
                UnRar.cancelTask();
            } catch (Exception e) {
            }
        }

        if (entryNames != null) {
            // Above 5000 lines: a single unsorted pass as in listSevenZip, where a line is kept
            // only when the seventh token, the count, is reached.
            if (entryNames.length > 5000) {
                for (int i = 0; i < entryNames.length && !cancelled; i++) {
                    String line = entryNames[i];
                    if (line == null || line.length() == 0) {
                        continue;
                    }

                    FileEntry lineEntry = new FileEntry();
                    boolean validPath = false;
                    DelimitedTokenizer st2 = new DelimitedTokenizer(line, "|");
                    for (int nIndex = 0; st2.hasMore(); nIndex++) {
                        String token = st2.nextToken();
                        switch (nIndex) {
                            case 0:
                                lineEntry.setPath(token);
                                break;
                            case 1:
                                long usedSize = 0;
                                try {
                                    usedSize = Long.parseLong(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                lineEntry.usedSize = usedSize;
                                break;
                            case 2:
                                long totalSize = 0;
                                try {
                                    totalSize = Long.parseLong(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                lineEntry.totalSize = totalSize;
                                String label = Formatter.formatFileSize(context, lineEntry.totalSize);
                                lineEntry.label = label;
                                break;
                            case 3:
                                int isFolder = 0;
                                try {
                                    isFolder = Integer.parseInt(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                if (isFolder == 1) {
                                    lineEntry.directory = true;
                                    if (!lineEntry.path.endsWith("/")) {
                                        lineEntry.path += "/";
                                    }
                                } else {
                                    lineEntry.directory = false;
                                }
                                break;
                            case 4:
                                lineEntry.summary = token;
                                break;
                            case 5:
                                int isEnc = 0;
                                try {
                                    isEnc = Integer.parseInt(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                // Any non-zero value sets marked; zero or an unparsable token
                                // leaves marked at its default.
                                if (isEnc != 0) {

                                    lineEntry.marked = true; /* password */
                                }
                                break;
                            case 6:
                                int entryCount = 0;
                                try {
                                    entryCount = Integer.parseInt(token);
                                } catch (Exception e) {
                                    ErrorLogger.error(e);
                                }
                                lineEntry.fileCount = entryCount;
                                validPath = true;
                                break;
                            default:
                                break;
                        }
                    }

                    if (validPath) {
                        entries.add(lineEntry);
                    }
                }

                return;
            }
            SortedSet<String> sorted = new TreeSet<String>();

            for (int i = 0; i < entryNames.length; i++) {
                sorted.add(entryNames[i]);
            }

            entryNames = null;
            // Sorted pass matching listSevenZip's, except that RAR lines get no leading-slash
            // strip.
            for (String line : sorted) {
                if (cancelled) {
                    break;
                }
                if (line == null || line.length() == 0) {
                    continue;
                }
                FileEntry lineEntry = new FileEntry();

                DelimitedTokenizer st2 = new DelimitedTokenizer(line, "|");
                for (int nIndex = 0; st2.hasMore(); nIndex++) {
                    String token = st2.nextToken();
                    switch (nIndex) {
                        case 0:
                            lineEntry.setPath(token);
                            break;
                        case 1:
                            long usedSize = 0;
                            try {
                                usedSize = Long.parseLong(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            lineEntry.usedSize = usedSize;

                            break;
                        case 2:
                            long totalSize = 0;
                            try {
                                totalSize = Long.parseLong(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            lineEntry.totalSize = totalSize;
                            String label = Formatter.formatFileSize(context, lineEntry.totalSize);
                            lineEntry.label = label;
                            break;
                        case 3:
                            int isFolder = 0;
                            try {
                                isFolder = Integer.parseInt(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            if (isFolder == 1) {
                                lineEntry.directory = true;
                                if (!lineEntry.path.endsWith("/")) {
                                    lineEntry.path += "/";
                                }
                            } else {
                                lineEntry.directory = false;
                            }

                            break;
                        case 4:
                            lineEntry.summary = token;

                            break;
                        case 5:
                            int isEnc = 0;
                            try {
                                isEnc = Integer.parseInt(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            if (isEnc != 0) {

                                lineEntry.marked = true; /* password */
                            }

                            break;
                        case 6:
                            int entryCount = 0;
                            try {
                                entryCount = Integer.parseInt(token);
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                            lineEntry.fileCount = entryCount;
                            break;
                        default:
                            break;
                    }
                }
                tempDirs.clear();
                // Ancestor folders are built and added outermost first, exactly as in the 7-Zip
                // sorted pass.
                String tempPath = parentPath(lineEntry.path);
                while (tempPath != null && tempPath.length() > 0) {
                    tempPath = tempPath + "/";
                    if (addedDirs.contains(tempPath)) { // if contain
                        break;
                    }
                    tempDirs.add(tempPath);
                    tempPath = parentPath(tempPath);
                }
                FileEntry tmpDirEntry;
                if (tempDirs.size() > 0) {
                    for (int i = tempDirs.size() - 1; i >= 0; i--) {
                        tmpDirEntry = new FileEntry(true, tempDirs.get(i), "");
                        entries.add(tmpDirEntry);
                        addedDirs.add(tempDirs.get(i));
                    }
                }

                if (addedDirs.add(lineEntry.path)) {
                    entries.add(lineEntry);
                }
            }
            sorted.clear();
            tempDirs.clear();
            addedDirs.clear();
        }
    }

    /**
     * Extracts the single entry whose archive index is entry.fileCount into outPath and reports
     * the written file through legvelDat[0]. The file path comes from the first onFile callback
     * whose path, joined to outPath, stays inside outPath. Returns 20 when the extractor answers
     * 20, after marking the entry and clearing the password, and 0 in all other cases. A fast
     * failure on modes 82, 92 or 128 hands over to extractRar and returns its result.
     */
    private Long extractSevenZip(File outPath, FileEntry entry, File[] legvelDat) {
        Long res = 0l;
        try {
            if (cancelled) {
                return res;
            }
            final File archive = outPath;
            final StringBuilder pathBuilder = new StringBuilder();
            // A list copied into a long array gives extractSelected its index array; here it
            // always holds exactly one index.
            final ArrayList<Long> selindex = new ArrayList<Long>();
            {
                selindex.add(Long.valueOf(entry.fileCount));
            }
            long[] selectedIndex = new long[selindex.size()];
            for (int i = 0; i < selindex.size(); i++) {
                selectedIndex[i] = selindex.get(i);
            }

            SevenZipListingExtractor sevenZipLister;

            sevenZipLister = new SevenZipListingExtractor();
            // Unlike the listing pass, this lister writes into the caller's output folder.
            sevenZipLister.outputDir = archive.getAbsolutePath();

            try {
                if (!sevenZipLister.openArchive(archiveFile.getAbsolutePath())) {
                    ErrorLogger.debug("Zipper", "7Zip 파일 압축해제 실패");
                    return res;
                }
                // The password is applied after openArchive succeeds and before extraction starts.
                sevenZipLister.password = password;

                Un7Zip.clearListener();
                Un7Zip.addListener(new ArchiveCallback() {

                    @Override
                    public void onMessage(String message) {
                        // Every progress-type callback polls the flag so that a cancel takes
                        // effect during extraction.
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onProgress(int percent) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFiles(String[] pathNames) {

                    }

                    @Override
                    public void onFile(String currentFile) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                        if (StringUtils.isNotEmpty(currentFile)) {
                            String path = archive.getAbsolutePath();
                            // Example: outPath "/sdcard/out" and currentFile "world/level.dat"
                            // give "/sdcard/out/world/level.dat"; a name that already starts with
                            // "/" is appended without an extra slash.
                            if (!currentFile.startsWith("/")) {
                                path = path + "/";
                            }
                            path = path + currentFile;

                            // Only the first reported path is kept, and only if it resolves inside
                            // outPath, so a name such as "../x" that leaves the folder is never
                            // recorded.
                            if (pathBuilder.length() == 0 && isInsideDir(archive, path)) {
                                pathBuilder.append(path);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }

                });

                int rarmode = ArchiveTask.MODE_SELECTED;
                long startTime = System.currentTimeMillis();

                // Mode 86 extracts with MODE_ALL, 82 and 92 with MODE_CURRENT, and every other
                // mode, including 128, with MODE_SELECTED.
                if (mode == 86) {
                    rarmode = ArchiveTask.MODE_ALL;
                } else if (mode == 82 || mode == 92) {
                    rarmode = ArchiveTask.MODE_CURRENT;
                }

                int result = sevenZipLister.extractSelected(selectedIndex, rarmode, charset);
                if (result == 0) {
                    // If no callback path qualified, pathBuilder is empty and the slot receives a
                    // File with an empty path.
                    legvelDat[0] = new File(pathBuilder.toString());
                } else if (20 == result) {
                    ErrorLogger.debug("Zipper", "Enter Password:");
                    // Result 20 is logged as a password prompt: the lister is told to cancel, the
                    // entry is marked and 20 is returned.
                    sevenZipLister.setCancelled(true);
                    entry.marked = true;
                    res = 20L;
                    password = "";
                } else if (255 != result) {
                    password = "";
                    ErrorLogger.debug("Zipper", "Failed to List (7zip)");
                    if (mode == 82 || mode == 92 || mode == 128) {
                        // a fast failure falls back to the RAR decoder
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        // Same two-second rule as the listing, measured from startTime: a failure
                        // after 1.5 s switches to extractRar and sets fallbackToLegacy for later
                        // calls, while one after 3 s returns 0 and leaves the slot untouched.
                        if (elapsedTime >= 2000) {
                            return res;
                        }
                        fallbackToLegacy = true;
                        // The RAR retry reuses entry.fileCount as its index.
                        return extractRar(outPath, entry, legvelDat);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.error(e);
            } finally {
                try {
                    Un7Zip.clearListener();
                    // Runs on every exit from the inner try, including the early returns. For the
                    // RAR handover it runs only after extractRar has finished, because the return
                    // value is computed first.
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }

            selindex.clear();
        } catch (Exception e) {
            ErrorLogger.error(e);
        }
        return res;
    }

    /**
     * Unpacks the whole archive into outPath with the legacy ZIP extractor, using charset for
     * names and the current password, and returns true only for result 0. Progress arrives through
     * the Un7Zip listener, which lets a cancel stop it. Result 255 leaves the password as is,
     * while 20 and any other failure clear it; there is no fallback.
     */
    private boolean extractLegacyZip(File outPath) {
        boolean succ = false;
        try {
            if (cancelled) {
                return succ;
            }
            LegacyZipExtractor legacyZip;

            legacyZip = new LegacyZipExtractor();
            legacyZip.outputDir = outPath.getAbsolutePath();
            legacyZip.charset = charset;
            try {
                if (!legacyZip.openArchive(archiveFile.getAbsolutePath())) {
                    ErrorLogger.debug("Zipper", "7Zip 파일 압축해제 실패");
                    return succ;
                }
                legacyZip.password = password;
                Un7Zip.clearListener();
                Un7Zip.addListener(new ArchiveCallback() {

                    @Override
                    public void onMessage(String message) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onProgress(int percent) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFiles(String[] pathNames) {
                    }

                    @Override
                    public void onFile(String currentFile) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }
                });

                // extract() unpacks everything, so checkLevelDat's folder receives every entry,
                // not only level.dat.
                int result = legacyZip.extract();
                if (result == 0) {
                    succ = true;
                } else if (20 == result) {
                    password = "";
                } else if (255 != result) {
                    password = "";
                    ErrorLogger.debug("Zipper", "Failed to List (7zip)");
                }
            } catch (Exception e) {
                ErrorLogger.error(e);
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            ErrorLogger.error(e);
        }
        return succ;
    }

    /**
     * Whole-archive 7-Zip extraction into outPath, used by checkLevelDat for modes 82 and 92.
     * Returns true on result 0. A failure other than 20 or 255 that comes within two seconds of
     * starting sets fallbackToLegacy and returns whatever extractRarFile reports.
     */
    private boolean extractSevenZipFile(File outPath) {
        boolean succ = false;
        try {
            if (cancelled) {
                return succ;
            }
            SevenZipExtractor sevenZipLister;

            sevenZipLister = new SevenZipExtractor();
            sevenZipLister.outputDir = outPath.getAbsolutePath();

            try {
                if (!sevenZipLister.openArchive(archiveFile.getAbsolutePath())) {
                    ErrorLogger.debug("Zipper", "7Zip 파일 압축해제 실패");
                    return succ;
                }
                sevenZipLister.password = password;

                Un7Zip.clearListener();
                Un7Zip.addListener(new ArchiveCallback() {

                    @Override
                    public void onMessage(String message) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onProgress(int percent) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFiles(String[] pathNames) {
                    }

                    @Override
                    public void onFile(String currentFile) {
                        if (cancelled) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }
                });
                // Taken just before extract() so the two-second window covers only the extraction
                // call.
                long startTime = System.currentTimeMillis();

                int result = sevenZipLister.extract();
                if (result == 0) {
                    succ = true;
                } else if (20 == result) {
                    password = "";
                } else if (255 != result) {
                    password = "";
                    ErrorLogger.debug("Zipper", "Failed to List (7zip)");
                    // a fast failure falls back to the RAR decoder
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    // Example: a failure after 800 ms leads to a RAR attempt, and one after 2.4 s
                    // returns false with no fallback.
                    if (elapsedTime >= 2000) {
                        return succ;
                    }
                    fallbackToLegacy = true;
                    // The RAR retry runs while this method's Un7Zip listener is still registered;
                    // that listener is removed in the finally below.
                    succ = extractRarFile(outPath);
                }

            } catch (Exception e) {
                ErrorLogger.error(e);
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            ErrorLogger.error(e);
        }
        return succ;
    }

    /**
     * RAR counterpart of extractSevenZip for one entry by index, called directly once
     * fallbackToLegacy is set, or as the 7-Zip fast-failure retry. Results 20 and 21 both count as
     * a password prompt and return 20 after marking the entry. Result 255 changes nothing, and any
     * other failure clears the password and returns 0 with no further fallback.
     */
    private Long extractRar(File outPath, FileEntry entry, File[] legvelDat) {
        Long res = 0l;
        try {
            if (cancelled) {
                return res;
            }
            final File archive = outPath;
            final StringBuilder pathBuilder = new StringBuilder();
            final ArrayList<Long> selindex = new ArrayList<Long>();
            {
                selindex.add(Long.valueOf(entry.fileCount));
            }
            long[] selectedIndex = new long[selindex.size()];
            for (int i = 0; i < selindex.size(); i++) {
                selectedIndex[i] = selindex.get(i);
            }
            RarExtractor rarLister;

            rarLister = new RarExtractor();

            // Output goes to the caller's folder, and the password is applied only after
            // openArchive succeeds.
            rarLister.outputDir = archive.getAbsolutePath();
            try {
                if (!rarLister.openArchive(archiveFile.getAbsolutePath())) {
                    ErrorLogger.debug("Zipper", "Rar 파일 압축해제 실패");
                    return res;
                }
                rarLister.password = password;

                UnRar.clearListener();
                UnRar.addListener(new ArchiveCallback() {

                    @Override
                    public void onMessage(String message) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onProgress(int percent) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onFiles(String[] pathNames) {

                    }

                    @Override
                    public void onFile(String currentFile) {

                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                        if (StringUtils.isNotEmpty(currentFile)) {
                            String path = archive.getAbsolutePath();
                            if (!currentFile.startsWith("/")) {
                                path = path + "/";
                            }
                            path = path + currentFile;

                            // Same rule as the 7-Zip variant: the first reported path that stays
                            // inside outPath is kept.
                            if (pathBuilder.length() == 0 && isInsideDir(archive, path)) {
                                pathBuilder.append(path);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }

                });

                // Unlike the 7-Zip call, no mode or charset is passed; the index array alone
                // selects the entry.
                int result = rarLister.extractSelected(selectedIndex);
                if (result == 0) {
                    // As with 7-Zip, success stores a File even when pathBuilder is still empty.
                    legvelDat[0] = new File(pathBuilder.toString());
                } else if (20 == result || 21 == result) {
                    ErrorLogger.debug("Zipper", "Enter Password:");
                    rarLister.setCancelled(true);
                    entry.marked = true;
                    res = 20L;
                    password = "";
                } else if (255 != result) {
                    password = "";
                }
            } catch (Exception e) {
                ErrorLogger.error(e);
            } finally {
                try {
                    UnRar.clearListener();
                    UnRar.cancelTask();
                } catch (Exception e) {
                }
            }

            selindex.clear();
        } catch (Exception e) {
            ErrorLogger.error(e);
        }

        return res;
    }

    /**
     * Whole-archive RAR extraction into outPath, reached from checkLevelDat once fallbackToLegacy
     * is set or from the retry in extractSevenZipFile. Returns true only for result 0. Results 20
     * and 21 and any code other than 255 clear the password.
     */
    private boolean extractRarFile(File outPath) {
        boolean succ = false;
        try {
            if (cancelled) {
                return succ;
            }
            RarExtractor rarLister;

            rarLister = new RarExtractor();
            rarLister.outputDir = outPath.getAbsolutePath();
            try {
                if (!rarLister.openArchive(archiveFile.getAbsolutePath())) {
                    ErrorLogger.debug("Zipper", "Rar 파일 압축해제 실패");
                    return succ;
                }
                rarLister.password = password;

                UnRar.clearListener();
                UnRar.addListener(new ArchiveCallback() {

                    @Override
                    public void onMessage(String message) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onProgress(int percent) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onFiles(String[] pathNames) {
                    }

                    @Override
                    public void onFile(String currentFile) {
                        if (cancelled) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {

                    }

                });

                int result = rarLister.extract();
                if (result == 0) {
                    succ = true;
                } else if (20 == result || 21 == result) {
                    password = "";
                } else if (255 != result) {
                    password = "";
                }
            } catch (Exception e) {
                ErrorLogger.error(e);
            } finally {
                try {
                    UnRar.clearListener();
                    UnRar.cancelTask();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            ErrorLogger.error(e);
        }

        return succ;
    }

    /**
     * Extracts the entry at index entry.fileCount from an EGG archive into outPath. When extract
     * returns true, it stores the output file in legvelDat[0]; otherwise it clears the password.
     * It always returns 0, and an archive that fails to open leaves the slot and password
     * untouched.
     */
    private Long extractEgg(File outPath, FileEntry entry, File[] legvelDat) {
        Long res = 0l;
        try {
            if (cancelled) {
                return res;
            }
            try {
                final File archive = outPath;
                final StringBuilder pathBuilder = new StringBuilder();
                final ArrayList<Long> selindex = new ArrayList<Long>();
                {
                    selindex.add(Long.valueOf(entry.fileCount));
                }
                long[] selectedIndex = new long[selindex.size()];
                for (int i = 0; i < selindex.size(); i++) {
                    selectedIndex[i] = selindex.get(i);
                }

                if (!cancelled) {
                    UnEgg.clearListener();
                    UnEgg.addListener(new EggListener() {

                        @Override
                        public void onProgress(int percent) {
                            if (cancelled) {
                                UnEgg.cancelTask();
                            }
                        }

                        @Override
                        public void onFileStart(String currentFile) {

                            // Only the start of the requested entry is recorded: names are
                            // compared case-insensitively with the listed path, and the joined
                            // path must stay inside outPath.
                            if (entry.path.equalsIgnoreCase(currentFile) && StringUtils.isNotEmpty(currentFile)) {
                                String path = archive.getAbsolutePath();
                                if (!currentFile.startsWith("/")) {
                                    path = path + "/";
                                }
                                path = path + currentFile;

                                if (pathBuilder.length() == 0 && isInsideDir(archive, path)) {
                                    pathBuilder.append(path);
                                }
                            }

                            if (cancelled) {
                                UnEgg.cancelTask();
                            }
                        }

                        @Override
                        public void onFileEnd(String message) {
                            if (cancelled) {
                                UnEgg.cancelTask();
                            }
                        }
                    });
                    int[] retErrCd = new int[1];
                    EggArchive eggLister = new EggArchive();
                    if (eggLister.openArchive(archiveFile.getAbsolutePath())) {
                        // outputDir and password are set only after openArchive succeeds.
                        eggLister.outputDir = archive.getAbsolutePath();
                        eggLister.password = password;
                        // The index array limits extraction to the one listed entry, unlike the
                        // whole-archive call in checkEgg.
                        if (eggLister.extract(retErrCd, selectedIndex)) {
                            legvelDat[0] = new File(pathBuilder.toString());
                        } else {
                            password = "";
                        }
                    }
                    selindex.clear();
                }
            } catch (Exception e) {
                ErrorLogger.error(e);
            } finally {
                try {
                    // Only the listener is cleared on exit; unlike the 7-Zip and RAR paths, no
                    // cancelTask call follows.
                    UnEgg.clearListener();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            ErrorLogger.error(e);
        }

        return res;
    }

    /**
     * Whole-archive EGG extraction into outPath for checkLevelDat. Returns true when extract
     * succeeds, false with the password cleared when it fails, and false with nothing changed when
     * the archive cannot be opened. The listener only passes on cancellation.
     */
    private boolean checkEgg(File outPath) {
        boolean succ = false;
        try {
            if (cancelled) {
                return succ;
            }

            UnEgg.clearListener();
            UnEgg.addListener(new EggListener() {

                @Override
                public void onProgress(int percent) {
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }
                }

                @Override
                public void onFileStart(String currentFile) {
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }
                }

                @Override
                public void onFileEnd(String message) {
                    if (cancelled) {
                        UnEgg.cancelTask();
                    }
                }
            });
            int[] retErrCd = new int[1];
            EggArchive eggLister = new EggArchive();
            if (eggLister.openArchive(archiveFile.getAbsolutePath())) {
                eggLister.outputDir = outPath.getAbsolutePath();
                eggLister.password = password;
                // No index array is passed, so every entry is extracted.
                if (eggLister.extract(retErrCd)) {
                    succ = true;
                } else {
                    password = "";
                }
            }
        } catch (Exception e) {
            ErrorLogger.error(e);
        } finally {
            try {
                UnEgg.clearListener();
            } catch (Exception e) {
            }
        }

        return succ;
    }

    /**
     * Parses a decimal long, logging and returning 0 for a malformed or null string; e.g. "4096"
     * gives 4096 and "4k" gives 0.
     */
    private long parseLongOrZero(String str) {
        long result = 0;
        try {
            result = Long.parseLong(str);
        } catch (Exception e) {
            ErrorLogger.error(e);
        }
        return result;
    }

    /**
     * Int counterpart: "1" gives 1, while "" and an out-of-range value such as "3000000000" both
     * give 0 after the failure is logged.
     */
    private int parseIntOrZero(String str) {
        int result = 0;
        try {
            result = Integer.parseInt(str);
        } catch (Exception e) {
            ErrorLogger.error(e);
        }
        return result;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. Example: base "/sdcard/out" accepts "/sdcard/out" itself and
     * "/sdcard/out/world/level.dat", but rejects "/sdcard/outside/x", because the prefix includes
     * the trailing separator, and also rejects "/sdcard/out/../x". An IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideDir(File baseDir, String path) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.equals(basePath)
                    || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Drops one trailing separator, then returns the text before the last separator, or an empty
     * string when there is none. With "/" as separator: "a/b/c.dat" gives "a/b", "a/b/" gives "a",
     * and "a", "a/" and "/a" all give "", which ends the ancestor loops in the list methods.
     */
    private String parentPath(String text) {
        String path = text;
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf(File.separator);
        if (index != -1 && index != path.length() - 1) {
            path = path.substring(0, index);
        } else {
            path = "";
        }

        return path;
    }
}
