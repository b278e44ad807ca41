/*
 * Single-method callback that receives two values, possibly of different types, and returns
 * nothing.
 */
package org.test.flashtest.sdcardcleaner.callback;

public interface BiCallback<T, T2> {
    void accept(T t1, T2 t2);
}
