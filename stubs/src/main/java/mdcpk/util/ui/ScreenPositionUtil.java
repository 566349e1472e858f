// Replacement for the absent mdcpk library: places a dialog where the plug-in's window is.
package mdcpk.util.ui;

import javafx.scene.control.Dialog;
import javafx.stage.Window;

public final class ScreenPositionUtil {
	public enum PluginName {
		bus
	}

	private ScreenPositionUtil() {
	}

	/**
	 * Puts the dialog (or window) over the owner, or over the plug-in's showing window when the owner
	 * is null; when {@code center} is false only the owner is set.
	 */
	public static void restoreScreenPosition(Object owner, Object target, boolean center, PluginName plugin) {
		Window ownerWin = owner instanceof Window w ? w : null;
		if (target instanceof Dialog<?> dlg) {
			if (ownerWin == null)
				ownerWin = dlg.getOwner() != null ? dlg.getOwner() : JavaFXUtil.getOptimalOwnerForCenteredDisplay();
			if (dlg.getOwner() == null && ownerWin != null && !dlg.isShowing())
				dlg.initOwner(ownerWin);
			if (center)
				JavaFXUtil.centerWhenShown(dlg.getDialogPane().getScene().getWindow(), ownerWin);
		} else if (target instanceof Window win && center) {
			JavaFXUtil.centerWhenShown(win, ownerWin != null ? ownerWin : JavaFXUtil.getOptimalOwnerForCenteredDisplay());
		}
	}
}
