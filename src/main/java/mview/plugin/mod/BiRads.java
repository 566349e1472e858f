package mview.plugin.mod;

import com.google.gson.JsonArray;

import java.util.ArrayList;

import mview.plugin.alg.AITools;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.imgproc.Imgproc;

public class BiRads {
	/**
	 * 1. Margin (lesion boundary) (1)sharpness
	 * (Luminance difference between the inner (eroded) and outer (dilated) lesion boundary areas);
	 * 2. Shape (1)size ratio, (2)shape ovality, (3)shape irregularity, 
	 */
	// #1 (1)sharpness
	public static float getSharpness(Mat cvImg, Mat cvMask, int boundarySize) {
		float sharpness = 0;
		Mat cvImgCopy = cvImg.clone();
		Mat cvMaskCopy = cvMask.clone();
		// 1. erode
		Mat imgEroded = AITools.getImgErod(cvMaskCopy, boundarySize);
		// 1-1. Make erodedMarginArea (TF Mask)
		Mat imgErodedArea=new Mat();
		// The mask minus its erosion leaves an inner ring about boundarySize wide.
		Core.subtract(cvMaskCopy, imgEroded, imgErodedArea);
		// 1-2. img masked with erodedArea(TF Mask)
		Mat imgErodedMargin=AITools.getImgMasked(cvImgCopy,imgErodedArea);
		float meanEroded=(float) AITools.getNotZeroMean(imgErodedMargin);
		
		// 2. dilated
		Mat imgDialated = AITools.getImgDilate(cvMaskCopy, boundarySize);
		// 2-1. Make dilatedMarginArea (TF Mask)
		Mat imgDialatedArea=new Mat();
		Core.subtract(imgDialated, cvMaskCopy, imgDialatedArea);
		// 2-2. img masked with dilatedArea(TF Mask)
		Mat imgDialatedMargin=AITools.getImgMasked(cvImgCopy,imgDialatedArea);
		float meanDialated=(float) AITools.getNotZeroMean(imgDialatedMargin);
		
		// Positive when the outer ring is brighter than the inner ring. Outer 120 and inner 80
		// give 40.
		sharpness=meanDialated-meanEroded;
		return sharpness;
	}

	//#2 (1)Size ratio (bounding shape rect width/height ratio)
	public static float getSizeRatio(Mat cvImg) {
		float sizeRatio = 0;
		Mat cvImgCopy = cvImg.clone();
		int height = cvImgCopy.height();
		int width = cvImgCopy.width();
		if (height==0) {sizeRatio=0;}
		else {
			// The float cast comes before the division; integer division would turn 300/200 into 1
			// instead of 1.5.
			sizeRatio = (float) width / height;
		}	
		return sizeRatio;
	}
	
	// #3 (1)shape ovality  (ellipse fitting)
	public static float getShapeOvality(MatOfPoint contour, Mat cvImg) {
		Mat cvImgCopy = cvImg.clone();
		float ovality = 0;
		MatOfPoint2f matOfPoint2f = new MatOfPoint2f( contour.toArray() );
		//1. fit contour to ellipse
		RotatedRect ellipse = Imgproc.fitEllipse(matOfPoint2f);
		float height=(float) ellipse.size.height;
		float width=(float) ellipse.size.width;
		//2. ellipse axis ratio
		if (height>width) {
			ovality= height/width;
		}
		else {
			ovality= width/height;
		}
		// Ovality=SRatio-1
		ovality=ovality-1;
		return ovality;
	}

	// #4 (2)shape irregularity (convex hull fitting; this includes ovality)
	public static float getShapeIrregularity(MatOfPoint contour, Mat cvImg) {
		Mat cvImgCopy = cvImg.clone();
		float irregularity = 0;
		// 1. generate Convex hull
        MatOfInt digitsHullIdx = new MatOfInt();
        Imgproc.convexHull(contour, digitsHullIdx);     
        MatOfPoint convexHull = AITools.convertIndexesToPoints(contour, digitsHullIdx);
        // 2. calculate shape diff        
        irregularity=(float)Imgproc.matchShapes(contour, convexHull, 1, 0);
		return irregularity;
	}

