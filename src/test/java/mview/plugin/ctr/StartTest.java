package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Global;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;

class StartTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		main = BusTestSupport.startProgram();
	}

	@Test
	void startFillsTheImageListWithTheHostStudy() throws Exception {
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getStage().isShowing() && main.listView.getItems().size() == 3, 20);
		assertEquals("DOE JANE", BusTestSupport.fx(() -> BUSData.getInstance().getStudy().getPatientName()));
		assertEquals("admin", Global.getInstance().getLoginUsr().getId());
	}
}
