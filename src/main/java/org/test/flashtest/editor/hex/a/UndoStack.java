/*
 * Linear undo history: position indexes the last applied operation, with -1 meaning none, and
 * every method is synchronized on the stack.
 */
package org.test.flashtest.editor.hex.a;

import java.util.ArrayList;
import java.util.List;

public class UndoStack {
    private int position = -1;
    private List<Operation> operations = new ArrayList<Operation>();

    /**
     * push applies the new operation by calling redo; e.g. [A,B,C] at position 0 becomes [A,D] at
     * position 1.
     */
    public synchronized void push(Operation op) {
        // 최상위 레벨이 아닌 경우 - redo stack이 있는 경우
        // redo stack 없애기,
        for (int i = operations.size() - 1; i > position; i--) {
            operations.remove(i);
        }
        operations.add(op);
        redo();
    }

    public synchronized void redo() {
        if (operations.size() > position + 1) {
            int realPos = position + 1;
            operations.get(realPos).redo();
            position = realPos;
        }
    }

    public synchronized void undo() {
        if (position >= 0 && operations.size() > position) {
            operations.get(position).undo();
            position--;
        }
    }

    public synchronized void clear() {
        operations.clear();
        position = -1;
    }
}
