package mview.plugin.dat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums.EchoPattern;
import mdcpk.cmn.Enums.LesionBoundary;
import mdcpk.cmn.Enums.Margin;
import mdcpk.cmn.Enums.Orientation;
import mdcpk.cmn.Enums.Shape;
import mdcpk.geom.Rectangle;
import mview.plugin.BusTestSupport;

/** Rules the AI results rest on: legacy coordinates, the V1 Grad-CAM grid, the lexicon thresholds. */
class AiResultRulesTest {

	@BeforeAll
	static void home() {
		BusTestSupport.useFreshHome();
		javafx.application.Platform.startup(() -> {}); // the results carry JavaFX text and image nodes
	}

	@Test
	void legacyResultsMapFromThe384HighRoiBackToTheImage() {
		BUSDataItem item = new BUSDataItem(0, new DicomImage(new BufferedImage(640, 480, BufferedImage.TYPE_BYTE_GRAY), null, "1.2.3"));
		// a 200 x 192 ROI at (100, 50) is sent 400 x 384: ratio 2
		item.getBiRadsImage(0).setCropRect(new Rectangle(100, 50, 200, 192));
		JsonObject r0 = JsonParser.parseString("{\"disease\":\"0.8\",\"malignant\":1.2,\"diseaseRect\":[\"20,40,220,240\"],"
				+ "\"polygons\":[{\"vertex\":\"20,40 220,40 220,240\",\"majorAxis\":\"21,41 221,241\",\"area\":4000,"
				+ "\"convexDefectsBR\":[1.0],\"marginAnglesBR\":[]}]}").getAsJsonObject();
		assertTrue(LegacyAiResponseParser.response(item, 0, r0));

		BiRadsImageModel m = item.getBiRadsImage(0);
		assertEquals(2.0, m.getSizeRatio());
		Rectangle dis = m.getDiseaseRect();
		assertEquals(Arrays.asList(110.0, 70.0, 100.0, 100.0), Arrays.asList(dis.x, dis.y, dis.w, dis.h));
		Segmentation seg = m.getBiRadsData().get(0).getSegmentation();
		assertEquals(Arrays.asList(110.0, 70.0, 210.0, 70.0, 210.0, 170.0),
				seg.getVertices().stream().flatMap(p -> Arrays.asList(p.x, p.y).stream()).toList());
		// axis points are truncated to whole ROI pixels before the offset
		assertEquals(Arrays.asList(110.0, 70.0, 210.0, 170.0), Arrays.asList(seg.getPt1().x, seg.getPt1().y, seg.getPt2().x, seg.getPt2().y));
		assertEquals(2000.0, seg.getArea());
		assertEquals(0.999, m.getMalignant());
		assertTrue(m.isDiagnosisDone());
	}

	@Test
	void v1GradCamGridIsRowMajorOverTheModelInputAndCutToTheRoi() {
		float[] w = new float[64];
		w[1 * 8 + 6] = 1f; // row 1, column 6
		// model input 80 high, 160 wide: one cell is 20 wide and 10 high, the hot cell's centre at (130, 15)
		BufferedImage whole = GradCamRenderer.getBiHeatMap(w, new int[] { 8, 8 }, new int[] { 80, 160 }, new int[] { 0, 0, 160, 80 });
		assertEquals(160, whole.getWidth());
		assertEquals(80, whole.getHeight());
		assertHot(whole, 130, 15);
		assertCold(whole, 20, 70);
		assertCold(whole, 30, 15);

		BufferedImage roi = GradCamRenderer.getBiHeatMap(w, new int[] { 8, 8 }, new int[] { 80, 160 }, new int[] { 120, 0, 160, 40 });
		assertEquals(40, roi.getWidth());
		assertEquals(40, roi.getHeight());
		assertHot(roi, 10, 15);
		assertCold(roi, 10, 35);
	}

	private static void assertHot(BufferedImage bi, int x, int y) {
		int argb = bi.getRGB(x, y);
		assertTrue((argb >>> 24) > 100 && ((argb >> 16) & 0xff) > 100, "hot at " + x + "," + y + ": " + Integer.toHexString(argb));
	}

	private static void assertCold(BufferedImage bi, int x, int y) {
		assertTrue((bi.getRGB(x, y) >>> 24) < 30, "transparent at " + x + "," + y + ": " + Integer.toHexString(bi.getRGB(x, y)));
	}

	@Test
	void lexiconFollowsTheShippedThresholds() {
		// shipped: shape irregular 0.3 / ovality 1.2, orientation 1.0, margin sharpness 40, lobulate 3, angular 2, spicular 3,
		// halo 0.2, echo 0.2 / 0.8 / 1.2
		assertEquals(List.of(Shape.OVAL, Orientation.PARALLEL, Margin.CIRCUMSCRIBED, LesionBoundary.ABRUPT_INTERFACE, EchoPattern.HYPOECHOIC),
				lexicon("\"irregularityBR\":0.1,\"ovalityBR\":\"1.5\",\"sizeRatioBR\":1.4,\"sharpnessBR\":50,\"convexDefectsBR\":[2.0],"
						+ "\"marginAnglesBR\":[120.0,80.0],\"haloIntensityBR\":0.0,\"massFatIntensityRatioBR\":0.5"));
		// thresholds are strict: ovality 1.2 is round, size ratio 1.0 not parallel, echo 0.8 isoechoic
		assertEquals(List.of(Shape.ROUND, Orientation.NOT_PARALLEL, Margin.MICROLOBULATED, LesionBoundary.ECHOGENIC_HALO, EchoPattern.ISOECHOIC),
				lexicon("\"irregularityBR\":0.3,\"ovalityBR\":1.2,\"sizeRatioBR\":1.0,\"sharpnessBR\":39,\"convexDefectsBR\":[1.0,1.0,1.0],"
						+ "\"marginAnglesBR\":[85.0],\"haloIntensityBR\":0.3,\"massFatIntensityRatioBR\":0.8"));
		// irregularity wins over ovality; sharp angles: three under 60 degrees are spiculated, two under 90 angulated
		assertEquals(List.of(Shape.IRREGULAR, Orientation.EMPTY, Margin.SPICULATED, LesionBoundary.EMPTY, EchoPattern.HYPERECHOIC),
				lexicon("\"irregularityBR\":0.5,\"ovalityBR\":2.0,\"sharpnessBR\":10,\"convexDefectsBR\":[],"
						+ "\"marginAnglesBR\":[30.0,40.0,50.0],\"massFatIntensityRatioBR\":1.3"));
		assertEquals(Margin.ANGULATED, lexicon("\"sharpnessBR\":10,\"marginAnglesBR\":[70.0,80.0]").get(2));
		assertEquals(Margin.INDISTINCT, lexicon("\"sharpnessBR\":10,\"marginAnglesBR\":[70.0]").get(2));
		// nothing measured
		assertEquals(List.of(Shape.EMPTY, Orientation.EMPTY, Margin.EMPTY, LesionBoundary.EMPTY, EchoPattern.EMPTY), lexicon("\"sharpnessBR\":0"));
	}

	/** Shape, orientation, margin, boundary and echo pattern of a lesion with the measures the server gives. */
	private static List<Object> lexicon(String fields) {
		BiRadsDataModel m = new BiRadsDataModel();
		assertTrue(m.loadJsonFromAIServer(JsonParser.parseString("{" + fields + "}").getAsJsonObject()));
		return List.of(m.getShape(), m.getOrientation(), m.getMargin(), m.getLesionBoundary(), m.getEchoPattern());
	}
}
