package mview.plugin.ctr;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.MyFxController;
import mdcpk.fx.MyFxSceneController;
import mdcpk.fx.PnCfgBaseController;
import mdcpk.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BUS 통합 환경설정 다이얼로그 컨트롤러.
 *
 * TreeView 트리 + ContentArea + 적용/전체저장/닫기 버튼 구조.
 * 본 파일은 셸만 제공하며 각 패널은 별도 Controller(PnCfgBaseController 상속)가 담당.
 */
public class BusConfigController extends MyFxSceneController {
	private static final Logger log = LoggerFactory.getLogger(BusConfigController.class);

	/**
	 * Used both as a map key whose controller is always null and as a tree item value, which the
	 * cell factory draws as a disabled separator line.
	 */
	private static final String SEPARATOR_KEY = "---";

	// 트리 아이템 식별자 상수 (UI 텍스트와 Java 값 분리)
	private static final String KEY_REPORT_PROFILE   = "reportProfile";
	private static final String KEY_THRESHOLDS       = "thresholds";
	private static final String KEY_DISPLAY_MODE     = "displayMode";
	private static final String KEY_HIDPI            = "hidpi";
	private static final String KEY_USER             = "user";
	private static final String KEY_OCR              = "ocr";
	private static final String KEY_REPORT_TEMPLATE  = "reportTemplate";
	private static final String KEY_PROFILE_EDITOR   = "profileEditor";

	/** 식별자 키 -> 현재 로케일 트리 표시 문자열 */
	private static String treeLabel(String id) {
		switch (id) {
			case KEY_REPORT_PROFILE:  return I18nUtil.get("bus.config.tree.reportProfile");
			case KEY_THRESHOLDS:      return I18nUtil.get("bus.config.tree.thresholds");
			case KEY_DISPLAY_MODE:    return I18nUtil.get("bus.config.tree.displayMode");
			case KEY_HIDPI:           return I18nUtil.get("bus.config.tree.hidpi");
			case KEY_USER:            return I18nUtil.get("bus.config.tree.user");
			case KEY_OCR:             return I18nUtil.get("bus.config.tree.ocr");
			case KEY_REPORT_TEMPLATE: return I18nUtil.get("bus.config.tree.reportTemplate");
			case KEY_PROFILE_EDITOR:  return I18nUtil.get("bus.config.tree.profileEditor");
			default:
				log.warn("[BUS] treeLabel: 미매핑 식별키 '{}' — i18n 키 누락 가능", id);
				return id;
			}
	}

	// FXML 자동 바인딩 (BusConfig.fxml의 fx:id와 일치)
	@FXML private TreeView<String> fxTreeVw;
	@FXML private StackPane          fxContentArea;

	@FXML private Button fxApplyBtn;
	@FXML private Button fxSaveAllBtn;
	@FXML private Button fxCloseBtn;
	@FXML private Label  fxConfigLabel;

	/**
	 * Insertion order decides the tree order, so the separator's position here is also its
	 * position among the root's children.
	 */
	LinkedHashMap<String, PnCfgBaseController> configControllers = new LinkedHashMap<>();

	/** 보고서 템플릿 패널에 전달할 편집 콜백 */
	private Runnable templateEditAction;

	public BusConfigController() {
	}

	final private TreeItem<String> tiRoot = new TreeItem<>("root");

	private boolean actionsInstalled = false;

	public void initialize(URL location, ResourceBundle resources) {
	}

	/** 템플릿 편집 액션 설정 (fillConfigControllers 이전에 호출해야 패널에 전달됨) */
	public void setTemplateEditAction(Runnable action) {
		this.templateEditAction = action;
	}

