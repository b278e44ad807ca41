package org.test.flashtest.util.messages;

/**
 * How a MessagePopup looks and how long it stays: an information note stays longer than a plain
 * one.
 */
public enum MessageStyle {
    DEFAULT(0xEE323232, 0xFFFFFFFF, 3000),
    NORMAL(0xEE424242, 0xFFFFFFFF, 3000),
    INFO(0xEE1565C0, 0xFFFFFFFF, 5000);

    public final int backgroundColor;
    public final int textColor;
    public final int durationMillis;

    MessageStyle(int backgroundColor, int textColor, int durationMillis) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.durationMillis = durationMillis;
    }
}
