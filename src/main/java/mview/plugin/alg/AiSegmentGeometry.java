package mview.plugin.alg;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;
import mdcpk.util.core.NumberUtil;

/**
 * 문자열에서 측정값(폴리곤/장축)을 파싱하며,
 * 출력 이미지 좌표를 입력 이미지 좌표로 변환하는 순수 계산 헬퍼.
 *
 * 좌표 변환:
 *  - 입력 이미지 좌표 = (출력 이미지 좌표 / ratio) + (fLeft, fTop)
 */
public final class AiSegmentGeometry {

    private AiSegmentGeometry() {}

    // =========================================================================================
    // 측정값 파싱
    // =========================================================================================

    public static final class VertexBounds {
        public final List<Point> points;
        public final Rectangle bound;
        VertexBounds(List<Point> points, Rectangle bound) {
            this.points = points;
            this.bound = bound;
        }
    }

    /**
     * {@code "x,y x,y x,y ..."} 형식 vertex 문자열을 파싱하고 입력 이미지 기준으로 변환한다.
     * 변환 공식: l = pt.x / ratio + fLeft, t = pt.y / ratio + fTop
     */
    public static VertexBounds parseVertices(String vertex, double ratio, double fLeft, double fTop) {
        List<Point> pts = new ArrayList<>();
        // Vertex must not be null, because the StringTokenizer constructor throws
        // NullPointerException on null.
        StringTokenizer stk = new StringTokenizer(vertex);

        double dLeft = Double.MAX_VALUE;
        double dTop = Double.MAX_VALUE;
        double dRight = -Double.MAX_VALUE;
        double dBottom = -Double.MAX_VALUE;

        while (stk.hasMoreTokens()) {
            String s = stk.nextToken();
            StringTokenizer stk2 = new StringTokenizer(s, ",");
            // Tokens that do not split into exactly two parts are dropped without notice.
            if (stk2.countTokens() == 2) {
                double x = NumberUtil.safeCastDouble(stk2.nextToken());
                double y = NumberUtil.safeCastDouble(stk2.nextToken());
                // Scaling comes before the offset. Example: "40,20" with ratio 2 and offsets (5,7)
                // gives (25,17).
                x = x / ratio;
                y = y / ratio;
                x = x + fLeft;
                y = y + fTop;
                pts.add(new Point(x, y));
                dLeft   = x <  dLeft   ? x : dLeft;
                dRight  = x >= dRight  ? x : dRight;
                dTop    = y <  dTop    ? y : dTop;
                dBottom = y >= dBottom ? y : dBottom;
            }
        }

        double dWidth = dRight - dLeft;
        double dHeight = dBottom - dTop;
        return new VertexBounds(pts, new Rectangle(dLeft, dTop, dWidth, dHeight));
    }

    public static final class MajorAxis {
        /** 첫 번째 축 점 */
        public final Point pt1;
        /** 두 번째 축 점 */
        public final Point pt2;
        MajorAxis(Point pt1, Point pt2) {
            this.pt1 = pt1;
            this.pt2 = pt2;
        }
    }

    /**
     * {@code "x,y x,y"} 형식 장축 문자열을 파싱하고 입력 이미지 기준으로 변환한다.
     * pt1 변환: (int)(pt1.x / ratio) + fLeft, (int)(pt1.y / ratio) + fTop
     * pt2 변환: (int)(pt2.x / ratio) + fLeft, (int)(pt2.y / ratio) + fTop
     * 형태 오류 시 해당 점은 null.
     */
    public static MajorAxis parseMajorAxis(String axis, double ratio, double fLeft, double fTop) {
        Point pt1 = null;
        Point pt2 = null;
        StringTokenizer stk = new StringTokenizer(axis);
        // Unless there are exactly two tokens, both points stay null. Inside, each point is parsed
        // and nulled independently.
        if (stk.countTokens() == 2) {
            String s1 = stk.nextToken();
            String s2 = stk.nextToken();
            StringTokenizer stk1 = new StringTokenizer(s1, ",");
            StringTokenizer stk2 = new StringTokenizer(s2, ",");
            if (stk1.countTokens() == 2) {
                // The int cast truncates the scaled value, unlike parseVertices. Example: 101 with
                // ratio 2 gives 50, not 50.5.
                int x = (int)(NumberUtil.safeCastInt(stk1.nextToken()).intValue() / ratio);
                int y = (int)(NumberUtil.safeCastInt(stk1.nextToken()).intValue() / ratio);
                pt1 = new Point(fLeft + x, fTop + y);
            }
            if (stk2.countTokens() == 2) {
                int x = (int)(NumberUtil.safeCastInt(stk2.nextToken()).intValue() / ratio);
                int y = (int)(NumberUtil.safeCastInt(stk2.nextToken()).intValue() / ratio);
                pt2 = new Point(fLeft + x, fTop + y);
            }
        }
        return new MajorAxis(pt1, pt2);
    }

}
