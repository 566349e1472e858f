// Replacement for the absent mdcpk library: finds the ultrasound image area(s) inside a scanner screen capture.
package mdcpk.cmn.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mdcpk.geom.Rectangle;

public class CropTools
{
	/** Grey level above which a pixel counts as image content in v2. */
	private static final int CONTENT_LEVEL = 10;
	/** Share of content pixels that makes a column or row part of an image area in v2. */
	private static final double LINE_SHARE = 0.1;

	private static volatile int roiCount = -1;

	/** Number of areas of the last run; -1 while a run is going on or when it found nothing. */
	public static int GetROICount()
	{
		return roiCount;
	}

	/**
	 * One area, scanned from the centre outwards: the first column (row) whose five samples at
	 * 40..60% of the height (width) share one colour is the border. cropActivate=false returns
	 * the whole image.
	 */
	public static List<Rectangle> autoCrop(BufferedImage bi, boolean cropActivate)
	{
		roiCount = -1;
		List<Rectangle> list = new ArrayList<>();
		if(bi == null)
		{
			return list;
		}
		int w = bi.getWidth();
		int h = bi.getHeight();
		if(!cropActivate)
		{
			list.add(new Rectangle(0, 0, w, h));
			return found(list);
		}
		Raster r = bi.getRaster();
		int x1 = border(r, w / 2, -1, 0, h, true);
		int x2 = border(r, w / 2, 1, w - 1, h, true);
		int y1 = border(r, h / 2, -1, 0, w, false);
		int y2 = border(r, h / 2, 1, h - 1, w, false);
		double rw = x2 - x1 - 2;
		double rh = y2 - y1 - 2;
		if(rw <= 0 || rh <= 0)
		{
			list.add(new Rectangle(0, 0, w, h));
		}
		else
		{
			list.add(new Rectangle(x1 + 1, y1 + 1, rw, rh));
		}
		return found(list);
	}

	/**
	 * Up to two areas (side-by-side views): column runs with enough bright pixels, each cut to
	 * its longest run of bright rows. cropActivate=false returns the whole image.
	 */
	public static List<Rectangle> autoCrop_v2(BufferedImage bi, boolean cropActivate)
	{
		roiCount = -1;
		List<Rectangle> list = new ArrayList<>();
		if(bi == null)
		{
			return list;
		}
		int w = bi.getWidth();
		int h = bi.getHeight();
		if(!cropActivate)
		{
			list.add(new Rectangle(0, 0, w, h));
			return found(list);
		}
		boolean[][] on = content(bi);
		double[] cols = new double[w];
		for(int x = 0; x < w; x++)
		{
			cols[x] = share(on, x, x, 0, h - 1);
		}
		List<int[]> runs = runs(cols, Math.max(3, w / 100), w * 0.15);
		runs.sort((a, b) -> (b[1] - b[0]) - (a[1] - a[0]));
		runs = new ArrayList<>(runs.subList(0, Math.min(2, runs.size())));
		runs.sort((a, b) -> a[0] - b[0]);
		for(int[] c : runs)
		{
			double[] rows = new double[h];
			for(int y = 0; y < h; y++)
			{
				rows[y] = share(on, c[0], c[1], y, y);
			}
			List<int[]> rr = runs(rows, Math.max(3, h / 100), h * 0.15);
			rr.stream().max((a, b) -> (a[1] - a[0]) - (b[1] - b[0])).ifPresent(
					v -> list.add(new Rectangle(c[0], v[0], c[1] - c[0] + 1, v[1] - v[0] + 1)));
		}
		return found(list);
	}

	private static List<Rectangle> found(List<Rectangle> list)
	{
		roiCount = list.isEmpty() ? -1 : list.size();
		return list;
	}

	/** Steps from start in direction dir until a line's five samples are equal; returns one pixel inside it. */
	private static int border(Raster r, int start, int dir, int edge, int span, boolean vertical)
	{
		double[] pos = { 0.40, 0.45, 0.50, 0.55, 0.60 };
		int[] first = new int[r.getNumBands()];
		int[] cur = new int[r.getNumBands()];
		for(int p = start; p != edge; p += dir)
		{
			boolean same = true;
			for(int i = 0; i < pos.length && same; i++)
			{
				int q = (int)(span * pos[i]);
				int[] px = r.getPixel(vertical ? p : q, vertical ? q : p, i == 0 ? first : cur);
				same = i == 0 || Arrays.equals(first, px);
			}
			if(same)
			{
				return p - dir;
			}
		}
		return edge;
	}

	/** Pixels brighter than CONTENT_LEVEL, as [y][x]. */
	private static boolean[][] content(BufferedImage bi)
	{
		Raster r = bi.getRaster();
		int bands = Math.min(3, r.getNumBands());
		int[] px = new int[r.getNumBands()];
		boolean[][] on = new boolean[bi.getHeight()][bi.getWidth()];
		for(int y = 0; y < bi.getHeight(); y++)
		{
			for(int x = 0; x < bi.getWidth(); x++)
			{
				r.getPixel(x, y, px);
				int sum = 0;
				for(int b = 0; b < bands; b++)
				{
					sum += px[b];
				}
				on[y][x] = sum / bands > CONTENT_LEVEL;
			}
		}
		return on;
	}

	private static double share(boolean[][] on, int x0, int x1, int y0, int y1)
	{
		int n = 0;
		for(int y = y0; y <= y1; y++)
		{
			for(int x = x0; x <= x1; x++)
			{
				n += on[y][x] ? 1 : 0;
			}
		}
		return (double)n / ((x1 - x0 + 1) * (y1 - y0 + 1));
	}

	/** Runs [start, end] of entries above LINE_SHARE, bridging gaps up to maxGap, at least minLen long. */
	private static List<int[]> runs(double[] v, int maxGap, double minLen)
	{
		List<int[]> out = new ArrayList<>();
		int start = -1;
		int last = -1;
		for(int i = 0; i <= v.length; i++)
		{
			boolean hit = i < v.length && v[i] > LINE_SHARE;
			if(hit && start >= 0 && i - last > maxGap + 1)
			{
				addRun(out, start, last, minLen);
				start = -1;
			}
			if(hit)
			{
				start = start < 0 ? i : start;
				last = i;
			}
		}
		if(start >= 0)
		{
			addRun(out, start, last, minLen);
		}
		return out;
	}

	private static void addRun(List<int[]> out, int start, int end, double minLen)
	{
		if(end - start + 1 >= minLen)
		{
			out.add(new int[] { start, end });
		}
	}
}
