// Replacement for the absent mdcpk library: DICOM person names (PN) as display text.
package mdcpk.mod;

import java.util.ArrayList;
import java.util.List;

public final class PersonNameFormatter
{
	private PersonNameFormatter()
	{
	}

	/**
	 * "HONG^GILDONG=홍^길동" becomes "HONG GILDONG=홍길동": in each '='-group the '^' components
	 * (family, given, middle, prefix, suffix) are joined by a space, or with none for Hangul/CJK
	 * groups; empty groups are dropped and the groups stay '='-separated.
	 */
	public static String forDisplay(String dicomPN)
	{
		if (dicomPN == null)
			return "";
		List<String> groups = new ArrayList<>();
		for (String group : dicomPN.split("=", -1)) {
			boolean cjk = group.codePoints().anyMatch(PersonNameFormatter::isCjk);
			List<String> parts = new ArrayList<>();
			for (String c : group.split("\\^", -1)) {
				if (!c.isBlank())
					parts.add(c.trim());
			}
			if (!parts.isEmpty())
				groups.add(String.join(cjk ? "" : " ", parts));
		}
		return String.join("=", groups);
	}

	private static boolean isCjk(int cp)
	{
		Character.UnicodeScript s = Character.UnicodeScript.of(cp);
		return s == Character.UnicodeScript.HANGUL || s == Character.UnicodeScript.HAN
				|| s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA;
	}
}
