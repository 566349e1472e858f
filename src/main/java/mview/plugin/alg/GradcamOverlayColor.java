/*
 * Drops an ARGB pixel's blue channel and sets its alpha to the larger of red and green, so dark
 * pixels become transparent.
 */
package mview.plugin.alg;

/**
 * key color를 bluetransparent로 설정
 */
public final class GradcamOverlayColor {

    private GradcamOverlayColor() { }

    public static int blueToTransparent(int argb) {
        final int r = (argb >> 16) & 0xff;
        final int g = (argb >> 8) & 0xff;
        final int a = Math.max(r, g);
        final int b = 0;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
