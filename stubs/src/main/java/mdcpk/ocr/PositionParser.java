// Replacement for the absent mdcpk library: parser of breast ultrasound position text (side, clock, distance, area).
package mdcpk.ocr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;

/**
 * Reads positions such as "Right 10:30 3cm", "R 10-3", "R10-3-4A", "Lt.B.10h 5cmAR", "RT 3 E",
 * "Left AX" or "Right SA 2cm". The normalized form is
 * {@code <Right|Left> [AX|SA] [H:MM] [D cm] [other words]}, e.g. "Right 10:30 3cm AR"; a category
 * may follow as "-4A".
 */
public final class PositionParser
{
	private static final Pattern CAT_EXPLICIT = Pattern.compile(
			"(?<![A-Z])(?:C|CAT\\.?|CATEGORY|BI-?RADS)\\s*-?\\s*([0-6])([ABC](?![A-Z]))?");
	private static final Pattern CAT_SUFFIX = Pattern.compile("\\s*-\\s*([0-6])([ABC])?\\s*$");
	private static final Pattern CLOCK_ONLY_TAIL = Pattern.compile("(?:^|[^0-9.:\\-])\\d{1,2}(?:\\.\\d+)?\\s*$");
	private static final Pattern PAIR_TAIL = Pattern.compile("\\d\\s*-\\s*\\d+(?:\\.\\d+)?\\s*$");
	private static final Pattern SIDE_START = Pattern.compile(
			"^\\s*(RIGHT|LEFT|RT|LT|RB|LB|R|L)(?![A-Z])(?:\\.?\\s*B\\.)?\\.?");
	private static final Pattern SIDE_WORD = Pattern.compile("(?<![A-Z])(RIGHT|LEFT|RT|LT|R|L)(?![A-Z])");
	private static final Pattern AXILLA = Pattern.compile("(?<![A-Z])(?:AXILLARY|AXILLA|AXL|AX)(?![A-Z])");
	private static final Pattern SUBAREOLAR = Pattern.compile("(?<![A-Z])(?:SUBAREOLAR|RETROAREOLAR|SA)(?![A-Z])");
	private static final Pattern HHMM = Pattern.compile(
			"(?<![\\d.])(\\d{1,2})\\s*:\\s*(\\d{2})(?!\\d)\\s*H?(?:\\s*-\\s*(\\d{1,2}(?:\\.\\d+)?)(?![\\d.])\\s*(CM|MM)?)?");
	private static final Pattern DASH_PAIR = Pattern.compile(
			"(?<![\\d.:])(\\d{1,2}(?:\\.\\d+)?)\\s*H?\\s*-\\s*(\\d{1,2}(?:\\.\\d+)?)(?![\\d.])\\s*(CM|MM)?");
	private static final Pattern HOUR_H = Pattern.compile("(?<![\\d.])(\\d{1,2}(?:\\.\\d+)?)\\s*H(?![A-Z])");
	private static final Pattern DIST_UNIT = Pattern.compile("(?<![\\d.])(\\d{1,3}(?:\\.\\d+)?)\\s*(CM|MM)");
	private static final Pattern BARE_NUMBER = Pattern.compile("(?<![\\d.])(\\d{1,2}(?:\\.\\d+)?)(?![\\d.])");
	private static final Pattern WORD = Pattern.compile("[A-Z]+");
	private static final Set<String> NOISE = Set.of("B", "H", "CM", "MM", "FN", "BREAST", "POSITION", "POS");

	private PositionParser()
	{
	}

	/** What one position text says. */
	public static final class ParseResult
	{
		int side;
		int hour = -1;
		int minute;
		double distance = -1;
		boolean axilla;
		boolean subareolar;
		Enums.Category category = Enums.Category.C0;
		final List<String> words = new ArrayList<>();

		/** A side and a place on it (clock, axilla or subareolar). */
		public boolean isSuccess()
		{
			return side != 0 && (hour > 0 || axilla || subareolar);
		}

