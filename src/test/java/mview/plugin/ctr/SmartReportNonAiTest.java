package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;

/** The smart report of the plug-in started without AI, where the text areas open their templates on a click. */
class SmartReportNonAiTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		Config.getInstance().setString("bus/ocr/area/LengthTextArea/SMITH^ANNA_640_480", "8,8,280,40");
		Config.getInstance().setString("bus/ocr/area/PositionTextArea/SMITH^ANNA_640_480", "8,436,240,40");
		main = BusTestSupport.startProgram("--mode=nonAI");
		// without AI the user opens the files (the chooser's pick)
		fx(() -> main.openFiles(List.of(BusTestSupport.STUDY.listFiles((d, n) -> n.endsWith(".dcm")))));
		BusTestSupport.waitFor(() -> main.listView.getItems().size() == 3, 30);
		fx(() -> main.fxSubmitBtn.fire());
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT, 30);
	}

	static void click(String id) {
		SmartReportSteps.mouse(ReportTestSteps.smart(id), MouseEvent.MOUSE_CLICKED, 5, 5, 1);
	}

	@Test
	void clickingAFindingsAreaKeepsItsTextAsThatFinding() throws Exception {
		fx(() -> {
			ReportData d = ReportDataSet.getInstance().getReportData();
			ReportTestSteps.<TextArea>smart("#commentTextArea").setText("Comment text");
			click("#commentTextArea");
			ReportTestSteps.<TextArea>smart("#rightBreastTextArea").setText("Right breast text");
			click("#rightBreastTextArea");
			ReportTestSteps.<TextArea>smart("#leftAxillaTextArea").setText("Left axilla text");
			click("#leftAxillaTextArea");
			assertEquals("Comment text", d.getComment());
			assertEquals("Right breast text", d.getRightBreastTextArea());
			assertEquals("Left axilla text", d.getLeftAxillaTextArea());
		});
	}
}
