/*
 * Callbacks through which the draggable list reports drag start, drag end, per-item permission,
 * drops and moves.
 */
package org.test.flashtest.browser;

public interface DropListener {
    public void onItemMoved(int from, int to);
    
    public void onItemDropped(int position);
    
    public boolean isDraggable(int position);
    
    public void onDragStart();
    
    public void onDragEnd();
}
