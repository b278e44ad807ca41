/*
 * Single-method callback that receives one value; ListPopup uses it to report a tapped row
 * position.
 */
package org.test.flashtest.sdcardcleaner.callback;

public interface ResultCallback<T> {
    void accept(T t);
}
