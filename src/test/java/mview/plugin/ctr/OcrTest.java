/*
 * Tests run in their declared order against one main window, started once and shared through a
 * static field, so each test starts from the state the one before left behind. The sequence is: no
 * areas, then both areas drawn and stored, then OCR filling the list, then OCR with the server
 * stopped, then an area too small to count. Every read or change of the UI goes through fx, which
 * runs the code on the FX thread and hands back its result.
 */
package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.dat.BUSData;

/** OCR areas kept in the local settings and the rules under their buttons, and OCR of the sample study's burnt-in texts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OcrTest {
	/**
	 * Shared by all tests, so their order matters: later tests rely on the areas and OCR results
	 * that earlier ones leave behind.
	 */
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		// Started once for the whole class, not before each test, so the state built up by one
		// test carries over into the next.
		main = MainWindowFixture.start();
	}

	/** Right-click on the button: the preview menu's crop image, or null when the menu holds no image. */
	private static ImageView preview(Button b) throws Exception {
		// The event is fired and the menu is read inside one fx call, so the handler's work and
		// the menu check both run on the FX thread.
		return fx(() -> {
			Point2D s = b.localToScene(5, 5);
			// A synthetic right-click request at local point (5, 5) is converted to scene
			// coordinates and passed as both scene and screen position, with no keyboard trigger
			// and no pick result.
			Event.fireEvent(b, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, s.getX(), s.getY(), s.getX(), s.getY(), false, null));
			ContextMenu m = b.getContextMenu();
			// The handler must show the menu before fireEvent returns. If it does not, the test
			// fails here instead of reading stale items.
			assertTrue(m.isShowing());
			// Takes the graphic of the first menu item only when it is an ImageView. Any other
			// graphic, or none, gives null.
			ImageView iv = m.getItems().get(0).getGraphic() instanceof ImageView v ? v : null;
			// The menu is hidden before returning so that it is not left open when later steps
			// run.
			m.hide();
			return iv;
		});
	}

	/**
	 * Finds the length area box by its green stroke. The width test skips any green rectangle 20
	 * pixels wide or less, and orElseThrow fails the test if no box matches.
	 */
	private static Rectangle lengthAreaNode() {
		return main.fxContApn.getChildren().stream().filter(n -> n instanceof Rectangle r && Color.rgb(0, 255, 0).equals(r.getStroke())
				&& r.getWidth() > 20).map(n -> (Rectangle) n).findFirst().orElseThrow();
	}

	/** The text of list cell n as shown (FX thread). */
	private static String cell(int index) {
		// The ListView reuses its cells, so the cell is matched by its current index and cells
		// with null text are skipped. If the cell is not rendered yet the result is "", which lets
		// waitFor keep polling.
		return main.listView.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
				.filter(c -> c.getIndex() == index && c.getText() != null).map(ListCell::getText).findFirst().orElse("");
	}

	/** The start's OCR without areas warned (see {@link MainWindowFixture#start}) and read nothing. */
	@Test
	@Order(1)
	void withoutAreasNothingIsReadAndThePreviewStillOpens() throws Exception {
		// The start draws both area boxes, with their check boxes ticked.
		assertTrue(fx(() -> main.fxChkShowLenOcrArea.isSelected() && main.fxChkShowPosOcrArea.isSelected()
				&& MainWindowFixture.drawn(main, Color.rgb(0, 255, 0)).size() == 1 && MainWindowFixture.drawn(main, Color.rgb(255, 0, 255)).size() == 1));
		// An empty size string shows that nothing was read for image 0.
		assertEquals("", fx(() -> BUSData.getInstance().getBUSData(0).getSizeStr()));
		// No areas are stored yet for the physician.
		assertNull(MainWindowFixture.loadedAreas(MainWindowFixture.PHY));
		fx(() -> main.listView.getSelectionModel().select(0));
		// With no length area set, the preview still opens, but its image is a placeholder no
		// wider than 1 pixel.
		assertTrue(preview(main.fxSetLenOCRBtn).getImage().getWidth() <= 1);
	}

	@Test
	@Order(2)
	void drawnAreasAreShownKeptForThePhysicianAndImageSizeAndPreviewed() throws Exception {
		// Image 1 is selected so the areas are drawn over its viewport, which is the one read back
		// below.
		fx(() -> main.listView.getSelectionModel().select(1));
		// OCR is offered once both areas exist
		fx(() -> MainWindowFixture.drawArea(main, main.fxSetPosOCRBtn, 6, 434, 244, 44));
		// The empty runnable waits for FX events queued by the drawing, so the checks that follow
		// see what their handlers did.
		fx(() -> {});
		assertTrue(fx(() -> main.fxReloadOCRBtn.isDisabled()), "position area alone");
		assertFalse(fx(() -> main.fxSttLbl1.getText()).startsWith("Press Reload"));
		fx(() -> MainWindowFixture.drawArea(main, main.fxSetLenOCRBtn, 6, 6, 284, 44));
		fx(() -> {});
		assertEquals("Press Reload / OCR button.", fx(() -> main.fxSttLbl1.getText()));
		assertFalse(fx(() -> main.fxReloadOCRBtn.isDisabled()));

		Viewport vp = fx(() -> BUSData.getInstance().getBUSData(1).getViewport());
		// src2dst maps source pixel (6, 6) to pane coordinates. The asserts allow 1 pixel of
		// rounding.
		Point lt = vp.src2dst(6, 6, 0);
		Rectangle node = fx(OcrTest::lengthAreaNode);
		assertEquals(lt.x, node.getX(), 1);
		// The box width is the source width times the zoom rate. For example, at a zoom of 0.5 the
		// 284-pixel area is drawn 142 wide.
		assertEquals(284 * vp.getZoomRate(), node.getWidth(), 1);
		// Each fire toggles the check box. The first hides the box and the second shows it again.
		fx(() -> main.fxChkShowLenOcrArea.fire());
		assertFalse(node.isVisible());
		fx(() -> main.fxChkShowLenOcrArea.fire());
		assertTrue(node.isVisible());

		Properties saved = BusTestSupport.savedSettings();
		// Each key holds the area name, the physician and the image size 640x480. The value is x,
		// y, width and height as doubles.
		assertEquals("6.0,6.0,284.0,44.0", saved.getProperty("bus/ocr/area/LengthTextArea/" + MainWindowFixture.PHY + "_640_480"));
		assertEquals("6.0,434.0,244.0,44.0", saved.getProperty("bus/ocr/area/PositionTextArea/" + MainWindowFixture.PHY + "_640_480"));
		// Loaded back, the areas come out as integers, the length area first, then the position
		// area. A different physician gets null, so the areas are kept per physician.
		assertEquals("6,6,284,44 6,434,244,44", MainWindowFixture.loadedAreas(MainWindowFixture.PHY));
		assertNull(MainWindowFixture.loadedAreas("JONES^BOB"));

		// The crop has the position area's size in source pixels (244 x 44), not its zoomed size
		// on screen.
		ImageView crop = preview(main.fxSetPosOCRBtn);
		assertEquals(244, crop.getImage().getWidth());
		assertEquals(44, crop.getImage().getHeight());
	}

	@Test
	@Order(3)
	void ocrFillsTheListWithTheParsedSizeAndPosition() throws Exception {
		fx(() -> main.fxReloadOCRBtn.fire());
		// Each cell's text starts with the parsed size line and then the position line. Polling
		// gives up after a limit of 60.
		BusTestSupport.waitFor(() -> cell(0).startsWith("1.2x0.8\nRight 10:00 3cm\n")
				&& cell(1).startsWith("0.9x0.6\nLeft 2:00 2cm\n") && cell(2).startsWith("1.6x1.1\nRight 7:30 4cm\n"), 60);
	}

	@Test
	@Order(4)
	void ocrWithTheServerDownWarns() throws Exception {
		// Waits until OCR from the previous test has finished and re-enabled the button before the
		// server is stopped.
		BusTestSupport.waitFor(() -> !main.fxReloadOCRBtn.isDisabled(), 30);
		// The port is read before stop() because the expected warning names it.
		int port = BusTestSupport.ocr.getPort();
		BusTestSupport.ocr.stop();
		// runLater is used instead of fx so the test thread does not wait on the FX call while the
		// warning dialog is open.
		Platform.runLater(() -> main.fxReloadOCRBtn.fire());
		BusTestSupport.awaitDialog("Unable to connect to the OCR server : http://127.0.0.1:" + port);
		BusTestSupport.answerDialogs(ButtonType.OK);
	}

	@Test
	@Order(5)
	void areasUnder10PxCountAsUnsetAndAreToldOfOnce() throws Exception {
		// Waits until the failed OCR has re-enabled the area buttons.
		BusTestSupport.waitFor(() -> !main.fxSetLenOCRBtn.isDisabled(), 30);
		fx(() -> main.listView.getSelectionModel().select(0));
		fx(main::checkOcrAreaExist);
		fx(() -> {});
		// With the areas stored earlier in place for image 0, the check opens no dialog.
		assertTrue(BusTestSupport.openDialogs().isEmpty());
		// This length area is 8 pixels wide, which is under 10, so it counts as unset.
		fx(() -> MainWindowFixture.drawArea(main, main.fxSetLenOCRBtn, 8, 8, 8, 40));
		fx(main::checkOcrAreaExist);
		BusTestSupport.awaitDialog("OCR area is not set.");
		BusTestSupport.answerDialogs(ButtonType.OK);
		// Told once while the areas stay unset.
		fx(main::checkOcrAreaExist);
		// Flushes the FX queue so that a dialog the check might open would already show up in
		// openDialogs.
		fx(() -> {});
		assertTrue(BusTestSupport.openDialogs().isEmpty());
	}
}
