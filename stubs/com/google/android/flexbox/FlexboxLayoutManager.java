// Stand-in for Google's FlexboxLayoutManager (com.google.android.flexbox), which is not served on
// Maven Central: only its LayoutParams are used here, as the layout parameters of the children that
// the FlexboxLayout stand-in wraps into rows.
package com.google.android.flexbox;

import android.view.ViewGroup;

public class FlexboxLayoutManager {

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
