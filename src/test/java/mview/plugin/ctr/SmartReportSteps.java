package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusMain;
import mview.plugin.bus.BusSessionContext;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.ReportMaker;
import mview.plugin.mod.MassModel;

/**
 * The smart report as the program opens it after diagnosing the sample study, the user's moves on it, and its preview.
 * The report's job tests extend it: the report opens once for the class and is back at its defaults before each test.
 */
class SmartReportSteps {
	static BreastUsController main;

	/** Start with the study's text areas set; the start reads the texts, then the diagnosis opens the report. */
	@BeforeAll
	static void start() throws Exception {
		main = MainWindowFixture.startWithAreas();
		openReport(() -> {
			main.cbSelectAll.setSelected(true);
			main.onImageListSelectAll();
			main.runDiagnosisBtnAction();
		});
	}

	/** Runs what opens the report; waits for its masses and for its profile from the server (which re-lays the table). */
	static void openReport(Runnable trigger) throws Exception {
		Object style = fx(() -> ReportDataSet.getInstance().getReportStyle());
		fx(trigger);
		waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT && rows().size() == 3
				&& ReportDataSet.getInstance().getReportStyle() != style, 60);
	}

	/** The first image fitted to its pane (FX thread). */
	static void assertFirstImageFits() {
		SmartReportController s = src();
		assertEquals(Math.min(s.fxContApn1.getWidth() / 640, s.fxContApn1.getHeight() / 480) * 640, s.fxDisplayImg[0].getFitWidth(), 0.5);
	}

	/** Runs r right after a layout pass of the window, as a desktop toolkit handles a click: what r leaves for later runs before the next pass. */
	static void betweenPulses(Runnable r) {
		Scene scene = main.listView.getScene();
		Runnable[] once = new Runnable[1];
		once[0] = () -> {
			scene.removePostLayoutPulseListener(once[0]);
			r.run();
		};
		scene.addPostLayoutPulseListener(once[0]);
		Platform.requestNextPulse();
	}

	/** Back to the main view and Make report again. */
	static void reopen() throws Exception {
		fx(() -> ((Button) node("backBtn")).fire());
		waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.BUS_MAIN, 5);
		openReport(() -> main.fxSubmitBtn.fire());
	}

	/** Before each job: the report open, its masses back to the defaults. */
	@BeforeEach
	void defaults() throws Exception {
		if (fx(() -> GlobalBUS.getInstance().getViewManager().currentView()) != BusView.SMART_REPORT)
			openReport(() -> main.fxSubmitBtn.fire());
		fx(() -> src().defaultBtnAction());
		waitFor(() -> rows().size() == 3, 10);
		settle();
	}

	/** Waits for two layout passes of the report's scene (a table refresh rebuilds its rows on the next pulse). */
	static void settle() throws Exception {
		CountDownLatch pulses = new CountDownLatch(2);
		Runnable counter = () -> {
			pulses.countDown();
			Platform.requestNextPulse();
		};
		Scene scene = fx(() -> table().getScene());
		fx(() -> {
			scene.addPostLayoutPulseListener(counter);
			Platform.requestNextPulse();
		});
		if (!pulses.await(5, TimeUnit.SECONDS))
			throw new AssertionError("no layout pass");
		fx(() -> scene.removePostLayoutPulseListener(counter));
	}

	static SmartReportController src() {
		return BusSmartReportCache.getInstance().getController_SmartReport();
	}

	static List<MassModel> rows() {
		return ReportDataSet.getInstance().getSpecialData();
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String id) {
		return (T) src().getSmartReportPane().lookup("#" + id);
	}

	static TableView<MassModel> table() {
		return node("specialTable");
	}

	static TableColumn<MassModel, ?> column(String id) {
		return table().getColumns().stream().filter(c -> id.equals(c.getId())).findFirst().orElseThrow();
	}

	static TableCell<?, ?> cell(int row, String colId) {
		table().layout();
		return table().lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
				.filter(c -> c.getTableColumn() == column(colId) && c.getIndex() == row && shown(c)).findFirst().orElseThrow();
	}

	/** Edits a cell as a double click does: the value into its editor, then committed. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void edit(int row, String colId, String value) {
		table().layout();
		table().edit(row, (TableColumn) column(colId));
		Node editor = table().lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
				.filter(TableCell::isEditing).findFirst().orElseThrow().getGraphic();
		if (editor instanceof TextField tf) {
			tf.setText(value);
			tf.fireEvent(new ActionEvent());
		} else {
			ComboBox<String> cb = (ComboBox<String>) editor;
			if (cb.isEditable())
				cb.getEditor().setText(value);
			cb.applyCss(); // the skin a shown combo box has
			cb.setValue(value);
			cb.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
		}
	}

	/** A right click at the node's point, then the item of the menu it opened. */
	static void menu(Node n, double x, double y, String item) {
		Point2D s = n.localToScene(x, y);
		Event.fireEvent(n, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, s.getX(), s.getY(), s.getX(), s.getY(), false, null));
		Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).flatMap(w -> ((ContextMenu) w).getItems().stream())
				.filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire();
	}

	static Button button(Parent p, String text) {
		return p.lookupAll(".button").stream().map(n -> (Button) n).filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	static MenuItem menuItem(List<MenuItem> items, String text) {
		return items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
	}

	static DialogPane dialog() {
		return (DialogPane) BusTestSupport.rootWith(".dialog-pane");
	}

	/** Visible with all its parents (a table keeps invisible cells for measuring). */
	static boolean shown(Node n) {
		for (Node p = n; p != null; p = p.getParent())
			if (!p.isVisible())
				return false;
		return true;
	}

	/** The text of the report pages, built as the preview builds them. */
	static String reportText() {
		ReportMaker maker = new ReportMaker();
		maker.Make(ReportDataSet.getInstance().getReportData(), ReportDataSet.getInstance().getSpecialData(), BUSData.getInstance().getStudy());
		StringBuilder sb = new StringBuilder();
		maker.getPages().forEach(p -> text(p, sb));
		return sb.toString();
	}

	/** The texts on the preview's pages, one a line. */
	static String pageText() throws Exception {
		return fx(() -> {
			StringBuilder sb = new StringBuilder();
			text(preview("#pageBox"), sb);
			return sb.toString();
		});
	}

	/** Label and text nodes below n, not what is typed into text areas. */
	private static void text(Node n, StringBuilder sb) {
		if (n instanceof Labeled l)
			sb.append(l.getText()).append('\n');
		if (n instanceof Text t)
			sb.append(t.getText()).append('\n');
		if (n instanceof Parent p && !(n instanceof TextArea))
			p.getChildrenUnmodifiable().forEach(c -> text(c, sb));
	}

	static BusView view() throws Exception {
		return fx(() -> GlobalBUS.getInstance().getViewManager().currentView());
	}

	/** On the FX thread: a node of the preview. */
	@SuppressWarnings("unchecked")
	static <T extends Node> T preview(String id) {
		Node n = GlobalBUS.getInstance().getStage().getScene().getRoot().lookup("#pageBox");
		while (!(n instanceof BorderPane))
			n = n.getParent();
		return (T) n.lookup(id);
	}

	/** The signature check the preview shows. */
	static String signature() throws Exception {
		return fx(() -> SmartReportSteps.<Label>preview("#signatureLabel").getText());
	}

	/** The host starts the plug-in anew, handing over the study's last archived report. */
	static void restartFromHost(String... args) throws Exception {
		fx(() -> GlobalBUS.getInstance().getStage().hide());
		BusTestSupport.host.stop();
		BusTestSupport.startHost(true);
		// What a new plug-in process starts without.
		BusSessionContext.getInstance().setMapUserReportToShow(null);
		BusSmartReportCache.getInstance().setFxml_SmartReport(null);
		fx(() -> BusMain.start(new Stage(), List.of(args)));
	}
}
