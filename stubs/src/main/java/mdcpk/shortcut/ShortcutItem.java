// Replacement for the absent mdcpk library: one named keyboard shortcut.
package mdcpk.shortcut;

import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class ShortcutItem {
	private final KeyCombination combination;

	/** @param combination the key, or null when the shortcut is switched off */
	public ShortcutItem(KeyCombination combination) {
		this.combination = combination;
	}

	/** True when the event is this shortcut's key. */
	public boolean isEqual(KeyEvent event) {
		return combination != null && event != null && combination.match(event);
	}

	/** The label followed by the key, e.g. "Back (F3)"; the label alone when the shortcut is off. */
	public String addShortcut(String label) {
		if (combination == null)
			return label;
		return label + " (" + combination.getDisplayText() + ")";
	}

	/** True when the shortcut is switched off. */
	public boolean isInactived() {
		return combination == null;
	}
}
