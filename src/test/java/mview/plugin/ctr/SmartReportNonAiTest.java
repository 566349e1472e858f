package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
		MainWindowFixture.setOcrAreas();
		main = BusTestSupport.startProgram("--mode=nonAI");
		// without AI the user opens the files (the chooser's pick)
		fx(() -> main.openFiles(List.of(BusTestSupport.STUDY.listFiles((d, n) -> n.endsWith(".dcm")))));
		BusTestSupport.waitFor(() -> main.listView.getItems().size() == 3, 30);
		fx(() -> main.fxSubmitBtn.fire());
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT, 30);
	}

	/** Types the text into the area and clicks it. */
	static void type(String id, String text) {
		TextArea area = SmartReportSteps.node(id);
		area.setText(text);
		BusTestSupport.mouse(area, MouseEvent.MOUSE_CLICKED, 5, 5, 1);
	}

	@Test
	void clickingAFindingsAreaKeepsItsTextAsThatFinding() throws Exception {
		fx(() -> {
			type("commentTextArea", "Comment text");
			type("rightBreastTextArea", "Right breast text");
			type("leftAxillaTextArea", "Left axilla text");
			ReportData d = ReportDataSet.getInstance().getReportData();
			assertEquals("Comment text", d.getComment());
			assertEquals("Right breast text", d.getRightBreastTextArea());
			assertEquals("Left axilla text", d.getLeftAxillaTextArea());
		});
	}
}
