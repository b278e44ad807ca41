/*
 * Shows a confirm screen and, on OK, opens the system folder picker so the user can grant access
 * to a storage tree. The result handler takes persistable read and write permission on the chosen
 * tree through reflection and logs every persisted URI. It then probes the tree by creating and
 * deleting a temporary text file. The tree URI is saved to the preference key otg_doc_tree_uri and
 * to OtgFileUtils.treeUri only when that probe passes; otherwise both stay empty.
 */
package org.test.flashtest.util.otg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * OTGアクセプションアクティビティ
 */
public class OTGFileActivity extends Activity implements OnClickListener {

	private final String tag = "OTGFileActivity";

	private Button okButton;
	private Button cancelButton;
	private TextView infoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otg_file_act);

		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		infoView = (TextView) findViewById(R.id.infoTv);

		infoView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isFinishing()) {

				}
			}
		}, 100);
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			try {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				// Request code 42 must match the check in onActivityResult.
				startActivityForResult(intent, 42);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				// A toast appears only when the exception has a message; the activity closes
				// either way.
				if (StringUtils.isNotEmpty(ex.getMessage()))
					ToastUtil.showToastWithDuration(this, ex.getMessage(), Toast.LENGTH_SHORT);
				finish();
			}
		} else if (v == cancelButton) {
			finish();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the picker is cancelled or another request code arrives, the activity stays open,
		// because finish is only reached inside this branch.
		if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
			DocumentFile baseDocDir = DocumentFile.fromTreeUri(this, data.getData());
			if (baseDocDir != null) {
				// The stored value is cleared before the new permission is taken, so a failure
				// below leaves no tree saved rather than the earlier one.
				PreferenceStore.setString(this, "otg_doc_tree_uri", "");
				OtgFileUtils.treeUri = "";
				ContentResolver contentResolver = getContentResolver();
				// Read and write flags are requested together, on the URI the picker returned.
				Object[] paramValues = { data.getData(), Integer.valueOf(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION) };
				try {
					Class[] paramTypes = { Uri.class, int.class };
					Method method = contentResolver.getClass().getMethod("takePersistableUriPermission", paramTypes);
					method.invoke(contentResolver, paramValues);

					//using reflection to call getPersistedUriPermissions
					List persistList = (List) contentResolver.getClass().getMethod("getPersistedUriPermissions").invoke(contentResolver);
					if (persistList != null && persistList.size() > 0) {
						for (int i = 0; i < persistList.size(); i++) {
							//using reflection to call getUri method and then getPath
							Uri puri = (Uri) persistList.get(i).getClass().getMethod("getUri").invoke(persistList.get(i));
							ErrorLogger.logDebug(tag, puri.getPath());
						}
					}

					if (baseDocDir.isDirectory()) {
						// write a temporary file to check that the tree is usable, then delete it
						DocumentFile otgFile = baseDocDir.createFile("text/plain", "__" + System.currentTimeMillis() + "__.tmp");
						if (otgFile != null && otgFile.exists()) {
							if (otgFile.canRead()) {
								final Uri uri = otgFile.getUri();
								String str_uri = Uri.decode(uri.toString());
								uri.getPath();
								// Saving requires a ':' after the first character of the decoded
								// file URI. With no ':' at all, pos is -1 and nothing is saved.
								int pos = str_uri.lastIndexOf(':');
								if (pos > 0) {
									if (!TextUtils.isEmpty(str_uri.substring(0, pos))) {

										PreferenceStore.setString(this, "otg_doc_tree_uri", data.getData().toString());
										OtgFileUtils.treeUri = data.getData().toString();
									}
								}
								// The file is deleted only when it was readable; an unreadable
								// probe file stays in the tree.
								otgFile.delete();
							}
						}
					}
				} catch (Exception ex) {
					// Reflection or provider failures are logged, and the activity still finishes
					// below.
					ErrorLogger.logException(ex);
				}
			}
			finish();
		}
	}

}
