/*
 * Writes either a list of to-do items or a list of dated notes to a file as UTF-8 text, one line
 * per non-empty entry, while a cancelable spinner dialog is shown. onPreExecute shows the dialog
 * and doInBackground hands off to exportInBackground, which picks one writer. onPostExecute hands
 * off to finishExport, which dismisses the dialog, shows a toast if the write completed and runs
 * onDone. The cancelled flag is set by the dialog's cancel listener, cancelExport and
 * finishExport; once it is set, isAborted skips both the write and the completion steps.
 */
package org.test.flashtest.todo.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.todo.data.TodoItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.widgetmemo.data.DatedItem;

public class ExportTask extends CommonTask {
	private Context context;
	private File file;
	private ArrayList<TodoItem> todoItems;
	private ArrayList<DatedItem> noteItems;
	private Runnable onDone;
	private boolean cancelled = false;
	private boolean saved = false;

	private ProgressDialog progressDialog;

	/**
	 * The cls argument selects which list srcList is cast to. Any other class leaves both lists
	 * null, so the export writes nothing and reports no save.
	 */
	public ExportTask(Context context, File saveTo
			, Class<?> cls, ArrayList<?> srcList, Runnable onDone) {
		this.context = context;
		this.file = saveTo;
		
		if (cls == TodoItem.class){
			this.todoItems = (ArrayList<TodoItem>) srcList;
		} else if (cls == DatedItem.class){
			this.noteItems = (ArrayList<DatedItem>) srcList;
		}
	
		this.onDone = onDone;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = ProgressDialogs.createProgressDialog(this.context);
		progressDialog.setMessage(this.context.getString(R.string.saving));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ExportTask.this.cancelled = true;
				cancel(false);
			}
		});
		progressDialog.show();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return exportInBackground((Void[]) params);
	}

	protected Void exportInBackground(Void... params) {
		if (isAborted()) {
			return null;
		}
		// To-do items take priority, and notes are written only when the to-do list is null or
		// empty. If both are empty, no file is opened and saved stays false.
		if (todoItems != null && todoItems.size() > 0){
			writeTodoItems();
		} else if (noteItems != null && noteItems.size() > 0){
			writeNoteItems();
		}
		return null;
	}
	
	private void writeTodoItems(){
		try{
			OutputStream outputStream = FileUtils.openOutputStream(context, this.file);
			if (outputStream != null) {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				try {
				for (TodoItem item : todoItems) {
					if (StringUtils.isNotEmpty(item.text)){
						writer.write(item.text + "\n");
					}
				}
				} finally {
				writer.close();
				outputStream.close();
				}
				saved = true;
			}
		} catch (Exception e){
			ErrorLogger.log(e);
		}
	}
	
	private void writeNoteItems(){
		try{
			OutputStream outputStream = FileUtils.openOutputStream(context, this.file);
			if (outputStream != null) {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				try {
				for (DatedItem item : noteItems) {
					if (StringUtils.isNotEmpty(item.name)){
						String str = "";
						// A size of 2 adds the "(D) " prefix, 1 adds "(M) " and anything else adds
						// none; for example, name "Milk" with size 1 becomes the line "(M) Milk".
						if (item.size == 2){
							str = "(D) ";
						} else if (item.size == 1){
							str = "(M) ";
						}
						str = str + item.name;
						writer.write(str + "\n");
					}
				}
				} finally {
				writer.close();
				outputStream.close();
				}
				saved = true;
			}
		} catch (Exception e){
			ErrorLogger.log(e);
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		finishExport((Void) result);
	}

	protected void finishExport(Void result) {
		super.onPostExecute(result);

		try {
			try {
				this.progressDialog.dismiss();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			// An aborted export skips the toast and the onDone callback, but the finally block
			// below still runs.
			if (isAborted()) {
				return;
			}

			if (saved){
				ToastUtil.showToastResWithDuration(this.context, R.string.saved, Toast.LENGTH_SHORT);
			}
			
			if (this.onDone != null) {
				this.onDone.run();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			// Setting cancelled here makes any later cancelExport call do nothing. Dropping the
			// lists and the callback releases them once the task is over.
			cancelled = true;
			todoItems = null;
			noteItems = null;
			onDone = null;
		}
	}

	public void cancelExport() {
		// Only the first call acts; a second call, or one made after finishExport, finds the flag
		// already set.
		if (this.cancelled == false) {
			this.cancelled = true;
			try {
				if (this.progressDialog != null) {
					this.progressDialog.dismiss();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			cancel(false);
		}
	}

	private boolean isAborted() {
		return this.cancelled || isCancelled();
	}

}
