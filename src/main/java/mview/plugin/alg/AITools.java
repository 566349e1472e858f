/*
 * OpenCV helpers for post-processing AI results. A static block loads the native library before
 * any method runs. Separate helpers convert a Mat to a BufferedImage, apply erosion, dilation or
 * masking, average non-zero pixels, and measure contours. The Segmentation path works like this:
 * calcAreaAndAxis builds one contour from the segmentation's vertices and gets its area from
 * getArrAreaOfContours. It then gets an "x,y x,y " axis string from
 * getArrSvgMajorAxisPointsOfContours and parses both results back into numbers stored on the
 * Segmentation. The morphology and masking helpers work on a clone and release their temporaries
 * in finally, but the returned Mat belongs to the caller to release.
 */
package mview.plugin.alg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import mview.plugin.dat.Segmentation;
import mdcpk.util.core.NumberUtil;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 분석을 위한 OpenCV 유틸리티 클래스
 */
public class AITools {
    protected static Logger log = LoggerFactory.getLogger(AITools.class);

    /** OpenCV 네이티브 라이브러리 이름 */
    private static final String OPENCV_LIBRARY_NAME = Core.NATIVE_LIBRARY_NAME;

    /**
     * OpenCV 네이티브 라이브러리 로딩
     */
    static {
        try {
            // Only UnsatisfiedLinkError is caught, and it is logged rather than rethrown, so the
            // class still initializes when the native library cannot be loaded.
            nu.pattern.OpenCV.loadLocally();
        } catch (UnsatisfiedLinkError e) {
            log.error("[AI] OpenCV 네이티브 라이브러리 로딩 실패: {}", OPENCV_LIBRARY_NAME, e);
        }
    }    
    /**
     * OpenCV Mat을 BufferedImage로 변환
     * @param matrix OpenCV Mat 객체
     * @return BufferedImage 변환된 이미지
     * @throws IOException 이미지 변환 중 오류 발생 시
     */
    public static BufferedImage Mat2BufferedImage(Mat matrix) throws IOException {
        MatOfByte mob = new MatOfByte();
        // The image goes through JPEG encoding and back, so the result holds lossy decoded pixels
        // rather than the exact matrix values.
        Imgcodecs.imencode(".jpg", matrix, mob);
        return ImageIO.read(new ByteArrayInputStream(mob.toArray()));
    }

    /**
     * 컨투어 인덱스를 점 좌표로 변환
     * @param contour 컨투어 점들
     * @param indexes 선택할 인덱스들
     * @return 선택된 점들로 구성된 MatOfPoint
     */
    public static MatOfPoint convertIndexesToPoints(MatOfPoint contour, MatOfInt indexes) {
        // Output points keep the order of indexes, and each index must be a valid position in
        // contour, or the array access throws.
        int[] arrIndex = indexes.toArray();
        Point[] arrContour = contour.toArray();
        Point[] arrPoints = new Point[arrIndex.length];

        for (int i=0; i < arrIndex.length; i++) {
            arrPoints[i] = arrContour[arrIndex[i]];
        }

        MatOfPoint hull = new MatOfPoint();
        hull.fromArray(arrPoints);

        return hull;
    }

    /**
     * 이미지 침식(Erosion) 연산
     * @param cvImg 입력 이미지
     * @param kernelSize 커널 크기
     * @return 침식된 이미지
     */
    public static Mat getImgErod(Mat cvImg, int kernelSize) {
        Mat cvImgCopy = cvImg.clone();        
        Mat kernel = new Mat();
        Mat erosion = new Mat();
        Mat gray = null;
        
        try {
            // An all-ones square kernel, so kernelSize 3 takes the minimum over each 3x3
            // neighbourhood.
            kernel.create(kernelSize, kernelSize, CvType.CV_8UC1);
            kernel.setTo(Scalar.all(1));

            // Three-channel input is treated as RGB and reduced to one gray channel first, so the
            // result is single-channel for 3-channel input and keeps the input's channel count
            // otherwise.
            if (cvImgCopy.channels() == 3) { 
                gray = new Mat(cvImgCopy.size(), cvImgCopy.type());
                Imgproc.cvtColor(cvImgCopy, gray, Imgproc.COLOR_RGB2GRAY);
                Imgproc.erode(gray, erosion, kernel);
            } else {                
            	Imgproc.erode(cvImgCopy, erosion, kernel);               
            }
            // finally releases the clone, kernel and gray copy but not erosion, which the caller
            // receives and must release.
            return erosion;
        } finally {
            cvImgCopy.release();
            kernel.release();
            if (gray != null) {
                gray.release();
            }
        }
    }

