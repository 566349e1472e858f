package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Enums;
import mview.plugin.dat.BiRadsImageModel;

/** Legacy diagnosis (/reqDiag per ROI) from the main window. */
class AiLegacyDiagTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		main = MainWindowFixture.startWithAreas("bus/ai/breast/apiversion=0");
	}

	@Test
	void twoCheckedImagesGetACategoryAndTheirLesionOutlined() throws Exception {
		fx(() -> main.checkBoxSelectedList.set(2, false));
		AiTestSteps.diagnose(main);

		for (int i = 0; i < 2; i++) {
			BiRadsImageModel m = AiTestSteps.model(i);
			assertTrue(m.isDiagnosisDone());
			// malignancy of the stand-in's round dark lesions is below the C4A threshold (0.02): the floor C3
			assertEquals(Enums.Category.C3, m.getCategory(), "image " + i);
			assertTrue(m.getAmDiagText().getText().matches("Disease: \\d+\\.\\d%, Malignancy: \\d+\\.\\d%"));
			assertTrue(m.getSizeRatio() > 1, "ROI scaled to 384 px high");
			// a heat map came back, but Grad-CAM is drawn from category 4A on only
			assertTrue(m.getGradCam() != null);

			List<Node> drawn = MainWindowFixture.show(main, i);
			assertFalse(AiTestSteps.hasGradCam(drawn, i));
			var outline = AiTestSteps.outlines(drawn);
			assertEquals(1, outline.size(), "image " + i);
			var vertices = m.getBiRadsData().get(0).getSegmentation().getVertices();
			assertEquals(vertices.size() * 2, outline.get(0).getPoints().size());
			// the outline, mapped back from the 384-high ROI, lies on the dark lesion of the image
			assertTrue(AiTestSteps.darknessRatio(i, vertices) < 0.5, "image " + i);
			assertTrue(main.amResTx1.getText().startsWith("Disease:"));
		}
		// the disease-area box (shown for the legacy API only) draws the lesion box when ticked
		assertTrue(fx(() -> main.fxChkShowDisArea.isVisible() && !main.fxChkShowDisArea.isDisabled()));
		fx(() -> main.fxChkShowDisArea.setSelected(true));
		for (int i = 0; i < 2; i++) {
			MainWindowFixture.show(main, i);
			var rc = AiTestSteps.model(i).getDiseaseRect();
			var outline = AiTestSteps.model(i).getBiRadsData().get(0).getSegmentation().getBound();
			assertEquals(1, main.diseaseAreaRectangles.size());
			assertEquals(outline.x, rc.x, 1.0);
			assertEquals(outline.w, rc.w, 1.0);
		}
		assertFalse(AiTestSteps.model(2).isDiagnosisDone(), "unchecked image is not diagnosed");
	}
}
