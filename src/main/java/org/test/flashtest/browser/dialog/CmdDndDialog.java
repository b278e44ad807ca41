/*
 * Asks the user whether a dropped item, shown by source name and destination path, should be
 * copied or moved, and reports the choice through a TaskWithExtras callback: an array holding 1
 * for copy or 2 for move, or null for cancel, back press or a media event. createAndShow must set
 * the fields before show(), because onCreate reads them. A broadcast receiver for storage media
 * events is registered in onCreate and unregistered by whichever of onStop or onCancel runs first.
 * The option button opens UnZipOptionDialog, and the value it returns updates AppSettings, a
 * stored preference and the label under the buttons.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class CmdDndDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private final String TAG = "CmdDndDialog";

    private TextView dataText, destPathText;
    private Button moveButton, copyButton, cancelButton;
    private ImageButton optionButton;
    private TextView copyOptionText;
    private boolean lightTheme;

    private Context context;
    private String sourceName, destPath;
    /**
     * Supplied by createAndShow and called on every way out of the dialog, so it must be set
     * before any button, cancel or media event can fire.
     */
    private TaskWithExtras<Integer[]> resultCallback;

    /**
     * Non-null only while registered; each unregister site nulls it, so the second of onStop and
     * onCancel skips a repeat unregister.
     */
    private MediaEventReceiver mediaReceiver;

    public CmdDndDialog(Context context) {
        super(context);
        setOnCancelListener(this);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_dnd_confirm_dialog);

        lightTheme = ThemeUtils.isLightTheme(context);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // The dialog is as wide as the screen less 20 dp; its height stays WRAP_CONTENT.
        int width = displayMetrics.widthPixels - (int) DisplayUtil.dpToPx(context, 20f);
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        mediaReceiver = new MediaEventReceiver();
        // Paired with the unregister in onStop or onCancel; the receiver lives only while the
        // dialog is up.
        context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());

        dataText = (TextView) findViewById(R.id.dataTv);
        destPathText = (TextView) findViewById(R.id.destPathTv);
        copyOptionText = (TextView) findViewById(R.id.copyOptionTv);

        copyButton = (Button) findViewById(R.id.copyBtn);
        moveButton = (Button) findViewById(R.id.moveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        optionButton = (ImageButton) findViewById(R.id.optionBtn);

        if (lightTheme) {
            optionButton.setImageResource(R.drawable.settings_black_48);
        }

        dataText.setText(sourceName);
        destPathText.setText(destPath);
        copyOptionText.setTextColor(ColorUtils.getThemeAccentColor(context));
        // Shows the current conflict setting as soon as the dialog opens.
        refreshCopyOption();

        setOnCancelListener(this);
        copyButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel reports null, the same result as the cancel button, so callers treat back press
        // and cancel alike.
        resultCallback.run(null);

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        // result codes: 1 = copy, 2 = move
        if (copyButton == v) {
            // The callback runs before dismiss, so the caller has the choice before the window
            // goes.
            resultCallback.run(new Integer[]{1});
            dismiss();
        } else if (moveButton == v) {
            resultCallback.run(new Integer[]{2});
            dismiss();
        } else if (cancelButton == v) {
            resultCallback.run(null);
            dismiss();
        } else if (optionButton == v) {
            // The option dialog reports asynchronously; this dialog stays open while it is shown.
            UnZipOptionDialog.showDialog(context, UnZipOptionDialog.MODE_NO_VIEW_TYPE, AppSettings.getInstance().textSize, AppSettings.getInstance().uiTheme, new TaskWithExtras<Integer[]>() {
                @Override
                public void run(Integer[] resultObj) {
                    // Only a result with at least two entries is applied; its second entry becomes
                    // the new setting, is saved under the preference key, and refreshCopyOption
                    // redraws the label.
                    if (resultObj != null && resultObj.length >= 2) {
                        AppSettings.getInstance().uiTheme = resultObj[1];
                        PreferenceStore.setInt(context, "sel_file_browser_copytype_key", AppSettings.getInstance().uiTheme);

                        refreshCopyOption();
                    }
                }

            });
        }
    }

    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: URI as data, and an IntentFilter with no data scheme
            // does not match intents that carry data, so the scheme is required for any of these
            // actions to arrive.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.debug(TAG, "Received MEDIA event: " + intent);
            if (isShowing()) {
                Context ownerContext = CmdDndDialog.this.context;
                // When the owning Activity is already finishing, the event is ignored; otherwise
                // the dialog reports null and closes. dismiss does not fire onCancel, so the
                // callback runs only once here.
                if (ownerContext != null && ownerContext instanceof Activity && ((Activity) ownerContext).isFinishing()) {
                    // do nothing
                } else {
                    resultCallback.run(null);
                    try {
                        // Guarded because the window may already be going when the media event
                        // arrives.
                        dismiss();
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }

            }
        }
    }


    /**
     * Fields are set before show() because show() runs onCreate, which reads sourceName and
     * destPath into the views.
     */
    public static CmdDndDialog createAndShow(Context context, String title, String sourceName, String destPath, TaskWithExtras<Integer[]> callback) {
        CmdDndDialog dlg = new CmdDndDialog(context);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle(title);
        dlg.sourceName = sourceName;
        dlg.destPath = destPath;
        dlg.resultCallback = callback;

        dlg.show();
        return dlg;
    }


    /**
     * uiTheme 0, 1 and 2 select skip, overwrite and rename. Any other value hides the label.
     */
    private void refreshCopyOption() {
        // Stays empty for any value outside 0 to 2, which hides the label. For example, value 2
        // yields the file_already_exist text, a space, then the rename text, and the label is
        // shown.
        String copyOptionStr = "";
        String prefix = context.getString(R.string.file_already_exist) + " ";
        switch (AppSettings.getInstance().uiTheme) {
            case 0:
                copyOptionStr = prefix + context.getString(R.string.skip_capital);
                break;
            case 1:
                copyOptionStr = prefix + context.getString(R.string.overwrite_capital);
                break;
            case 2:
                copyOptionStr = prefix + context.getString(R.string.rename_capital);
                break;
            default:
                break;
        }

        if (copyOptionStr.length() > 0) {
            copyOptionText.setVisibility(View.VISIBLE);
            copyOptionText.setText(copyOptionStr);
        } else {
            copyOptionText.setVisibility(View.GONE);
        }
    }
}
