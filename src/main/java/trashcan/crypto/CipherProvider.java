package trashcan.crypto;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.test.flashtest.util.ErrorLogger;

/**
 * Provides ability to encrypt and decrypt strings.
 * 
 */
public class CipherProvider {
	private static StringCipher defaultCipher = null;
	private static StringCipher customCipher = null;

	/**
	 * 암호화해 주는 클래스를 반환한다.
	 */
	public static StringCipher getInstance() {
		if (customCipher != null) {
			return customCipher;
		}
		if (defaultCipher == null) {
			defaultCipher = new AesStringCipher();
		}
		return defaultCipher;
	}

	/**
	 * 문자열 암호화를 위한 인터페이스
	 * 
	 */
	public static interface StringCipher {
		/**
		 * 암호화한다.
		 * 
		 * @param src
		 * @return 암호화된 문자열을 반환하며 에러발생시에는 null을 반환한다
		 */
		public String encrypt(String src);

		/**
		 * 복호화한다.
		 * 
		 * @param src
		 * @return 복호화된 문자열을 반환하며 에러발생시에는 null을 반환한다
		 */
		public String decrypt(String src);

		/**
		 * Encodes a file name so that it can stand as a single path segment.
		 *
		 * @param name
		 * @return the encoded name, or null on error
		 */
		public String encodeName(String name);

		/**
		 * Turns a name made by encodeName back into the original name.
		 *
		 * @param encoded
		 * @return the original name, or null if the name was not made by encodeName
		 */
		public String decodeName(String encoded);
	}

	@SuppressLint("GetInstance")
	private static class AesStringCipher implements StringCipher {
		private final String key = "YOUR_AES_KEY_16B";

		@Override
		@SuppressLint("GetInstance")
		public String encrypt(String src) {
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			try {
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				String ret = null;
				byte[] enc = cipher.doFinal(src.getBytes());
				ret = Base64.encodeToString(enc, Base64.NO_WRAP);
				// / 를 _로 변환
				char[] array = ret.toCharArray();
				for (int ix = 0; ix < array.length; ++ix) {
					if (array[ix] == '/') {
						array[ix] = '_';
					}
				}
				ret = new String(array);
				return ret;
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			return null;
		}

		@Override
		@SuppressLint("GetInstance")
		public String decrypt(String encrypted) {
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			try {
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				String ret = null;
				// _를 /로 변환
				char[] array = encrypted.toCharArray();
				for (int ix = 0; ix < array.length; ++ix) {
					if (array[ix] == '_') {
						array[ix] = '/';
					}
				}
				encrypted = new String(array);
				byte[] enc = Base64.decode(encrypted, Base64.NO_WRAP);
				byte[] dec = cipher.doFinal(enc);
				ret = new String(dec);
				return ret;
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}

			return null;
		}

		// An encrypted string never holds '/', so it can serve as a file name.
		@Override
		public String encodeName(String name) {
			return encrypt(name);
		}

		@Override
		public String decodeName(String encoded) {
			return decrypt(encoded);
		}
	}
}
