package mview.plugin.dat;

import java.awt.image.BufferedImage;

import mdcpk.img.ImgProc;

import mview.plugin.alg.AITools;
import mview.plugin.alg.GradcamCropGeometry;
import mview.plugin.alg.GradcamOverlayColor;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grad-CAM 히트맵 렌더링
 * - OpenCV JNI 라이브러리 지연 로딩
 * - ImgProc.str2bi / BufferedImage / Mat 변환
 * - Crop 영역 클램프 / 푸른색 → 알파 투명화
 * - AI 서버 Base64 문자열 → BufferedImage → 투명 ARGB 변환
 */
public final class GradCamRenderer {

    private static final Logger log = LoggerFactory.getLogger(GradCamRenderer.class);
    private static volatile boolean opencvLoaded = false;

    private GradCamRenderer() {}

    /** OpenCV 네이티브 라이브러리 최초 사용 시점에 1회 로딩 */
    private static void ensureOpenCvLoaded() {
        // Double-checked locking. The volatile flag lets other threads see the load, and
        // the native load runs at most once.
        if (!opencvLoaded) {
            synchronized (GradCamRenderer.class) {
                if (!opencvLoaded) {
                    log.debug("[VTK] OpenCV 네이티브 라이브러리 로딩: {}", Core.NATIVE_LIBRARY_NAME);
                    nu.pattern.OpenCV.loadLocally();
                    opencvLoaded = true;
                }
            }
        }
    }

    /**
     * 히트맵 이미지 인스턴스를 반환
     * @param weight Grad-CAM weight
     * @param weight_size Grad-CAM 사이즈 8 x 8(고정)
     * @param tf_input_size AI 서버에 요청한 이미지 전체 사이즈
     * @param tf_roi_rect AI 서버에 요청한 일부분 이미지 수치
     * @return  히트맵 이미지 인스턴스
     */
    public static BufferedImage getBiHeatMap(float[] weight, int[] weight_size, int[] tf_input_size, int[] tf_roi_rect) {
        ensureOpenCvLoaded();
        Mat heatmap = null;
        try {
            heatmap = reconstruct_Gradcam(weight, weight_size, tf_input_size, tf_roi_rect);
            BufferedImage result = AITools.Mat2BufferedImage(heatmap);
            return toTransparentArgb(result);
        } catch (Exception e) {
            // Any failure gives null, and callers then skip the overlay.
            log.warn("GradCAM 히트맵 생성 실패(오버레이 생략): {}", e.getMessage(), e);
            return null;
        } finally {
            if (heatmap != null) heatmap.release();
        }
    }

    private static Mat reconstruct_Gradcam(float[] weight, int[] weight_size, int[] tf_input_size, int[] tf_roi_rect) {
        Mat gradcam = null; Mat heatmap = null;
        try {
            // The grid is always 8 x 8, and weight is read into it row by row.
            gradcam = new Mat(8, 8, CvType.CV_32FC1);
            gradcam.put(0, 0, weight);
            // OpenCV Size takes width then height, so tf_input_size is read as {height, width}.
            // For example, {480, 640} gives a 640-wide, 480-tall map.
            Imgproc.resize(gradcam, gradcam, new Size(tf_input_size[1], tf_input_size[0]));
            Core.multiply(gradcam, new Scalar(255.0d), gradcam);
            // convertTo takes only the depth from the type, so the result is 8-bit single-channel,
            // which applyColorMap needs. Values saturate: 0.5 becomes 128, and 1.2 (306) becomes
            // 255.
            gradcam.convertTo(gradcam, CvType.CV_8UC3);
            heatmap = new Mat();
            // 히트맵을 파란색 → 빨간색 순으로 변환 적용
            Imgproc.applyColorMap(gradcam, heatmap, Imgproc.COLORMAP_JET);
            // Crop 영역으로 clamp 후, 최종적으로 사용할 이미지를 자름
            GradcamCropGeometry.CropRect crop = GradcamCropGeometry.clamp(
                    tf_roi_rect, heatmap.width(), heatmap.height());
            Mat cropHeatmap;
            if(crop.valid) {
                Rect rectCrop = new Rect(crop.x, crop.y, crop.width, crop.height);
                // The submatrix shares pixel data with heatmap, so releasing heatmap in the
                // finally block only drops one reference. The data stays alive until the caller
                // releases the returned Mat, as getBiHeatMap does.
                cropHeatmap = new Mat(heatmap, rectCrop);
            } else {
                log.warn("[AI] GradCAM Crop 영역이 유효하지 않아 전체 히트맵 사용");
                // The clone gives the returned Mat its own data, separate from heatmap, which is
                // released before the method returns.
                cropHeatmap = heatmap.clone();
            }
            return cropHeatmap;
        } finally {
            if(gradcam != null) gradcam.release();
            if(heatmap != null) heatmap.release();
        }
    }


    /**
     * base64 분석 결과 히트맵 이미지를 BufferedImage 로 반환
     * @param base64String base64 of heatmap
     * @return BufferedImage of heatmap
     */
    public static BufferedImage getBiHeatMapFromBase64(String base64String) {
        BufferedImage biDecoded = ImgProc.str2bi(base64String);
        if (biDecoded == null) return null;
        // The channel swap runs before the colour-to-alpha pass, which reads the swapped pixels.
        biDecoded = ImgProc.convertBGR2RGB(biDecoded);
        return toTransparentArgb(biDecoded);
    }

    /** 픽셀별로 푸른색 계열을 투명 처리한 ARGB 이미지 생성 */
    private static BufferedImage toTransparentArgb(BufferedImage src) {
        int width = src.getWidth();
        int height = src.getHeight();
        // The ARGB type keeps the alpha that blueToTransparent sets for each pixel.
        BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for( int y = 0; y < height; y++ ) {
            for( int x = 0; x < width; x++ ) {
                argb.setRGB(x, y, GradcamOverlayColor.blueToTransparent(src.getRGB(x, y)));
            }
        }
        return argb;
    }
}
