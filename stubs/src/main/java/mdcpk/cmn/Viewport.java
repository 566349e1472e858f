// Replacement for the absent mdcpk library: maps source-image coordinates to pane coordinates (fit, zoom, offset).
package mdcpk.cmn;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.ImageView;

import mdcpk.geom.Point;
import mdcpk.geom.Size;
import mdcpk.mod.StudyModel;

/**
 * dst = (src - viewport offset) * zoom, with the image anchored at the pane's top-left. The
 * offset (getViewportX/Y) is the source point shown at the pane's top-left corner.
 */
public class Viewport
{
	private final List<DicomImage> images = new ArrayList<>();
	private double paneW;
	private double paneH;
	private double zoom = 1.0;
	private double vpX;
	private double vpY;

	/** study may be null; it is not needed for the mapping. */
	public Viewport(StudyModel study, double paneW, double paneH)
	{
		this.paneW = paneW;
		this.paneH = paneH;
	}

	/** Adds the image; with clear=true it becomes the only image. */
	public void setDcmImg(DicomImage img, boolean clear)
	{
		if(clear)
		{
			images.clear();
		}
		if(img != null)
		{
			images.add(img);
		}
	}

	/** Whole image in the pane: zoom = min(paneW/srcW, paneH/srcH), anchored top-left or centred. */
	public void fit(boolean center)
	{
		double w = getOriginalWidth();
		double h = getOriginalHeight();
		if(w <= 0 || h <= 0 || paneW <= 0 || paneH <= 0)
		{
			return;
		}
		zoom = Math.min(paneW / w, paneH / h);
		vpX = center ? -(paneW / zoom - w) / 2 : 0;
		vpY = center ? -(paneH / zoom - h) / 2 : 0;
	}

	/** New pane size; refit=true fits the image again (see {@link #fit(boolean)}). */
	public void resize(double w, double h, boolean refit, boolean center)
	{
		paneW = w;
		paneH = h;
		if(refit)
		{
			fit(center);
		}
	}

	/** Changes the zoom keeping the source point under pane point (mx, my) in place. */
	public void setZoomRate(double z, double mx, double my)
	{
		z = Math.max(0.05, Math.min(50, z));
		double sx = mx / zoom + vpX;
		double sy = my / zoom + vpY;
		zoom = z;
		vpX = sx - mx / zoom;
		vpY = sy - my / zoom;
	}

	/** Source to pane; rot counts clockwise quarter turns of the source image. */
	public Point src2dst(double x, double y, int rot)
	{
		double w = getOriginalWidth();
		double h = getOriginalHeight();
		for(int i = 0; i < Math.floorMod(rot, 4); i++)
		{
			double t = x;
			x = h - y;
			y = t;
			t = w;
			w = h;
			h = t;
		}
		return new Point((x - vpX) * zoom, (y - vpY) * zoom);
	}

	/** Exact inverse of {@link #src2dst(double, double, int)}. */
	public Point dst2src(double x, double y, int rot)
	{
		double sx = x / zoom + vpX;
		double sy = y / zoom + vpY;
		int k = Math.floorMod(rot, 4);
		double w = k % 2 == 0 ? getOriginalWidth() : getOriginalHeight();
		double h = k % 2 == 0 ? getOriginalHeight() : getOriginalWidth();
		for(int i = 0; i < k; i++)
		{
			double t = sx;
			sx = sy;
			sy = w - t;
			t = w;
			w = h;
			h = t;
		}
		return new Point(sx, sy);
	}

	/** Images shown here are never rotated. */
	public int getRotate90Count()
	{
		return 0;
	}

	/** Puts the first image into the view. */
	public void setImg(ImageView iv)
	{
		DicomImage img = getFirstImage();
		iv.setImage(img == null || img.getBufferedImage() == null ? null : SwingFXUtils.toFXImage(img.getBufferedImage(), null));
	}

	/** Shows the current offset and zoom in the view: the source area that its fit size covers. */
	public void setVp(ImageView iv)
	{
		double fw = iv.getFitWidth() > 0 ? iv.getFitWidth() : paneW;
		double fh = iv.getFitHeight() > 0 ? iv.getFitHeight() : paneH;
		iv.setViewport(new Rectangle2D(vpX, vpY, fw / zoom, fh / zoom));
	}

	public double getZoomRate()
	{
		return zoom;
	}

	public double getViewportX()
	{
		return vpX;
	}

	public double getViewportY()
	{
		return vpY;
	}

	public double getDestWidth()
	{
		return getOriginalWidth() * zoom;
	}

	public double getDestHeight()
	{
		return getOriginalHeight() * zoom;
	}

	/** Same as {@link #getDestHeight()}. */
	public double getDstH()
	{
		return getDestHeight();
	}

	public double getOriginalWidth()
	{
		BufferedImage bi = firstPixels();
		return bi == null ? 0 : bi.getWidth();
	}

	public double getOriginalHeight()
	{
		BufferedImage bi = firstPixels();
		return bi == null ? 0 : bi.getHeight();
	}

	public Size getOriginalSize()
	{
		return new Size(getOriginalWidth(), getOriginalHeight());
	}

	/** First image or null. */
	public DicomImage getFirstImage()
	{
		return images.isEmpty() ? null : images.get(0);
	}

	public List<DicomImage> getDicomImages()
	{
		return images;
	}

	public boolean hasImg()
	{
		return !images.isEmpty();
	}

	/** Drops the images. */
	public void release()
	{
		images.clear();
	}

	/** Same as {@link #release()}. */
	public void close()
	{
		release();
	}

	private BufferedImage firstPixels()
	{
		DicomImage img = getFirstImage();
		return img == null ? null : img.getBufferedImage();
	}
}