		/** The category written into the text, C0 when none. */
		public Enums.Category getCategory()
		{
			return category;
		}

		boolean hasAnything()
		{
			return side != 0 || hour > 0 || axilla || subareolar;
		}

		/** The normalized text; without minute precision the clock is rounded to the hour. */
		String format(boolean minutePrecision, boolean withWords)
		{
			List<String> parts = new ArrayList<>();
			if (side != 0)
				parts.add(side == 1 ? "Left" : "Right");
			if (axilla)
				parts.add("AX");
			if (subareolar)
				parts.add("SA");
			if (hour > 0) {
				int h = hour, m = minute;
				if (!minutePrecision && m != 0) {
					h = m >= 30 ? h % 12 + 1 : h;
					m = 0;
				}
				parts.add(String.format(Locale.ROOT, "%d:%02d", h, m));
			}
			if (distance >= 0)
				parts.add(number(distance) + "cm");
			if (withWords)
				parts.addAll(words);
			return String.join(" ", parts);
		}
	}

	public static ParseResult parse(String text)
	{
		ParseResult r = new ParseResult();
		if (text == null || text.isBlank())
			return r;
		String t = clean(text);

		// category: explicit ("C4A", "BI-RADS 3") or a "-4A" suffix that is not a legacy distance
		Matcher m = CAT_EXPLICIT.matcher(t);
		if (m.find()) {
			r.category = category(m.group(1), m.group(2));
			t = cut(t, m);
		} else {
			m = CAT_SUFFIX.matcher(t);
			if (m.find()) {
				String head = t.substring(0, m.start());
				boolean lettered = m.group(2) != null;
				boolean afterWord = !head.isEmpty() && Character.isLetter(head.charAt(head.length() - 1));
				if (lettered || afterWord || PAIR_TAIL.matcher(head).find() || !CLOCK_ONLY_TAIL.matcher(head).find()
						&& !head.isBlank()) {
					r.category = category(m.group(1), m.group(2));
					t = head;
				}
			}
		}

		m = SIDE_START.matcher(t);
		boolean sideFound = m.find();
		if (!sideFound) {
			m = SIDE_WORD.matcher(t);
			sideFound = m.find();
		}
		if (sideFound) {
			r.side = m.group(1).startsWith("L") ? 1 : 2;
			t = cut(t, m);
		}
		m = AXILLA.matcher(t);
		if (m.find()) {
			r.axilla = true;
			t = cut(t, m);
		}
		m = SUBAREOLAR.matcher(t);
		if (m.find()) {
			r.subareolar = true;
			t = cut(t, m);
		}

		m = HHMM.matcher(t);
		if (m.find()) {
			setClock(r, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
			if (m.group(3) != null)
				r.distance = distance(m.group(3), m.group(4));
			t = cut(t, m);
		}
		if (r.hour < 0) {
			m = DASH_PAIR.matcher(t);
			if (m.find()) {
				setClock(r, m.group(1));
				r.distance = distance(m.group(2), m.group(3));
				t = cut(t, m);
			}
		}
		if (r.hour < 0) {
			m = HOUR_H.matcher(t);
			if (m.find()) {
				setClock(r, m.group(1));
				t = cut(t, m);
			}
		}
		if (r.distance < 0) {
			m = DIST_UNIT.matcher(t);
			if (m.find()) {
				r.distance = distance(m.group(1), m.group(2));
				t = cut(t, m);
			}
		}
		// bare numbers: the first is the clock, the next the distance in cm
		m = BARE_NUMBER.matcher(t);
		while ((r.hour < 0 || r.distance < 0) && m.find()) {
			if (r.hour < 0 && !r.axilla && !r.subareolar)
				setClock(r, m.group(1));
			else if (r.distance < 0)
				r.distance = Double.parseDouble(m.group(1));
		}

		m = WORD.matcher(t.replaceAll("\\d+(?:\\.\\d+)?", " "));
		while (m.find()) {
			if (!NOISE.contains(m.group()))
				r.words.add(m.group());
		}
		return r;
	}

	/** A grouping key: the normalized position without category and other words, "" when not parseable. */
	public static String normalizePositionKey(String text)
	{
		return normalizePositionKey(text, false);
	}

	public static String normalizePositionKey(String text, boolean clockMinutePrecision)
	{
		ParseResult r = parse(text);
		return r.isSuccess() ? r.format(clockMinutePrecision, false) : "";
	}

	/** Whether the text holds one of the comma-separated markers of setting bus/diagnosis/deletePositionPattern. */
	public static boolean matchesDeletePattern(String text)
	{
		if (text == null || text.isBlank())
			return false;
		String s = text.trim().toUpperCase(Locale.ROOT);
		String patterns = Config.getInstance().getString("bus/diagnosis/deletePositionPattern", " E,ASP,OP SCAR");
		for (String p : patterns.split(",")) {
			if (!p.isBlank() && s.contains(p.toUpperCase(Locale.ROOT)))
				return true;
		}
		return false;
	}

	/** 1 left, 2 right, 0 when the text names no side. */
	public static int resolveLeftRight(String text)
	{
		return parse(text).side;
	}

	static String clean(String text)
	{
		String t = text.toUpperCase(Locale.ROOT)
				.replace('\u2019', '\'').replace('`', '\'').replace('\u00B4', '\'').replace('\uFF1A', ':')
				.replace(';', ':')
				.replaceAll("[\\[\\]()\"{}]", " ")
				.replaceAll("O\\s*'?\\s*CLOCK", "H")
				.replace("\uC2DC", "H")
				.replaceAll("\uC6B0\uCE21|\uC624\uB978\uCABD", " RIGHT ")
				.replaceAll("\uC88C\uCE21|\uC67C\uCABD", " LEFT ")
				.replace("\uC561\uC640", " AX ")
				.replace("CRN", "CM")
				.replace("FN", " FN ");
		// a letter O next to digits is a zero ("1O:OO")
		t = t.replaceAll("(?<=[\\d:])O|O(?=\\d)", "0");
		return t;
	}

	private static Enums.Category category(String digit, String letter)
	{
		Enums.Category c = findCategory(digit + (letter == null ? "" : letter));
		return c != null ? c : Enums.Category.C0;
	}

	/** The category whose label has that code ("4A"), or null. */
	static Enums.Category findCategory(String code)
	{
		for (Enums.Category c : Enums.Category.values()) {
			if (code.equals(categoryCode(c.toString())) || code.equals(categoryCode(c.name())))
				return c;
		}
		return null;
	}

	/** "C4A", "4a", "BI-RADS 4A", "Category 4A" all give "4A"; "" when not a category. */
	static String categoryCode(String label)
	{
		if (label == null)
			return "";
		String s = label.toUpperCase(Locale.ROOT).replaceAll("BI-?RADS|CATEGORY|CAT\\.?|\\s|:", "");
		if (s.startsWith("C"))
			s = s.substring(1);
		return s.matches("[0-6][ABC]?") ? s : "";
	}

	static String number(double v)
	{
		BigDecimal d = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
		return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
	}

	private static void setClock(ParseResult r, String value)
	{
		double v = Double.parseDouble(value);
		int h = (int) Math.floor(v);
		setClock(r, h, (int) Math.round((v - h) * 60));
	}

	private static void setClock(ParseResult r, int h, int min)
	{
		if (min == 60) {
			h++;
			min = 0;
		}
		if (h == 0)
			h = 12;
		if (h >= 1 && h <= 12 && min >= 0 && min < 60) {
			r.hour = h;
			r.minute = min;
		}
	}

	private static double distance(String value, String unit)
	{
		double v = Double.parseDouble(value);
		return "MM".equals(unit) ? v / 10 : v;
	}

	private static String cut(String t, Matcher m)
	{
		return t.substring(0, m.start()) + " " + t.substring(m.end());
	}
}
