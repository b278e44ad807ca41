/*
 * Provides the dialogs that show, edit and remove a photo's note; each does nothing when the path
 * is not an existing regular file. Notes are read and written through AlbumNoteStore. showNoteInfo
 * displays a stored note in an OK dialog built by showMessage. editNote prefills an input dialog
 * with the current text and saves or deletes on OK. showFileDetail opens the details task for
 * image files.
 */
package org.dalvero.zipperplus.photocalendar.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileUtils2;

public class PhotoAlbumNotes {
	/**
	 * Formats note timestamps as year-month-day, followed by an AM/PM marker and a 12-hour time.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");

	public static void showMessage(Context context, String title, String msg) {
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title).setMessage(msg).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static void showNoteInfo(Context context, String path) {
		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			return;
		}
		AlbumNote albumNote = AlbumNoteStore.readNote(path);
		// A photo without a readable note shows no dialog at all.
		if (albumNote != null) {
			try {
				String date = dateFormat.format(new Date(albumNote.date));
				String message = context.getString(R.string.ph_album_message) + ": " + albumNote.message + "\n";
				message += context.getString(R.string.ph_album_writer) + ": " + albumNote.writer + "\n";
				message += context.getString(R.string.ph_album_written_date) + ": " + date;
				String title = context.getString(R.string.ph_album_note);
				showMessage(context, title, message);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}
	}

	public static void editNote(final Context context, final String path) {
		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			return;
		}
		// Starts empty so a photo without a note opens an empty input field.
		String msg = "";
		AlbumNote albumNote = AlbumNoteStore.readNote(path);
		if (albumNote != null) {
			msg = albumNote.message;
		}
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inputView = factory.inflate(R.layout.album_input_note, null);
		final EditText noteEdit = (EditText) inputView.findViewById(R.id.noteEdit);
		noteEdit.setText(msg);
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(context.getString(R.string.ph_album_msg_input_a_note));
		builder.setView(inputView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Non-blank text replaces the note with the current time and an empty writer.
					// Blank text removes the stored note instead, so clearing the field is how a
					// note is deleted.
					String note = noteEdit.getText().toString().trim();
					if (note.length() > 0) {
						AlbumNote albumNote = new AlbumNote(System.currentTimeMillis(), note, "");
						boolean bRc = AlbumNoteStore.writeNote(path, albumNote);
						if (bRc) {
							// A toast appears only when the store reports success; failures are
							// only logged by AlbumNoteStore.
							ToastUtil.showToastWithDuration(context, context.getString(R.string.ph_album_msg_save_a_note), Toast.LENGTH_SHORT);
						}
					} else {
						boolean bRc = AlbumNoteStore.deleteNote(path);
						if (bRc) {
							ToastUtil.showToastWithDuration(context, context.getString(R.string.ph_album_msg_delete_a_note), Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel leaves the file unchanged; the dialog closes on its own when a button is
			// pressed.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static void showFileDetail(Activity activity, String path) {
		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			return;
		}
		String ext = FileUtils2.getFileExtension(file);
		if (StringUtils.isNotEmpty(ext)) {
			// For example, a type code of 0x13 masks to 0x10 and passes, while 0x23 masks to 0x20
			// and is skipped.
			int typeCode = FileUtils2.getFileTypeCodeByExtension(ext, file.getName());
			// upper nibble 0x10 marks image types
			if ((typeCode & 0xf0) == 16) {
				FileItem item = new FileItem(file);
				item.fileType = typeCode;
				// The task receives a FileItem whose fileType is set to the code that passed the
				// check.
				new DetailFileTask(activity, item).startTask(new Void[] { null });
			}
		}
	}
}
