package mview.plugin.alg;

import java.util.StringTokenizer;

import mdcpk.geom.Rectangle;
import mdcpk.util.core.NumberUtil;

/**
 * 문자열에서 병변 사각형을 파싱하며, 출력 이미지 좌표를 입력 이미지 좌표로 변환하는 계산 헬퍼.
 *
 * 좌표 변환: 출력 이미지 좌표 (l, t, r, b)를 ratio 로 나눈 뒤 좌상단에 offset 을 적용.
 *  입력 이미지 기준: x = l / ratio + fLeft, y = t / ratio + fTop, w = (r - l) / ratio, h = (b - t) / ratio
 */
public final class AiDiseaseRectGeometry {

    private AiDiseaseRectGeometry() {}

    /**
     * 문자열에서 병변 사각형을 파싱하고 입력 이미지 기준 좌표로 변환.
     * @param raw "left,top,right,bottom" 4개 값 단일 토큰 문자열
     * @param ratio 이미지 스케일 비율
     * @param fLeft 가로 오프셋
     * @param fTop  세로 오프셋
     * @return 좌표가 변환된 {@link Rectangle}. 토큰 파싱 실패 시 null.
     */
    public static Rectangle parse(String raw, double ratio, double fLeft, double fTop) {
        if (raw == null) return null;
        StringTokenizer stk = new StringTokenizer(raw);
        // The whole string must be one whitespace-free token. "1,2,3,4 5,6,7,8" and "" both return
        // null.
        if (stk.countTokens() != 1) return null;

        String s = stk.nextToken();
        StringTokenizer stk2 = new StringTokenizer(s, ",");
        if (stk2.countTokens() != 4) return null;

        double l = NumberUtil.safeCastDouble(stk2.nextToken());  // left position
        double t = NumberUtil.safeCastDouble(stk2.nextToken());  // top position
        double r = NumberUtil.safeCastDouble(stk2.nextToken());  // right position
        double b = NumberUtil.safeCastDouble(stk2.nextToken());  // bottom position

        // 출력 이미지 좌표 → 입력 이미지 스케일
        l = l / ratio;
        t = t / ratio;
        r = r / ratio;
        b = b / ratio;

        // The offset moves only the origin; width and height use the scaled values. Example:
        // "100,50,300,250" with ratio 2 and offsets (10,20) gives x 60, y 45, w 100, h 100.
        double x = l + fLeft;
        double y = t + fTop;
        double w = r - l;
        double h = b - t;
        return new Rectangle(x, y, w, h);
    }
}
