// Replacement for the absent mdcpk library: editor of an institution's report template (its JSON text).
package mdcpk.ctr;

import java.io.File;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import mdcpk.fx.MyFxSceneController;
import mdcpk.rpt.ReportTemplate;
import mdcpk.rpt.ReportTemplateManager;

/**
 * Shows the institution's local template, or the report server's default when there is no local
 * one; Save writes the edited text back to the local file, Revert puts the deployed original back.
 */
public class PopWysiwygEditorController extends MyFxSceneController {
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	@FXML private Label infoLabel;
	@FXML private TextArea templateText;
	@FXML private Label statusLabel;
	@FXML private Button saveBtn;
	@FXML private Button revertBtn;

	private ReportTemplateManager manager;
	private String institutionName;
	private String reportType = "BUS";
	private File file;

	public void setTemplateManager(ReportTemplateManager manager) {
		this.manager = manager;
	}

	public void setInstitutionName(String institutionName) {
		this.institutionName = institutionName;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	/** Loads the template; does nothing until the manager is set. */
	@Override
	public void afterInit() {
		super.afterInit();
		if (manager == null)
			return;
		infoLabel.setText(reportType + " template of " + (institutionName == null ? "-" : institutionName));
		ReportTemplateManager.DeployedTemplate d = ReportTemplateManager.loadDeployedForEdit(institutionName, reportType);
		file = d == null ? null : d.file;
		saveBtn.setDisable(file == null);
		revertBtn.setDisable(file == null);
		templateText.setEditable(file != null);
		if (d != null) {
			templateText.setText(gson.toJson(d.template));
			statusLabel.setText(file.getName());
		} else {
			statusLabel.setText("No local template of this institution: showing the server's, read-only");
			onLoadDefault();
		}
	}

	/** Puts the report server's template for the institution into the editor. */
	@FXML
	private void onLoadDefault() {
		try {
			templateText.setText(gson.toJson(manager.loadDefault(institutionName, reportType)));
		} catch (Exception e) {
			log.warn("Server template not loaded: {}", e.getMessage());
			statusLabel.setText("Server template not loaded: " + e.getMessage());
		}
	}

	@FXML
	private void onSave() {
		ReportTemplate t;
		try {
			t = gson.fromJson(templateText.getText(), ReportTemplate.class);
		} catch (JsonParseException e) {
			statusLabel.setText("Not valid JSON: " + e.getMessage());
			return;
		}
		if (t == null || t.getLayout() == null) {
			statusLabel.setText("The template needs a \"layout\"");
			return;
		}
		statusLabel.setText(ReportTemplateManager.saveToDeployed(t, file) ? "Saved to " + file.getName() : "Saving failed");
	}

	@FXML
	private void onRevert() {
		if (!ReportTemplateManager.restoreDeployed(file)) {
			statusLabel.setText("Nothing to revert: the template was never saved here");
			return;
		}
		afterInit();
		statusLabel.setText("Reverted to the deployed template");
	}

	@FXML
	private void onClose() {
		getStage().close();
	}
}
