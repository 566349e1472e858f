// Replacement for the absent mdcpk library: an axis-aligned rectangle (x, y, w, h) with double fields.
package mdcpk.geom;

import java.io.Serializable;

public class Rectangle implements Serializable
{
	private static final long serialVersionUID = 1L;

	public double x;
	public double y;
	public double w;
	public double h;

	public Rectangle(double x, double y, double w, double h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public Rectangle(Rectangle rc)
	{
		this(rc.x, rc.y, rc.w, rc.h);
	}

	/** Rectangle from its left-top and right-bottom corners. */
	public static Rectangle fromCorners(int left, int top, int right, int bottom)
	{
		return new Rectangle(left, top, right - left, bottom - top);
	}

	/** A copy with negative width/height turned into positive ones, e.g. (100,50,-40,-20) gives (60,30,40,20). */
	public static Rectangle getRcCorrection(Rectangle rc)
	{
		Rectangle r = new Rectangle(rc);
		if(r.w < 0)
		{
			r.x += r.w;
			r.w = -r.w;
		}
		if(r.h < 0)
		{
			r.y += r.h;
			r.h = -r.h;
		}
		return r;
	}

	/** Intersection of rc and clip; an empty rectangle (w or h 0) when they do not overlap. */
	public static Rectangle getCroppedRC(Rectangle rc, Rectangle clip)
	{
		Rectangle a = getRcCorrection(rc);
		Rectangle b = getRcCorrection(clip);
		double l = Math.max(a.x, b.x);
		double t = Math.max(a.y, b.y);
		double r = Math.min(a.x + a.w, b.x + b.w);
		double bt = Math.min(a.y + a.h, b.y + b.h);
		return new Rectangle(l, t, Math.max(0, r - l), Math.max(0, bt - t));
	}

	public boolean ptInRc(double px, double py)
	{
		Rectangle r = getRcCorrection(this);
		return px >= r.x && px <= r.x + r.w && py >= r.y && py <= r.y + r.h;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(!(o instanceof Rectangle r))
		{
			return false;
		}
		return Double.compare(x, r.x) == 0 && Double.compare(y, r.y) == 0
				&& Double.compare(w, r.w) == 0 && Double.compare(h, r.h) == 0;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(x, y, w, h);
	}

	@Override
	public String toString()
	{
		return "[" + x + ", " + y + ", " + w + ", " + h + "]";
	}
}
