/*
 * Shows a yes/no confirmation dialog and reports the outcome through a TaskWithExtras<Boolean>
 * callback. showConfirm stores the title, message and callback and then calls show(), which runs
 * onCreate: it inflates the layout, registers a media-event receiver and binds the buttons. OK
 * runs the callback with true. Cancel, a back-cancel and a qualifying media event run it with
 * null. The receiver is unregistered by whichever of onCancel or onStop comes first, and the field
 * is nulled so the other one skips it.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

/**
 * Confirmation dialog
 */
public class FCConfirmDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	private final String logTag = "FCConfirmDialog";
	
	private String title;
	private String message;
	private Context context;
	private Button okButton;
	private Button cancelButton;
	private TextView titleView;
	private TextView messageView;

	private MediaReceiver mediaReceiver;
	private TaskWithExtras<Boolean> callback;

	public FCConfirmDialog(Context context) {
		super(context, R.style.Theme_SkinAlertDialog);
		this.context = context;
	}

	/**
	 * Runs on the first show(). title and message must already be set, because bindViews copies
	 * them into the views here. requestFeature has to come before setContentView, or the window
	 * rejects the request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//custom title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_confirm_dialog);
		
        //set the dialog display metrics
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // FILL_PARENT stretches the dialog to the screen width; the height is left to the theme.
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        
        mediaReceiver = new MediaReceiver();
        context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
		setOnCancelListener(this);
        prepareState();
        bindViews();
	}
	
	private void prepareState() {
		
	}
	
	private void bindViews() {
		okButton = (Button)findViewById(R.id.okBtn);
		cancelButton = (Button)findViewById(R.id.cancelBtn);
		titleView = (TextView)findViewById(R.id.titleTv);
		messageView = (TextView)findViewById(R.id.messageTv);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		titleView.setText(title);
		messageView.setText(message);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel reports null, the same value the Cancel button sends. Nulling the receiver after
		// unregistering keeps onStop from unregistering it a second time, which would throw.
		callback.run(null);
		if(mediaReceiver!=null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mediaReceiver!=null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	/**
	 * Listens for eject, removal, unmount and share broadcasts on file: URIs. While the dialog is
	 * up, any of these cancels it by running the callback with null and dismissing.
	 */
	private class MediaReceiver extends BroadcastReceiver {
		public IntentFilter createMediaFilter() {
			IntentFilter f = new IntentFilter();
			f.addAction(Intent.ACTION_MEDIA_EJECT);
			f.addAction(Intent.ACTION_MEDIA_REMOVED);
			f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			f.addAction(Intent.ACTION_MEDIA_SHARED);
			f.addDataScheme(ContentResolver.SCHEME_FILE);
			return f;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorLogger.logDebug(logTag, "Received MEDIA event: " + intent);
			//check if this dialog is showing and it's parent is not destroying
			boolean showDialog = true;
			// Acts only when the dialog is visible and, if the context is an Activity, when that
			// Activity is not finishing. The try/catch logs any exception from dismiss() instead
			// of letting it escape the receiver.
			if(!isShowing()) {
				showDialog = false;
			} else if(FCConfirmDialog.this.context!=null && FCConfirmDialog.this.context instanceof Activity) {
				Activity activity = (Activity) FCConfirmDialog.this.context;
				if(activity.isFinishing()) {
					showDialog = false;
				}
			}
			
			if(showDialog) {
				callback.run(null);
				try {
					dismiss();				
				} catch(Exception e) {
					ErrorLogger.logException(e);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Compares identity with the bound buttons, so clicks from any other view do nothing.
		if(okButton==v) {
			callback.run(true);
			dismiss();
		} else if(cancelButton==v) {
			callback.run(null);
			dismiss();
		}
	}

	/**
	 * open confirmation dialog
	 * @param context
	 * @param title
	 * @param message
	 * @param callback
	 * @return {@link FCConfirmDialog}
	 */
	public static FCConfirmDialog showConfirm(Context context, String title, String message, TaskWithExtras<Boolean> callback) {
		// Fields are assigned before show() because show() runs onCreate, which reads them. The
		// callback must be non-null, since every exit path calls it without a check.
		FCConfirmDialog dialog = new FCConfirmDialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle(title);
		dialog.title = title;
		dialog.message = message;
		dialog.callback = callback;
		dialog.show();
		return dialog;
	}

}
