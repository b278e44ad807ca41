/*
 * Screen that starts or stops HttpServerService with one button and shows its state, along with
 * the URL a browser on the same Wi-Fi can open. The service's static isRunning and getPort are
 * read directly, and a short delay after each click lets the screen catch up with the service.
 */
package org.jalvovia.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.InetAddress;

import org.dalvero.zippertools.R;
import org.valvolia.NetUtil;

/**
 * Starts and stops the HTTP file server (HttpServerService) and shows the address that a browser
 * opens.
 */
public class HttpServerActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = "HttpServer";

    private TextView addressText;
    private TextView statusText;
    private Button startStopButton;

    /**
     * Posted with a delay after each click, so the labels are refreshed once the service has
     * changed state.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateUi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.http_server_activity);
        addressText = (TextView) findViewById(R.id.httpAddressTv);
        statusText = (TextView) findViewById(R.id.httpStatusTv);
        startStopButton = (Button) findViewById(R.id.httpStartStopBtn);
        startStopButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed update so it cannot run after the screen is gone.
        startStopButton.removeCallbacks(updateRunnable);
    }

    @Override
    public void onClick(View v) {
        if (v == startStopButton) {
            Intent service = new Intent(getApplicationContext(), HttpServerService.class);
            if (HttpServerService.isRunning()) {
                stopService(service);
            } else {
                startService(service);
            }
            // the service changes state on its own thread; the screen follows shortly after
            startStopButton.postDelayed(updateRunnable, 500);
        }
    }

    /**
     * Sets the status, the button label and the address from the service's static state.
     */
    void updateUi() {
        if (HttpServerService.isRunning()) {
            statusText.setText(R.string.running);
            startStopButton.setText(R.string.stop_server);
            InetAddress address = getWifiAddress();
            if (address != null) {
                addressText.setText("http://" + address.getHostAddress() + ":" + HttpServerService.getPort() + "/");
            } else {
                addressText.setText(R.string.cant_get_url);
            }
        } else {
            statusText.setText(R.string.stopped);
            startStopButton.setText(R.string.start_server);
            addressText.setText(R.string.no_url_yet);
        }
    }

    private InetAddress getWifiAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // WifiManager reports 0 when there is no Wi-Fi address, and then no URL can be given.
        return ipAddress == 0 ? null : NetUtil.intToInet(ipAddress);
    }
}
