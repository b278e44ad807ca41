/*
 * Reads a font's full name from a TrueType file by walking its table directory to the name table
 * and decoding name records with ID 4, choosing the encoding by platform. readFontName opens the
 * file into the shared file field, which the helpers read big-endian, and closes it before
 * returning. An I/O failure, a non-TrueType file or no usable name gives null.
 */
package org.test.flashtest.fingerpainter.fonts;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.test.flashtest.util.ErrorLogger;

class FontNameReader {

	/**
	 * Platform IDs as stored in name records; records with any other platform are skipped.
	 */
	public final short platformUnicode = 0;
	public final short platformMacintosh = 1;
	public final short platformIso = 2;
	public final short platformWindows = 3;

	private RandomAccessFile file;

	FontNameReader() {
		file = null;
	}

	public String readFontName(String fontFilePath) {
		String fontName = null;
		try {
			file = new RandomAccessFile(fontFilePath, "r");
			int magic = readInt();
			// Only the two TrueType signatures are accepted; any other file leaves fontName null.
			if (magic == ('t' << 24 | 'r' << 16 | 'u' << 8 | 'e') || magic == 0x00010000) {
				int numTables = readUnsignedShort();
				// Skip searchRange, entrySelector and rangeShift.
				readUnsignedShort();
				readUnsignedShort();
				readUnsignedShort();
				// Each table directory entry is 16 bytes: tag, checksum, offset and length.
				for (int i = 0; i < numTables; i++) {
					int tableTag = readInt();
					@SuppressWarnings("unused")
					int checkSum = readInt();
					int offset = readInt();
					int length = readInt();
					if (tableTag == ('n' << 24 | 'a' << 16 | 'm' << 8 | 'e')) {
						fontName = "";
						byte[] nameTable = new byte[length];
						file.seek(offset);
						readFully(nameTable);

						// The header holds the record count at byte 2 and the start of string
						// storage at byte 4. Records are 12 bytes from byte 6, with the name ID at
						// +6, the length at +8 and the offset into storage at +10.
						int count = readUnsignedShortAt(nameTable, 2);
						int stringsOffset = readUnsignedShortAt(nameTable, 4);
						for (int j = 0; j < count; j++) {
							int pos = 6 + j * 12;
							int platformId = readUnsignedShortAt(nameTable, pos);
							int languageID = readUnsignedShortAt(nameTable, pos + 2);
							int name = readUnsignedShortAt(nameTable, pos + 6);
							// Every matching record is decoded, and the last one that fits
							// overwrites fontName.
							if (name == 4) {
								if (!(platformId == platformUnicode || platformId == platformMacintosh
								    || platformId == platformIso || platformId == platformWindows))
									continue;
								int len = readUnsignedShortAt(nameTable, pos + 8);
								int off = readUnsignedShortAt(nameTable, pos + 10)
								    + stringsOffset;
								// Skips records whose string would pass the end of the
								// table.
								if (off < 0 || off + len > nameTable.length) {
									continue;
								}
								StringBuilder sb = new StringBuilder();
								if (platformId == platformUnicode) {
									sb.append(new String(nameTable, off, len, "UTF-16"));
								} else if (platformId == platformMacintosh) {
									if (languageID == 3) {
										sb.append(new String(nameTable, off, len, "EUC-KR"));
									} else {
										sb.append(new String(nameTable, off, len));
									}
								} else if (platformId == platformIso) {
									sb.append(new String(nameTable, off, len, "US-ASCII"));
								} else if (platformId == platformWindows) {
									sb.append(new String(nameTable, off, len, "UTF-16"));
								}
								fontName = sb.toString();
								ErrorLogger.log("FontListManager", fontName);
							}
						}
						if (!TextUtils.isEmpty(fontName))
							break;
					}
				}
				// No name table gave a usable name
				if (TextUtils.isEmpty(fontName))
					fontName = null;
			}
		} catch (FileNotFoundException e) {
			fontName = null;
		} catch (IOException e) {
			fontName = null;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					ErrorLogger.logException(e);
				}
			}
		}
		return fontName;
	}

	/**
	 * At end of file read returns -1, which the mask turns into 255, so the helpers return 0xff
	 * bytes rather than throwing.
	 */
	private int readByte() throws IOException {
		return file.read() & 0xff;
	}

	private int readUnsignedShort() throws IOException {
		return readByte() << 8 | readByte();
	}

	private int readInt() throws IOException {
		return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
	}

	private void readFully(byte[] b) throws IOException {
		// A single read call; a short read throws, and readFontName turns that into a null result.
		int count = file.read(b);
		if (count != b.length) {
			throw new IOException();
		}
	}

	private int readUnsignedShortAt(byte[] b, int index) {
		return (b[index] & 0xff) << 8 | b[index + 1] & 0xff;
	}
}
