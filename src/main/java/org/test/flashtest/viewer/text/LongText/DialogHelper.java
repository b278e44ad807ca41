package org.test.flashtest.viewer.text.LongText;

import android.content.Context;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.viewer.text.bookmark.HistoryDatabase;

/**
 * The text viewer's hold on its database (TextViewer.db, ImageViewerApp.bookmarkManager, which
 * keeps its bookmarks and history): close ends the connection when the application releases its
 * resources.
 */
public class DialogHelper {

    private static DialogHelper instance;

    private final Context context;

    private DialogHelper(Context context) {
        this.context = context;
    }

    public static synchronized DialogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DialogHelper(context != null ? context.getApplicationContext() : null);
        }
        return instance;
    }

    public void close() {
        HistoryDatabase database = ImageViewerApp.bookmarkManager;
        if (database != null && database.isDatabaseOpen()) {
            database.getDatabase().close();
        }
    }
}
