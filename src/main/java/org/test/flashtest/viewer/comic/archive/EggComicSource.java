/*
 * Lists the images in an EGG archive and extracts single pages on demand into the shared cache
 * directory, asking for a password when extraction fails. open runs scanEntries, which parses the
 * native library's "|"-separated entry descriptions into FileEntry records, adds records for their
 * parent folders, and fills the page list, sorted by the listener when one is set. loadBitmap and
 * getFile find a page in that map and reuse its cached file once the entry's hidden flag marks it
 * extracted. Otherwise they extract through EggArchive while a static UnEgg listener tracks
 * progress and honours cancel(). A failed extraction clears the password and posts
 * showPasswordDialog to the UI thread; an accepted password makes the hosting viewer reload the
 * first page.
 */
package org.test.flashtest.viewer.comic.archive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import decorder.scapDec.UnEgg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.archive.egg.EggArchive;
import org.test.flashtest.archive.egg.EggListener;
import org.test.flashtest.viewer.comic.CircularList;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.entries.FileEntry;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NumberFormats;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;

public class EggComicSource extends ComicSource
{
	private File archiveFile;

	/**
	 * Result of the latest load: true when the page file was found or extracted, false when
	 * opening or extraction failed.
	 */
	private boolean cached;

	private String lastEntry;

	/**
	 * Progress bookkeeping written by the UnEgg listeners: entrySize is set to 100 when a file
	 * starts, and progress follows the reported total until file end sets it to entrySize.
	 * entryCount grows by one per started file and is not reset in this class.
	 */
	private long entrySize;

	private long progress;

	private long entryCount;

	/**
	 * Once set by cancel() it is never cleared. It stops scanning and makes every later listener
	 * callback ask UnEgg to cancel.
	 */
	private boolean cancelled = false;

	/**
	 * Empty means no password is known. It is passed to each extraction, cleared after a failed
	 * one, and set from the password dialog.
	 */
	private String password = "";

	/**
	 * Set by scanEntries when any entry's fourth token is 1; showPasswordDialog prompts only when
	 * this is true.
	 */
	private boolean encrypted = false;

	/**
	 * Stops a second password dialog from opening while one is up; it is set before showing and
	 * cleared in the dialog callback's finally block.
	 */
	private AtomicBoolean passwordDialogShown = new AtomicBoolean(false);

	private CircularList<String> pages = new CircularList<String>();

	/**
	 * Keyed by entry path and holding both page entries and the folder entries created for their
	 * parents, so it can contain more items than pages.
	 */
	private HashMap<String, FileEntry> entries = new HashMap<String, FileEntry>();

	private Activity activity;

	public EggComicSource(Activity activity, int bufferSize)
	{
		this.activity = activity;
		this.bufferSize = bufferSize;
	}

	@Override
	public void open(File archiveFile)
	{
		this.archiveFile = archiveFile;
		scanEntries();
	}

	@Override
	public void clear()
	{
		pages.clear();
		entries.clear();
	}

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public int getPageCount()
	{
		return pages.size();
	}

	@Override
	public String getEntryName(final int pos)
	{
		if (pos >= 0 && pos < pages.size()) {
			if (pos == 0) {
				FileEntry entry = entries.get(pages.get(0));
				if (entry != null) {
					if (entry.marked && TextUtils.isEmpty(password)) {
					}
				}

			}
			return pages.get(pos);
		}
		return null;
	}

	/**
	 * hidden becomes true after a successful extraction in loadBitmap or getFile, so here it means
	 * "already extracted"; out-of-range positions and unknown names give false.
	 */
	@Override
	public boolean isPageCached(int pos)
	{
		if (pos >= 0 && pos < pages.size()) {
			String entryName = getEntryName(pos);
			if (StringUtils.isNotEmpty(entryName)) {
				FileEntry entry = entries.get(entryName);
				if (entry != null) {
					return entry.hidden;
				}
			}
		}
		return false;
	}

	@Override
	public String getPrevPage(String entryName)
	{
		return pages.next(entryName);
	}

	@Override
	public String getNextPage(String entryName)
	{
		return pages.previous(entryName);
	}

	@Override
	public int indexOf(String entryName)
	{
		return pages.positionOf(entryName);
	}

