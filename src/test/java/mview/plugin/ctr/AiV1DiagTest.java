package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.dat.BiRadsImageModel;

/** V1 batch diagnosis, the overlay switches and the warning when the AI server is down. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiV1DiagTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		// the stand-in scores these round lesions at about 0.02: a lower 4A threshold makes them 4A, which shows Grad-CAM
		main = MainWindowFixture.startWithAreas("bus/ai/breast/apiversion=1", "bus/diagnosis/birads/C4A=0.01");
	}

	@Test
	@Order(1)
	void twoCheckedImagesGetACategoryOutlineAndGradCam() throws Exception {
		fx(() -> main.checkBoxSelectedList.set(2, false));
		AiTestSteps.diagnose(main);

		for (int i = 0; i < 2; i++) {
			BiRadsImageModel m = AiTestSteps.model(i);
			assertTrue(m.isDiagnosisDone(), "image " + i);
			assertEquals(Enums.Category.C4A, m.getCategory(), "image " + i);
			assertTrue(m.getAmDiagText().getText().startsWith("Malignancy: "));

			List<Node> drawn = MainWindowFixture.show(main, i);
			assertEquals(1, AiTestSteps.outlines(drawn).size(), "image " + i);
			List<Point> vertices = m.getBiRadsData().get(0).getSegmentation().getVertices();
			assertTrue(AiTestSteps.darknessRatio(i, vertices) < 0.5, "image " + i);
			// the heat map is stretched over the ROI the server returned (origin_roi), which holds the outline
			assertTrue(AiTestSteps.hasGradCam(drawn, i), "image " + i);
			var crop = m.getCropRect();
			var gc = m.getGradCam();
			Point tl = m.getParentItem().getViewport().src2dst(crop.x, crop.y, 0);
			assertEquals(tl.x, gc.getX(), 0.5);
			assertEquals(tl.y, gc.getY(), 0.5);
			for (Point p : vertices)
				assertTrue(p.x >= crop.x && p.x <= crop.x + crop.w && p.y >= crop.y && p.y <= crop.y + crop.h);
		}
		assertFalse(AiTestSteps.model(2).isDiagnosisDone(), "unchecked image is not diagnosed");
	}

	@Test
	@Order(2)
	void overlaySwitchesHideAndShow() throws Exception {
		List<Node> drawn = MainWindowFixture.show(main, 0);
		assertTrue(AiTestSteps.hasGradCam(drawn, 0) && AiTestSteps.outlines(drawn).size() == 1);
		// the disease area is a legacy-only result: its box is hidden for V1
		assertFalse(fx(() -> main.fxChkShowDisArea.isVisible()));

		fx(() -> main.fxChkShowGradCam.setSelected(false));
		drawn = MainWindowFixture.show(main, 0);
		assertFalse(AiTestSteps.hasGradCam(drawn, 0));
		assertEquals(1, AiTestSteps.outlines(drawn).size());
		fx(() -> main.fxChkShowSegmentation.setSelected(false));
		assertTrue(AiTestSteps.outlines(MainWindowFixture.show(main, 0)).isEmpty());
		fx(() -> {
			main.fxChkShowGradCam.setSelected(true);
			main.fxChkShowSegmentation.setSelected(true);
		});
		drawn = MainWindowFixture.show(main, 0);
		assertTrue(AiTestSteps.hasGradCam(drawn, 0) && AiTestSteps.outlines(drawn).size() == 1);

		// showSegmentation in the settings: back from the smart report, the Grad-CAM box is gone and no heat map is drawn
		Config.getInstance().setString("bus/diagnosis/showairesulttype", "showSegmentation");
		fx(main::backBtn);
		assertFalse(fx(() -> main.fxChkShowGradCam.isVisible()));
		drawn = MainWindowFixture.show(main, 0);
		assertFalse(AiTestSteps.hasGradCam(drawn, 0));
		assertEquals(1, AiTestSteps.outlines(drawn).size());
		// showNone hides the whole result box
		Config.getInstance().setString("bus/diagnosis/showairesulttype", "showNone");
		fx(main::backBtn);
		assertFalse(fx(() -> main.fxVboxShowAIResult.isVisible()));
		assertTrue(AiTestSteps.outlines(MainWindowFixture.show(main, 0)).isEmpty());
		Config.getInstance().setString("bus/diagnosis/showairesulttype", "showBoth");
		fx(main::backBtn);

		// display mode "none": a new diagnosis shows no malignancy text
		Config.getInstance().setString("bus/diagnosis/displaymode", "none");
		var before = AiTestSteps.model(0);
		Platform.runLater(main::runDiagnosisBtnAction);
		BusTestSupport.awaitDialog("");
		BusTestSupport.answerDialogs(javafx.scene.control.ButtonType.YES);
		BusTestSupport.waitFor(() -> AiTestSteps.model(0) != before && AiTestSteps.model(0).isDiagnosisDone() && !main.diagnosisThreadRunning.get(), 60);
		MainWindowFixture.show(main, 0);
		assertEquals("", fx(() -> main.amResTx1.getText().strip()));
	}

	@Test
	@Order(3)
	void aiServerDownGivesTheWarning() throws Exception {
		BusTestSupport.ai.stop();
		Platform.runLater(main::runDiagnosisBtnAction);
		BusTestSupport.awaitDialog("Unable to connect to the AI server : " + Config.getInstance().getString("common/server/AI/connect"));
		BusTestSupport.answerDialogs(javafx.scene.control.ButtonType.OK);
	}
}
