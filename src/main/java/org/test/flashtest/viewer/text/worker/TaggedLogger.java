/*
 * Holds a tag and offers info and warning calls that take a format string plus arguments.
 */
package org.test.flashtest.viewer.text.worker;

public final class TaggedLogger {
    private String tag;

    public TaggedLogger(String tag) {
        this.tag = tag;
    }

    public final void logInfo(String format, Object... args) {
    }

    public final void logWarning(String format, Object... args) {
    }
}
