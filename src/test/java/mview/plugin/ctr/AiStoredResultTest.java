package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.geom.Point;
import mdcpk.net.HttpPostMessenger;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.service.AiDataReceiver;

/** M2: legacy results stored with /AIResultAdd are applied again at the next start, without OCR or diagnosis. */
class AiStoredResultTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		Config cfg = Config.getInstance();
		cfg.setString("bus/ai/breast/enableairesult", "true");
		cfg.setString("bus/ai/breast/apiversion", "0");
		// with stored results on, the program keeps the OCR areas on the login/report server
		storeArea("LengthTextArea", "OcrLenAreaList", "(8, 8, 288, 48)");
		storeArea("PositionTextArea", "OcrPosAreaList", "(8, 436, 248, 476)");
		main = BusTestSupport.startProgram();
		AiTestSteps.waitForOcr(main);
	}

	private static void storeArea(String type, String listKey, String corners) {
		JsonObject req = new JsonObject();
		req.addProperty("StrTypeName", type);
		JsonArray uid = new JsonArray(), area = new JsonArray();
		uid.add(AiTestSteps.AREA_KEY);
		area.add(corners);
		req.add("AreaUidList", uid);
		req.add(listKey, area);
		assertTrue(new HttpPostMessenger(HttpPostMessenger.MethodType.POST, Config.getInstance().server().getLoginReportUrl(),
				"/setOcrAreaList").requestPost(req).isSuccess());
	}

	@Test
	void storedResultsComeBackOnAFreshStart() throws Exception {
		AiTestSteps.diagnose(main);
		List<Enums.Category> categories = new ArrayList<>();
		List<List<Point>> outlines = new ArrayList<>();
		List<String> sizes = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			categories.add(AiTestSteps.model(i).getCategory());
			outlines.add(List.copyOf(AiTestSteps.model(i).getBiRadsData().get(0).getSegmentation().getVertices()));
			sizes.add(BUSData.getInstance().getBUSData(i).getSizeOCRStr());
		}

		// a new process: no window, no images and no cached lookups left from this one
		BusTestSupport.fx(() -> {
			GlobalBUS.getInstance().getStage().hide();
			BUSData.getInstance().clearBufferedImage();
			AiDataReceiver.clearBatchedAIResultCache();
		});
		main = BusTestSupport.startProgram();

		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getStage().isShowing()
				&& GlobalBUS.getInstance().getViewManager().currentView() == BusView.BUS_MAIN, 20);
		assertEquals(List.of(true, true, true), BusTestSupport.fx(() -> List.copyOf(main.checkBoxSelectedList)));
		for (int i = 0; i < 3; i++) {
			var m = AiTestSteps.model(i);
			assertTrue(m.isDiagnosisDone(), "image " + i);
			assertEquals(categories.get(i), m.getCategory());
			assertEquals(sizes.get(i), BUSData.getInstance().getBUSData(i).getSizeOCRStr());
			List<Point> again = m.getBiRadsData().get(0).getSegmentation().getVertices();
			assertEquals(outlines.get(i).size(), again.size());
			for (int k = 0; k < again.size(); k++) {
				assertEquals(outlines.get(i).get(k).x, again.get(k).x, 0.5, "image " + i + " vertex " + k);
				assertEquals(outlines.get(i).get(k).y, again.get(k).y, 0.5, "image " + i + " vertex " + k);
			}
			assertEquals(1, AiTestSteps.outlines(AiTestSteps.show(main, i)).size());
		}
	}
}
