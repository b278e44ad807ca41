package com.renvanix.serverfrag;

import android.os.Handler;
import android.os.Message;

import com.renvanix.ServerActivity3;
import com.renvanix.ServerService;
import com.renvanix.ui.transfer.ConnectionCallback;

import org.test.flashtest.util.ErrorLogger;

/**
 * Runs UI work for ServerActivity3 on the handler's thread. Message 0 refreshes the server info, 2
 * attaches the activity as the service listener, and 4 detaches it.
 */
public class ServerUIHandler extends Handler {

    ServerActivity3 activity;

    public ServerUIHandler(ServerActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after the activity has started finishing are dropped, so a closing
        // screen is neither refreshed nor attached to the service.
        if (activity.isFinishing()) {
            return;
        }
        try {
            switch (msg.what) {
                case 0:
                    // drop pending refresh requests before refreshing once
                    removeMessages(0);
                    activity.refreshServerInfo();
                    break;
                case 2:
                    // attach the activity as the service's UI listener
                    if (ServerService.getInstance() != null) {
                        // The cast requires ServerActivity3 to implement ConnectionCallback. If it does
                        // not, the ClassCastException is caught and logged below.
                        ServerService.getInstance().setUiListener((ConnectionCallback) activity);
                        // The spinner is hidden only when a service instance exists. Otherwise it
                        // stays visible.
                        activity.setProgressBarIndeterminateVisibility(false);
                    }
                    break;
                case 4:
                    // detach the UI listener
                    if (ServerService.getInstance() != null) {
                        ServerService.getInstance().setUiListener((ConnectionCallback) null);
                    }
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
