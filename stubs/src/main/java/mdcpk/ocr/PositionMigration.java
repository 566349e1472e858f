// Replacement for the absent mdcpk library: rewrites a stored position of the first schema ("R 10-3-4A") in the normalized form.
package mdcpk.ocr;

import mdcpk.cmn.Enums;
import mdcpk.etc.Pair;

public final class PositionMigration
{
	private PositionMigration()
	{
	}

	/** "R 10-3-4A" becomes "Right 10:00 3cm-4A"; text that is no valid position comes back unchanged. */
	public static String migrate(String legacyPosition)
	{
		if (legacyPosition == null || legacyPosition.isBlank())
			return legacyPosition;
		Pair<String, Enums.Category> p = OCRParsingUtil.Position(legacyPosition, true);
		if (!PositionParser.parse(p.getFirst()).isSuccess())
			return legacyPosition;
		return p.getSecond() == Enums.Category.C0 ? p.getFirst() : p.getFirst() + "-" + p.getSecond();
	}
}