    /**
     * 이미지 팽창(Dilate) 연산
     * @param cvImg 입력 이미지
     * @param kernelSize 커널 크기
     * @return 팽창된 이미지
     */
    public static Mat getImgDilate(Mat cvImg, int kernelSize) {
        Mat cvImgCopy = cvImg.clone();        
        Mat kernel = new Mat();
        Mat dilation = new Mat();
        Mat gray = null;
        
        try {
            // Same all-ones kernel as getImgErod, but dilate takes the maximum over each
            // neighbourhood.
            kernel.create(kernelSize, kernelSize, CvType.CV_8UC1);
            kernel.setTo(Scalar.all(1));

            if (cvImgCopy.channels() == 3) {                
                gray = new Mat(cvImgCopy.size(), cvImgCopy.type());
                Imgproc.cvtColor(cvImgCopy, gray, Imgproc.COLOR_RGB2GRAY);
                Imgproc.dilate(gray, dilation, kernel);
            } else {
                Imgproc.dilate(cvImgCopy, dilation, kernel);
            }

            return dilation;
        } finally {
            cvImgCopy.release();
            kernel.release();
            if (gray != null) {
                gray.release();
            }
        }
    }

    /**
     * 마스크를 이용한 이미지 마스킹
     * @param cvImg 입력 이미지
     * @param cvMask 마스크 이미지
     * @return 마스킹된 이미지
     */
    public static Mat getImgMasked(Mat cvImg, Mat cvMask) {
        Mat cvImgCopy = cvImg.clone();
        Mat imgMasked = new Mat();
        Mat gray = null;
        
        try {
            // With RGB input the mask is applied to the gray image, so it must be single-channel
            // and the same size; otherwise it must match the input's size and type for
            // bitwise_and.
            if (cvImgCopy.channels() == 3) {                
                gray = new Mat(cvImgCopy.size(), cvImgCopy.type());
                Imgproc.cvtColor(cvImgCopy, gray, Imgproc.COLOR_RGB2GRAY);
                Core.bitwise_and(gray, cvMask, imgMasked);
            } else {
                Core.bitwise_and(cvImgCopy, cvMask, imgMasked);
            }

            return imgMasked;
        } finally {
            cvImgCopy.release();
            if (gray != null) {
                gray.release();
            }
        }
    }

    /**
     * 0이 아닌 픽셀들의 평균값 계산
     * @param cvImg 입력 이미지
     * @return 0이 아닌 픽셀들의 평균값
     */
    public static double getNotZeroMean(Mat cvImg) {
        List<Double> floatList = new ArrayList<>();
        
        // Single-channel images average every non-zero value; for example, pixels 0, 10 and 20
        // give 15.
        if (cvImg.channels() == 1) {
            for (int i = 0; i < cvImg.rows(); i++) {
                for (int j = 0; j < cvImg.cols(); j++) {
                    double[] vec = cvImg.get(i, j);
                    if (vec[0] != 0) { // 0이 아닌 픽셀만 수집
                        floatList.add(vec[0]);
                    }
                }
            }
        } else {
            for (int i = 0; i < cvImg.rows(); i++) {
                for (int j = 0; j < cvImg.cols(); j++) {
                    double[] vec = cvImg.get(i, j);
                    // A multi-channel pixel counts only when its first three channels are all
                    // non-zero, and only channel 0 contributes to the mean.
                    if (vec[0] != 0 && vec[1] != 0 && vec[2] != 0) { // 세 채널 모두 0이 아닌 픽셀만 수집
                        floatList.add(vec[0]);
                    }
                }
            }
        }
        
        // orElse returns 0.0 when no pixel qualifies, such as an all-black image.
        Double meanFloat = floatList.stream()
            .mapToDouble(val -> val)
            .average()
            .orElse(0.0);
        
        return meanFloat;
    }

    /**
     * 컨투어의 주축 점들을 SVG 형식의 문자열 배열로 반환
     * @param contours 컨투어 리스트
     * @return SVG 형식의 주축 점들 문자열 리스트
     */
    public static List<String> getArrSvgMajorAxisPointsOfContours(List<MatOfPoint> contours) {
        List<String> arrResultConts = new ArrayList<>();
                
        for (int i=0; i < contours.size(); i++) {
            MatOfPoint contour = contours.get(i);
            MatOfPoint2f[] contoursPoly = new MatOfPoint2f[contours.size()];
            Rect[] boundRect = new Rect[contours.size()];
            Point[] centers = new Point[contours.size()];
            float[][] radius = new float[contours.size()][1];
            
            contoursPoly[i] = new MatOfPoint2f();
            MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
            // The contour is simplified with epsilon 3 as a closed polygon, and the smallest
            // circle enclosing that polygon supplies the center used below.
            Imgproc.approxPolyDP(contour2f, contoursPoly[i], 3, true);
            contour2f.release();
            MatOfPoint polyPoints = new MatOfPoint(contoursPoly[i].toArray());
            boundRect[i] = Imgproc.boundingRect(polyPoints);
            polyPoints.release();
            centers[i] = new Point();
            Imgproc.minEnclosingCircle(contoursPoly[i], centers[i], radius[i]);                        
            contoursPoly[i].release();
            
            HashMap<Double, Point> arrDistPoint = new HashMap<>();
            // Maps the distance from the center to each original contour point; points at equal
            // distance overwrite each other, keeping the later one.
            for(int j=0; j < contour.toArray().length; j++) {
                Point pt = contour.toArray()[j];
                double dist = calculateDistance(pt, centers[i]);
                arrDistPoint.put(dist, pt);
            }
            
            List<Double> keySet = new ArrayList<>(arrDistPoint.keySet());
            Collections.sort(keySet, Collections.reverseOrder());
            
            // After the descending sort, the first key is the farthest point from the center,
            // which becomes one end of the axis.
            Point maxPoint = arrDistPoint.get(keySet.get(0));
            double maxDist = (double) keySet.get(0);
            
            String strSvgPoints = maxPoint.x + "," + maxPoint.y + " ";
            
            HashMap<Double, Point> arrDiffPoint = new HashMap<>();
            int index = 0;
            for (Double key : keySet) {
                if (index == 0) {
                    index += 1;
                    continue;
                }
                
                Point currPoint = arrDistPoint.get(key);
                double distFromMax = calculateDistance(maxPoint, currPoint);
                // Twice the farthest distance approximates a diameter, so the point whose distance
                // from maxPoint is nearest to it lies roughly opposite. For example, with center
                // (0,0) and maxPoint (10,0), the point (-9,0) gives diff |19-20|=1 and (0,8) gives
                // about 7.2, so (-9,0) is chosen.
                double diff = Math.abs(distFromMax - (maxDist * 2.0));
                arrDiffPoint.put(diff, currPoint);
            }
            
            // With only one distinct distance, the single point is repeated so the string still
            // holds two points; an empty contour has no key at index 0 and get(0) throws.
            if(arrDiffPoint.isEmpty()) {
                strSvgPoints += strSvgPoints;
            } else {
                keySet = new ArrayList<>(arrDiffPoint.keySet());
                Collections.sort(keySet);
                
                Point minDiffPoint = arrDiffPoint.get(keySet.get(0));
                strSvgPoints += minDiffPoint.x + "," + minDiffPoint.y + " ";
            }
            
            arrResultConts.add(strSvgPoints);
        }
        
        return arrResultConts;
    }

