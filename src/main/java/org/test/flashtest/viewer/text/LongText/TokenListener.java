/*
 * Callback that takes a TextIndex.TextSlice and an int position per call.
 */
package org.test.flashtest.viewer.text.LongText;

public interface TokenListener {
    void onToken(TextIndex.TextSlice slice, int pos);
}
