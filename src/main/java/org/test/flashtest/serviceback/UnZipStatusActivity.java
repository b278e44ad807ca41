/*
 * Deprecated screen whose Start, Stop, Add and Cancel buttons drive UnZipService directly. Start
 * starts and binds the service; the connection stores the binder in a static field and registers a
 * callback whose handlers are all empty. Add queues an extraction to a timestamp-named path in a
 * Temp folder on external storage and keeps the id the service returns; Cancel removes the work
 * with that id. Stop ends the service's worker and unbinds, and onDestroy unbinds if a bind is
 * still in place. The service reference is static, so every instance of this activity shares it.
 */
package org.test.flashtest.serviceback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.ErrorLogger;

@Deprecated
public class UnZipStatusActivity extends Activity implements OnClickListener {

    private final String logTag = "UnZipStatusActivity";
    // UI
    private ProgressBar progressBar;
    private TextView bytesText;
    private TextView mirrorText;
    private TextView speedText;
    private TextView remainingTimeText;
    private Button addButton;
    private Button cancelButton;
    private Button startButton;
    private Button stopButton;
    /**
     * Last work added by Add; its result field is overwritten with the id from addExtractWork,
     * which Cancel passes to removeWork.
     */
    private UnZipWork work;

    private Intent serviceIntent;
    /**
     * Static, so it is shared by all instances, set by whichever connection arrived last, and
     * cleared by any instance's disconnect.
     */
    private static IUnZipService service;
    private boolean bound = false;
    private boolean stopped = false;
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UnZipStatusActivity.service = IUnZipService.Stub.asInterface(service);
            try {
                UnZipStatusActivity.service.registerCallback(callback);
            } catch (RemoteException e) {
                ErrorLogger.error(logTag, "RemoteException", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                UnZipStatusActivity.service.unregisterCallback(callback);
            } catch (RemoteException e) {
                ErrorLogger.error(logTag, "RemoteException", e);
            }
            UnZipStatusActivity.service = null;
        }
    };

    /**
     * All handlers are empty; registering this callback makes no progress, error or completion
     * event change the screen.
     */
    private final IUnZipCallback callback = new IUnZipCallback.Stub() {

                @Override
                public void onComplete(int id) throws RemoteException {
                }

                @Override
                public void onStats(int i, long l, long m, long s, long k, int ii) throws RemoteException {
                }

                @Override
                public void onFileEnd(String fileName, int percentage) throws RemoteException {
                }

                @Override
                public void onFileStart(String file, int size) throws RemoteException {
                }

                @Override
                public void onError(int taskId, int eventType, String message) throws RemoteException {
                }

                @Override
                public void onProgress(int taskId, int percentage) throws RemoteException {
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.services_download);

        initViews();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
        bytesText = (TextView) findViewById(R.id.bytes_downloaded_text_view);
        mirrorText = (TextView) findViewById(R.id.mirror_text_view);
        speedText = (TextView) findViewById(R.id.speed_text_view);
        remainingTimeText = (TextView) findViewById(R.id.remaining_time_text_view);
        addButton = (Button) findViewById(R.id.add_button);
        addButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        startButton = (Button) findViewById(R.id.start_button);
        startButton.setOnClickListener(this);
        stopButton = (Button) findViewById(R.id.stop_button);
        stopButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            // disconnect runs whenever a bind is in place, whether or not the binder has arrived.
            if (bound)
                disconnect(connection);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The callback is unregistered only once a binder has arrived, the unbind happens only when a
     * bind succeeded, and the service reference is cleared in every case.
     */
    private void disconnect(ServiceConnection connection) {
        if (service != null) {
            try {
                service.unregisterCallback(callback);
            } catch (RemoteException e) {
                ErrorLogger.error(logTag, "RemoteException", e);
            }
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        service = null;
    }

    @Override
    public void onClick(View v) {
        if (startButton == v) {
            if (!bound) {
                // Start does nothing while bound; startService keeps the service running, and
                // bindService with flags 0 does not create it, so the start must come first.
                serviceIntent = new Intent("org.test.flashtest.serviceback.UnZipService");
                serviceIntent.setPackage(UnZipStatusActivity.this.getPackageName());
                if (startService(serviceIntent) == null) {
                    ErrorLogger.error(logTag, "startService failed");
                }
                bound = bindService(serviceIntent, connection, 0);
            }
        } else if (stopButton == v) {
            // Stop calls endWorker on the service, then unbinds. Buttons needing the service then
            // do nothing until Start binds again.
            if (bound && service != null) {
                try {
                    // The callback is unregistered first, since the service accepts that only
                    // while its worker runs.
                    service.unregisterCallback(callback);
                    service.endWorker();
                    disconnect(connection);
                    stopped = true;
                } catch (RemoteException e) {
                    ErrorLogger.log(e);
                }
            }
        } else if (addButton == v) {
            // Add needs a live binder and creates the Temp directory when missing; the output name
            // is the current time in milliseconds, such as Temp/12345.
            if (isConnected()) {
                try {
                    File downloadDir = new File(Environment.getExternalStorageDirectory(), "Temp");
                    if (!downloadDir.exists())
                        downloadDir.mkdirs();
                    String outFile = downloadDir.getAbsolutePath() + "/" + System.currentTimeMillis();
                    String path = downloadDir.getAbsolutePath();
                    work = new UnZipWork(1, -1, outFile, path, 1, "UTF-8");
                    // The work's sourcePath, targetPath, flags and password, as the constructor
                    // set them from these values, go to the service, and the returned id replaces
                    // result.
                    work.result = service.addExtractWork(work.sourcePath, work.targetPath, work.flags, work.password);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        } else if (cancelButton == v) {
            // Cancel acts only after an Add has created a work, removing the id the service
            // returned for it.
            if (isConnected() && work != null) {
                try {
                    service.removeWork(work.result);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    private boolean isConnected() {
        return bound && service != null;
    }

}
