package mview.plugin.bus;

import javafx.scene.Parent;
import javafx.stage.Stage;

import mview.plugin.ctr.BusView;
import mview.plugin.ctr.BusViewManager;
import mview.plugin.ctr.ReportPreviewController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalBUS  {
	/**
	 * Created eagerly; one shared instance holds the stage, view manager and preview controller.
	 */
	private static final GlobalBUS instance = new GlobalBUS();

	protected Logger log = LoggerFactory.getLogger(getClass());

	ReportPreviewController controller_Preview = null;

	private Stage stage = null;
	/** View 전환 관리자 (setViewManager()로 주입) */
	private BusViewManager viewManager = null;

	private GlobalBUS() {
	}

	public static GlobalBUS getInstance() {
		return instance;
	}
	public Stage getStage() {
		return stage;
	}

	/**
	 * Package-private, so only classes in this package can set the stage.
	 */
	void setStage(Stage stg) {
		this.stage = stg;
	}

	public BusViewManager getViewManager() {
		return viewManager;
	}

	/**
	 * BusViewManager 설정자.
	 *
	 * @param viewManager 초기화할 BusViewManager 인스턴스
	 */
	public void setViewManager(BusViewManager viewManager) {
		this.viewManager = viewManager;
	}

	/**
	 * 화면 전환을 요청. BusViewManager가 null이면(미등록 상태) no-op.
	 *
	 * @param view 전환할 BusView 값
	 */
	public void navigateTo(BusView view) {
		if (this.viewManager == null) {
			log.warn("[BUS] viewManager 미초기화 — 화면 전환 무시: {}", view);
			return;
		}
		// Only IllegalStateException is caught; any other exception from navigate propagates and
		// the stage is not shown.
		try {
			this.viewManager.navigate(view);
		} catch (IllegalStateException e) {
			// 전환에 실패해도 셸 표시는 계속 진행
			log.warn("[BUS] 화면 전환 실패(셸 표시는 유지): {}", e.getMessage());
		}
		// Shown after navigating so the requested view is in place when the window appears; a
		// stage that is already showing is left alone.
		if (this.stage != null && !this.stage.isShowing()) {
			this.stage.show();
		}
	}

	/**
	 * Preview Node를 BusViewManager에 등록하고 컨트롤러 참조를 보관.
	 * 다른 Preview 컨트롤러가 들어오면 이전 Preview의
	 * releasePreviewPdf()를 호출한다.
	 *
	 * @param root 등록할 Preview Node
	 * @param controller ReportPreviewController
	 */
	public void registerPreview(Parent root, ReportPreviewController controller) {
		if (this.controller_Preview != null && this.controller_Preview != controller) {
			this.controller_Preview.releasePreviewPdf();
		}
		// The controller is kept even when registration below is skipped for a missing view
		// manager.
		this.controller_Preview = controller;
		if (this.viewManager != null) {
			this.viewManager.register(BusView.PREVIEW, root);
		} else {
			log.warn("[BUS] viewManager 미초기화 — Preview register 무시");
		}
	}

	public ReportPreviewController getController_Preview() {
		return controller_Preview;
	}

}
