/*
 * Settings panel for the OCR server address and for whether the program uses the Paddle OCR type.
 * On first show it loads the stored "IP:Port" string, split by parseConnect, into both the default
 * and the new IP and port fields. It then wires the Default buttons, which refill only the new
 * fields from the config key's default value. Apply checks that both new fields are non-empty,
 * saves them joined as "IP:Port", sets or clears the OCR type, and copies the new values into the
 * default fields.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import mdcpk.cmn.Config;
import mdcpk.cmn.DicomEnums;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.MyFxAlert;
import mdcpk.fx.PnCfgBaseController;

/**
 * OCR 서버 설정 패널 컨트롤러.
 *
 * 설정 키:
 *   - common/server/OCR/paddle/connect: Paddle OCR 서버 주소
 *   - bus/ocr/type: OCR 타입 (OCR 사용 체크 시 "paddle" 저장)
 */
public class BusCfgOcrController extends PnCfgBaseController {

	// ========================================================================
	// 설정 키 상수
	// ========================================================================
	private static final String KEY_OCR_PADDLE_CONNECT = "common/server/OCR/paddle/connect";
	private static final String KEY_BUS_OCR_TYPE = "bus/ocr/type";
	private static final String OCR_TYPE_PADDLE = "paddle";

	// ========================================================================
	// UI
	// ========================================================================

	@FXML private Label titleLabel;
	@FXML private TextField defaultOcrIp;
	@FXML private TextField newOcrIp;
	@FXML private Button setDefaultOcrIp;

	@FXML private TextField defaultOcrPort;
	@FXML private TextField newOcrPort;
	@FXML private Button setDefaultOcrPort;

	@FXML private CheckBox cbUseOcr;


