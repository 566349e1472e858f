package mview.plugin.ctr;

import java.net.URL;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.ctr.PopWysiwygEditorController;
import mdcpk.etc.Pair;
import mdcpk.fx.AboutLabelSpec;
import mdcpk.fx.MyFxAlert;
import mdcpk.fx.MyFxGui;
import mdcpk.fx.MyFxSceneController;
import mdcpk.fx.UserAlertHelper;
import mdcpk.login.PopLoginController;
import mdcpk.mod.UserModel;
import mdcpk.net.ServerChecker;
import mdcpk.rpt.ReportTemplateManager;
import mdcpk.util.ui.LoginDialogFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BreastUsController의 다이얼로그 처리.
 * 각 메서드는 전용 Stage를 생성하고 FXML을 로드한다.
 */
class BusDialogHandler {
	private static final Logger log = LoggerFactory.getLogger(BusDialogHandler.class);
	
	private final BreastUsController ctrl;

	BusDialogHandler(BreastUsController ctrl) {
		this.ctrl = ctrl;
	}

	/** Stage에 플러그인 아이콘을 설정한다 (리소스가 없으면 경고만 남김) */
	private void applyStageIcon(Stage stg) {
		URL url = getClass().getResource("/ico/Pregnant_Icon_64.png");
		if (url != null) {
			stg.getIcons().add(new Image(url.toExternalForm()));
		} else {
			log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
		}
	}

	void onAbout() {
		MyFxGui.aboutbox("BUS plugin", "Breast Ultra-Sound plugin",
				I18nUtil.get("bus.about.description"), false, AboutLabelSpec.forCurrentProduct());
	}

	void onUserInfo() {
		UserModel user = Global.getInstance().getLoginUsr();
		MyFxGui.UserInfo(user, false);
	}

	void autoRunSetting() {
		final Config cfg = Config.getInstance();
		// A missing key reads as off, so the first click turns autorun on.
		final boolean current = cfg.getBoolean("bus/diagnosis/autorun", false);
		final boolean next = !current;
		log.debug("[BUS] 자동 진단 실행 버튼 클릭: {} -> {}", current, next);
		cfg.setBoolean("bus/diagnosis/autorun", next, false);
		ctrl.autorunBtn.setText(I18nUtil.get(next ? "bus.button.autoOn" : "bus.button.autoOff"));
		cfg.Save(null);
	}

	void onUnifiedConfig() {
		final Stage stg = new Stage();
		stg.initOwner(ctrl.thisStage);
		// WINDOW_MODAL blocks only the owner window, not other application windows.
		stg.initModality(Modality.WINDOW_MODAL);
		stg.setTitle(I18nUtil.get("bus.dialog.unifiedConfig", "환경설정"));
		applyStageIcon(stg);

		final URL css      = this.getClass().getResource("/config-dialog.css");
		final URL fxml     = this.getClass().getResource("/vw/BusConfig.fxml");

		// 마지막 인자 false: 여기서 afterInit 후 showAndWait로 직접 표시
		final MyFxSceneController ctr = MyFxSceneController.create(fxml, stg, 0.0, 0.0, css, false);
		// Also covers a null result from create.
		if (!(ctr instanceof BusConfigController)) {
			log.error("BusConfig.fxml 로드 실패 또는 컨트롤러 타입 불일치: {}", ctr);
			return;
		}
		final BusConfigController busCfg = (BusConfigController) ctr;

		// 보고서 템플릿 편집 콜백 주입 — 템플릿 에디터 연결
		busCfg.setTemplateEditAction(() -> openReportTemplateEditor(stg));

		busCfg.afterInit();

		stg.setResizable(true);
		stg.showAndWait();

		// showAndWait blocks, so the refresh runs only after the dialog closes.
		ctrl.listView.refresh();
	}

	/**
	 * 보고서 템플릿 에디터(WYSIWYG) 팝업을 연다.
	 * FXML /vw/PopWysiwygEditor.fxml + Controller mdcpk.ctr.PopWysiwygEditorController.
	 * 로그인 세션 없으면 알림만 표시.
	 */
	private void openReportTemplateEditor(Stage owner) {
		try {
			// 1) FXML 위치 확인
			URL fxmlUrl = getClass().getResource("/vw/PopWysiwygEditor.fxml");
			if (fxmlUrl == null) {
				log.warn("PopWysiwygEditor.fxml을 찾을 수 없음");
				MyFxAlert.showMsgBox(
						I18nUtil.get("report.template.notAvailable", "Template Editor is not available."),
						MyFxAlert.NORMAL_WAIT);
				return;
			}

			// 2) 로그인 세션 — 없으면 안내 후 종료
			String sessionId = null;
			UserModel user = Global.getInstance().getLoginUsr();
			if (user != null) sessionId = user.getSessionId();

			// A blank session id is treated the same as no login.
			if (sessionId == null || sessionId.isBlank()) {
				MyFxAlert.showMsgBox(
						I18nUtil.get("report.template.loginRequired", "Please login before using Template Editor."),
						MyFxAlert.NORMAL_WAIT);
				return;
			}

			// 3) 세션 기반 ReportTemplateManager 생성
			ReportTemplateManager manager = new ReportTemplateManager(sessionId);

			// 4) 팝업 Stage 생성 — config-dialog.css 적용
			URL css = getClass().getResource("/config-dialog.css");
			Stage editorStage = new Stage();
			editorStage.setTitle(I18nUtil.get("template.editor.title", "Report Template Editor"));
			// Owned by the config dialog and shown without blocking, so both windows stay open.
			editorStage.initOwner(owner);

			MyFxSceneController ctr = MyFxSceneController.create(
					fxmlUrl, editorStage, 0.0, 0.0, css, true);
			if (ctr == null) {
				log.error("Template Editor 컨트롤러 생성 실패");
				return;
			}

			// If the controller has another type, the ClassCastException is caught below and the
			// failure message is shown.
			PopWysiwygEditorController editor = (PopWysiwygEditorController) ctr;
			editor.setTemplateManager(manager);

			// 5) 기관명/보고서 유형 — 기관명은 Global 에서 획득
			String institutionName = Global.getInstance().getInstitutionName();
			editor.setInstitutionName(institutionName);
			editor.setReportType("BUS");

			// 6) 초기 로드 — 매니저 주입 후 명시 호출
			editor.afterInit();

			// 7) 닫힐 때 로그
			editorStage.setOnHidden(e -> log.info("Template Editor 닫힘"));

			editorStage.show();
		} catch (Exception e) {
			log.error("Template Editor 열기 실패", e);
			MyFxAlert.showMsgBox(
					I18nUtil.get("report.template.openFailed", "Failed to open Template Editor."),
					MyFxAlert.NORMAL_WAIT);
		}
	}

