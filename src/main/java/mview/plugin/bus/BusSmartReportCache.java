/*
 * A single instance that builds the SmartReport view and its controller on first use and keeps
 * both for reuse. ensureSmartReportLoaded fills both fields and registers the view with
 * GlobalBUS's view manager, while the setters can replace the cached values directly.
 */
package mview.plugin.bus;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import mdcpk.cmn.I18nUtil;

import mview.plugin.ctr.BusView;
import mview.plugin.ctr.BusViewManager;
import mview.plugin.ctr.SmartReportController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SmartReport 화면 캐시 (Lazy Loading).
 * FXML과 Controller를 최초 접근 시에만 로드하고 이후 재사용.
 */
public class BusSmartReportCache {
	private static final BusSmartReportCache INSTANCE = new BusSmartReportCache();

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private Parent fxml_SmartReport = null;
	private SmartReportController controller_SmartReport = null;

	private BusSmartReportCache() {}

	public static BusSmartReportCache getInstance() {
		return INSTANCE;
	}

	public Parent getFxml_SmartReport() { 
		return fxml_SmartReport; 
	}

	public void setFxml_SmartReport(Parent fxml_SmartReport) { 
		this.fxml_SmartReport = fxml_SmartReport; 
	}

	public SmartReportController getController_SmartReport() { 
		return controller_SmartReport; 
	}

	public void setController_SmartReport(SmartReportController controller_SmartReport) { 
		this.controller_SmartReport = controller_SmartReport; 
	}

	public SmartReportController ensureSmartReportLoaded() {
		// The view is reloaded if either field is missing. Both fields are assigned only after
		// load() succeeds, so when an IOException occurs they stay null, null is returned, and the
		// next call tries again.
		if (fxml_SmartReport == null || controller_SmartReport == null) {
			try {
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vw/SmartReport.fxml"));
				loader.setResources(I18nUtil.getBundle());
				Parent root = loader.load();
				fxml_SmartReport = root;
				controller_SmartReport = loader.getController();
				// 로드 시점에만 1회 등록
				BusViewManager viewManager = GlobalBUS.getInstance().getViewManager();
				// If the view manager has not been set yet, the loaded view is never registered,
				// because later calls find the cache filled and do not reach this step.
				if (viewManager != null) {
					viewManager.register(BusView.SMART_REPORT, root);
				}
			} catch (IOException e) {
				log.error("[BUS] SmartReport FXML 로드 실패", e);
			}
		}
		return controller_SmartReport;
	}
}
