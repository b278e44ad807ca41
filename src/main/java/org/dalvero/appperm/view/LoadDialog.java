package org.dalvero.appperm.view;

import android.app.ProgressDialog;
import android.content.Context;

import org.dalvero.zippertools.R;

/**
 * The wait dialog shown while the permission screens scan the installed packages.
 */
public class LoadDialog extends ProgressDialog {

	public LoadDialog(Context context) {
		super(context);
		setIndeterminate(true);
		setCancelable(false);
		setMessage(context.getString(R.string.msg_wait_a_moment));
	}
}