	void onLogin() {
		log.debug("[Login] 사용자 로그인 시작");
		final LoginDialogFactory.LoginDialogResult dlg =
			LoginDialogFactory.create(ctrl.thisStage, I18nUtil.get("bus.title"), this.getClass());
		final Stage popLoginStg = dlg.stage();
		final PopLoginController popLoginCtr = dlg.controller();

		final Button btnClose = (Button) popLoginCtr.getRoot().lookup("#closeBtn");
		if (btnClose == null) {
			log.warn("로그인 다이얼로그에서 #closeBtn을 찾을 수 없음 - 닫기 버튼 이벤트 미등록");
		} else {
			btnClose.setOnAction(e -> {
				popLoginStg.close();
				// The session check runs only through this button; closing the window any other
				// way skips it.
				final Pair<Boolean, String> checkAlive =
					ServerChecker.checSession(Global.getInstance().getLoginUsr());
				if (!checkAlive.getFirst()) {
					log.info("[Login] 로그인 취소됨. 플러그인 종료");
					ctrl.thisStage.close();
					// With no live session, the whole JavaFX application exits, not just this
					// window. Deferred until the dialog's nested event loop has ended, since
					// Platform.exit() called inside it waits for that loop forever.
					Platform.runLater(Platform::exit);
				}
			});
		}

		ctrl.positionManager.centerOnOwnerScreen(popLoginStg, ctrl.thisStage);
		popLoginStg.showAndWait();

		if (popLoginCtr.getLoginSuccess()) {
			final UserModel user = Global.getInstance().getLoginUsr();
			if (user != null) {
				// 로그인 성공 시 시스템 메시지 표시, 로그 메뉴는 admin에게만 노출
				UserAlertHelper.showSystemMessages(user, "login_success");
				// Also hides the log menu when a non-admin logs in after an admin.
				ctrl.menuLog.setVisible(user.getRole() == UserModel.Role.admin);
			}
		}
	}

	void onLogViewer() {
		final Stage stg = new Stage();
		stg.initOwner(ctrl.thisStage);
		stg.setTitle(I18nUtil.get("bus.logViewer.title"));
		applyStageIcon(stg);

		final URL dlgCssUrl = this.getClass().getResource("/dialogbox.css");
		final URL fxml = this.getClass().getResource("/vw/LogViewer.fxml");
		MyFxSceneController.create(fxml, stg, 0.0, 0.0, dlgCssUrl, false);

		stg.setResizable(true);
		stg.showAndWait();
	}

	/**
	 * bus_receiver.exe 실행 — 외부 EXE를 별도 프로세스로 기동.
	 */
	void onLaunchBUSReceiver() {
		launchExternalProcess("bus_receiver.exe");
	}

	/**
	 * PaddleOCR 모듈(PaddleOCR.exe) 실행 — 외부 EXE를 별도 프로세스로 기동.
	 */
	void onLaunchPaddleOCR() {
		launchExternalProcess("PaddleOCR.exe");
	}

	/**
	 * 실행 경로 결정 + ProcessBuilder 기동 (BUS/OCR 공통).
	 * user.dir의 부모가 "plugin"이면 그 부모로 이동하고,
	 * 결과 경로의 부모가 "mViewSystems"이면 그 아래 build/release를 사용한다.
	 */
	private void launchExternalProcess(String executableName) {
		java.nio.file.Path currentPath = java.nio.file.Paths.get(System.getProperty("user.dir"));
		java.nio.file.Path parentPath = currentPath.getParent();
		// Path.endsWith compares whole name elements. Example: <root>/mViewSystems/app/plugin/bus
		// becomes <root>/mViewSystems/app.
		if (parentPath != null && parentPath.endsWith("plugin") && parentPath.getParent() != null) {
			currentPath = parentPath.getParent();
		}
		java.nio.file.Path adjustedParent = currentPath.getParent();
		// Continuing the example, the parent ends in mViewSystems, so the result is
		// <root>/mViewSystems/build/release. If neither rule matches, user.dir is used as is.
		if (adjustedParent != null && adjustedParent.endsWith("mViewSystems")) {
			currentPath = java.nio.file.Paths.get(adjustedParent.toString(), "build", "release");
		}
		java.nio.file.Path execPath = currentPath.toAbsolutePath().resolve(executableName);
		try {
			// The child shares this process's standard streams and is not waited for. A start
			// failure is only logged, with no message to the user.
			new ProcessBuilder(execPath.toString()).inheritIO().start();
			log.debug("[BUS] {} 실행: {}", executableName, execPath);
		} catch (Exception e) {
			log.warn("{} 실행 실패: {}", executableName, execPath, e);
		}
	}
}
