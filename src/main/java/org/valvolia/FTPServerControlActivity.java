/*
 * Runs the Android screen that controls the FTP server service over Wi-Fi. It shows whether the
 * server is running, its URL, the Wi-Fi state, the last error, the session and server logs and the
 * client count, and lets the user start or stop the service or open the configuration and Wi-Fi
 * settings screens. updateUi refreshes every view and is called from lifecycle callbacks, from a
 * Wi-Fi state broadcast receiver and from UiHandler messages delivered through ServiceObserver.
 * Starting the server goes through FtpServerStartTask, which first checks in the background that
 * the configured port can be bound. The start/stop button only acts once a username and password
 * exist in the server preferences; otherwise it opens the configuration screen.
 */
package org.valvolia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class FTPServerControlActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The tag is the runtime class name, so a subclass logs under its own name.
     */
    protected TagLogger myLog = new TagLogger(this.getClass().getName());

    /**
     * Kept so the anonymous listeners below can pass the activity itself where they need a
     * Context; inside them "this" is the listener.
     */
    protected Context mActivityContext = this;

    private ToggleButton mWifiSettingBtn;

    // UI elements
    private TextView mIpText;

    private TextView mServerStatusText;

    private TextView mWifiStatusText;

    private TextView mLastErrorText;

    private TextView mClientCntText;

    private Button mStartStopButton;

    private Button mInstructionsButton;

    private Button mSetupButton;

    private TextView mSessionMonitor;
    private CheckBox mSessionMonitorCheckBox;

    private TextView mServerLog;
    private CheckBox mServerLogCheckBox;

    /**
     * Registered with ServiceObserver in onStart and onResume, and unregistered in onPause, onStop
     * and onDestroy.
     */
    private UiHandler mUIHandler;

    /**
     * At most one pending port check is kept. It is stopped before a new one is created, when Stop
     * is clicked and in onDestroy.
     */
    private FtpServerStartTask mFtpServerStartTask;

    /**
     * Set only by updateUi: true only for WIFI_STATE_ENABLED. It sets the checked state of the
     * Wi-Fi toggle.
     */
    private boolean mWifiEnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the views use it. A clickCount of 1
        // selects Black900, 2 or 3 selects White, and any other value keeps the theme from the
        // manifest.
        switch (AppSettings.getInstance().clickCount) {
            case 1:
                setTheme(R.style.AppCompat_NoActionBar_Black900);
                break;
            case 2:
            case 3:
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
        }

        super.onCreate(savedInstanceState);

        // ServerState gets the application context, which outlives this activity.
        ServerState.setContext(getApplicationContext());

        // This check runs after setTheme, so it sees the theme chosen above and picks the matching
        // layout.
        if (ThemeUtils.isLightTheme(this)) {
            setContentView(R.layout.ftp_server_control_activity_light);
        } else {
            setContentView(R.layout.ftp_server_control_activity);
        }
        mUIHandler = new UiHandler(this);
        __buildUp();
        mWifiEnable = false;
    }

    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout.
     * The Wi-Fi toggle is routed to this activity's onClick; the other buttons use the listener
     * fields declared below.
     */
    private void __buildUp() {
        // Get references to UI widgets
        mIpText = (TextView) findViewById(R.id.ip_address);
        mServerStatusText = (TextView) findViewById(R.id.server_status);
        mWifiStatusText = (TextView) findViewById(R.id.wifi_status);
        mLastErrorText = (TextView) findViewById(R.id.last_error);

        // Buttons for controlling the server
        mStartStopButton = (Button) findViewById(R.id.start_stop_button);
        mInstructionsButton = (Button) findViewById(R.id.instructions);
        mSetupButton = (Button) findViewById(R.id.setup);

        mWifiSettingBtn = (ToggleButton) findViewById(R.id.wifiSettingBtn);

        mStartStopButton.setOnClickListener(mStartStopClickListener);
        mInstructionsButton.setOnClickListener(mInstructionsListener);
        mSetupButton.setOnClickListener(mSetupListener);
        mWifiSettingBtn.setOnClickListener(this);

        mSessionMonitor = (TextView) findViewById(R.id.session_monitor);
        mSessionMonitorCheckBox = (CheckBox) findViewById(R.id.session_monitor_checkbox);

        mServerLog = (TextView) findViewById(R.id.server_log);
        mServerLogCheckBox = (CheckBox) findViewById(R.id.server_log_checkbox);

        mSessionMonitorCheckBox.setOnClickListener(mSessionMonitorListener);
        // Both checkboxes only trigger a refresh; updateUi reads their checked state each time it
        // runs.
        mServerLogCheckBox.setOnClickListener(mServerLogListener);

        mClientCntText = (TextView) findViewById(R.id.connected_client_cnt);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The handler is registered here and again in onResume. Whether a repeated registration is
        // merged is up to ServiceObserver.
        ServiceObserver.registerHandler(mUIHandler);
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        NetworkState networkState = NetworkState.getInstance();

        // With Wi-Fi off the service is stopped and its notification cleared. With Wi-Fi on but
        // the service not running, only a leftover notification is cleared.
        if (!networkState.isWifiEnabled(this)) {
            Context context = getApplicationContext();
            Intent serverService = new Intent(context, FTPServerService.class);
            context.stopService(serverService);
            FTPServerService.clearNotification(context);
        } else {
            if (!FTPServerService.isRunning()) {
                Context context = getApplicationContext();
                FTPServerService.clearNotification(context);
            }

        }
        // Register the UI's receiver
        ServiceObserver.registerHandler(mUIHandler);
        updateUi();

        myLog.log(Log.DEBUG, "Registered for wifi updates");
        // Paired with unregisterReceiver in onPause, so Wi-Fi broadcasts refresh the UI only while
        // the activity is resumed.
        registerReceiver(mWifiStatusReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the UI's receiver
        ServiceObserver.unregisterHandler(mUIHandler);
        myLog.log(Log.DEBUG, "Unregistered for wifi updates");
        // Must match the registerReceiver call in onResume; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(mWifiStatusReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister the UI's receiver
        ServiceObserver.unregisterHandler(mUIHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServiceObserver.unregisterHandler(mUIHandler);
        // Stopping the task sets its cancelled flag, so onPostExecute will not start the service
        // or show a dialog for a destroyed activity.
        if (mFtpServerStartTask != null) {
            mFtpServerStartTask.stopTask();
            mFtpServerStartTask = null;
        }
    }

    /**
     * Updates the status message for the ftp service as well as the start button
     */
    public void updateUi() {
        Context context;
        context = getApplication().getApplicationContext();
        WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifi_state = wmgr.getWifiState();

        myLog.log(Log.DEBUG, "Updating UI", true);

        if (FTPServerService.isRunning()) {
            myLog.log(Log.DEBUG, "updateUi: server is running", true);
            mStartStopButton.setText(R.string.stop_server);
            InetAddress address = FTPServerService.getWifiIp();

            if (address != null) {
                mIpText.setText("ftp://" + address.getHostAddress() + ":" + FTPServerService.getPort() + "/");
            } else {
                myLog.log(Log.VERBOSE, "Null address from getServerAddress()", true);
                mIpText.setText(R.string.cant_get_url);
            }

            mServerStatusText.setText(R.string.running);
        } else {
            myLog.log(Log.DEBUG, "updateUi: server is not running", true);
            mStartStopButton.setText(R.string.start_server);
            mIpText.setText(R.string.no_url_yet);
            mServerStatusText.setText(R.string.stopped);
            mStartStopButton.setText(R.string.start_server);
        }

        // Transitional or unknown states, such as enabling or disabling, show "waiting" and count
        // as not enabled.
        switch (wifi_state) {
            case WifiManager.WIFI_STATE_ENABLED:
                mWifiStatusText.setText(R.string.enabled);
                mWifiEnable = true;
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                mWifiStatusText.setText(R.string.disabled);
                mWifiEnable = false;
                break;
            default:
                mWifiStatusText.setText(R.string.waiting);
                mWifiEnable = false;
                break;
        }
        mWifiSettingBtn.setChecked(mWifiEnable);

        // Update the last error
        String lastError = ServerState.getLastError();

        // The error is consumed: it is cleared after reading, so each error is shown once. The
        // label and text are never hidden again here, so the last message stays on screen.
        if (lastError != null) {
            ServerState.setLastError(null);
            mLastErrorText.setText(lastError);
            mLastErrorText.setVisibility(View.VISIBLE);

            TextView label = (TextView) findViewById(R.id.last_error_label);

            label.setVisibility(View.VISIBLE);
        }

        // Update the user log
        if (mSessionMonitorCheckBox.isChecked()) {
            List<String> users = FTPServerService.getSessionMonitorContents();
            ServerSettings.getSessionMonitorScrollBack();

            String user_log = "";

            for (String user : users) {
                user_log += user + "\n";
            }

            mSessionMonitor.setText(user_log);
        } else {
            mSessionMonitor.setText("");
        }

        SharedPreferences settings =
                getSharedPreferences(ServerSettings.getSettingsName(), ServerSettings.getSettingsMode());
        // Shown as running sessions over allowed connections, for example "2/5". If
        // "allowConnectCnt" is not stored, 1 is shown as the limit.
        int allowConnectCnt = settings.getInt("allowConnectCnt", 1);
        mClientCntText.setText(FTPServerService.getRunningSessionCount() + "/" + allowConnectCnt);

        // Update the server log
        List<String> history = FTPServerService.getServerLogContents();
        String serverLog = "";
        // The scrollback value is used as both the minimum and maximum line count, so the log view
        // keeps a fixed height of that many lines.
        int maxLength = ServerSettings.getServerLogScrollBack();

        for (String message : history) {
            serverLog = serverLog + message + "\n";
        }

        // If the history is empty the view keeps its previous text instead of being cleared.
        if (serverLog.length() > 0) {
            mServerLog.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            mServerLog.setMinLines(maxLength);
            mServerLog.setMaxLines(maxLength);
            mServerLog.setText(serverLog);
        }
    }

    /**
     * Called when our options menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Called right before our options menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Called when an options item is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the Wi-Fi toggle calls this method. It opens the system Wi-Fi settings; the toggle
        // is re-synced by updateUi when the activity resumes or a Wi-Fi broadcast arrives.
        if (mWifiSettingBtn == v) {
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The app's locale override is applied again after each configuration change.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /**
     * Missing credentials send the user to configuration whatever the server state. Otherwise the
     * action follows the button's current text: the start label runs the start path, and the stop
     * label cancels any pending port check and then stops the service.
     */
    OnClickListener mStartStopClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!requiredSettingsDefined()) {
                __launchConfigureActivity();
            } else {
                Context context = getApplicationContext();
                Intent serverService = new Intent(context, FTPServerService.class);

                String startServer = getString(R.string.start_server);
                String stopServer = getString(R.string.stop_server);
                String buttonText = mStartStopButton.getText().toString();
                if (buttonText.equals(startServer)) {
                    __startButtonClicked();
                } else if (buttonText.equals(stopServer)) {
                    if (mFtpServerStartTask != null) {
                        mFtpServerStartTask.stopTask();
                        mFtpServerStartTask = null;
                    }
                    context.stopService(serverService);
                } else {
                    // Text matching neither label is only logged; nothing is started or stopped.
                    myLog.log(Log.ERROR, "Unrecognized start/stop text");
                }
            }
        }
    };

    /**
     * Add user button
     */

    OnClickListener mAddUserListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            myLog.log(Log.INFO, "Add user stub");
        }
    };

    OnClickListener mManageUsersListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            myLog.log(Log.INFO, "Manage users stub");
        }
    };

    OnClickListener mServerOptionsListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            myLog.log(Log.INFO, "Server options stub");
        }
    };

    /**
     * Has no body, so pressing OK just dismisses the dialog.
     */
    DialogInterface.OnClickListener mDialogOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    OnClickListener mInstructionsListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog d;
            // The dialog is created empty and then filled in with setters, including the
            // deprecated AlertDialog.setButton.
            @SuppressWarnings("deprecation")
            RoundCornerAlertDialogBuilder b = new RoundCornerAlertDialogBuilder(mActivityContext);
            d = b.create();
            d.setMessage(getText(R.string.ftp_instructions_text));
            d.setTitle(getText(R.string.instructions_label));
            d.setButton(getText(R.string.ok), mDialogOkListener);
            d.show();
        }
    };

    /**
     * Binds the configured port in the background and closes it again, to check that the port is
     * free. On the main thread it then starts FTPServerService if the bind succeeded, or shows a
     * notice naming the port if it failed.
     */
    private class FtpServerStartTask extends CommonTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute for the notice.
         */
        int portNumber;

        /**
         * Set by stopTask and checked in both doInBackground and onPostExecute, so a stopped task
         * never starts the service.
         */
        boolean cancelled = false;

        boolean portAvailable = false;

        @Override
        protected Void doInBackground(Void... args) {
            if (!cancelled) {
                ServerSocket sc = null;
                try {
                    SharedPreferences settings =
                            getSharedPreferences(ServerSettings.getSettingsName(), ServerSettings.getSettingsMode());
                    // The "portNum" preference wins; ServerSettings.getPortNumber() is only the
                    // default.
                    int portNum = settings.getInt("portNum", ServerSettings.getPortNumber());
                    portNumber = portNum;
                    // Any bind failure, such as a port already in use or an out-of-range port, is
                    // caught and logged, and portAvailable stays false.
                    sc = new ServerSocket(portNum);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    if (sc != null) {
                        try {
                            sc.close();
                            // Set only when the socket was both opened and closed without an
                            // exception. The socket is closed before the service starts, so the
                            // port is free for the service to bind.
                            portAvailable = true;
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!cancelled) {
                if (portAvailable) {
                    Context context = getApplicationContext();
                    Intent serverService = new Intent(context, FTPServerService.class);
                    context.startService(serverService);
                    updateUi();
                } else {
                    // Display a notice about the port being used.
                    String title = getString(R.string.notice);
                    // For a busy port 2121 the message reads "The (2121) port is already in use".
                    String message = String.format("The (%d) port is already in use", portNumber);
                    __showMessageBox(title, message);
                }
            }
        }

        /**
         * A second call does nothing, because cancelled is already true.
         */
        public void stopTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }
    }

    OnClickListener mSetupListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            __launchConfigureActivity();
        }
    };

    OnClickListener mSessionMonitorListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Refreshes all registered handlers, including this activity's, so the monitor view
            // follows the new checkbox state.
            ServiceObserver.notifyHandlers();
        }
    };

    OnClickListener mServerLogListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            ServiceObserver.notifyHandlers();
        }
    };

    /**
     * Update the UI when the service state changes.
     */

    static class UiHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the activity reachable. Messages are
         * ignored once the activity is collected or finishing.
         */
        WeakReference<FTPServerControlActivity> activityRef;

        public UiHandler(FTPServerControlActivity activity) {
            activityRef = new WeakReference<FTPServerControlActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                switch (msg.what) {
                    case 0:
                        // Removing queued duplicates first turns a burst of code-0 messages into a
                        // single refresh. Code 1 only drops pending code-1 messages, and other
                        // codes are ignored.
                        removeMessages(0);
                        activityRef.get().updateUi();
                        break;
                    case 1:
                        removeMessages(1);
                        break;
                }
            }
        }
    }

    /**
     * BroadcastReceiver consuming WIFI_STATE_CHANGED_ACTION events.
     */
    BroadcastReceiver mWifiStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myLog.log(Log.DEBUG, "Wifi status broadcast received");
            updateUi();
        }
    };

    /**
     * Shows a message box with the specified caption and message
     * 
     * @param caption - Caption for the box
     * @param message - Contents of the box
     */
    private void __showMessageBox(String caption, String message) {
        // The single OK button has no callback and only dismisses the box.
        new RoundCornerAlertDialogBuilder(this).setTitle(caption)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Shows a message box with the specified caption, message and a Yes button. An action will be performed on Yes.
     * 
     * @param yesButtonText - String to display in the Yes button
     * @param noButtonText - String to display in the No button
     * @param caption - Caption for the box
     * @param message - Contents of the box
     * @param action - Action to be performed when Yes is pressed
     */
    private void __showConfirmMessageBox(String caption, String message, String yesButtonText,
            String noButtonText, final Runnable action) {
        // The Yes button runs action on the main thread when clicked; No only dismisses. action
        // must not be null if Yes is pressed.
        new RoundCornerAlertDialogBuilder(this).setTitle(caption)
                .setMessage(message)
                .setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(noButtonText, null)
                .create()
                .show();
    }

    private void warnIfNoExternalStorage() {
        String storageState = Environment.getExternalStorageState();

        // Any state other than MEDIA_MOUNTED, for example read-only or removed storage, shows a
        // long toast. The warning does not stop the server from starting.
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            myLog.info("Warning due to storage state " + storageState);
            ToastUtil.showToastResWithDuration(this, R.string.storage_warning, Toast.LENGTH_LONG);
        }
    }

    /**
     * Called when the start button is clicked.
     */
    private void __startButtonClicked() {
        // Ensure that we can actually start the service.
        if (!NetworkState.getInstance().isWifiEnabled(this)) {
            // With Wi-Fi off only a notice is shown and no port check starts; if the server is
            // already running nothing happens.
            __showMessageBox(getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
        } else if (!FTPServerService.isRunning()) {
            warnIfNoExternalStorage();

            // An earlier pending check is stopped first, so only the newest check can start the
            // service.
            if (mFtpServerStartTask != null) {
                mFtpServerStartTask.stopTask();
                mFtpServerStartTask = null;
            }
            mFtpServerStartTask = new FtpServerStartTask();
            mFtpServerStartTask.startTask((Void) null);
        }
    }

    /**
     * Launch the ConfigureActivity view, warning first if the required settings are not set.
     */
    private void __launchConfigureActivity() {
        // The toast only warns; the configuration screen opens whether or not the settings exist.
        if (!requiredSettingsDefined()) {
            ToastUtil.showToastResWithDuration(this, R.string.must_config, Toast.LENGTH_SHORT);
        }

        // Launch the activity to setup the ftp server
        Intent serverControl = new Intent(mActivityContext, FTPConfigureActivity.class);
        startActivity(serverControl);
    }

    /**
     * Check if the required settings have been defined to launch the FTP server
     * 
     * @return True if the required settings have been defined
     */
    private boolean requiredSettingsDefined() {
        SharedPreferences settings =
                getSharedPreferences(ServerSettings.getSettingsName(), ServerSettings.getSettingsMode());

        String username = settings.getString("username", null);

        String password = settings.getString("password", null);

        // Only a missing (null) value counts as undefined; both keys must be present.
        return (username != null && password != null);
    }

}
