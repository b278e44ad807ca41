package org.test.flashtest.ext.compress.archive.zip.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Writes a zip from entries and their bytes, at a chosen compression level (0-9). Without a
 * password it is a plain zip with each entry's time; with one, every file is encrypted with the
 * standard zip encryption (zip4j writes it then).
 */
public class ZipOutputStream extends OutputStream {

	private final OutputStream out;
	private java.util.zip.ZipOutputStream plain;
	private net.lingala.zip4j.io.ZipOutputStream encrypted;
	private String password;
	private int level = Deflater.DEFAULT_COMPRESSION;
	private boolean entryOpen = false;

	public ZipOutputStream(OutputStream out) {
		this.out = out;
	}

	/** Must be set before the first entry. */
	public void setPassword(String password) {
		this.password = password;
	}

	public void setLevel(int level) {
		this.level = level;
		if (plain != null) {
			plain.setLevel(level);
		}
	}

	public void putNextEntry(ZipEntry2 entry) throws IOException {
		closeEntry();
		if (password != null && password.length() > 0) {
			if (encrypted == null) {
				encrypted = new net.lingala.zip4j.io.ZipOutputStream(out);
			}
			ZipParameters parameters = new ZipParameters();
			parameters.setSourceExternalStream(true);
			parameters.setFileNameInZip(entry.getName());
			if (entry.isDirectory()) {
				parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
			} else {
				parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				parameters.setCompressionLevel(level < 0 ? Zip4jConstants.DEFLATE_LEVEL_NORMAL : level);
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				parameters.setPassword(password);
			}
			try {
				encrypted.putNextEntry(null, parameters);
			} catch (ZipException e) {
				throw new IOException(e.getMessage(), e);
			}
		} else {
			if (plain == null) {
				plain = new java.util.zip.ZipOutputStream(out);
				plain.setLevel(level);
			}
			ZipEntry zipEntry = new ZipEntry(entry.getName());
			if (entry.getTime() > 0) {
				zipEntry.setTime(entry.getTime());
			}
			plain.putNextEntry(zipEntry);
		}
		entryOpen = true;
	}

	public void closeEntry() throws IOException {
		if (!entryOpen) {
			return;
		}
		entryOpen = false;
		if (encrypted != null) {
			try {
				encrypted.closeEntry();
			} catch (ZipException e) {
				throw new IOException(e.getMessage(), e);
			}
		} else if (plain != null) {
			plain.closeEntry();
		}
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		if (encrypted != null) {
			encrypted.write(buffer, offset, length);
		} else if (plain != null) {
			plain.write(buffer, offset, length);
		} else {
			throw new IOException("no entry");
		}
	}

	@Override
	public void flush() throws IOException {
		if (plain != null) {
			plain.flush();
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		closeEntry();
		if (encrypted != null) {
			try {
				encrypted.finish();
			} catch (ZipException e) {
				throw new IOException(e.getMessage(), e);
			}
			encrypted.close();
		} else if (plain != null) {
			plain.close();
		} else {
			out.close();
		}
	}
}