	//#7 (2)Presence of halo (Luminance difference inside the inner half of the slice)
	public static float getIntensityOfHalo(Mat cvImg, Mat cvMask, int boundarySize) {
		Mat cvImgCopy = cvImg.clone();
		Mat cvMaskCopy = cvMask.clone();
		int height=cvImgCopy.height();
		int width=cvImgCopy.width();
		// Rounds up, so a 7-row image keeps its top 4 rows in every slice below.
		int midHeight = Math.round(height/2.0f);
		
		// 1. erode
		Mat imgEroded = AITools.getImgErod(cvMaskCopy, boundarySize);
		// 1-1. Make erodedMarginArea (TF Mask)
		Mat imgErodedArea=new Mat();
		Core.subtract(cvMaskCopy, imgEroded, imgErodedArea);
		// 1-2. img masked with erodedArea(TF Mask)
		Mat imgErodedMargin=AITools.getImgMasked(cvImgCopy,imgErodedArea);
		imgErodedMargin=imgErodedMargin.submat(0, midHeight, 0, width);
		float meanEroded=(float) AITools.getNotZeroMean(imgErodedMargin);
		
		// 2. dilated
		Mat imgDialated = AITools.getImgDilate(cvMaskCopy, boundarySize);
		// 2-1. Make dilatedMarginArea (TF Mask)
		Mat imgDialatedArea=new Mat();
		Core.subtract(imgDialated, cvMaskCopy, imgDialatedArea);
		// 2-2. img masked with dilatedArea(TF Mask)
		Mat imgDialatedMargin=AITools.getImgMasked(cvImgCopy,imgDialatedArea);
		imgDialatedMargin=imgDialatedMargin.submat(0, midHeight, 0, width);
		float meanDialated=(float) AITools.getNotZeroMean(imgDialatedMargin);
		
		// 3. another slice dilated from the first dilation
		Mat imgDialated2 = AITools.getImgDilate(imgDialated, boundarySize);
		// 3-1. Make Dialated2MarginArea (TF Mask)
		Mat imgDialated2Area=new Mat();
		Core.subtract(imgDialated2, imgDialated, imgDialated2Area);
		// 3-2. img masked with Dialated2Area(TF Mask)
		Mat imgDialated2Margin=AITools.getImgMasked(cvImgCopy,imgDialated2Area);
		imgDialated2Margin=imgDialated2Margin.submat(0, midHeight, 0, width);
		float meanDialated2=(float) AITools.getNotZeroMean(imgDialated2Margin);	
		
		float haloIntensity=(float)0;
		
		/* 첫 dilation slice 평균이 eroded zone보다 크고 둘째 dilation slice보다 클 때 halo로 판단
		 * */
		if (((meanEroded<meanDialated)&&(meanDialated>meanDialated2))==true) {
			// 첫 slice 평균/둘째 slice 평균의 상대 증가분
			haloIntensity=(meanDialated/meanDialated2)-1;
		}
		return haloIntensity;
	}
	
	public static ArrayList<String[]> getArrConvexDefects(MatOfPoint contour) {
		
		// 1. geenerate enclose circle, c=Point(x,y), r mean Length
        float[] radius = new float[1];
        Point center = new Point();
        Imgproc.minEnclosingCircle(new MatOfPoint2f(contour.toArray()), center, radius);     
        
        // 2. generate convexhull
        MatOfInt digitsHullIdx = new MatOfInt();
        Imgproc.convexHull(contour, digitsHullIdx);     
        
        // 3. calc CVDefects, String startIndex, endIndex, depth
        MatOfInt4 defects = new MatOfInt4();
        // convexityDefects takes hull indices, not points, so convexHull fills a MatOfInt.
        Imgproc.convexityDefects(contour, digitsHullIdx, defects);
        ArrayList <String[]> arrDefects = new ArrayList<>();
        
        // 4. loop defectPoint and collect defects deeper than the threshold
        for (int i = 0; i < defects.height(); i++) {
            int startIndex=(int) defects.get(i, 0)[0];
            int endIndex=(int) defects.get(i,0)[1];
            defects.get(i, 0);
            // depth is stored as fixed-point with 8 fractional bits
            float depth = (float) defects.get(i, 0)[3] / 256;
            // Keeps only defects deeper than one pixel and deeper than 5% of the enclosing-circle
            // radius. With radius 40 the bar is 2 pixels, so a defect of depth 1.5 is dropped.
            if(depth>1 && depth>radius[0]*0.05) {
                String[] defect = { String.valueOf(startIndex), String.valueOf(endIndex), String.valueOf(depth) };
        		arrDefects.add(defect);    
            }     
        }
        return arrDefects;
	}

