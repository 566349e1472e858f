/*
 * Immutable holder for the three controllers a close strategy may need. The close strategies test
 * the smart and preview references for null before use, but call the main controller directly.
 */
package mview.plugin.ctr;

/** 창별 닫기 처리에 필요한 컨트롤러 참조 */
public final class BusCloseContext {
	private final BreastUsController mainController;
	private final SmartReportController smartController;
	private final ReportPreviewController previewController;

	public BusCloseContext(BreastUsController mainController, SmartReportController smartController,
			ReportPreviewController previewController) {
		this.mainController = mainController;
		this.smartController = smartController;
		this.previewController = previewController;
	}

	public BreastUsController mainController() {
		return mainController;
	}

	public SmartReportController smartController() {
		return smartController;
	}

	public ReportPreviewController previewController() {
		return previewController;
	}
}
