/*
 * Places text on the system clipboard as a plain-text clip labelled "text", doing nothing when the
 * text, the context or the clipboard service is null.
 */
package com.common.util.text.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts text on the system clipboard.
 */
public class ClipboardHelper {

	public static void copyText(CharSequence text, Context context) {
		if (text == null || context == null) {
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
		}
	}
}
