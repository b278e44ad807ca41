/*
 * Receives a single file in stages that share one ByteBuffer and a BodyBuffer offset. readHeader
 * reads the JSON field's length and body. receiveFile reads the file field's 8-byte tail, checks
 * it against the JSON filesize, and streams that many bytes from the input into the download
 * directory. The headerRead and done flags turn finished stages into no-ops until reset.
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
public class FileRecvPacket implements IncomingPacket {

	private ByteBuffer buffer;
	public String json;
	/**
	 * Set by parseBody and cleared by reset, so repeated readHeader calls do nothing once the JSON
	 * has been parsed.
	 */
	private boolean headerRead;
	private boolean done;
	private int bodyLength;
	private long fileLength;
	public int cmdId;
	public long timestamp;
	public File file;
	private String fileName;

	public FileRecvPacket(ByteBuffer buffer) {
		this.buffer = buffer;
		this.json = "";
		this.headerRead = false;
		this.done = false;
		this.bodyLength = 0;
		this.fileLength = 0L;
		this.cmdId = 0;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * The BodyBuffer parameter shadows the ByteBuffer field: offsets come from the BodyBuffer,
	 * while parse and parseBody read the field. Offsets 0 to 8 hold a field type and the JSON
	 * length, and the JSON follows. Each parse step runs only when the offset lands exactly on its
	 * boundary, so a later call resumes from the stored offset.
	 */
	public void readHeader(InputStream input, BodyBuffer buffer, byte[] bytes)
			throws IOException {
		// read header
		if (!headerRead) {
			long offset = buffer.getOffset();
			long end;

			// read packet length
			if (offset < 8) {
				end = 8;
				MultiFileRecvPacket.readFully(input, buffer, bytes, end);
				offset = buffer.getOffset();
			}

			// parse packet length
			if (offset == 8) {
				parse();
			}

			// read packet body
			end = 8 + getBodyLength();
			if (offset < end) {
				MultiFileRecvPacket.readFully(input, buffer, bytes, end);
				offset = buffer.getOffset();
			}

			// parse packet body
			if (offset == end) {
				parseBody();
			}
		}
	}

	public void receiveFile(TransferListener listener, InputStream input,
			BodyBuffer buffer, byte[] bytes) throws Exception {
		if (!done) {
			long offset = buffer.getOffset();
			// The tail is the file field's type and length, 8 bytes after the JSON; with
			// bodyLength 120 it ends at offset 136.
			long end = getBodyLength() + 8 + 4 + 4;

			// read tail
			if (offset < end) {
				MultiFileRecvPacket.readFully(input, buffer, bytes, end);
			}

			// parse tail
			if (buffer.getOffset() == end) {
				// A length mismatch throws here, before any file is created.
				verifyLength();
			}

			long totalRead = 0;
			long totalLen = getFileLength();

			// recv file
			File dir = new File(DownloadPath.storagePath);
			dir.mkdirs();
			// The name comes from the received JSON, so it is resolved under the download
			// directory and rejected if it escapes it.
			file = resolveInDirectory(dir, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			try {
			int percent = 0;
			int prePercent = -1;
			int totalSize = (int) getFileLength();
			while (totalRead < totalLen) {
				long remain = totalLen - totalRead;
				int readLen = bytes.length;
				// Never reads past the announced size, so whatever follows the file on the stream
				// stays unread for the next packet.
				if (remain < readLen) {
					readLen = (int) remain;
				}
				int len = input.read(bytes, 0, readLen);
				if (len < 0) {
					throw new IOException("Connection closed before file was received");
				}
				totalRead += len;
				fos.write(bytes, 0, len);
				fos.flush();
				// A callback fires only when the whole percentage rises; for example, a 1000-byte
				// file read in 300-byte chunks reports 30, 60, 90 and 100.
				percent = (int) ((double) totalRead / (double) totalSize * 100);
				if (percent > prePercent) {
					listener.onProgress(this, totalSize, (int) totalRead,
							percent);
					prePercent = percent;
				}
			}
			} finally {
				fos.close();
			}
			// Reached only after the whole file has been written; an exception leaves done false.
			done = true;
		}
	}

	/**
	 * Reads the JSON length at offset 4, skipping the field type. This must run before parseBody,
	 * which needs bodyLength and continues from the position this leaves at 8.
	 */
	public void parse() {
		buffer.position(4);
		bodyLength = buffer.getInt();
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The target must lie strictly below the directory: "../x" under /d canonicalizes to /x, lacks
	 * the "/d/" prefix, and throws.
	 */
	private static File resolveInDirectory(File dir, String name)
			throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		// The appended separator stops /d from accepting a sibling such as /dx.
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		if (!path.startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Sets headerRead even when the JSON is empty or invalid; in that case fileName, fileLength
	 * and cmdId keep their previous values.
	 */
	public void parseBody() {
		byte[] bytes = new byte[bodyLength];
		String json = "";
		if (bodyLength > 0) {
			buffer.get(bytes, 0, bodyLength);
			if (bytes[0] != 0) {
				json = BytesDecoder.decodeBytes(bytes, "utf-8");
			}
		}
		this.json = json;
		headerRead = true;
		JSONObject obj;
		try {
			obj = new JSONObject(this.json);
			obj = new JsonReader(obj).optObject("fileinfo");
			if (obj != null) {
				JsonReader reader = new JsonReader(obj);
				this.fileName = reader.optString("filename", "");
				this.fileLength = reader.optLong("filesize", 0L);
				this.cmdId = reader.optInt("cmdId", 0);
			}
		} catch (Exception ignored) {
			ErrorLogger.log(ignored);
		}
	}

	/**
	 * Consumes the type and length ints that follow the JSON and requires that length to equal the
	 * filesize taken from the JSON.
	 */
	public void verifyLength() throws Exception {
		// type
		buffer.getInt();
		// length
		int length = buffer.getInt();
		if (fileLength != (long) length) {
			throw new Exception("File Length Error");
		}
	}

	public int getBodyLength() {
		return bodyLength;
	}

	public long getFileLength() {
		return this.fileLength;
	}

	/**
	 * Returns the packet to its pre-header state for reuse; cmdId, file, fileName and timestamp
	 * are left as they are.
	 */
	public void reset() {
		this.json = "";
		this.headerRead = false;
		this.done = false;
		this.bodyLength = 0;
		this.fileLength = 0L;
		buffer.clear();
	}

	public long getTimestamp() {
		return timestamp;
	}

}
