/*
 * Drives the main window over the host's three-image study after the fixture's start. It covers
 * showing each image with its ROIs, the per-row pick boxes and the select-all box, wheel zoom and
 * refitting on a resize, dragging and squaring an ROI and changing the ROI count, and the about
 * and user info dialogs. The geometry checks map an item's crop rectangle, in image pixels,
 * through its viewport to screen coordinates. They compare the result with the cyan rectangles
 * drawn over the image area. All tests share one controller and no order is declared, so each
 * first shows its image or resets the picks it checks.
 */
package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static mview.plugin.BusTestSupport.fx;

import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;

/** On the host's study: browse, pick for AI, zoom and resize, edit ROIs, about and user boxes. */
class MainWindowTest {
	/**
	 * Shared by every test and left with whatever zoom, selection and window size the last test
	 * set.
	 */
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		main = MainWindowFixture.start();
	}

	static BUSDataItem item(int i) {
		return BUSData.getInstance().getBUSData(i);
	}

	/** The drawn ROI rectangle sits where the item's crop maps through its viewport. */
	static void assertRoiDrawnAt(int i, int roi, Rectangle drawn) {
		// Both corners are mapped through the viewport, so the drawn width is b.x minus a.x and
		// not the crop width times a zoom; each value must match within 0.01.
		mdcpk.geom.Rectangle crop = item(i).getBiRadsImage(roi).getCropRect();
		Point a = item(i).getViewport().src2dst(crop.x, crop.y, 0), b = item(i).getViewport().src2dst(crop.x + crop.w, crop.y + crop.h, 0);
		assertEquals(a.x, drawn.getX(), 0.01);
		assertEquals(a.y, drawn.getY(), 0.01);
		assertEquals(b.x - a.x, drawn.getWidth(), 0.01);
		assertEquals(b.y - a.y, drawn.getHeight(), 0.01);
	}

	@Test
	void selectingAnImageShowsItWithItsRoi() throws Exception {
		// Image 1 comes before 0 so each pass switches from a different image.
		for (int i : new int[] { 1, 0 }) {
			MainWindowFixture.show(main, i);
			fx(() -> {
				Image shown = main.iv.getImage();
				Image src = SwingFXUtils.toFXImage(item(i).getDcmImg().getBufferedImage(), null);
				assertEquals(src.getWidth(), shown.getWidth());
				// The lesion lies elsewhere on each frame: a column through the image matches this item's pixels.
				for (int y = 0; y < src.getHeight(); y += 7)
					assertEquals(src.getPixelReader().getArgb(320, y), shown.getPixelReader().getArgb(320, y));
				List<Rectangle> rois = MainWindowFixture.drawn(main, Color.CYAN);
				// Counts only visible cyan rectangles wider than 10, leaving out small handles.
				assertEquals(item(i).getRoiCount(), rois.size());
				assertRoiDrawnAt(i, 0, rois.get(0));
			});
		}
	}

	@Test
	void cellCheckBoxesAndSelectAll() throws Exception {
		MainWindowFixture.show(main, 0);
		// Starts with nothing picked whatever earlier tests left, since the test order is not
		// fixed.
		if (fx(() -> main.cbSelectAll.isSelected()))
			fx(() -> main.cbSelectAll.fire());
		// Lays out the list so the cells exist before they are looked up.
		fx(() -> main.listView.layout());
		assertEquals(List.of(false, false, false), fx(() -> List.copyOf(main.checkBoxSelectedList)));

		// Picking only row 1 leaves a partial pick, shown as the indeterminate state.
		fx(() -> MainWindowFixture.cellBoxes(main).get(1).fire());
		assertEquals(List.of(false, true, false), fx(() -> List.copyOf(main.checkBoxSelectedList)));
		assertTrue(fx(() -> main.cbSelectAll.isIndeterminate()));
		fx(() -> main.cbSelectAll.fire());
		assertEquals(List.of(true, true, true), fx(() -> List.copyOf(main.checkBoxSelectedList)));
		assertEquals("Deselect All", fx(() -> main.cbSelectAll.getText()));
		// The cells are laid out again so their boxes reflect the new picks.
		fx(() -> main.listView.layout());
		assertEquals(List.of(true, true, true), fx(() -> MainWindowFixture.cellBoxes(main).stream().map(CheckBox::isSelected).toList()));

		// Partial again, this time from all picked: Select All still picks all.
		fx(() -> MainWindowFixture.cellBoxes(main).get(2).fire());
		assertTrue(fx(() -> main.cbSelectAll.isIndeterminate()));
		// From all but one picked, Select All picks all rather than clearing them.
		fx(() -> main.cbSelectAll.fire());
		assertEquals(List.of(true, true, true), fx(() -> List.copyOf(main.checkBoxSelectedList)));
		fx(() -> main.cbSelectAll.fire());
		assertEquals(List.of(false, false, false), fx(() -> List.copyOf(main.checkBoxSelectedList)));
		assertEquals("Select All", fx(() -> main.cbSelectAll.getText()));
	}

	@Test
	void wheelZoomsAtThePointerAndResizeRefits() throws Exception {
		MainWindowFixture.show(main, 2);
		fx(() -> {
			Viewport vp = item(2).getViewport();
			double zoom = vp.getZoomRate();
			// The image point under screen point (300, 200) before the zoom.
			Point under = vp.dst2src(300, 200, 0);
			Point2D at = main.fxContApn.localToScene(300, 200);
			// A vertical scroll delta of 40 at that point must raise the zoom by exactly 0.1.
			Event.fireEvent(main.fxContApn, new ScrollEvent(ScrollEvent.SCROLL, at.getX(), at.getY(), at.getX(), at.getY(), false, false, false, false,
					false, false, 0, 40, 0, 0, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE,
					0, 0, null));
			assertEquals(zoom + 0.1, vp.getZoomRate(), 1e-9);
			// The same screen point still maps to the same image point, so the zoom is centred on
			// the pointer.
			Point still = vp.dst2src(300, 200, 0);
			assertEquals(under.x, still.x, 1e-6);
			assertEquals(under.y, still.y, 1e-6);
			// The image view's own viewport follows the model's x offset.
			assertEquals(vp.getViewportX(), main.iv.getViewport().getMinX(), 1e-9);
			assertRoiDrawnAt(2, 0, MainWindowFixture.drawn(main, Color.CYAN).get(0));
		});
		// The width before the resize, to tell when the smaller window has taken effect.
		double w = fx(() -> main.fxContApn.getWidth());
		fx(() -> {
			Stage stage = GlobalBUS.getInstance().getStage();
			stage.setMaximized(false);
			stage.setWidth(900);
			stage.setHeight(650);
		});
		// the image is fitted to the smaller area and the list follows its height
		BusTestSupport.waitFor(() -> main.fxContApn.getWidth() < w - 50
				&& Math.abs(Math.min(main.fxContApn.getWidth() / 640, main.fxContApn.getHeight() / 480) - item(2).getViewport().getZoomRate()) < 1e-9
				&& Math.abs(main.listView.getPrefHeight() - main.fxContApn.getHeight()) < 1e-9, 5);
		fx(() -> assertRoiDrawnAt(2, 0, MainWindowFixture.drawn(main, Color.CYAN).get(0)));
	}

	@Test
	void roiMovesResizesSquareAndCountsOneOrTwo() throws Exception {
		MainWindowFixture.show(main, 1);
		fx(() -> {
			Viewport vp = item(1).getViewport();
			mdcpk.geom.Rectangle before = new mdcpk.geom.Rectangle(item(1).getBiRadsImage(0).getCropRect());
			Rectangle r = MainWindowFixture.drawn(main, Color.CYAN).get(0);
			// Pressing at the ROI's centre moves it instead of grabbing an edge.
			double cx = r.getX() + r.getWidth() / 2, cy = r.getY() + r.getHeight() / 2;
			MainWindowFixture.drag(main, cx, cy, cx - 30, cy + 12);
			mdcpk.geom.Rectangle moved = item(1).getBiRadsImage(0).getCropRect();
			// Screen offsets divided by the zoom give the shift in image pixels; at zoom 1.5, -30
			// becomes -20. About one pixel of slack is allowed.
			assertEquals(before.x - 30 / vp.getZoomRate(), moved.x, 1.01);
			assertEquals(before.y + 12 / vp.getZoomRate(), moved.y, 1.01);
			assertEquals(before.w, moved.w, 1.01);
			assertEquals(before.h, moved.h, 1.01);
			assertRoiDrawnAt(1, 0, MainWindowFixture.drawn(main, Color.CYAN).get(0));

			// Pulling the bottom edge below the width: the ROI stays square, top edge in place.
			r = MainWindowFixture.drawn(main, Color.CYAN).get(0);
			// The midpoint of the bottom edge grabs that edge.
			double bx = r.getX() + r.getWidth() / 2, by = r.getY() + r.getHeight();
			// Dragging down by the full width would make the height about twice the width, yet the
			// crop must stay square with its width and top unchanged.
			MainWindowFixture.drag(main, bx, by, bx, by + r.getWidth());
			mdcpk.geom.Rectangle square = item(1).getBiRadsImage(0).getCropRect();
			assertEquals(moved.y, square.y, 1.01);
			assertEquals(square.w, square.h, 1.01);
			assertEquals(moved.w, square.w, 1.01);
		});
		// Choosing 2 adds a second ROI to the item and draws it.
		fx(() -> main.fxCBoxRoiCount.setValue(2));
		fx(() -> {
			assertEquals(2, item(1).getRoiCount());
			assertTrue(item(1).getBiRadsImage(1).getCropRect().w >= 10);
			List<Rectangle> rois = MainWindowFixture.drawn(main, Color.CYAN);
			assertEquals(2, rois.size());
			assertRoiDrawnAt(1, 1, rois.get(1));
		});
		// Back to 1, only one cyan rectangle remains visible.
		fx(() -> main.fxCBoxRoiCount.setValue(1));
		assertEquals(1, fx(() -> MainWindowFixture.drawn(main, Color.CYAN).size()));
	}

	/** Label texts of the open dialog, then closes it. */
	static List<String> dialogLabels(Runnable open) throws Exception {
		// Posted so the test can read and answer the dialog it opens.
		Platform.runLater(open);
		BusTestSupport.awaitDialog("");
		// Collects the label texts of every showing dialog pane before it is closed.
		List<String> texts = fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
				.flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream()).map(n -> ((Label) n).getText()).toList());
		// Exactly one dialog must have been open.
		assertEquals(1, BusTestSupport.answerDialogs(ButtonType.OK));
		return texts;
	}

	@Test
	void aboutBoxAndUserInfo() throws Exception {
		List<String> about = dialogLabels(() -> main.menuAboutItem.fire());
		assertTrue(about.containsAll(List.of("BUS plugin", "Breast Ultra-Sound plugin", "Version 1.0.0 (0)")), about.toString());
		List<String> user = dialogLabels(() -> main.menuUserInfo.fire());
		assertTrue(user.containsAll(List.of("ID", "admin", "Role", "admin")), user.toString());
		// Both dialogs are gone once they are answered.
		assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane)));
	}
}