	// ========================================================================
	// 초기화
	// ========================================================================

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// FXML 의존 로직은 firstShown()에서 처리.
	}

	@Override
	public void firstShown() {

		// 포트 입력은 숫자만 허용
		newOcrPort.textProperty().addListener((obs, oldVal, newVal) -> {
            // Any non-digit is stripped, so "88a6" becomes "886". The setText call fires this
            // listener again, and the cleaned text then matches, so it stops there.
            if (!newVal.matches("\\d*")) {
                newOcrPort.setText(newVal.replaceAll("[^\\d]", ""));
            }
        });

		// 저장된 값 로드
		loadCurrentValues();

		// 이벤트 핸들러 등록
		setDefaultOcrIp.setOnAction(event -> {
			loadDefaultIP();
		});

		setDefaultOcrPort.setOnAction(event -> {
			loadDefaultPort();
		});

		// 값 변경 시 changed 플래그 설정
		newOcrIp.textProperty().addListener((obs, oldVal, newVal) -> changed.set(true));
		// These change listeners are attached only after loadCurrentValues, so filling the fields
		// from config does not mark the page as changed.
		newOcrPort.textProperty().addListener((obs, oldVal, newVal) -> changed.set(true));
		cbUseOcr.selectedProperty().addListener((obs, oldVal, newVal) -> changed.set(true));

		// i18n 라벨 텍스트
		if (titleLabel != null) titleLabel.setText(I18nUtil.get("bus.ocr.title", "OCR Server Settings"));
		setDefaultOcrIp.setText(I18nUtil.get("bus.ocr.restoreDefault", "Default"));
		setDefaultOcrPort.setText(I18nUtil.get("bus.ocr.restoreDefault", "Default"));
		cbUseOcr.setText(I18nUtil.get("ocr.enable", "Use OCR server in program"));
	}

	// ========================================================================
	// 설정 적용
	// ========================================================================

	@Override
	public void onApply() {
    		// 유효성 검사
    		if (newOcrIp.getText() == null || newOcrIp.getText().isEmpty()) {
    			// Returning here saves nothing and leaves the changed flag set, so the user can
    			// correct the field and apply again.
    			MyFxAlert.showErrBox("Enter new OCR server IP");
    			newOcrIp.requestFocus();
    			return;
    		}


    		if (newOcrPort.getText() == null || newOcrPort.getText().isEmpty()) {
    			MyFxAlert.showErrBox("Enter new OCR server Port");
    			newOcrPort.requestFocus();
    			return;
    		}

    		// 서버 주소 조합: "IP:Port"
    		String newConnectString = newOcrIp.getText() + ":" + newOcrPort.getText();

    		// 설정 저장
    		Config.getInstance().setString(KEY_OCR_PADDLE_CONNECT, newConnectString);

    		// OCR 사용 체크 시 타입 저장
    		if (cbUseOcr.isSelected()) {
    			// Unchecking clears the type only when the stored type resolves to paddle. Any
    			// other OCR type already stored is left as it is.
    			Config.getInstance().setString(KEY_BUS_OCR_TYPE, OCR_TYPE_PADDLE);
    		} else if (DicomEnums.OCRType.getTypeFromName(Config.getInstance().getString(KEY_BUS_OCR_TYPE)) == DicomEnums.OCRType.paddle) {
    			Config.getInstance().setString(KEY_BUS_OCR_TYPE, "");
    		}

    		// The default fields now show the saved address, which matches what loadCurrentValues
    		// would read back.
    		defaultOcrIp.setText(newOcrIp.getText());
    		defaultOcrPort.setText(newOcrPort.getText());

    		// 적용 완료
    		changed.set(false);
    }

	// ========================================================================
	// 내부 메서드
	// ========================================================================

	/**
	 * 현재 설정값 로드
	 */
	private void loadCurrentValues() {
		// 저장된 서버 주소 로드
		String strConnect = Config.getInstance().getString(KEY_OCR_PADDLE_CONNECT);
		// parseConnect always returns two elements, so a missing or colon-less stored value leaves
		// all four fields empty.
		String[] parts = parseConnect(strConnect);
		defaultOcrIp.setText(parts[0]);
		newOcrIp.setText(parts[0]);

		defaultOcrPort.setText(parts[1]);
		newOcrPort.setText(parts[1]);

		// OCR 사용 체크박스 초기화: bus/ocr/type이 "paddle"이면 체크
		String busOcrType = Config.getInstance().getString(KEY_BUS_OCR_TYPE);
		// The box is checked only when the stored type resolves to paddle, mirroring what onApply
		// writes.
		cbUseOcr.setSelected((DicomEnums.OCRType.getTypeFromName(busOcrType) == DicomEnums.OCRType.paddle));
	}

	/**
	 * 기본 서버 IP 로드
	 */
	private void loadDefaultIP() {
		 // This reads the key's default rather than its stored value and updates only the new
		 // field, which raises the changed flag through that field's listener.
		 String strConnect = Config.getInstance().getStringDefault(KEY_OCR_PADDLE_CONNECT);
		 newOcrIp.setText(parseConnect(strConnect)[0]);
	}


	/**
	 * 기본 서버 Port 로드
	 */
	private void loadDefaultPort() {

		 String strConnect = Config.getInstance().getStringDefault(KEY_OCR_PADDLE_CONNECT);
		 newOcrPort.setText(parseConnect(strConnect)[1]);
	}

	/**
	 * 서버 주소 파싱: "IP:Port" -> [IP, Port]
	 */
	private String[] parseConnect(String connect) {
		if (connect == null || connect.isBlank() || !connect.contains(":")) {
			return new String[]{"", ""};
		}
		// The string is split at the last colon, so "a:b:9000" yields ["a:b", "9000"]. Null, blank
		// or colon-less input yields two empty strings.
		int nIndex = connect.lastIndexOf(":");
		if (nIndex == -1) return new String[]{"", ""};
		return new String[]{connect.substring(0, nIndex), connect.substring(nIndex + 1)};
	}

}
