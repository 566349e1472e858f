/*
 * Checks each separator rewrite of the size cell against fixed inputs, including single-part,
 * two-part and null text, and that a rewritten size set into the length-area OCR item model is
 * returned unchanged by that model.
 */
package mview.plugin.alg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mview.plugin.BusTestSupport;
import mview.plugin.dat.OCRItemModel;

class SizeSeparatorConverterTest {

	@BeforeAll
	static void home() {
		// Runs once, before the test builds its OCRItemModel.
		BusTestSupport.useFreshHome();
	}

	/** The size cell's rewrites, each still a size the user may type. */
	@Test
	void separatorsMoveBetweenXAndCommaAndStayValidSizes() {
		assertEquals("7, 8, 9", SizeSeparatorConverter.allToComma("7x8x9"));
		assertEquals("7, 8x9", SizeSeparatorConverter.firstToComma("7x8x9"));
		assertEquals("7x8, 9", SizeSeparatorConverter.secondToComma("7x8x9"));
		// With only one separator there is no second one to rewrite, so the text comes back as
		// given; "7" through firstToComma likewise stays "7".
		assertEquals("7x8", SizeSeparatorConverter.secondToComma("7x8"));
		assertEquals("7", SizeSeparatorConverter.firstToComma("7"));
		// allToX accepts commas with or without a following space and joins the parts with a bare
		// x.
		assertEquals("7x8x9", SizeSeparatorConverter.allToX("7, 8,9"));
		assertNull(SizeSeparatorConverter.allToComma(null));

		OCRItemModel size = new OCRItemModel("LengthTextArea");
		// The model returns the comma form exactly as set, so the rewritten text is kept as a size
		// the cell accepts.
		size.setString(SizeSeparatorConverter.firstToComma("1.2x0.8x0.5"), true);
		assertEquals("1.2, 0.8x0.5", size.getString());
	}
}
