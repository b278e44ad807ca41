/*
 * Runs an FTP session on its own worker thread for an Android activity. The thread logs in with
 * the stored server info, then takes queued tasks one at a time and carries each out with an
 * FtpClient, reporting results to the registered listeners. Callers start it with open, add work
 * with enqueueTask and stop it with shutdown or close, and enqueueTask accepts tasks only while
 * the login has succeeded. Transfer tasks show an FtpCmdProgressDialog built on the UI thread, and
 * the worker blocks briefly until that dialog exists so that FtpEventHandler can feed it byte
 * counts and per-file start and finish events. An FtpAbortException that escapes a task triggers a
 * reconnect that restores the last recorded working directory.
 */
package org.nornevio.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.FtpLogListener;
import org.nornevio.FtpTaskListener;
import org.nornevio.listing.FileEntry;
import org.nornevio.listing.FtpAbortException;
import org.nornevio.listing.FtpClient;
import org.nornevio.listing.FtpEventListener;
import org.nornevio.listing.FtpException;
import org.nornevio.listing.FtpSettings;
import org.nornevio.model.FtpFileInfo;
import org.nornevio.model.FtpServerInfo;
import org.nornevio.task.ChangeDirectoryTask;
import org.nornevio.task.DeleteFileTask2;
import org.nornevio.task.DeleteFolderTask;
import org.nornevio.task.DeleteSelectionTask;
import org.nornevio.task.DownloadFileByNameTask;
import org.nornevio.task.DownloadFileTask;
import org.nornevio.task.DownloadFolderTask;
import org.nornevio.task.DownloadSelectionTask;
import org.nornevio.task.FtpTask;
import org.nornevio.task.GoToParentTask;
import org.nornevio.task.ListNamesTask;
import org.nornevio.task.LoginTask;
import org.nornevio.task.MakeDirectoryTask;
import org.nornevio.task.QuitTask;
import org.nornevio.task.RefreshListingTask;
import org.nornevio.task.RenameTask;
import org.nornevio.task.UploadFileTask;
import org.nornevio.task.UploadFolderTask;
import org.nornevio.task.UploadSelectionTask;
import org.nornevio.transfer.DirectoryDownloader;
import org.nornevio.transfer.DirectoryUploader;
import org.nornevio.transfer.RemoteDirDeleter;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;

/**
 * Extends Thread so that run() can block on the task queue. The instance itself is the lock used
 * by run, enqueueTask, shutdown, waitForProgress and wakeProgress, so their wait and notify calls
 * all go through this one monitor.
 */
public class Client extends Thread
{
    /**
     * The activity supplies string resources and the UI thread onto which all dialog work is
     * posted.
     */
    private Activity activity;
    /**
     * Server address, port, credentials and control encoding. open sets it once; the login in run
     * and the reconnect path in processTask both read it.
     */
    private FtpServerInfo settings;
    
    /* The connected FTP client connection object */
    private FtpClient ftpClient;
    
    /* Flag to tell if the client is connected yet */
    private boolean connected;

    /* Current working directory as last received from the FTP server */
    private String workingDir;
    
    /* Progress dialog box */
    private FtpCmdProgressDialog progressDialog;
    
    /* Vector of log listeners. Messages will be dispatched to them */
    private Vector<FtpLogListener> logListeners = new Vector<FtpLogListener>();
    
    /* Vector of task listeners. Background task status will be dispatched to
     * them when they are finished.
     */
    private Vector<FtpTaskListener> taskListeners = new Vector<FtpTaskListener>();
    /**
     * This flag indicates if the connection thread is running.
     */
    protected boolean running = false;
    /**
     * Pending tasks in FIFO order: enqueueTask appends and run removes from index 0, both while
     * holding this object's lock. It is cleared on shutdown, on reconnect and when run ends, so
     * queued work is dropped rather than replayed.
     */
    protected ArrayList<FtpTask> taskQueue = new ArrayList<FtpTask>();
    
    /**
     * True only while the worker sits in waitForProgress, so wakeProgress notifies only when a
     * worker is actually waiting for the dialog.
     */
    private AtomicBoolean waiting = new AtomicBoolean(false);

    /**
     * Constructor
     * @param activity
     */
    public Client(Activity activity)
    {
        // Only the activity is stored here. Server data arrives later through open, and the
        // connection itself is made on the worker thread in run.
        this.activity = activity;
    }
    
