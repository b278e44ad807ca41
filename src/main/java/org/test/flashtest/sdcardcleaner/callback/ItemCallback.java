/*
 * Single-method callback that is handed one item and returns nothing.
 */
package org.test.flashtest.sdcardcleaner.callback;

public interface ItemCallback<T> {
    void accept(T item);
}
