/*
 * Shows a password prompt for the extraction that UnZipService is currently running, and passes
 * the typed password, or an empty one on Cancel, to the service's setPassword for that work's id.
 * On create or a new intent, reset clears the work state and closes the screen if the service is
 * not running. Otherwise, after 300 ms, it either binds the service or, if already bound, reloads
 * the current work. A connection registers a callback whose handlers are all empty, then loads the
 * work; loadCurrentWork closes the prompt when there is no usable work. The bound flag and service
 * reference are read by the click handlers and changed by bind, connect and disconnect.
 */
package org.test.flashtest.serviceback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

/**
 * Dialog asking for the password of the archive that UnZipService is extracting.
 */
public class InputPasswordZ7Activity extends Activity implements OnClickListener {
    private final String logTag = InputPasswordZ7Activity.class.getSimpleName();

    private TextView titleView, messageView;
    private EditText editText;
    private TextView leftButton, rightButton;
    private CheckBox showPasswordBox;
    private View loadingBar;

    private String titleText, okText, cancelText;

    /**
     * Stays -1 until loadCurrentWork copies work.result into it, so OK or Cancel pressed before a
     * work loads sends -1 as the id.
     */
    private int workId = -1;
    private String message = "";
    private UnZipWork work;
    private String password = "";

    /**
     * Holds bindService's return value; service is only set later in onServiceConnected, so bound
     * can be true while service is still null, which is why isServiceBound checks both.
     */
    private boolean bound = false;
    private IUnZipService service = null;
    /**
     * Every handler is empty, so events the service reports through this callback are ignored
     * here.
     */
    private final IUnZipCallback callback = new IUnZipCallback.Stub() {

                @Override
                public void onError(int taskId, int eventType, String message) {
                }

                @Override
                public void onProgress(int taskId, int type) {
                }

                @Override
                public void onComplete(int taskId) {
                }

                @Override
                public void onFileStart(String file, int percentage) {
                }

                @Override
                public void onFileEnd(String file, int percentage) {
                }

                @Override
                public void onStats(int i, long l, long m, long s, long k, int ii) {
                }
            };
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            InputPasswordZ7Activity.this.service = IUnZipService.Stub.asInterface(service);
            try {
                // The unregister call runs on every connection before register, so a second
                // connection does not rely on the earlier registration having been removed.
                InputPasswordZ7Activity.this.service.unregisterCallback(callback);
                InputPasswordZ7Activity.this.service.registerCallback(callback);
            } catch (RemoteException e) {
                ErrorLogger.error(logTag, "RemoteException", e);
            }
            // Runs on each connection and may finish the activity if the service has no usable
            // work.
            loadCurrentWork();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                InputPasswordZ7Activity.this.service.unregisterCallback(callback);
            } catch (RemoteException e) {
                ErrorLogger.error(logTag, "RemoteException", e);
            }
            InputPasswordZ7Activity.this.service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skin_alertdialog_input);

        initViews();
        reset();
    }

    /**
     * With back disabled, the prompt closes only through OK, Cancel, the keyboard's done action
     * (which clicks OK), or reset and loadCurrentWork finding nothing to ask for.
     */
    @Override
    public void onBackPressed() {
        // disable back key
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // disconnect unbinds only when a bind succeeded and clears the service reference in every
        // case.
        disconnect(connection);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent repeats the lookup, so the message and workId follow the service's current
        // work rather than the one first shown.
        reset();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.popup_title);
        messageView = (TextView) findViewById(R.id.popup_message);
        editText = (EditText) findViewById(R.id.popup_edit);
        leftButton = (TextView) findViewById(R.id.popup_leftBtn);
        rightButton = (TextView) findViewById(R.id.popup_rightBtn);
        showPasswordBox = (CheckBox) findViewById(R.id.showPasswordChkbx);
        loadingBar = findViewById(R.id.loadingBar);

        titleText = getString(R.string.title_inputpassword);
        okText = getString(R.string.ok);
        cancelText = getString(R.string.cancel);

        titleView.setText(titleText);
        messageView.setText(message);
        leftButton.setText(okText);
        rightButton.setText(cancelText);

        editText.setText("");

        // The stored korean setting picks the starting state: true shows the password as plain
        // text with the box checked, false masks it.
        if (AppSettings.getInstance().korean) {
            showPasswordBox.setChecked(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            showPasswordBox.setChecked(false);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        showPasswordBox.setOnClickListener(this);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        leftButton.performClick();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                // Returning false leaves the editor's default handling of the action in place
                // after OK has been clicked.
                return false;
            }
        });
    }

    private void reset() {
        workId = -1;
        message = "";
        work = null;

        if (!isServiceRunning()) {
            finish();
        } else {
            loadingBar.setVisibility(View.VISIBLE);
            // The loading bar stays visible until this runnable runs; the isFinishing check skips
            // the work if the prompt was closed during the 300 ms delay.
            editText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (!isServiceBound()) {
                            bindUnZipService();
                        } else {
                            try {
                                loadCurrentWork();
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                        // Hidden right after the bind request, even though the connection and its
                        // loadCurrentWork arrive later.
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onClick(View v) {
        // OK sends the text with workId, then saves the show-password choice under
        // pref_show_password_key only when it differs from the current setting; the prompt
        // finishes even if the service is not bound.
        if (leftButton == v) {
            password = editText.getText().toString();
            if (isServiceBound()) {
                try {
                    service.setPassword(workId, password);
                    if (showPasswordBox.isChecked() != AppSettings.getInstance().korean) {
                        AppSettings.getInstance().korean = showPasswordBox.isChecked();
                        PreferenceStore.setBoolean(this, "pref_show_password_key",
                                AppSettings.getInstance().korean);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            finish();
        } else if (rightButton == v) {
            // Cancel answers the same request with an empty password, so the service is not left
            // waiting for this work.
            password = "";
            if (isServiceBound()) {
                try {
                    service.setPassword(workId, password);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            finish();
        } else if (showPasswordBox == v) {
            // Switching the input type moves the cursor, so it is put back at the end of the
            // entered text in both branches.
            if (showPasswordBox.isChecked()) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSelection(editText.getText().length());
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setSelection(editText.getText().length());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    private void bindUnZipService() {
        // The service is started before binding with flags 0, so the bind does not create the
        // service itself; if bindService returns false, the prompt finishes.
        synchronized (InputPasswordZ7Activity.this) {
            if (!bound) {
                Intent intent = new Intent("org.test.flashtest.serviceback.UnZipService");
                intent.setPackage(this.getPackageName());
                if (startService(intent) == null) {
                    ErrorLogger.error(logTag, "startService failed");
                }
                bound = bindService(intent, connection, 0);
            } else {
                // Already bound means a connection exists, so the work is read directly instead of
                // waiting for onServiceConnected.
                loadCurrentWork();
            }
        }
        if (!bound) {
            finish();
        }
    }

    private void disconnect(ServiceConnection connection) {
        synchronized (InputPasswordZ7Activity.this) {
            if (bound) {
                unbindService(connection);
                bound = false;
            }
            service = null;
        }
    }

    private boolean isServiceBound() {
        return bound && service != null;
    }

    /**
     * Compares each running service's class name with UnZipService, stopping at the first match.
     */
    private boolean isServiceRunning() {
        boolean result = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UnZipService.class.getName().equals(service.service.getClassName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void loadCurrentWork() {
        boolean hasData = false;
        work = null;

        if (service != null) {
            try {
                synchronized (InputPasswordZ7Activity.this) {
                    ArrayList<UnZipWork> users = (ArrayList<UnZipWork>) service.getCurrentWorks();
                    if (users != null && users.size() > 0) {
                        work = users.get(0);
                        if (work != null && !work.canceled && !work.overwrite) {
                            workId = work.result;
                            message = work.note;
                            messageView.setText(message);
                            hasData = true;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            if (!hasData) {
                finish();
            }
        }
    }

}
