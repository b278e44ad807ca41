/*
 * Copies, moves or deletes a list of paths held in an UnZipWork and reports progress through the
 * owning UnZipService. execute stores the work item and runs a FileTask on the calling thread. The
 * task picks the operation from job.mode, walks job.entries, and writes its counters (doneCount,
 * totalCount, doneSize, totalSize, name) into the shared job, calling updateProgress after each
 * change. Loops stop once job.overwrite is set, and job.started plus job.note carry failure state
 * to reportResult. Name clashes follow a mode read from settings: 0 skips, 1 overwrites unless
 * source and target are the same file, 2 renames.
 */
package org.test.flashtest.serviceback;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

import org.dalvero.zippertools.R;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DocumentFileWriter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class FileJob {
    /**
     * Operation codes compared against job.mode in runOperation and reportResult; any other value
     * makes runOperation do nothing.
     */
    public static int MODE_COPY = 1;
    public static int MODE_MOVE = 2;
    public static int MODE_DELETE = 3;
    
    private String tag = "CmdProgressDialog";
    
    public final String threadName = "zipper:CmdProgressDialog";
    private UnZipService service;
    private FileTask worker = null;

    private UnZipWork job;
    /**
     * Set only by the KitKat fallback in copyFile, when a plain FileOutputStream cannot be opened.
     */
    private DocumentFileWriter docWriter;

    private Context context;

    private boolean ready = true;

    /**
     * Does the actual work for one UnZipWork; every method reads and writes the outer job field,
     * so only one operation may run per FileJob at a time.
     */
    private class FileTask {
        private Context context = null;
        /**
         * The default 4096 is raised in runOperation when enough memory is free; the buffer is
         * shared by all copyFile calls of one operation.
         */
        private int bufferSize = 4096;
        private byte[] buffer = null;

        public FileTask(Context context) {
            this.context = context;
        }
        
        /**
         * runOperation only ever returns 0 when it returns normally, so reportResult runs after
         * every completed or failed operation.
         */
        public void run() {
            // doInBackground
            Long result = runOperation();

            // onPostExecute
            if (result >= 0) {
                reportResult(result);
            }
        }

        /**
         * Copy and move get a 64535-byte buffer when more than 50 MB is reported free, otherwise
         * 4096 bytes; delete needs no buffer. The clash mode comes from the uiTheme setting. On
         * success job.started is cleared; on any Exception or OutOfMemoryError it is set and
         * job.note takes the error message, which reportResult later treats as failure. The
         * finally block drops the buffer so it can be collected even after an error.
         */
        protected Long runOperation() {
            try {
                if (MODE_COPY == job.mode) {
                    if (DeviceUtil.getAvailableMemoryMb(context) > 50) {
                        bufferSize = 64535;
                    }
                    buffer = new byte[bufferSize];
                    int mode = AppSettings.getInstance().uiTheme;
                    copyFiles(mode);
                } else if (MODE_MOVE == job.mode) {
                    if (DeviceUtil.getAvailableMemoryMb(context) > 50) {
                        bufferSize = 64535;
                    }
                    buffer = new byte[bufferSize];
                    int mode = AppSettings.getInstance().uiTheme;
                    moveFiles(mode);
                } else if (MODE_DELETE == job.mode) {
                    deleteFiles();
                }
                job.started = false;
            } catch (Exception e) {
                job.started = true;
                job.note = e.getMessage();
                ErrorLogger.log(e);
            } catch (OutOfMemoryError e) {
                job.started = true;
                job.note = e.getMessage();
                ErrorLogger.log(e);

                // After an out-of-memory failure a collection is requested so the service can
                // continue.
                DeviceUtil.requestGc();
            } finally {
                buffer = null;
            }

            return 0L;
        }

        /**
         * Fails with an IOException unless the target is an existing, readable directory.
         * totalCount starts as the number of entries and grows inside copyDirectory as subfolders
         * are listed.
         */
        private void copyFiles(int mode) throws IOException {
            File destDir = job.targetDir;

            boolean res = false;
            if (destDir.exists() && destDir.isDirectory() && destDir.canRead()) {
                res = true;
            }
            if (!res) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            job.totalSize = 0;
            job.doneSize = 0;
            job.currentFile = FileJob.this.context.getString(R.string.copy_to_prefix) + " " + job.targetDir.getAbsolutePath();

            job.totalCount = job.entries.size();
            job.doneCount = 0;
            updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);

            if (destDir.exists() && destDir.isDirectory()) {

                // The loop stops early if job.overwrite is set mid-run. Missing sources still
                // advance doneCount so the count can reach totalCount; present ones advance it
                // inside copyFile or copyDirectory.
                for (int i = 0; i < job.entries.size() && !job.overwrite; i++) {
                    File srcFile = new File(job.entries.get(i));
                    if (srcFile.exists() == false) {
                        job.doneCount += 1;
                        continue;
                    }

                    copyTo(srcFile, destDir, mode);
                }
            }

            updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);
        }

        /**
         * Besides the target check, moving requires the parent of the first entry to be readable;
         * this assumes all entries share that parent. An empty entry list therefore fails with the
         * move error.
         */
        private void moveFiles(int mode) throws IOException {
            File destDir = job.targetDir;

            boolean res = false;
            if (destDir.exists() && destDir.isDirectory() && destDir.canRead()) {
                res = true;
            }
            if (res) {
                res = false;
                if (job.entries.size() > 0) {
                    File srcFile = new File(job.entries.get(0));
                    File srcDir = srcFile.getParentFile();
                    if (srcDir != null && srcDir.canRead()) {
                        res = true;
                    }
                }
            }
            if (!res) {
                throw new IOException(context.getString(R.string.msg_failed_to_move));
            }

            job.totalSize = 0;
            job.doneSize = 0;
            job.currentFile = FileJob.this.context.getString(R.string.move_to_prefix) + " " + job.targetDir.getAbsolutePath();

            job.totalCount = job.entries.size();
            job.doneCount = 0;
            updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);

            // Each entry is first tried as a rename; only when renameTo fails is it copied and the
            // source then deleted. Progress uses totalSize and doneSize of 1 per entry, because a
            // rename has no byte count.
            for (int i = 0; i < job.entries.size() && !job.overwrite; i++) {
                File srcFile = new File(job.entries.get(i));
                File dstFile = new File(destDir, srcFile.getName());

                // doneCount is raised before the existence check so skipped and renamed entries
                // are both counted.
                job.doneCount += 1;
                job.doneSize = 1;
                job.totalSize = 1;
                job.name = srcFile.getName();
                updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);

                if (srcFile.exists() == false) {
                    continue;
                }

                // Clash handling here covers only a file landing on an existing file; directories
                // fall through to renameTo or to copyTo's own handling.
                if (!srcFile.isDirectory() && dstFile.exists() && !dstFile.isDirectory()) {
                    // handle same name file
                    if (mode == 0 || (1 == mode && dstFile.getCanonicalPath().equals(srcFile.getCanonicalPath()))) {// ignore
                        job.doneSize = job.totalSize;
                        updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);
                        continue;
                    } else if (2 == mode) {// rename
                        dstFile = new File(destDir, FileUtils2.generateUniqueNameWithExt(dstFile.getName(),
                                dstFile.getParentFile()));
                    } else if (1 == mode) {// overwrite
                        // In overwrite mode the existing target is removed only if both parent
                        // folders are writable, so that renameTo can then succeed.
                        if (srcFile.getParentFile().canWrite() && dstFile.getParentFile().canWrite()) {
                            dstFile.delete();
                        }
                    }
                }

                // rename으로 dest로 이동
                if (srcFile.renameTo(dstFile) == false) {// 실패시 복사 + 삭제로 대체
                    job.doneCount -= 1;// copy에서 increase가 되고 있으므로... 보정한다..
                    // newPath is empty if the copy was skipped or cancelled, so the size check
                    // below finds no target and the source is kept.
                    String newPath = copyTo(srcFile, destDir, mode);
                    // 복사 성공시에만 삭제를 한다.
                    if (job.overwrite == false) {
                        // The source is deleted only when sizes match. For a file that means equal
                        // lengths. For a folder both trees are walked breadth-first and the
                        // lengths of all files are summed, e.g. source files of 10 and 20 bytes
                        // match a copy totalling 30.
                        boolean same = false;
                        if (srcFile.isFile()) {
                            File dstf = new File(newPath);
                            if (srcFile.exists()) {
                                if (dstf.exists()) {
                                    if (srcFile.length() == dstf.length()) {
                                        same = true;
                                    }
                                }
                            }
                        } else if (srcFile.isDirectory()) {
                            File dstf = new File(newPath);
                            long srcLen = 0, dstLen = 0;

                            Queue<File> queue = new LinkedList<File>();
                            queue.add(srcFile);
                            // Stops walking when the operation is cancelled, leaving srcLen
                            // partial, in which case the later check also skips deletion.
                            while (!queue.isEmpty() && job.overwrite == false) {
                                File cur = queue.poll();
                                if (cur == null) {
                                    continue;
                                }
                                File[] flist = cur.listFiles();
                                if (flist != null && flist.length > 0) {
                                    for (File f : flist) {
                                        if (job.overwrite) {
                                            break;
                                        }

                                        if (f.isDirectory()) {
                                            queue.add(f);
                                        } else if (f.isFile()) {
                                            srcLen += f.length();
                                        }
                                    }
                                }
                            }

                            // The same queue is reused for the copied tree, so it must be cleared
                            // first.
                            queue.clear();
                            queue.add(dstf);
                            while (!queue.isEmpty() && job.overwrite == false) {
                                File cur = queue.poll();
                                if (cur == null) {
                                    continue;
                                }
                                File[] flist = cur.listFiles();
                                if (flist != null && flist.length > 0) {
                                    for (File f : flist) {
                                        if (job.overwrite)
                                            break;

                                        if (f.isDirectory()) {
                                            queue.add(f);
                                        } else if (f.isFile()) {
                                            dstLen += f.length();
                                        }
                                    }
                                }
                            }
                            if (srcLen == dstLen) {
                                same = true;
                            }
                        }

                        // Checked again because cancellation may have happened during the size
                        // walk.
                        if (job.overwrite == false && same) {
                            deleteQuietly(srcFile);
                        }
                    }

                }

                // Marks the entry as complete for the per-item progress display.
                job.doneSize = job.totalSize;
                updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);
            }

            updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);
        }

        /**
         * Requires at least one entry whose parent folder is readable; an empty list throws.
         * totalCount grows inside deleteFile as folders are opened.
         */
        private void deleteFiles() throws IOException {
            boolean res = false;
            if (job.entries.size() > 0) {
                File srcFile = new File(job.entries.get(0));
                File srcDir = srcFile.getParentFile();
                if (srcDir != null && srcDir.canRead()) {
                    res = true;
                }
            }
            if (!res) {
                throw new IOException(context.getString(R.string.msg_failed_to_delete));
            }

            job.totalSize = 0;
            job.doneSize = 0;
            job.currentFile = FileJob.this.context.getString(R.string.delete_job);

            job.totalCount = job.entries.size();
            job.doneCount = 0;
            updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);

            for (int i = 0; i < job.entries.size() && !job.overwrite; i++) {
                File srcFile = new File(job.entries.get(i));

                if (srcFile.exists() == false) {
                    job.doneCount += 1;
                    continue;
                }

                deleteFile(srcFile);
            }

            updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);
        }

        /**
         * The varargs are not read; state is taken straight from job. With totalSize > 0, doneSize
         * 0 calls notifyRunning, doneSize equal to totalSize calls notifyFailed, anything else
         * calls notifyDone. With totalSize 0, copy mode calls notifyFailed when doneSize is also 0
         * and notifyDone otherwise, and other modes call notifyDone.
         */
        public void updateProgress(Long... values) {
            //  Background 작업이 동작하고 있는 도중에 화면 갱신을 위해서 호출되는 함수.
            if (job.totalSize > 0) {
                if (job.doneSize == 0) {
                    service.notifyRunning();
                } else {
                    if (job.totalSize == job.doneSize) {
                        service.notifyFailed();
                    } else {
                        service.notifyDone();
                    }
                }
            } else {
                if (MODE_COPY == job.mode) {
                    if (job.totalSize == 0 && job.doneSize == 0) {
                        service.notifyFailed();
                    } else {
                        service.notifyDone();
                    }
                } else {
                    service.notifyDone();
                }
            }
        }
        
        /**
         * On failure or cancellation a default message is filled in for the current mode and
         * posted to the service's uiHandler as message 0, but only when job.note was empty. A note
         * already set by runOperation is left as is and nothing is posted. On success job.paused
         * is set instead.
         */
        protected void reportResult(Long result) {
            if (job.started || isCancelled()) {
                if (TextUtils.isEmpty(job.note)) {
                    if (MODE_COPY == job.mode) {
                        job.note = FileJob.this.context.getString(R.string.msg_failed_to_copy);
                    } else if (MODE_MOVE == job.mode) {
                        job.note = FileJob.this.context.getString(R.string.msg_failed_to_move);
                    } else if (MODE_DELETE == job.mode) {
                        job.note = FileJob.this.context.getString(R.string.msg_failed_to_delete);
                    }
                    service.uiHandler.sendMessage(service.uiHandler.obtainMessage(0, job.note));
                }
            } else {
                job.paused = true;
            }
        }
        
        /**
         * Cancellation is signalled through job.overwrite, which other code sets while the task
         * runs.
         */
        public boolean isCancelled() {
            return job.overwrite;
        }
        

        /**
         * Returns the absolute path actually written, which may be a renamed one, or an empty
         * string when nothing was copied (cancelled, skipped clash, or a source that is neither
         * file nor folder). moveFiles uses that path for its size check.
         */
        public String copyTo(File srcFile, File dstDir, int mode) throws IOException {

            String newPath = "";
            if (job.overwrite == false) {
                if (srcFile.isFile()) {
                    if (dstDir.isDirectory()) {
                        // When the target is a folder the file keeps its name inside it; otherwise
                        // dstDir itself is used as the target file path.
                        String dstPath = dstDir.getPath() + File.separator + srcFile.getName();
                        newPath = copyFile(srcFile, new File(dstPath), mode, true);
                    } else {
                        newPath = copyFile(srcFile, dstDir, mode, true);
                    }

                } else if (srcFile.isDirectory()) {
                    String fname = srcFile.getName();
                    // In rename mode a clashing folder gets a unique name, so its contents never
                    // merge into an existing folder; in other modes copyDirectory copies into the
                    // existing folder.
                    if (2 == mode) {// rename
                        fname = FileUtils2.generateUniqueName(fname, dstDir);
                    }
                    File newdst = new File(dstDir, fname);
                    copyDirectory(srcFile, newdst, null, mode, false, true);
                    newPath = newdst.getAbsolutePath();
                }
            }
            return newPath;
        }

        /**
         * Each call counts as one item and resets the byte counters to this file's length. If the
         * target exists, mode 0 (or mode 1 with the same canonical path) skips and returns an
         * empty string. Mode 2 picks a unique name with the same extension. Mode 1 with a
         * different path falls through, and opening the stream truncates the existing file.
         */
        private String copyFile(File srcFile, File destFile, int mode, boolean preserveFileDate) throws IOException {

            job.doneCount += 1;
            job.doneSize = 0;
            job.totalSize = srcFile.length();
            job.name = srcFile.getName();
            updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);

            InputStream fis = new FileInputStream(srcFile);

            if (destFile.exists()) {
                // handle same name file
                if (mode == 0 || (1 == mode && destFile.getCanonicalPath().equals(srcFile.getCanonicalPath()))) {// ignore
                    job.doneSize = job.totalSize;
                    updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);
                    fis.close();
                    return "";
                } else if (2 == mode) {// rename
                    destFile = new File(destFile.getParentFile(), FileUtils2.generateUniqueNameWithExt(
                            destFile.getName(), destFile.getParentFile()));
                }
            } else {
                // A new target may sit in folders that do not exist yet, for example when called
                // with a full path from copyTo.
                destFile.getParentFile().mkdirs();
            }

            OutputStream fos = null;
            // If the normal stream cannot be opened, Lollipop and later try the SD card helper
            // when it reports access to the parent folder, and KitKat tries DocumentFileWriter.
            // Failures there are logged and leave fos null.
            try {
                fos = new FileOutputStream(destFile);
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (SdCardPermissionHelper.hasAccessToPath(FileJob.this.context, destFile.getParentFile().getAbsolutePath())) {
                        try {
                            fos = SdCardPermissionHelper.openOutputStream(context, destFile.getParentFile(), destFile.getName());
                        } catch (Exception e1) {
                            fos = null;
                            ErrorLogger.log(e1);
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    docWriter = new DocumentFileWriter(FileJob.this.context.getContentResolver(), destFile);
                    try {
                        fos = docWriter.openOutputStream();
                    } catch (IOException e1) {
                        ErrorLogger.log(e1);
                    }
                }
            }

            // With no writable stream, the input is closed before throwing so the source handle is
            // released.
            if (fos == null) {
                fis.close();
                throw new IOException("Permission denied");
            }

            try {
                int cnt = 0, n = 0;
                // The loop ends at end of stream or on cancellation. Progress is sent on every
                // fifth read: a 1 MB file read in 64535-byte chunks takes 17 reads and reports
                // after reads 1, 6, 11 and 16, plus the final update below.
                while ((n = fis.read(buffer)) != -1  && !job.overwrite) {
                    fos.write(buffer, 0, n);
                    
                    job.doneSize += n;

                    if (cnt % 5 == 0) {
                        updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);
                    }
                    cnt++;
                }
            } finally {
                fis.close();
                fos.close();
            }

            // A cancelled copy leaves a partial target and returns an empty string, so moveFiles
            // keeps the source.
            if (job.overwrite) {
                return "";
            }

            // A length mismatch counts as a failed copy and is raised as an IOException, which
            // runOperation catches and records as a failure.
            if (srcFile.length() != destFile.length()) {
                throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
            }

            job.doneSize = job.totalSize;
            updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);

            if (preserveFileDate) {
                destFile.setLastModified(srcFile.lastModified());
            }

            return destFile.getAbsolutePath();
        }
        
        /**
         * Walks the tree breadth-first using two queues kept in step: every folder added to queue
         * has its target path added to queueDest at the same time, so each poll pairs a source
         * with its target. Each folder counts as one item, and its number of children is added to
         * totalCount before files are copied with copyFile. navigateToLastFile is what decides
         * whether dates are kept.
         */
        private void copyDirectory(File srcDir, File destDir, FileFilter filter, int mode, boolean preserveFileDate,
                boolean navigateToLastFile) throws IOException {
            Queue<File> queue = new LinkedList<File>();
            queue.add(srcDir);

            Queue<String> queueDest = new LinkedList<String>();
            queueDest.add(destDir.getAbsolutePath());

            while (!queue.isEmpty() && job.overwrite == false) {
                File cur = queue.poll();
                File dstCur = null;
                String dstPath = queueDest.poll();
                if (cur == null || dstPath == null) {
                    continue;
                }
                dstCur = new File(dstPath);

                job.doneCount += 1;
                job.doneSize = 0;
                // For a folder, length() gives no content size, so the byte display here only
                // marks the start of a new item.
                job.totalSize = dstCur.length();
                job.name = dstCur.getName();
                updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);

                if (dstCur.exists() == false) {
                    // When mkdirs fails on Lollipop or later and the helper has access to the
                    // parent, the helper's own access check decides. If that check also fails, the
                    // copy aborts with the permission error.
                    boolean res = dstCur.mkdirs();
                    if (!res && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (SdCardPermissionHelper.hasAccessToPath(FileJob.this.context, dstCur.getParentFile().getAbsolutePath())) {
                            try {
                                res = SdCardPermissionHelper.hasAccess(context, dstCur);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                            if (!res) {
                                throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                    }
                    if (navigateToLastFile) {
                        dstCur.setLastModified(cur.lastModified());
                    }
                }
                File[] flist = cur.listFiles();
                if (flist != null && flist.length > 0) {

                    job.totalCount += flist.length;

                    for (final File f : flist) {
                        if (job.overwrite) {
                            break;
                        }

                        if (f.isDirectory()) {
                            queue.add(f);
                            queueDest.add(dstCur.getAbsolutePath() + File.separator + f.getName());
                        } else if (f.isFile()) {
                            // copy file
                            copyFile(f, new File(dstCur, f.getName()), mode, navigateToLastFile);
                        }
                    }
                }
            }
        }
        
        /**
         * Deletes depth-first: all children are handled by recursive calls before the folder
         * itself, since a folder can only be removed once empty. Each file and folder adds one to
         * doneCount, and each folder adds its child count to totalCount. Returns the result of
         * deleting this entry only; failures of children are not reported.
         */
        public boolean deleteFile(final File fileOrDirectory) {
            boolean isOK = false;

            if (fileOrDirectory != null && job.overwrite == false) {
                job.doneCount += 1;
                if (fileOrDirectory.isFile()) {
                    job.name = fileOrDirectory.getName();
                    job.doneSize = 1;
                    job.totalSize = 1;
                    updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);
                    isOK = fileOrDirectory.delete();
                } else if (fileOrDirectory.isDirectory()) {

                    File[] flist = fileOrDirectory.listFiles();
                    // listFiles returns null on an I/O or permission error; an empty array lets
                    // the folder itself still be tried.
                    if (flist == null) {
                        flist = new File[0];
                    }
                    job.totalCount += flist.length;

                    for (int i = 0; i < flist.length && job.overwrite == false; i++) {
                        deleteFile(flist[i]);
                    }

                    // process self
                    job.name = fileOrDirectory.getName();
                    job.doneSize = 1;
                    job.totalSize = 1;
                    updateProgress(job.totalSize, job.doneSize, job.totalCount, job.doneCount);

                    isOK = fileOrDirectory.delete();
                }

            }
            return isOK;
        }

        /**
         * Used by moveFiles to remove the copied source. Empties a folder first, swallows every
         * exception, and returns whether the final delete succeeded. It returns false without
         * doing anything once cancelled.
         */
        public boolean deleteQuietly(final File file) {
            if (file == null) {
                return false;
            }

            if (job.overwrite)
                return false;

            boolean isOK = false;

            try {
                if (file.isDirectory()) {
                    emptyDirectory(file);
                }
            } catch (final Exception ignored) {
            }

            try {
                isOK = file.delete();
            } catch (final Exception ignored) {
            }
            return isOK;
        }

        /**
         * Tries every child even after one fails and throws only the last IOException at the end,
         * so one locked file does not stop the rest. A missing path or a non-folder is an
         * IllegalArgumentException.
         */
        public void emptyDirectory(File directory) throws IOException {
            if (job.overwrite)
                return;

            if (!directory.exists()) {
                String message = directory + " does not exist";
                throw new IllegalArgumentException(message);
            }
            if (!directory.isDirectory()) {
                String message = directory + " is not a directory";
                throw new IllegalArgumentException(message);
            }

            File[] files = directory.listFiles();
            if (files == null) { // null if security restricted
                throw new IOException("Failed to list contents of " + directory);
            }

            IOException exception = null;
            for (int i = 0; i < files.length && job.overwrite == false; i++) {
                File file = files[i];
                try {
                    deleteEntry(file);
                } catch (IOException ioe) {
                    exception = ioe;
                }
            }

            if (null != exception) {
                throw exception;
            }
        }

        /**
         * Folders go through deleteDirectory. For a file that cannot be deleted,
         * FileNotFoundException means it was already gone and a plain IOException means it is
         * still present.
         */
        public void deleteEntry(File file) throws IOException {
            if (job.overwrite)
                return;

            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                boolean filePresent = file.exists();
                if (!file.delete()) {
                    if (!filePresent) {
                        throw new FileNotFoundException("File does not exist: " + file);
                    }
                    String message = "Unable to delete file: " + file;
                    throw new IOException(message);
                }
            }
        }

        /**
         * A folder that no longer exists counts as done. Otherwise its contents are removed first,
         * because delete fails on a non-empty folder.
         */
        public void deleteDirectory(File directory) throws IOException {
            if (job.overwrite)
                return;

            if (!directory.exists()) {
                return;
            }

            emptyDirectory(directory);
            if (!directory.delete()) {
                String message = "Unable to delete directory " + directory + ".";
                throw new IOException(message);
            }
        }
    }

    /**
     * The context is passed to the task and used for strings, content resolution and memory
     * checks; the service receives every progress and result notification.
     */
    public FileJob(UnZipService service, Context context) {

        this.service = service;
        this.context = context;
    }

    /**
     * Clears job.paused before starting, since reportResult sets it again only on success. The
     * task runs on the caller's thread, so execute returns only after the operation and result
     * reporting are finished.
     */
    public void execute(UnZipWork job) {

        this.job = job;

        this.job.paused = false;

        worker = new FileTask(context);

        worker.run();
    }
}
