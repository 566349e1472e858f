// Replacement for the absent mdcpk library: base of one page of a settings dialog.
package mdcpk.fx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Labeled;

import mdcpk.cmn.I18nUtil;

/**
 * A page marks unapplied edits in {@link #changed} and settings that take effect only after a
 * restart in {@link #needRestart}. Its controls are set up in {@link #firstShown()}, which runs
 * once, on the first {@code onShown(true)}.
 */
public abstract class PnCfgBaseController extends MyFxController implements Initializable {
	protected final BooleanProperty changed = new SimpleBooleanProperty(false);
	protected final BooleanProperty needRestart = new SimpleBooleanProperty(false);
	private boolean shownOnce;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	/** Sets the page up; runs once, when the page is first shown. */
	protected void firstShown() {
	}

	/** Writes the page's values to the settings. */
	public abstract void onApply();

	/** Whether the page has unapplied edits. */
	public boolean onValueChanged() {
		return changed.get();
	}

	public ObservableValue<Boolean> changed() {
		return changed;
	}

	public ObservableValue<Boolean> restart() {
		return needRestart;
	}

	@Override
	public void onShown(boolean bShow) {
		if (bShow && !shownOnce) {
			shownOnce = true;
			firstShown();
		}
	}

	/** Sets the message under the key (the fallback when the bundle lacks it); null nodes are skipped. */
	protected void setText(Labeled node, String i18nKey, String fallback) {
		if (node != null)
			node.setText(I18nUtil.get(i18nKey, fallback));
	}

	/** Loads a child view and returns its controller when it is of the given type, else null. */
	protected Object loadChildController(String fxmlPath, Class<?> type) {
		FXMLLoader loader = load(getClass().getResource(fxmlPath));
		if (loader == null)
			return null;
		Object ctr = loader.getController();
		if (!type.isInstance(ctr)) {
			log.error("{} has no {} controller", fxmlPath, type.getName());
			return null;
		}
		if (ctr instanceof MyFxController child)
			child.attach(loader.getRoot(), getStage());
		return ctr;
	}
}
