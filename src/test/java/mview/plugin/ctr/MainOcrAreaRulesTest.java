package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static mview.plugin.BusTestSupport.fx;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.dat.BUSData;

/** The rules under the OCR-area buttons: OCR is offered once both areas exist; areas under 10 px count as unset. */
class MainOcrAreaRulesTest {
	static BreastUsController main;

	/** Draws an area given in image pixels with the given button. */
	static void draw(javafx.scene.control.Button button, double x, double y, double w, double h) {
		button.fire();
		Viewport vp = BUSData.getInstance().getBUSData(0).getViewport();
		Point a = vp.src2dst(x, y, 0), b = vp.src2dst(x + w, y + h, 0);
		MainWindowFixture.drag(main, a.x, a.y, b.x, b.y);
	}

	@Test
	void ocrIsOfferedOnceBothAreasExistAndSmallAreasCountAsUnset() throws Exception {
		main = MainWindowFixture.start();
		fx(() -> main.listView.getSelectionModel().select(0));
		fx(() -> draw(main.fxSetPosOCRBtn, 8, 436, 240, 40));
		fx(() -> {});
		assertTrue(fx(() -> main.fxReloadOCRBtn.isDisable()), "position area alone");
		assertFalse(fx(() -> main.fxSttLbl1.getText()).startsWith("Press Reload"));

		fx(() -> draw(main.fxSetLenOCRBtn, 8, 8, 280, 40));
		fx(() -> {});
		assertFalse(fx(() -> main.fxReloadOCRBtn.isDisable()));
		assertEquals("Press Reload / OCR button.", fx(() -> main.fxSttLbl1.getText()));

		fx(() -> main.checkOcrAreaExist());
		fx(() -> {});
		assertTrue(BusTestSupport.openDialogs().isEmpty());
		fx(() -> draw(main.fxSetLenOCRBtn, 8, 8, 8, 40));
		fx(() -> main.checkOcrAreaExist());
		assertTrue(MainWindowFixture.awaitDialog().contains("OCR area is not set."));
		BusTestSupport.answerDialogs(ButtonType.OK);
		// Told once while the areas stay unset.
		fx(() -> main.checkOcrAreaExist());
		fx(() -> {});
		assertTrue(BusTestSupport.openDialogs().isEmpty());
	}
}
