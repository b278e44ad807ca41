/*
 * Receives one entry of a multi-file transfer. readHeader reads the index, count and total-size
 * fields and the JSON into the shared ByteBuffer, tracking progress through the BodyBuffer offset.
 * receiveFile then checks the file field's length and writes the entry under the download
 * directory: it creates directories, creates empty files, or streams the content. The static
 * readFully helper is also used by FileRecvPacket.
 */
package com.renvanix.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.test.flashtest.util.ErrorLogger;
import com.renvanix.core.BodyBuffer;
import com.renvanix.core.DownloadPath;
import com.renvanix.control.JsonReader;
import com.renvanix.progress.TransferListener;
import com.renvanix.util.text.BytesDecoder;

@SuppressWarnings("unused")
public class MultiFileRecvPacket implements IncomingPacket {

	private ByteBuffer buffer;
	public String json;
	private int bodyLength;
	private long fileLength;
	public int cmdId;
	public File file;
	private String fileName;
	public int index;
	public int count;
	private boolean isDirectory;
	/**
	 * Value of the long field read in readHeader; it is not reset between entries.
	 */
	public long totalSize;
	/**
	 * Tag for the length-mismatch log entry in verifyLength.
	 */
	private final String logTag = "MultiFileSendAck";
	public MultiFileRecvPacket(ByteBuffer buffer) {
		this.buffer = buffer;
		this.json = "";
		this.bodyLength = 0;
		this.fileLength = 0L;
		this.cmdId = 0;
		this.index = 0;
		this.count = 0;
		this.isDirectory = false;
	}

	/**
	 * Reads the fields in wire order, each end extending from the current offset. From offset 0
	 * the ends are 12, 24, 40, 48 and then 48 plus bodyLength. There is no guard flag, so each
	 * call reads a fresh header. The ByteBuffer is named through this because the parameter
	 * shadows it.
	 */
	public void readHeader(InputStream input, BodyBuffer buffer, byte[] bytes)
			throws IOException {
		long offset = buffer.getOffset();
		long end;
		end = offset + 4 + 4 + 4;
		readFully(input, buffer, bytes, end);
		offset = buffer.getOffset();
		if (offset == end) {
			// index type
			this.buffer.getInt();
			// index length
			this.buffer.getInt();
			// index value
			index = this.buffer.getInt();
		}
		
		end = offset + 4 + 4 + 4;
		readFully(input, buffer, bytes, end);
		offset = buffer.getOffset();
		if (offset == end) {
			// count type
			this.buffer.getInt();
			// count length
			this.buffer.getInt();
			// count value
			count = this.buffer.getInt();
		}
		
		end = offset + 4 + 4 + 8;
		readFully(input, buffer, bytes, end);
		offset = buffer.getOffset();
		if (offset == end) {
			// long type
			this.buffer.getInt();
			// long length
			this.buffer.getInt();
			// long value
			totalSize = this.buffer.getLong();
		}
		
		
		end = offset + 4 + 4;
		readFully(input, buffer, bytes, end);
		offset = buffer.getOffset();
		if (offset == end) {
			// json type
			this.buffer.getInt();
			// json length
			bodyLength = this.buffer.getInt();
		}
		
		// Extends from the JSON-header end rather than from offset, so the body boundary stays
		// correct even if the header step did not complete.
		end = end + bodyLength;
		if (offset < end) {
			readFully(input, buffer, bytes, end);
			offset = buffer.getOffset();
		}
		if (offset == end) {
			parse();
		}
	}

	/**
	 * Fills bytes at the position of the running offset, so the array must reach end. The
	 * BodyBuffer offset is updated after every read, so an exception leaves it at the count
	 * actually received. A stream that ends early throws.
	 */
	static void readFully(InputStream input, BodyBuffer buffer,
			byte[] bytes, long end) throws IOException {
		long offset = buffer.getOffset();
		while (offset < end) {
			int len = input.read(bytes, (int) offset, (int) (end - offset));
			if (len < 0) {
				throw new IOException("Unexpected end of stream");
			}
			offset += len;
			buffer.setOffset(offset);
		}
	}

