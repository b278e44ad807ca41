/*
 * Holds the transfer folder under external storage. storagePath can be reassigned, while
 * DEFAULT_PATH keeps the first value.
 */
package com.renvanix.core;

import android.os.Environment;

public class DownloadPath {
    public static String storagePath = Environment.getExternalStorageDirectory() + "/Zipper_TransPort";
    public final static String DEFAULT_PATH = Environment.getExternalStorageDirectory() + "/Zipper_TransPort";
}
