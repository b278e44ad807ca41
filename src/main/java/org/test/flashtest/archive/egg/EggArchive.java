package org.test.flashtest.archive.egg;

import decorder.scapDec.UnEgg;

import java.io.File;

/**
 * One egg or alz archive extracted through the native egg library (UnEgg). The entry list comes
 * from UnEgg.getFileInfoListTask, one row per entry: "name|packed size|size|encrypted (1)".
 */
public class EggArchive {

	public String outputDir = "";
	public String password = "";
	/**
	 * Charset of the entry names; empty lets the library decide.
	 */
	public String encoding = "";
	public long fileCount = 0;

	private String archivePath = null;
	private boolean encrypted = false;

	/**
	 * Reads the entry list. False when the file is missing or the library cannot list it.
	 */
	public boolean openArchive(String path) {
		archivePath = null;
		fileCount = 0;
		encrypted = false;
		File f = new File(path);
		if (!f.exists() || !f.isFile()) {
			return false;
		}
		String[] rows = UnEgg.getFileInfoListTask(path);
		if (rows == null) {
			return false;
		}
		for (String row : rows) {
			if (row == null || row.length() == 0) {
				continue;
			}
			fileCount++;
			String[] fields = row.split("\\|");
			if (fields.length > 3 && "1".equals(fields[3].trim())) {
				encrypted = true;
			}
		}
		archivePath = path;
		return true;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * Extracts every entry into outputDir. result[0] gets the library's code (19: a password is
	 * needed, 20: wrong password, 18: a part of a split archive is missing).
	 */
	public boolean extract(int[] result) {
		if (archivePath == null) {
			result[0] = UnEgg.RESULT_ERROR;
			return false;
		}
		int ret = UnEgg.extractTask(archivePath, outputDir, password == null ? "" : password, encoding);
		result[0] = ret;
		return ret == UnEgg.Result_Success;
	}

	/**
	 * Extracts the entries at the given indices of the entry list into outputDir.
	 */
	public boolean extract(int[] result, long[] indices) {
		if (archivePath == null) {
			result[0] = UnEgg.RESULT_ERROR;
			return false;
		}
		int ret = UnEgg.selArrExtractTask(archivePath, outputDir, password == null ? "" : password, encoding, indices, indices.length);
		result[0] = ret;
		return ret == UnEgg.Result_Success;
	}

	public void close() {
		archivePath = null;
	}
}
