package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;

/** With auto-run on, OCR is followed by the diagnosis and the smart report opens. */
class AiAutoRunTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		main = MainWindowFixture.startWithAreas();
	}

	@Test
	void autoRunDiagnosesAfterOcrAndOpensTheSmartReport() throws Exception {
		// auto-run is off: the start's OCR left the images undiagnosed in the main view
		assertEquals(BusView.BUS_MAIN, fx(() -> GlobalBUS.getInstance().getViewManager().currentView()));
		assertTrue(!BUSData.getInstance().isDiagDone());

		fx(main::autoRunSetting);
		assertEquals("Auto: ON", fx(() -> main.autorunBtn.getText()));
		assertEquals("true", BusTestSupport.savedSettings().getProperty("bus/diagnosis/autorun"));

		Platform.runLater(main::onOCRdetect);
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT, 90);
		for (int i = 0; i < 3; i++)
			assertTrue(AiTestSteps.model(i).isDiagnosisDone(), "image " + i);
		assertTrue(BusSmartReportCache.getInstance().getController_SmartReport() != null);
	}
}
