package mview.plugin.ctr;

import java.awt.image.BufferedImage;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BiRadsImageModel;

/** Steps the AI diagnosis tests share: the run and the drawn overlays. */
final class AiTestSteps {
	private AiTestSteps() {}

	/** Presses "run diagnosis" and waits until the smart report opens with results. */
	static void diagnose(BreastUsController main) throws Exception {
		Platform.runLater(main::runDiagnosisBtnAction);
		BusTestSupport.waitFor(() -> BUSData.getInstance().isDiagDone() && !main.diagnosisThreadRunning.get()
				&& GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT, 60);
	}

	static BiRadsImageModel model(int i) {
		return BUSData.getInstance().getBUSData(i).getBiRadsImage();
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
