/*
 * Keeps the app's PIN on external storage as an encrypted string in a hidden directory, accessed
 * through one shared instance. savePassword encrypts and writes the PIN, or deletes the file for
 * null; checkPassword encrypts the candidate and compares it with the stored text; hasPassword
 * only checks that a non-empty file exists. readFile and writeFile do the text I/O in a given
 * charset.
 */
package pelmelix.pin;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

import trashcan.crypto.CipherProvider;

public class PasswordStore {
    private static final File passwordFile = new File(Environment.getExternalStorageDirectory() + "/.HiddenCabinet", ".password");
    private static final File backupFile = new File(Environment.getExternalStorageDirectory() + "/.HiddenCabinet", ".backup_account");

    private static volatile PasswordStore instance;

    /**
     * Double-checked locking: the volatile field makes the fully constructed instance visible to
     * other threads before they can skip the lock.
     */
    public static PasswordStore getInstance() {
        if (instance == null) {
            synchronized (PasswordStore.class) {
                if (instance == null) {
                    instance = new PasswordStore();
                }
            }
        }
        return instance;
    }

    private PasswordStore() {
    }

    public boolean checkPassword(String password) {
        String encrypted = CipherProvider.getInstance().encrypt(password);
        // Both sides are trimmed because readFile appends a newline after every line; the
        // comparison below also ignores case.
        encrypted = StringUtils.isNotEmpty(encrypted) ? encrypted.trim() : encrypted;

        String saved = "";
        try {
            saved = readFile(passwordFile, "UTF-8").trim();
        } catch (IOException e) {
            ErrorLogger.log(e);
        }

        return saved.equalsIgnoreCase(encrypted);
    }

    public boolean savePassword(String password) {
        boolean success = false;

        // Null clears the stored PIN, and the result then reports whether the file was deleted.
        if (password == null) {
            success = passwordFile.delete();
        } else {
            if (!passwordFile.getParentFile().exists())
                passwordFile.getParentFile().mkdirs();

            String encrypted = CipherProvider.getInstance().encrypt(password);

            try {
                // Replaces any earlier content, since FileOutputStream is opened without append.
                writeFile(passwordFile, encrypted, "UTF-8");
                success = true;
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }

        return success;
    }

    public boolean hasPassword() {
        return passwordFile.exists() && passwordFile.isFile() && passwordFile.length() > 0;
    }

    public String readFile(File file, String charsetName) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(in, charsetName);
            BufferedReader bufferedReader = new BufferedReader(reader);

            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = bufferedReader.readLine()) != null) {
                sb.append(s).append("\n");
            }
            return sb.toString();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    public void writeFile(File file, String data, String charsetName) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(out, charsetName);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);

            bufferedWriter.write(data);
            // The flush is needed because only the underlying stream is closed below, and closing
            // it does not write out data still held in the buffered writer.
            bufferedWriter.flush();
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

}
