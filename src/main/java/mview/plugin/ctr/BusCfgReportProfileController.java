/*
 * Lets the user pick which locally deployed BUS report profile (institution) applies to later
 * reports, and stores that key in configuration. firstShown fills the combo from the manager's
 * profile map and preselects the current or a fixed default key. Only after that does it attach
 * the change listener, so the preselection does not mark the page changed. onApply writes the
 * trimmed key and clears the cached styles.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.util.StringConverter;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.PnCfgBaseController;
import mdcpk.rpt.ReportTemplateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mview.plugin.dat.ReportDataSet;

public class BusCfgReportProfileController extends PnCfgBaseController {
	protected static Logger log = LoggerFactory.getLogger(BusCfgReportProfileController.class);
	private static final String INSTITUTION_KEY = "mView/user/institutionName";

	@FXML private Label titleLabel;
	@FXML private Label institutionLabel;
	@FXML private ComboBox<String> institutionCombo;
	@FXML private Label hintLabel;

	public void initialize(URL location, ResourceBundle resources) {
	}

	public void firstShown() {
		if (titleLabel != null)
			titleLabel.setText(I18nUtil.get("bus.reportProfile.title", "적용 병원"));

		// Keys are institution identifiers and values their display names; the LinkedHashMap keeps
		// the manager's order for the combo items.
		LinkedHashMap<String, String> profiles = ReportTemplateManager.listLocalInstitutionProfiles("BUS");
		List<String> institutions = new ArrayList<>(profiles.keySet());
		institutionCombo.getItems().setAll(institutions);
		// The converter only changes what is shown: a key whose display name is null or blank
		// falls back to the key itself, so a profile mapped to "" appears under its key.
		institutionCombo.setConverter(new StringConverter<>() {
			@Override
			public String toString(String key) {
				if (key == null)
					return null;
				String displayName = profiles.get(key);
				return displayName != null && !displayName.isBlank() ? displayName : key;
			}

			@Override
			public String fromString(String text) {
				return text;
			}
		});

		String current = Global.getInstance().getInstitutionName();
		// The stored name is trimmed before matching, so " A " selects key "A"; if neither it nor
		// the fixed default key is listed, the combo stays empty.
		if (current != null && !current.isBlank() && institutionCombo.getItems().contains(current.trim())) {
			institutionCombo.setValue(current.trim());
		} else if (institutionCombo.getItems().contains("Medical Park")) {
			institutionCombo.setValue("Medical Park");
		}

		// With no profiles the method returns before the listener is added, so the page can never
		// become changed.
		if (institutions.isEmpty()) {
			hintLabel.setText(I18nUtil.get("bus.reportProfile.empty",
					"배포된 병원 설정이 없습니다. (data/templates 확인 필요)"));
			return;
		}
		if (institutionLabel != null)
			institutionLabel.setText(I18nUtil.get("bus.reportProfile.label", "적용 병원"));
		hintLabel.setText(I18nUtil.get("bus.reportProfile.hint",
				"선택한 병원 설정은 다음 리포트 작성부터 적용됩니다."));

		// Only a non-blank selection sets changed; moving back to null or blank leaves the flag as
		// it was.
		institutionCombo.valueProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue != null && !newValue.isBlank())
				changed.set(true);
		});
	}

	@Override
	public void onApply() {
		String selected = institutionCombo.getValue();
		// With no selection nothing is written, and changed keeps its value.
		if (selected == null || selected.isBlank())
			return;

		Config.getInstance().setString(INSTITUTION_KEY, selected.trim());
		// The pick applies from the next report: the styles kept for the previous institution are dropped.
		BusCfgProfileEditorController.invalidateProfileCaches();
		ReportDataSet.getInstance().setReportStyle(null);
		log.info("[Report] 리포트 양식(병원) 변경 적용: {}", selected.trim());
		changed.set(false);
	}

}
