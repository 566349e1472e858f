// Replacement for the absent mdcpk library: number parsing, null-safe; with a default it never throws.
package mdcpk.util.core;

public final class NumberUtil
{
	private NumberUtil()
	{
	}

	/** The parsed number, 0.0 for null; unparsable text throws NumberFormatException (what isNumeric tests for). */
	public static double safeCastDouble(String s)
	{
		return s == null ? 0.0 : Double.parseDouble(s.trim());
	}

	public static double safeCastDouble(String s, double def)
	{
		if(s == null)
		{
			return def;
		}
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}

	/** The parsed integer ("3" or "3.0"), or 0 for null or unparsable text. */
	public static Integer safeCastInt(String s)
	{
		if(s == null)
		{
			return 0;
		}
		String t = s.trim();
		try
		{
			return Integer.valueOf(t);
		}
		catch(NumberFormatException e)
		{
			double d = safeCastDouble(t, Double.NaN);
			return Double.isNaN(d) ? 0 : (int)d;
		}
	}
}
