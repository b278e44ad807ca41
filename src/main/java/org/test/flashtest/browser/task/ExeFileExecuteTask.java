package org.test.flashtest.browser.task;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;

import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;

/**
 * Looks in the background whether an .exe file is a self-extracting zip archive, then tells the
 * listener: openWith is true for an archive, which is opened through its folder like the other
 * archives, and false for a plain program.
 */
public class ExeFileExecuteTask extends CommonTask<Void, Void, Boolean> {

	public interface Listener {
		void onStart();

		void onFinish();

		void onResult(boolean openWith, Object result);
	}

	private final ImageItem item;
	private final Listener listener;
	private volatile boolean cancelled = false;

	public ExeFileExecuteTask(ImageItem item, Listener listener) {
		this.item = item;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File file = item.cacheFile;
		if (cancelled || file == null || !file.isFile()) {
			return false;
		}
		try {
			return new ZipFile(file).isValidZipFile();
		} catch (ZipException e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean archive) {
		super.onPostExecute(archive);
		if (listener != null) {
			listener.onFinish();
			if (!cancelled) {
				listener.onResult(archive != null && archive, item);
			}
		}
	}

	/**
	 * Stops the task; the listener then gets no result.
	 */
	public void cancel() {
		cancelled = true;
		cancel(false);
	}
}