    /**
     * This method connects the client with the FTP server.
     * 
     * @param server FTP server address
     * @param port FTP server port
     * @param username Username to log in
     * @param password Password for the user
     * @return true if success, false otherwise
     */
    private boolean connect(String server, int port, String username, String password)
    {
        boolean rc = false;
        
        /* Disconnect, if already connected */
        if (ftpClient != null) {
            // Any previous connection is closed first. A failure there is only logged, so a fresh
            // client can still be built.
            try {
                ftpClient.disconnect();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        
        // Each attempt gets a new FtpClient, so settings and the event listener apply to this
        // instance. applySettings must run after this assignment, because it does nothing while
        // ftpClient is null.
        ftpClient = new FtpClient();
        applySettings();

        try {
            /* Set server, port and user info */
            ftpClient.setRemoteHost(server);
            ftpClient.setRemotePort(port);
            ftpClient.setUserName(username);
            ftpClient.setPassword(password);
            
            /* Add a listener to be able to track ongoing file transfers */
            ftpClient.setEventListener(new FtpEventHandler());
            
            ftpClient.getAdvancedSettings().setTransferNotifyInterval(500);
            ftpClient.getAdvancedSettings().setTransferBufferSize(1000);
            
            // A null or empty encoding is replaced by UTF-8 and written back into settings, so a
            // later reconnect uses the same value.
            if (TextUtils.isEmpty(settings.getEncoding())) settings.setEncoding("UTF-8");
            ftpClient.setControlEncoding(settings.getEncoding());
            
            /* Initiate connection to the FTP server */
            ftpClient.connect();
            
            /* Check if the login was successful */
            rc = ftpClient.isConnected();
        } catch (Exception e) {
            // Any failure, whether during setup or in connect(), leaves ftpClient null and rc
            // false. run() then treats this as a failed login, and isConnected() reports false.
            ErrorLogger.logError(e);
            if (ftpClient != null) {
                try {
                    ftpClient.disconnect();
                } catch (Exception e2) {
                    ErrorLogger.logError(e2);
                } finally {
                    ftpClient = null;
                }
            }
        }
        
        return rc;
    }
    
    /**
     * This method applies changed settings to the current FTP client connection
     */
    public void applySettings()
    {
        // Only acts on an existing client. The connect mode is always set to passive, and any
        // failure is logged and ignored.
        if (ftpClient != null) {
            try {
                ftpClient.getAdvancedFtpSettings().setConnectMode(FtpSettings.PASSIVE);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
    }
    
    /**
     * This method disconnects the client from the FTP server.
     */
    public void disconnect()
    {
        // Does nothing when there is no client. The dialog is cancelled rather than dismissed;
        // cancel() fires the dialog's cancel listener, whose callback asks the client to cancel
        // all transfers.
        if (ftpClient != null) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            try {
                ftpClient.disconnect();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                // Cleared even when disconnect throws, so isConnected() returns false afterwards
                // and connect() starts fresh.
                ftpClient = null;
            }
        }
    }
    
    /**
     * This method adds a log listener. The listener will be notified about
     * connection status and other messages.
     * 
     * @param listener Log listener object
     */
    public void addLogListener(FtpLogListener listener)
    {
        // Duplicates are detected with equals(), so a listener added twice is still notified only
        // once per message.
        if (!logListeners.contains(listener))
            logListeners.add(listener);
    }
    
    /**
     * This method sends a message to all the registered log listeners.
     * 
     * @param message Log message to send
     */
    public void logMessage(String message)
    {
        // Listeners are called synchronously on the caller's thread. When the caller is
        // processTask, that is the worker thread, not the UI thread.
        for (int i = 0; i < logListeners.size(); i++)
            logListeners.get(i).logMessage(message);
    }
    
    /**
     * This method sends a reply to all the registered log listeners.
     * 
     * @param reply Reply to send
     */
    public void logReply(String reply)
    {
        // processTask uses this for user-facing success and error strings, while logMessage
        // carries protocol traffic and task descriptions.
        for (int i = 0; i < logListeners.size(); i++)
            logListeners.get(i).logReply(reply);
    }
    
    /**
     * This method adds a task listener. The listener will be notified about
     * the status of the background tasks.
     * 
     * @param listener Task listener object
     */
    public void addTaskListener(FtpTaskListener listener)
    {
        // As with log listeners, a listener that is already registered is not added again.
        if (!taskListeners.contains(listener))
            taskListeners.add(listener);
    }
    
    /**
     * This method informs all registered listeners about a completed task
     * and the associated task object.
     * 
     * @param action Action name of the task
     * @param successful Flag showing if the task was completed successful
     * @param task The finished task
     */
    public void notifyTaskListeners(String action, boolean successful, FtpTask task)
    {
        // Listeners receive the task object itself, whose result list refreshListing or
        // fillNameList has filled.
        for (int i = 0; i < taskListeners.size(); i++)
            taskListeners.get(i).notifyTaskListeners(action, successful, task);
    }

    /**
     * This method overrides the Thread run() method. All the background
     * tasks, including connection and file transfers are handled here.
     * The tasks are run in sequence.
     */
    @Override
    public void run()
    {
        FtpTask task;
        boolean result = false;
        
        // The login happens on this thread, not in open(). connected becomes true only after it
        // succeeds, and until then enqueueTask drops every task.
        connected = connect(
                settings.getAddress(),
                settings.getPort(),
                settings.getUserName(),
                settings.getPassword()
                );

        result = connected;
        // A fresh LoginTask carries the outcome. If the login fails, the loop below never runs and
        // the thread goes straight to the cleanup.
        notifyTaskListeners("login", result, new LoginTask());

        /* If login was successful, start waiting for actionable requests */
        while (result) {
            /* Wait for a task to show up in the queue */
            synchronized (this) {
                // running is checked under the lock both before and after waiting. shutdown clears
                // it and calls notify while holding the same lock, so a woken thread leaves
                // without taking another task.
                if (!running) break;
                
                try {
                    // Waits only while the queue is empty. An interrupt from shutdown is swallowed
                    // here and handled by the running check that follows.
                    if (taskQueue.isEmpty())
                        wait();
                } catch (InterruptedException e) {
                }
                
                if (!running) break;

                // A wakeup that finds the queue empty, for example after an interrupt, loops back
                // and waits again.
                if (taskQueue.isEmpty()) continue;

                // Get the task from the queue
                task = taskQueue.remove(0);
            }

            /* Process the task */
            if (task != null) processTask(task);
        }
        
        // Reached when the login fails or shutdown stops the loop. Clearing connected makes
        // enqueueTask ignore any further tasks.
        connected = false;
        running = false;
        taskQueue.clear();
    }

    /**
     * This method processes a task and reports the results to the registered
     * task listeners.
     * @param task Task to be processed
     */
    public void processTask(FtpTask task)
    {
        // Stays false unless a branch sets it. A branch that throws before assigning it reports
        // false to the listeners at the end.
        boolean result = false;

        try {
            // Branches are chosen by instanceof in this order. Most successful branches finish by
            // listing the current directory into the task's result, but the downloads do not.
            // After the chain, connected and workingDir are refreshed from the client.
            if (task instanceof RefreshListingTask) {
                result  = refreshListing(task);
            } else if (task instanceof ChangeDirectoryTask) {
                ChangeDirectoryTask cTask = (ChangeDirectoryTask)task;
                // Changes directory, then lists, so the result holds the new directory's entries.
                // An FtpException goes to the outer handlers and leaves result false.
                ftpClient.changeDirectory(cTask.path);
                result = refreshListing(task);
            } else if (task instanceof GoToParentTask) {
                GoToParentTask cTask = (GoToParentTask)task;
                try {
                    // If moving up fails while the server reports a directory equal to the
                    // device's external storage path, the client jumps to "/" instead. For any
                    // other directory the error is rethrown to the outer handlers.
                    ftpClient.changeToParentDirectory();
                } catch (FtpException e) {
                    ErrorLogger.logError(e);
                    String curDir = ftpClient.getRemoteDirectory();
                    if (StringUtils.isNotEmpty(curDir) && FileUtils2.isSamePath(new File(curDir), Environment.getExternalStorageDirectory())) {
                        ftpClient.changeDirectory("/");
                    } else {
                        throw e;
                    }
                }
                result = refreshListing(task);
            } else if (task instanceof DownloadFileTask) {
                // Download a single file of known size
                applyProgressDismiss();
                // Any earlier dialog has already been dismissed, and a new one is created on the
                // UI thread. The worker blocks in waitForProgress until that runnable calls
                // wakeProgress or 2000 ms pass, so the dialog normally exists before
                // FtpEventHandler starts reporting to it.
                try {
                    DownloadFileTask fTask = (DownloadFileTask) task;
                    long fileSize = fTask.fileSize;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                // The callback is the dialog's cancel hook. Both the cancel button
                                // and a cancel of the dialog call run, and stopClient then cancels
                                // every transfer on the shared client, whatever flag is passed.
                                Client.this.progressDialog = FtpCmdProgressDialog.create(
                                        Client.this.activity,
                                        FtpCmdProgressDialog.MODE_DOWNLOAD,
                                        Client.this.activity.getString(R.string.ftp_downloading),
                                        "",
                                        new TaskWithExtras<Boolean>() {
                                            @Override
                                            public void run(Boolean param) {
                                                stopClient(param);
                                            }
                                            public void stopClient(Boolean canceled) {
                                                try {
                                                    Client.this.ftpClient.cancelAllTransfers();
                                                } catch (Exception e) {
                                                    ErrorLogger.logError(e);
                                                }
                                            }
                                });
                                // Releases the worker blocked in waitForProgress once the dialog
                                // field is set.
                                Client.this.wakeProgress();
                            }
                        }
                    });
                    waitForProgress();
                    // Blocks until the transfer ends, passing the size stored in the task on to
                    // the client.
                    ftpClient.downloadFile(fTask.targetDir, fTask.fileName, fileSize);
                    // Success is judged on the device. For example, targetDir /sdcard/dl and
                    // fileName a.txt give /sdcard/dl/a.txt, and result is true only if that path
                    // now exists as a regular file.
                    File f = new File(fTask.targetDir + File.separator + fTask.fileName);
                    if (f.exists() && f.isFile()) {
                        result = true;
                    } else {
                        result = false;
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    // The error is reported through logReply and result stays false. Because this
                    // inner catch takes every exception, a failed download never reaches the
                    // reconnect handler.
                    logReply(activity.getString(R.string.error_file_downloading));
                    result = false;
                }
            } else if (task instanceof DownloadFileByNameTask) {
                // Download a single file
                applyProgressDismiss();
                try {
                    DownloadFileByNameTask nTask = (DownloadFileByNameTask) task;
                    // Copied into a final local so the anonymous Runnable can show it as the
                    // dialog's target path.
                    final String target = nTask.localDir;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                Client.this.progressDialog = FtpCmdProgressDialog.create(
                                        Client.this.activity,
                                        FtpCmdProgressDialog.MODE_DOWNLOAD,
                                        Client.this.activity.getString(R.string.ftp_downloading),
                                        target,
                                        new TaskWithExtras<Boolean>() {
                                            @Override
                                            public void run(Boolean param) {
                                                stopClient(param);
                                            }
                                            public void stopClient(Boolean canceled) {
                                                try {
                                                    Client.this.ftpClient.cancelAllTransfers();
                                                } catch (Exception e) {
                                                    ErrorLogger.logError(e);
                                                }
                                            }
                                });
                                Client.this.wakeProgress();
                            }
                        }
                    });
                    waitForProgress();
                    // Downloads by name only, with no size. Success again depends on localDir,
                    // then the separator, then fileName existing as a regular file afterwards.
                    ftpClient.downloadFile(nTask.localDir, nTask.fileName);
                    File f = new File(nTask.localDir + File.separator + nTask.fileName);
                    if (f.exists() && f.isFile()) {
                        result = true;
                        logReply(activity.getString(R.string.msg_succeed_download_file));
                    } else {
                        result = false;
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_file_downloading));
                }
            } else if (task instanceof DownloadFolderTask) {
                // Download a whole folder
                applyProgressDismiss();
                try {
                    // A new helper is built for each task from the current client and its
                    // connection.
                    DirectoryUploader downloader = new DirectoryUploader(ftpClient, ftpClient.getConnection());
                    DownloadFolderTask fTask = (DownloadFolderTask) task;
                    final String target = fTask.localDir;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                Client.this.progressDialog = FtpCmdProgressDialog.create(
                                        Client.this.activity,
                                        FtpCmdProgressDialog.MODE_DOWNLOAD,
                                        Client.this.activity.getString(R.string.ftp_downloading),
                                        target,
                                        new TaskWithExtras<Boolean>() {
                                            @Override
                                            public void run(Boolean param) {
                                                stopClient(param);
                                            }
                                            public void stopClient(Boolean canceled) {
                                                try {
                                                    Client.this.ftpClient.cancelAllTransfers();
                                                } catch (Exception e) {
                                                    ErrorLogger.logError(e);
                                                }
                                            }
                                });
                                Client.this.wakeProgress();
                            }
                        }
                    });
                    waitForProgress();
                    // The named folder is fetched into localDir. result becomes true whenever no
                    // exception escapes, without checking any local files.
                    downloader.downloadDirectory(fTask.localDir, fTask.folderName);
                    result = true;
                    logReply(activity.getString(R.string.msg_succeed_download_folder));
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_folder_downloading));
                }
            } else if (task instanceof DownloadSelectionTask) {
                // Download the selected files and folders
                applyProgressDismiss();
                try {
                    DownloadSelectionTask sTask = (DownloadSelectionTask) task;
                    final String target = sTask.localDir;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                Client.this.progressDialog = FtpCmdProgressDialog.create(
                                        Client.this.activity,
                                        FtpCmdProgressDialog.MODE_DOWNLOAD,
                                        Client.this.activity.getString(R.string.ftp_downloading),
                                        target,
                                        new TaskWithExtras<Boolean>() {
                                            @Override
                                            public void run(Boolean param) {
                                                stopClient(param);
                                            }
                                            public void stopClient(Boolean canceled) {
                                                try {
                                                    Client.this.ftpClient.cancelAllTransfers();
                                                } catch (Exception e) {
                                                    ErrorLogger.logError(e);
                                                }
                                            }
                                });
                                Client.this.wakeProgress();
                            }
                        }
                    });
                    waitForProgress();
                    // Entries are handled in list order: folders go through a new helper, and
                    // files go through downloadFile with their known size. Entries that are
                    // neither directory nor file are skipped. The first exception stops the rest
                    // of the selection and leaves result false.
                    for (int i = 0; i < sTask.files.size(); i++) {
                        FtpFileInfo fi = sTask.files.get(i);
                        if (fi.isDirectory()) {
                            new DirectoryUploader(ftpClient, ftpClient.getConnection()).downloadDirectory(sTask.localDir, fi.getPath());
                        } else if (fi.isFile()) {
                            ftpClient.downloadFile(sTask.localDir, fi.getPath(), fi.getSize());
                        }
                    }
                    result = true;
                    logReply(activity.getString(R.string.msg_succeed_download_file));
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_file_downloading));
                }
            } else if (task instanceof UploadFileTask) {
                // Check if this is an upload task.
                try {
                    // Single-file and folder uploads show no progress dialog. Any dialog still
                    // open is dismissed by applyProgressDismiss after the chain.
                    DirectoryDownloader uploader = new DirectoryDownloader(ftpClient.getConnection());
                    UploadFileTask fTask = (UploadFileTask) task;
                    // The local file's length is read here. File.length() returns 0 for a missing
                    // file.
                    uploader.uploadFile(fTask.filePath, new File(fTask.filePath).length());
                    result = refreshListing(task);
                    logReply(activity.getString(R.string.msg_succeed_upload_file));
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_file_uploading));
                }
            } else if (task instanceof UploadFolderTask) {
                // Check if this is an upload task
                try {
                    // The whole local folder is uploaded, then the listing is refreshed so the
                    // task's result shows the new entries.
                    new DirectoryDownloader(ftpClient.getConnection()).uploadDirectory(((UploadFolderTask) task).folderPath);
                    result = refreshListing(task);
                    logReply(activity.getString(R.string.msg_succeed_upload_folder));
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_folder_uploading));
                }
            } else if (task instanceof UploadSelectionTask) {
                // Check if this is an upload task
                applyProgressDismiss();
                try {
                    UploadSelectionTask fTask = (UploadSelectionTask) task;
                    final String target = fTask.targetDir;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                Client.this.progressDialog = FtpCmdProgressDialog.create(
                                        Client.this.activity,
                                        FtpCmdProgressDialog.MODE_UPLOAD,
                                        Client.this.activity.getString(R.string.ftp_uploading),
                                        target,
                                        new TaskWithExtras<Boolean>() {
                                            @Override
                                            public void run(Boolean param) {
                                                stopClient(param);
                                            }
                                            public void stopClient(Boolean canceled) {
                                                try {
                                                    Client.this.ftpClient.cancelAllTransfers();
                                                } catch (Exception e) {
                                                    ErrorLogger.logError(e);
                                                }
                                            }
                                });
                                Client.this.wakeProgress();
                            }
                        }
                    });
                    waitForProgress();
                    // Follows the same rule as the download selection: directories and regular
                    // files are uploaded in list order, anything else is skipped, and the first
                    // failure stops the remaining entries.
                    for (int i = 0; i < fTask.files.size(); i++) {
                        FtpFileInfo fi = fTask.files.get(i);
                        if (fi.isDirectory()) {
                            new DirectoryDownloader(ftpClient.getConnection()).uploadDirectory(fi.getPath());
                        } else if (fi.isFile()) {
                            new DirectoryDownloader(ftpClient.getConnection()).uploadFile(fi.getPath(), new File(fi.getPath()).length());
                        }
                    }
                    result = refreshListing(task);
                    logReply(activity.getString(R.string.msg_succeed_upload_file));
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_file_uploading));
                }
            } else if (task instanceof RenameTask) {
                // Rename file or folder
                try {
                    RenameTask rTask = (RenameTask) task;
                    // Renames, then refreshes the listing. A failure is only logged, no reply
                    // message is sent, and result is false.
                    ftpClient.rename(rTask.oldName, rTask.newName);
                    result = refreshListing(task);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    result = false;
                }
            } else if (task instanceof MakeDirectoryTask) {
                // Check if this is a new folder task
                try {
                    MakeDirectoryTask mTask = (MakeDirectoryTask) task;
                    // As with rename, a failure produces only a logged error and a false result,
                    // with no reply message.
                    ftpClient.createDirectory(mTask.dirName);
                    result = refreshListing(task);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    result = false;
                }
            } else if (task instanceof DeleteFileTask2) {
                // Check if this is a delete task.
                try {
                    DeleteFileTask2 dTask = (DeleteFileTask2) task;
                    // Deletion goes through a new RemoteDirDeleter on the current client and
                    // connection. The listing is then refreshed so the deleted entry disappears
                    // from the result.
                    new RemoteDirDeleter(ftpClient, ftpClient.getConnection()).deleteFile(dTask.fileName);
                    result = refreshListing(task);
                    logReply(activity.getString(R.string.msg_succeed_delete_file));
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_file_deleting));
                }
                
            } else if (task instanceof DeleteFolderTask) {
                try {
                    DeleteFolderTask dTask = (DeleteFolderTask) task;
                    
                    // The folder name is passed to deleteDirectory exactly as the task holds it.
                    new RemoteDirDeleter(ftpClient, ftpClient.getConnection()).deleteDirectory(dTask.folderName);
                    result = refreshListing(task);
                    logReply(activity.getString(R.string.msg_succeed_delete_folder));
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_folder_deleting));
                }
            } else if (task instanceof DeleteSelectionTask) {
                try {
                    DeleteSelectionTask dsTask = (DeleteSelectionTask) task;
                    // Folders and files are deleted in list order. An exception stops at that
                    // entry, so earlier deletions stay done and the listing is not refreshed.
                    for (int i = 0; i < dsTask.files.size(); i++) {
                        FtpFileInfo fi = dsTask.files.get(i);
                        if (fi.isDirectory()) {
                            new RemoteDirDeleter(ftpClient, ftpClient.getConnection()).deleteDirectory(fi.getPath());
                        } else if (fi.isFile()) {
                            new RemoteDirDeleter(ftpClient, ftpClient.getConnection()).deleteFile(fi.getPath());
                        }
                    }
                    result = refreshListing(task);
                    logReply(activity.getString(R.string.msg_succeed_delete_file));
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    logReply(activity.getString(R.string.error_file_deleting));
                }
                
            } else if (task instanceof ListNamesTask) {
                // Name listings are reported directly; failures are only logged
                try {
                    ListNamesTask nTask = (ListNamesTask) task;
                    // The return below skips the connected and workingDir refresh and the final
                    // dismiss and notify. This branch therefore notifies listeners itself, and
                    // only while running. When fillNameList throws, no listener hears about the
                    // task.
                    result = fillNameList(nTask);
                    if (running) notifyTaskListeners(task.getAction(), result, task);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                return;
            } else if (task instanceof QuitTask) {
                // Check if this is a quit task
                throw new FtpAbortException("");
            }
            
            // Reached after every branch except ListNamesTask and QuitTask. The workingDir
            // recorded here is the directory the reconnect path restores.
            connected = ftpClient.isConnected();
            workingDir = ftpClient.getRemoteDirectory();
        } catch (FtpAbortException abort) {
            // Entered for an FtpAbortException that escaped a branch, including the one thrown for
            // a QuitTask. When shutdown has already cleared running, the method returns without
            // notifying anyone.
            ErrorLogger.logError(abort);
            logMessage(task.toString());
            if (!running) return;
            
            logReply(activity.getString(R.string.ftp_reconnect_server));
            // connected is cleared under the lock together with the queue, so enqueueTask rejects
            // new tasks while the reconnect is in progress.
            synchronized (this) {
                connected = false;
                taskQueue.clear();
            }
            
            // Reconnects with the same settings. connect() closes the old client first and leaves
            // ftpClient null if it fails.
            boolean btmp = connect(
                    settings.getAddress(),
                    settings.getPort(),
                    settings.getUserName(),
                    settings.getPassword()
                    );
            
            if (btmp && running) {
                try {
                    // Restores the directory recorded before the failure. The listing is reported
                    // to listeners as a new ChangeDirectoryTask rather than as the task that
                    // failed, and the method then returns without the final notify.
                    ChangeDirectoryTask cTask = new ChangeDirectoryTask(workingDir);
                    ftpClient.changeDirectory(cTask.path);
                    FileEntry[] list = listCurrentDirectory();
                    if (list != null) {
                        for (int i = 0; i < list.length; i++) {
                            cTask.getResult().add(list[i]);
                        }
                        result = true;
                    }
                    notifyTaskListeners(cTask.getAction(), result, cTask);
                    // connected is restored only after the directory change and listing succeed.
                    // If either throws, connected stays false and enqueueTask keeps dropping
                    // tasks.
                    connected = true;
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                return;
            }
        } catch (Exception e) {
            // Any other exception is logged with the task's text. The task is then reported below
            // with whatever result had been set before the failure.
            ErrorLogger.logError(e);
            logMessage(task.toString());
        }
        
        // Reached on normal completion, on other exceptions, and on an abort whose reconnect
        // failed or finished after running was cleared. The dismiss itself is posted to the UI
        // thread.
        applyProgressDismiss();
        if (running) notifyTaskListeners(task.getAction(), result, task);
    }
    
    /**
     * Wait for progress display up.
     */
    public synchronized void waitForProgress()
    {
        // Runs on the worker thread while holding this object's lock. wait releases that lock so
        // the UI runnable's wakeProgress can enter and notify. The 2000 ms timeout limits the
        // delay if the wakeup never comes.
        waiting.set(true);
        try {
            wait(2000L);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        waiting.set(false);
    }
    
    public synchronized void wakeProgress()
    {
        // Notifies only after the worker has announced that it is waiting. A call that arrives
        // before waitForProgress sets the flag has no effect, and the worker then waits out the
        // full timeout.
        if (waiting.get())
            notify();
    }

    /**
     * This method fills the task's result list with the listing of the
     * current directory.
     * 
     * @param task Task object receiving the listing
     * @throws ParseException 
     * @throws IOException 
     * @throws FtpException 
     */
    private boolean refreshListing(FtpTask task)
            throws IOException, ParseException, FtpException
    {
        boolean result = false;
        // The result list is cleared first, so a null listing or a thrown exception leaves no
        // stale entries. For example, a listing of three entries leaves exactly three in the
        // result.
        task.getResult().clear();
        FileEntry[] list = listCurrentDirectory();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                task.getResult().add(list[i]);
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * This method fills the task's result list with the names found in the
     * task's path.
     * 
     * @param task Task object receiving the names
     * @throws IOException 
     * @throws FtpException 
     */
    private boolean fillNameList(ListNamesTask task)
            throws IOException, FtpException
    {
        boolean result = false;
        // Cleared before filling, the same way as refreshListing. A null name list from listNames
        // gives an empty result and false.
        task.getResult().clear();
        String[] list = listNames(task.path);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                task.getResult().add(list[i]);
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * This method starts the client thread for the given server, unless
     * it is already running.
     * 
     * @param connData Server connection data
     */
    public void open(FtpServerInfo connData)
    {
        // A second call is skipped while running is true. settings must be assigned before
        // start(), because run() reads it for the login.
        if (!running) {
            settings = connData;
            start();
            // Set after start(). run() performs the login first and only then checks this flag.
            running = true;
        }
    }
    
    /**
     * This method closes the client.
     */
    public void close()
    {
        // Identical to shutdown.
        shutdown();
    }

    /**
     * This method stops the client thread, cancels running transfers,
     * removes all listeners and disconnects from the server.
     */
    public void shutdown()
    {
        try {
            synchronized (this) {
                /* Get this thread out from the blocking state */
                running = false;
                // Clearing and notifying under the lock wakes run() from its queue wait so it sees
                // running false and exits. interrupt also breaks a wait in waitForProgress, whose
                // catch logs it.
                taskQueue.clear();
                notify();
                interrupt();
            }
            
            // Transfers are cancelled before disconnecting. If any step throws, for example when
            // there is no client, the rest of this method is skipped and the error is only logged.
            ftpClient.cancelAllTransfers();
            
            // Listeners are removed before disconnect, so no more log or task events reach them.
            logListeners.clear();
            taskListeners.clear();

            disconnect();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * This method enqueues a task in the client task queue.
     * 
     * @param task Task to enqueue
     */
    public void enqueueTask(FtpTask task)
    {
        synchronized (this) {
            /* Store the request in the queue only if the
             * client is connected!
             */
            if (connected) {
                // Tasks offered while not connected, including during login and reconnect, are
                // dropped without notice.
                taskQueue.add(task);
                // Wakes run() if it is waiting on the empty queue.
                this.notify();
            }
        }
    }
    
    private void applyProgressDismiss()
    {
        // Posted to the UI thread, which owns the dialog. The field is cleared there, so
        // FtpEventHandler stops updating the dialog once its null check fails.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (Client.this.progressDialog != null) {
                        // dismiss(), unlike cancel(), does not fire onCancel, so the dialog's
                        // callback does not run and no transfer is cancelled.
                        Client.this.progressDialog.dismiss();
                        Client.this.progressDialog = null;
                    }
                }
            }
        });
    }
    
    /**
     * This method returns the connected client object.
     * 
     * @return Connected FtpClient instance (null if not connected)
     */
    public FtpClient getFtpClient()
    {
        // Null before the first connect, after disconnect, and after a failed connect.
        return ftpClient;
    }
    
    /**
     * This method lists the contents of the current directory.
     * 
     * @throws ParseException 
     * @throws IOException 
     * @throws FtpException 
     */
    private FileEntry[] listCurrentDirectory()
    throws IOException, ParseException, FtpException
    {
        int i;
        FileEntry[] fileArr = null;
        
        if (ftpClient != null) {
            // Lists ".", the server's current directory, and also prints each name to standard
            // output. Returns null when there is no client.
            fileArr = ftpClient.listFiles(".");

            for (i = 0; i < fileArr.length; i++) {
                System.out.println(fileArr[i].getName());
            }
        }
        return fileArr;
    }

    /**
     * This method checks if the client is connected to an actual
     * FTP connection or not.
     * 
     * @return Connection state
     */
    public boolean isConnected()
    {
        // Asks the live client instead of reading the connected field, so the answer is false
        // whenever ftpClient is null.
        return ((ftpClient != null) ? ftpClient.isConnected() : false);
    }
    
    /**
     * This method returns the current working directory as from the
     * last request.
     * 
     * @return Working directory
     */
    public String getWorkingDir()
    {
        // Holds the directory recorded at the end of the last task that completed processTask's
        // chain, and is null before the first such task.
        return workingDir;
    }

    /**
     * This method lists the names in a given directory.
     * 
     * @param string Directory path
     * @throws FtpException 
     * @throws IOException 
     */
    private String[] listNames(String string) throws IOException, FtpException
    {
        int i;
        String[] fileArr = null;
        
        if (ftpClient != null) {
            // Returns whatever directoryNameList gives, null included, or null when there is no
            // client. fillNameList turns a null into a false result.
            fileArr = ftpClient.directoryNameList(string);

            if (fileArr != null && fileArr.length > 0) {
                for (i = 0; i < fileArr.length; i++) {
                    System.out.println(fileArr[i]);
                }
            }
        }
        return fileArr;
    }
    
    /**
     * Implementation of the FtpEventListener interface
     */
    class FtpEventHandler implements FtpEventListener
    {
        /**
         * This method informs about the number of bytes transferred over
         * the data connection during the current file transfer.
         * 
         * @param server Server address
         * @param path File name
         * @param bytes Number of bytes transferred over the data connection
         */
        @Override
        public void onBytesTransferred(String server, String path, long bytes)
        {
            // Each report goes to standard output and to the log listeners. The dialog gets the
            // running byte count with its own fileSize as the total, and completedBytes is reset
            // to 0.
            System.out.println("Bytes transferred=" + bytes);
            logMessage("Bytes transferred=" + bytes);
            
            if (progressDialog != null)
                progressDialog.updateCounts(path, progressDialog.fileSize, bytes, 0, 0);
        }

        /**
         * This method informs about a command sent on the control connection.
         * 
         * @param server Server address
         * @param command Command line sent to the server
         */
        @Override
        public void onCommandSent(String server, String command)
        {
            System.out.println("Command sent: " + command);
            logMessage("Command sent: " + command);
        }

        /**
         * This method informs about a reply received from the server over
         * the control connection.
         * 
         * @param server Server address
         * @param replyLine Reply
         */
        @Override
        public void onReplyReceived(String server, String replyLine)
        {
            // Replies are only logged and do not update the dialog.
            logMessage("Reply received: " + replyLine);
        }

        /**
         * This method informs about a started download of a single file over
         * the data connection.
         * 
         * @param server Server address
         * @param remoteFile File name
         * @param size File size in bytes
         */
        @Override
        public void onDownloadStarted(String server, String remoteFile, long size)
        {
            logMessage("Started download: " + remoteFile);

            // startFile resets the per-file counters and increments the dialog's file count, so a
            // folder download counts each of its files.
            if (progressDialog != null) progressDialog.startFile(remoteFile, size);
        }
        
        /**
         * This method informs about a finished download of a single file.
         * 
         * @param server Server address
         * @param remoteFile File name
         */
        @Override
        public void onDownloadCompleted(String server, String remoteFile)
        {
            logMessage("Completed download: " + remoteFile);

            // finishFile redraws the bar as full for the finished file.
            if (progressDialog != null) progressDialog.finishFile(remoteFile);
        }
        
        /**
         * This method informs about a started upload of a single file.
         * 
         * @param server Server address
         * @param remoteFile File name
         * @param size File size in bytes
         */
        @Override
        public void onUploadStarted(String server, String remoteFile, long size)
        {
            logMessage("Started upload: " + remoteFile);

            // Uploads use startUpload, which resets and counts the same way as startFile.
            if (progressDialog != null) progressDialog.startUpload(remoteFile, size);
        }

        /**
         * This method informs about a finished upload of a single file.
         * 
         * @param server Server address
         * @param remoteFile File name
         */
        @Override
        public void onUploadCompleted(String server, String remoteFile)
        {
            logMessage("Completed upload: " + remoteFile);

            // Fills the bar when an upload finishes, like finishFile does for downloads.
            if (progressDialog != null) progressDialog.finishUpload(remoteFile);
        }
    }
    
    
    /**
     * Progress dialog for one transfer task. It keeps per-file counters that FtpEventHandler
     * updates from its calling thread and redraws them by posting updateProgress to the UI thread.
     * It is built through create(), which sets mode, callback and target path before show().
     */
    public static class FtpCmdProgressDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, View.OnClickListener
    {
        public static int MODE_DOWNLOAD = 1;
        public static int MODE_UPLOAD = 2;
        
        /* name of the file being transferred */
        public String currentName;
        /* size of the current file in bytes */
        public long fileSize;
        /* transferred bytes of the current file */
        public long transferredBytes;
        
        /* completed bytes */
        public long completedBytes;
        /* number of files started */
        public long fileCount;
        /* progress summary text */
        public String summaryText;
        /* target path */
        private String targetPath;

        
        /**
         * MODE_DOWNLOAD or MODE_UPLOAD. Any other value gives the generic target summary.
         */
        private int mode;
        
        private TextView sizeText = null;
        private ProgressBar progressBar = null;
        private TextView countText = null;
        private Button openButton = null;
        private Button cancelButton = null;
        /**
         * onCancel runs it with null, and the buttons run it with okResult. The OPEN_BUTTON extra
         * tells which button was pressed.
         */
        private TaskWithExtras<Boolean> callback;
        private boolean cancelled = false;
        private boolean dismissOnDone = false;
        private String emptyText = "";
        private boolean okResult = false;
        
        private Activity activity;
        /**
         * Set from ThemeUtils.isLightTheme in onCreate, and used only to pick which info icon is
         * shown.
         */
        private boolean isTablet = false;
        private DecimalFormat sizeFormat;
        
        /**
         * The dialog is its own cancel listener, so any cancel, such as the back key or
         * Client.disconnect calling cancel(), runs onCancel and thus the callback.
         */
        public FtpCmdProgressDialog(Activity activity)
        {
            super(activity);
            setOnCancelListener(this);
            this.activity = activity;
            sizeFormat = new DecimalFormat("#,###");
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // requestFeature must come before super.onCreate and setContentView, because window
            // features cannot be requested once content has been added. The icon itself is set
            // after the content exists.
            getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ftp_cmd_progressbar_dialog);
            
            isTablet = ThemeUtils.isLightTheme(getContext());
            
            int infoIcon = DialogHelper.getInfoIcon(0);
            if (isTablet) infoIcon = DialogHelper.getInfoIcon(2);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIcon);
            
            this.sizeText = (TextView)findViewById(R.id.infotext1);
            this.progressBar = (ProgressBar)findViewById(R.id.progress1);
            this.countText = (TextView)findViewById(R.id.infotext2);
            this.openButton = (Button)findViewById(R.id.openBtn);
            this.openButton.setOnClickListener(this);
            // The open button keeps its click handler but starts disabled and hidden.
            this.openButton.setEnabled(false);
            this.openButton.setVisibility(View.GONE);
            
            this.cancelButton = (Button)findViewById(R.id.cancelBtn);
            this.cancelButton.setOnClickListener(this);

            // A maximum of 1000 gives steps of a tenth of a percent; updateProgress multiplies
            // whole percentages by 10 to match.
            this.progressBar.setMax(1000);
            
            // create() set targetPath and mode before show(), which runs onCreate, so both are
            // available here. An empty target leaves the summary empty and the count line blank.
            if (StringUtils.isNotEmpty(targetPath)) {
                if (this.mode == MODE_DOWNLOAD) {
                    summaryText = activity.getString(R.string.ftp_download_to) + " " +  targetPath;
                } else if (this.mode == MODE_UPLOAD) {
                    summaryText = activity.getString(R.string.ftp_upload_to) + " " +  targetPath;
                } else {
                    summaryText = activity.getString(R.string.ftp_target) + " " +  targetPath;
                }
            } else {
                summaryText = "";
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Runs for every cancel of the dialog and calls the callback with null. Client's
            // callbacks ignore the value and cancel all transfers.
            if (cancelled) cancelled = false;
            callback.run(null);
        }

        @Override
        public void onClick(View view) {
            // Both buttons run the callback, then dismiss. dismiss() does not fire onCancel, so
            // the callback runs once per click.
            if (this.openButton == view) {
                callback.putExtra("OPEN_BUTTON", true);
                callback.run(okResult);
                dismiss();
            }
            
            if (this.cancelButton == view) {
                if (cancelled) cancelled = false;
                callback.putExtra("OPEN_BUTTON", false);
                callback.run(okResult);
                dismiss();
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
        }
        
        /**
         * values[0] is the file total and values[1] the bytes done; the later values are not read.
         * With a known total, 500 of 2000 bytes gives 25 percent, drawn as 250 of 1000. With a
         * total of 0 or less, the bytes are measured against the bar maximum and capped at 90
         * percent, so 500 bytes draws 500 and 5000 bytes stays at 900 until a finish call passes
         * 10 of 10.
         */
        protected void updateProgress(Long... values) {
            int xfactor = 10;
            int percentChanged = 90 * xfactor;
            long currentBytes = values[1].longValue();
            
            if (values[0].longValue() > 0) {
                percentChanged = (int)(((double)values[1].longValue() / values[0].longValue()) * 100);
            } else {
                percentChanged = (int)(((double)currentBytes / progressBar.getMax()) * 100);
                if (percentChanged > 90) {
                    percentChanged = 90;
                }
            }
            progressBar.setProgress(percentChanged * xfactor);

            // The size text uses the transferredBytes field rather than values[1], formatted as a
            // readable size.
            String size = Formatter.formatFileSize(activity, transferredBytes);
            String tx = String.format("%s (%s byte)", currentName, size);
            sizeText.setText(tx);
            
            String countstr = emptyText;
            // The count line shows the summary followed by fileCount; more than one file picks the
            // plural string, otherwise the singular one.
            if (StringUtils.isNotEmpty(summaryText)) countstr = String.format("%s, %d %s", summaryText, fileCount, fileCount > 1 ? getContext().getString(R.string.ftp_files) : getContext().getString(R.string.ftp_file));
            countText.setText(countstr);
        }
        
        /**
         * Counters are written on the caller's thread and read by the posted runnable, which
         * redraws only while the activity is not finishing.
         */
        public void startFile(final String fileName, long size) {
            this.currentName = fileName;
            this.fileSize = size;
            this.transferredBytes = 0;
            this.completedBytes = 0;
            // Each started file adds one, so the count line shows how many files this dialog has
            // begun.
            this.fileCount++;
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!FtpCmdProgressDialog.this.activity.isFinishing()) {
                        synchronized (this) {
                            FtpCmdProgressDialog.this.updateProgress(fileSize, transferredBytes, completedBytes, fileCount);
                        }
                    }
                }
            });
        }
        
        public void finishFile(final String fileName) {
            this.currentName = fileName;
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!FtpCmdProgressDialog.this.activity.isFinishing()) {
                        synchronized (this) {
                            // Passing 10 of 10 gives 100 percent, a full bar at 1000, regardless
                            // of the real file size.
                            FtpCmdProgressDialog.this.updateProgress(10l, 10l, completedBytes, fileCount);
                        }
                    }
                }
            });
        }
        
        /**
         * The bytes and count parameters are not read. The redraw takes its total from the
         * fileSize field that startFile or startUpload set.
         */
        public void updateCounts(final String fileName, long bytes, long transferred, long completed, long count)
        {
            this.currentName = fileName;
            this.transferredBytes = transferred;
            this.completedBytes = completed;
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!FtpCmdProgressDialog.this.activity.isFinishing()) {
                        synchronized (this) {
                            FtpCmdProgressDialog.this.updateProgress(fileSize, transferredBytes, completedBytes, fileCount);
                        }
                    }
                }
            });
        }
        
        /**
         * Same resets and counting as startFile, reached through upload events.
         */
        public void startUpload(String fileName, long size)
        {
            this.currentName = fileName;
            this.fileSize = size;
            this.transferredBytes = 0;
            this.completedBytes = 0;
            this.fileCount++;
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!FtpCmdProgressDialog.this.activity.isFinishing()) {
                        synchronized (this) {
                            FtpCmdProgressDialog.this.updateProgress(fileSize, transferredBytes, completedBytes, fileCount);
                        }
                    }
                }
            });
        }
        
        /**
         * Like finishFile, redraws the bar as full for the finished upload.
         */
        public void finishUpload(final String fileName)
        {
            this.currentName = fileName;
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!FtpCmdProgressDialog.this.activity.isFinishing()) {
                        synchronized (this) {
                            FtpCmdProgressDialog.this.updateProgress(10l, 10l, completedBytes, fileCount);
                        }
                    }
                }
            });
        }
        
        /**
         * Builds, configures and shows the dialog in one call. Client calls it only from runnables
         * posted to the UI thread, and touches outside the dialog do not cancel it.
         */
        public static FtpCmdProgressDialog create(Activity activity, int mode, String title, String targetPath, TaskWithExtras<Boolean> callback) {
            FtpCmdProgressDialog progressDialog = new FtpCmdProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.mode = mode;
            progressDialog.callback = callback;
            // Assigned before show(), because the first show() runs onCreate, which reads mode and
            // targetPath.
            progressDialog.targetPath = targetPath;
            progressDialog.setTitle(title);
            progressDialog.show();
            return progressDialog;
        }
    }
}
