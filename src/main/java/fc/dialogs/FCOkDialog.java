/*
 * Shows a message dialog with a title and a single OK button, and reports the result through a
 * callback. create stores the title, message and callback, then calls show(). show() runs
 * onCreate, which registers a storage receiver and puts the text into the views. OK passes true; a
 * back-cancel or a storage eject or unmount event passes null. The receiver is removed by
 * whichever of onCancel or onStop runs first.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.ErrorLogger;

public class FCOkDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private final String tag = "FCOkDialog";
    private Context context;

    /**
     * Non-null only while registered. Both release paths null it so it is unregistered at most
     * once.
     */
    private MediaReceiver mediaReceiver;
    private String message;
    private String title;
    /**
     * Receives true on OK or null otherwise, and must be set before show().
     */
    private TaskWithExtras<Boolean> callback;

    private Button okBtn;
    private TextView titleView;
    private TextView messageView;

    public FCOkDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_ok_dialog);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        mediaReceiver = new MediaReceiver();
        // Registered on the outer context, so it stays registered until onCancel or onStop removes
        // it.
        context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());

        setOnCancelListener(this);
        setupResources();
        bindViews();
    }

    private void setupResources() {
    }

    private void bindViews() {

        okBtn = (Button) findViewById(R.id.okBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);
        okBtn.setOnClickListener(this);
        // title and message are read here, which is why create must fill them before show().
        titleView.setText(title);
        messageView.setText(message);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or other cancel reports null rather than true.
        callback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        // Also runs after dismiss() from the OK button, so the receiver is freed without a cancel.
        super.onStop();
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (okBtn == v) {
            // The callback runs while the dialog is still showing, before dismiss().
            callback.run(true);
            dismiss();
        }
    }

    public static FCOkDialog create(Context context, String title, String message, TaskWithExtras<Boolean> callback) {
        FCOkDialog dialog = new FCOkDialog(context);
        // requestFeature must be called before any content is set on the window.
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(title);
        dialog.title = title;
        dialog.message = message;
        dialog.callback = callback;
        dialog.show();
        return dialog;
    }

    /**
     * Closes the dialog and reports null when storage is ejected, removed, unmounted or shared;
     * the file data scheme lets the filter match media intents.
     */
    private class MediaReceiver extends BroadcastReceiver {
        /**
         * create a filter for SDCard state changed event
         *
         * @return {@link IntentFilter} for states
         */
        public IntentFilter createIntentFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.log(tag, "Received MEDIA event: " + intent);
            if (FCOkDialog.this.isShowing()) {
                // This passes when the context is null, or when it is not a finishing Activity.
                // dismiss() can throw once the window is gone, so the exception is logged.
                if (FCOkDialog.this.context == null || (FCOkDialog.this.context instanceof Activity && ((Activity) FCOkDialog.this.context).isFinishing()) == false) {
                    callback.run(null);
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ErrorLogger.logError(ex);
                    }
                }
            }
        }
    }

}