	/**
	 * Synchronized, so concurrent page loads through this method run one extraction at a time.
	 */
	@Override
	public synchronized Bitmap loadBitmap(Context context, String page, DisplayImageOptions option, ImageSize maxImageSize) throws IOException
	{
		Bitmap bm = null;
		// UnEgg keeps its listener statically, so clearing first leaves only this call's listener
		// receiving callbacks.
		UnEgg.clearListener();
		UnEgg.addListener(new EggListener() {
			@Override
			public void onProgress(int total)
			{
				progress = total;
				if (cancelled) {
					UnEgg.cancelTask();
				}
			}

			@Override
			public void onFileStart(String path)
			{
				lastEntry = path;
				entrySize = 100;
				entryCount++;
				progress = 0;
				if (cancelled) {
					UnEgg.cancelTask();
				}
			}

			@Override
			public void onFileEnd(String path)
			{
				progress = entrySize;
				if (cancelled) {
					UnEgg.cancelTask();
				}
			}
		});
		// One-element arrays serve as out-parameters for extract: the error code comes back in
		// error, and processFileCount carries the entry's listing index in.
		int[] error = new int[1];
		long[] processFileCount = new long[1];

		FileEntry entry = entries.get(page);
		if (entry == null) {
			return bm;
		}
		// Fast path: an entry already extracted and still on disk is decoded straight from the
		// cache without opening the archive.
		if (entry.hidden) {
			File cacheFile = cacheFile(entry.path);
			if (cacheFile.exists() && cacheFile.isFile()) {
				cached = true;
				Uri uri = Uri.fromFile(cacheFile);
				bm = ImageLoader.getInstance().loadImageSync(uri.toString(), maxImageSize, option);
				return bm;
			}
		}
		// fileCount holds the listing index stored by scanEntries, which tells extract which item
		// to unpack.
		processFileCount[0] = entry.fileCount;
		if (entry != null) {
			EggArchive ucompresser = new EggArchive();
			if (ucompresser.openArchive(archiveFile.getAbsolutePath())) {
				File outputFile = cacheFile(entry.path);
				// Extraction writes relative to the cache root, so the result is expected where
				// cacheFile placed entry.path.
				ucompresser.outputDir = new File(cacheDir).getAbsolutePath();
				ucompresser.password = password;
				if (!ucompresser.extract(error, processFileCount)) {
					cached = false;
					if (error[0] == 19) {
					}
					// Clearing the password lets showPasswordDialog pass its empty-password check
					// and prompt again.
					password = "";
					// The dialog must run on the UI thread, and isFinishing is checked again
					// inside because the activity may finish before the runnable runs.
					if (!activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							public void run()
							{
								if (activity.isFinishing()) {
									return;
								}
								showPasswordDialog();
							}
						});
					}
				} else {
					// Success is judged by the expected output file existing. Marking the entry
					// hidden sends later calls down the fast path.
					if (outputFile.exists() && outputFile.isFile()) {
						cached = true;
						Uri uri = Uri.fromFile(outputFile);
						bm = ImageLoader.getInstance().loadImageSync(uri.toString(), maxImageSize, option);
						entry.hidden = true;
					}
				}
			} else {
				// An archive that fails to open gives null without a password prompt.
				cached = false;
			}
		}
		return bm;
	}

	/**
	 * Follows the same lookup, extraction and password steps as loadBitmap, but returns the
	 * extracted file instead of decoding it. It returns null when the page is unknown or
	 * extraction fails.
	 */
	@Override
	public File getFile(Context context, String page) throws IOException
	{
		UnEgg.clearListener();
		UnEgg.addListener(new EggListener() {
			@Override
			public void onProgress(int total)
			{
				progress = total;
				if (cancelled) {
					UnEgg.cancelTask();
				}
			}

			@Override
			public void onFileStart(String path)
			{
				lastEntry = path;
				entrySize = 100;
				entryCount++;
				progress = 0;
				if (cancelled) {
					UnEgg.cancelTask();
				}
			}

			@Override
			public void onFileEnd(String path)
			{
				progress = entrySize;
				if (cancelled) {
					UnEgg.cancelTask();
				}
			}
		});
		int[] error = new int[1];
		long[] processFileCount = new long[1];
		FileEntry entry = entries.get(page);
		if (entry == null) {
			return null;
		}
		if (entry.hidden) {
			File file = cacheFile(entry.path);
			if (file.exists() && file.isFile()) {
				cached = true;
				return file;
			}
		}
		processFileCount[0] = entry.fileCount;
		if (entry != null) {
			EggArchive ucompresser = new EggArchive();
			if (ucompresser.openArchive(archiveFile.getAbsolutePath())) {
				File outputFile = cacheFile(entry.path);
				ucompresser.outputDir = new File(cacheDir).getAbsolutePath();
				ucompresser.password = password;
				if (!ucompresser.extract(error, processFileCount)) {
					cached = false;
					if (error[0] == 19) {
					}
					password = "";
					if (!activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							public void run()
							{
								if (activity.isFinishing()) {
									return;
								}
								showPasswordDialog();
							}
						});
					}
				} else {
					if (outputFile.exists() && outputFile.isFile()) {
						cached = true;
						entry.hidden = true;
						return outputFile;
					}
				}
			} else {
				cached = false;
			}
		}
		return null;
	}

	/**
	 * Each listing string is split on "|". Token 0 is the name, kept only when (type code & 0xf0)
	 * equals 16; tokens 1 and 2 are sizes parsed with a zero fallback. Token 3 equal to 1 marks
	 * both the entry and the whole archive as encrypted.
	 */
	private void scanEntries()
	{
		entries.clear();
		pages.clear();

		encrypted = false;
		ArrayList<String> parents = new ArrayList<String>();
		ArrayList<String> expanded = new ArrayList<String>();
		String[] fileInfos = UnEgg.getFileInfoListTask(archiveFile.getAbsolutePath());
		if (fileInfos != null) {
			String path;
			ArrayList<File> fileList = new ArrayList<File>();
			// not reset per entry: an entry without tokens keeps the previous result
			boolean isImageFile = false;
			for (int i = 0; i < fileInfos.length && !cancelled; i++) {
				path = fileInfos[i];
				if (path == null || path.length() == 0)
					continue;

				FileEntry entry = new FileEntry();
				// The listing index is kept so a later extraction can ask for this exact item.
				entry.fileCount = i;
				DelimitedTokenizer tokenizer = new DelimitedTokenizer(path, "|");
				int token = 0;
				while (tokenizer.hasMore()) {
					String tk = tokenizer.nextToken();
					switch (token) {
						case 0:
							int fileTypeCode = FileUtils2.getFileTypeCodeOfName(tk);
							isImageFile = (fileTypeCode & 0xf0) == 16;
							if (isImageFile) {
								entry.setPath(tk);
							}
							break;
						case 1:
							entry.usedSize = NumberFormats.parseLongOrZero(tk);
							break;
						case 2:
							entry.totalSize = NumberFormats.parseLongOrZero(tk);
							break;
						case 3:
							int ret = NumberFormats.parseIntOrZero(tk);
							if (ret == 1) {
								entry.marked = true;
								encrypted = true;
							} else {
								entry.marked = false;
							}
							break;
					}
					token++;
				}

				// Names with a ".." segment are dropped here; cacheFile would throw on them later.
				if (isImageFile && !hasParentReference(entry.path)) {
					parents.clear();
					path = getParentPath(entry.path);
					// Walks upward collecting "dir/" keys until it reaches the root or a folder
					// already recorded. For "a/b/c.jpg" this gathers "a/b/" then "a/", and a later
					// "a/b/d.jpg" stops at once.
					while (path != null && path.length() > 0) {
						String folderName = path + "/";
						if (expanded.contains(folderName)) {
							break;
						}
						parents.add(folderName);
						path = getParentPath(folderName);
					}

					if (parents.size() > 0) {
						// Adds folders from the outermost inward, so "a/" is recorded before
						// "a/b/".
						for (int k = parents.size() - 1; k >= 0; k--) {
							FileEntry folder = new FileEntry(true, parents.get(k), "");
							entries.put(folder.path, folder);
							expanded.add(parents.get(k));
						}
					}
					fileList.add(new File(entry.path));
					entries.put(entry.path, entry);
					expanded.add(entry.path);
				}
			}
			// After a cancel, sorting and page filling are skipped, so pages stays empty even if
			// entries was partly filled.
			if (!cancelled) {
				if (listener != null) {
					// Page order is whatever the listener's sort leaves; without a listener it
					// follows the archive listing.
					listener.sort(fileList);
				}
				if (!cancelled) {
					for (int i = 0; i < fileList.size(); i++) {
						pages.add(fileList.get(i).getPath());
					}
				}
			}
		}
	}

	private boolean hasParentReference(String pathName)
	{
		if (pathName == null) {
			return false;
		}
		for (String part : pathName.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops one trailing separator, then cuts at the last one: "a/b/" gives "a", "a/b.jpg" gives
	 * "a", and "a" gives "", meaning no parent.
	 */
	private String getParentPath(String pathName)
	{
		if (pathName.endsWith(File.separator)) {
			pathName = pathName.substring(0, pathName.length() - 1);
		}
		int idx = pathName.lastIndexOf(File.separator);
		if (idx == -1 || idx == pathName.length() - 1) //no parent
			return "";
		else
			return pathName.substring(0, idx);
	}

	private void showPasswordDialog()
	{
		// Prompts only when there are pages, no dialog is open, the archive is marked encrypted
		// and no password is set.
		if (getPageCount() == 0) {
			return;
		}
		if (passwordDialogShown.get()) {
			return;
		}
		if (encrypted && TextUtils.isEmpty(password)) {
			passwordDialogShown.set(true);
			DialogHelper.showTextInputDialog(activity, activity.getString(R.string.title_inputpassword), activity.getString(R.string.msg_inputpassword), "", "", true, new TaskWithExtras() {
				@Override
				public void run(Object param)
				{
					handlePassword((String) param);
				}

				public void handlePassword(String password)
				{
					try {
						// An empty reply leaves the password empty and shows a hint, so the next
						// failed load prompts again.
						if (TextUtils.isEmpty(password)) {
							EggComicSource.this.password = "";
							ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
						} else {
							EggComicSource.this.password = password;
							// A non-empty password is stored and the hosting viewer retries from
							// the first page, by entry name or by index depending on the activity
							// type.
							if (activity instanceof ComicViewerActivity) {
								String imageFilePath = getEntryName(0);
								((ComicViewerActivity) activity).requestImageLoad(imageFilePath);
							} else if (activity instanceof ComicViewerFastActivity) {
								((ComicViewerFastActivity) activity).goToPage(0);
							}
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					} finally {
						// Clearing the flag in finally lets a later failure open the dialog again
						// even if the retry threw.
						passwordDialogShown.set(false);
					}
				}
			});
		}
	}
}
