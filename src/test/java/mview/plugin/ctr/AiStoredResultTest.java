/*
 * Two ordered tests share one program run with stored AI results on and API version 0, and the
 * second test depends on the first. The first test draws the length and position areas on an image
 * and checks that they are kept for the logged-in physician, not in the local configuration. The
 * second test reloads OCR and diagnoses. It records each image's category, outline and size text,
 * then hides the window and clears the images, loaded areas and batched result cache. It starts
 * the program again and expects every recorded value back, with no new OCR or diagnosis.
 */
package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.service.AiDataReceiver;

/** With stored results on (legacy API): the OCR areas are kept on the login/report server, and results stored with
 * /AIResultAdd are applied again at the next start, without OCR or diagnosis. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiStoredResultTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		// No OCR areas are preset at start; the first test draws them.
		main = MainWindowFixture.start("bus/ai/breast/enableairesult=true", "bus/ai/breast/apiversion=0");
	}

	@Test
	@Order(1)
	void drawnAreasAreKeptOnTheServerForThePhysicianAndImageSize() throws Exception {
		fx(() -> {
			main.listView.getSelectionModel().select(1);
			// Areas are given as x, y, width, height: the length area is 6, 6, 284 wide and 44
			// high.
			MainWindowFixture.drawArea(main, main.fxSetLenOCRBtn, 6, 6, 284, 44);
			MainWindowFixture.drawArea(main, main.fxSetPosOCRBtn, 6, 434, 244, 44);
		});
		assertTrue(Config.getInstance().getStringMap("bus/ocr/area/LengthTextArea").isEmpty());
		// The stored form joins each area as "x,y,w,h", with a space between the length and
		// position areas.
		assertEquals("6,6,284,44 6,434,244,44", MainWindowFixture.loadedAreas(MainWindowFixture.PHY));
		// A different name has nothing stored, so the areas belong to the physician who drew them.
		assertNull(MainWindowFixture.loadedAreas("JONES^BOB"));
	}

	@Test
	@Order(2)
	void storedResultsComeBackOnAFreshStart() throws Exception {
		// The areas drawn in the first test are used here, so this test must run second.
		fx(() -> main.fxReloadOCRBtn.fire());
		MainWindowFixture.waitForOcr(main);
		AiTestSteps.diagnose(main);
		List<Enums.Category> categories = new ArrayList<>();
		List<List<Point>> outlines = new ArrayList<>();
		List<String> sizes = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			categories.add(AiTestSteps.model(i).getCategory());
			// List.copyOf takes an unmodifiable snapshot, so the expected outline does not follow
			// later changes to the model's list.
			outlines.add(List.copyOf(AiTestSteps.model(i).getBiRadsData().get(0).getSegmentation().getVertices()));
			sizes.add(BUSData.getInstance().getBUSData(i).getSizeOCRStr());
		}

		// a new process: no window, no images and no cached lookups left from this one
		fx(() -> {
			GlobalBUS.getInstance().getStage().hide();
			BUSData.getInstance().clearBufferedImage();
			BUSData.getInstance().getSizeArea().loadData("nobody");
			BUSData.getInstance().getPositionArea().loadData("nobody");
			AiDataReceiver.clearBatchedAIResultCache();
		});
		// The field is replaced by the controller of the restarted program, and every later check
		// uses it.
		main = BusTestSupport.startProgram();

		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getStage().isShowing()
				&& GlobalBUS.getInstance().getViewManager().currentView() == BusView.BUS_MAIN, 20);
		// All three images come back ticked after the restart.
		assertEquals(List.of(true, true, true), fx(() -> List.copyOf(main.checkBoxSelectedList)));
		// fitted, the result switches on and the physician's stored length area drawn over the image shown
		fx(() -> {
			MainWindowFixture.assertImagesFit(main);
			assertFalse(main.fxChkShowSegmentation.isDisabled());
			// The green rectangle is the stored 284 px wide length area, scaled by the zoom rate
			// of image 2, with a tolerance of 1 px.
			assertEquals(284 * BUSData.getInstance().getBUSData(2).getViewport().getZoomRate(),
					MainWindowFixture.drawn(main, Color.rgb(0, 255, 0)).get(0).getWidth(), 1);
		});
		for (int i = 0; i < 3; i++) {
			var m = AiTestSteps.model(i);
			assertTrue(m.isDiagnosisDone(), "image " + i);
			assertEquals(categories.get(i), m.getCategory());
			assertEquals(sizes.get(i), BUSData.getInstance().getBUSData(i).getSizeOCRStr());
			List<Point> again = m.getBiRadsData().get(0).getSegmentation().getVertices();
			assertEquals(outlines.get(i).size(), again.size());
			for (int k = 0; k < again.size(); k++) {
				// Each vertex coordinate must match the one recorded before the restart within
				// half a pixel.
				assertEquals(outlines.get(i).get(k).x, again.get(k).x, 0.5, "image " + i + " vertex " + k);
				assertEquals(outlines.get(i).get(k).y, again.get(k).y, 0.5, "image " + i + " vertex " + k);
			}
			// Each image again draws exactly one visible cyan outline.
			assertEquals(1, AiTestSteps.outlines(MainWindowFixture.show(main, i)).size());
		}
	}
}