	/**
	 * Must follow readHeader. It reads the 8-byte file field header after the JSON, checks its
	 * length against filesize, then resolves the received name under the download directory.
	 * Directories and zero-length files report 1 of 1 progress; other files are streamed up to
	 * exactly filesize bytes, leaving later stream bytes untouched.
	 */
	public void receiveFile(TransferListener listener, InputStream input,
			BodyBuffer buffer, byte[] bytes) throws Exception {
		long offset = buffer.getOffset();
		long end;
		end = offset + 4 + 4;
		if (offset < end) {
			readFully(input, buffer, bytes, end);
		}
		if (buffer.getOffset() == end) {
			verifyLength();
		}
		long totalRead = 0;
		long totalLen = getFileLength();

		// recv file
		File dir = new File(DownloadPath.storagePath);
		dir.mkdirs();
		this.file = resolveInDirectory(dir, fileName);
		if (isDirectory()) {
			// Creates nested folders, because createRelativeFileEntryPacket sends names that
			// include the parent path.
			this.file.mkdirs();
			listener.onProgress(this, index, count, 1, 1);
		} else {
			FileOutputStream fos;
			long len = 0;
			int percent = 0;
			int prePercent = -1;
			int totalSize = (int) getFileLength();
			if (totalSize > 0) {
				fos = new FileOutputStream(this.file);
				try {
				while (totalRead < totalLen) {
					long remain = totalLen - totalRead;
					long readLen = bytes.length;
					if (remain < readLen) {
						readLen = (int) remain;
					}
					len = input.read(bytes, 0, (int) readLen);
					if (len < 0) {
						throw new IOException("Connection closed before file was received");
					}
					totalRead += len;
					fos.write(bytes, 0, (int) len);
					fos.flush();
					percent = (int) ((double) totalRead / (double) totalSize * 100);
					if (percent > prePercent) {
						listener.onProgress(this, index, count, totalSize,
								totalRead);
						prePercent = percent;
					}
				}
				} finally {
					fos.close();
				}
			} else {
				this.file.createNewFile();
				listener.onProgress(this, index, count, 1, 1);
			}
		}
	}

	/**
	 * Reads bodyLength bytes from the ByteBuffer position left by readHeader. If the JSON is
	 * invalid or lacks fileinfo, the file fields keep their earlier values; after reset,
	 * fileLength is 0 and isDirectory is false.
	 */
	public void parse() {
		String json = "";
		byte[] bytes = new byte[bodyLength];
		if (bodyLength > 0) {
			buffer.get(bytes, 0, bodyLength);
			if (bytes[0] != 0) {
				json = BytesDecoder.decodeBytes(bytes, "utf-8");
			}
		}
		this.json = json;
		JSONObject obj;
		try {
			obj = new JSONObject(this.json);
			obj = new JsonReader(obj).optObject("fileinfo");
			if (obj != null) {
				JsonReader reader = new JsonReader(obj);
				this.fileName = reader.optString("filename", "");
				this.fileLength = reader.optLong("filesize", 0L);
				this.isDirectory = reader.optBoolean("isdirectory", false);
				this.cmdId = reader.optInt("cmdId", 0);
			}
		} catch (Exception ignored) {
			ErrorLogger.log(ignored);
		}
	}

	/**
	 * Consumes the file field's type and length and requires the length to equal the JSON
	 * filesize, logging both values before throwing.
	 */
	public void verifyLength() throws Exception {
		// type
		buffer.getInt();
		// length
		int length = buffer.getInt();
		if (fileLength != (long) length) {
			ErrorLogger.log(logTag, "length=" + length + ",fileLeng="
					+ fileLength);
			throw new Exception("File Length Error");
		}
	}

	public long getFileLength() {
		return this.fileLength;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix check, so "../x" under /d becomes
	 * /x and throws.
	 */
	private static File resolveInDirectory(File dir, String name)
			throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		// Unlike the single-file version, a name that resolves to the directory itself is
		// accepted.
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	public boolean isDirectory() {
		return this.isDirectory;
	}

	/**
	 * Clears the per-entry size, JSON and directory state for the next entry; index, count,
	 * totalSize and fileName are kept.
	 */
	public void reset() {
		this.json = "";
		this.bodyLength = 0;
		this.fileLength = 0L;
		this.isDirectory = false;
		buffer.clear();
	}

	public long getTotalSize() {
		return totalSize;
	}

}
