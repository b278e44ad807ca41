package org.test.flashtest.archive.java.lib.tools.zip.encrypted;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.model.FileHeader;

/**
 * Reads a zip archive whose entries may be encrypted (ZipCrypto or AES), through zip4j.
 */
public class RarReader {

	private final ZipFile zipFile;

	public RarReader(File file) throws IOException {
		this(file, null);
	}

	/**
	 * encoding: charset of the entry names that are not flagged as UTF-8.
	 */
	public RarReader(File file, String encoding) throws IOException {
		try {
			zipFile = new ZipFile(file);
			if (encoding != null && encoding.length() > 0) {
				zipFile.setFileNameCharset(encoding);
			}
		} catch (ZipException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public Enumeration<RarEntry> getEntries() throws IOException {
		Vector<RarEntry> entries = new Vector<RarEntry>();
		try {
			List<?> headers = zipFile.getFileHeaders();
			if (headers != null) {
				for (Object header : headers) {
					entries.add(new RarEntry((FileHeader) header));
				}
			}
		} catch (ZipException e) {
			throw new IOException(e.getMessage(), e);
		}
		return entries.elements();
	}

	/**
	 * The password is turned into bytes with encoding, as the archiver that made the archive did.
	 */
	public void setPassword(String password, String encoding) throws IOException {
		byte[] bytes;
		try {
			bytes = (encoding != null && encoding.length() > 0) ? password.getBytes(encoding) : password.getBytes();
		} catch (UnsupportedEncodingException e) {
			bytes = password.getBytes();
		}
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xff);
		}
		try {
			zipFile.setPassword(chars);
		} catch (ZipException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * buffer: the caller's read buffer; zip4j keeps its own.
	 */
	public InputStream getInputStream(RarEntry entry, byte[] buffer) throws IOException {
		try {
			return zipFile.getInputStream(entry.header);
		} catch (ZipException e) {
			if (e.getCode() == ZipExceptionConstants.WRONG_PASSWORD
					|| (e.getMessage() != null && e.getMessage().toLowerCase().contains("password"))) {
				throw new PasswordException(e.getMessage());
			}
			throw new IOException(e.getMessage(), e);
		}
	}

	public void close() {
		// zip4j opens the file for each stream and closes it with the stream
	}
}
