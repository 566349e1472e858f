package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.rootWith;
import static mview.plugin.BusTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import mdcpk.cmn.Config;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;

/** Drives the main window as its user would: the start with the host's study, the mouse on the image, list cells, the login. */
final class MainWindowFixture {
	/** The study's referring physician: OCR areas are kept per physician and image size. */
	static final String PHY = "SMITH^ANNA";

	private MainWindowFixture() {
	}

	/** Stand-ins and the settings (key=value), then the program; waits for the host's three images and closes the start's warning that no OCR area is set. */
	static BreastUsController start(String... settings) throws Exception {
		standIns(settings);
		BreastUsController main = BusTestSupport.startProgram();
		waitFor(() -> GlobalBUS.getInstance().getStage().isShowing() && main.listView.getItems().size() == 3, 20);
		BusTestSupport.awaitDialog("OCR area is not set.");
		BusTestSupport.answerDialogs(ButtonType.OK);
		return main;
	}

	/** The same with the sample study's text areas set; waits until the start's OCR has read every image. */
	static BreastUsController startWithAreas(String... settings) throws Exception {
		standIns(settings);
		setOcrAreas();
		BreastUsController main = BusTestSupport.startProgram();
		waitForOcr(main);
		return main;
	}

	private static void standIns(String... settings) throws Exception {
		BusTestSupport.startStandIns(false);
		for (String s : settings)
			Config.getInstance().setString(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
	}

	/** The length and position text areas of the sample study (x,y,w,h), in the local settings. */
	static void setOcrAreas() {
		Config.getInstance().setString("bus/ocr/area/LengthTextArea/" + PHY + "_640_480", "8,8,280,40");
		Config.getInstance().setString("bus/ocr/area/PositionTextArea/" + PHY + "_640_480", "8,436,240,40");
	}

	/** Waits until the OCR has read the size and position of every image. */
	static void waitForOcr(BreastUsController main) throws Exception {
		waitFor(() -> main.listView.getItems().size() == 3 && main.checkBoxSelectedList.size() == 3
				&& BUSData.getInstance().getBUSData(2).getSizeOCRStr().startsWith("D1")
				&& !BUSData.getInstance().getBUSData(2).getPositionStr().isBlank(), 90);
	}

	/** Selects image i in the list (from another one: the list skips re-selecting the image shown) and returns what is drawn over it. */
	static List<Node> show(BreastUsController main, int i) throws Exception {
		return fx(() -> {
			main.listView.getSelectionModel().select((i + 1) % 3);
			main.listView.getSelectionModel().select(i);
			return List.copyOf(main.fxContApn.getChildren());
		});
	}

	/** Press, drag and release of the primary button from (x1, y1) to (x2, y2), in image-area coordinates (FX thread). */
	static void drag(BreastUsController main, double x1, double y1, double x2, double y2) {
		BusTestSupport.mouse(main.fxContApn, MouseEvent.MOUSE_PRESSED, x1, y1, 1);
		BusTestSupport.mouse(main.fxContApn, MouseEvent.MOUSE_DRAGGED, x2, y2, 1);
		BusTestSupport.mouse(main.fxContApn, MouseEvent.MOUSE_RELEASED, x2, y2, 1);
	}

	/** Presses the area button and drags the area, given in pixels of the image shown (FX thread). */
	static void drawArea(BreastUsController main, Button button, double x, double y, double w, double h) {
		button.fire();
		Viewport vp = BUSData.getInstance().getBUSData(main.listView.getSelectionModel().getSelectedIndex()).getViewport();
		Point a = vp.src2dst(x, y, 0), b = vp.src2dst(x + w, y + h, 0);
		drag(main, a.x, a.y, b.x, b.y);
	}

	/** Both areas, in image pixels, as the program loads them back for the physician (null when none). */
	static String loadedAreas(String phy) throws Exception {
		return fx(() -> {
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

	/** The rectangles drawn over the image in the given colour, visible ones only (FX thread). */
	static List<Rectangle> drawn(BreastUsController main, Color stroke) {
		return main.fxContApn.getChildren().stream().filter(n -> n instanceof Rectangle r && r.isVisible()
				&& stroke.equals(r.getStroke()) && r.getWidth() > 10).map(n -> (Rectangle) n).toList();
	}

	/** Each of the three images fitted to the image area, and the image view showing one across it (FX thread). */
	static void assertImagesFit(BreastUsController main) {
		double fit = Math.min(main.fxContApn.getWidth() / 640, main.fxContApn.getHeight() / 480);
		for (int i = 0; i < 3; i++)
			assertEquals(fit, BUSData.getInstance().getBUSData(i).getViewport().getZoomRate(), 1e-9, "image " + i);
		assertNotNull(main.iv.getImage());
		assertEquals(main.fxContApn.getWidth(), main.iv.getFitWidth());
	}

	/** The check boxes of the image list's cells, in row order (FX thread). */
	static List<CheckBox> cellBoxes(BreastUsController main) {
		return main.listView.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
				.filter(c -> !c.isEmpty() && c.getGraphic() != null)
				.sorted((a, b) -> Integer.compare(a.getIndex(), b.getIndex()))
				.map(c -> (CheckBox) c.getGraphic().lookup(".check-box")).toList();
	}

	static void openLogin(BreastUsController main) throws Exception {
		Platform.runLater(main::onLogin);
		waitFor(() -> rootWith("#loginBtn") != null, 10);
	}

	/** Types into the open login dialog and presses its button. */
	static void enterLogin(String id, String pw) throws Exception {
		fx(() -> {
			BusTestSupport.<TextField>find("#idField").setText(id);
			BusTestSupport.<TextField>find("#pwField").setText(pw);
			BusTestSupport.<Button>find("#loginBtn").fire();
		});
	}

	static void logIn(BreastUsController main, String id, String pw) throws Exception {
		openLogin(main);
		enterLogin(id, pw);
		waitFor(() -> rootWith("#loginBtn") == null, 10);
	}
}
