/*
 * Checks that diagFinalCategory2 maps a malignancy score to a category using strict lower bounds,
 * and that it reads those bounds from Config on each call.
 */
package mview.plugin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums.Category;
import mview.plugin.BusTestSupport;

class AiDataReceiverTest {

	@BeforeAll
	static void home() {
		BusTestSupport.useFreshHome();
	}

	@Test
	void malignancyScoreMapsToCategoryByStrictThresholdsReadOnEveryCall() {
		// shipped thresholds: C5 0.95, C4C 0.5, C4B 0.1, C4A 0.02
		assertEquals(Category.C0, AiDataReceiver.diagFinalCategory2(0.02));
		assertEquals(Category.C4A, AiDataReceiver.diagFinalCategory2(0.05));
		assertEquals(Category.C4B, AiDataReceiver.diagFinalCategory2(0.5));
		assertEquals(Category.C4C, AiDataReceiver.diagFinalCategory2(0.9));
		assertEquals(Category.C5, AiDataReceiver.diagFinalCategory2(0.99));

		// Raising the C4B bound to 0.6 moves 0.5 down to C4A with no reload.
		Config.getInstance().setString("bus/diagnosis/birads/C4B", "0.6");
		assertEquals(Category.C4A, AiDataReceiver.diagFinalCategory2(0.5));
	}
}
