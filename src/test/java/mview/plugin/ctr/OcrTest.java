package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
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
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;

/** OCR areas kept in the local settings, and OCR of the sample study's burnt-in texts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OcrTest {
	static final String PHY = "SMITH^ANNA";
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		main = BusTestSupport.startProgram();
		waitForStartWithoutAreas();
	}

	/** The study is listed and its first OCR, with no area yet, warned that no area is set. */
	static void waitForStartWithoutAreas() throws Exception {
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getStage().isShowing() && main.listView.getItems().size() == 3
				&& "OCR 3/3".equals(main.fxSttLbl1.getText()), 60);
		waitForDialog("OCR area is not set.");
		BusTestSupport.answerDialogs(ButtonType.OK);
	}

	/** Draws the length and the position area around the burnt-in texts of image 2, as a user does. */
	static void drawAreas() throws Exception {
		BusTestSupport.fx(() -> {
			main.listView.getSelectionModel().clearSelection();
			main.listView.getSelectionModel().select(1);
			main.fxSetLenOCRBtn.fire();
			drag(6, 6, 290, 50);
			main.fxSetPosOCRBtn.fire();
			drag(6, 434, 250, 478);
		});
	}

	/** Both areas, in image pixels, as the program loads them back for the study's physician (null when none). */
	static String loadedAreas(String phy) throws Exception {
		return BusTestSupport.fx(() -> {
			BUSData bd = BUSData.getInstance();
			bd.getSizeArea().loadData(phy);
			bd.getPositionArea().loadData(phy);
			mdcpk.geom.Rectangle len = bd.getBUSData(0).getSizeAreaOnImageScale(phy);
			mdcpk.geom.Rectangle pos = bd.getBUSData(0).getPositionAreaOnImageScale(phy);
			return len == null || pos == null ? null
					: (int) len.x + "," + (int) len.y + "," + (int) len.w + "," + (int) len.h + " "
							+ (int) pos.x + "," + (int) pos.y + "," + (int) pos.w + "," + (int) pos.h;
		});
	}

	private static void drag(double x1, double y1, double x2, double y2) {
		Viewport vp = BUSData.getInstance().getBUSData(1).getViewport();
		mouse(MouseEvent.MOUSE_PRESSED, vp.src2dst(x1, y1, 0));
		mouse(MouseEvent.MOUSE_DRAGGED, vp.src2dst(x2, y2, 0));
		mouse(MouseEvent.MOUSE_RELEASED, vp.src2dst(x2, y2, 0));
	}

	private static void mouse(EventType<MouseEvent> type, Point p) {
		Point2D s = main.fxContApn.localToScene(p.x, p.y);
		Event.fireEvent(main.fxContApn, new MouseEvent(type, s.getX(), s.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, 1,
				false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, false, false, null));
	}

	static void waitForDialog(String text) throws Exception {
		for (int i = 0; !String.join("\n", BusTestSupport.openDialogs()).contains(text); i++) {
			if (i > 100)
				throw new AssertionError("no dialog saying " + text + " in " + BusTestSupport.openDialogs());
			Thread.sleep(100);
		}
	}

	/** Right-click on the button: the preview menu's crop image, or null when the menu holds no image. */
	private static ImageView preview(Button b) throws Exception {
		return BusTestSupport.fx(() -> {
			Point2D s = b.localToScene(5, 5);
			Event.fireEvent(b, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, s.getX(), s.getY(), s.getX(), s.getY(), false, null));
			ContextMenu m = b.getContextMenu();
			assertTrue(m.isShowing());
			ImageView iv = m.getItems().get(0).getGraphic() instanceof ImageView v ? v : null;
			m.hide();
			return iv;
		});
	}

	private static Rectangle lengthAreaNode() {
		return main.fxContApn.getChildren().stream().filter(n -> n instanceof Rectangle r && Color.rgb(0, 255, 0).equals(r.getStroke())
				&& r.getWidth() > 20).map(n -> (Rectangle) n).findFirst().orElseThrow();
	}

	/** The text of list cell n as shown (FX thread). */
	private static String cell(int index) {
		return main.listView.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
				.filter(c -> c.getIndex() == index && c.getText() != null).map(ListCell::getText).findFirst().orElse("");
	}

	/** The start's OCR without areas warned (see {@link #waitForStartWithoutAreas()}) and read nothing. */
	@Test
	@Order(1)
	void withoutAreasNothingIsReadAndThePreviewStillOpens() throws Exception {
		assertEquals("", BusTestSupport.fx(() -> BUSData.getInstance().getBUSData(0).getSizeStr()));
		assertNull(loadedAreas(PHY));
		BusTestSupport.fx(() -> main.listView.getSelectionModel().select(0));
		assertTrue(preview(main.fxSetLenOCRBtn).getImage().getWidth() <= 1);
	}

	@Test
	@Order(2)
	void drawnAreasAreShownKeptForThePhysicianAndImageSizeAndPreviewed() throws Exception {
		drawAreas();
		assertEquals("Press Reload / OCR button.", BusTestSupport.fx(() -> main.fxSttLbl1.getText()));
		assertFalse(BusTestSupport.fx(() -> main.fxReloadOCRBtn.isDisabled()));

		Viewport vp = BusTestSupport.fx(() -> BUSData.getInstance().getBUSData(1).getViewport());
		Point lt = vp.src2dst(6, 6, 0);
		Rectangle node = BusTestSupport.fx(OcrTest::lengthAreaNode);
		assertEquals(lt.x, node.getX(), 1);
		assertEquals(284 * vp.getZoomRate(), node.getWidth(), 1);
		BusTestSupport.fx(() -> main.fxChkShowLenOcrArea.fire());
		assertFalse(node.isVisible());
		BusTestSupport.fx(() -> main.fxChkShowLenOcrArea.fire());
		assertTrue(node.isVisible());

		Properties saved = new Properties();
		try (Reader r = new FileReader(new File(BusTestSupport.home, "config.properties"))) {
			saved.load(r);
		}
		assertEquals("6.0,6.0,284.0,44.0", saved.getProperty("bus/ocr/area/LengthTextArea/" + PHY + "_640_480"));
		assertEquals("6.0,434.0,244.0,44.0", saved.getProperty("bus/ocr/area/PositionTextArea/" + PHY + "_640_480"));
		assertEquals("6,6,284,44 6,434,244,44", loadedAreas(PHY));
		assertNull(loadedAreas("JONES^BOB"));

		ImageView crop = preview(main.fxSetPosOCRBtn);
		assertEquals(244, crop.getImage().getWidth());
		assertEquals(44, crop.getImage().getHeight());
	}

	@Test
	@Order(3)
	void ocrFillsTheListWithTheParsedSizeAndPosition() throws Exception {
		BusTestSupport.fx(() -> main.fxReloadOCRBtn.fire());
		BusTestSupport.waitFor(() -> cell(0).startsWith("1.2x0.8\nRight 10:00 3cm\n")
				&& cell(1).startsWith("0.9x0.6\nLeft 2:00 2cm\n") && cell(2).startsWith("1.6x1.1\nRight 7:30 4cm\n"), 60);
	}

	@Test
	@Order(4)
	void ocrWithTheServerDownWarns() throws Exception {
		BusTestSupport.waitFor(() -> !main.fxReloadOCRBtn.isDisabled(), 30);
		int port = BusTestSupport.ocr.getPort();
		BusTestSupport.ocr.stop();
		Platform.runLater(() -> main.fxReloadOCRBtn.fire());
		waitForDialog("Unable to connect to the OCR server : http://127.0.0.1:" + port);
	}
}
