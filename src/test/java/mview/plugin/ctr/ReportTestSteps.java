package mview.plugin.ctr;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.ReportDataSet;

/** Steps the report tests share: the sample study diagnosed into the smart report, and what the preview shows. */
final class ReportTestSteps {
	private ReportTestSteps() {}

	/** Stand-ins, OCR areas of the sample study, start, diagnosis: the smart report with its three masses. */
	static BreastUsController startToSmartReport() throws Exception {
		BusTestSupport.startStandIns(false);
		Config cfg = Config.getInstance();
		cfg.setString("bus/ocr/area/LengthTextArea/SMITH^ANNA_640_480", "8,8,280,40");
		cfg.setString("bus/ocr/area/PositionTextArea/SMITH^ANNA_640_480", "8,436,240,40");
		BreastUsController main = BusTestSupport.startProgram();
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getStage().isShowing() && main.listView.getItems().size() == 3, 180);
		Platform.runLater(main::runDiagnosisBtnAction);
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT
				&& ReportDataSet.getInstance().getSpecialData().size() == 3, 120);
		BusTestSupport.answerDialogs(ButtonType.OK);
		return main;
	}

	static BusView view() throws Exception {
		return BusTestSupport.fx(() -> GlobalBUS.getInstance().getViewManager().currentView());
	}

	/** Waits for an open dialog with the text and returns its text. */
	static String dialog(String part) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (String d : BusTestSupport.openDialogs())
				if (d.contains(part))
					return d;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with " + part + ": " + BusTestSupport.openDialogs());
	}

	/** On the FX thread: a node of the smart report. */
	@SuppressWarnings("unchecked")
	static <T extends Node> T smart(String id) {
		return (T) BusSmartReportCache.getInstance().getFxml_SmartReport().lookup(id);
	}

	/** On the FX thread: a node of the preview. */
	@SuppressWarnings("unchecked")
	static <T extends Node> T preview(String id) {
		Node n = GlobalBUS.getInstance().getStage().getScene().getRoot().lookup("#pageBox");
		while (!(n instanceof BorderPane))
			n = n.getParent();
		return (T) n.lookup(id);
	}

	/** The texts on the preview's pages, one a line. */
	static String pageText() throws Exception {
		return BusTestSupport.fx(() -> {
			StringBuilder sb = new StringBuilder();
			collect(preview("#pageBox"), sb);
			return sb.toString();
		});
	}

	private static void collect(Node n, StringBuilder sb) {
		if (n instanceof Text t)
			sb.append(t.getText()).append('\n');
		if (n instanceof Parent p && !(n instanceof TextArea))
			p.getChildrenUnmodifiable().forEach(c -> collect(c, sb));
	}
}
