package org.test.flashtest.archive.java.lib.tools.zip.encrypted;

import net.lingala.zip4j.model.FileHeader;

/**
 * An entry of a zip archive read by RarReader, encrypted or not.
 */
public class RarEntry {

	final FileHeader header;

	RarEntry(FileHeader header) {
		this.header = header;
	}

	public String getName() {
		return header.getFileName();
	}

	public long getSize() {
		return header.getUncompressedSize();
	}

	public boolean isDirectory() {
		return header.isDirectory();
	}

	public boolean isEncrypted() {
		return header.isEncrypted();
	}

	/**
	 * The general purpose bit flag of the entry (bit 0: encrypted, bit 11 (0x800): UTF-8 name).
	 */
	public int getGeneralPurposeFlag() {
		byte[] flag = header.getGeneralPurposeFlag();
		if (flag == null || flag.length < 2) {
			return 0;
		}
		return (flag[0] & 0xff) | ((flag[1] & 0xff) << 8);
	}
}
