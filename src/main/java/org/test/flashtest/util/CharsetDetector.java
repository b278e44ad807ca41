/*
 * Guesses a text source's character encoding from a single read of up to 2048 bytes using
 * EncodingDetector. detectEncoding resolves a Uri to a file path when it can, and otherwise reads
 * through the content resolver. Both detect methods fall back to a locale-based charset when the
 * detected name is null or unsupported, and to UTF-8 when nothing could be read.
 */
package org.test.flashtest.util;

import android.net.Uri;
import android.text.TextUtils;

import com.encoding.detect.core.EncodingDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import dranoto.utils.ImageUtils;
import org.jalvovia.charset.LocaleCharsets;
import org.test.flashtest.ImageViewerApp;

public class CharsetDetector {
	private static final String TAG = CharsetDetector.class.getSimpleName();

	public String detectEncoding(Uri textFile) {
		String filePath = ImageUtils.getFilePathFromUri(ImageViewerApp.getInstance(), textFile);
		if (StringUtils.isNotEmpty(filePath)) {
			return detectFileEncoding(filePath);
		} else {
			try {
				InputStream is = ImageViewerApp.getInstance().getContentResolver().openInputStream(textFile);
				return detectStreamEncoding(is, true);
			} catch (Exception e) {
				Logger.error(e);
				// Only failures to open the stream land here; read errors are logged inside
				// detectStreamEncoding.
				return "UTF-8";
			}
		}
	}

	public String detectFileEncoding(String filePath) {
		String encoding = "";
		EncodingDetector detector = new EncodingDetector();
		byte[] buf = new byte[2048];
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(new File(filePath));
			int nread;
			// Only one read is made, so the sample may be shorter than the buffer. An empty file
			// leaves encoding empty, and the method returns UTF-8.
			if ((nread = fis.read(buf)) > 0) {
				detector.feed(buf, nread);

				String cs = detector.getResult().getName();
				if (cs != null && Charset.isSupported(cs)) {
					encoding = cs;
					Logger.debug(TAG, cs);
				} else {
					encoding = LocaleCharsets.getCharsetName(Locale.getDefault(), "UTF-8");
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger.error(e);
				}
			}
		}
		return TextUtils.isEmpty(encoding) ? "UTF-8" : encoding;
	}

	/**
	 * closeInput decides who owns the stream: true closes it here, and false leaves it open,
	 * already advanced by the bytes read.
	 */
	public String detectStreamEncoding(InputStream is, boolean closeInput) {
		String encoding = "";
		EncodingDetector detector = new EncodingDetector();
		byte[] buf = new byte[2048];
		try {
			int nread;
			if ((nread = is.read(buf)) > 0) {
				detector.feed(buf, nread);

				String cs = detector.getResult().getName();
				if (cs != null && Charset.isSupported(cs)) {
					encoding = cs;
					Logger.debug(TAG, cs);
				} else {
					encoding = LocaleCharsets.getCharsetName(Locale.getDefault(), "UTF-8");
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (closeInput && is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.error(e);
				}
			}
		}
		return TextUtils.isEmpty(encoding) ? "UTF-8" : encoding;
	}
}
