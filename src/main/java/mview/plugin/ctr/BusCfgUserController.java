/*
 * Hosts the shared user configuration view inside this page, placing its root in the container and
 * delegating apply to the child controller.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import mdcpk.ctr.PopConfigUserController;
import mdcpk.fx.PnCfgBaseController;

public class BusCfgUserController extends PnCfgBaseController {
	@FXML private StackPane userContainer;

	private PopConfigUserController child;

	public void initialize(URL location, ResourceBundle resources) {
	}

	public void firstShown() {
		child = (PopConfigUserController) loadChildController("/vw/PopConfigUser.fxml", PopConfigUserController.class);
		// If loading fails the page stays empty and onApply does nothing.
		if (child == null)
			return;
		userContainer.getChildren().setAll(new Node[]{child.getRoot()});
		child.onShown(true);

		// Mirrors the child's changed flag in both directions, including back to false.
		child.changed().addListener((obs, o, n) -> changed.set(n));
	}

	@Override
	public void onApply() {
		if (child != null)
			child.onApply();
	}
}
