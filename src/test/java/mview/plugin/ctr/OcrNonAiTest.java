package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.dat.BUSData;

/** OCR in the plug-in started without AI: the host hands over neither study nor user, so the user logs in and opens a folder. */
class OcrNonAiTest {
	@Test
	void anOpenedFolderIsReadInTheStoredAreasDrawnOverIt() throws Exception {
		BusTestSupport.startStandIns(false);
		MainWindowFixture.setOcrAreas();
		BreastUsController main = BusTestSupport.startProgram("--mode=nonAI");
		MainWindowFixture.logIn(main, "admin", "admin");
		fx(() -> main.openFolder(BusTestSupport.STUDY));
		MainWindowFixture.waitForOcr(main);
		Viewport vp = fx(() -> BUSData.getInstance().getBUSData(0).getViewport());
		Point lt = vp.src2dst(8, 436, 0);
		Rectangle pos = fx(() -> MainWindowFixture.drawn(main, Color.rgb(255, 0, 255)).getFirst());
		assertEquals(lt.x, pos.getX(), 1);
		assertEquals(lt.y, pos.getY(), 1);
		assertEquals(240 * vp.getZoomRate(), pos.getWidth(), 1);
	}
}
