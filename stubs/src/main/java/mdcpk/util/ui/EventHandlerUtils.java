// Replacement for the absent mdcpk library: small key-event handler factories.
package mdcpk.util.ui;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public final class EventHandlerUtils {
	private EventHandlerUtils() {
	}

	/** Runs the action on ESC and consumes the event. */
	public static EventHandler<KeyEvent> onEscapeKey(Runnable action) {
		return onKeyPressed(KeyCode.ESCAPE, action);
	}

	/** Runs the action when the key is pressed and consumes the event. */
	public static EventHandler<KeyEvent> onKeyPressed(KeyCode code, Runnable action) {
		return e -> {
			if (e.getCode() == code) {
				action.run();
				e.consume();
			}
		};
	}

	/** Plain Enter runs commit; Enter with Shift, Ctrl, Alt or Meta runs newline. */
	public static EventHandler<KeyEvent> onEnterKey(Runnable commit, Runnable newline) {
		return e -> {
			if (e.getCode() != KeyCode.ENTER)
				return;
			e.consume();
			if (e.isShiftDown() || e.isControlDown() || e.isAltDown() || e.isMetaDown())
				newline.run();
			else
				commit.run();
		};
	}
}
