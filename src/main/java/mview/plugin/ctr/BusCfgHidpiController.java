package mview.plugin.ctr;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

import mdcpk.cmn.Config;
import mdcpk.cmn.HidpiSettings;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.PnCfgBaseController;

/**
 * BUS HiDPI 설정 패널.
 *
 * 배율 0.0 은 DPI 스케일을 사용하지 않는 정밀 모드를 뜻한다. 변경 사항은 재기동 후 적용된다.
 */
public class BusCfgHidpiController extends PnCfgBaseController {

	private static final String KEY_HIDPI_SCALE = "mView/ui/hidpiScale";

	@FXML private Label fxTitleLabel;
	@FXML private Label fxHidpiLabel;
	@FXML private CheckBox fxDpiOffChk;
	@FXML private Label fxHintLabel;
	@FXML private Label fxRestartLabel;
	@FXML private Slider fxHidpiSlider;
	@FXML private Label fxHidpiValueLabel;

	/** Starts at the slider's initial value, so the page does not count as changed before it is first shown. */
	private double origScale = 1.0;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// i18n 텍스트는 firstShown() 에서 일괄 처리.
	}

	@Override
	public void firstShown() {
		// i18n 텍스트 세팅 (한글 하드코딩 fallback)
		initializeUITexts();

		// 저장된 HiDPI 값 로드
		origScale = HidpiSettings.normalizeScale(
				Config.getInstance().getDouble(KEY_HIDPI_SCALE, 1.0));

		// 초기 상태: scale == 0.0 = 정밀 모드
		if (Double.compare(origScale, 0.0) == 0) {
			// Precise mode parks the slider at 1.0 and disables it. currentScale() returns 0.0
			// whenever the checkbox is ticked, whatever the slider shows.
			fxDpiOffChk.setSelected(true);
			fxHidpiSlider.setValue(1.0);
			fxHidpiSlider.setDisable(true);
		} else {
			fxDpiOffChk.setSelected(false);
			fxHidpiSlider.setValue(origScale);
			fxHidpiSlider.setDisable(false);
		}
		// The listeners are attached after the initial state, so loading does not mark the panel
		// changed.
		fxHidpiValueLabel.setText(formatScaleDisplay(currentScale()));

		// DPI 스케일 사용 안 함 체크박스 → 슬라이더 disable 연동
		fxDpiOffChk.selectedProperty().addListener((obs, oldVal, selected) -> {
			fxHidpiSlider.setDisable(selected);
			fxHidpiValueLabel.setText(formatScaleDisplay(currentScale()));
			onValueChanged();
		});

		// 슬라이더 값 변경 시 라벨 업데이트 + 변경 알림
		fxHidpiSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
			fxHidpiValueLabel.setText(formatScaleDisplay(currentScale()));
			onValueChanged();
		});

		// 재시작 안내 초기 표시 상태
		updateRestartHint();
	}

	@Override
	public boolean onValueChanged() {
		// Changed means the normalized current scale differs from the last saved one. Moving the
		// slider away and back clears it.
		boolean ch = Double.compare(currentScale(), origScale) != 0;
		changed.set(ch);
		updateRestartHint();
		return ch;
	}

	@Override
	public void onApply() {
		double scale = currentScale();

		// 배율은 재기동 후 적용되므로 값이 바뀌면 재시작 필요를 알린다.
		Config.getInstance().setDouble(KEY_HIDPI_SCALE, scale, 1.0);
		// needRestart is only ever set here, never cleared, so a later revert still leaves it
		// true.
		if (Double.compare(scale, origScale) != 0) {
			needRestart.set(true);
		}

		// UI 상태 동기화 (현재 값 반영)
		if (Double.compare(scale, 0.0) == 0) {
			fxDpiOffChk.setSelected(true);
			fxHidpiSlider.setDisable(true);
			fxHidpiSlider.setValue(1.0);
		} else {
			fxDpiOffChk.setSelected(false);
			fxHidpiSlider.setDisable(false);
			fxHidpiSlider.setValue(scale);
		}
		fxHidpiValueLabel.setText(formatScaleDisplay(scale));
		origScale = scale;
		changed.set(false);
		updateRestartHint();
	}

	// ── 헬퍼 ───────────────────────────────────────────────────────────────────

	/** 재시작 안내 라벨 표시/숨김 */
	private void updateRestartHint() {
		boolean restartNeeded = Double.compare(currentScale(), origScale) != 0;
		if (fxRestartLabel != null) {
			fxRestartLabel.setVisible(restartNeeded);
			// The label is also unmanaged while hidden, so it takes no layout space.
			fxRestartLabel.setManaged(restartNeeded);
		}
	}

	/** 현재 체크박스/슬라이더 상태에서 scale 값을 산출 (정밀 모드 0.0 또는 정규화된 슬라이더 값) */
	private double currentScale() {
		if (fxDpiOffChk.isSelected()) return 0.0;
		return HidpiSettings.normalizeScale(fxHidpiSlider.getValue());
	}

	/** 값 라벨 표시 문자열 (0.0 → "정밀", 그 외 → "N.NNx") */
	private static String formatScaleDisplay(double v) {
		if (Double.compare(v, 0.0) == 0) {
			return "정밀";
		}
		// Locale.US keeps a point as the decimal separator, for example 1.5 → "1.50x".
		return String.format(java.util.Locale.US, "%.2fx", v);
	}

	/** i18n 라벨 텍스트 초기화 */
	private void initializeUITexts() {
		if (fxTitleLabel != null)
			fxTitleLabel.setText(I18nUtil.get("bus.hidpi.title", "화면 표시(HiDPI)"));
		if (fxHidpiLabel != null)
			fxHidpiLabel.setText(I18nUtil.get("bus.hidpi.scaleLabel", "HiDPI 배율(전체 UI)"));
		if (fxDpiOffChk != null)
			fxDpiOffChk.setText(I18nUtil.get("bus.hidpi.dpioff", "DPI 스케일 사용 안 함 (MG 정밀 우선)"));
		if (fxHintLabel != null)
			fxHintLabel.setText(I18nUtil.get("bus.hidpi.hint",
					"glass.win.uiScale 로 MP VIEW 전체 UI 를 확대합니다(모니터 OS 배율에 곱해짐). BUS 재기동 후 적용됩니다."));
		if (fxRestartLabel != null)
			fxRestartLabel.setText(I18nUtil.get("bus.hidpi.restartHint",
					"변경 사항은 BUS 재기동 후 적용됩니다."));
	}

}
