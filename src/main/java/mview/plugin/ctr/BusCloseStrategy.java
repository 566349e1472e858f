/*
 * Decides what closing a window does, based on its BusView. forView picks a strategy, and
 * handleClose returns false only to cancel the close. Otherwise each strategy calls closeApp on
 * the matching controller.
 */
package mview.plugin.ctr;

import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.MyFxAlert;

/** 창 닫기 정책 */
public interface BusCloseStrategy {
	boolean handleClose(BusCloseContext ctx);

	/**
	 * Any view other than PREVIEW or SMART_REPORT, including null, gets MainClose.
	 */
	static BusCloseStrategy forView(BusView view) {
		if (view == BusView.PREVIEW)
			return new PreviewClose();
		if (view == BusView.SMART_REPORT)
			return new SmartReportClose();
		return new MainClose();
	}

	final class MainClose implements BusCloseStrategy {
		@Override
		public boolean handleClose(BusCloseContext ctx) {
			ctx.mainController().closeApp();
			return true;
		}
	}

	final class SmartReportClose implements BusCloseStrategy {
		@Override
		public boolean handleClose(BusCloseContext ctx) {
			SmartReportController smart = ctx.smartController();
			if (smart != null)
				smart.closeApp();
			else
				ctx.mainController().closeApp();
			return true;
		}
	}

	final class PreviewClose implements BusCloseStrategy {
		@Override
		public boolean handleClose(BusCloseContext ctx) {
			ReportPreviewController preview = ctx.previewController();
			if (preview != null) {
				// Confirmation is asked only when save alerts are enabled, the app mode lacks
				// NO_SERVER and the report is unsaved; declining returns false and keeps the
				// window open.
				if (ReportPreviewController.isSaveAlertEnabled()
						&& !Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)
						&& preview.isReportNotSaved()) {
					if (!MyFxAlert.showConfirmBox(I18nUtil.get("bus.report.closeTitle"),
							I18nUtil.get("bus.report.closeUnsaved")))
						return false;
				}
				preview.closeApp();
			}
			return true;
		}
	}
}
