/*
 * Converts rectangles between a corner-form text (x1, y1, x2, y2), optionally in parentheses, and
 * a config text that stores x, y, width and height directly; parse4 reads both forms.
 */
package mview.plugin.alg;

import mdcpk.geom.Rectangle;
import mdcpk.util.core.NumberUtil;

/**
 * OCR area 필드 코덱.
 * 서버 CSV 모서리 좌표(x1,y1,x2,y2) ↔ mdcpk Rectangle(x,y,w,h).
 */
public final class OcrAreaRectCodec {

    private OcrAreaRectCodec() {}

    /**
     * Null or blank gives a zero rectangle; parentheses are removed before the four
     * comma-separated values are read.
     */
    public static Rectangle parseServerCorners(String value) {
        if (value == null || value.isBlank()) {
            return new Rectangle(0, 0, 0, 0);
        }
        final double[] v = parse4(value.replaceAll("[()]", ""));
        return parseServerCorners(v[0], v[1], v[2], v[3]);
    }

    /**
     * Reversed corners give zero size, not negative size: x1=10 and x2=5 yield w 0.
     */
    public static Rectangle parseServerCorners(double x1, double y1, double x2, double y2) {
        double w = Math.max(0, x2 - x1);
        double h = Math.max(0, y2 - y1);
        return new Rectangle(x1, y1, w, h);
    }

    public static Rectangle parseConfigExtent(String value) {
        final double[] v = parse4(value);
        return new Rectangle(v[0], v[1], v[2], v[3]);
    }

    /**
     * Casting to int truncates each corner, so x 10.7 with w 5.6 is written as 10 and 16.
     */
    public static String formatServerCorners(Rectangle rc) {
        return "(" + (int) rc.x + ", " + (int) rc.y + ", "
                + (int) (rc.x + rc.w) + ", " + (int) (rc.y + rc.h) + ")";
    }

    public static int[] toServerCornerInts(Rectangle rc) {
        return new int[] {
                (int) rc.x,
                (int) rc.y,
                (int) (rc.x + rc.w),
                (int) (rc.y + rc.h)
        };
    }

    public static String formatConfigExtent(Rectangle rc) {
        return rc.x + "," + rc.y + "," + rc.w + "," + rc.h;
    }

    /**
     * Missing tokens leave 0 in their slot, and tokens past the fourth are ignored.
     */
    private static double[] parse4(String csv) {
        double[] v = new double[] {0, 0, 0, 0};
        if (csv == null) {
            return v;
        }
        String[] tokens = csv.split(",");
        for (int i = 0; i < tokens.length && i < v.length; i++) {
            v[i] = NumberUtil.safeCastDouble(tokens[i]);
        }
        return v;
    }
}
