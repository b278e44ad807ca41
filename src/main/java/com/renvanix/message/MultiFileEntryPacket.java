/*
 * One entry of a multi-file transfer, which may be a file or a directory. write serializes index,
 * count and timestamp as typed numeric fields, then the JSON string field and the file field
 * header. sendFile streams the entry's content and reports progress as index, count, total and
 * sent values. parent links the entry to the MultiFileSendPacket that marks it sent.
 */
package com.renvanix.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.test.flashtest.util.ErrorLogger;
import com.renvanix.progress.TransferListener;

public class MultiFileEntryPacket implements OutgoingPacket {

	public String text;
	public File file;
	public int cmdId;
	public int index;
	public int count;
	public long timestamp;
	boolean sent;
	/**
	 * Set by the constructor; MultiFileSendPacket.markSent reaches this entry only if it was also
	 * registered with addEntry.
	 */
	public MultiFileSendPacket parent;
	
	public MultiFileEntryPacket(String text, File file, int index, int count, long timestamp,
			MultiFileSendPacket parent) {
		this.text = text;
		this.file = file;
		this.cmdId = 5;
		this.index = index;
		this.count = count;
		this.timestamp = timestamp;
		this.parent = parent;
		this.sent = false;
	}

	public boolean write(ByteBuffer buffer) throws UnsupportedEncodingException {
		boolean ret = true;
		// Checks only existence and readability, so directories also get a header.
		if (file.exists() && file.canRead()) {
			// encode string
			byte[] bytes = text.getBytes("UTF-8");

			// packet length: index, count and timestamp fields and the string
			// field header, then the file field header and file content
			long len = bytes.length + 48 + (8L + file.length());

			// write and advance buffer
			buffer.putInt(cmdId);
			// 48 covers the index and count fields (12 bytes each), the timestamp field (16) and
			// the string field header (8); the extra 8 is the file field header. For example, 50
			// text bytes and a 200-byte file give 306.
			buffer.putLong(len);
			// Each numeric field is a type, a byte width and a value: type 3 with width 4 for the
			// ints, and type 4 with width 8 for the long.
			buffer.putInt(3);
			buffer.putInt(4);
			buffer.putInt(index);

			buffer.putInt(3);
			buffer.putInt(4);
			buffer.putInt(count);

			buffer.putInt(4);
			buffer.putInt(8);
			buffer.putLong(timestamp);

			buffer.putInt(1);
			buffer.putInt(bytes.length);
			buffer.put(bytes);
			buffer.putInt(2);
			buffer.putInt((int) file.length());
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Directories and empty files send no content and report 1 of 1. Other files are copied in
	 * reads of up to 65535 bytes. Any exception is logged and makes the result false.
	 */
	public boolean sendFile(TransferListener listener, OutputStream stream) {
		boolean ret = true;
		if (file.exists() && file.isDirectory()) {
			listener.onProgress(this, index, count, 1, 1);
			try {
				stream.flush();
			} catch (IOException e) {
				ErrorLogger.log(e);
			}
		} else if (file.exists() && file.isFile() && file.canRead()) {
			try {
				int fileLength = (int) file.length();
				if (fileLength > 0) {
					FileInputStream fis = new FileInputStream(file);
					try {
					byte[] bytes = new byte[65535];
					int len;
					int totalSend = 0;
					int totalSize = (int) file.length();
					int percent = 0;
					int prePercent = -1;
					while ((len = fis.read(bytes)) > -1) {
						stream.write(bytes, 0, len);
						totalSend += len;
						percent = (int) ((double) totalSend
								/ (double) totalSize * 100);
						if (percent > prePercent) {
							listener.onProgress(this, index, count,
									totalSize, totalSend);
							prePercent = percent;
						}
						Thread.sleep(0);
					}
					// The final call reports totalSize of totalSize even if the last percentage
					// step already fired.
					listener.onProgress(this, index, count, totalSize, totalSize);
					} finally {
						fis.close();
					}
					stream.flush();
				} else {
					listener.onProgress(this, index, count, 1, 1);
					stream.flush();
				}
			} catch (Exception e) {
				ret = false;
				ErrorLogger.log(e);
			}
		} else {
			ret = false;
		}

		return ret;
	}

	public int getType() {
		return 5;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isSent() {
		return sent;
	}

	public void markSent() {
		this.sent = true;
	}

}
