// Replacement for the absent mdcpk library: repairs typical character misreads in OCR'd position text.
package mdcpk.ocr;

import java.util.Map;

public final class OCR_Selvas
{
	/** Letters that OCR puts for digits, read back as digits when they stand among digits. */
	private static final Map<Character, Character> DIGIT_LOOKALIKES = Map.ofEntries(
			Map.entry('O', '0'), Map.entry('o', '0'), Map.entry('Q', '0'), Map.entry('D', '0'),
			Map.entry('I', '1'), Map.entry('l', '1'), Map.entry('|', '1'), Map.entry('!', '1'),
			Map.entry('Z', '2'), Map.entry('z', '2'), Map.entry('S', '5'), Map.entry('s', '5'),
			Map.entry('G', '6'), Map.entry('B', '8'), Map.entry('g', '9'));

	private OCR_Selvas()
	{
	}

	/** The repaired text when the input is not a valid position and the repair makes it one; else the input. */
	public static String fixSelvasMisread(String pos)
	{
		if (pos == null || pos.isBlank() || PositionParser.parse(pos).isSuccess())
			return pos;
		String fixed = repair(pos);
		return PositionParser.parse(fixed).isSuccess() ? fixed : pos;
	}

	/** The text with the typical misreads put right, whether or not that makes it a position. */
	static String repair(String pos)
	{
		String s = pos.trim()
				.replaceAll("(?i)^[PBK]t(?![a-z])", "Rt")
				.replaceAll("(?i)^[I1|]t(?![a-z])", "Lt")
				.replaceAll("(?i)crn|cnn", "cm")
				.replaceAll("(?<![\\d.])(\\d{1,2})[;.,](\\d{2})(?![\\d.])(?!\\s*(?i:cm|mm))", "$1:$2");
		StringBuilder b = new StringBuilder(s);
		for (int i = 0; i < b.length(); i++) {
			Character d = DIGIT_LOOKALIKES.get(b.charAt(i));
			if (d != null && i > 0 && isDigitish(b.charAt(i - 1))
					&& (i + 1 >= b.length() || isDigitish(b.charAt(i + 1)) || " cCmM-".indexOf(b.charAt(i + 1)) >= 0))
				b.setCharAt(i, d);
		}
		return b.toString();
	}

	private static boolean isDigitish(char c)
	{
		return Character.isDigit(c) || c == ':';
	}
}
