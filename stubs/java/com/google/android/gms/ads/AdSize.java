/*
 * Stand-in for Google Mobile Ads' AdSize: the two banner sizes the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
