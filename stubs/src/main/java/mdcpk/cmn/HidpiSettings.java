// Replacement for the absent mdcpk library: range rules of the HiDPI scale setting.
package mdcpk.cmn;

public final class HidpiSettings
{
	/** Scale 0.0 means "precise mode": no DPI scaling. */
	public static final double PRECISE = 0.0;
	public static final double MIN_SCALE = 1.0;
	public static final double MAX_SCALE = 3.0;
	public static final double STEP = 0.05;

	private HidpiSettings()
	{
	}

	/** Keeps 0.0 (precise mode); otherwise clamps into [MIN_SCALE, MAX_SCALE] and rounds to STEP. */
	public static double normalizeScale(double scale)
	{
		if(scale == PRECISE)
		{
			return PRECISE;
		}
		if(Double.isNaN(scale) || Double.isInfinite(scale))
		{
			return MIN_SCALE;
		}
		double clamped = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		return Math.round(Math.round(clamped / STEP) * STEP * 100.0) / 100.0;
	}
}
