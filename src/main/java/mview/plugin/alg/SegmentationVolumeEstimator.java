package mview.plugin.alg;

import java.util.List;

import mview.plugin.dat.Segmentation;

/**
 * Segmentation 리스트에서 깊이(depth) · 길이(length) · 너비(width) 3축 추정.
 * 가장 긴 축을 가진 Segmentation(최대·차대)을 선정하여
 * 각 분작의 boundHeight·boundWidth로 삼차원 치수를 유도한다.
 */
public final class SegmentationVolumeEstimator {

    private SegmentationVolumeEstimator() {}

    /**
     * 삼차원 치수 배열 [depth, length, width] (mm) 반환.
     * Segmentation 미등록 시 전부 0.0.
     *
     * @param listSeg Segmentation 목록 (null이면 [0,0,0] 반환)
     */
    public static double[] estimateDepthLengthWidth(java.util.List<Segmentation> listSeg) {
        double[] arrDim = new double[]{0, 0, 0};

        // An empty list also yields zeros, and a single segmentation leaves length at 0.
        if (listSeg == null) return arrDim;

        // 최대·차대 축 Segmentation 선정
        Segmentation segAxial = null;
        Segmentation segSagittal = null;
        double dFirstWidth = 0;
        int iFirstWidthIdx = -1;
        double dSecondWidth = 0;
        int iSecondWidthIdx = -1;

        // One pass keeps the two largest bound widths. A width equal to the current largest fills
        // the second slot, and widths of 0 or less are never picked.
        for (int i = 0; i < listSeg.size(); i++) {
            Segmentation seg = listSeg.get(i);
            double dWidth = seg.getBoundWidthAsMm();
            if (dWidth > dFirstWidth) {
                dSecondWidth = dFirstWidth;
                iSecondWidthIdx = iFirstWidthIdx;
                dFirstWidth = dWidth;
                iFirstWidthIdx = i;
            } else if (dWidth > dSecondWidth) {
                dSecondWidth = dWidth;
                iSecondWidthIdx = i;
            }
        }

        if (iFirstWidthIdx != -1) segAxial = listSeg.get(iFirstWidthIdx);
        if (iSecondWidthIdx != -1) segSagittal = listSeg.get(iSecondWidthIdx);

        // 3축 치수 추출
        double dDepth = 0, dLength = 0, dWidth = 0;
        if (segAxial != null) {
            dDepth = segAxial.getBoundHeightAsMm();
            dWidth = segAxial.getBoundWidthAsMm();
        }
        if (segSagittal != null) {
            double dDepthSagittal = segSagittal.getBoundHeightAsMm();
            // Depth is the larger of the two heights. With widths 40 and 30 and heights 20 and 25,
            // the result is [25, 30, 40].
            dDepth = dDepth > dDepthSagittal ? dDepth : dDepthSagittal;
            dLength = segSagittal.getBoundWidthAsMm();
        }

        arrDim[0] = dDepth;
        arrDim[1] = dLength;
        arrDim[2] = dWidth;
        return arrDim;
    }
}
