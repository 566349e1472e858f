package mview.plugin.ctr;

import java.awt.image.BufferedImage;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import mdcpk.cmn.Config;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BiRadsImageModel;

/** Steps the AI diagnosis tests share: OCR areas as the program keeps them, the run, the drawn overlays. */
final class AiTestSteps {
	/** The study's referring physician: OCR areas are kept per physician and image size. */
	static final String AREA_KEY = "SMITH^ANNA_640_480";

	private AiTestSteps() {}

	/** The length and position text areas of the sample study, in the local settings (x,y,w,h). */
	static void setLocalOcrAreas() {
		Config cfg = Config.getInstance();
		cfg.setString("bus/ocr/area/LengthTextArea/" + AREA_KEY, "8.0,8.0,280.0,40.0");
		cfg.setString("bus/ocr/area/PositionTextArea/" + AREA_KEY, "8.0,436.0,240.0,40.0");
	}

	/** Waits until the start's OCR has filled every item and the list. */
	static void waitForOcr(BreastUsController main) throws Exception {
		BusTestSupport.waitFor(() -> main.listView.getItems().size() == 3 && main.checkBoxSelectedList.size() == 3
				&& BUSData.getInstance().getBUSData(2).getSizeOCRStr().startsWith("D1"), 90);
	}

	/** Presses "run diagnosis" and waits until the smart report opens with results. */
	static void diagnose(BreastUsController main) throws Exception {
		Platform.runLater(main::runDiagnosisBtnAction);
		BusTestSupport.waitFor(() -> BUSData.getInstance().isDiagDone() && !main.diagnosisThreadRunning.get()
				&& GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT, 60);
	}

	/** Waits for an open dialog and returns its texts (header and content). */
	static String waitForDialog() throws Exception {
		for (int n = 0; n < 100; n++) {
			List<String> open = BusTestSupport.openDialogs();
			if (!open.isEmpty())
				return String.join("\n", open);
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	static BiRadsImageModel model(int i) {
		return BUSData.getInstance().getBUSData(i).getBiRadsImage();
	}

	/** Selects image i in the list and returns what is drawn over it. */
	static List<Node> show(BreastUsController main, int i) throws Exception {
		return BusTestSupport.fx(() -> {
			// the list skips re-selecting the image shown, so another one is picked first
			main.listView.getSelectionModel().select((i + 1) % 3);
			main.listView.getSelectionModel().select(i);
			return List.copyOf(main.fxContApn.getChildren());
		});
	}

	/** The visible AI segmentation outlines (cyan polygons). */
	static List<Polygon> outlines(List<Node> nodes) {
		return nodes.stream().filter(n -> n instanceof Polygon p && p.isVisible() && Color.CYAN.equals(p.getStroke()))
				.map(n -> (Polygon) n).toList();
	}

	static boolean hasGradCam(List<Node> nodes, int i) {
		ImageView iv = model(i).getGradCam();
		return iv != null && nodes.contains(iv);
	}

	/** Grey at the outline's centre over grey around it (beyond the outline's extent): well below 1 when the outline lies on the dark lesion. */
	static double darknessRatio(int i, List<Point> vertices) {
		BufferedImage bi = BUSData.getInstance().getBUSData(i).getDcmImg().getBufferedImage();
		double x0 = vertices.stream().mapToDouble(p -> p.x).min().orElseThrow(), x1 = vertices.stream().mapToDouble(p -> p.x).max().orElseThrow();
		double y0 = vertices.stream().mapToDouble(p -> p.y).min().orElseThrow(), y1 = vertices.stream().mapToDouble(p -> p.y).max().orElseThrow();
		double cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, rx = (x1 - x0) * 0.75 + 4, ry = (y1 - y0) * 0.75 + 4;
		double around = (grey(bi, cx - rx, cy) + grey(bi, cx + rx, cy) + grey(bi, cx, cy - ry) + grey(bi, cx, cy + ry)) / 4;
		return grey(bi, cx, cy) / around;
	}

	private static double grey(BufferedImage bi, double x, double y) {
		double sum = 0;
		for (int dy = -2; dy <= 2; dy++)
			for (int dx = -2; dx <= 2; dx++)
				sum += bi.getRaster().getSample((int) x + dx, (int) y + dy, 0);
		return sum / 25;
	}
}
