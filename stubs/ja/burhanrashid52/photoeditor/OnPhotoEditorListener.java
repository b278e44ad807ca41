/*
 * Stand-in for the PhotoEditor library (ja.burhanrashid52.photoeditor), which no registry serves,
 * written from the photo editor's and the comic viewers' calls under the names those calls use.
 */
package ja.burhanrashid52.photoeditor;

import android.view.View;

/** Hears what happens on the editor: a text tapped for editing, views added, removed or moved. */
public interface OnPhotoEditorListener {
    /** A text view was tapped: its text and colour. */
    void onEditTextChangeListener(View view, String text, int colorCode);

    /** A view was added; count views are now on the picture. */
    void onAddViewListener(ViewType type, int count);

    /** A view was removed; count views are left. */
    void onRemoveViewListener(int count);

    /** A view of this type was removed; count views are left. */
    void onRemoveViewListener(ViewType type, int count);

    /** A view starts to be moved. */
    void onStartViewChangeListener(ViewType type);

    /** A view stopped being moved. */
    void onStopViewChangeListener(ViewType type);
}
