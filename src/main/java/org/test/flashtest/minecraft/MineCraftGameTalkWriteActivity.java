/*
 * Collects a writer name, title and body from three fields, posts them as a form, and closes the
 * screen with RESULT_OK once a post finishes without an exception. submitPost checks the fields in
 * order, stores the writer name in preferences and starts a WritePostTask. That task shows a
 * cancellable progress dialog, sends the three fields to writeUrl in postInBackground, and reports
 * the outcome in finishPost. The activity keeps one task in writeTask and cancels the previous one
 * before starting another, and again in onDestroy; the task's cancelled flag is checked around the
 * network call and before any result is shown.
 */
package org.test.flashtest.minecraft;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.dalvero.zippertools.R;
import org.test.flashtest.minecraft.archive.HttpPoster;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class MineCraftGameTalkWriteActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Form endpoint that WritePostTask sends the MTITLE, MCONT and MINSERTUSER fields to.
     */
    final String writeUrl = "http://forum.example/board/board_writeProc_json.php";

    private EditText writerEdit;
    private EditText titleEdit;
    private EditText contentEdit;

    private Button saveButton;
    private Button cancelButton;

    /**
     * Most recent submission task; null until the first valid save and replaced on each later one.
     */
    private WritePostTask writeTask;

    /**
     * Preference key for the last accepted writer name, written by submitPost and read back in
     * bindViews to prefill the field.
     */
    final String writerNamePrefKey = "pref_saved_writer_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mine_craft_util_talk_write_activity);

        bindViews();
    }

    private void bindViews() {
        writerEdit = (EditText) findViewById(R.id.writerEd);
        titleEdit = (EditText) findViewById(R.id.titleEd);
        contentEdit = (EditText) findViewById(R.id.contentEd);

        saveButton = (Button) findViewById(R.id.saveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // After 200 ms, sends a synthetic touch to the writer field at its top-left corner; the
        // isFinishing check skips it if the screen is already closing.
        writerEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    simulateTouch(writerEdit, 0, 0);
                }
            }
        }, 200);

        // A null or empty stored name leaves the writer field as the layout defines it.
        String writer = PreferenceStore.getStringOrNull(this, writerNamePrefKey);
        if (StringUtils.isNotEmpty(writer)) {
            writerEdit.setText(writer);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending post so its dialog is dismissed and finishPost shows nothing.
        if (writeTask != null) {
            writeTask.cancelWrite();
        }
    }

    @Override
    public void onClick(View view) {
        if (saveButton == view) {
            submitPost();
        } else if (cancelButton == view) {
            finish();
        }
    }

    private void submitPost() {
        String writerEd = writerEdit.getText().toString();
        String titleEd = titleEdit.getText().toString();
        String contentEd = contentEdit.getText().toString();

        // Writer and title are trimmed before checking and sending; the body is sent exactly as
        // typed and only trimmed for the emptiness check, so "  hi " is posted with its spaces.
        String writer = writerEd.trim();
        String title = titleEd.trim();
        String content = contentEd;
        // Checks run writer, then title, then content; only the first empty field gets focus, the
        // keyboard and a toast, and nothing is posted.
        if (writer.length() == 0) {
            KeyboardUtils.showKeyboard(this, writerEdit, true);
            ToastUtil.showToastResWithDuration(this, R.string.minecraft_game_talk_input_writer_name, Toast.LENGTH_LONG);
        } else if (title.length() == 0) {
            KeyboardUtils.showKeyboard(this, titleEdit, true);
            ToastUtil.showToastResWithDuration(this, R.string.minecraft_game_talk_input_title, Toast.LENGTH_LONG);
        } else if (content.trim().length() == 0) {
            KeyboardUtils.showKeyboard(this, contentEdit, true);
            ToastUtil.showToastResWithDuration(this, R.string.minecraft_game_talk_input_content, Toast.LENGTH_LONG);
        } else {
            // The name is saved before the request starts, so it is kept even if the post then
            // fails.
            PreferenceStore.setString(this, writerNamePrefKey, writer);
            // Cancelling the older task first leaves a single dialog and a single result able to
            // close the screen.
            if (writeTask != null) {
                writeTask.cancelWrite();
            }
            writeTask = new WritePostTask(title, content, writer);
            writeTask.startTask(new Void[]{null});
        }
    }

    /**
     * Simulate a touch event for the given {@link View} object
     *
     * @param view the View to touch
     * @param x    the x coordinate of the touch event
     * @param y    the y coordinate of the touch event
     */
    private void simulateTouch(View view, float x, float y) {
        // Builds one ACTION_UP event with a down time of now, an event time 100 ms later and meta
        // state 0, and hands it straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * One submission's fields plus its outcome: cancelled, succeeded and errorMessage are set by
     * cancelWrite or postInBackground and read in finishPost.
     */
    class WritePostTask extends CommonTask {

        private String title;
        private String content;
        private String writerName;
        private ProgressDialog progressDialog;

        public WritePostTask(String title, String content, String writerName) {
            this.title = title;
            this.content = content;
            this.writerName = writerName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is only created while the activity is live, so progressDialog can stay
            // null and is null-checked later.
            if (!isFinishing()) {
                progressDialog = ProgressDialogs.showProgressDialog(MineCraftGameTalkWriteActivity.this, getString(R.string.loading), getString(R.string.msg_wait_a_moment));
                progressDialog.setCanceledOnTouchOutside(false);
                // Outside touches do not close the dialog, but Back does, which routes through
                // onCancel to cancelWrite.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isFinishing()) {
                            cancelWrite();
                        }
                    }
                });
            }
        }

        private boolean cancelled = false;
        private boolean succeeded = false;
        private String errorMessage;

        /**
         * Always returns null; results travel through fields. A response counts as success when,
         * trimmed and uppercased, it contains SUCCESS, so "{result:success}" sets succeeded. Any
         * exception is logged and its toString kept as errorMessage.
         */
        protected Void postInBackground(Void... params) {
            if (isStopped() || isFinishing()) {
                return null;
            }
            try {

                HashMap<String, String> params1 = new HashMap<String, String>();
                params1.put("MTITLE", title);
                params1.put("MCONT", content);
                params1.put("MINSERTUSER", writerName);

                HttpPoster poster = new HttpPoster();
                String result = poster.post(writeUrl, params1);
                System.out.println(result);

                if (StringUtils.isNotEmpty(result) && result.trim().toUpperCase().contains("SUCCESS")) {
                    succeeded = true;
                }

                if (isStopped()) {
                    return null;
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
                errorMessage = e.toString();
            }
            return null;
        }

        /**
         * Shows nothing if the activity is finishing or the task was stopped. With an error
         * message it toasts it and leaves the screen open so the user can retry; otherwise it
         * closes with RESULT_OK whether or not succeeded is set, and the success toast appears
         * only when it is.
         */
        protected void finishPost(Void result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (isStopped()) {
            } else {
                if (!TextUtils.isEmpty(errorMessage)) {
                    ToastUtil.showToastWithDuration(MineCraftGameTalkWriteActivity.this, errorMessage, Toast.LENGTH_SHORT);
                } else {
                    if (succeeded) {
                        ToastUtil.showToastResWithDuration(MineCraftGameTalkWriteActivity.this, R.string.minecraft_game_talk_succeed_in_writing, Toast.LENGTH_SHORT);
                    }
                    Intent i = new Intent();
                    setResult(RESULT_OK, i);
                    finish();
                }
            }

        }

        /**
         * The cancelled flag makes repeat calls do nothing, so the dialog's cancel listener,
         * submitPost and onDestroy can all call it.
         */
        public void cancelWrite() {
            if (!cancelled) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishPost((Void) o);

        }

        /**
         * True after cancelWrite or when the task itself reports cancellation.
         */
        private boolean isStopped() {
            return cancelled || isCancelled();
        }

    }
}
