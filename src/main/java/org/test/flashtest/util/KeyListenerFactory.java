package org.test.flashtest.util;

import android.text.InputType;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;

/**
 * Key listeners for number fields (a row to go to): only the digits 0-9 are taken.
 */
public class KeyListenerFactory {
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public static KeyListener create() {
        return new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return DIGITS;
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }
        };
    }

    public static KeyListener getNumberKeyListener() {
        return create();
    }
}
