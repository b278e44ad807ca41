/*
 * Serves HTTP requests on a worker pool, where each request becomes a FileTask. The task stores
 * uploaded files into a directory named by the request, streams a file from the web root, or hands
 * the request to FileListing. Uploads arrive whole or as numbered chunks. Chunked uploads append
 * each chunk to the same file and keep running byte counts per file name in a table shared by all
 * tasks; chunk 0 and the last chunk clear that table. Both upload paths post start, progress and
 * end events on the event bus, and output falls back to a storage-access helper when a plain
 * FileOutputStream cannot be opened.
 */
package org.jalvovia.fileserver;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jalvovia.charset.LocaleCharsets;
import org.jalvovia.fileserver.servlet.DownloadFileServlet;
import org.jalvovia.fileserver.servlet.FileListServlet;
import org.jalvovia.fileserver.servlet.FileUploadServlet;
import org.jalvovia.fileserver.servlet.ServletEntry;
import org.jalvovia.server.http.MultipartForm;
import org.jalvovia.server.http.RequestTarget;
import org.jalvovia.server.http.ServerRequest;
import org.jalvovia.server.http.ServerResponse;
import org.jalvovia.server.http.UploadItem;
import org.jalvovia.server.http.handler.RequestHandler;
import org.jalvovia.server.util.concurrent.WorkerPool;
import org.jalvovia.ui.HttpServerActivity;
import org.jalvovia.ui.HttpServerService;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.MimeTypeUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class FileHandler implements RequestHandler {

	/**
	 * Name-to-class table for the three servlets, filled once when the class loads.
	 */
	protected static ServletEntry[] servlets;
	static {
		servlets = new ServletEntry[] { 
				new ServletEntry("FileListServlet", FileListServlet.class),
				new ServletEntry("DownloadFileServlet", DownloadFileServlet.class),
				new ServletEntry("FileUploadServlet", FileUploadServlet.class),
				};
	}

	/**
	 * Static, so the pool passed to the most recent constructor call serves every FileHandler
	 * instance.
	 */
	static WorkerPool executor;

	static Vector<File> pendingFiles = new Vector<File>();

	public FileHandler(WorkerPool executor) {
		FileHandler.executor = executor;
	}

	@Override
	public void handle(ServerRequest request, ServerResponse response) {
		FileTask fileTask = new FileTask(request, response);
		executor.execute(fileTask);
	}

	/**
	 * Handles one request. The three flags belong to this task only and record whether output goes
	 * through the storage-access helper and whether write permission was already checked.
	 */
	public static class FileTask implements Runnable {
		private boolean useSafStream = false;
		private boolean needsPermission = false;
		private boolean permissionChecked = false;
		private final ServerResponse response;
		private final ServerRequest request;
		private String requestPath;
		/**
		 * Running bytes written per upload file name. It is static so that consecutive chunk
		 * requests, each handled by a separate task, add to the same total; e.g. chunks of 1000
		 * and 800 bytes leave 1800 under that name.
		 */
		private static Hashtable<String, Long> bytesWritten = new Hashtable<String, Long>();

		public FileTask(ServerRequest _request, ServerResponse _response) {
			response = _response;
			request = _request;
		}

		@Override
		public void run() {
			try {
				RequestTarget requestLine = request.getTarget();
				String path = requestLine.getPath();
				String query = requestLine.getFileName();
				// The name from getFileName, when present, is appended to the path; e.g.
				// "/plupload/" plus "fileupload.do" gives "/plupload/fileupload.do".
				requestPath = path + (query!=null? query:"");
				// Only /plupload paths are served by this task; anything else goes to the
				// directory listing.
				if (requestPath.startsWith("/plupload")) {
					// The upload endpoint; any other name under /plupload is served as a static
					// file from the web root.
					if ("fileupload.do".equals(query)) {
						if ("POST".equalsIgnoreCase(request.getMethod())) {
							String dir = request.getParameter("dir");
							// Uploads are stored only when a non-empty dir parameter names an
							// existing directory.
							if (StringUtils.isNotEmpty(dir)) {
								File file = new File(dir);
								if (file.exists() && file.isDirectory()) {
									// parse params
									int chunkNum = 0;
									long chunkSize = 0;
									int chunks = 0;
									long totalFileSize = 0;
									boolean isMultipart = false;
									// A missing or non-numeric parameter leaves its default of 0,
									// because the helpers catch the parse error. chunkSize is the
									// request's Content-Length, which writeChunk uses as its bound
									// on bytes copied.
									try {
										chunkNum = getIntParam(request, "chunk", 0);
										chunkSize = request.getContentLength();
										chunks = getIntParam(request, "chunks", 0);
										totalFileSize = getLongParam(request, "filesize", 0);
										// When chunks is 0 or 1, each item is saved as a whole
										// file rather than appended.
										isMultipart = chunks>1;
									} catch (Exception e) {
										ErrorLogger.log(e);
									}
									
									MultipartForm params = request.getMultipartForm();
									List<UploadItem> files = params.getUploadItems();
									// All items share one target name, taken from the form field
									// "name" or else "filename"; saveEntry instead uses each
									// item's own file name.
									String fileName = params.get("name");
									if (TextUtils.isEmpty(fileName)) {
										fileName = params.get("filename");
									}
									for (UploadItem fileItem : files) {
										// Stops between items once the server service is no longer
										// running, so the remaining items are not saved.
										if (!HttpServerService.isRunning()) {
											return;
										}
										if (fileItem.isFile()) {
											if (isMultipart) {
												// Chunk 0 starts a new upload, so totals left from
												// any earlier upload are dropped.
												if (chunkNum==0) {
													bytesWritten.clear();
												}
												long beforeBytesWritten = 0;
												if (bytesWritten.containsKey(fileName)) {
													try {
														beforeBytesWritten = bytesWritten.get(fileName);
													} catch (Exception e) {
														ErrorLogger.log(e);
													}
												}
												
												// beforeBytesWritten only feeds the progress
												// percentage; the file position comes from opening
												// in append mode for chunks after 0.
												long written = writeChunk(fileItem, file, fileName, chunkNum, chunkSize, chunks, totalFileSize, beforeBytesWritten);
												// writeChunk returns -1 on failure and 0 when
												// nothing is copied; neither changes the running
												// total.
												if (written>0) {
													bytesWritten.put(fileName, beforeBytesWritten + written);
												}
												// The last chunk, index chunks-1, ends the upload
												// and empties the table; e.g. with 3 chunks, chunk 2
												// clears it.
												if (chunkNum + 1 >= chunks) {
													bytesWritten.clear();
												}
											} else {
												saveEntry(fileItem, file);
											}
										}
									}
									
									file = new File("");
									sendFile(request, response, file);
									return;
								}
							}
						}
					} else {
						File file = new File(StoragePaths.webRootDir, requestPath);
						File webRoot = new File(String.valueOf(StoragePaths.webRootDir));
						// Both paths are compared in canonical form, so ".." segments or links
						// that resolve outside webRoot get a 404.
						if (!isInsideDir(webRoot, file)) {
							response.setStatus(404);
							response.setReason("Not Found");
							response.complete();
							return;
						}
						sendFile(request, response, file);
					}
				} else {
					FileListing fileExplorer = new FileListing();
					fileExplorer.handle(request, response);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * True when file is base itself or lies below it. The separator is added to the prefix so
		 * that a sibling such as "/www2" is not taken as inside "/www". Canonical resolution can
		 * throw IOException, which run logs.
		 */
		private boolean isInsideDir(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		}

		/**
		 * Returns defaultValue when the parameter is missing or not an integer, since
		 * Integer.parseInt throws on null or bad text and that exception is only logged.
		 */
		private int getIntParam(ServerRequest request, String name, int defaultValue) {
			int value = defaultValue;
			try {
				String str = request.getParameter(name);
				value = Integer.parseInt(str);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return value;
		}

		/**
		 * Same as getIntParam for long values, which lets a filesize above 2^31-1 be read.
		 */
		private long getLongParam(ServerRequest request, String name, long defaultValue) {
			long value = defaultValue;
			try {
				String str = request.getParameter(name);
				value = Long.parseLong(str);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return value;
		}

		/**
		 * Copies one uploaded item into dir in 64 KB reads and posts progress at most every 200 ms
		 * or on a short read. I/O errors are logged rather than thrown, and false is returned
		 * whenever the method completes.
		 */
		private boolean saveEntry(UploadItem fileItem, File dir) {
			String name = fileItem.getFileName();
			// Keeps only the text after the last separator, and only when something follows it; a
			// name that ends in a separator is kept whole.
			if (name.lastIndexOf(File.separator) != -1)
				if (name.length() > name.lastIndexOf(File.separator) + 1)
					name = name.substring(name.lastIndexOf(File.separator) + 1);

			ErrorLogger.debug(HttpServerActivity.TAG, "file upload start> " + name);

			File file = new File(dir, name);
			InputStream in = null;
			OutputStream out = null;

			try {
				long currid = 0;

				File inputFile = fileItem.getTempFile();

				org.test.flashtest.util.EventBusHelper.postEvent(new org.test.flashtest.util.EventBusHelper.BusEvent(org.test.flashtest.util.EventBusHelper.EventType.StartFileCopyInHttpServer, new String[] { file.getAbsolutePath(), "0" }));

				in = fileItem.getInputStream();
				out = openOutputStream(ImageViewerApp.instance, file, false);
				byte[] data = new byte[64 * 1024];
				int nRead = 0;
				long lastTime = 0;
				while ((nRead = in.read(data)) > 0) {
					try {
						// The 1 ms pause per block is also where a service shutdown is noticed;
						// stopping there leaves a partial file.
						Thread.sleep(1);
						if (!HttpServerService.isRunning())
							break;
					} catch (InterruptedException e1) {
						ErrorLogger.log(e1);
					}
					out.write(data, 0, nRead);
					out.flush();
					currid += nRead;

					if (inputFile != null && inputFile.exists()) {
						if ((System.currentTimeMillis() - lastTime) > 200 || nRead < data.length) {
							// Percent of the temp file's size; e.g. 3 MB copied of a 12 MB temp
							// file gives 25.
							int progress = (int) (((double) currid / (double) inputFile.length()) * 100d);
							org.test.flashtest.util.EventBusHelper.postEvent(new org.test.flashtest.util.EventBusHelper.BusEvent(org.test.flashtest.util.EventBusHelper.EventType.StartFileCopyInHttpServer, new String[] { file.getAbsolutePath(), String.valueOf(progress) }));
							lastTime = System.currentTimeMillis();
						}
					}
					ErrorLogger.debug(HttpServerActivity.TAG, "file moving secondary sdcard> " + currid + "byte");
				}

			} catch (IOException e) {
				ErrorLogger.debug(HttpServerActivity.TAG, "file upload error");
				ErrorLogger.log(e);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e2) {
				}
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e2) {
				}
				// Posted in finally, so listeners get the end event after errors too.
				org.test.flashtest.util.EventBusHelper.postEvent(new org.test.flashtest.util.EventBusHelper.BusEvent(org.test.flashtest.util.EventBusHelper.EventType.EndFileCopyInHttpServer));
			}

			ErrorLogger.debug(HttpServerActivity.TAG, "file upload completed");
			return false;
		}

		/**
		 * Writes one chunk: chunk 0 creates or truncates the file and posts the start event, while
		 * later chunks append. Copying stops at about limitLength bytes. Returns the count copied,
		 * or -1 on an I/O error.
		 */
		private long writeChunk(UploadItem fileItem, File dir, String name, int chunkNum, long limitLength, int chunks, long totalFileSize, long beforeBytesWritten) {
			long result = 0;
			if (name.lastIndexOf(File.separator) != -1)
				if (name.length() > name.lastIndexOf(File.separator) + 1)
					name = name.substring(name.lastIndexOf(File.separator) + 1);

			ErrorLogger.debug(HttpServerActivity.TAG, "file upload start> " + name);

			long lastTime = 0;
			File file = new File(dir, name);
			InputStream in = null;
			OutputStream out = null;
			try {
				long currid = 0;

				in = fileItem.getInputStream();
				if (chunkNum==0) {
					org.test.flashtest.util.EventBusHelper.postEvent(new org.test.flashtest.util.EventBusHelper.BusEvent(org.test.flashtest.util.EventBusHelper.EventType.StartFileCopyInHttpServer, new String[] { file.getAbsolutePath(), "0" }));
					out = openOutputStream(ImageViewerApp.instance, file, false);
				} else {
					out = openOutputStream(ImageViewerApp.instance, file, true);
				}

				byte[] data = new byte[64 * 1024];
				int bufferLength = data.length;

				// A body under 64 KB caps each read at its length; e.g. a limit of 1000 gives
				// 1000-byte reads.
				if (limitLength < bufferLength) {
					bufferLength = (int) limitLength;
				}

				int nRead = 0;

				while ((nRead = in.read(data, 0, bufferLength)) > 0 && limitLength > currid) {
					try {
						Thread.sleep(1);
						if (!HttpServerService.isRunning())
							break;
					} catch (InterruptedException e1) {
						ErrorLogger.log(e1);
					}
					out.write(data, 0, nRead);
					out.flush();
					currid += nRead;

					if ((System.currentTimeMillis() - lastTime) > 200 || nRead < data.length) {
						// Progress spans the whole upload: bytes from earlier chunks plus this
						// chunk, over the declared filesize; e.g. 4 MB before and 1 MB now of 10
						// MB gives 50.
						int progress = (int) (((double) (currid + beforeBytesWritten) / (double) totalFileSize) * 100d);
						org.test.flashtest.util.EventBusHelper.postEvent(new org.test.flashtest.util.EventBusHelper.BusEvent(org.test.flashtest.util.EventBusHelper.EventType.StartFileCopyInHttpServer, new String[] { file.getAbsolutePath(), String.valueOf(progress) }));
						lastTime = System.currentTimeMillis();
					}
					ErrorLogger.debug(HttpServerActivity.TAG, "file uploading> " + currid + "byte");

					// stop once the request's length has been consumed
					if (Math.min(data.length, (int) (limitLength - currid)) <= 0) {
						break;
					}
				}
				result = currid;
			} catch (IOException e) {
				ErrorLogger.debug(HttpServerActivity.TAG, "file upload error");
				ErrorLogger.log(e);
				result = -1;
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (Exception e2) {
				}
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e2) {
				}
				// Only the final chunk posts the end event, so listeners see one copy session
				// across all chunks.
				if (chunkNum+1 >= chunks) {
					org.test.flashtest.util.EventBusHelper.postEvent(new org.test.flashtest.util.EventBusHelper.BusEvent(org.test.flashtest.util.EventBusHelper.EventType.EndFileCopyInHttpServer));
				}
			}

			ErrorLogger.debug(HttpServerActivity.TAG, "file upload completed");
			return result;
		}

		/**
		 * Streams file with status 200. The buffer is 64 KB minus one when more than 50 MB of
		 * memory is reported available, else 10 KB.
		 */
		private void sendFile(ServerRequest _request, ServerResponse response, File file) throws IOException {
			int packetSize = 10240;
			if (ImageViewerApp.getInstance() != null) {
				int availableMemoryMb = DeviceUtil.getAvailableMemoryMb(ImageViewerApp.getInstance());
				if (availableMemoryMb > 50) {
					packetSize = 64 * 1024 - 1;
				}
			}

			byte[] buf = new byte[packetSize];
			long now = System.currentTimeMillis();
			response.setStatus(200);
			response.setReason("OK");

			// the client's locale encoding is looked up, but text is always sent as UTF-8
			String encoding = "UTF-8";
			List<Locale> locales = _request.getLocales();
			String localeEncoding = locales.size() > 0 ? LocaleCharsets.getCharsetName(locales.get(0), "") : "UTF-8";
			String mimeType = getMimeType(file.getName());
			// Unknown extensions map to text/plain and are sent as inline UTF-8 HTML under the
			// name temp.txt; all other types keep the file's own name.
			if (mimeType.equals("text/plain")) {
				response.setContentType("text/html; charset=" + encoding);
				response.setHeader("charset", encoding);
				response.addHeader("Content-Disposition", "inline;filename=" + "\"" + "temp.txt" + "\"");
			} else {
				response.setContentType(mimeType);
				response.addHeader("Content-Disposition", "inline;filename=" + "\"" + file.getName() + "\"");
			}
			response.setHeader("Server", "Apache/1.3.27 (Unix) mod_perl/1.27");
			// File.length returns 0 for a file that does not exist.
			response.setLongHeader("Content-Length", file.length());
			response.setHeader("Connection", "keep-alive");

			response.addDateHeader("Date", now);
			response.addDateHeader("Last-Modified", now);
			OutputStream output = response.getOutputStream();
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				int nRead = inputStream.read(buf, 0, buf.length);
				// Copies until end of file with a 5 ms pause per block; with 64 KB blocks this
				// caps throughput near 13 MB per second.
				while (nRead != -1) {
					try {
						Thread.sleep(5);						
					} catch (InterruptedException e1) {
					}
					
					output.write(buf, 0, nRead);
					nRead = inputStream.read(buf, 0, buf.length);
				}
				output.flush();
				response.complete();
			} catch (FileNotFoundException ex) {
				output.write("HTTP/1.1 404 File Not Found\r\n".getBytes());
				output.write("Content-Type: text/html\r\n".getBytes());
				output.write("Content-Length: 23\r\n".getBytes());
				output.write("\r\n".getBytes());
				output.write("<h1>File Not Found</h1>".getBytes());
			} catch (Exception e) {
				output.write("HTTP/1.1 406 Not Acceptable\r\n".getBytes());
				output.write("Content-Type: text/html\r\n".getBytes());
				output.write("Content-Length: 23\r\n".getBytes());
				output.write("\r\n".getBytes());
				output.write("<h1>Not Acceptable</h1>".getBytes());
			} finally {
				try {
					if (output != null)
						output.close();
				} catch (Exception e) {
				}
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * Looks up the type by the lowercased text after the last dot; no dot, a trailing dot or
		 * an unknown extension gives "text/plain". E.g. "Photo.JPG" looks up "jpg", while "notes."
		 * falls back.
		 */
		private String getMimeType(String path_) {
	        String mime_type_str = "";
	        String path = path_.toLowerCase();

	        int n = path.lastIndexOf('.');
	        if ((n >= 0) && (n < path.length() - 1)) {
	        	mime_type_str = MimeTypeUtil.fromExtension(path.substring(n + 1));
	        }

	        if (TextUtils.isEmpty(mime_type_str)) {
	        	mime_type_str = "text/plain";
	        }

	        return mime_type_str;
	    }
		
		/**
		 * Opens a stream to file, appending when asked. Once the storage-access helper has worked,
		 * later calls on this task use it directly. If the helper fails, the flag is reset, so the
		 * next call tries a plain stream first.
		 */
		private OutputStream openOutputStream(Context context, File file, boolean append) throws IOException {
			OutputStream out = null;
			OutputStream out2 = null;
			try {
				if (useSafStream) {
					try {
						out = SdCardPermissionHelper.createOutputStream(context, file.getParentFile(), file.getName(), append);
					} catch (Exception e2) {
						ErrorLogger.log(e2);
						useSafStream = false;
					}
				} else {
					out = new FileOutputStream(file, append);
				}
			} catch (Exception e) {
				// When a plain stream fails on Lollipop or later and the app has access to the
				// parent folder, writability is checked once per task. A folder that is not
				// writable launches a permission request and gives up; otherwise the helper opens
				// the stream.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
						try {
							if (!permissionChecked) {
								permissionChecked = true;
								if (!LollipopFileUtils.isDirWritable(context, file.getParentFile())) {
									SdCardPermissionHelper.launchPermissionRequest(context, file);
									needsPermission = true;
									throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
								}
							}
							out2 = SdCardPermissionHelper.createOutputStream(context, file.getParentFile(), file.getName(), append);
							useSafStream = true;
						} catch (Exception e2) {
							ErrorLogger.log(e2);
						}
					}
				}
			}

			if (out == null) {
				out = out2;
			}
			if (out == null) {
				// Reached when neither route produced a stream.
				throw new IOException(context.getString(R.string.msg_failed_to_copy));
			}

			return out;
		}
	}

}