    /**
     * 두 점 사이의 유클리드 거리 계산
     * @param point1 첫 번째 점
     * @param point2 두 번째 점
     * @return 두 점 사이의 거리
     */
    public static double calculateDistance(Point point1, Point point2) {
        // Plain Euclidean distance, for example (0,0) to (3,4) gives 5.0.
        double dist = (double) Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));
        return dist;
    }

    /**
     * 컨투어들의 면적을 계산하여 문자열 리스트로 반환
     * @param contours 컨투어 리스트
     * @return 각 컨투어의 면적을 나타내는 문자열 리스트
     */
    public static List<String> getArrAreaOfContours(List<MatOfPoint> contours) {
        List<String> arrResultConts = new ArrayList<>();
        
        for (MatOfPoint contour : contours) {
            // The area is stored as text and parsed back to a double by calcAreaAndAxis.
            double cont_area = Imgproc.contourArea(contour);
            arrResultConts.add(String.valueOf(cont_area));
        }        
        
        return arrResultConts;
    }

    /**
     * Segmentation 객체로부터 컨투어 추출
     * @param seg Segmentation 객체
     * @return 컨투어 MatOfPoint
     */
    public static MatOfPoint getContourFromSegmentation(Segmentation seg) {
        List<Point> ptset = new ArrayList<>();
        List<mdcpk.geom.Point> pt2 = seg.getVertices();
        // Copies each vertex into an OpenCV point in the same order, so the contour follows the
        // vertex order.
        for(mdcpk.geom.Point cpt : pt2) {
            ptset.add(new Point(cpt.x, cpt.y));
        }
        
        MatOfPoint mop = new MatOfPoint();
        mop.fromList(ptset);
        
        return mop;
    }

    /**
     * Segmentation 객체의 면적과 주축 계산
     * @param seg Segmentation 객체
     */
    public static void calcAreaAndAxis(Segmentation seg) {
        // Returns with the segmentation unchanged when it has no vertices, before the axis step
        // that needs at least one point.
        if (seg.getVertices().isEmpty()) {
            return;
        }

        List<MatOfPoint> contours = new ArrayList<>();
        MatOfPoint contour = getContourFromSegmentation(seg);
        contours.add(contour);

        List<String> areas = getArrAreaOfContours(contours);
        List<String> axes = getArrSvgMajorAxisPointsOfContours(contours);

        if (!areas.isEmpty()) {
            seg.setArea(NumberUtil.safeCastDouble(areas.get(0)));
        }

        if (!axes.isEmpty()) {
            // The axis string ends in a space, but split drops trailing empty strings, so
            // "10.0,0.0 -9.0,0.0 " yields exactly two parts.
            String[] strAxis = axes.get(0).split(" ");

            if (strAxis.length == 2) {
                String[] pt1 = strAxis[0].split(",");
                String[] pt2 = strAxis[1].split(",");

                // Each endpoint is set only when it splits into exactly two numbers; otherwise
                // that point is left as it was.
                if (pt1.length == 2) {
                    seg.setPt1(NumberUtil.safeCastDouble(pt1[0]), NumberUtil.safeCastDouble(pt1[1]));
                }

                if (pt2.length == 2) {
                    seg.setPt2(NumberUtil.safeCastDouble(pt2[0]), NumberUtil.safeCastDouble(pt2[1]));
                }
            }
        }
    }
    
}
