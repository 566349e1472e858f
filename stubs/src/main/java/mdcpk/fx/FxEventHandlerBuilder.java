// Replacement for the absent mdcpk library: wires check boxes and primary-button mouse handling.
package mdcpk.fx;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public final class FxEventHandlerBuilder {
	@FunctionalInterface
	public interface PointHandler {
		void handle(double x, double y);
	}

	private FxEventHandlerBuilder() {
	}

	/** Runs onChange whenever one of the boxes is ticked or cleared. */
	public static void bindCheckBoxes(Runnable onChange, CheckBox... boxes) {
		for (CheckBox cb : boxes) {
			if (cb != null)
				cb.selectedProperty().addListener((o, a, b) -> onChange.run());
		}
	}

	/**
	 * Passes primary-button press, drag and release on the node (node coordinates) to the handlers,
	 * and runs afterRelease once the release is handled; other buttons are ignored.
	 */
	public static void bindPrimaryMouseEventsWithCallback(Node node, PointHandler onPress, PointHandler onDrag,
			Runnable onRelease, Runnable afterRelease) {
		node.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			if (e.getButton() == MouseButton.PRIMARY)
				onPress.handle(e.getX(), e.getY());
		});
		node.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			if (e.isPrimaryButtonDown())
				onDrag.handle(e.getX(), e.getY());
		});
		node.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
			if (e.getButton() == MouseButton.PRIMARY) {
				onRelease.run();
				afterRelease.run();
			}
		});
	}
}
