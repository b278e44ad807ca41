/*
 * Callback for reporting a change between shown and hidden.
 */
package org.test.flashtest.viewer.web;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}
