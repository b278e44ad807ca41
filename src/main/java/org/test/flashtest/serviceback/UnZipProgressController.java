/*
 * Extracts one archive described by an UnZipWork into its target directory, choosing a decoder
 * from the numeric work.flags code: zip4j, Apache zip and tar readers, JDK jar and gzip streams,
 * bzip2, an Lha stream, or the native 7-zip, RAR and Egg extractors driven through static
 * listeners. start() resets the controller's retry state and runs a new ExtractWorker on the
 * calling thread; execute() allocates buffers and calls extract(), whose every return passes
 * through finish(). The paths share progress through work's size and count fields, poll
 * work.overwrite to stop, and report through publishProgress to the UnZipService. finish() then
 * asks for a password and reruns, marks the job paused, or posts work.note to the service's UI
 * handler.
 */
package org.test.flashtest.serviceback;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.huffman.LhaFile;
import app.huffman.LhaHeader;
import app.huffman.LhaInputStream;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import net.lingala.zip4j.model.FileHeader;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.archive.encoded.reader.impl.EncodedArchiveReader;
import org.apache.tools.tar.TarEntry;
import org.test.flashtest.archive.java.lib.tools.tar.ArchiveEntryStream;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.zip.ZipEncoding;
import org.apache.tools.zip.ZipEncodingHelper;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.test.flashtest.archive.java.lib.tools.zip.encrypted.PasswordException;
import org.test.flashtest.archive.java.lib.tools.zip.encrypted.RarEntry;
import org.test.flashtest.archive.java.lib.tools.zip.encrypted.RarReader;
import org.test.flashtest.archive.egg.EggArchive;
import org.test.flashtest.archive.egg.EggListener;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.archive.LegacyZipExtractor;
import org.test.flashtest.archive.RarExtractor;
import org.test.flashtest.archive.SevenZipExtractor;
import org.test.flashtest.archive.SevenZipListingExtractor;
import org.test.flashtest.archive.ThreadedZipExtractor;
import org.test.flashtest.archive.ThreadedZipFileExtractor;
import org.test.flashtest.archive.ZipExtractor;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class UnZipProgressController {
	private Context context;
	
	public final String tag = "zipper:UnZipProgressDialogEx";
	/**
	 * Receives every progress notification, the password request and the final message posted to
	 * its uiHandler.
	 */
	private UnZipService service;

	private boolean running = true;
	/**
	 * Job being extracted; its fields carry settings in and progress, notes and state flags out,
	 * and the worker reads and rewrites them throughout a run.
	 */
	private UnZipWork work;

	/**
	 * Worker of the current run; finish() calls execute() on it again once a password has been
	 * supplied.
	 */
	private ExtractWorker worker = null;
	
	/**
	 * Set when a quick native RAR failure switched to RarExtractor, so a password rerun goes
	 * straight to extractRarVolume and cancel() also stops UnRar.
	 */
	private boolean rarRetry = false;
	/**
	 * Code last reported by RarExtractor's onError; passed back as the option of the next
	 * extractRarVolume run.
	 */
	private int volumeIndex = 0;
	/**
	 * zip4j handle opened by the split-zip and flag 94 paths; kept across password reruns of one
	 * job so they reuse it, and cancelled or cleared by start() and cancel().
	 */
	private net.lingala.zip4j.core.ZipFile archive;
	
	public UnZipProgressController(UnZipService service, Context ctx) {
		this.service = service;
		context = ctx;
	}

	/**
	 * Cancels any zip4j work left from the previous job, then resets the pause flag and RAR retry
	 * state before the run. Because execute() runs the whole extraction on the calling thread,
	 * archive is cleared only after that run, and any password reruns nested in it, have returned.
	 */
	public void start(UnZipWork w) {
		if (archive != null) {
			archive.getProgressMonitor().cancelAllTasks();
		}
		work = w;
		work.paused = false;
		rarRetry = false;
		volumeIndex = 0;
		
		worker = new ExtractWorker(context);
		worker.execute();
		archive = null;
	}

	/**
	 * A zip4j archive takes precedence; otherwise only flags 87, 82, 92 and 86 cancel the 7-zip
	 * task, and flag 82 also cancels UnRar once rarRetry shows RarExtractor took over. Java stream
	 * loops are not stopped here; they watch work.overwrite instead.
	 */
	public void cancel() {
		if (archive != null) {
			archive.getProgressMonitor().cancelAllTasks();
			archive = null;
		} else if (work.flags == 87 || work.flags == 82 || work.flags == 92 || work.flags == 86) {
			try {
				Un7Zip.cancelTask();
			} catch (Exception e1) {
				ErrorLogger.log(e1);
			}
			if(work.flags == 82) {
				try {
					if(rarRetry) UnRar.cancelTask();
				} catch (Exception e1) {
					ErrorLogger.log(e1);
				}
			}
		}
	}
	
	/**
	 * Opens the source as an Egg archive only when the job is not cancelled and stores its
	 * encryption state in work.finished, which finish() reads to request a password. The archive
	 * is closed whether or not it opened, and a failed open counts as not encrypted; a cancelled
	 * job returns false.
	 */
	private boolean detectEncryption() {
		boolean enc = false;
		
		if (!work.overwrite) {
			EggArchive egg = new EggArchive();
			
			if(egg.openArchive(work.sourceFile.getAbsolutePath())) {
				enc = egg.isEncrypted();
			}
			egg.close();

			work.finished = enc;
		}
		
		return enc;
	}
	
	/**
	 * Runs the extraction itself. Its buffers are shared by the Java stream paths, entryNames
	 * carries decoded zip names from the listing pass to extractZipEntry, and encoding holds the
	 * charset picked for the current archive.
	 */
	private class ExtractWorker {
		private Context context = null;
		/**
		 * Defaults that the constructor always replaces with a size picked from free memory.
		 */
		private int readBufferSize = 20 * 1024;
		private int writeBufferSize = 20 * 1024;
		private byte[] readBuffer = null;
		private byte[] writeBuffer = null;
		/**
		 * Charset name chosen by the zip, split-zip, gzip and bzip2 paths; extractTarStream sets
		 * it to UTF-8.
		 */
		private String encoding = null;
		
		EncodedArchiveReader helper = null;
		
		private ByteArrayOutputStream outputBuffer;
		/**
		 * Maps each entry name as parsed to the name decoded with the chosen charset; filled by
		 * the listing passes, read per entry by extractZipEntry and cleared when extract() ends.
		 */
		private HashMap<String, String> entryNames;
		
		public ExtractWorker(Context ctx) {
			context = ctx;
			outputBuffer = new ByteArrayOutputStream();
			entryNames = new HashMap<String, String>();
			
			// More than 50 MB free gives 63535-byte buffers, otherwise 4 KiB; for example 48 MB
			// free yields 4096-byte reads.
			long availMem = DeviceUtil.getAvailableMemoryMb(ctx);
			
			if (availMem > 50) {
				readBufferSize = 63535;
				writeBufferSize = 63535;
			} else {
				readBufferSize = 4 * 1024;
				writeBufferSize = 4 * 1024;
			}
		}

		/**
		 * Runs synchronously, so the caller of start() or finish() blocks until the whole
		 * extraction has ended.
		 */
		public void execute() {
			allocateBuffers();
			extract();
		}
		
		/**
		 * work.overwrite is the stop flag that every loop and listener in the worker checks.
		 */
		public boolean isCancelled() {
			return work.overwrite;
		}
		
		/**
		 * Allocates at most once per worker until finish() drops both arrays; a rerun through
		 * execute() then allocates them again. Flags 85 and 87 skip allocation because those
		 * branches reach only the Egg and LegacyZipExtractor paths, which never touch the arrays.
		 */
		protected void allocateBuffers() {
			if (work.flags != 85 && work.flags != 87) {
				if (readBuffer == null) {
					readBuffer = new byte[readBufferSize];
				}
				if (writeBuffer == null) {
					writeBuffer = new byte[writeBufferSize];
				}
			}
		}

		/**
		 * Dispatches on work.flags and turns every outcome into work state for finish():
		 * work.started false means the branch completed or stopped for a password, true means an
		 * error with work.note set. A branch sets work.finished when the archive needs a password;
		 * work.encoding carries that password and work.password the charset for entry names.
		 */
		protected Long extract() {
			Long result = 0L;
			
			// A job cancelled before the run starts still goes through finish().
			if (isCancelled()) {
				finish();
				return result;
			}
			
			// work.password holds a charset name here; an empty one becomes UTF-8 for every reader
			// below.
			if (TextUtils.isEmpty(work.password)) {
				work.password = "UTF-8";
			}
			// extractGzip and extractBz2 derive the output file name from this.
			work.currentFile = work.sourceFile.getName();
			
			try {
				// Priority 7 sits between normal (5) and maximum (10) and stays on the calling
				// thread after the run.
				Thread.currentThread().setPriority(7);
				// Zip flags 80 and 93. work.failed is set once the source has been seen as a split
				// archive, so a password rerun goes straight back to zip4j.
				if (work.flags == 80 || work.flags == 93) {
					if (work.failed) {
						if (archive == null) {
							archive = new net.lingala.zip4j.core.ZipFile(work.sourceFile);
						}
						archive.setFileNameCharset(work.password);
						// Encrypted with no password yet: stop here and finish() asks the service
						// for one; on the rerun work.encoding is filled and handed to zip4j.
						work.finished = archive.isEncrypted();
						
						if (work.finished) {
							if (TextUtils.isEmpty(work.encoding)) {
								finish();
								return result;
							} else {
								archive.setPassword(work.encoding);
							}
						}
						
						// work.finished is passed as the utf8 argument, which makes
						// extractArchiveReporting set work.encoding as the password again.
						if (!extractArchive(archive, work.finished)) {
							throw new Exception(context.getString(R.string.error_extract_file));
						}			      
					} else {
						// Split detection runs only while no password is held, that is on the
						// first pass.
						if (TextUtils.isEmpty(work.encoding)) {
							// A split part is looked for by replacing the last extension with
							// ".z01", e.g. /x/a.zip becomes /x/a.z01. The run switches to the
							// archive object and sets work.failed only when that file exists and
							// archive.isSplitArchive() returns true.
							final String file0 = work.sourceFile.getAbsolutePath();
							int m = file0.lastIndexOf(".");
							
							if (m != -1) {
								if (file0.length() > m) {
									String path = file0.substring(0, m) + ".z01";
									File f = new File(path);
									
									if (f.exists()) {
										if (archive == null) {
											archive = new net.lingala.zip4j.core.ZipFile(work.sourceFile);
										}
										archive.setFileNameCharset(work.password);
										
										// A .z01 file alone is not enough; zip4j must also report
										// the archive as split. An encrypted split archive returns
										// here with work.failed set, so the password rerun takes
										// the branch above.
										if(archive.isSplitArchive()) {
											work.failed = true;
											work.finished = archive.isEncrypted();
											
											if (work.finished) {
												finish();
												return result;
											} else if (!extractArchive(archive, false)) {
												throw new Exception(context.getString(R.string.error_extract_file));
											}	
										}
									}
								}
							}
						}
						
						// Not split: the native path runs only when the Un7Zip class loaded and
						// the device is not x86.
						if (!work.failed) {
							if (isUn7ZipAvailable() == true && FileIntentHelper.isX86Device() == false) {
								long t = System.currentTimeMillis();
								// Flag 87 from here on makes cancel() and finish() stop the 7-zip
								// task and lets the catch below map offset errors to the
								// corrupted-archive text.
								work.flags = 87;
								
								if (!extractZipWithPassword(work.password, work.encoding)) {
									// A failure within 2000 ms falls back to the Java readers
									// below; a slower one counts as a real error. For example a
									// failure after 800 ms retries through probeZipEntries, one
									// after 3000 ms throws.
									if (System.currentTimeMillis() - t >= 2000) {
										throw new Exception(context.getString(R.string.error_extract_file));
									}
									
									// With a password, extractSplitZip reads through RarReader;
									// without one, probeZipEntries lists entries and stops on the
									// first encrypted one.
									if (!TextUtils.isEmpty(work.encoding)) {
										extractSplitZip();
									} else {
										try {
											boolean[] encrypted = {false};
											
											if(!probeZipEntries(encrypted)) {
												throw new Exception(context.getString(R.string.error_extract_file));
											}
											
											// encrypted[0] set means probeZipEntries marked
											// work.finished and cleared work.encoding, so finish()
											// prompts for a password.
											if (encrypted[0]) {
												finish();
												return result;
											}
										} catch(Exception e1) {
											throw e1;
										}
									}
								}
							} else {
								// Java-only path for devices without the native library or on x86.
								if (!TextUtils.isEmpty(work.encoding)) {
									// 암호 처리	분할추출
									extractSplitZip();
								} else {
									try {
										boolean[] encrypted = {false};
										
										if(!probeZipEntries(encrypted)) {
											throw new Exception(context.getString(R.string.error_extract_file));
										}
										
										if (encrypted[0]) {
											finish();
											return result;
										}
									} catch(Exception e1) {
										// Only an IllegalArgumentException from the Java reader
										// switches to the native extractor as flag 87; every other
										// error fails the run.
										if (e1 instanceof IllegalArgumentException) {
											work.flags = 87;
											
											if (!extractZipWithPassword(work.password, work.encoding)) {
												throw new Exception(context.getString(R.string.error_extract_file));
											}											
										} else {
											throw e1;
										}
									}
								}
							}
						}
					}
				} else if (work.flags == 82 || work.flags == 92 || work.flags == 128) {
					// Rar 파일 추출
					if (!work.finished) {
						// RAR flags 82, 92 and 128. The first run passes no key; after
						// work.finished marks a password need, the rerun uses work.encoding,
						// through RarExtractor and the last volumeIndex when rarRetry was set.
						if (!extractRar("")) {
							throw new Exception(context.getString(R.string.error_extract_file));
						}
					} else {
						if (rarRetry) {	// Volume으로 재. 시작
							if (!extractRarVolume(work.encoding, volumeIndex)) {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
						} else {
							if (!extractRar(work.encoding)) {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
						}
					}
				} else if (work.flags == 81) {
					// Flags 81 jar, 83 plain tar, 84 gzip-compressed tar.
					extractJar();
				} else if (work.flags == 83) {
					extractTar(false);
				} else if (work.flags == 84) {
					extractTar(true);
				} else if (work.flags == 85) {
					if (TextUtils.isEmpty(work.encoding)) {	// 암호 선처리
						// Egg with no password: detectEncryption decides first, so an encrypted
						// archive prompts before anything is written.
						boolean encrypted = detectEncryption();
						
						if(encrypted) {
							finish();
							return result;
						} else {
							if (!extractAlzEgg(work.encoding)) {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
						}
					} else {
						if (!extractAlzEgg(work.encoding)) {
							throw new Exception(context.getString(R.string.error_extract_file));
						}
					}
				} else if (work.flags == 88) {
					if (isUn7ZipAvailable() == false || FileIntentHelper.isX86Device() == true) {
						// Flag 88: the Lha stream reader is used only when the native library is
						// missing or the device is x86; otherwise the job is rerouted to the
						// native zip extractor as flag 87.
						if (!extractStreamArchive()) {
							throw new Exception(context.getString(R.string.error_extract_file));
						}
					} else {
						retryWithSevenZip();
					}
				} else if (work.flags == 89) {
					// Flag 89: a single gzip-compressed file.
					extractGzip();
				} else if (work.flags == 90) {
					if (isUn7ZipAvailable() == false || FileIntentHelper.isX86Device() == true) {
						// Flag 90: without the native library the Java bzip2 and tar readers are
						// chained; with it the outer layer goes to the temp directory and the
						// inner file is extracted in a second pass.
						extractBz2Tar();	// bzip2
					} else {
						if (!extractToCacheDir()) {	// cache 디렉토리에 풀어버리고 다시 돌리기
							throw new Exception(context.getString(R.string.error_extract_file));
						}
					}
				} else if (work.flags == 91) {
					if (isUn7ZipAvailable() == false || FileIntentHelper.isX86Device() == true) {
						// Flag 91: Java bzip2 to one file, or ThreadedZipExtractor when the native
						// library is usable.
						extractBz2();
					} else {
						if (!extractZipWith7z()) {
							throw new Exception(context.getString(R.string.error_extract_file));
						}
					}
				} else if (work.flags == 86) {
					// Flag 86: 7z through SevenZipListingExtractor with work.encoding as the
					// password.
					if (!extract7zWithPassword(work.encoding)) {
						throw new Exception(context.getString(R.string.error_extract_file));
					}
				} else if (work.flags == 87) {
					if (!extractZipWithPassword(work.password, work.encoding)) {
						throw new Exception(context.getString(R.string.error_extract_file));
					}
				} else if (work.flags == 35) {
					// Flag 35 forces UTF-8 names, replacing any charset the job carried.
					work.password = "UTF-8";
					
					if (!extractZipEntries()) {
						throw new Exception(context.getString(R.string.error_extract_file));
					}
				} else if(work.flags == 94) {
					// This follows the same pattern as the 80/93 branch: with work.finished set by
					// archive.isEncrypted() and no password, the run stops and finish() prompts.
					if (archive == null) {
						// Flag 94 reuses the archive kept from an earlier pass of the same job.
						archive = new net.lingala.zip4j.core.ZipFile(work.sourceFile);
					}
					archive.setFileNameCharset(work.password);
					work.finished = archive.isEncrypted();
					
					if (work.finished) {
						if (TextUtils.isEmpty(work.encoding)) {
							//비밀번호 처리	추출중지
							finish();
							return result;
						} else {
							archive.setPassword(work.encoding);
						}
					}
					
					// Receives the compression method of the last header reached, so a failure can
					// be told apart by method.
					final int[] errorCode = new int[1];
					
					if (!extractArchiveReporting(archive, false, errorCode)) {
						// 14: fall back to the 7zip based extraction
						if(errorCode[0] == 14) {
							work.flags = 87;
							
							if (!extractZipWithPassword(work.password, work.encoding)) {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
						} else {
							throw new Exception(context.getString(R.string.error_extract_file));
						}
					}
				} else if ((work.flags == 94) || 
						(work.flags == 95) ||
						(work.flags == 0)) {
					// Flag 94 is taken by the branch above, so flags 95 and 0 land here: with a
					// password, extractSplitZip; otherwise probe the entries and prompt on
					// encryption.
					if (!TextUtils.isEmpty(work.encoding)) {
						// 암호 처리	분할추출
						extractSplitZip();
					} else {
						boolean[] encrypted = new boolean[1];
						
						if(!probeZipEntries(encrypted)) {
							throw new Exception(context.getString(R.string.error_extract_file));
						}
						
						if (encrypted[0]) {
							// Encrypted
							finish();
							return result;
						}
					}
				}
				
				// Reached only when the branch returned normally; work.started false tells
				// finish() there was no error.
				afterExtract();
				work.started = false;
			} catch (PasswordException e) {
				// Every catch sets work.started so finish() posts work.note instead of pausing or
				// prompting.
				work.started = true;
				work.note = context.getString(R.string.password_miss);
				
				ErrorLogger.log(e);
			} catch (Exception e) {
				work.started = true;
				work.note = e.getMessage();
				
				// For flags 80 and 87, any message containing "offset" in any letter case is
				// replaced with the corrupted-archive text; "Bad Offset in header" would become
				// that message.
				if ((work.flags == 80 ||
						(work.flags == 87)) && StringUtils.isNotEmpty(work.note)) {
					String msg = work.note.toLowerCase();
					if (msg.contains("offset")) {
						work.note = context.getString(R.string.msg_archive_file_is_corrupted);
					}
				}
				
				ErrorLogger.log(e);
			} catch (OutOfMemoryError e) {
				work.started = true;
				// The note comes from the application instance rather than context, and a GC is
				// requested before finish() runs.
				work.note = ImageViewerApp.getInstance().getString(R.string.mgif_gif_complete_err);
				
				ErrorLogger.log(e);
				
				DeviceUtil.requestGc();
			} finally {
				// Runs on success and failure alike, so decoded names never carry into a password
				// rerun.
				entryNames.clear();
				try {
					outputBuffer.close();
				} catch (IOException e) {
					ErrorLogger.log(e);
				}
			}
			
			// Every path that did not return early ends here, including the three error paths
			// above.
			finish();
			return result;
		}
		
		/**
		 * Two passes over the Apache ZipFile: list every entry, then, unless names are flagged
		 * UTF-8, decode each raw name with the work.password charset into entryNames before
		 * extracting the entries in order. With UTF-8 as the charset a decode failure aborts the
		 * listing; with any other charset it falls back to reading the raw bytes as UTF-8. Listing
		 * errors close the file and return false; extraction errors close it and rethrow.
		 */
		@SuppressWarnings("rawtypes")
		private boolean extractZipEntries() throws Exception {
			if (work.overwrite) {
				return true;
			}
			
			List zipEntries = new ArrayList();
			ZipFile zipFile = new ZipFile(work.sourceFile);
			Enumeration entries = zipFile.getEntries();
			Object entry;
			boolean unicodeNames = false;
			
			while (entries.hasMoreElements() && !work.overwrite) {
				entry = entries.nextElement();
				zipEntries.add(entry);
				ErrorLogger.debug("Zipper", ((ZipEntry) entry).getName());
				unicodeNames = ((ZipEntry) entry).getGeneralPurposeBit().usesUTF8ForNames();
			}
			
			// An archive with no entries leaves unicodeNames false, so it always reaches the empty
			// check below and returns false unless cancelled.
			if (!unicodeNames && !work.overwrite) {
				// 입력 없이 인코딩 결정
				encoding = work.password;
				ErrorLogger.debug("Zipper", "encoding-->" + encoding);
				
				boolean UTF_Encoded = false;
				
				if ("UTF-8".equalsIgnoreCase(encoding)) {
					UTF_Encoded = true;
				}
				
				try {
					int i;
					ZipEntry entry2;
					
					ZipEncoding decoder = ZipEncodingHelper.getZipEncoding(encoding);
					
					if (UTF_Encoded) {
						for (i = 0; i < zipEntries.size() && !work.overwrite; i++) {
							entry2 = (ZipEntry) (zipEntries.get(i));
							entryNames.put(entry2.getName(), decoder.decode(entry2.getRawName()));
						}
					} else {
						for (i = 0; i < zipEntries.size() && !work.overwrite; i++) {
							entry2 = (ZipEntry) (zipEntries.get(i));
							try {
								entryNames.put(entry2.getName(), decoder.decode(entry2.getRawName()));
							} catch (Exception e) {
								ErrorLogger.log(e);
								
								String fileName = new String(entry2.getRawName(), "UTF-8");
								
								entryNames.put(entry2.getName(), fileName);
							}
						}
					}
					
					if (zipEntries.size() <= 0 && !work.overwrite) {
						throw new Exception(context.getString(R.string.msg_get_damaged_archive_header));
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
					ZipFile.closeQuietly(zipFile);
					zipEntries.clear();
					return false;
				}
			}
			
			// totalCount is the entry count; per-entry sizes are reset so extractZipEntry starts
			// each file at zero.
			work.totalCount = zipEntries.size();
			work.doneCount = 0;
			
			try {
				for (int i = 0; i < zipEntries.size() && !work.overwrite; i++) {
					work.doneCount++;
					work.doneSize = 0;
					work.totalSize = 0;
					extractZipEntry(zipFile, (ZipEntry) zipEntries.get(i));
				}
			} catch (Exception e) {
				ZipFile.closeQuietly(zipFile);
				throw e;
			}
			
			ZipFile.closeQuietly(zipFile);
			zipEntries.clear();
			return true;
		}
		
		/**
		 * Same listing, decoding and extraction as extractZipEntries, but the listing stops at the
		 * first entry with the encryption bit. Nothing is written before that check, because
		 * extraction starts only after the listing loop; the method then closes the file, sets
		 * work.finished, clears work.encoding and returns true with encrypted[0] set, so extract()
		 * ends and finish() prompts.
		 */
		@SuppressWarnings("rawtypes")
		private boolean probeZipEntries(boolean[] encrypted) throws Exception {
			if (work.overwrite) {
				return true;
			}
			
			List zipEntries = new ArrayList();
			ZipFile zipFile = new ZipFile(work.sourceFile);
			Enumeration entries = zipFile.getEntries();
			Object entry;
			boolean unicodeNames = false;
			
			while (entries.hasMoreElements() && !work.overwrite) {
				entry = entries.nextElement();
				zipEntries.add(entry);
				ErrorLogger.debug("Zipper", ((ZipEntry) entry).getName());
				unicodeNames = ((ZipEntry) entry).getGeneralPurposeBit().usesUTF8ForNames();
					
				if (((ZipEntry) entry).getGeneralPurposeBit().usesEncryption()) {
					encrypted[0] = true;
					ZipFile.closeQuietly(zipFile);
					zipEntries.clear();
					work.finished = true;
					work.encoding = "";
					return true;
				}
			}
			
			if (!unicodeNames && !work.overwrite) {
				// 입력 없이 인코딩 결정
				encoding = work.password;
				ErrorLogger.debug("Zipper", "encoding-->" + encoding);
				
				boolean UTF_Encoded = false;
				
				if ("UTF-8".equalsIgnoreCase(encoding)) {
					UTF_Encoded = true;
				}
				
				try {
					int i;
					ZipEntry entry2;
					
					ZipEncoding decoder = ZipEncodingHelper.getZipEncoding(encoding);
					
					if (UTF_Encoded) {
						for (i = 0; i < zipEntries.size() && !work.overwrite; i++) {
							entry2 = (ZipEntry) (zipEntries.get(i));
							entryNames.put(entry2.getName(), decoder.decode(entry2.getRawName()));
						}
					} else {
						for (i = 0; i < zipEntries.size() && !work.overwrite; i++) {
							
							entry2 = (ZipEntry) (zipEntries.get(i));
							try {
								entryNames.put(entry2.getName(), decoder.decode(entry2.getRawName()));
							} catch (Exception e) {
								ErrorLogger.log(e);
								
								String fileName = new String(entry2.getRawName(), "UTF-8");
								
								entryNames.put(entry2.getName(), fileName);
							}
						}
					}
					
					if (zipEntries.size() <= 0 && !work.overwrite) {
						throw new Exception(context.getString(R.string.msg_get_damaged_archive_header));
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
					ZipFile.closeQuietly(zipFile);
					zipEntries.clear();
					return false;
				}
			}
			
			work.totalCount = zipEntries.size();
			work.doneCount = 0;
			
			try {
				for (int i = 0; i < zipEntries.size() && !work.overwrite; i++) {
					work.doneCount++;
					work.doneSize = 0;
					work.totalSize = 0;
					extractZipEntry(zipFile, (ZipEntry) zipEntries.get(i));
				}
			} catch (Exception e) {
				ZipFile.closeQuietly(zipFile);
				throw e;
			}
			
			ZipFile.closeQuietly(zipFile);
			zipEntries.clear();
			return true;
		}
		
		/**
		 * Reads the source through RarReader. A first pass counts entries and sets the two flags
		 * below; when multipart is set, the archive is read again with work.encoding as the
		 * password and each entry goes through extractTarEntry, otherwise the reader is closed and
		 * extractZipEntries handles the archive.
		 */
		private void extractSplitZip() throws Exception {
			if (work.overwrite) {
				return;
			}
			
			RarReader zipFile = new RarReader(work.sourceFile);
			Enumeration<RarEntry> entries = zipFile.getEntries();
			RarEntry zipEntry;
			int totalCnt = 0;
			boolean encrypted = false;
			boolean multipart = false;
			
			while (entries.hasMoreElements() && !work.overwrite) {
				zipEntry = entries.nextElement();
				
				if (!encrypted) {
					// 0x800: file names are stored as UTF-8
					if (0 != (zipEntry.getGeneralPurposeFlag() & 0x800)) {
						encrypted = true;
					} else {
						encrypted = false;
					}
				}
				
				// multipart turns true once any entry reports isEncrypted() and then stays true.
				if (!multipart) {
					if (zipEntry.isEncrypted()) {
						multipart = true;
					}
				}
				
				totalCnt++;
			}
			
			if (multipart && !work.overwrite) {
				// When no entry carried the 0x800 flag, the file is reopened with the
				// work.password charset so names decode in it; with the flag the first reader is
				// kept.
				if (!encrypted) {
					zipFile.close();
					
					// 입력 없이 인코딩 결정
					encoding = work.password;
												
					zipFile = new RarReader(work.sourceFile, encoding);
				}				
				// setPassword receives the password and the charset field; when the flag was seen,
				// encoding keeps whatever value an earlier path left in it.
				zipFile.setPassword(work.encoding, encoding);
				
				// totalCount comes from the first pass, since the second enumeration is walked
				// only once while extracting.
				work.totalCount = totalCnt;
				work.doneCount = 0;
				
				entries = zipFile.getEntries();
				while (entries.hasMoreElements() && !work.overwrite) {
					work.doneCount++;
					work.doneSize = 0;
					work.totalSize = 0;
					
					extractTarEntry(zipFile, entries.nextElement());
				}
				
				zipFile.close();
			} else {
				zipFile.close();
				
				extractZipEntries();
			}
		}
		
		/**
		 * Extracts all zip4j headers without reporting a compression method.
		 */
		private boolean extractArchive(net.lingala.zip4j.core.ZipFile zip, boolean utf8) throws net.lingala.zip4j.exception.ZipException {
			return extractArchiveReporting(zip, utf8, null);
		}
		
		/**
		 * Streams every zip4j file header into targetDir. The name charset always comes from
		 * work.password; when utf8 is true, work.encoding is set as the password. A header outside
		 * targetDir, a directory that cannot be created or any read or write error is logged and
		 * ends the loop with false; a ZipException from setting the archive up or listing its
		 * headers propagates.
		 */
		@SuppressWarnings("rawtypes")
		private boolean extractArchiveReporting(net.lingala.zip4j.core.ZipFile zip, boolean utf8, int[] errorCode) throws net.lingala.zip4j.exception.ZipException {
			boolean success = true;
			
			if (work.overwrite) {
				return success;
			}
			
			OutputStream outputStream = null;
			FileHeader header;
			
			encoding = work.password;
			ErrorLogger.debug("Zipper", "encoding-->" + encoding);
			
			zip.setFileNameCharset(encoding);
			if (utf8)
				zip.setPassword(work.encoding);
			
			List headerList = zip.getFileHeaders();
			
			work.totalCount = headerList.size();
			work.doneCount = 0;
			
			try {
				for (int i = 0; i < headerList.size() && !work.overwrite; i++) {
					header = (FileHeader) headerList.get(i);
					
					if (header == null) {
						throw new Exception("fileheader is null. Shouldn't be here");
					}
					
					work.doneCount++;
					work.doneSize = 0;
					work.totalSize = 0;
					File file = checkEntryFile(new File(work.targetDir + "/" + header.getFileName()));
					work.name = file.getName();
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					
					if (!header.isDirectory()) {
						File parent = file.getParentFile();
						
						if (!parent.exists()) {
		                	boolean result = FileUtils.createDirectory(context, parent.getParentFile(), parent.getName());
		                	
		                	if (!result) {
		                		throw new IOException(context.getString(R.string.error_extract_file));
		                	}
		                }
						
						// Written before the stream opens, so on failure errorCode holds the
						// method of the header that failed.
						if (errorCode != null) {
							errorCode[0] = header.getCompressionMethod();
						}
						
						net.lingala.zip4j.io.ZipInputStream entryInputStream = zip.getInputStream(header);
						
						// Output falls back in three steps: a plain FileOutputStream, the SD-card
						// document API on Lollipop and later when the app has access to the
						// parent, then a path from FileUtils2 for the same entry name under
						// targetDir.
						try {
							outputStream = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							ErrorLogger.log(e);
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
								try {
									outputStream = SdCardPermissionHelper.openOutputStream(context, file.getParentFile(), file.getName());
								} catch (Exception e1) {
									ErrorLogger.log(e1);
									outputStream = null;
								}
							}
							
							if (outputStream == null) {
								try {
									file = FileUtils2.getSafeFile(header.getFileName(), work.targetDir, true);
									outputStream = new FileOutputStream(file);
								} catch (Exception e1) {
									ErrorLogger.log(e1);
								}
							}
						}
						
						work.totalSize = getEntrySize(header);
						
						try {
							int read;
							// cnt starts at 3 so the first block publishes, then every fourth one
							// does: reads 1, 5, 9 and so on call publishProgress.
							int cnt = 3;
							while (((read = entryInputStream.read(readBuffer)) != -1) && !work.overwrite) {
								outputStream.write(readBuffer, 0, read);
							
								work.doneSize += read;
							
								if (cnt++ >= 3) {
									publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
									cnt = 0;
								}
							}
						} catch (Exception e) {
							try {
								closeStreams(entryInputStream, outputStream);
							} catch (IOException e2) {
								ErrorLogger.log(e2);
							}
							throw e;
						}
						// Sizes are set to 100 of 100 once the entry is written, showing it as
						// complete whatever its real length.
						work.doneSize = work.totalSize = 100;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						closeStreams(entryInputStream, outputStream);
						
						// Attributes are applied only after both streams are closed.
						net.lingala.zip4j.unzip.UnzipUtil.applyFileAttributes(header, file);
					} else {
						if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}
						
						work.doneSize = work.totalSize = 100;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				success = false;				
			} finally {
				if (headerList != null)
					headerList.clear();
			}

			return success;
		}

		/**
		 * zip4j's uncompressed size, the per-entry total that doneSize grows towards.
		 */
		private long getEntrySize(FileHeader header) {
			return header.getUncompressedSize();
		}

		/**
		 * Rejects any path whose canonical form is neither targetDir nor inside it. The separator
		 * is appended before the prefix test, so with targetDir /sd/out an entry resolving to
		 * /sd/out2/a, or through "../a" to /sd/a, throws IOException while /sd/out/a passes. The
		 * given File is returned unchanged.
		 */
		private File checkEntryFile(File file) throws IOException {
			String base = work.targetDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			
			if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
				throw new IOException(context.getString(R.string.error_extract_file));
			}
			return file;
		}

		/**
		 * Closes the output first so its data is written out before the entry stream closes;
		 * either may be null.
		 */
		private void closeStreams(net.lingala.zip4j.io.ZipInputStream entryInputStream, OutputStream outputStream) throws IOException {
			if (outputStream != null) {
				outputStream.close();
			}
			
			if (entryInputStream != null) {
				entryInputStream.close();
			}
		}		
		
		/**
		 * Extracts through SevenZipExtractor with key as the password. Result 20 sets
		 * work.finished so finish() prompts. Any other non-zero result within 2000 ms switches to
		 * extractRarVolume and sets rarRetry. Exceptions are logged only when AppSettings animate
		 * is on, and the method returns false.
		 */
		private boolean extractRar(String key) {
			if (work.overwrite) {
				return true;
			}
			
			try {
				// Multi-part names restart from part 1: for /x/a.part3.rar the segment between the
				// last two dots is .part3, six characters apart, so the name becomes
				// /x/a.part1.rar and replaces work.sourceFile when that file exists. A non-numeric
				// part suffix throws inside this try and the original file is kept.
				String name = work.sourceFile.getAbsolutePath();
				int m = name.lastIndexOf('.');
				
				if (m > 0) {
					String pre = name.substring(0, m);
					
					if (pre.length() > 0) {
						m = pre.lastIndexOf('.');
						if (m > 0) {
							int diff = name.lastIndexOf('.') - m;
							
							if (diff >= 5) {
								name = name.substring(m + 1, name.lastIndexOf('.'));
								
								if (name.startsWith("part")) {
									name = name.substring("part".length());
									if (Integer.parseInt(name) > 1) {
										// start from the first volume of a multi-part RAR
										name = work.sourceFile.getAbsolutePath();
										name = name.substring(0, m) + ".part1.rar";
										File recovery = new File(name);
										
										if (recovery.exists() && recovery.isFile()) {
											work.sourceFile = recovery;
										}
									}
								}
							}
						}
					}
				}
			} catch(Exception e) {
				ErrorLogger.log(e);
			}

			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			
			final SevenZipExtractor zipFile = new SevenZipExtractor();
			long startTime;
			int resultCode;
			
			zipFile.outputDir = work.targetDir.getAbsolutePath();
			
			try {
				if (!zipFile.openArchive(work.sourceFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Rar 파일 압축해제 실패");
					
					return false;
				}
				
				zipFile.password = key;
				
				work.doneCount = 0;
				work.totalCount = 0;
				
				// The Un7Zip listener is static, so older listeners are cleared before this one is
				// added and it is removed again in finally.
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					@Override
					public void onProgress(int percentage) {
						work.doneSize = percentage;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onFile(String name) {
						if (name != null && name.length() != 0) {
							work.doneCount++;
							work.doneSize = 0;
							work.totalSize = 100;
							work.name = name;
							
							publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							
							if (work.overwrite) {
								Un7Zip.cancelTask();
							}
						}						
					}
					
					@Override
					public void onMessage(String message) {
						work.doneSize = work.totalSize;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}						
					}
					
					// onError stores the code both in the extractor's option and in
					// work.totalCount.
					@Override
					public void onError(int code) {
						zipFile.option = code;
						work.totalCount = zipFile.option;
					}

					@Override
					public void onFiles(String[] names){
					}
				});
				
				startTime = System.currentTimeMillis();				
				resultCode = zipFile.extract();
				
				if (20 == resultCode) {
					work.finished = true;
				} else if (0 != resultCode) {
					ErrorLogger.debug("Zipper", "Failed to Extract (rar)");
					
					// For example a non-zero result after 1200 ms retries with RarExtractor, while
					// one after 2500 ms returns false.
					if ((System.currentTimeMillis() - startTime) < 2000) {
						rarRetry = true;
						return extractRarVolume("", 0);
					} else {
						return false;
					}
				} else {
					// Success forces the counts equal and the size to 100 of 100.
					work.totalSize = work.doneSize = 100;
					work.doneCount = work.totalCount;
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
			} catch (Exception e) {
				try {
					// Reading AppSettings is wrapped so any Exception or Error from it is
					// swallowed; the method still returns false.
					if (AppSettings.getInstance().animate) {
						ErrorLogger.log(e);
					}
				} catch (Exception | Error e1) {
				}
				return false;
			} finally {
				try {
					// Runs on every return above, so the listener is removed and any running
					// native task is cancelled.
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}
			
			return true;
		}
		
		/**
		 * RAR fallback through RarExtractor with the given key and volume option. Listeners work
		 * as in extractRar but against UnRar; onError also saves the code in volumeIndex, which
		 * the next password rerun passes back as option. Result 20 sets work.finished; any other
		 * non-zero result returns false without a further retry.
		 */
		private boolean extractRarVolume(String key, int option) {
			if (work.overwrite) {
				return true;
			}
			
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			
			final RarExtractor zipFile = new RarExtractor();
			int resultCode;
			
			zipFile.outputDir = work.targetDir.getAbsolutePath();
			
			try {
				if (!zipFile.openArchive(work.sourceFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Rar 파일 압축해제 실패");
					
					return false;
				}
				
				zipFile.password = key;
				zipFile.option = option;
				
				work.doneCount = 0;
				work.totalCount = 0;
				
				UnRar.clearListener();
				UnRar.addListener(new ArchiveCallback() {
					@Override
					public void onProgress(int percentage) {
						work.doneSize = percentage;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							UnRar.cancelTask();
						}
					}
					
					@Override
					public void onFile(String name) {
						if (name != null && name.length() != 0) {
							work.doneCount++;
							work.doneSize = 0;
							work.totalSize = 100;
							work.name = name;
							
							publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							
							if (work.overwrite) {
								UnRar.cancelTask();
							}
						}						
					}
					
					@Override
					public void onMessage(String message) {
						work.doneSize = work.totalSize;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							UnRar.cancelTask();
						}						
					}
					
					@Override
					public void onError(int code) {
						zipFile.option = code;
						work.totalCount = zipFile.option;
						volumeIndex = code;
					}

					@Override
					public void onFiles(String[] names) {
					}
				});
				
				resultCode = zipFile.extract();
				
				if (20 == resultCode) {
					work.finished = true;
				} else if (0 != resultCode) {
					ErrorLogger.debug("Zipper", "Failed to Extract (rar)");
					
					return false;
				} else {
					work.totalSize = work.doneSize = 100;
					work.doneCount = work.totalCount;
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
			} catch (Exception e) {
				try {
					if (AppSettings.getInstance().animate) {
						ErrorLogger.log(e);
					}
				} catch (Exception | Error e1) {
				}
				return false;
			} finally {
				try {
					UnRar.clearListener();
					UnRar.cancelTask();
				} catch (Exception e) {
				}
			}
			
			return true;
		}

		/**
		 * Extracts a jar through java.util.jar.JarFile, counting JarFile.size() entries. Each
		 * entry's path is checked against targetDir, its parent directory created, and the bytes
		 * copied with the same blockwise progress as the zip paths; the JarFile is closed in
		 * finally even when an entry fails.
		 */
		@SuppressWarnings("rawtypes")
		public void extractJar() throws Exception {
			if (work.overwrite) {
				return;
			}
			
			JarEntry zipEntry;
			InputStream inputStream;
			OutputStream outputStream;
			JarFile zipFile = new JarFile(work.sourceFile);
			File unCompressFile;
			work.totalCount = zipFile.size();
			work.doneCount = 0;
			
			try {
				for (Enumeration entries = zipFile.entries(); entries.hasMoreElements() && !work.overwrite;) {
					work.doneCount++;
					work.doneSize = 0;
					work.totalSize = 100;
				
					zipEntry = (JarEntry) entries.nextElement();
					work.name = zipEntry.getName();
				
					if (!zipEntry.isDirectory()) {
						// totalSize is the entry's declared uncompressed size; JarEntry.getSize()
						// returns -1 when that size is unknown.
						work.totalSize = zipEntry.getSize();
						unCompressFile = checkEntryFile(new File(work.targetDir, zipEntry.getName()));
					
						// The parent is created as a named child of the grandparent, and
						// FileUtils.createDirectory is called for every file entry even when the
						// directory already exists.
						boolean result = FileUtils.createDirectory(context, unCompressFile.getParentFile().getParentFile(), unCompressFile.getParentFile().getName());
					
						if (!result) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}
					
						inputStream = zipFile.getInputStream(zipEntry);
					
						// open output stream
						try {
							outputStream = new FileOutputStream(unCompressFile);
						} catch (FileNotFoundException e) {
							ErrorLogger.log(e);
							outputStream = null;
						
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, unCompressFile.getParentFile().getAbsolutePath())) {
								try {
									outputStream = SdCardPermissionHelper.openOutputStream(context, unCompressFile.getParentFile(), unCompressFile.getName());
								} catch (Exception e1) {
									ErrorLogger.log(e1);
									outputStream = null;
								}
							}
						}
					
						// write data block
						int read;
						int cnt = 3;
					
						try {
							while ((read = inputStream.read(readBuffer)) != -1 && !work.overwrite) {
								outputStream.write(readBuffer, 0, read);
							
								work.doneSize += read;
							
								if (cnt++ >= 3) {
									publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
									cnt = 0;
								}
							}
						
							outputStream.flush();
						} finally {
							inputStream.close();
							if (outputStream != null) {
								outputStream.close();
							}
						}
					} else {
						unCompressFile = checkEntryFile(new File(work.targetDir, zipEntry.getName()));
					
						boolean result = FileUtils.createDirectory(context, unCompressFile.getParentFile(), unCompressFile.getName());
					
						if (!result) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}
					}
				
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
			} finally {
				zipFile.close();
			}
		}
		
		/**
		 * Reads a tar from the file, with UTF-8 names; with gzip, decompressing through
		 * GZIPInputStream first.
		 */
		private void extractTar(boolean gzip) throws Exception {
			if (work.overwrite) {
				return;
			}
			
			InputStream sourceInput = new FileInputStream(work.sourceFile);
			// GZIPInputStream reads the gzip header in its constructor, so a non-gzip file fails
			// here with an IOException.
			extractTarStream(gzip ? new GZIPInputStream(sourceInput) : sourceInput);
		}
		
		/**
		 * Reads a tar from the stream (plain, gzip or bzip2), with UTF-8 names.
		 */
		private void extractTarStream(InputStream tarInput) throws Exception {
			// Names are always read as UTF-8, and the field keeps that value for later paths.
			this.encoding = "UTF-8";
			
			TarInputStream input = new TarInputStream(tarInput, this.encoding);
			TarEntry entry;
			InputStream entryIn;
			OutputStream outputStream;
			File file;
			
			// totalCount starts at 1 and both counts rise per entry, so the display runs one entry
			// behind: after three entries the counts read 1/2, 2/3 and 3/4, and the end sets 4/4.
			work.totalCount = 1;
			work.doneCount = 0;
			
			try {
				while ((entry = input.getNextEntry()) != null && !work.overwrite) {
					file = checkEntryFile(new File(work.targetDir, entry.getName()));
					File parent = file.getParentFile();
				
					work.doneSize = 0;
					work.totalSize = entry.getSize();
					work.name = file.getName();
				
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				
					boolean result;
					// Parent directories are created per entry, since a file entry may come before
					// any directory entry for its parent.
					boolean hasDirectory = parent.exists();
				
					if (!hasDirectory) {
						result = FileUtils.createDirectory(context, parent.getParentFile(), parent.getName());
						if (!result) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}
					}
				
					if (!entry.isDirectory()) {
						// open output stream
						try {
							outputStream = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							ErrorLogger.log(e);
							outputStream = null;
						
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
								try {
									outputStream = SdCardPermissionHelper.openOutputStream(context, file.getParentFile(), file.getName());
								} catch (Exception e1) {
									ErrorLogger.log(e1);
									outputStream = null;
								}
							}
						}
					
						entryIn = null;
					
						try {
							entryIn = new ArchiveEntryStream(input, entry.getSize());
						
							// write data block
							int read;
							int cnt = 3;
							while ((read = entryIn.read(readBuffer)) != -1 && !work.overwrite) {
								outputStream.write(readBuffer, 0, read);
							
								work.doneSize += read;
							
								if (cnt++ >= 3) {
									publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
									cnt = 0;
								}
							}
						
							entryIn.close();
						} finally {
							if (entryIn != null) {
								entryIn.close();
							}						
							outputStream.close();
						}
					} else {
						if (!FileUtils.createDirectory(context, file.getParentFile(), file.getName())) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}
					}
				
					work.doneCount += 1;
					work.totalCount += 1;
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
			} finally {
				input.close();
			}
			
			work.doneCount = work.totalCount;
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
		}
		
		/**
		 * Extracts with ZipExtractor into work.targetDir. When delete is true, the source is
		 * deleted only after extract() returns 0. Exceptions are logged and the method returns
		 * false.
		 */
		private boolean extract7zArchive(boolean delete) {
			if (work.overwrite) {
				return true;
			}
			
			work.doneCount = 0;
			work.totalCount = 0;
			work.doneSize = 0;
			work.totalSize = 0;
			
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			
			final ZipExtractor zipFile = new ZipExtractor();
			
			zipFile.outputDir = work.targetDir.getAbsolutePath();
			
			try {
				if (!zipFile.openArchive(work.sourceFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}
				
				work.doneCount = 0;
				work.totalCount = 1;
				
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					@Override
					public void onProgress(int percentage) {
						work.doneSize = percentage;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onFile(String name) {
						if (name != null && name.length() != 0) {							
							work.doneCount++;
							work.doneSize = 0;
							work.totalSize = 100;
							work.name = name;
							
							publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							
							if (work.overwrite) {
								Un7Zip.cancelTask();
							}
						}						
					}
					
					@Override
					public void onMessage(String message) {
						work.doneSize = work.totalSize;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}						
					}
					
					@Override
					public void onError(int code) {
						zipFile.option = code;
						work.totalCount = zipFile.option;
					}

					@Override
					public void onFiles(String[] names) {
					}
				});
				
				if (0 != zipFile.extract()) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					
					return false;
				} else {
					work.totalSize = work.doneSize = 100;
					work.doneCount = work.totalCount;
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					
					// Only extractToCacheDir passes true, so the source deleted here is the
					// intermediate file in the temp directory.
					if(delete) {
						work.sourceFile.delete();
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e1) {
				}
			}
			
			return true;
		}
		
		/**
		 * Extracts an Alz or Egg archive through EggArchive with UnEgg's static listener. An
		 * encrypted archive with no password returns true without extracting; an extract failure
		 * with error 19 sets work.finished and clears work.encoding so finish() prompts again.
		 * Other failures and exceptions return false, and the listener is removed in finally.
		 */
		private boolean extractAlzEgg(String password) {
			if (work.overwrite) {
				return true;
			}
			
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			
			EggArchive archiver = new EggArchive();
			
			archiver.outputDir = work.targetDir.getAbsolutePath();
			
			try {
				if (!archiver.openArchive(work.sourceFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Alz/Egg 파일 압축해제 실패");
					
					return false;
				}
				
				archiver.password = password;
				
				if (archiver.isEncrypted() && TextUtils.isEmpty(archiver.password)) {
					ErrorLogger.debug("Zipper", "Enter Password:");
					
					return true;
				}
				
				// fileCount from the open archive fixes the total before files start.
				work.totalCount = archiver.fileCount;
				work.doneCount = 0;
				
				UnEgg.clearListener();
				UnEgg.addListener(new EggListener() {
					@Override
					public void onProgress(int percentage) {
						work.doneSize = percentage;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							UnEgg.cancelTask();
						}
					}
					
					@Override
					public void onFileStart(String name) {
						work.doneCount++;
						work.doneSize = 0;
						work.totalSize = 100;
						work.name = name;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							UnEgg.cancelTask();
						}
					}
					
					@Override
					public void onFileEnd(String message) {
						work.doneSize = work.totalSize;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							UnEgg.cancelTask();
						}
					}
				});
				
				int[] errorCode = new int[1];
				if (!archiver.extract(errorCode)) {
					if (19 == errorCode[0]) { // 19 = 비밀번호 에러
						work.finished = true;
						work.encoding = "";
						return true;
					}
					
					ErrorLogger.debug("Zipper", "Failed to Extract (Alz/Egg):");
					
					return false;
				} else {
					work.doneCount = work.totalCount;
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					UnEgg.clearListener();
					UnEgg.cancelTask();
				} catch (Exception e1) {
				}
			}
			
			return true;
		}
		
		/**
		 * Counts the entries in a first pass, then streams them through one input. An IOException
		 * is logged and the method returns false.
		 */
		private boolean extractStreamArchive() {
			if (work.overwrite) {
				return true;
			}
			
			work.doneCount = 0;
			work.totalCount = 0;
			work.doneSize = 0;
			work.totalSize = 0;
			
			LhaInputStream entryInput = null;
			
			try {
				// LhaHeader.encoding is static, so the charset set here applies to every Lha
				// header parsed afterwards.
				LhaHeader.encoding = work.password;
				
				// count the entries first
				LhaFile counter = new LhaFile(work.sourceFile);
				work.totalCount = counter.size();
				counter.close();
				
				entryInput = new LhaInputStream(new FileInputStream(work.sourceFile));
				LhaHeader streamEntry;
				
				while ((streamEntry = entryInput.getNextEntry()) != null && !work.overwrite) {
					work.doneCount++;
					work.doneSize = 0;
					work.totalSize = streamEntry.getSize();
					work.name = streamEntry.getName();
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					
					String fileName = streamEntry.getName();
					String entryPath = streamEntry.getPath();
					String dirPath;
					
					// An entry with a stored path gets its directory under targetDir; the
					// directory and then the file are each checked against targetDir.
					if (entryPath != null && entryPath.length() > 0) {
						dirPath = work.targetDir + File.separator + entryPath;
					} else {
						dirPath = work.targetDir.getAbsolutePath();
					}
					
					File dir = checkEntryFile(new File(dirPath));
					
					if ((!dir.exists() || !dir.isDirectory()) && !FileUtils.createDirectory(context, dir.getParentFile(), dir.getName())) {
						throw new IOException(context.getString(R.string.error_extract_file));
					}
					
					File file = checkEntryFile(new File(dirPath, fileName));
					OutputStream outputStream = null;
					
					try {
						// open output stream
						try {
							outputStream = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							ErrorLogger.log(e);
							outputStream = null;
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
								try {
									outputStream = SdCardPermissionHelper.openOutputStream(context, file.getParentFile(), file.getName());
								} catch (Exception e1) {
									ErrorLogger.log(e1);
									outputStream = null;
								}
							}
						}
						
						// write data block
						int read;
						int cnt = 3;
						while ((read = entryInput.read(readBuffer)) != -1 && !work.overwrite) {
							outputStream.write(readBuffer, 0, read);
							
							work.doneSize += read;
							
							if (cnt++ >= 3) {
								publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
								cnt = 0;
							}
						}
						
						// 1 of 1 marks the entry complete regardless of its size.
						work.totalSize = 1;
						work.doneSize = 1;
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					} catch (IOException e) {
						ErrorLogger.log(e);
						throw e;
					} finally {
						if (outputStream != null) {
							outputStream.close();
						}
					}
				}
			} catch (IOException e) {
				// Only IOException is caught here; other exceptions propagate to extract().
				ErrorLogger.log(e);
				return false;
			} finally {
				if (entryInput != null) {
					try {
						entryInput.close();
					} catch (Exception e) {
					}
				}
			}
			
			return true;
		}
		
		/**
		 * Switches the job to flag 87 so cancel() and finish() target Un7Zip, then runs the native
		 * zip extractor; a false result becomes an exception for extract()'s catch.
		 */
		private boolean retryWithSevenZip() throws Exception {
			if (work.overwrite) {
				return true;
			}
			
			work.flags = 87;
			
			if (!extractZipWithPassword(work.password, work.encoding)) {
				throw new Exception(context.getString(R.string.error_extract_file));
			}
			return true;
		}
		
		/**
		 * Extracts a 7z archive with SevenZipListingExtractor. Without a password, a result of 20
		 * cancels the extractor, sets work.finished and returns true so finish() prompts; 0 marks
		 * completion and any other value fails. With a password any non-zero result fails.
		 * Exceptions are logged only when AppSettings animate is on.
		 */
		private boolean extract7zWithPassword(String password) {
			if (work.overwrite) {
				return true;
			}
			
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			
			final SevenZipListingExtractor zipFile = new SevenZipListingExtractor();
			
			zipFile.outputDir = work.targetDir.getAbsolutePath();
			
			try {
				if (!zipFile.openArchive(work.sourceFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "7Zip 파일 압축해제 실패");
					
					return false;
				}
				
				zipFile.password = password;
				
				work.doneCount = 0;
				work.totalCount = 0;
				
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					@Override
					public void onProgress(int percentage) {
						work.doneSize = percentage;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onFile(String name) {
						// Unlike the other listeners, onFile here counts every call, even one with
						// an empty or null name.
						work.doneCount++;
						work.doneSize = 0;
						work.totalSize = 100;
						work.name = name;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onMessage(String message) {
						work.doneSize = work.totalSize;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onError(int code) {
						zipFile.option = code;
						work.totalCount = zipFile.option;
					}

					@Override
					public void onFiles(String[] names) {
					}
				});
				
				if (TextUtils.isEmpty(zipFile.password)) {
					int result = zipFile.extract();					
					
					if (20 == result) {
						ErrorLogger.debug("Zipper", "Enter Password:");
						zipFile.setCancelled(true);
						work.finished = true;
						return true;
					} else if(result == 0) {
						work.totalSize = work.doneSize = 100;
						work.doneCount = work.totalCount;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					} else {
						return false;
					}
				} else if (0 != zipFile.extract()) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					
					return false;
				} else {
					work.totalSize = work.doneSize = 100;
					work.doneCount = work.totalCount;
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
			} catch (Exception e) {
				if (AppSettings.getInstance().animate) {
					ErrorLogger.log(e);
				}
				
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e1) {
				}
			}
			
			return true;
		}
		
		/**
		 * Native zip extraction through LegacyZipExtractor; the callers pass work.password as
		 * charset and work.encoding as password. Result handling matches extract7zWithPassword,
		 * but every exception is logged.
		 */
		private boolean extractZipWithPassword(String charset, String password) {
			if (work.overwrite) {
				return true;
			}
			
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			
			final LegacyZipExtractor zipFile = new LegacyZipExtractor();
			
			zipFile.outputDir = work.targetDir.getAbsolutePath();
			
			try {
				if (!zipFile.openArchive(work.sourceFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Zip 파일 압축해제 실패");
					
					return false;
				}
				
				zipFile.password = password;
				zipFile.charset = charset;
				
				work.doneCount = 0;
				work.totalCount = 0;
				
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					@Override
					public void onProgress(int percentage) {
						work.doneSize = percentage;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onFile(String name) {
						if (name != null && name.length() != 0) {
							work.doneCount++;
							work.doneSize = 0;
							work.totalSize = 100;
							work.name = name;
							
							publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							
							if (work.overwrite) {
								Un7Zip.cancelTask();
							}
						}						
					}
					
					@Override
					public void onMessage(String message) {
						work.doneSize = work.totalSize;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}						
					}
					
					@Override
					public void onError(int code) {
						zipFile.option = code;
						work.totalCount = zipFile.option;
					}

					@Override
					public void onFiles(String[] names) {
					}
				});
				
				if (TextUtils.isEmpty(zipFile.password)) {
					int result = zipFile.extract();					
					
					if (20 == result) {
						ErrorLogger.debug("Zipper", "Enter Password:");
						zipFile.setCancelled(true);
						work.finished = true;
						return true;
					} else if(result == 0) {
						work.totalSize = work.doneSize = 100;
						work.doneCount = work.totalCount;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					} else {
						return false;
					}
				} else if (0 != zipFile.extract()) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					
					return false;
				} else {
					work.totalSize = work.doneSize = 100;
					work.doneCount = work.totalCount;
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e1) {
				}
			}
			
			return true;
		}
		
		/**
		 * Decompresses a gzip file to one file in targetDir named after the source without its
		 * last extension, so data.gz gives data, while a name whose only dot is its last character
		 * is kept whole. The name is made unique first, and the file is written only when that
		 * name does not exist yet.
		 */
		private void extractGzip() throws Exception {
			if (work.overwrite) {
				return;
			}
			
			this.encoding = work.password;
			
			String name = work.currentFile;
			int m = work.currentFile.lastIndexOf('.');
			
			if(m >= 0 && m < (work.currentFile.length() - 1)) {
				name = work.currentFile.substring(0, m);
			}
			name = FileUtils2.generateUniqueNameWithSuffix(name, "", work.targetDir);
			
			File file = new File(work.targetDir, name);			
			
			if (!file.exists()) {
				GZIPInputStream input = new GZIPInputStream(new FileInputStream(work.sourceFile));
				OutputStream outputStream;
				int result;
				
				// Counts go 0/1, then 1/2 after the copy, then 2/2 at the end.
				work.totalCount = 1;
				work.doneCount = 0;
				
				if (!work.overwrite) {
					// open output stream
					try {
						outputStream = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						ErrorLogger.log(e);
						outputStream = null;
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
							try {
								outputStream = SdCardPermissionHelper.openOutputStream(context, file.getParentFile(), file.getName());
							} catch (Exception e1) {
								ErrorLogger.log(e1);
								outputStream = null;
							}
						}
					}
					
					try {
						// write data block
						int cnt = 3;
						while ((result = input.read(readBuffer)) != -1 && !work.overwrite) {
							outputStream.write(readBuffer, 0, result);
							
							work.doneSize += result;
							
							if (cnt++ >= 3) {
								publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
								cnt = 0;
							}
						}
						
						input.close();
					} finally {
						if (input != null) {
							input.close();
						}						
						outputStream.close();
					}
					
					work.doneCount += 1;
					work.totalCount += 1;
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
				
				work.doneCount = work.totalCount;
				publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			}
		}
		
		/**
		 * Same output naming and progress as extractGzip, for bzip2. The first two bytes must be B
		 * and Z or the file is rejected; they are read off here, so the decompressor receives the
		 * stream just past them.
		 */
		private void extractBz2() throws Exception {
			if (work.overwrite) {
				return;
			}
			
			this.encoding = work.password;
			
			FileInputStream fin = new FileInputStream(work.sourceFile);
			
			int b0 = fin.read();
			int b1 = fin.read();
			
			if (b0 != 'B') {
				fin.close();
				throw new Exception("Invalid bz2 file");
			}
			
			if (b1 != 'Z') {
				fin.close();
				throw new Exception("Invalid bz2 file");
			}
			
			String name = work.currentFile;
			int m = work.currentFile.lastIndexOf('.');
			
			if(m >= 0 && m < (work.currentFile.length() - 1)) {
				name = work.currentFile.substring(0, m);
			}
			name = FileUtils2.generateUniqueNameWithSuffix(name, "", work.targetDir);
			
			File file = new File(work.targetDir, name);			
			
			if (!file.exists()) {
				OutputStream outputStream;
				int result;
				org.apache.tools.bzip2.CBZip2InputStream input = new org.apache.tools.bzip2.CBZip2InputStream(fin, true);
				
				work.totalCount = 1;
				work.doneCount = 0;
				
				if (!work.overwrite) {
					// open output stream
					try {
						outputStream = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						ErrorLogger.log(e);
						outputStream = null;
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
							try {
								outputStream = SdCardPermissionHelper.openOutputStream(context, file.getParentFile(), file.getName());
							} catch (Exception e1) {
								ErrorLogger.log(e1);
								outputStream = null;
							}
						}
					}
					
					try {
						// write data block
						int cnt = 3;
						while ((result = input.read(readBuffer)) != -1 && !work.overwrite) {
							outputStream.write(readBuffer, 0, result);
							
							work.doneSize += result;
							
							if (cnt++ >= 3) {
								publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
								cnt = 0;
							}
						}
						
						input.close();
					} finally {
						if (input != null) {
							input.close();
						}						
						outputStream.close();
					}
					
					work.doneCount += 1;
					work.totalCount += 1;
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
				
				work.doneCount = work.totalCount;
				publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			}
		}
		
		/**
		 * Extracts with ThreadedZipExtractor into targetDir. Exceptions are logged and the method
		 * returns false.
		 */
		private boolean extractZipWith7z() {
			if (work.overwrite) {
				return true;
			}
			
			final ThreadedZipExtractor zipFile = new ThreadedZipExtractor();
			
			zipFile.outputDir = work.targetDir.getAbsolutePath();
			
			try {
				if (!zipFile.openArchive(work.sourceFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Zip 파일 압축해제 실패");
					
					return false;
				}
				
				work.doneCount = 0;
				// totalCount starts at 1, and onError may replace it with the error code.
				work.totalCount = 1;
				
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					@Override
					public void onProgress(int percentage) {
						work.doneSize = percentage;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onFile(String name) {
						if (name != null && name.length() != 0) {							
							work.doneCount++;
							work.doneSize = 0;
							work.totalSize = 100;
							work.name = name;
							
							publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							
							if (work.overwrite) {
								Un7Zip.cancelTask();
							}
						}						
					}
					
					@Override
					public void onMessage(String message) {
						work.doneSize = work.totalSize;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}						
					}
					
					@Override
					public void onError(int code) {
						zipFile.option = code;
						work.totalCount = zipFile.option;
					}

					@Override
					public void onFiles(String[] names) {
					}
				});
				
				if (0 != zipFile.extract()) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					
					return false;
				} else {
					work.totalSize = work.doneSize = 100;
					work.doneCount = work.totalCount;
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e1) {
				}
			}
			
			return true;
		}
		
		/**
		 * Checks the BZ signature, then chains the bzip2 decompressor into extractTarStream for
		 * the tar layer.
		 */
		private void extractBz2Tar() throws Exception {
			if (work.overwrite) {
				return;
			}
			
			FileInputStream fin = new FileInputStream(work.sourceFile);
			
			int b0 = fin.read();
			int b1 = fin.read();
			
			if (b0 != 'B') {
				fin.close();
				throw new Exception("Invalid bz2 file");
			}
			
			if (b1 != 'Z') {
				fin.close();
				throw new Exception("Invalid bz2 file");
			}
			
			extractTarStream(new org.apache.tools.bzip2.CBZip2InputStream(fin, true));
		}
		
		/**
		 * Two passes with the native library: ThreadedZipFileExtractor unpacks the outer layer
		 * into StoragePaths.tempDir, and the first file it reports becomes the new
		 * work.sourceFile, which extract7zArchive(true) extracts into targetDir and then deletes.
		 * If no non-empty output file was recorded, the first pass alone counts as success. A temp
		 * directory that cannot be made returns false.
		 */
		private boolean extractToCacheDir() {
			if (work.overwrite) {
				return true;
			}
			
			File dstCache = new File(StoragePaths.tempDir);

			if (!dstCache.exists()) {
				dstCache.mkdirs();
			}
			
			if (!dstCache.isDirectory()) {
				return false;
			}
			
			final ThreadedZipFileExtractor zipFile = new ThreadedZipFileExtractor();
			
			zipFile.outputDir = dstCache.getAbsolutePath();
			
			try {
				if (!zipFile.openArchive(work.sourceFile.getAbsolutePath())) {
					ErrorLogger.debug("Zipper", "Zip 파일 압축해제 실패");
					
					return false;
				}
				
				work.doneCount = 0;
				work.totalCount = 1;
				
				Un7Zip.clearListener();
				Un7Zip.addListener(new ArchiveCallback() {
					@Override
					public void onProgress(int percentage) {
						work.doneSize = percentage;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}
					}
					
					@Override
					public void onFile(String name) {
						if (name != null && name.length() != 0) {							
							work.doneCount++;
							work.doneSize = 0;
							work.totalSize = 100;
							work.name = name;
							
							publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							
							if (work.overwrite) {
								Un7Zip.cancelTask();
							}
							
							// remember the first extracted file for the second pass
							File cacheDir = new File(zipFile.outputDir);
							
							if (cacheDir.exists() && cacheDir.isDirectory()) {
								// Only the first reported name is kept, since later calls find the
								// output file already set.
								if (zipFile.getOutputFile() == null) {
									File outFile = new File(cacheDir, name);
									
									zipFile.setOutputFile(outFile);
								}
							}
						}
					}
					
					@Override
					public void onMessage(String message) {
						work.doneSize = work.totalSize;
						
						publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
						
						if (work.overwrite) {
							Un7Zip.cancelTask();
						}						
					}
					
					@Override
					public void onError(int code) {
						zipFile.option = code;
						work.totalCount = zipFile.option;
					}

					@Override
					public void onFiles(String[] names) {
					}
				});
				
				if (0 != zipFile.extract()) {
					ErrorLogger.debug("Zipper", "Failed to Extract (7zip)");
					
					return false;
				} else {
					work.totalSize = work.doneSize = 100;
					work.doneCount = work.totalCount;
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
				}
				
				File outputFile = zipFile.getOutputFile();
				
				if (outputFile != null && outputFile.exists() && outputFile.isFile() && outputFile.length() > 0) {
					// work.sourceFile stays pointed at the intermediate file for the rest of the
					// job.
					work.sourceFile = new File(outputFile.getAbsolutePath());
					work.doneSize = work.totalSize = work.doneCount = 0;
					work.totalCount = 1;
					
					publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
					
					if (!extract7zArchive(true)) {
						return false;
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e1) {
				}
			}
			
			return true;
		}
		
		/**
		 * Probes for the Un7Zip class once per application: the first call sets pendingFlag and
		 * loads the class, recording a failure in secondaryFlag, and later calls only read
		 * secondaryFlag. Class.forName also initializes the class, so a failure in its static
		 * setup shows up as an Error and is caught. With no application instance the method
		 * returns true.
		 */
		private boolean isUn7ZipAvailable() {
			if(ImageViewerApp.instance != null) {
				if(!ImageViewerApp.instance.pendingFlag) {
					ImageViewerApp.instance.pendingFlag = true;
					
					try {
						Class.forName("decorder.scapDec.Un7Zip");
					} catch (Exception  e) {
						ErrorLogger.log(e);
						ImageViewerApp.instance.secondaryFlag = true;
						return false;
					} catch (Error e) { 
						ErrorLogger.log(e);
						ImageViewerApp.instance.secondaryFlag = true;
						
						return false;
					}
				} else if(ImageViewerApp.instance.secondaryFlag) {
					return false;
				}
			}
			
			return true;
		}

		/**
		 * The arguments are not read; the notification is chosen from work.totalSize and
		 * work.doneSize. A positive total with nothing done calls notifyRunning, a positive total
		 * fully done calls notifyFailed, and a partly done total or a total of zero or less calls
		 * notifyDone.
		 */
		public void publishProgress(Long... values) {
			if (work.totalSize > 0) {
				if (work.doneSize == 0) {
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
		 * First cancels the native task for flags 85, 86, 87 and 82. A run with no error that was
		 * not cancelled either asks the service for a password, when work.finished is set and none
		 * is held, or marks the job paused; if requestPassword returns with work.encoding filled,
		 * the same worker runs again inside this call. With no password entered the run just ends.
		 * Errors and cancellations post work.note, or the generic extract error, to the service's
		 * uiHandler as message 0.
		 */
		protected void finish() {
			if (work.flags == 85) {
				try {
					UnEgg.cancelTask();
				} catch (Exception e) {
				}
			} else if (work.flags == 86) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else if (work.flags == 87) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else if (work.flags == 82) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}
			
			if (!work.started && !isCancelled()) {
				if (work.finished && TextUtils.isEmpty(work.encoding)) {
					service.requestPassword();
					
					if (!TextUtils.isEmpty(work.encoding)) {
						worker.execute();
						
						return;
					}
				} else {
					work.paused = true;
				}
			} else {
				if (TextUtils.isEmpty(work.note)) {
					work.note = context.getString(R.string.error_extract_file);
				}
				service.uiHandler.sendMessage(service.uiHandler.obtainMessage(0, work.note));
			}
			
			// Dropping the buffers here is why allocateBuffers checks for null when a later run
			// starts.
			readBuffer = null;
			writeBuffer = null;
			
			DeviceUtil.requestGc();
		}
		
		// real extract zip
		private void extractZipEntry(ZipFile zipFile, ZipEntry zipEntry) throws Exception {
			int cnt = 3;
			
			String name = zipEntry.getName();
			boolean directory = false;
		
			if (entryNames.containsKey(name)) {
				name = entryNames.get(name);
				if (name.endsWith("/")) {
					directory = true;
				}
			}
			checkEntryFile(new File(work.targetDir + "/" + name));
				
			work.name = name;
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			
			File file = new File(work.targetDir + "/" + name);
			
			ErrorLogger.debug("Zipper", "unCompressFile:" + file);
						
			if (!zipEntry.isDirectory() && !directory) {
				int result;
				
				if (!file.getParentFile().exists()) {
					if (!FileUtils.createDirectory(context, file.getParentFile().getParentFile(), file.getParentFile().getName())) {
						throw new IOException(context.getString(R.string.error_extract_file));
					}
				}
				
				// totalSize is the entry's declared size, which the ZipEntry API reports as -1
				// when unknown.
				work.totalSize = zipEntry.getSize();

				// open output stream
				OutputStream outputStream;		
				
				try {
					outputStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					ErrorLogger.log(e);
					outputStream = null;
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
						try {
							outputStream = SdCardPermissionHelper.openOutputStream(context, file.getParentFile(), file.getName());
						} catch (Exception e1) {
							ErrorLogger.log(e1);
							outputStream = null;
						}
					}
					
					if (outputStream == null) {							
						try {
							file = FileUtils2.getSafeFile(name, work.targetDir, true);
							
							outputStream = new FileOutputStream(file);
						} catch (Exception e1) {
							ErrorLogger.log(e1);
						}
					}
				}
				
				// read
				InputStream zis = zipFile.getInputStream(zipEntry);
				try {
					while ((result = zis.read(readBuffer)) > 0 && !work.overwrite) {
						outputStream.write(readBuffer, 0, result);
					
						work.doneSize += result;
					
						if (cnt++ >= 3) {
							publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							cnt = 0;
						}
					}
				} finally {
					zis.close();

					// Flush and close output file
					if (outputStream != null) {
						outputStream.close();
					}
				}
			} else {
				boolean result = FileUtils.createDirectory(context, file.getParentFile(), file.getName());
				
				if (!result) {
					throw new IOException(context.getString(R.string.error_extract_file));
				}
			}
			
			work.doneSize = 100;
			work.totalSize = 100;
			
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
		}
		
		
		/**
		 * Writes one RarReader entry the way extractZipEntry writes a zip entry, taking the name
		 * as stored and treating a trailing / as a directory. RarReader's entry stream is given
		 * writeBuffer, so this path needs the buffers allocated by execute().
		 */
		private void extractTarEntry(RarReader zipFile, RarEntry zipEntry) throws Exception {
			int cnt = 3;
			
			String name = zipEntry.getName();
			boolean directory = name.endsWith("/");
			checkEntryFile(new File(work.targetDir + "/" + name));
		
			work.name = name;
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
			
			File file = new File(work.targetDir + "/" + name);
			
			ErrorLogger.debug("Zipper", "unCompressFile:" + file);
						
			if (!zipEntry.isDirectory() && !directory) {
				int result;
				
				if (!file.getParentFile().exists()) {
					if (!FileUtils.createDirectory(context, file.getParentFile().getParentFile(), file.getParentFile().getName())) {
						throw new IOException(context.getString(R.string.error_extract_file));
					}
				}
				
				work.totalSize = zipEntry.getSize();

				// open output stream
				OutputStream outputStream;		
				
				try {
					outputStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					ErrorLogger.log(e);
					outputStream = null;
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardPermissionHelper.hasAccessToPath(context, file.getParentFile().getAbsolutePath())) {
						try {
							outputStream = SdCardPermissionHelper.openOutputStream(context, file.getParentFile(), file.getName());
						} catch (Exception e1) {
							ErrorLogger.log(e1);
							outputStream = null;
						}
					}
					
					if (outputStream == null) {							
						try {
							file = FileUtils2.getSafeFile(name, work.targetDir, true);
							
							outputStream = new FileOutputStream(file);
						} catch (Exception e1) {
							ErrorLogger.log(e1);
						}
					}
				}
				
				// read
				InputStream zis = zipFile.getInputStream(zipEntry, writeBuffer);
				try {
					while ((result = zis.read(readBuffer)) > 0 && !work.overwrite) {
						outputStream.write(readBuffer, 0, result);
					
						work.doneSize += result;
					
						if (cnt++ >= 3) {
							publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
							cnt = 0;
						}
					}
				} finally {
					zis.close();

					// Flush and close output file
					if (outputStream != null) {
						outputStream.close();
					}
				}
			} else {
				boolean result = FileUtils.createDirectory(context, file.getParentFile(), file.getName());
				
				if (!result) {
					throw new IOException(context.getString(R.string.error_extract_file));
				}
			}
			
			work.doneSize = 100;
			work.totalSize = 100;
			
			publishProgress(work.totalSize, work.doneSize, work.totalCount, work.doneCount);
		}
		
		/**
		 * Called after a branch completes without an early return, before work.started is cleared;
		 * it has no body.
		 */
		private void afterExtract() {
		}
	}
}
