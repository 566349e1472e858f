/*
 * The smart report's image panes are driven through synthetic mouse events, using the node, table,
 * src, menu and reopen helpers of SmartReportSteps. Points are given in source-image pixels and
 * multiplied by scale() to get pane coordinates. Custom outlines are drawn as closed strokes made
 * of ten drag steps per edge, and reopen reloads them to show what was stored. Each test starts
 * with the first mass selected. The custom-segmentation flag is switched on for one test and
 * switched off again in its finally block.
 */
package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.mouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.geom.Point;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.Segmentation;

/** The smart report's two image panes: overlays, custom segmentation, axis. */
class SmartReportImageTest extends SmartReportSteps {
	@BeforeEach
	void firstMass() throws Exception {
		// The first mass is selected before each test, so that pane 1 shows its image.
		fx(() -> table().getSelectionModel().select(0));
	}

	static Pane pane(int n) {
		// The two panes are found as fxContApn1 and fxContApn2.
		return node("fxContApn" + n);
	}

	static List<String> labels(Pane p) {
		return p.getChildren().stream().filter(n -> n instanceof Label && n.isVisible()).map(n -> ((Label) n).getText()).toList();
	}

	static long outlines(Pane p, Color c) {
		// Counts the visible outlines drawn with the given stroke colour.
		return p.getChildren().stream().filter(n -> n instanceof Polygon g && g.isVisible() && c.equals(g.getStroke())).count();
	}

	@Test
	void imagePanesFollowTheSelectionAndTheOverlayChecks() throws Exception {
		fx(() -> table().getSelectionModel().select(1));
		fx(() -> {
			// the shipped settings show both AI overlays
			assertTrue(node("fxChkShowGradCam").isVisible() && node("fxChkShowSegmentation").isVisible());
			// With the second mass selected, pane 1 shows image 2 and pane 2 shows image 3.
			assertTrue(labels(pane(1)).contains("2") && labels(pane(2)).contains("3"), labels(pane(1)) + " " + labels(pane(2)));
			// Exactly one cyan outline shows the segmentation overlay.
			assertEquals(1, outlines(pane(1), Color.CYAN));
			assertTrue(labels(pane(1)).stream().anyMatch(t -> t.contains("Malignancy")), labels(pane(1)).toString());
			((CheckBox) node("fxChkShowSegmentation")).fire();
			((CheckBox) node("diagnosisChkBtn")).fire();
			// With both check boxes turned off, the cyan outline and the malignancy label are
			// gone. Firing them again brings the outline back.
			assertEquals(0, outlines(pane(1), Color.CYAN));
			assertFalse(labels(pane(1)).stream().anyMatch(t -> t.contains("Malignancy")));
			((CheckBox) node("fxChkShowSegmentation")).fire();
			((CheckBox) node("diagnosisChkBtn")).fire();
			assertEquals(1, outlines(pane(1), Color.CYAN));
		});
	}

	/** Source-image pixels to pane points in the first pane. */
	static double scale() {
		// The scale is the viewport's drawn width divided by the image's original width, for
		// example 320 / 640 = 0.5. The same factor is also used for y.
		return src().itemDisplay[0].getViewport().getDestWidth() / src().itemDisplay[0].getViewport().getOriginalWidth();
	}

	/** Drags a closed freehand stroke through the source-image corners. */
	static void draw(double[]... corners) {
		// The scale is read once, so every point of the stroke uses the same factor.
		double r = scale();
		mouse(pane(1), MouseEvent.MOUSE_PRESSED, corners[0][0] * r, corners[0][1] * r, 1);
		for (int i = 0; i < corners.length; i++) {
			// The modulo joins the last corner back to corner 0, so the stroke closes.
			double[] a = corners[i], b = corners[(i + 1) % corners.length];
			// Each edge is split into 10 drag steps at k/10 of its length. For example, (150,150)
			// to (210,150) moves 6 source pixels per step.
			for (int k = 1; k <= 10; k++)
				mouse(pane(1), MouseEvent.MOUSE_DRAGGED, (a[0] + (b[0] - a[0]) * k / 10) * r, (a[1] + (b[1] - a[1]) * k / 10) * r, 1);
		}
		// The release is on the first corner, where the stroke began.
		mouse(pane(1), MouseEvent.MOUSE_RELEASED, corners[0][0] * r, corners[0][1] * r, 1);
	}

	/** A custom segmentation of the first mass, added at the first corner and drawn through the corners. */
	static void addCustom(double[]... corners) {
		table().getSelectionModel().select(1); // the panes are redrawn, now with the menu
		table().getSelectionModel().select(0);
		// The context menu is opened at the first corner, converted to pane points, and the add
		// item is chosen there.
		menu(pane(1), corners[0][0] * scale(), corners[0][1] * scale(), "Add new segmentation");
		draw(corners);
	}

