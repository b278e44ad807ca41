/*
 * Contract for a reversible edit that UndoStack steps through both ways.
 */
package org.test.flashtest.editor.hex.a;

public interface Operation {
    public void undo();
    public void redo();
}
