package mview.plugin.alg;

import mdcpk.geom.Rectangle;

/**
 * ROI(관심 영역) 기하 상태 연산기.
 * 핸들 ID 기반의 사각형 리사이즈 제약과, 분석 입력 ROI 결정을 담당한다.
 */
public final class RoiGeometry {

    private RoiGeometry() { }

    /**
     * 정사각형 제약 — 핸들 ID에 따라 너비와 높이를 같게 맞춘다.
     *
     * @param rc        현재 ROI
     * @param handleId  드래그 핸들 ID
     * @param amY       원래 Y 좌표
     * @param amH       원래 높이
     * @return 제약이 적용된 ROI (입력 객체 변형 후 반환)
     */
    public static Rectangle squareConstrain(Rectangle rc, int handleId, double amY, double amH) {
        // Right and bottom edges are captured before any change so handles can keep the opposite
        // edge fixed.
        double tempBottom = rc.y + rc.h;
        double tempRight = rc.x + rc.w;

        // Handles 1, 3 and 5 square to the current side. Handles 0, 2, 4 and 6 first restore the
        // original y and height, then width follows height. Handles 0, 6 and 7 keep the right edge
        // fixed. Unknown IDs leave rc unchanged.
        switch (handleId) {
            case 0:
                rc.y = amY;
                rc.h = amH;
                rc.w = rc.h;
                rc.x = tempRight - rc.h;
                break;
            case 1:
                rc.y = tempBottom - rc.w;
                rc.h = rc.w;
                break;
            case 2:
                rc.y = amY;
                rc.h = amH;
                rc.w = rc.h;
                break;
            case 3:
                rc.w = rc.h;
                break;
            case 4:
                rc.h = amH;
                rc.w = rc.h;
                break;
            case 5:
                rc.h = rc.w;
                break;
            case 6:
                rc.h = amH;
                rc.w = rc.h;
                rc.x = tempRight - rc.h;
                break;
            case 7:
                rc.x = tempRight - rc.h;
                rc.w = rc.h;
                break;
            default:
                break;
        }

        return rc;
    }

    /**
     * 분석 입력 ROI 결정.
     * cropRect가 유효하면 그대로 사용하고, 초기화 전이면 전체 이미지 rect를 사용한다.
     * 이미지 자체가 없으면 분석 생략.
     *
     * @param cropRect          현재 crop rect (유효할 수도 있음)
     * @param imageWidth        이미지 너비
     * @param imageHeight       이미지 높이
     * @param hasImage          vp.hasImg() 여부
     * @return 사용할 ROI rect, 또는 null(= 분석 생략)
     */
    public static Rectangle resolveAnalysisRoi(Rectangle cropRect, int imageWidth, int imageHeight, boolean hasImage) {
        // A zero or negative side means the crop is not set yet. A valid cropRect is returned as
        // the same object.
        if (cropRect.w <= 0.0 || cropRect.h <= 0.0) {
            if (hasImage) {
                return new Rectangle(0, 0, imageWidth, imageHeight);
            }
            return null;
        }
        return cropRect;
    }
}
