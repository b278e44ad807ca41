/*
 * Sends one regular file. write puts the packet header and the JSON text field into a buffer and
 * ends with the file field's type and length. sendFile then streams the raw file content to the
 * output stream with progress callbacks. Both methods return false unless the file exists, is a
 * regular file and is readable.
 */
package com.renvanix.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.test.flashtest.util.ErrorLogger;
import com.renvanix.progress.TransferListener;

public class FileSendPacket implements OutgoingPacket {

	public String text;
	public File file;
	public int cmdId;
	public long timestamp;
	/**
	 * Package-private flag, set only through markSent.
	 */
	boolean sent;


	public boolean write(ByteBuffer buffer) throws UnsupportedEncodingException {
		boolean ret = true;
		if (file.exists() && file.isFile() && file.canRead()) {
			// encode string
			byte[] bytes = text.getBytes("UTF-8");

			// packet length
			long len = bytes.length + 8 + (8L + file.length());

			// write and advance buffer
			buffer.putInt(cmdId);
			// The length covers the string field (8 header bytes plus the text) and the file field
			// (8 header bytes plus the content). For example, 40 text bytes and a 1000-byte file
			// give 1056; the content itself never enters the buffer.
			buffer.putLong(len);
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
	 * Copies in reads of up to 65535 bytes until end of file, reporting progress only when the
	 * whole percentage rises. Any exception is logged and makes the result false, and the stream
	 * is flushed only on success.
	 */
	public boolean sendFile(TransferListener listener, OutputStream stream) {
		boolean ret = true;
		if (file.exists() && file.isFile() && file.canRead()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				byte[] bytes = new byte[65535];
				int len;
				int totalSend = 0;
				int totalSize = (int) file.length();
				int percent = 0;
				int prePercent = -1;
				while ((len = fis.read(bytes)) > -1) {
					stream.write(bytes, 0, len);
					totalSend += len;
					percent = (int) ((double) totalSend / (double) totalSize * 100);
					if (percent > prePercent) {
						listener.onProgress(this, totalSize, totalSend,
								percent);
						prePercent = percent;
					}
				}
				fis.close();
				stream.flush();
			} catch (Exception e) {
				ret = false;
				ErrorLogger.log(e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			ret = false;
		}

		return ret;
	}

	public int getType() {
		return 2;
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
