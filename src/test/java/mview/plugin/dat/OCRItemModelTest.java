/*
 * Checks how OCRItemModel normalizes recognized or typed text. Size text becomes centimetre
 * dimensions joined by x, with several sizes separated by commas. Position text becomes side,
 * clock time, distance and an optional category. Text that cannot be parsed becomes "".
 */
package mview.plugin.dat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mview.plugin.BusTestSupport;

/** The size and position rules the lists, tables and grouping rest on, as the OCR items apply them. */
class OCRItemModelTest {

	@BeforeAll
	static void home() {
		BusTestSupport.useFreshHome();
	}

	/**
	 * The flag marks the text as typed by the user (true) or read by OCR (false). The result is
	 * the normalized value that getString reports.
	 */
	static String read(String type, String text, boolean typed) {
		OCRItemModel m = new OCRItemModel(type);
		m.setString(text, typed);
		return m.getString();
	}

	@Test
	void sizeTextBecomesCmDimensionsJoinedByXAndCommas() {
		assertEquals("1.23x0.85", read("LengthTextArea", "D1 1.23cm D2 0.85cm", false));
		assertEquals("1.2x0.8", read("LengthTextArea", "D1 1,2cm D2 0,8cm", false));
		// The JSON wrapper and the trailing newline are stripped, and millimetres are divided by
		// ten, so 12mm x 8mm gives 1.2x0.8.
		assertEquals("1.2x0.8", read("LengthTextArea", "{\"result\":\"12mm x 8mm\"}\n", false));
		assertEquals("1.2x0.8, 0.5x0.4", read("LengthTextArea", "1.2 x 0.8 cm, 0.5 x 0.4 cm", false));
		assertEquals("", read("LengthTextArea", "no size here", false));

		// Typed plain numbers are kept as a list, typed 12 mm still converts to 1.2, and four
		// dimensions give "".
		assertEquals("7, 8, 9", read("LengthTextArea", "7, 8, 9", true));
		assertEquals("1.2", read("LengthTextArea", "12 mm", true));
		assertEquals("", read("LengthTextArea", "1x2x3x4", true));

		OCRItemModel m = new OCRItemModel("LengthTextArea");
		m.setString("D1 1.2cm D2 0.8cm", false);
		// A typed value takes precedence over the OCR one. A blank typed value falls back to the
		// OCR-derived size, while getOCRString keeps the raw OCR text.
		m.setString("2x3", true);
		assertEquals("2x3", m.getString());
		m.setString(" ", true);
		assertEquals("1.2x0.8", m.getString());
		assertEquals("D1 1.2cm D2 0.8cm", m.getOCRString());
	}

	@Test
	void positionTextBecomesSideClockDistanceAndCategory() {
		assertEquals("Right 10:00 3cm", read("PositionTextArea", "Rt 10:00 3cm", false));
		assertEquals("Right 7:30 4cm", read("PositionTextArea", "Rt 7:30 4cm", false));
		// R 10-3 is read as side, clock hour and distance in cm.
		assertEquals("Right 10:00 3cm", read("PositionTextArea", "R 10-3", false));
		assertEquals("Left 10:00 5cm AR", read("PositionTextArea", "Lt.B.10h 5cmAR", false));
		assertEquals("Left AX", read("PositionTextArea", "Left AX", false));
		// A category after the distance, written -4A or C4A, is appended as -4A.
		assertEquals("Right 10:00 3cm-4A", read("PositionTextArea", "R10-3-4A", false));
		assertEquals("Left 2:00 2cm-4A", read("PositionTextArea", "Lt 2:00 2cm C4A", false));
		assertEquals("", read("PositionTextArea", "no position", false));
	}
}
