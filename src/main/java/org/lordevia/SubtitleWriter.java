package org.lordevia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class SubtitleWriter implements SubtitleParser {

    /**
     * Overwrites the file with the whole content encoded in charset.
     */
    protected void writeText(String charset, File file, final String content) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes(charset));
        out.close();
    }

}