	public static JsonArray getArrInnerAngleOfApproxPoly(MatOfPoint contour, Mat cvImg) {
		Mat cvImgCopy = cvImg.clone();
		JsonArray arrInnerAngle = new JsonArray();
		
		 // 1. convert MatOfPoint to MatOfPoint2f
        MatOfPoint2f NewContour = new MatOfPoint2f(contour.toArray());
    	// 2. epsilon : 편차율, chord 길이의 %  5%(accuracy정도) economic or 1%(accuracy) 충실한 폴리곤
        double epsilon = 0.02*Imgproc.arcLength(NewContour, true);   
    	MatOfPoint2f approx = new MatOfPoint2f();
    	// 3. 포인트 리스트 
        Imgproc.approxPolyDP(NewContour, approx , epsilon, true);
    	
    	
    	Point[] points=approx.toArray();

    	 
		for (int i=0; i<points.length;i++) {

			double prev2Vert_x=0;
			double prev2Vert_y=0;
			double prev1Vert_x=0;
			double prev1Vert_y=0;
			double currVert_x=0;
			double currVert_y=0;

			currVert_x=points[i].x;
			currVert_y=points[i].y;
			
			if (i==0) {
				// Index 0 reads the last two vertices, so the polygon must have at least two
				// points or this read goes out of range.
				prev2Vert_x=points[points.length-2].x;
				prev2Vert_y=points[points.length-2].y;

				prev1Vert_x=points[points.length-1].x;
				prev1Vert_y=points[points.length-1].y;
			}
			else if (i==1) {
				prev2Vert_x=points[points.length-1].x;
				prev2Vert_y=points[points.length-1].y;

				prev1Vert_x=points[0].x;
				prev1Vert_y=points[0].y;
			}
			else {
				prev2Vert_x=points[i-2].x;
				prev2Vert_y=points[i-2].y;

				prev1Vert_x=points[i-1].x;
				prev1Vert_y=points[i-1].y;
			}
		
					
			// atan2 takes (dx, dy) here, so azimuths are measured from the y axis. Adding 180
			// moves them into 0..360. Both azimuths start at prev1Vert, so the angle stored at
			// index i belongs to vertex i-1.
			double azimuth1 = Math.toDegrees(Math.atan2(prev2Vert_x - prev1Vert_x, prev2Vert_y - prev1Vert_y))+180;
			double azimuth2 = Math.toDegrees(Math.atan2(currVert_x - prev1Vert_x, currVert_y - prev1Vert_y))+180;
			
			double angle=0;
			double angle1 = (Math.abs(azimuth2 - azimuth1)%360);
			double angle2 = (360 - angle1);
			// Which of the two complementary angles counts as inner depends on this sign test, and
			// so on the direction the contour runs.
			if (azimuth2<azimuth1) {angle=angle1;}
			else {angle=angle2;}
			
			arrInnerAngle.add(Double.toString(angle));        
		}
        return arrInnerAngle;
	}
	
	public static float getMassEchoDiffFat(Mat cvImg, MatOfPoint contour, Mat imgCrop, Mat imgContourBinary) {
		Mat cvImgCopy = cvImg.clone();
		Mat imgCropCopy = imgCrop.clone();
		Mat imgContourBinaryCopy = imgContourBinary.clone();
		int height=cvImg.height();
		int width=cvImg.width();
		int ch=cvImg.channels();
		int midHeight = Math.round(height/2.0f);
		// 1. fat 영역 추정: 이미지 상단 1/2 영역
		cvImgCopy = cvImgCopy.submat(0,midHeight, 0, width);
		double maxVal=0;
		for (int i = 0; i < cvImgCopy.rows(); i++) {
		    for (int j = 0; j < cvImgCopy.cols(); j++) {
		        double[] data = cvImgCopy.get(i, j);
		        // Only channel 0 is used to find the maximum and to compare against the threshold.
		        if (maxVal < data[0]) {
		        	maxVal = data[0];
		        }
		    }
		}
		// With a maximum of 200, pixels below 66 are zeroed in every channel.
		double midVal = maxVal*0.33; // maxVal*0.33
		// maxVal*0.33 미만 픽셀은 0으로
		for (int i = 0; i < cvImgCopy.rows(); i++) {
			for (int j = 0; j < cvImgCopy.cols(); j++) {
		        double[] data = cvImgCopy.get(i, j);
		        if (data[0]<midVal) {
		        	for (int k = 0; k < ch; k++) {
			        	data[k] = data[k]*0; 
		        	}
		        	cvImgCopy.put(i, j, data);
		        }
		    }
	    }
		// non_zero 지방영역 mean 값
		double meanBg=AITools.getNotZeroMean(cvImgCopy);
		
		// 2. 병변 내부 non_zero 영역 mean 값
		Mat imgMasked=AITools.getImgMasked(imgCropCopy,imgContourBinaryCopy);
		double meanMass=AITools.getNotZeroMean(imgMasked);
		
		// 3. 병변내부 mean값/지방영역 mean값
		double meanDiffRatio=meanMass/meanBg;
		
		return (float)meanDiffRatio;
	}
}
