/*
 * Declares one callback method, onDone, with no arguments and no result.
 */
package tools.ruler;

public interface OnDoneCallback {
    void onDone();
}
