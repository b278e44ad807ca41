/*
 * Deletes the given files and folders with a root `rm -r` per item while a two-bar dialog shows
 * progress. The constructor builds and shows the dialog. The background step runs deleteAll, which
 * calls deleteFile for each item in order. onDeleteFinished closes the dialog and reports the
 * result to the callback. A cancel or any failed command sets the shared flag `stopped`, which
 * deleteAll and deleteFile check so that the remaining items are skipped.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

/**
 * 이 클래스는 폴더/파일 삭제를 위해 실제 처리를 담당하는 AsyncTask 클래스이다.
 */
public class FileDeleteTask extends CommonTask {
    
    private final String logTag = "FileDeleteTask";
    
    private boolean cancelRequested = false;
    /**
     * Volatile because cancelDelete writes it on the UI thread while the background loop reads it.
     */
    private volatile boolean stopped = false;
    /** 에러 발생 여부 */
    private boolean hasError = false;
    /** 에러 메시지 */
    private String errorMessage = "";
    
    private java.io.File[] files;

    private TaskWithExtras<Boolean> callback;
    
    private Activity activity;
    private final Dialog dialog;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    
    /**
     * Fixed at the number of items, because `rm -r` removes a folder in one command without
     * listing it. Example: with 4 items, the main bar shows 3/4 = 75% after the third item.
     */
    private long totalCount;
    private long processedCount;

    /**
     * Nothing in this class changes this index, so every command is sent with 0.
     */
    private int commandIndex;
    
    private long currentBytes;
    private long copiedBytes;
    
    private String currentName;
    private String progressLabel;
    
