/*
 * Settings panel for choosing how AI diagnosis results are displayed, kept as a string under one
 * config key. On first show it fills the labels from i18n lookups, lists the display modes in the
 * combo box and selects the stored one, falling back to BIRADs when the lookup throws. Picking a
 * non-null value marks the page changed; apply writes the selection back and clears that flag.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.PnCfgBaseController;

/**
 * BUS AI 진단 결과 표시 모드 설정 패널.
 */
public class BusCfgDisplayModeController extends PnCfgBaseController {

	private static final String DISPLAY_MODE_KEY = "bus/diagnosis/displaymode";

	@FXML private Label titleLabel;
	@FXML private Label modeLabel;
	@FXML private Label hintLabel;
	@FXML private ComboBox<String> fxModeComboBox;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// i18n 텍스트는 firstShown() 에서 일괄 처리.
	}

	@Override
	public void firstShown() {
		// i18n 텍스트 세팅
		if (titleLabel != null)
			titleLabel.setText(I18nUtil.get("bus.displayMode.title", "AI 결과 표시 모드"));
		if (modeLabel != null)
			modeLabel.setText(I18nUtil.get("bus.displayMode.modeLabel", "표시 모드"));
		if (hintLabel != null)
			hintLabel.setText(I18nUtil.get("bus.displayMode.hint",
					"AI 진단 결과를 어떤 분류 체계로 표시할지 선택합니다."));

		// AIResultDisplayMode 값 채우기
		fxModeComboBox.getItems().setAll(Enums.AIResultDisplayMode.getStrings());

		// 현재 설정값 로드
		Enums.AIResultDisplayMode previousMode;
		try {
			previousMode = Enums.AIResultDisplayMode.getType(
					Config.getInstance().getString(DISPLAY_MODE_KEY));
		} catch (Exception e) {
			previousMode = Enums.AIResultDisplayMode.BIRADs; // Default
		}
		// This is selected before the listener below is attached, so loading the stored mode does
		// not count as a change.
		fxModeComboBox.setValue(previousMode.toString());

		// 값 변경 시 changed 플래그 설정
		fxModeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal != null) changed.set(true);
		});
	}

	@Override
	public void onApply() {
		String curMode = fxModeComboBox.getValue();
		// An empty selection returns without saving and leaves the changed flag as it was.
		if (curMode == null || curMode.isBlank()) return;

		Config.getInstance().setString(DISPLAY_MODE_KEY, curMode);
		changed.set(false);
	}
}