	static Segmentation custom() {
		// Searches image 0's masses for a custom segmentation that has vertices and returns the
		// first one, or null if none exists.
		return BUSData.getInstance().getBiRadsImage(0).getBiRadsData().stream().map(d -> d.getSegmentation(Enums.SegType.CUSTOM))
				.filter(s -> s != null && !s.getVertices().isEmpty()).findFirst().orElse(null);
	}

	/** The custom outline's first point, right-clicked, with the item of its menu. */
	static void onCustom(String item) {
		Point v = custom().getVertices().get(0);
		// The vertex is in source pixels, so it is scaled to pane coordinates before the
		// right-click.
		menu(pane(1), v.x * scale(), v.y * scale(), item);
	}

	static void reopenAtFirstMass() throws Exception {
		reopen();
		// Reopening does not keep the table selection, so the first mass is selected again.
		fx(() -> table().getSelectionModel().select(0));
	}

	@Test
	void customSegmentationIsDrawnKeptOnTheServerAndLoadedBack() throws Exception {
		// the labels of a 60 x 50 rectangle and an 80 x 60 triangle (pixels) at the study's 0.1 mm per pixel
		String rect = "D:0.73(cm), \nA:0.30(cm\u00B2)", triangle = "D:0.96(cm), \nA:0.24(cm\u00B2)";
		Config.getInstance().setBoolean("bus/customsegmentation/enable", true);
		try {
			fx(() -> {
				addCustom(new double[] { 150, 150 }, new double[] { 210, 150 }, new double[] { 210, 200 }, new double[] { 150, 200 });
				// The custom outline is drawn in green-yellow, once.
				assertEquals(1, outlines(pane(1), Color.GREENYELLOW));
				assertTrue(labels(pane(1)).contains(rect), labels(pane(1)).toString());
			});
			reopenAtFirstMass(); // loaded back from the AI server
			fx(() -> {
				assertEquals(1, outlines(pane(1), Color.GREENYELLOW));
				assertTrue(labels(pane(1)).contains(rect), labels(pane(1)).toString());
				onCustom("Redraw segmentation");
				// The outline is redrawn as a triangle lying entirely at y 300 or below.
				draw(new double[] { 100, 300 }, new double[] { 180, 300 }, new double[] { 180, 360 });
			});
			reopenAtFirstMass();
			fx(() -> {
				// Every vertex at y ≥ 299, with one pixel of slack, shows the old 150–200
				// rectangle has been replaced.
				assertTrue(custom().getVertices().stream().allMatch(p -> p.y >= 299), custom().getVertices().toString());
				assertTrue(labels(pane(1)).contains(triangle), labels(pane(1)).toString());
				onCustom("Reset segmentation");
				// A reset removes both the outline and its label at once.
				assertEquals(0, outlines(pane(1), Color.GREENYELLOW));
				assertFalse(labels(pane(1)).contains(triangle), labels(pane(1)).toString());
			});
			reopenAtFirstMass();
			// After reopening, no custom segmentation is left, so the reset was stored as well.
			fx(() -> assertNull(custom()));
		} finally {
			Config.getInstance().setBoolean("bus/customsegmentation/enable", false);
		}
	}

	@Test
	void draggingAnAxisEndChangesItsLengthAndLabel() throws Exception {
		// The first mass's segmentation is read here so its start point and length can be compared
		// after the drag.
		Segmentation seg = fx(() -> BUSData.getInstance().getBiRadsImage(0).getBiRadsData().get(0).getSegmentation());
		Point start = fx(seg::getPt1);
		double dist = fx(seg::getDistance);
		fx(() -> {
			((CheckBox) node("cbModifyAxis")).setSelected(true);
			// The axis is taken to be the first visible Line in pane 1.
			Line axis = (Line) pane(1).getChildren().stream().filter(n -> n instanceof Line && n.isVisible()).findFirst().orElseThrow();
			// 20 points further along the axis, beyond its end
			double len = Math.hypot(axis.getEndX() - axis.getStartX(), axis.getEndY() - axis.getStartY());
			// The end point is moved 20 points further along the axis, using the unit vector from
			// start to end.
			double x = axis.getEndX() + 20 * (axis.getEndX() - axis.getStartX()) / len, y = axis.getEndY() + 20 * (axis.getEndY() - axis.getStartY()) / len;
			mouse(pane(1), MouseEvent.MOUSE_PRESSED, axis.getEndX(), axis.getEndY(), 1);
			mouse(pane(1), MouseEvent.MOUSE_DRAGGED, x, y, 1);
			mouse(pane(1), MouseEvent.MOUSE_RELEASED, x, y, 1);
			((CheckBox) node("cbModifyAxis")).setSelected(false);
			// The start point must not move, and the distance must grow by more than 0.5.
			assertTrue(seg.getPt1().x == start.x && seg.getPt1().y == start.y && seg.getDistance() > dist + 0.5, seg.getDistance() + " vs " + dist);
			// The label shows the distance divided by 10 with two decimals. For example, 12.34 is
			// shown as D:1.23(cm).
			assertTrue(labels(pane(1)).contains(String.format("D:%.02f(cm)", seg.getDistance() / 10)), labels(pane(1)).toString());
		});
	}
}
