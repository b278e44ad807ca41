/*
 * Builds a zip, jar or 7-Zip archive at work.sourceFile from the paths in work.entries, and
 * reports progress and the outcome back to an UnZipService. start creates a ZipTask, which starts
 * a FileScanner, allocates copy buffers, runs archive to pick a backend, and ends in finishTask.
 * Every backend writes its progress into the shared work object and calls updateProgress. Every
 * loop and native callback polls isCancelRequested, so setting work.overwrite stops the job. A
 * failure sets work.started to true and puts a message in work.note, which finishTask posts to
 * service.uiHandler; success sets work.paused instead.
 */
package org.test.flashtest.serviceback;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.ZipNative;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.dalvero.zippertools.R;
import org.test.flashtest.archive.ZipNativeListener;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.archive.ArchiveCreator;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.test.flashtest.browser.control.FileScanner;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class ZipWorker {
	private UnZipService service;
	private UnZipWork work;
	private Context context;
	private ProgressMonitor listener;
	private String logTag = "Zip";
	private ZipTask task = null;

	public final String tag = "zipper:ZipProgressDialogEx";
	private boolean active = true;

	/**
	 * Message 1 carries two counts in arg1 and arg2, and their sum replaces work.totalCount
	 * through the current task; other codes are ignored. Handler() binds to the Looper of the
	 * thread that constructs this ZipWorker, so the update runs on that thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (task != null)
					task.setTotalCount(msg.arg1 + msg.arg2);
				break;
			}
		}
	};

	public ZipWorker(UnZipService service, Context context) {
		this.service = service;
		this.context = context;
	}

	/**
	 * Runs the whole job synchronously, because ZipTask.start returns only after archive and
	 * finishTask complete. Each call builds a new ZipTask, which replaces the one the handler
	 * forwards counts to.
	 */
	public void start(UnZipWork work) {
		this.work = work;
		work.paused = false;
		task = new ZipTask(context);
		task.start();
	}

	/**
	 * Task for zipping operation.
	 */
	private class ZipTask {
		/**
		 * Started in start and cancelled in archive's finally block, whatever the outcome.
		 */
		private FileScanner loader;
		private final boolean enabled = true;

		private Context context = null;

		/**
		 * Defaults only; the constructor overwrites both sizes in every case.
		 */
		private int readBufferSize = 20480;
		private int writeBufferSize = 20480;
		private byte[] readBuffer = null;
		private byte[] writeBuffer = null;

		/** The exception's message, or the archive error when it has none. */
		private String archiveErrorMessage(Exception e) {
			return TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.error_archive_zip_file) : e.getMessage();
		}

		public ZipTask(Context context) {
			super();
			this.context = context;
			// The larger buffers are used only when DeviceUtil reports more than 50 MB available;
			// at 50 or less, each buffer is 4096 bytes.
			if (DeviceUtil.getAvailableMemoryMb(context) > 50) {
				this.readBufferSize = 63535;
				this.writeBufferSize = 63535;
			} else {
				this.readBufferSize = (4096);
				this.writeBufferSize = (4096);
			}
		}

		public void start() {
			loader = new FileScanner();
			// The scanner starts before archive, which then sets work.totalCount itself; any
			// message 1 handled afterwards replaces that value.
			loader.startScan(handler, work.entries, String.class);
			allocateBuffers();
			// archive() always returns 0, so finishTask always runs, and failure is reported
			// through work.started.
			Long res = archive();
			if (res >= 0) {
				finishTask(res);
			}
		}

		/**
		 * readBuffer is read only by addToArchive and archiveToJar, so allocation is skipped for
		 * flag 86 and for flag 80 with includeSubdirs set. A buffer already allocated is kept.
		 */
		protected void allocateBuffers() {
			// 86: 7zip
			if (work.flags != 86 && !(work.flags == 80 && work.includeSubdirs)) {
				if (this.readBuffer == null) {
					this.readBuffer = new byte[readBufferSize];
				}
				if (this.writeBuffer == null) {
					this.writeBuffer = new byte[writeBufferSize];
				}
			}
		}

		/**
		 * Chooses a backend. If work.encoding is non-empty or work.limit is positive, flag 80 goes
		 * to the native zipper only when includeSubdirs is set and limit is 0, and to zip4j
		 * otherwise; any other flag goes to 7-Zip. Otherwise, flag 80 uses the native zipper when
		 * includeSubdirs is set and the Apache stream when it is not, flag 81 builds a jar, and
		 * other flags use 7-Zip. For example, flag 80 with includeSubdirs and limit 1000 goes to
		 * zip4j.
		 */
		protected Long archive() {

			ZipOutputStream zos = null;
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

				work.name = work.sourceFile.getName();

				work.totalCount = work.entries.size();
				work.doneCount = 0;

				ErrorLogger.debug("hello", "mZipWork.mCompressType=" + work.flags + ", mZipWork.useTuroboArchive= " + work.includeSubdirs);
				// 80: zip, 81: jar, 그 외: 7zip
				if (work.encoding.length() > 0 || work.limit > 0l) {
					if (work.flags == 80) {
						if (work.includeSubdirs) {
							if (work.limit == 0l) {
								archiveWithZipNative();
							} else {
								archiveWithZip4j();
							}
						} else {
							archiveWithZip4j();
						}
					} else {
						archive7Zip();
					}
				} else {
					if (work.flags == 80) {
						if (work.includeSubdirs) {
							archiveWithZipNative();
						} else {
							try {
								// If the file cannot be opened directly on Lollipop or later, a
								// stream from the SD card permission helper is tried when the
								// helper reports access to the parent folder. The original
								// FileNotFoundException is rethrown only when neither stream
								// opened.
								zos = new ZipOutputStream(new FileOutputStream(work.sourceFile));
							} catch (FileNotFoundException e) {
								ErrorLogger.logException(e);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
										&& SdCardPermissionHelper.hasAccessToPath(ZipWorker.this.context, work.sourceFile.getParentFile().getAbsolutePath())) {
									try {
										zos = new ZipOutputStream(
												SdCardPermissionHelper.openOutputStream(context, work.sourceFile.getParentFile(), work.sourceFile.getName()));
									} catch (Exception ex) {
										ErrorLogger.logException(ex);
									}
								}
								if (zos == null) {
									throw e;
								}
							}
							// work.password is handed to the Apache stream as the entry-name
							// encoding, and only when non-empty; work.bufferSize becomes the
							// deflate level.
							if (!TextUtils.isEmpty(work.password)) {
								zos.setEncoding(work.password);
							}
							zos.setLevel(work.bufferSize);

							// Each top-level entry is added at the archive root with an empty
							// parent, and the loop stops at the first check that sees a cancel.
							for (int i = 0; i < work.entries.size(); i++) {
								if (this.isCancelRequested()) {
									break;
								}
								addToArchive(zos, new File(work.entries.get(i)), "");
							}
						}
					} else if (work.flags == 81) {
						archiveToJar();
					} else {
						archive7Zip();
					}
				}
				// Reaching this line means no backend threw. A backend that returns early on
				// cancel also lands here, and finishTask then detects the cancel through
				// isCancelRequested.
				work.started = false;
			} catch (Exception e) {
				work.started = true;
				work.note = e.getMessage();
				ErrorLogger.logException(e);
			} catch (OutOfMemoryError e) {
				work.started = true;
				work.note = e.getMessage();
				ErrorLogger.logException(e);
				DeviceUtil.requestGc();
			} finally {
				// Closing the Apache stream finishes the archive, so a close failure also marks
				// the job failed, while any earlier message in work.note is kept.
				if (zos != null) {
					try {
						zos.close();
					} catch (IOException e) {
						ErrorLogger.logException(e);
						work.started = true;
						if (TextUtils.isEmpty(work.note)) {
							work.note = e.getMessage();
						}
					}
				}
				if (loader != null) {
					loader.cancel();
				}
			}
			// The result is always 0, so the caller learns of success or failure only from
			// work.started and work.note.
			return 0l;
		}

		/**
		 * The varargs values are ignored, and the notification is chosen from work.totalSize and
		 * work.doneSize. With a positive total, the service gets notifyRunning when nothing is
		 * done, notifyFailed when done equals total, and notifyDone otherwise. A total of 0 or
		 * less always gives notifyDone.
		 */
		public void updateProgress(Long... progress) {
			if (work.totalSize > 0l) {
				if (work.doneSize == 0l) {
					service.notifyRunning();
				} else if (work.totalSize == work.doneSize) {
					service.notifyFailed();
				} else {
					service.notifyDone();
				}
			} else {
				service.notifyDone();
			}
		}

		/**
		 * Stops any native 7-Zip or native zip task still running, ignoring errors from that call.
		 * A failure or cancel posts message 0 with work.note to the UI handler, using the generic
		 * archive error when the note is empty; success sets work.paused. The buffers are then
		 * released for the requested GC.
		 */
		protected void finishTask(Long result) {
			if (work.flags == 86) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else if (work.includeSubdirs && work.flags == 80) {
				try {
					ZipNative.CancelWrapper();
				} catch (Exception e) {
				}
			}
			if (work.started || this.isCancelRequested()) {
				if (TextUtils.isEmpty(work.note)) {
					work.note = context.getString(R.string.error_archive_zip_file);
				}
				service.uiHandler.sendMessage(service.uiHandler.obtainMessage(0, work.note));
			} else {
				work.paused = true;
			}
			readBuffer = null;
			writeBuffer = null;
			DeviceUtil.requestGc();
		}

		/**
		 * Cancellation is read from work.overwrite; nothing in this class sets it.
		 */
		public boolean isCancelRequested() {
			return work.overwrite;
		}

		public void setTotalCount(int count) {
			if (work != null) {
				work.totalCount = count;
			}
		}

		/**
		 * Recursive writer for the Apache path. Each file or directory visited adds 1 to
		 * work.doneCount and resets the per-item byte counters before any data is written.
		 */
		private void addToArchive(ZipOutputStream zos, File file, String parent) throws IOException {
			if (this.isCancelRequested())
				return;

			work.doneCount++;
			work.doneSize = 0l;
			work.currentFile = file.getName();
			work.totalSize = file.length();
			updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);

			if (!file.isDirectory()) {
				// With parent "docs" and a file named a.txt the entry is "docs/a.txt"; at the root
				// it is just "a.txt".
				String name = parent.length() == 0 ? file.getName() : parent + "/" + file.getName();

				ZipEntry ze = new ZipEntry(name);
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);

				FileInputStream fis = new FileInputStream(file);
				try {
				int count = 0;

				// A cancel seen after a read ends the loop before that chunk is written, and the
				// entry is left holding the bytes already copied.
				while (true) {
					int len = fis.read(readBuffer);
					if (len == -1 || this.isCancelRequested())
						break;

					zos.write(readBuffer, 0, len);

					work.doneSize += len;

					// count climbs from 0 to 4 over the first four chunks, and the fifth chunk
					// triggers an update and resets it, so progress is reported every fifth chunk.
					if (count > 3) {
						count = 0;
						updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					} else {
						count++;
					}

				}
				} finally {
					fis.close();
				}
			} else {
				String aname = "";
				if (parent.length() == 0) {
					aname = file.getName();
				} else {
					aname = parent + "/" + file.getName();
				}

				// Directory entries end in "/" and are written before their children, which
				// recurse with this directory's path as their parent.
				ZipEntry ze = new ZipEntry(aname + "/");
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);

				// listFiles returns null when the directory cannot be listed, and the null check
				// then skips the children.
				File[] files = file.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (this.isCancelRequested())
						break;

					addToArchive(zos, files[i], aname);
				}

			}
		}

		/**
		 * Resets all progress counters to 0 before starting. Any failure ends in a
		 * RuntimeException carrying work.note, which archive turns into work.started being true.
		 * When checkNewArchive returns false the method only logs, so the note stays empty and
		 * nothing is thrown.
		 */
		private void archive7Zip() {
			if (this.isCancelRequested())
				return;

			work.note = "";
			work.name = work.sourceFile.getName();
			work.doneSize = 0l;
			work.totalSize = 0l;
			work.doneCount = 0l;
			work.totalCount = 0l;
			work.percent = 0;
			updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);

			ArchiveCreator ac = new ArchiveCreator();
			try {
				if (ac.checkNewArchive(work.sourceFile.getAbsolutePath())) {
					// On Lollipop or later, if the target is not directly writable but the helper
					// has access to its folder and tree permission is missing, a permission
					// request is launched and the job fails with the permission error.
					if (!org.test.flashtest.util.lollipop.LollipopFileUtils.isFileWritable(work.sourceFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (SdCardPermissionHelper.hasAccessToPath(ZipWorker.this.context, work.sourceFile.getParentFile().getAbsolutePath())) {
							if (!LollipopFileUtils.hasTreePermission(ZipWorker.this.context, work.sourceFile)) {
								SdCardPermissionHelper.launchPermissionRequest(ZipWorker.this.context, work.sourceFile);
								throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
							}
						}
					}

					// Clearing first leaves this callback as the only 7-Zip listener for the run.
					Un7Zip.clearListener();
					Un7Zip.addListener(new ArchiveCallback() {

						@Override
						public void onFiles(String[] files) {
						}

						@Override
						public void onFile(String file) {
							if (file != null && file.length() != 0) {
								work.currentFile = file;
								work.doneCount++;
								updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
								if (isCancelRequested()) {
									Un7Zip.cancelTask();
								}
							}
						}

						@Override
						public void onError(int error) {

						}

						@Override
						public void onMessage(String message) {
							if (isCancelRequested()) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onProgress(int percent) {
							work.percent = percent;
							updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							if (isCancelRequested()) {
								Un7Zip.cancelTask();
							}
						}
					});

					// Only a return of 0 counts as success; it sets percent to 100 and doneCount
					// to totalCount, and any other value stores the generic error.
					int res = ac.createSplitArchive(work.bufferSize, work.encoding, work.limit, work.entries);

					if (res != 0) {
						ErrorLogger.debug("Zipper", "Failed to Archive (7zip)");
						work.note = context.getString(R.string.error_archive_zip_file);
					} else {
						work.percent = 100;
						work.doneCount = work.totalCount;
						updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					}
				} else {
					ErrorLogger.debug("Zipper", "7Zip 파일 압축하기 실패");
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
				work.note = archiveErrorMessage(e);
			} finally {
				// The listener is removed and the native task cancelled whether or not creation
				// worked, and errors from this cleanup are ignored.
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {

				}
			}
			if (work.note.length() > 0) {
				throw new RuntimeException(work.note);
			}
		}

		/**
		 * Entry names are made relative to the parent folder of the first entry. The method
		 * returns without error when that entry has no parent, and any stored note is rethrown as
		 * an Exception at the end.
		 */
		private void archiveToJar() throws Exception {
			work.note = "";
			if (this.isCancelRequested())
				return;

			JarOutputStream jaros = null;
			try {
				String base = null;
				File bfile = new File(work.entries.get(0)).getParentFile();
				if (bfile == null)
					return;

				base = bfile.getAbsolutePath();

				Manifest manifest = new Manifest();
				// 메니페스트 버전 지정
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				try {
					// Passing the manifest makes the jar stream write it before any entry added
					// here.
					jaros = new JarOutputStream(new FileOutputStream(work.sourceFile), manifest);//생성단계 예외상황 캐치
				} catch (FileNotFoundException e) {
					ErrorLogger.logException(e);
					OutputStream os = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
							&& SdCardPermissionHelper.hasAccessToPath(ZipWorker.this.context, work.sourceFile.getParentFile().getAbsolutePath())) {
						try {
							os = SdCardPermissionHelper.openOutputStream(context, work.sourceFile.getParentFile(), work.sourceFile.getName());
							jaros = new JarOutputStream(os, manifest);
						} catch (Exception ex) {
							ErrorLogger.logException(ex);
							os = null;
						}
					}
					// The FileNotFoundException is rethrown when no fallback stream opened or
					// building the jar stream on it failed.
					if (os == null) {
						throw e;
					}
				}

				// All files are gathered first with collectFiles, so directories and their
				// contents are added in breadth-first order.
				ArrayList<File> files = new ArrayList<File>();
				for (int i = 0; i < work.entries.size(); i++) {
					collectFiles(files, new File(work.entries.get(i)));
				}

				if (this.isCancelRequested())
					return;

				// 모든 엔트리에 대한 반복
				Iterator<File> i = files.iterator();
				while (i.hasNext()) {
					if (this.isCancelRequested())
						break;

					File file = i.next();
					if (!file.exists())
						continue;

					work.doneSize = 0l;
					work.doneCount++;
					work.currentFile = file.getName();
					work.totalSize = file.length();
					updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);

					// With base /sdcard/a, the file /sdcard/a/d/f.txt becomes the entry "d/f.txt",
					// and the directory /sdcard/a/d becomes "d/".
					String path = file.getAbsolutePath();
					// 디렉토리는 끝에 /를 붙여준다.
					if (file.isDirectory() && !path.endsWith("/")) {
						path += "/";
					}
					// 실질 경로를 뽑아냄 base 부분을 날림
					String entryName = path.replace(base, "").substring(1).replace(File.separatorChar, '/');

					if (!file.isDirectory()) {
						JarEntry ze = new JarEntry(entryName);
						ze.setTime(file.lastModified());
						jaros.putNextEntry(ze);

						BufferedInputStream bis = null;
						try {
							bis = new BufferedInputStream(new FileInputStream(file));
							int c;

							// Progress is updated after every chunk here. On cancel the chunk just
							// written stays, and closeEntry still runs.
							while ((c = bis.read(readBuffer)) != -1) {
								jaros.write(readBuffer, 0, c);

								if (this.isCancelRequested()) {
									break;
								}

								work.doneSize += c;
								updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							}
							jaros.closeEntry();
						} finally {
							if (bis != null) {
								try {
									bis.close();
								} catch (Exception e) {
								}
							}
						}
					} else {
						JarEntry ze = new JarEntry(entryName);
						ze.setTime(file.lastModified());
						jaros.putNextEntry(ze);
						jaros.closeEntry();
					}

					// After each finished entry, total and done are both set to 100, so the
					// progress shows the item as complete.
					if (!this.isCancelRequested()) {
						work.totalSize = work.doneSize = 100;
						updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					}
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
				if (!TextUtils.isEmpty(e.getMessage())) {
					work.note = e.getMessage();
				}
			} finally {
				// A close failure keeps any earlier note, and otherwise records the exception's
				// message or the generic archive error.
				if (jaros != null) {
					try {
						jaros.close();
					} catch (Exception e) {
						ErrorLogger.logException(e);
						if (work.note.length() == 0) {
							work.note = archiveErrorMessage(e);
						}
					}
				}
			}

			if (work.note.length() > 0) {
				throw new Exception(work.note);
			}
		}

		/**
		 * Drives the native zipper with the entries given relative to the first entry's parent
		 * folder. Failures end in a RuntimeException carrying work.note.
		 */
		private void archiveWithZipNative() {
			if (isCancelRequested())
				return;

			work.note = "";
			work.name = work.sourceFile.getName();
			work.doneSize = 0l;
			// A total of 100 lets onProgressUpdate store the native percent directly in doneSize,
			// so 40 percent shows as 40 of 100.
			work.totalSize = 100l;
			work.doneCount = 0;
			work.totalCount = 0;
			work.percent = 0;
			updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);

			int fd = 0;
			// With base /sdcard/a and entries /sdcard/a/x.txt and /sdcard/a/d, basepath becomes
			// "x.txt|d". Entries outside base are left out.
			String base = new File(work.entries.get(0)).getParentFile().getAbsolutePath();
			String basepath = "";
			for (int i = 0; i < work.entries.size(); i++) {
				if (work.entries.get(i).indexOf(base + "/") == 0) {
					basepath += (basepath.length() > 0 ? "|" : "") + work.entries.get(i).substring(base.length() + 1);
				}
			}

			try {
				ZipNative.clearListener();
				ZipNative.load();
				ZipNative.listeners.add(new ZipNativeListener() {
					@Override
					public void onProgressUpdate(int percent) {
						work.doneSize = percent;
						updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						if (isCancelRequested()) {
							ZipNative.CancelWrapper();
						}
					}

					@Override
					public void onFileStart(String path, int type) {
						if (path != null && path.length() != 0) {
							work.currentFile = path;
							work.doneCount++;
							updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							if (isCancelRequested()) {
								ZipNative.CancelWrapper();
							}
						}
					}
				});

				// A null work.password defaults to UTF-8 before it is passed to EncryptWrapper
				// after work.encoding.
				if (null == work.password) {
					work.password = "UTF-8";
				}

				//5.0에서 원하는 파일에 쓰기가 안되어서 Fd 를 따자
				if (!org.test.flashtest.util.lollipop.LollipopFileUtils.isFileWritable(work.sourceFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						&& SdCardPermissionHelper.hasAccessToPath(ZipWorker.this.context, work.sourceFile.getParentFile().getAbsolutePath())) {
					if (!LollipopFileUtils.hasTreePermission(ZipWorker.this.context, work.sourceFile)) {
						SdCardPermissionHelper.launchPermissionRequest(ZipWorker.this.context, work.sourceFile);
						throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
					}
					// detachFd hands the raw descriptor to the native side, which then owns it. fd
					// stays 0 when the target is writable directly.
					android.support.v4.provider.DocumentFile df = LollipopFileUtils.getDocumentFile(ZipWorker.this.context, work.sourceFile, false, false, LollipopFileUtils.DocumentOperation.CREATE_FILE);
					ParcelFileDescriptor dpfd = ZipWorker.this.context.getContentResolver().openFileDescriptor(df.getUri(), "rw");
					fd = dpfd.detachFd();
				}

				// OpenZipFileWrapper must return 1 before EncryptWrapper runs. Any other result,
				// or EncryptWrapper returning false, becomes an IOException with the generic
				// archive error.
				int res = ZipNative.OpenZipFileWrapper(work.sourceFile.getAbsolutePath(), work.bufferSize, fd);
				if (res == 1) {
					boolean ok = ZipNative.EncryptWrapper(work.sourceFile.getAbsolutePath(), basepath, base, work.encoding, work.password);
					ErrorLogger.debug(logTag, "result=" + ok);
					if (!ok) {
						throw new IOException(context.getString(R.string.error_archive_zip_file));
					}
				} else {
					throw new IOException(context.getString(R.string.error_archive_zip_file));
				}

				work.totalSize = work.doneSize = 100l;
				work.doneCount = work.totalCount;
				updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);

			} catch (Exception e) {
				ErrorLogger.logException(e);
				work.note = archiveErrorMessage(e);
			} finally {
				// Removes the listener, cancels the native task and closes it on every path,
				// ignoring errors, so no native state is left for the next job.
				try {
					ZipNative.clearListener();
					ZipNative.CancelWrapper();
					ZipNative.CloseWrapper();
				} catch (Exception e) {

				}
			}
			if (work.note.length() > 0) {
				throw new RuntimeException(work.note);
			}
		}

		/**
		 * Builds the archive with zip4j, which also handles passwords and split output. The method
		 * returns quietly on cancel or when the first entry has no parent, and rethrows any stored
		 * note as an Exception.
		 */
		private void archiveWithZip4j() throws Exception {
			work.note = "";
			try {
				if (this.isCancelRequested())
					return;

				String base = null;
				File bfile = new File(work.entries.get(0)).getParentFile();
				if (bfile == null)
					return;

				base = bfile.getAbsolutePath();

				ZipFile zipper = null;
				// Every callback checks for a cancel first and passes it to zip4j through
				// cancelAllTasks instead of updating progress.
				listener = new ProgressMonitor() {
					@Override
					public void setPercentDone(int percentDone) {
						super.setPercentDone(percentDone);
						ErrorLogger.debug(logTag, "percent=" + getPercentDone());
					}

					@Override
					public void updateWorkCompleted(long bytesDone) {
						if (isCancelRequested()) {
							// A cancel seen in any callback is passed back through isCancelAllTasks().
							cancelAllTasks();
						} else {
							work.doneSize += bytesDone;
							updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						}
					}

					@Override
					public void setFileName(String currentfile) {
						if (isCancelRequested()) {
							cancelAllTasks();
						} else {
							work.doneSize = 0l;
							work.doneCount++;
							work.currentFile = currentfile;
							work.totalSize = new File(currentfile).length();
							updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						}
					}

					public void b(String msg) {
						if (isCancelRequested()) {
							cancelAllTasks();
						} else {
							work.totalSize = work.doneSize = 100;
							updateProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						}
					}

					// The message stored here survives the catch below, which fills the note only
					// when it is empty.
					@Override
					public void endProgressMonitorError(Throwable exception) throws ZipException {
						super.endProgressMonitorError(exception);
						ErrorLogger.debug(logTag, "happened to error");
						if (exception != null && exception.getMessage() != null && exception.getMessage().length() > 0) {
							work.note = exception.getMessage();
						} else {
							work.note = context.getString(R.string.error_archive_zip_file);
						}
					}

					@Override
					public void cancelAllTasks() {
						super.cancelAllTasks();
						ErrorLogger.debug(logTag, "cancelled by user");
					}

					@Override
					public void endProgressMonitorSuccess() throws ZipException {
						super.endProgressMonitorSuccess();
						ErrorLogger.debug(logTag, "completed success");
					}
				};

				zipper = new ZipFile(work.sourceFile);
				// zip4j reports to the ZipFile's own monitor, which is this listener
				java.lang.reflect.Field monitor = ZipFile.class.getDeclaredField("progressMonitor");
				monitor.setAccessible(true);
				monitor.set(zipper, listener);
				if (!TextUtils.isEmpty(work.password)) {
					zipper.setFileNameCharset(work.password);
				}

				ArrayList<File> files = new ArrayList<File>();
				for (int i = 0; i < work.entries.size(); i++) {
					collectFiles(files, new File(work.entries.get(i)));
				}

				// Paths are stored relative to the default folder path base. A bufferSize of -1
				// gives level 5, and any other non-zero value is used as the level.
				ZipParameters mZipParameters = new ZipParameters();
				mZipParameters.setReadHiddenFiles(true);
				mZipParameters.setDefaultFolderPath(base);

				// 0: 무압축 저장, 8: deflate
				if (work.bufferSize == 0) {
					mZipParameters.setCompressionMethod(0);
				} else {
					mZipParameters.setCompressionMethod(8);
					if (work.bufferSize == -1) {
						mZipParameters.setCompressionLevel(5);
					} else {
						mZipParameters.setCompressionLevel(work.bufferSize);
					}
				}

				// work.encoding serves as the archive password here, and encryption is turned on
				// only when it is non-empty.
				if (work.encoding != null && work.encoding.length() > 0) {
					mZipParameters.setEncryptFiles(true);
					mZipParameters.setEncryptionMethod(0);
					mZipParameters.setPassword(work.encoding);
				}

				if (this.isCancelRequested())
					return;

				// A positive work.limit produces a split archive with that split size; otherwise
				// -1 is passed and splitting is off.
				zipper.createZipFile(files, mZipParameters, work.limit > 0 ? true : false, work.limit > 0 ? work.limit : -1);
			} catch (ZipException e) {
				// Only ZipException is handled here; other exceptions propagate to archive's
				// catch.
				ErrorLogger.logException(e);
				if (TextUtils.isEmpty(work.note)) {
					work.note = archiveErrorMessage(e);
				}
			}
			// A note set by the catch or by endProgressMonitorError is rethrown, so archive
			// records the failure.
			if (work.note.length() > 0) {
				throw new Exception(work.note);
			}
		}

		// 읽을 수 있는 파일과 하위 디렉토리를 너비 우선으로 목록에 모은다
		private void collectFiles(ArrayList<File> files, File f) {
			// An unreadable root is dropped. A readable root is added even when it is a plain
			// file.
			if (!f.canRead())
				return;
			files.add(f);
			if (f.isDirectory()) {
				// Each directory is added before its children. Children that are neither file nor
				// directory are skipped, and a cancel returns with the partial list.
				Queue<File> q = new LinkedList<File>();
				q.add(f);
				while (!q.isEmpty()) {
					if (this.isCancelRequested())
						return;

					File tmp = q.poll();
					if (tmp == null)
						continue;

					File[] tfiles = tmp.listFiles();
					if (tfiles == null)
						continue;
					for (File child : tfiles) {
						if (this.isCancelRequested())
							return;

						if (!child.canRead())
							continue;

						if (child.isDirectory()) {
							files.add(child);
							q.add(child);
						} else if (child.isFile()) {
							files.add(child);
						}
					}
				}
			}
		}

	}
}
