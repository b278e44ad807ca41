/*
 * Lists received transfers in a ListView, one row per TransferFile, showing the file name. addItem
 * drops an entry whose timestamp is already listed. A row's open button works only when the file
 * exists, is finished and has progress of at least 100. Pressing it lists the transfer's paths in
 * a dialog, and picking a path that still exists hands it to openFile, which chooses a
 * FileIntentHelper opener by type code. The host must be a ClientActivity3, and the adapter exists
 * only after onCreateView.
 */
package com.renvanix.wifisend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.ClientActivity3;
import com.renvanix.serverfrag.TransferFile;

import java.io.File;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;

public class ServerItemListener extends Fragment {
	private ClientActivity3 activity = null;
	/**
	 * Entries are kept in arrival order and shared with FileAdapter, which indexes into them by
	 * row position.
	 */
	private Vector<TransferFile> items = new Vector<>();

	private ListView listView = null;
	private FileAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity0) {
		super.onAttach(activity0);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type.
		activity =  (ClientActivity3) activity0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wifi_server_receive_list, null);
		listView = (ListView) v.findViewById(R.id.messageList);
		adapter = new FileAdapter(activity);
		listView.setAdapter(adapter);
		return v;
	}

	/**
	 * Requires onCreateView to have run, since adapter is created there. The scan is linear, and
	 * an equal timestamp alone rejects the new entry even if its other fields differ.
	 */
	public void addItem(TransferFile p) {
		for (TransferFile p0 : items) {
			if (p0.timestamp == p.timestamp) {
				return;
			}
		}
		items.add(p);
		adapter.notifyDataSetChanged();
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	class ItemHolder {
		TextView pathView;
		ImageButton openButton;
	}

	private void openFile(File file) {
		boolean delay = true;
		StringBuilder outMimetype = new StringBuilder();
		// getFileTypeCode also writes the MIME type into outMimetype, and only the final fallback
		// reads it.
		int type = FileUtils2.getFileTypeCode(file, outMimetype);
		// Exact codes are tested before the high-nibble families that contain them. For example 97
		// (0x61) masks to 0x60 and would reach the office branch, but the text test comes first.
		// Codes 32, 33, 35 and 36 are exact matches, so another 0x2x code falls through to the
		// MIME-based fallback.
		if (type == 32) {
			FileIntentHelper.openFlash(activity, file, true);
		} else if ((type & 0xF0) == 0x10) {
			// Image File type
			FileIntentHelper.openImageViewer(activity, file, true);
		} else if ((type & 0xF0) == 0x30) {
			// Audio File type
			FileIntentHelper.openAudio(activity, file, true);
		} else if ((type & 0xF0) == 0x40) {
			// Video File type
			FileIntentHelper.openVideo(activity, file, true);
		} else if ((type & 0xF0) == 0x50) {
			// Archive File type
			FileIntentHelper.openInZipper(activity, file, false);
		} else if (type == 96 || type == 97) {
			// text file types
			FileIntentHelper.openTextDirect(activity, file, delay);
		} else if ((type & 0xF0) == 0x60) {
			//Office file type
			FileIntentHelper.openOfficeDocument(activity, file, type, delay);
		} else if (type == 33) {
			FileIntentHelper.openPdf(activity, file, delay);
		} else if (type == 35) {
			// apk file type
			FileIntentHelper.openApk(activity, file, false);
		} else if (type == 36) {
			// open with a chosen app
			FileIntentHelper.openWithChooser(activity, file, false);
		} else {
			// Without a known type code, a code or plain-text MIME type opens as text, and
			// anything else goes to any app that accepts the file.
			if (FileIntentHelper.isCodeFile(outMimetype.toString())) {
				// if plain text file, code file
				FileIntentHelper.openTextDirect(activity, file, delay);
			} else {
				FileIntentHelper.openWithAnyApp(activity, file, false);
			}
		}
	}

	class FileAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflater = null;

		public FileAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int idx) {
			if (idx >= 0 && idx < items.size())
				return items.get(idx);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int idx, View convertView, ViewGroup parent) {
			View v = convertView;
			ItemHolder holder = null;
			// getItem returns null for an out-of-range index, and then convertView is returned
			// unfilled, possibly null.
			final TransferFile item = (TransferFile) getItem(idx);
			if (item != null) {
				if (v == null) {
					holder = new ItemHolder();
					v = inflater.inflate(R.layout.wifi_server_receive_list_item, null);
					holder.pathView = (TextView) v.findViewById(R.id.savePathTv);
					holder.openButton = (ImageButton) v.findViewById(R.id.openBtn);
					v.setTag(holder);
				} else {
					holder = (ItemHolder) v.getTag();
				}

				holder.pathView.setText(item.file.getName());
				if (item.file.exists()) {
					// The click listener stays on a recycled button, so the tag is the real gate.
					// A null tag makes onClick compute an index of -1 and do nothing.
					if (item.finished && (item.progress >=100)) {
						holder.openButton.setTag(idx);
						holder.openButton.setOnClickListener(this);
					} else {
						holder.openButton.setTag(null);
					}
				} else {
					holder.openButton.setTag(null);
				}
			}

			return v;
		}

		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			int idx = -1;
			if (tag != null && (tag instanceof Integer)) {
				idx = ((Integer) tag).intValue();
			}
			if (idx >= 0) {
				final TransferFile p0 = (TransferFile) getItem(idx);
				if (p0 != null) {
					int id = view.getId();
					if (id == R.id.openBtn) {
						// The transfer's paths are copied into an array because the dialog's item
						// list takes a String array; the chosen index maps straight back to a
						// path.
						String[] paths = new String[p0.paths.size()];
						int idx1 = 0;
						for (String item : p0.paths) {
							paths[idx1++] = item;
						}
						String title = getString(R.string.file_open);
						AlertDialog.Builder dialogBuilder = new RoundCornerAlertDialogBuilder(activity);
						dialogBuilder.setTitle(title);
						dialogBuilder.setItems(paths, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String path = paths[which];
								File file = new File(path);
								// The path is checked again when picked, since the file may have
								// been removed after the dialog opened.
								if (file.exists()) {
									openFile(file);
								}
							}
						});
						dialogBuilder.show();
					}
				}
			}
		}
	}
}
