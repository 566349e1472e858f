package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;

/** With AI results on, the OCR areas are kept on the login/report server instead of the local settings. */
class OcrServerAreaTest {

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		Config.getInstance().setBoolean("bus/ai/breast/enableairesult", true);
		OcrTest.main = BusTestSupport.startProgram();
		OcrTest.waitForStartWithoutAreas();
	}

	@Test
	void drawnAreasAreKeptOnTheServerForThePhysicianAndImageSize() throws Exception {
		OcrTest.drawAreas();
		assertTrue(Config.getInstance().getStringMap("bus/ocr/area/LengthTextArea").isEmpty());
		assertEquals("6,6,284,44 6,434,244,44", OcrTest.loadedAreas(OcrTest.PHY));
		assertNull(OcrTest.loadedAreas("JONES^BOB"));
	}
}
