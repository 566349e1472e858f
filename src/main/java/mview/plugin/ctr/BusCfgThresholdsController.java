/*
 * Embeds the shared threshold settings view in this page. firstShown loads its controller, moves
 * its scroll pane into the container with the child's own action buttons hidden, and forwards
 * input changes as changed. onApply commits every value to configuration and clears the flag.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;

import mdcpk.ctr.PopSetThresholdsController;
import mdcpk.fx.PnCfgBaseController;

public class BusCfgThresholdsController extends PnCfgBaseController {
	@FXML private StackPane thresholdsContainer;

	private PopSetThresholdsController child;

	public void initialize(URL location, ResourceBundle resources) {
	}

	public void firstShown() {
		child = (PopSetThresholdsController) loadChildController("/vw/PopSetThresholds.fxml",
				PopSetThresholdsController.class);
		// If loading fails the page stays empty and onApply does nothing.
		if (child == null)
			return;

		ScrollPane content = child.getContentScrollPane();
		// Lets the pane grow to the container's full width.
		content.setMaxWidth(Double.MAX_VALUE);
		thresholdsContainer.getChildren().setAll(new Node[]{content});
		child.hideEmbeddedActionButtons();

		child.addInputChangeListener(() -> changed.set(true));
	}

	@Override
	public void onApply() {
		if (child == null)
			return;
		child.applyAllToConfig();
		changed.set(false);
	}
}
