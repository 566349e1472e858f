package mview.plugin.alg;

/**
 * 사이즈 표현에서 {@code x} ↔ {@code ,} separator 변환 전담.
 *
 * <p>입력 예시: {@code "7x8x9"}, {@code "7x8"}, {@code "7"}, {@code null}.
 * 각 메서드는 입력을 변경하지 않고 결과 값 반환.</p>
 */
public final class SizeSeparatorConverter {

    private SizeSeparatorConverter() {}

    /** 모든 separator 가 comma. */
    public static String allToComma(String s) {
        // "7x8x9" becomes "7, 8, 9".
        return (s == null) ? null : s.replace("x", ", ");
    }

    /** 첫 separator 만 comma, 나머지는 x. */
    public static String firstToComma(String s) {
        String[] p = tokenize(s);
        if (p.length >= 2) {
            // "7x8x9" becomes "7, 8x9" and "7x8" becomes "7, 8"; a single token is returned as is.
            return p[0] + ", " + p[1] + (p.length == 3 ? ("x" + p[2]) : "");
        }
        return s;
    }

    /** 두 번째 separator 만 comma, 나머지는 x. */
    public static String secondToComma(String s) {
        String[] p = tokenize(s);
        if (p.length == 3) {
            return p[0] + "x" + p[1] + ", " + p[2];
        }
        return s;
    }

    /** 모든 separator 가 x. */
    public static String allToX(String s) {
        // ", " is replaced before the bare ",", so "7, 8,9" becomes "7x8x9".
        return (s == null) ? null : s.replace(", ", "x").replace(",", "x");
    }

    private static String[] tokenize(String s) {
        // Splits on x or comma along with the surrounding whitespace. Null gives an empty array,
        // so callers return the input unchanged.
        return (s == null) ? new String[0] : s.split("\\s*[x,]\\s*");
    }
}
