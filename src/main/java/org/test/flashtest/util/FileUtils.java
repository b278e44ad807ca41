/*
 * Creates, renames, moves, copies and deletes files and folders, opens output streams and checks
 * whether a folder can be written to. Each operation first tries the plain java.io.File call. If
 * that fails, it falls back by path and SDK level: OTG helpers for OTG paths, document-tree access
 * through SdCardPermissionHelper on Lollipop and later, and DocumentFileWriter on KitKat. Failures
 * are logged through ErrorLogger and reported as false, except where a method declares an
 * exception. The copy loops stop early when a shared AtomicBoolean is set, and moveOrCopyFile
 * builds on createDirectory and deleteFile.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;
import org.test.flashtest.util.otg.OtgFileUtils;

import trashcan.model.TrashEntry;
import trashcan.model.TrashEntry2;

public class FileUtils {

	/**
	 * 디렉토리를 생성한다.
	 */
	public static boolean createDirectory(Context context, File path, String name) {
		// A null path or an invalid name gives false. A folder that already exists counts as
		// success.
		boolean rtn = false;
		if (FileIntentHelper.isValidFileName(name) && path != null) {
			File file = new File(path + File.separator + name);
			if (!file.exists()) {
				try {
					// mkdirs also creates missing parent folders, and success returns at once
					// without trying any fallback.
					if (file.mkdirs()) {
						rtn = true;
						return rtn;
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
				// try (fallback) KitKat Second Path
				if (org.test.flashtest.util.otg.OtgFileUtils.isOtgPath(path.getAbsolutePath())) {
					rtn = org.test.flashtest.util.otg.OtgFileHelper.createEntry(context, path, name);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (SdCardPermissionHelper.hasAccessToPath(context, path.getAbsolutePath())) {
							rtn = SdCardPermissionHelper.checkAccess(context, path, name);
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						DocumentFileWriter writer = new DocumentFileWriter(context.getContentResolver(), file);
						try {
							if (writer.createDirectory()) {
								rtn = true;
								return rtn;
							}
						} catch (Exception e1) {
							ErrorLogger.logError(e1);
						} finally {
							// This finally block also runs after the early return, but rtn is true
							// then, so the toast is skipped. The toast appears only on the main
							// thread; other threads see only the false result.
							if (!rtn && SdCardPermissionHelper.hasAccessToPath(context, path.getAbsolutePath())) {
								if (Looper.getMainLooper() == Looper.myLooper()) {
									try {
										ToastUtil.showToastWithDuration(context, context.getString(R.string.kitkat_file_write_permission_error), Toast.LENGTH_SHORT);
									} catch (Exception e2) {
										ErrorLogger.logError(e2);
									}
								}
							}
						}
					}
				}
			} else {
				rtn = true;
			}
		}
		return rtn;
	}

	/**
	 * 경로가 없으면 생성하고, 지정된 경로에 write 권한이 없다면 예외를 던진다.
	 */
	public static boolean ensureWritableDirectory(String path) throws Exception {
		// Never returns false: the result is either true or an exception naming the path.
		boolean rtn = false;
		File dstDir = new File(path);
		if (!dstDir.exists()) {
			boolean val = dstDir.mkdirs();
			if (!val) {
				throw new Exception("cannot create directory: " + dstDir.getPath());
			}
		}
		if (dstDir.canWrite()) {
			rtn = true;
		} else {
			throw new Exception("missing permission to write to " + dstDir.getPath());
		}
		return rtn;
	}

	/**
	 * 지정된 위치에 파일을 생성한다.
	 */
	public static boolean createFile(Context context, File path, String name) {
		// createNewFile returns false for a file that already exists, so an existing file falls
		// through to the fallbacks. Unlike createDirectory, that case is not counted as success.
		boolean rtn = false;
		if (FileIntentHelper.isValidFileName(name)) {
			File file = new File(path + File.separator + name);
			try {
				if (file.createNewFile()) {
					rtn = true;
					return rtn;
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			// try (fallback) KitKat Second Path
			if (org.test.flashtest.util.otg.OtgFileUtils.isOtgPath(path.getAbsolutePath())) {
				rtn = org.test.flashtest.util.otg.OtgFileHelper.createFileEntry(context, path, name);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// The !file.exists() guard makes an existing file end as false on Lollipop+.
					if (SdCardPermissionHelper.hasAccessToPath(context, path.getAbsolutePath()) && !file.exists()) {
						try {
							// Opening and then closing a tree output stream is what creates the
							// empty file; a null stream leaves rtn false.
							OutputStream out = SdCardPermissionHelper.openOutputStream(context, path, name);
							if (out != null) {
								out.close();
								rtn = true;
							}
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					DocumentFileWriter writer = new DocumentFileWriter(context.getContentResolver(), file);
					try {
						if (writer.createFile()) {
							rtn = true;
							return rtn;
						}
					} catch (IOException e) {
						ErrorLogger.logError(e);
					} finally {
						if (!rtn && SdCardPermissionHelper.hasAccessToPath(context, path.getAbsolutePath())) {
							if (Looper.getMainLooper() == Looper.myLooper()) {
								try {
									ToastUtil.showToastWithDuration(context, context.getString(R.string.kitkat_file_write_permission_error), Toast.LENGTH_SHORT);
								} catch (Exception e1) {
									ErrorLogger.logError(e1);
								}
							}
						}
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * 파일의 이름을 변경한다.
	 */
	public static boolean renameFile(Context context, File file, String value) {
		// Passes scan=false, so the media store is not updated.
		return renameFileAndScan(context, file, value, false);
	}

	/**
	 * 파일의 이름을 변경한다.
	 */
	public static boolean renameFileAndScan(Context context, final File file, String value, boolean scan) {
		boolean rtn = false;
		if (FileIntentHelper.isValidFileName(value)) {
			// value is a bare name, and the target stays in the same parent folder.
			final File newFile = new File(file.getParent() + File.separator + value);
			// Handles a change of letter case only, e.g. "a.jpg" to "A.jpg". The rename goes
			// through an intermediate name, a.jpg to A.jpg_TMP_ to A.jpg, because a direct
			// renameTo can treat the case-variant target as already existing.
			if (file.getAbsolutePath().equalsIgnoreCase(newFile.getAbsolutePath())) {
				// containsExactName compares case-sensitively, so a separate entry that already
				// has the exact new spelling blocks the rename. When the name is unchanged, this
				// check is skipped.
				if (!file.getName().equals(newFile.getName()) && containsExactName(file.getParentFile(), newFile.getName())) {
					return rtn;
				}
				File tmpFile = new File(file.getParent(), newFile.getName() + "_TMP_");
				boolean val = file.renameTo(tmpFile);
				if (val) {
					val = tmpFile.renameTo(newFile);
					if (val) {
						rtn = true;
						if (scan) {
							// The media store update runs on the app's background executor, with
							// both the old and the new file.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								Runnable task = new Runnable() {
									@Override
									public void run() {
										MediaStoreUpdater.updateMediaStore(ImageViewerApp.instance, file, newFile);
									}
								};
								ImageViewerApp.getBackgroundTasks().execute(task);
							}
						}
						return rtn;
					}
				}
			} else {
				// 이미 존재하면 renameTo()안된다.
				if (newFile.exists()) {
					return rtn;
				}
				boolean val = file.renameTo(newFile);
				if (val) {
					rtn = true;
					if (scan) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Runnable task = new Runnable() {
								@Override
								public void run() {
									MediaStoreUpdater.updateMediaStore(ImageViewerApp.instance, file, newFile);
								}
							};
							ImageViewerApp.getBackgroundTasks().execute(task);
						}
					}
					return rtn;
				}
			}
			// try (fallback) KitKat Second Path
			if (OtgFileUtils.isOtgPath(file.getAbsolutePath())) {
				// The OTG rename is attempted only when requestSafIfNeeded returns false.
				if (!OtgFileUtils.requestSafIfNeeded(context, file.getAbsolutePath())) {
					rtn = OtgFileUtils.renameFile(context, file.getParentFile(), file.getName(), value);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
						// Uses the same two-step rename through the document tree for case-only
						// changes; the second step runs only if the first succeeded.
						if (file.getAbsolutePath().equalsIgnoreCase(newFile.getAbsolutePath())) {
							File tmpFile = new File(file.getParent(), newFile.getName() + "_TMP_");
							rtn = SdCardPermissionHelper.renameIfPermitted(context, file.getParentFile(), file.getName(), tmpFile.getName());
							if (rtn) {
								rtn = SdCardPermissionHelper.renameIfPermitted(context, tmpFile.getParentFile(), tmpFile.getName(), value);
							}
						} else {
							rtn = SdCardPermissionHelper.renameIfPermitted(context, file.getParentFile(), file.getName(), value);
						}
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// KitKat has no rename fallback. The result stays false, and a toast is shown
					// only when access to the parent is reported and the call is on the main
					// thread.
					if (SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
						if (Looper.getMainLooper() == Looper.myLooper()) {
							try {
								ToastUtil.showToastWithDuration(context, context.getString(R.string.kitkat_file_write_permission_error), Toast.LENGTH_SHORT);
							} catch (Exception e1) {
								ErrorLogger.logError(e1);
							}
						}
					}
				}
			}
		}
		return rtn;
	}

	public static boolean moveFile(Context context, File src, File dst, boolean throwEx) throws IOException {
		boolean ret = false;
		File srcDir = src.getParentFile();
		File dstDir = dst.getParentFile();
		if (srcDir != null && dstDir != null && !FileUtils2.isSamePath(srcDir, dstDir)) {
		} else {
			// Reached when both parent folders are the same or either is null, so the move becomes
			// a rename with a media scan. With throwEx set, a failure becomes an IOException
			// carrying the permission message.
			ret = renameFileAndScan(context, src, dst.getName(), true);
			if (!ret && throwEx) {
				throw new IOException(context.getString(R.string.kitkat_file_write_permission_error));
			}
		}
		return ret;
	}

	public static boolean deleteFile(Context context, File file) {
		// Splits the file into its parent and name for deleteNamedFile.
		return deleteNamedFile(context, file.getParentFile(), file.getName());
	}

	/**
	 * 파일을 삭제한다.
	 */
	public static boolean deleteNamedFile(Context context, File path, String name) {
		boolean rtn = false;
		if (FileIntentHelper.isValidFileName(name)) {
			File file = new File(path + File.separator + name);
			try {
				if (file.delete()) {
					rtn = true;
					return rtn;
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			// On Lollipop+, the result of checkWritable becomes the delete result. Below KitKat
			// there is no fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (SdCardPermissionHelper.hasAccessToPath(context, path.getAbsolutePath())) {
					try {
						rtn = SdCardPermissionHelper.checkWritable(context, path, name);
					} catch (Exception e) {
						ErrorLogger.logError(e);
					}
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The KitKat fallback shows no toast here, unlike the create methods.
				DocumentFileWriter writer = new DocumentFileWriter(context.getContentResolver(), file);
				if (writer.deleteFile()) {
					rtn = true;
				}
			}
		}
		return rtn;
	}

	/**
	 * 파일이나 디렉토리를 이동한다.
	 */
	public static boolean moveOrCopyFile(Context context, File src, File dst, AtomicBoolean cancel) throws IOException {
		boolean ret = false;
		// An invalid destination name or a destination equal to the source gives false before
		// anything is touched.
		if (!FileIntentHelper.isValidFileName(dst.getName())) {
			return ret;
		}
		if (FileUtils2.isSamePath(src, dst)) {
			return ret;
		}
		// An existing destination is deleted first only when both parent folders are writable
		// through plain File.
		if (src.getParentFile().canWrite() && dst.getParentFile().canWrite()) {
			if (dst.exists()) {
				// 미리 지운다.
				dst.delete();
			}
		}
		// A destination that is still present afterwards makes the call return false, either here
		// or at the exists check below.
		if (dst.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (SdCardPermissionHelper.hasAccessToPath(context, dst.getParentFile().getAbsolutePath())) {
				if (!SdCardPermissionHelper.checkWritable(context, dst.getParentFile(), dst.getName())) {
					return ret;
				}
			}
		}
		// Holds the number of entries in a newly created destination folder. A nonzero count keeps
		// the source from being deleted.
		int cnt = 0;
		if (!dst.exists()) {
			// Tries a rename first. On success, nothing is copied or deleted and the result is
			// true.
			boolean val = src.renameTo(dst);
			if (val) {
				ret = true;
				return ret;
			} else {
				// For a folder, only the destination folder itself is created; no children are
				// copied here.
				if (src.isDirectory()) {
					val = FileUtils.createDirectory(context, dst.getParentFile(), dst.getName());
					if (val && !cancel.get()) {
						if (!FileUtils2.isSamePath(src, dst)) {
							try {
								String[] names = dst.list();
								// If list() returns null, the resulting exception is logged and
								// cnt stays 0.
								cnt = names.length;
							} catch (Exception e) {
								ErrorLogger.logError(e);
							}
						} else {
							return ret;
						}
					} else {
						return ret;
					}
				} else {
					boolean success = true;
					InputStream in = null;
					OutputStream out = null;
					try {
						in = new FileInputStream(src);
						out = new FileOutputStream(dst);
					} catch (Exception e) {
						ErrorLogger.logError(e);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if (in != null && SdCardPermissionHelper.hasAccessToPath(context, dst.getParentFile().getAbsolutePath())) {
								out = openTreeOutput(context, dst, in);
							}
						}
					}
					if (out == null) {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
								ErrorLogger.logError(e);
							}
						}
						return ret;
					}
					// Copies in 8 KB chunks. Cancel is checked after each read and before its
					// write, so a cancelled copy leaves a partial destination.
					byte[] buf = new byte[8192];
					int bytesRead;
					try {
						while ((bytesRead = in.read(buf)) != -1) {
							// check cancel
							if (cancel.get()) {
								break;
							}
							out.write(buf, 0, bytesRead);
						}
					} finally {
						try {
							if (in != null) {
								in.close();
							}
							if (out != null) {
								out.close();
							}
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}
					// check size
					if (FileUtils2.isSamePath(src, dst) || src.length() != dst.length()) {
						success = false;
					}
					if (success) {
						cnt = 0;
					} else {
						return ret;
					}
				}
			}
		} else {
			return ret;
		}
		// The source is deleted only when the copy was not cancelled and cnt is 0. Trash entries
		// delete their underlying file (getSourceFile or getFile) instead of the entry object.
		if (!cancel.get()) {
			if (cnt == 0) {
				// move
				if (src instanceof TrashEntry || src instanceof TrashEntry2) {
					// delete
					if (src instanceof TrashEntry) {
						deleteFile(context, ((TrashEntry) src).getSourceFile());
					} else if (src instanceof TrashEntry2) {
						deleteFile(context, ((TrashEntry2) src).getFile());
					}
				} else {
					deleteFile(context, src);
				}
			}
			// The result is true whenever the copy was not cancelled, even when a nonzero cnt kept
			// the source.
			ret = true;
		}
		return ret;
	}

	/**
	 * Works like moveOrCopyFile but never tries a rename and never deletes the source. ret starts
	 * true, but every branch below sets it.
	 */
	public static boolean copyFile(Context context, File src, File dst, AtomicBoolean cancel) throws IOException {
		boolean ret = true;
		if (!FileIntentHelper.isValidFileName(dst.getName())) {
			return false;
		}
		if (FileUtils2.isSamePath(src, dst)) {
			return false;
		}

		if (src.getParentFile().canWrite() && dst.getParentFile().canWrite()) {
			if (dst.exists()) {
				// 미리 지운다.
				dst.delete();
			}
		}
		if (dst.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (SdCardPermissionHelper.hasAccessToPath(context, dst.getParentFile().getAbsolutePath())) {
				if (!SdCardPermissionHelper.checkWritable(context, dst.getParentFile(), dst.getName())) {
					return false;
				}
			}
		}
		// 대상이 없으면
		if (!dst.exists()) {
			if (src.isDirectory()) {
				{
					// A folder copy only creates the destination folder itself. It succeeds when
					// the folder was made and the copy was not cancelled.
					ret = FileUtils.createDirectory(context, dst.getParentFile(), dst.getName());
					if (ret && !cancel.get()) {
						if (FileUtils2.isSamePath(src, dst)) {
							ret = false;
						}
					} else {
						ret = false;
					}
				}
			} else {
				boolean success = true;
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(src);
					out = new FileOutputStream(dst);
				} catch (Exception e) {
					ErrorLogger.logError(e);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (in != null && SdCardPermissionHelper.hasAccessToPath(context, dst.getParentFile().getAbsolutePath())) {
							out = openTreeOutput(context, dst, in);
						}
					}
				}
				if (out == null) {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}
					return false;
				}
				byte[] buf = new byte[8192];
				int bytesRead;
				try {
					while ((bytesRead = in.read(buf)) != -1) {
						// check cancel
						if (cancel.get()) {
							break;
						}
						out.write(buf, 0, bytesRead);
					}
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (Exception e) {
						ErrorLogger.logError(e);
					}
				}
				// check size
				if (FileUtils2.isSamePath(src, dst) || src.length() != dst.length()) {
					success = false;
				}
				if (success) {
					ret = true;
				} else {
					ret = false;
				}
			}
		} else {
			// A destination that still exists after the optional pre-delete gives false.
			ret = false;
		}
		return ret;
	}

	/**
	 * 지정된 디렉토리를 삭제한다.
	 */
	public static boolean deleteRecursively(File root) {
		// Walks the tree breadth-first, deleting files along the way and collecting folders in the
		// order found. The folders are then deleted in reverse, so children go before parents:
		// root, a, a/b are deleted as b, a, root. The first failed delete returns false at once. A
		// missing root gives true.
		boolean rtn = true;
		File file = root;
		if (file.exists()) {
			if (file.isDirectory()) {
				List<File> dirs = new ArrayList<File>();
				Queue<File> queue = new LinkedList<File>();
				queue.add(file);
				dirs.add(file);
				while (!queue.isEmpty()) {
					File dir = queue.poll();
					if (dir != null) {
						// An unreadable folder returns null and is skipped; its own delete later
						// fails if it is not empty.
						File[] files = dir.listFiles();
						if (files != null) {
							for (File f : files) {
								if (f.isDirectory()) {
									queue.add(f);
									dirs.add(f);
								} else if (f.isFile()) {
									rtn = f.delete();
									if (!rtn) {
										return rtn;
									}
								}
							}
						}
					}
				}
				for (int i = dirs.size() - 1; i >= 0; i--) {
					// The exists check lets folders that were already removed pass without
					// failing.
					if (dirs.get(i).exists()) {
						rtn = dirs.get(i).delete();
						if (!rtn) {
							return rtn;
						}
					}
				}
			} else {
				rtn = file.delete();
			}
		}
		return rtn;
	}

	/**
	 * 지정한 파일에 output stream으로 쓸수 있게 openning한다.
	 */
	public static OutputStream openOutputStream(Context context, File file) throws FileNotFoundException {
		// Passes a null flag, so the caller cannot tell which route opened the stream.
		return openOutputStream(context, file, null);
	}

	/**
	 * 지정한 파일에 output stream으로 쓸수 있게 openning한다.
	 */
	public static OutputStream openOutputStream(Context context, File file, AtomicBoolean cancel) throws FileNotFoundException {
		try {
			FileOutputStream fout = new FileOutputStream(file);
			return fout;
		} catch (Exception e) {
			ErrorLogger.logError(e);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
					try {
						OutputStream out = SdCardPermissionHelper.openOutputStream(context, file.getParentFile(), file.getName());
						// The flag is set to true only when the document-tree stream was obtained.
						// If the tree open returns null, null is returned without an exception.
						if (out != null && cancel != null) {
							cancel.set(true);
						}
						return out;
					} catch (Exception e1) {
						ErrorLogger.logError(e1);
					}
				}
			}
			// Rethrows the original open failure when no fallback produced a stream or threw its
			// own exception.
			throw e;
		}
	}

	/**
	 * 대상 폴더에 write 권한이 있는지 확인한다.
	 */
	public static boolean canWriteToDirectory(Context context, File dir) throws Exception {
		if (dir.isDirectory() && dir.exists()) {
			// Probes write access by creating and deleting a dummy file whose name includes the
			// current time. A non-folder or missing folder gives false.
			File dummyFile = new File(dir, "__dummy_" + System.currentTimeMillis() + ".dat");
			try {
				FileOutputStream fout = new FileOutputStream(dummyFile);
				fout.close();
				dummyFile.delete();
				return true;
			} catch (Exception e) {
				ErrorLogger.logError(e);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (SdCardPermissionHelper.hasAccessToPath(ImageViewerApp.instance, dir.getAbsolutePath())) {
						// Without tree permission, it starts the permission request and throws.
						// With permission, the folder is reported as writable even though the
						// probe failed.
						if (!LollipopFileUtils.hasTreePermission(ImageViewerApp.instance, dummyFile)) {
							SdCardPermissionHelper.launchPermissionRequest(context, dir);
							throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Opens dst through the granted document tree after the plain open failed. in is closed when
	 * this open fails too, as the caller then leaves without reaching its own close.
	 */
	private static OutputStream openTreeOutput(Context context, File dst, InputStream in) throws IOException {
		OutputStream out = null;
		try {
			// If the tree open throws, the finally block still closes in, and the exception then
			// passes out of the copy methods, which declare IOException.
			out = SdCardPermissionHelper.openOutputStream(context, dst.getParentFile(), dst.getName());
		} finally {
			if (out == null) {
				try {
					in.close();
				} catch (Exception e1) {
					ErrorLogger.logError(e1);
				}
			}
		}
		return out;
	}

	private static boolean containsExactName(File dir, String name) {
		// Returns true only for a case-sensitive exact match. A null folder or a failed listing
		// gives false.
		String[] names = dir != null ? dir.list() : null;
		if (names != null) {
			for (String n : names) {
				if (n.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
