// Replacement for the absent mdcpk library: owner lookup and centring for dialogs.
package mdcpk.util.ui;

import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public final class JavaFXUtil {
	/** While true, an iconified owner is restored before a modal dialog opens over it. */
	public static boolean restoreMinimizedOwnerBeforeModal = false;

	private static final String CENTERED = "mdcpk.centered";

	private JavaFXUtil() {
	}

	/** The focused showing window, else the largest showing one, else null. */
	public static Window getOptimalOwnerForCenteredDisplay() {
		Window best = null;
		double bestArea = -1;
		for (Window w : Window.getWindows()) {
			if (!w.isShowing())
				continue;
			if (w.isFocused() && w instanceof Stage)
				return prepareOwner(w);
			double area = w.getWidth() * w.getHeight();
			if (w instanceof Stage && area > bestArea) {
				best = w;
				bestArea = area;
			}
		}
		return best == null ? null : prepareOwner(best);
	}

	private static Window prepareOwner(Window w) {
		if (restoreMinimizedOwnerBeforeModal && w instanceof Stage s && s.isIconified())
			s.setIconified(false);
		return w;
	}

	public static void setupAlertForCenteredDisplay(Alert alert) {
		setupAlertForCenteredDisplay_Dialog(alert);
	}

	/** Gives the dialog an owner (when it has none yet) and centres it over the owner once it shows. */
	public static void setupAlertForCenteredDisplay_Dialog(Dialog<?> dialog) {
		if (dialog.getOwner() == null && !dialog.isShowing()) {
			Window owner = getOptimalOwnerForCenteredDisplay();
			if (owner != null)
				dialog.initOwner(owner);
		}
		Window dlgWindow = dialog.getDialogPane().getScene().getWindow();
		if (dlgWindow != null)
			centerWhenShown(dlgWindow, dialog.getOwner());
	}

	/** Centres the window over the owner (or the primary screen) when it shows, inside the screen's visible area. */
	public static void centerWhenShown(Window window, Window owner) {
		if (window.getProperties().put(CENTERED, Boolean.TRUE) != null)
			return;
		window.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> centerOn(window, owner));
		if (window.isShowing())
			centerOn(window, owner);
	}

	private static void centerOn(Window window, Window owner) {
		Rectangle2D area;
		if (owner != null && owner.isShowing() && owner.getWidth() > 0)
			area = new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
		else
			area = Screen.getPrimary().getVisualBounds();
		Rectangle2D screen = screenOf(area).getVisualBounds();
		double x = area.getMinX() + (area.getWidth() - window.getWidth()) / 2;
		double y = area.getMinY() + (area.getHeight() - window.getHeight()) / 2;
		x = Math.max(screen.getMinX(), Math.min(x, screen.getMaxX() - window.getWidth()));
		y = Math.max(screen.getMinY(), Math.min(y, screen.getMaxY() - window.getHeight()));
		window.setX(x);
		window.setY(y);
	}

	/** The screen holding the centre of the rectangle, else the primary screen. */
	public static Screen screenOf(Rectangle2D r) {
		double cx = r.getMinX() + r.getWidth() / 2, cy = r.getMinY() + r.getHeight() / 2;
		for (Screen s : Screen.getScreens()) {
			if (s.getBounds().contains(cx, cy))
				return s;
		}
		return Screen.getPrimary();
	}
}
