package mview.plugin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import mdcpk.mod.ReportArchiver;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusSessionContext;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.ctr.BusView;

/** The report the host hands over to reopen arrives; the surgical-consent launch opens it read-only in the smart report. */
class MViewDataReceiverTest {
	@Test
	void hostReportToReopenOpensInSurgicalConsentMode() throws Exception {
		BusTestSupport.startStandIns(false);
		JsonObject report = new JsonObject();
		report.addProperty("note", "saved earlier");
		String sessionId = BusTestSupport.host.plugin_getUserInfo().get("sessionId");
		new ReportArchiver(sessionId).uploadReport(BusTestSupport.host.plugin_getStudyInstanceUID(), report, "", "");
		BusTestSupport.host.stop();
		BusTestSupport.startHost(true);

		BusTestSupport.startProgram("--surgical-consent");
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT, 20);
		assertEquals(1, BusSessionContext.getInstance().getMapUserReportToShow().size());
		assertEquals("{\"note\":\"saved earlier\"}", BusSessionContext.getInstance().getMapUserReportToShow().get(0).getReport());
		assertTrue(BusTestSupport.fx(() -> BusSmartReportCache.getInstance().getController_SmartReport().getIsSurgicalConsentMode()));
		// Taken: the host no longer offers it.
		assertTrue(BusTestSupport.host.plugin_getUserReportToShow().isEmpty());
	}
}
