// Replacement for the absent mdcpk library: normalizes OCR'd or typed lesion size, position and category text.
package mdcpk.ocr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mdcpk.cmn.Enums;
import mdcpk.etc.Pair;

/**
 * Sizes are in cm, dimensions joined by "x" and measurements by ", " ("1.2x0.8", "1.2x0.8, 0.5");
 * "" means not a size. Positions are normalized by {@link PositionParser} ("Right 10:30 3cm").
 */
public final class OCRParsingUtil
{
	private static final String NUM = "(\\d+(?:\\.\\d+)?|\\.\\d+)";
	private static final String UNIT = "(?:\\s*(cm|mm))?";
	private static final Pattern X_GROUP = Pattern.compile(
			NUM + UNIT + "\\s*x\\s*" + NUM + UNIT + "(?:\\s*x\\s*" + NUM + UNIT + ")?");
	private static final Pattern SINGLE = Pattern.compile(
			"([a-z]?)(?<![\\d.])(\\d+(?:\\.\\d+)?)(?:\\s*(cm|mm)([23\u00b2\u00b3])?)?");
	private static final Pattern INPUT_DIM = Pattern.compile(NUM + UNIT);

	private OCRParsingUtil()
	{
	}

	/** The position in the precision of the OCR preset ("hour" rounds the clock to hours). */
	public static Pair<String, Enums.Category> Position(String text)
	{
		return Position(text, !"hour".equals(OCRParsingConfig.getActivePreset()));
	}

	/** (normalized position or "" when nothing is recognised, category written in the text or C0). */
	public static Pair<String, Enums.Category> Position(String text, boolean minutePrecision)
	{
		PositionParser.ParseResult r = read(text);
		return new Pair<>(r.hasAnything() ? r.format(minutePrecision, true) : "", r.getCategory());
	}

	/** Clock direction in hours 1-12 with the minutes as a fraction (7:30 gives 7.5), or -1. */
	public static double PositionDir(String text)
	{
		PositionParser.ParseResult r = read(text);
		return r.hour < 0 ? -1 : r.hour + r.minute / 60.0;
	}

	/** Distance from the nipple in whole cm, or -1. */
	public static int PositionDistance(String text)
	{
		double d = read(text).distance;
		return d < 0 ? -1 : (int) Math.round(d);
	}

	public static boolean IsPositionSA(String text)
	{
		return read(text).subareolar;
	}

	public static boolean IsPositionAX(String text)
	{
		return read(text).axilla;
	}

	public static boolean isAxillaPosition(String text)
	{
		return read(text).axilla;
	}

	/** The category label ("4A" as the enum labels it), "" when the text is not a category. */
	public static String Category(String text)
	{
		String code = PositionParser.categoryCode(text == null ? "" : text.trim());
		Enums.Category c = code.isEmpty() ? null : PositionParser.findCategory(code);
		return c == null ? "" : c.toString();
	}

	/**
	 * Typed sizes must be numbers joined by x and commas ("1.2x0.8", "7, 8, 9", "12 mm"); OCR text
	 * is searched for measurements ("D1 1.23cm D2 0.85cm" gives "1.23x0.85").
	 */
	public static String Size(String text, boolean fromOCR)
	{
		if (text == null || text.isBlank())
			return "";
		String t = text.toLowerCase(Locale.ROOT).replace('\u00d7', 'x').replace('*', 'x').trim();
		return fromOCR ? sizeFromOCR(t) : sizeFromInput(t);
	}

	private static String sizeFromInput(String t)
	{
		String defUnit = t.contains("mm") && !t.contains("cm") ? "mm" : "cm";
		List<String> groups = new ArrayList<>();
		for (String g : t.split(",", -1)) {
			String[] dims = g.trim().split("\\s*x\\s*", -1);
			if (dims.length > 3)
				return "";
			List<String> out = new ArrayList<>();
			for (String d : dims) {
				Matcher m = INPUT_DIM.matcher(d.trim());
				if (!m.matches())
					return "";
				double v = cm(m.group(1), m.group(2) != null ? m.group(2) : defUnit);
				if (v <= 0)
					return "";
				out.add(PositionParser.number(v));
			}
			groups.add(String.join("x", out));
		}
		return String.join(", ", groups);
	}

	private static String sizeFromOCR(String t)
	{
		t = t.replace("crn", "cm").replace("rnm", "mm")
				.replaceAll("(?<=\\d)o|o(?=\\d)", "0")
				.replaceAll("(\\d),(\\d{1,2})(?=\\s*(cm|mm))", "$1.$2");
		List<String> groups = new ArrayList<>();
		StringBuilder rest = new StringBuilder();
		Matcher m = X_GROUP.matcher(t);
		int last = 0;
		while (m.find()) {
			String unit = m.group(6) != null ? m.group(6) : m.group(4) != null ? m.group(4) : m.group(2) != null ? m.group(2) : "cm";
			List<String> dims = new ArrayList<>();
			for (int g : new int[] { 1, 3, 5 }) {
				if (m.group(g) != null)
					dims.add(PositionParser.number(cm(m.group(g), unit)));
			}
			groups.add(String.join("x", dims));
			rest.append(t, last, m.start()).append(' ');
			last = m.end();
		}
		rest.append(t.substring(last));

		// single measurements: keep those with a unit, else those with decimals, else all
		List<String[]> found = new ArrayList<>();
		m = SINGLE.matcher(rest);
		while (m.find()) {
			boolean label = !m.group(1).isEmpty() && m.group(2).matches("\\d") && m.group(3) == null;
			if (!label && m.group(4) == null)
				found.add(new String[] { m.group(2), m.group(3) });
		}
		boolean anyUnit = found.stream().anyMatch(f -> f[1] != null);
		boolean anyDecimal = found.stream().anyMatch(f -> f[0].contains("."));
		List<String> singles = new ArrayList<>();
		for (String[] f : found) {
			if (anyUnit ? f[1] != null : !anyDecimal || f[0].contains(".")) {
				double v = cm(f[0], f[1] != null ? f[1] : "cm");
				if (v > 0)
					singles.add(PositionParser.number(v));
			}
		}
		for (int i = 0; i < singles.size(); i += 3)
			groups.add(String.join("x", singles.subList(i, Math.min(i + 3, singles.size()))));
		return String.join(", ", groups);
	}

	private static double cm(String value, String unit)
	{
		double v = Double.parseDouble(value);
		return "mm".equals(unit) ? v / 10 : v;
	}

	/** Parses the position, retrying with common OCR misreads fixed when it fails. */
	private static PositionParser.ParseResult read(String text)
	{
		PositionParser.ParseResult r = PositionParser.parse(text);
		if (r.isSuccess() || text == null || text.isBlank())
			return r;
		PositionParser.ParseResult fixed = PositionParser.parse(OCR_Selvas.repair(text));
		return fixed.isSuccess() ? fixed : r;
	}
}
