// Replacement for the absent mdcpk library: a width/height pair (crosses RMI, so Serializable).
package mdcpk.geom;

import java.io.Serializable;

public class Size implements Serializable
{
	private static final long serialVersionUID = 1L;

	public double w;
	public double h;

	public Size(double w, double h)
	{
		this.w = w;
		this.h = h;
	}

	@Override
	public String toString()
	{
		return w + "x" + h;
	}
}
