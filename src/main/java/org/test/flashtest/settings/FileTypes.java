/*
 * Shared static constants: a translucent highlight colour, a table of file extensions stored as
 * char arrays, and a store-type enum whose toString returns a lowercase label.
 */
package org.test.flashtest.settings;

import android.graphics.Color;

public class FileTypes {
    /**
     * Alpha 0x3c (60 of 255) makes the blue highlight mostly transparent.
     */
    public static final int highlightColor = Color.argb(0x3c, 0x2e, 0x86, 0xc1);

    /**
     * Lowercase extensions without the leading dot, stored as char arrays; the array is public and
     * can be changed by any caller.
     */
    public static char[][] extensions = {
            "3gp".toCharArray(),
            "apk".toCharArray(),
            "asf".toCharArray(),
            "avi".toCharArray(),
            "bmp".toCharArray(),
            "doc".toCharArray(),
            "docx".toCharArray(),
            "gif".toCharArray(),
            "htm".toCharArray(),
            "html".toCharArray(),
            "jar".toCharArray(),
            "jpg".toCharArray(),
            "jpeg".toCharArray(),
            "mp3".toCharArray(),
            "mp4".toCharArray(),
            "ogg".toCharArray(),
            "pdf".toCharArray(),
            "pdf".toCharArray(),
            "png".toCharArray(),
            "ppt".toCharArray(),
            "pptx".toCharArray(),
            "swf".toCharArray(),
            "txt".toCharArray(),
            "wav".toCharArray(),
            "wma".toCharArray(),
            "wmv".toCharArray(),
            "xls".toCharArray(),
            "zip".toCharArray(),
    };

    /**
     * toString gives the label, e.g. ONESTORE prints as "onestore", while name() still returns the
     * constant name.
     */
    public static enum StoreType {
        ONESTORE("onestore"),
        ;

        private final String label;
        private StoreType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