    private ArrayList<String> entries = new ArrayList<String>();
    
    
    @Override
    protected Object doInBackground(Object[] params) {
        return runDelete((Void[]) params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        onDeleteFinished((Boolean) result);
    }
    
    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Long[]) values);
    }
    
    /**
     * Builds and shows the dialog immediately, so this must be called on the UI thread.
     */
    public FileDeleteTask(Activity activity, File[] files, TaskWithExtras<Boolean> callback) {
        this.activity = activity;
        this.files = files;
        this.callback = callback;
        this.commandIndex = 0;

        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.cmd_progressbar_dialog);
        infoText1 = (TextView) dialog.findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) dialog.findViewById(R.id.progress1);
        infoText2 = (TextView) dialog.findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) dialog.findViewById(R.id.progress2);
        openButton = (Button) dialog.findViewById(R.id.openBtn);
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelDelete();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelDelete();
            }
        });
        dialog.setTitle(R.string.delete_job);

        dialog.show();
    }
    
    /**
     * 작업 취소 처리
     */
    public void cancelDelete() {
        // Only the first call while the job is running requests cancel(false) and dismisses the
        // dialog. A command already in progress still runs to its end.
        cancelRequested = true;
        if (!stopped) {
            stopped = true;
            this.cancel(false);
            dialog.dismiss();
        }
    }


    /**
     * 실제 파일/폴더 삭제 작업 처리
     * 
     * @param params
     * @return 성공 여부
     */
    protected Boolean runDelete(Void... params) {
        boolean taskSucess = deleteAll();
        return taskSucess;
    }
    
    
    /**
     * 작업 진행률을 화면에 표시
     * 
     * @param values
     */
    protected void updateProgress(Long... values) {
        // Values are [current total, current done, total count, processed count]. A zero total
        // gives 0% rather than dividing by zero.
        String sub
        = "";
        if (values[0] >= 0) {
            double pr = 0;
            if (values[0] > 0) {
                pr = (double) values[1] / values[0] * 100.0;
            }
            progressBar1.setProgress((int) pr);
            sub = String.format("%s (%d)%%", currentName, (int)pr);
        }
        infoText1.setText(sub);

        String main = "";
        if (values[2] >= 0) {
            double pr = 0;
            if (values[2] > 0) {
                pr = (double) values[3] / values[2] * 100.0;
            }
            progressBar2.setProgress((int) pr);
            main = String.format("%s (%d/%d)", progressLabel, values[3], values[2]);
        }
        infoText2.setText(main);
    }
    
    
    /**
     * 파일/폴더 삭제 작업 완료 처리
     * 
     * @param result 성공/실패 여부
     */
    protected void onDeleteFinished(Boolean result) {
        try {
            // Dismisses only a dialog that is still showing, and catches any exception in case its
            // window is gone.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // The generic error toast appears only when the user did not cancel.
        if (cancelRequested == false) {
            if (hasError == true) {
                ToastUtil.showToastWithDuration(activity, "Copy Error", Toast.LENGTH_SHORT);
            }
        }
        if (result) {
            if (callback != null) {
                callback.run(Boolean.TRUE);
            }
        } else {
            // errorMessage is filled only when runCommand throws.
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (callback != null) {
                callback.run(Boolean.FALSE);
            }
        }
    }



    /**
     * 전체 파일/폴더를 삭제
     * 
     * @return 삭제 성공 여부
     */
    private boolean deleteAll() {
        boolean result = false;
        try {
            StringBuilder out = new StringBuilder();
            int sz = files.length;
            double pr = (100.0D / (double) sz);
            totalCount = files.length;
            progressLabel = "";
            // The loop condition and the check after each item end the job at the first failure or
            // cancel.
            for (int i = 0; i < sz && !stopped; i++) {
                File f = files[i];
                deleteFile(f);
                if (stopped) {
                    return result;
                }
            }

            if (stopped) {
                return result;
            }

            // Last command with a 60-second limit. Its result is ignored, and success depends on
            // `stopped`.
            runCommand("echo Ended", out, 60000);

            if (!stopped) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return result;
    }
    
    
    /**
     * 파일을 삭제
     * 
     * @param f 파일 정보
     */
    private void deleteFile(File f) {
        if (stopped) {
            return;
        }
        StringBuilder out = new StringBuilder();
        
        // 작업 진행률 갱신, 마지막 단위 progress 는 파일단위 완료로 100%
        processedCount++;
        currentBytes = copiedBytes = 0;
        currentName = f.getName();
        // Deletion has no byte size, so 1 is the total. The upper bar shows 0% now and 100% after
        // copiedBytes is set once the command succeeds.
        currentBytes = 1;
        publishProgress(new Long[]{currentBytes, copiedBytes, totalCount, processedCount});
        
        String fromFile = RootCommand.quote(f.getPath());
        ErrorLogger.debug(logTag, "->" + fromFile);

        // One recursive remove per item with a 120-second limit. A failed result, or output
        // carrying the read-only file system message, stops the job with an error.
        if (runCommand("rm -r  " + fromFile, out, 120000) == false) {
            stopped = true;
            hasError = true;
            return;
        } else {
            if (out.length() > 0) {
                if (out.indexOf("Read-only file system") > 0) {
                    stopped = true;
                    hasError = true;
                    return;
                }
            }
        }
        
        if (stopped) {
            return;
        }

        copiedBytes = currentBytes;
        
        // progress 를 갱신
        publishProgress(new Long[]{currentBytes, copiedBytes, totalCount, processedCount});
    }

    
    /**
     * 명령어를 실행
     */
    private boolean runCommand(String cmdStr, StringBuilder out, int timeout) {
        boolean result = false;
        try {
            // Clears `out` so the caller inspects only this command's output.
            if (out.length() > 0) {
                out.delete(0, out.length());
            }
            result = RootExecManager.getInstance().runCommand(commandIndex, new String[] { cmdStr }, out, timeout);
            // Any output is shown to the user through showMessageOnUi.
            if (out.length() > 0) {
                this.showMessageOnUi(out.toString());
            }
            ErrorLogger.debug(logTag, cmdStr + "--> " + out.toString());
        } catch (Exception e) {
            ErrorLogger.logException(e);
            result = false;
            this.errorMessage = e.getMessage();
        }
        return result;
    }
    
    /**
     * 메시지를 팝업 보여준다.
     * 
     * @param msg 메시지
     */
    private void showToast(String msg) {
        ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
    }
    
    
    /**
     * UI 쓰레드에서 메시지를 팝업 보여준다.
     * 
     * @param str
     */
    private void showMessageOnUi(final String str) {
        // Runs on the background thread, so the toast is posted to the UI thread. Empty text,
        // "Ended" and chmod refusals are not shown, and the activity is checked again when the
        // toast runs.
        if (!activity.isFinishing()) {
            if (!TextUtils.isEmpty(str) && !"Ended".equals(str) && !str.startsWith("Unable to chmod")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            ToastUtil.showToastWithDuration(activity, str, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }
    }
}
