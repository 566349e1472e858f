// Replacement for the absent mdcpk library: editor of the malignancy thresholds of the BI-RADS categories.
package mdcpk.ctr;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import mdcpk.cmn.Config;

/**
 * Edits {@code bus/diagnosis/birads/C5, C4C, C4B, C4A}: a score above a threshold gets that
 * category, so the values must be numbers with C5 > C4C > C4B > C4A.
 */
public class PopSetThresholdsController {
	private static final String[] KEYS = {"bus/diagnosis/birads/C5", "bus/diagnosis/birads/C4C",
			"bus/diagnosis/birads/C4B", "bus/diagnosis/birads/C4A"};

	@FXML private ScrollPane contentScrollPane;
	@FXML private TextField c5Field;
	@FXML private TextField c4cField;
	@FXML private TextField c4bField;
	@FXML private TextField c4aField;
	@FXML private Label messageLabel;
	@FXML private HBox actionButtons;

	private final List<Runnable> changeListeners = new ArrayList<>();
	private boolean loading;

	@FXML
	private void initialize() {
		fill(false);
		for (TextField f : fields())
			f.textProperty().addListener((o, a, b) -> {
				if (!loading) {
					validate();
					changeListeners.forEach(Runnable::run);
				}
			});
	}

	private TextField[] fields() {
		return new TextField[] {c5Field, c4cField, c4bField, c4aField};
	}

	/** Puts the current (or the shipped default) values into the fields. */
	private void fill(boolean shippedDefaults) {
		Config cfg = Config.getInstance();
		TextField[] f = fields();
		loading = !shippedDefaults;
		for (int i = 0; i < KEYS.length; i++)
			f[i].setText(shippedDefaults ? cfg.getStringDefault(KEYS[i]) : cfg.getString(KEYS[i]));
		loading = false;
		validate();
	}

	public ScrollPane getContentScrollPane() {
		return contentScrollPane;
	}

	/** Hides the own Apply button when the page lives in a dialog that applies for it. */
	public void hideEmbeddedActionButtons() {
		actionButtons.setVisible(false);
		actionButtons.setManaged(false);
	}

	/** The listener runs on every edit of a value. */
	public void addInputChangeListener(Runnable listener) {
		changeListeners.add(listener);
	}

	/** The values when they are valid, else null (and the reason is shown). */
	private double[] validate() {
		TextField[] f = fields();
		double[] v = new double[f.length];
		for (int i = 0; i < f.length; i++) {
			try {
				v[i] = Double.parseDouble(f[i].getText().trim());
			} catch (NumberFormatException e) {
				messageLabel.setText(KEYS[i].substring(KEYS[i].lastIndexOf('/') + 1) + ": not a number");
				return null;
			}
			if (i > 0 && !(v[i - 1] > v[i])) {
				messageLabel.setText("Each threshold must be lower than the one above it");
				return null;
			}
		}
		messageLabel.setText("");
		return v;
	}

	/** Writes valid values to the settings; invalid ones are left unwritten. */
	public boolean applyAllToConfig() {
		if (validate() == null)
			return false;
		TextField[] f = fields();
		for (int i = 0; i < KEYS.length; i++)
			Config.getInstance().setString(KEYS[i], f[i].getText().trim());
		return true;
	}

	@FXML
	private void onDefault() {
		fill(true);
	}

	@FXML
	private void onApply() {
		if (applyAllToConfig())
			Config.getInstance().SaveAsync();
	}
}
