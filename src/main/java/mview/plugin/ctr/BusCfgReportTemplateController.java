/*
 * Shows a settings page whose single button runs an edit action handed in through setEditAction.
 * The page holds no setting of its own, so onApply has nothing to store.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import mdcpk.cmn.I18nUtil;
import mdcpk.fx.PnCfgBaseController;

public class BusCfgReportTemplateController extends PnCfgBaseController {
	@FXML private Label titleLabel;
	@FXML private Label hintLabel;
	@FXML private Button editButton;

	private Runnable editAction;

	/**
	 * Must be called before firstShown, which disables the button when no action is set; setting
	 * it later does not re-enable the button.
	 */
	void setEditAction(Runnable action) {
		this.editAction = action;
	}

	public void initialize(URL location, ResourceBundle resources) {
	}

	public void firstShown() {
		if (titleLabel != null)
			titleLabel.setText(I18nUtil.get("bus.reportTemplate.title", "리포트 출력 양식"));
		if (hintLabel != null)
			hintLabel.setText(I18nUtil.get("bus.reportTemplate.hint", "리포트 출력 양식 편집기를 별도 창으로 엽니다. (로그인 필요)"));
		editButton.setText(I18nUtil.get("bus.reportTemplate.edit", "출력 양식 편집..."));
		editButton.setOnAction(e -> openEditor());
		editButton.setDisable(editAction == null);
	}

	/**
	 * Does nothing while no action is set.
	 */
	void openEditor() {
		if (editAction != null)
			editAction.run();
	}

	@Override
	public void onApply() {
	}
}
