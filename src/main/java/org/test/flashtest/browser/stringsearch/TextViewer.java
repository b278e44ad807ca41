/*
 * Shows a text file as a scrollable list of lines, highlights a search query and scrolls to a
 * given line. onCreate reads the path, query and line from the intent extras, loads the search
 * settings and starts FileLoadTask. The task reads the file in the background into the shared
 * lines list. It detects the charset from the buffered stream first, then rewinds the stream
 * before reading. showResult builds the adapter with a highlight pattern, hands the lines to it
 * and scrolls the preview. Back press sets the task's cancel flag, which stops reading and
 * suppresses display.
 */
package org.test.flashtest.browser.stringsearch;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;

@Deprecated
public class TextViewer extends Activity {
	/**
	 * Filled by FileLoadTask on the background thread, then passed to the adapter in showResult
	 * and set to null there.
	 */
	ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
	private SearchConfig settings;

	private TextPreview preview;
	private FileLoadTask loadTask;

	private String query;
	private String path;
	private int line;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = SearchSettingsStore.loadSettings(getApplicationContext());
		setContentView(R.layout.string_search_textviewer);
		preview = (TextPreview) findViewById(R.id.TextPreview);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				path = extras.getString("path");
				query = extras.getString("query");
				line = extras.getInt("line");

				// Quoting turns the plain-text query into a literal pattern, so the
				// Pattern.compile call in showResult matches it character for character.
				if (!settings.useRegex) {
					query = StringSearch.quote(query);
				}

				setTitle(path);
				loadTask = new FileLoadTask();
				loadTask.startTask(new String[] { path });
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The flag is checked in the read loop and in showResult, so a pending load neither keeps
		// reading nor updates the finishing activity.
		super.onBackPressed();
		if (loadTask != null) {
			loadTask.requestCancel();
			loadTask = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.string_search_mainmenu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int index = item.getItemId();
		if (index == R.id.menu_viewer) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The file URI is built by prefixing the raw path, and the view request is handed
				// to whichever app handles "text/plain".
				intent.setDataAndType(Uri.parse("file://" + path), "text/plain");
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	class FileLoadTask extends CommonTask {

		int lineNo = -1;
		boolean cancelled = false;

		boolean failed = false;
		String errorMessage = "";

		@Override
		protected Object doInBackground(Object[] params) {
			return loadLines((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((Boolean) result);
		}

		public void requestCancel() {
			cancelled = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Only the first path is used. The method returns true when reading finishes, even if the
		 * cancel flag stopped it early. Any failure sets failed and errorMessage for showResult.
		 */
		protected Boolean loadLines(String... paths) {
			boolean ret = false;

			File file = new File(paths[0]);

			if (!file.exists())
				return ret;

			try {
				InputStream is = new BufferedInputStream(new FileInputStream(file), 65536);

				try {
					// The mark limit matches the 65536-byte buffer, so reset can return to the
					// file start as long as detection reads no more than that. Otherwise reset
					// throws, and the outer catch reports the error.
					is.mark(65536);
					CharsetDetector detector = new CharsetDetector();
					String charset = detector.detectStreamEncoding(is, false);
					is.reset();

					BufferedReader reader = null;
					try {

						// With no detected charset, the reader falls back to the platform default
						// encoding.
						if (charset != null) {
							reader = new BufferedReader(new InputStreamReader(is, charset), 8192);
						} else {
							reader = new BufferedReader(new InputStreamReader(is), 8192);
						}
						String s;
						// The cancel flag is checked on each line, so cancelling leaves a partial
						// list in lines.
						while ((s = reader.readLine()) != null && !cancelled) {
							lines.add(s);
						}

						ret = true;
					} catch (Exception e) {
						ErrorLogger.log(e);
						failed = true;
						if (e.getMessage() != null) {
							errorMessage = e.getMessage();
						}
					} catch (OutOfMemoryError e) {
						ErrorLogger.log(e);
						failed = true;
						if (e.getMessage() != null) {
							errorMessage = e.getMessage();
						}
					} finally {
						if (reader != null) {
							reader.close();
						}
					}

				} finally {
					if (is != null) {
						is.close();
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				failed = true;
				if (e.getMessage() != null) {
					errorMessage = e.getMessage();
				}
			}

			return ret;
		}

		protected void showResult(Boolean result) {

			// The toast appears only when an exception carried a message. A missing file returns
			// false without any toast.
			if (failed && !TextUtils.isEmpty(errorMessage)) {
				ToastUtil.showToastWithDuration(TextViewer.this, errorMessage, Toast.LENGTH_SHORT);
			}

			if (result && !cancelled) {
				TextPreview.TextPreviewAdapter adapter = new TextPreview.TextPreviewAdapter(getApplicationContext(),
						R.layout.string_search_textpreview_row, R.id.TextPreview, lines);
				// Nulling the field leaves the adapter as the only holder of the lines list.
				lines = null;

				Pattern pattern;
				if (settings.ignoreCase) {
					// MULTILINE affects only ^ and $. UNICODE_CASE makes case-insensitive matching
					// cover non-ASCII letters too.
					pattern = Pattern.compile(query, Pattern.MULTILINE | Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
				} else {
					pattern = Pattern.compile(query);
				}

				adapter.setHighlightPattern(pattern, settings.highlightFg, settings.highlightBg, settings.fontSize);

				preview.setAdapter(adapter);

				int height = preview.getHeight();

				preview.setSelectionFromTop(line - 1, height / 4);

				preview = null;
				loadTask = null;
			}
		}
	}
}
