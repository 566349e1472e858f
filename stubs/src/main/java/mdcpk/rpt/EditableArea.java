// Replacement for the absent mdcpk library: text functions of the report's editable areas.
package mdcpk.rpt;

public class EditableArea
{
	private static final char COMBINING_LONG_STROKE = '\u0336';

	/** Each character followed by a combining long stroke, so plain label text shows struck through. */
	public static String strikeThrough(String text)
	{
		if(text == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() * 2);
		text.codePoints().forEach(cp -> {
			sb.appendCodePoint(cp);
			sb.append(COMBINING_LONG_STROKE);
		});
		return sb.toString();
	}
}