	@Override
	public void afterInit() {
		super.afterInit();

		if(fxConfigLabel != null) fxConfigLabel.setText(I18nUtil.get("bus.config.cardTitle"));

		fillConfigControllers(); // 초기 패널 생성

		// 트리 선택 리스너: 구분선은 건너뛰고 그 외 항목은 패널 표시
		fxTreeVw.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
			if (newItem == null) return;
			// Skips the hidden root; only direct children of tiRoot are handled below.
			if (newItem.getParent() == null || newItem == tiRoot) return;

			if (SEPARATOR_KEY.equals(newItem.getValue())) {
				skipSeparator(newItem, oldItem);
				return;
			}
			showPanel(newItem.getValue());
		});
	}

	/** 구분선 SEPARATOR_KEY 감지 시 방향에 맞춰 인접 tiRoot 자식으로 점프 */
	private void skipSeparator(TreeItem<String> separator, TreeItem<String> previous) {
		// previous is found only among root children; if it is null or elsewhere, the jump goes
		// upward. Example: previous at 4 and separator at 5 means moving down, so target 6;
		// previous at 6 gives target 4.
		final int sepIdx = tiRoot.getChildren().indexOf(separator);
		final int prevIdx = (previous != null) ? tiRoot.getChildren().indexOf(previous) : -1;
		final boolean movingDown = (prevIdx >= 0 && prevIdx < sepIdx);
		final int target = movingDown ? sepIdx + 1 : sepIdx - 1;
		// With no neighbour in that direction, the separator stays selected and the content area
		// keeps the previous panel.
		if (target < 0 || target >= tiRoot.getChildren().size()) return;
		final TreeItem<String> ti = tiRoot.getChildren().get(target);
		// Deferred so selection is not changed from inside its own change listener.
		Platform.runLater(() -> fxTreeVw.getSelectionModel().select(ti));
	}

	// 각 패널을 FXML에서 생성해 configControllers에 등록하고 트리를 구성한다.
	void fillConfigControllers() {
		// Clearing here and the tree clear below let a repeated call rebuild from scratch rather
		// than append.
		configControllers.clear();

		// AI 비활성 시 구분선 이후 패널(사용자 관리/OCR 설정/보고서 템플릿) 추가
		boolean isNonAI = Global.getInstance().isBusAiDisabled();

		// admin role 확인 (loginUsr가 admin이면 사용자 관리 패널 추가)
		final var loginUsr = Global.getInstance().getLoginUsr();
		// A missing login user counts as non-admin.
		final boolean isAdmin = (loginUsr != null && loginUsr.getRole() == UserModel.Role.admin);

		// ── 공용 영역 (항상 노출) ──
		configControllers.put(KEY_REPORT_PROFILE, (BusCfgReportProfileController)MyFxController.create(
				this.getClass().getResource("/vw/BusCfgReportProfile.fxml"), getStage(), this));
		configControllers.put(KEY_THRESHOLDS, (BusCfgThresholdsController)MyFxController.create(
				this.getClass().getResource("/vw/BusCfgThresholds.fxml"), getStage(), this));
		configControllers.put(KEY_DISPLAY_MODE, (BusCfgDisplayModeController)MyFxController.create(
				this.getClass().getResource("/vw/BusCfgDisplayMode.fxml"), getStage(), this));
		configControllers.put(KEY_HIDPI, (BusCfgHidpiController)MyFxController.create(
				this.getClass().getResource("/vw/BusCfgHidpi.fxml"), getStage(), this));
		// 프로파일 편집기: admin만 편집 가능.
		BusCfgProfileEditorController profileEditor = (BusCfgProfileEditorController)MyFxController.create(
				this.getClass().getResource("/vw/BusCfgProfileEditor.fxml"), getStage(), this);
		// A null controller is still registered, so the tree keeps the item and showPanel shows
		// the load-failed label.
		if (profileEditor != null) profileEditor.setEditable(isAdmin);
		configControllers.put(KEY_PROFILE_EDITOR, profileEditor);

		if (isNonAI) {
			// Everything put after this key appears below the separator; these items exist only
			// when isBusAiDisabled() is true.
			configControllers.put(SEPARATOR_KEY, null);
			// ── 사용자 관리 admin 전용 ──
			if (isAdmin) {
				configControllers.put(KEY_USER, (BusCfgUserController)MyFxController.create(
						this.getClass().getResource("/vw/BusCfgUser.fxml"), getStage(), this));
			}
			// ── OCR ──
			configControllers.put(KEY_OCR, (BusCfgOcrController)MyFxController.create(
					this.getClass().getResource("/vw/BusCfgOcr.fxml"), getStage(), this));
			// ── 보고서 템플릿 + 콜백 주입 ──
			BusCfgReportTemplateController tplPanel = (BusCfgReportTemplateController)MyFxController.create(
					this.getClass().getResource("/vw/BusCfgReportTemplate.fxml"), getStage(), this);
			// templateEditAction is read now, so it must already be set; otherwise the panel
			// receives null.
			if (tplPanel != null) tplPanel.setEditAction(templateEditAction);
			configControllers.put(KEY_REPORT_TEMPLATE, tplPanel);
		}

		// TreeView 빌드: configControllers 키를 순회하며 TreeItem 생성 + 패널 콜백 연결
		fxTreeVw.setRoot(tiRoot);
		tiRoot.setExpanded(true);

		tiRoot.getChildren().clear();
		// 트리 셀 팩토리: SEPARATOR_KEY 항목은 Separator 그래픽+비활성으로 렌더
		fxTreeVw.setCellFactory(tv -> new TreeCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
					setDisable(false);
				} else if (SEPARATOR_KEY.equals(item)) {
					setText(null);
					setGraphic(new Separator());
					setDisable(true);
				} else {
					setGraphic(null);
					setDisable(false);
					setText(treeLabel(item));
				}
			}
		});
		// With no stage or scene yet, panels get a null scene and the stylesheet is not attached.
		Scene dlgScene = getStage() != null ? getStage().getScene() : null;
		URL cssUrl = this.getClass().getResource("/config-dialog.css");
		if(dlgScene != null && null != cssUrl) {
			String cssExt = cssUrl.toExternalForm();
			// The contains check keeps a rebuild from adding the stylesheet twice.
			if (!dlgScene.getStylesheets().contains(cssExt)) {
				dlgScene.getStylesheets().add(cssExt);
			}
		}

		for (var itemName : configControllers.keySet()) {
			final TreeItem<String> ti = new TreeItem<>(itemName);
			tiRoot.getChildren().add(ti);

			final PnCfgBaseController ctr = configControllers.get(itemName);
			if(ctr != null) {
				ctr.setScene(dlgScene);
				// Each panel's afterInit runs only after it has its scene.
				ctr.afterInit();
				ctr.changed().addListener((obs, oldVal, newVal) -> onConfigChanged(newVal));
				ctr.restart().addListener((obs, oldVal, newVal) -> onNeedRestartChanged());
			}
		}

		if (!tiRoot.getChildren().isEmpty()) {
			// On the first call afterInit has not yet added the selection listener, so the panel
			// is shown explicitly. The first child is always the report profile, never the
			// separator.
			fxTreeVw.getSelectionModel().select(tiRoot.getChildren().getFirst());
			showPanel(tiRoot.getChildren().getFirst().getValue());
		}
	}

	/** 트리 선택 시 우측 패널을 보여준다. 컨트롤러 또는 그 루트가 없으면 안내 메시지로 대체한다. */
	private void showPanel(String name) {
		if (SEPARATOR_KEY.equals(name)) return;
		final PnCfgBaseController ctr = configControllers.get(name);
		if (ctr != null && ctr.getRoot() != null) {
			// Runs after the selection has moved, so the Apply button follows the newly selected
			// panel.
			onConfigChanged(false);
			fxContentArea.getChildren().setAll(ctr.getRoot());
			ctr.onShown(true);
			return;
		}
		// 패널 생성 실패 또는 null 패널 → 안내 Label 삽입
		fxContentArea.getChildren().setAll(new Label(I18nUtil.get("bus.config.panelLoadFailed") + " " + treeLabel(name)));
	}

	/** 버튼 액션 및 단축키를 Scene에 설치 */
	private void installActions(Scene sc) {
		// 버튼 액션
		fxApplyBtn.setOnAction(e -> onApply());
		fxSaveAllBtn.setOnAction(e -> onSaveAll());
		fxCloseBtn.setOnAction(e -> onClose());

		// 단축키: Ctrl+S → 전체 저장
		sc.getAccelerators().put(
			new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN), this::onSaveAll);

		// 단축키: ESC → 닫기
		sc.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			// An event filter sees ESC before the focused control. The stage closes without
			// applying pending changes.
			if (e.getCode() == KeyCode.ESCAPE) {
				getStage().close();
				e.consume();
			}
		});
	}

	private void applyAllChanged() { applyChangedPanels(configControllers.values()); }

	/**
	 * 변경된 패널에 onApply()를 전달한다.
	 * null 패널(--- separator) 및 변경 없는 패널은 건너뛴다.
	 */
	static void applyChangedPanels(Collection<PnCfgBaseController> panels) {
		for (PnCfgBaseController ctr : panels) {
			// Only panels that report a pending change get onApply, so unchanged panels are never
			// rewritten.
			if (ctr != null && ctr.onValueChanged()) {
				ctr.onApply();
			}
		}
	}

	private void onApply() {
		applyAllChanged();
		// Passing false forces a rescan, so Save All is disabled once nothing is left pending.
		onConfigChanged(false);
	}

	private void onSaveAll() {
		applyAllChanged();
		Config.getInstance().SaveAsync();
		getStage().close();
	}

	private void onClose() {
        getStage().close();
	}

	/** 현재 선택 패널의 onValueChanged() 값을 fxApplyBtn에 반영하고, bChanged=true 시 fxSaveAllBtn 활성화 */
	private void onConfigChanged(boolean bChanged) {
		final TreeItem<String> selected = fxTreeVw.getSelectionModel().getSelectedItem();
		if (selected != null && selected.getValue() != null) {
			final PnCfgBaseController selectedCtr = configControllers.get(selected.getValue());
			if (selectedCtr != null) {
				// Apply reflects only the selected panel, while Save All reflects every panel.
				fxApplyBtn.setDisable(!selectedCtr.onValueChanged());
			}
		}
		// true enables Save All at once without scanning. false recomputes it from all non-null
		// panels.
		if (bChanged) {
			fxSaveAllBtn.setDisable(false);
		} else {
			final boolean anyChanged = configControllers.values().stream()
				.filter(Objects::nonNull)
				.anyMatch(PnCfgBaseController::onValueChanged);
			fxSaveAllBtn.setDisable(!anyChanged);
		}
	}

	private void onNeedRestartChanged() {
	}

	/** 최초 표시 시 버튼 액션/단축키를 설치하고, 모든 패널(선택 안 된 것 포함)의 onShown을 호출 */
	@Override
	public void onShown(boolean bShow) {
		super.onShown(bShow);
		// The guard installs handlers and accelerators once, even when onShown(true) repeats.
		if(bShow && !actionsInstalled) {
			// contentArea의 scene을 우선 사용하고, 없으면 stage의 scene, 그것도 없으면 다음 펄스에서 재시도
			Scene sc = fxContentArea != null ? fxContentArea.getScene() : null;
			if(null == sc && null != getStage())
				sc = getStage().getScene();
			if(null != sc) {
				installActions(sc);
				actionsInstalled = true;
			}
			else
				Platform.runLater(() -> {
					Scene s = fxContentArea != null ? fxContentArea.getScene() : null;
					if(null != s && !actionsInstalled) {
						installActions(s);
						actionsInstalled = true;
					}
				});
		}
		// Every panel is notified, not just the visible one.
		for(PnCfgBaseController ctr : configControllers.values()) {
			if(ctr != null)
				ctr.onShown(bShow);
		}
	}
}
