// Stand-in for the ad service's banner sizes (com.google.android.gms.ads.AdSize): the ad SDK is not
// served here. The stand-in AdView shows nothing, so a size only records what was asked for.
package com.google.android.gms.ads;

public final class AdSize {

    /** A 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    /** A banner as wide as the screen (width -1: full width, height -2: chosen by the screen). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
