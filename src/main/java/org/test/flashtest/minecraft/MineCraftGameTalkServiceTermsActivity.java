/*
 * Shows terms of use read from a bundled asset and records the user's agreement. onCreate binds
 * the views and starts LoadTermsTask, which reads the asset line by line in the background and
 * puts the text into the text view when done. Agree works only when the checkbox is ticked; it
 * then stores "pref_agreed_service_term_for_gametalk" as true and finishes with RESULT_OK. Reject
 * finishes without setting a result.
 */
package org.test.flashtest.minecraft;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * 게시물 공유용 약관 동의
 * 
 */
public class MineCraftGameTalkServiceTermsActivity extends AppCompatActivity implements View.OnClickListener {
  /**
   * A path inside the app's assets, opened through getAssets().open.
   */
  private final String termsPath = "gametalk/tems_of_use.txt";

  private LoadTermsTask loadTask;

  private TextView termsView;
  private CheckBox agreeCheck;
  private Button agreeButton;
  private Button rejectButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.mine_craft_util_talk_service_terms_activity);
    bindViews();
    
    loadTask = new LoadTermsTask(termsPath);
    loadTask.startTask(new Void[]{null});
  }
  
  private void bindViews() {
    termsView = (TextView) findViewById(R.id.serviceTermsTv);
    agreeCheck = (CheckBox) findViewById(R.id.serviceTermsChk);
    agreeButton = (Button) findViewById(R.id.agreeBtn);
    rejectButton = (Button) findViewById(R.id.rejectBtn);
    agreeButton.setOnClickListener(this);
    rejectButton.setOnClickListener(this);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels the load so that a late finish does not touch views after destruction.
    if (loadTask != null) {
      loadTask.cancelLoad();
    }
  }

  public void onClick(View v) {
    if (agreeButton == v) {
      // Without the checkbox ticked, a toast is shown and the Activity stays open, with nothing
      // saved.
      if (!agreeCheck.isChecked()) {
        ToastUtil.showToastResWithDuration(this, R.string.minecraft_game_talk_require_check_terms, Toast.LENGTH_SHORT);
        return;
      }
      // pref save
      PreferenceStore.setBoolean(this, "pref_agreed_service_term_for_gametalk", true);
      // return data
      setResult(Activity.RESULT_OK);
      finish();
    } else if (rejectButton == v) {
      finish();
    }
  }
  
  /**
   * Loads the asset text in loadTerms and then shows it in onLoadDone. finished, together with the
   * cancelled state, stops both steps.
   */
  class LoadTermsTask extends CommonTask {
    private ProgressDialog progressDialog;
    private boolean finished = false;
    private boolean showError = false;
    private String errorMessage;
    private String assetPath;
    private CharSequence termsText;
    
    public LoadTermsTask(String path) {
      assetPath = path;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (!isStopped() && !isFinishing()) {
        progressDialog = ProgressDialogs.showProgressDialog(MineCraftGameTalkServiceTermsActivity.this, "", getString(R.string.msg_wait_a_moment));
        progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog stops the load but keeps the Activity open, so the terms view
            // stays empty.
            if (! isFinishing()) {
              cancelLoad();
            }
          }
        });
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return loadTerms((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      onLoadDone((Void) result);
    }
    
    protected Void loadTerms(Void... params) {
      if (isStopped() || isFinishing()) {
        return null;
      }
      
      StringBuilder output = new StringBuilder();
      // Every line, the last one included, is followed by the separator, so lines "A" and "B"
      // become "A\nB\n" on Android.
      final String NL = System.getProperty("line.separator");
      BufferedReader reader = null;
      try {
        InputStream is = getAssets().open(assetPath);
        reader = new BufferedReader(new InputStreamReader(is), 8192);
        try {
          String line;
          // Stopping is checked for each line; any text read before the stop is kept, but
          // onLoadDone does not show it.
          while ((line = reader.readLine()) != null && !isStopped()) {
            output.append(line);
            output.append(NL);
          }
        } finally {
          // The reader is closed even if reading fails; errors from opening, reading or closing
          // are logged, and the text then holds whatever was read (empty if open failed).
          reader.close();
        }
      } catch (Exception e) {
        ErrorLogger.logError(e);
      }

      CharSequence value = output.toString();
      // Kept in a field so that onLoadDone, running on the UI thread, can put it into the view.
      termsText = value;
      return null;
    }
    
    protected void onLoadDone(Void result) {
      super.onPostExecute(result);
      if (!isFinishing()) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (!isStopped()) {
          if (showError) {
            if (StringUtils.isNotEmpty(errorMessage)) {
              ToastUtil.showToastWithDuration(MineCraftGameTalkServiceTermsActivity.this, errorMessage, Toast.LENGTH_SHORT);
              MineCraftGameTalkServiceTermsActivity.this.finish();
            }
          } else {
            // The text shown is empty if the asset could not be read.
            termsView.setText(termsText);
          }
          finished = true;
        }
      }
    }
    
    /**
     * The dialog is dismissed on every call, but the task is cancelled only once, guarded by
     * finished.
     */
    public void cancelLoad() {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      if (!finished) {
        finished = true;
        cancel(false);
      }
    }
    
    private boolean isStopped() {
      return finished || isCancelled();
    }
  }

}
