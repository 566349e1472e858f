// Stand-in for the AI inference server: finds the darkest sizeable blob of an ultrasound image and measures it.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

final class LesionFinder
{
	/** Grey level at or below which a pixel counts as background, not tissue. */
	private static final int BACKGROUND = 8;

	/** A found lesion; coordinates are pixels of the analysed image. */
	static final class Lesion
	{
		Point[] outline;
		Rect box;
		Point axis1;
		Point axis2;
		Point centre;
		double area;
		double disease;
		double malignant;
		double irregularity;
		double ovality;
		double sizeRatio;
		double sharpness;
		double haloIntensity;
		double echoRatio;
		double calcificity;
		double acousticRatio;
		final List<Double> convexDefects = new ArrayList<>();
		final List<Double> marginAngles = new ArrayList<>();
	}

	private LesionFinder()
	{
	}

	/**
	 * The largest blob inside area (the whole image when area is null or degenerate) that is much darker
	 * than the tissue around it and does not touch the border of area; null when there is none.
	 */
	static Lesion find(Mat gray, Rect area)
	{
		Rect r = area == null ? null : clip(area, gray);
		if (r == null || r.width < 32 || r.height < 32)
			r = new Rect(0, 0, gray.cols(), gray.rows());
		Mat sub = gray.submat(r);
		Mat smooth = new Mat();
		Imgproc.medianBlur(sub, smooth, 5);
		int k = Math.max(5, (int) Math.round(Math.min(gray.cols(), gray.rows()) / 40.0) | 1);
		Mat blur = new Mat();
		Imgproc.GaussianBlur(smooth, blur, new Size(k, k), 0);

		double tissue = median(blur);
		if (tissue < 20)
			return null;
		Mat mask = new Mat();
		Imgproc.threshold(blur, mask, 0.55 * tissue, 255, Imgproc.THRESH_BINARY_INV);
		Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_OPEN, disk(k / 2));
		// two levels: outer outlines of dark regions (no parent) and their holes; a blob inside a hole is an outer outline again
		List<MatOfPoint> contours = new ArrayList<>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_NONE);

		double minArea = Math.max(100, 0.002 * r.area());
		MatOfPoint best = null;
		double bestArea = 0;
		for (int i = 0; i < contours.size(); i++) {
			MatOfPoint c = contours.get(i);
			Rect b = Imgproc.boundingRect(c);
			if (hierarchy.get(0, i)[3] >= 0)
				continue;
			if (b.x <= 2 || b.y <= 2 || b.x + b.width >= r.width - 2 || b.y + b.height >= r.height - 2)
				continue;
			double a = Imgproc.contourArea(c);
			if (a >= minArea && a > bestArea) {
				best = c;
				bestArea = a;
			}
		}
		return best == null ? null : measure(smooth, best, r.x, r.y);
	}

	/**
	 * 8 x 8 Grad-CAM weights (0..1) over the grid whose top-left cell starts at (x0, y0), in the lesion's
	 * pixel coordinates: a Gaussian centred on the lesion, as wide as the lesion.
	 */
	static float[][] camGrid(Lesion l, double x0, double y0, double cellW, double cellH)
	{
		double sx = Math.max(0.45 * l.box.width, 0.75 * cellW);
		double sy = Math.max(0.45 * l.box.height, 0.75 * cellH);
		float[][] w = new float[8][8];
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				double dx = (x0 + (j + 0.5) * cellW - l.centre.x) / sx;
				double dy = (y0 + (i + 0.5) * cellH - l.centre.y) / sy;
				w[i][j] = (float) (Math.round(1000 * Math.exp(-0.5 * (dx * dx + dy * dy))) / 1000.0);
			}
		}
		return w;
	}

	private static Lesion measure(Mat img, MatOfPoint contour, int ox, int oy)
	{
		Lesion l = new Lesion();
		Point[] pts = contour.toArray();
		MatOfPoint2f c2f = new MatOfPoint2f(pts);
		l.area = Imgproc.contourArea(contour);
		double diameter = Math.sqrt(4 * l.area / Math.PI);

		MatOfInt hullIdx = new MatOfInt();
		Imgproc.convexHull(contour, hullIdx);
		int[] hi = hullIdx.toArray();
		Point[] hull = new Point[hi.length];
		for (int i = 0; i < hi.length; i++)
			hull[i] = pts[hi[i]];
		double hullArea = Imgproc.contourArea(new MatOfPoint(hull));
		double solidity = hullArea > 0 ? l.area / hullArea : 1;
		MatOfPoint2f approx = new MatOfPoint2f();
		Imgproc.approxPolyDP(c2f, approx, 1.0, true);
		l.outline = approx.toArray();

		RotatedRect e = Imgproc.fitEllipse(c2f);
		l.ovality = Math.max(e.size.width, e.size.height) / Math.max(1, Math.min(e.size.width, e.size.height));
		// perimeter excess over the ellipse of the same area and elongation: 0 for an ellipse, about 0.5 for a star
		double semi1 = Math.sqrt(l.area * l.ovality / Math.PI), semi2 = semi1 / l.ovality;
		double ellipse = Math.PI * (3 * (semi1 + semi2) - Math.sqrt((3 * semi1 + semi2) * (semi1 + 3 * semi2)));
		l.irregularity = Math.max(0, 1 - Math.pow(ellipse / Imgproc.arcLength(approx, true), 2));
		Rect box = Imgproc.boundingRect(contour);
		l.sizeRatio = box.width / (double) box.height;

		try {
			MatOfInt4 defects = new MatOfInt4();
			Imgproc.convexityDefects(contour, hullIdx, defects);
			int[] d = defects.toArray();
			for (int i = 3; i < d.length; i += 4) {
				double depth = d[i] / 256.0;
				if (depth >= Math.max(2, 0.06 * diameter))
					l.convexDefects.add(round(depth, 1));
			}
		} catch (RuntimeException ex) {
			// a self-touching outline has no defect list; the margin then rests on angles and sharpness
		}
		marginAngles(pts, Math.max(3, (int) Math.round(0.25 * diameter)), c2f, l.marginAngles);

		// intensities in rings around the outline
		Mat lesion = Mat.zeros(img.size(), CvType.CV_8U);
		List<MatOfPoint> one = new ArrayList<>();
		one.add(contour);
		Imgproc.drawContours(lesion, one, 0, new Scalar(255), -1);
		Mat tissue = new Mat();
		Imgproc.threshold(img, tissue, BACKGROUND, 255, Imgproc.THRESH_BINARY);
		int d1 = 4 + (int) Math.round(0.15 * diameter);
		int d2 = d1 + 6 + (int) Math.round(0.3 * diameter);
		double far = mean(img, ring(lesion, d1 + 2, d2, tissue));
		double inner = mean(img, grow(lesion, -2));
		if (Double.isNaN(inner))
			inner = mean(img, lesion);
		if (Double.isNaN(far) || far <= 0)
			far = Core.mean(img, tissue).val[0];
		l.sharpness = Math.max(0, mean(img, ring(lesion, 0, 3, tissue)) - mean(img, ring(lesion, -3, 0, null)));
		double near = mean(img, ring(lesion, 3, d1, tissue));
		l.haloIntensity = Double.isNaN(near) ? 0 : Math.max(0, (near - far) / far);
		l.echoRatio = Math.max(0.01, inner / far);
		Mat bright = new Mat();
		Imgproc.threshold(img, bright, far, 255, Imgproc.THRESH_BINARY);
		Core.bitwise_and(bright, lesion, bright);
		l.calcificity = Core.countNonZero(bright) / Math.max(1.0, Core.countNonZero(lesion));
		int by = box.y + box.height + 2;
		int bh = Math.min(box.height / 2, img.rows() - by);
		double posterior = bh > 0 ? mean(img.submat(new Rect(box.x, by, box.width, bh)), tissue.submat(new Rect(box.x, by, box.width, bh))) : Double.NaN;
		l.acousticRatio = Double.isNaN(posterior) ? 0 : posterior / far;

		// scores: darkness for "disease", outline irregularity and upright growth for malignancy
		double contrast = Math.min(1, Math.max(0, 1 - inner / far));
		l.disease = round(Math.min(0.999, sigmoid(8 * (contrast - 0.25))), 4);
		int spiculae = 0;
		int angles = 0;
		for (double a : l.marginAngles) {
			if (a < 60)
				spiculae++;
			if (a < 90)
				angles++;
		}
		double z = -5 + 10 * l.irregularity + 10 * (1 - solidity) + 3 * Math.max(0, 1 / l.sizeRatio - 0.9) + 0.8 * spiculae + 0.4 * angles
				+ 0.3 * l.convexDefects.size() + 1.5 * Math.max(0, 1 - l.sharpness / 40);
		l.malignant = round(Math.min(0.999, sigmoid(z)), 4);
		l.irregularity = round(l.irregularity, 4);
		l.ovality = round(l.ovality, 4);
		l.sizeRatio = round(l.sizeRatio, 4);
		l.sharpness = round(l.sharpness, 2);
		l.haloIntensity = round(l.haloIntensity, 4);
		l.echoRatio = round(l.echoRatio, 4);
		l.calcificity = round(l.calcificity, 4);
		l.acousticRatio = round(l.acousticRatio, 4);

		// geometry in image coordinates
		for (Point p : l.outline) {
			p.x += ox;
			p.y += oy;
		}
		l.box = new Rect(box.x + ox, box.y + oy, box.width, box.height);
		Moments m = Imgproc.moments(contour);
		l.centre = new Point(m.m10 / m.m00 + ox, m.m01 / m.m00 + oy);
		double longest = -1;
		for (int i = 0; i < hull.length; i++) {
			for (int j = i + 1; j < hull.length; j++) {
				double dx = hull[i].x - hull[j].x;
				double dy = hull[i].y - hull[j].y;
				if (dx * dx + dy * dy > longest) {
					longest = dx * dx + dy * dy;
					l.axis1 = new Point(hull[i].x + ox, hull[i].y + oy);
					l.axis2 = new Point(hull[j].x + ox, hull[j].y + oy);
				}
			}
		}
		return l;
	}

	/** Angles (degrees) at the outline's convex tips: local minima of the angle to the points k steps away. */
	private static void marginAngles(Point[] pts, int k, MatOfPoint2f outline, List<Double> out)
	{
		int n = pts.length;
		if (n < 4 * k)
			k = Math.max(1, n / 4);
		double[] angle = new double[n];
		for (int i = 0; i < n; i++) {
			Point a = pts[(i - k + n) % n];
			Point b = pts[(i + k) % n];
			Point p = pts[i];
			double ax = a.x - p.x, ay = a.y - p.y, bx = b.x - p.x, by = b.y - p.y;
			double cos = (ax * bx + ay * by) / Math.max(1e-9, Math.hypot(ax, ay) * Math.hypot(bx, by));
			angle[i] = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
			Point mid = new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
			if (Imgproc.pointPolygonTest(outline, mid, false) < 0)
				angle[i] = 180;   // concave: not a tip
		}
		for (int i = 0; i < n; i++) {
			if (angle[i] >= 160)
				continue;
			boolean minimum = true;
			for (int j = 1; j <= k && minimum; j++)
				minimum = angle[i] < angle[(i + j) % n] && angle[i] <= angle[(i - j + n) % n];
			if (minimum)
				out.add(round(angle[i], 1));
		}
	}

	/** Pixels from distance a to distance b outside the mask (negative = inside), optionally limited to within. */
	private static Mat ring(Mat mask, int a, int b, Mat within)
	{
		Mat r = new Mat();
		Core.subtract(grow(mask, b), grow(mask, a), r);
		if (within != null)
			Core.bitwise_and(r, within, r);
		return r;
	}

	private static Mat grow(Mat mask, int d)
	{
		Mat m = new Mat();
		if (d == 0)
			return mask.clone();
		if (d > 0)
			Imgproc.dilate(mask, m, disk(d));
		else
			Imgproc.erode(mask, m, disk(-d));
		return m;
	}

	private static Mat disk(int r)
	{
		return Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(2 * r + 1, 2 * r + 1));
	}

	private static double mean(Mat img, Mat mask)
	{
		return Core.countNonZero(mask) == 0 ? Double.NaN : Core.mean(img, mask).val[0];
	}

	/** Median grey level of the tissue pixels (above the background level). */
	private static double median(Mat img)
	{
		Mat c = img.isContinuous() ? img : img.clone();
		byte[] px = new byte[(int) c.total()];
		c.get(0, 0, px);
		int[] hist = new int[256];
		int count = 0;
		for (byte b : px) {
			if ((b & 0xFF) > BACKGROUND) {
				hist[b & 0xFF]++;
				count++;
			}
		}
		if (count < px.length / 10)
			return 0;
		int seen = 0;
		for (int v = 0; v < 256; v++) {
			seen += hist[v];
			if (seen * 2 >= count)
				return v;
		}
		return 0;
	}

	private static Rect clip(Rect r, Mat img)
	{
		int x1 = Math.max(0, r.x), y1 = Math.max(0, r.y);
		int x2 = Math.min(img.cols(), r.x + r.width), y2 = Math.min(img.rows(), r.y + r.height);
		return x2 > x1 && y2 > y1 ? new Rect(x1, y1, x2 - x1, y2 - y1) : null;
	}

	private static double sigmoid(double z)
	{
		return 1 / (1 + Math.exp(-z));
	}

	private static double round(double v, int digits)
	{
		double f = Math.pow(10, digits);
		return Math.round(v * f) / f;
	}
}
