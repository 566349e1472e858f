package mview.plugin.ctr;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Window;

import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;

/** Drives the main window as its user would: the start with the host's study, the mouse on the image, list cells, toasts. */
final class MainWindowFixture {
	private MainWindowFixture() {
	}

	/** Stand-ins, then the program; waits for the host's three images and closes the start's information box (OCR areas not set yet). */
	static BreastUsController start(String... args) throws Exception {
		BusTestSupport.startStandIns(false);
		BreastUsController main = BusTestSupport.startProgram(args);
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getStage().isShowing() && main.listView.getItems().size() == 3, 20);
		for (int i = 0; i < 30 && BusTestSupport.answerDialogs(ButtonType.OK) == 0; i++)
			Thread.sleep(100);
		return main;
	}

	/** Waits (off the FX thread) until a dialog shows; returns its text. */
	static String awaitDialog() throws Exception {
		for (int i = 0; i < 100; i++) {
			List<String> d = BusTestSupport.openDialogs();
			if (!d.isEmpty())
				return d.get(0);
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/** Press, drag and release of the primary button from (x1, y1) to (x2, y2), in image-area coordinates (FX thread). */
	static void drag(BreastUsController main, double x1, double y1, double x2, double y2) {
		mouse(main, MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(main, MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(main, MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	static void mouse(BreastUsController main, EventType<MouseEvent> type, double x, double y) {
		Point2D s = main.fxContApn.localToScene(x, y);
		Event.fireEvent(main.fxContApn, new MouseEvent(type, s.getX(), s.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, 1,
				false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null));
	}

	/** The rectangles drawn over the image in the given colour, visible ones only (FX thread). */
	static List<Rectangle> drawn(BreastUsController main, Color stroke) {
		return main.fxContApn.getChildren().stream().filter(n -> n instanceof Rectangle r && r.isVisible()
				&& stroke.equals(r.getStroke()) && r.getWidth() > 10).map(n -> (Rectangle) n).toList();
	}

	/** The check boxes of the image list's cells, in row order (FX thread). */
	static List<CheckBox> cellBoxes(BreastUsController main) {
		return main.listView.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
				.filter(c -> !c.isEmpty() && c.getGraphic() != null)
				.sorted((a, b) -> Integer.compare(a.getIndex(), b.getIndex()))
				.map(c -> (CheckBox) c.getGraphic().lookup(".check-box")).toList();
	}

	/** Texts of the toasts now showing (FX thread). */
	static List<String> toasts() {
		return Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
				.flatMap(w -> ((Popup) w).getContent().stream()).filter(n -> n instanceof Label)
				.map(n -> ((Label) n).getText()).toList();
	}
}
