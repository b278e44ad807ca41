/*
 * Undo record for one write into the hex editor: it keeps the offset, the written bytes and the
 * replaced bytes, and holds the activity only weakly so a pending record does not keep it from
 * being collected.
 */
package org.test.flashtest.editor.hex.a;

import java.lang.ref.WeakReference;

import org.test.flashtest.editor.hex.HexEditorActivity;

public class HexWriteOperation implements Operation {
    WeakReference<HexEditorActivity> activityRef;
    long offset;
    byte[] data;
    int length;
    byte[] oldData;
    int oldLength;

    public HexWriteOperation(HexEditorActivity activityRef, long offset, byte[] data, int length, byte[] oldData,
            int oldLength) {
        super();
        this.activityRef = new WeakReference<HexEditorActivity>(activityRef);
        this.offset = offset;
        this.data = data;
        this.length = length;
        this.oldData = oldData;
        this.oldLength = oldLength;
    }

    @Override
    public void redo() {
        if (activityRef.get() != null) {
        }

    }

    @Override
    public void undo() {
        // Does nothing once the activity is gone; otherwise the activity's undoWrite receives the
        // offset and the written bytes.
        if (activityRef.get() != null) {

            activityRef.get().undoWrite(offset, data, length);
        }

    }

}
