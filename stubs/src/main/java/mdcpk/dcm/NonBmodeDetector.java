// Replacement for the absent mdcpk library: tells colour (Doppler, elastography) frames from grey B-mode ones.
package mdcpk.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import mdcpk.cmn.DicomImage;

public class NonBmodeDetector
{
	/** A pixel is coloured when max-min of its RGB exceeds this. */
	private static final int CHROMA = 48;
	/** Share of coloured pixels that makes a frame non-B-mode. */
	private static final double SHARE = 0.005;

	/** True when a meaningful share of the pixels is strongly coloured; false for null, grey or undecoded images. */
	public static boolean isNonBmode(DicomImage img)
	{
		BufferedImage bi = img == null ? null : img.getBufferedImage();
		if(bi == null || bi.getRaster().getNumBands() < 3)
		{
			return false;
		}
		Raster r = bi.getRaster();
		int w = bi.getWidth();
		int h = bi.getHeight();
		int[] px = new int[r.getNumBands()];
		long coloured = 0;
		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				r.getPixel(x, y, px);
				int max = Math.max(px[0], Math.max(px[1], px[2]));
				int min = Math.min(px[0], Math.min(px[1], px[2]));
				if(max - min > CHROMA)
				{
					coloured++;
				}
			}
		}
		return coloured > (long)w * h * SHARE;
	}
}
