package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.waitFor;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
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
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.Window;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.ReportMaker;
import mview.plugin.mod.MassModel;

/** The smart report as the program opens it after diagnosing the sample study, and the user's moves on it. */
final class SmartReportSteps {
	static BreastUsController main;

	private SmartReportSteps() {}

	/** Start with the study's text areas set; the start reads the texts, then the diagnosis opens the report. */
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		Config.getInstance().setString("bus/ocr/area/LengthTextArea/SMITH^ANNA_640_480", "8,8,280,40");
		Config.getInstance().setString("bus/ocr/area/PositionTextArea/SMITH^ANNA_640_480", "8,436,240,40");
		main = BusTestSupport.startProgram();
		waitFor(() -> main.checkBoxSelectedList.size() == 3 && !BUSData.getInstance().getBUSData(2).getPositionStr().isBlank(), 30);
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

	/** Back to the main view and Make report again. */
	static void reopen() throws Exception {
		fx(() -> ((Button) node("backBtn")).fire());
		waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.BUS_MAIN, 5);
		openReport(() -> main.fxSubmitBtn.fire());
	}

	/** Before each job: the report open, its masses back to the defaults. */
	static void defaults() throws Exception {
		if (fx(() -> GlobalBUS.getInstance().getViewManager().currentView()) != BusView.SMART_REPORT)
			openReport(() -> main.fxSubmitBtn.fire());
		fx(() -> src().defaultBtnAction());
		waitFor(() -> rows().size() == 3, 10);
		settle();
	}

	/** Lets the pending layout pass run (a table refresh rebuilds its rows on the next pulse). */
	static void settle() throws Exception {
		Thread.sleep(300);
		fx(() -> {});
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

	static void mouse(Node n, EventType<MouseEvent> type, double x, double y, int clicks) {
		Point2D s = n.localToScene(x, y);
		Event.fireEvent(n, new MouseEvent(type, s.getX(), s.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, clicks,
				false, false, false, false, type != MouseEvent.MOUSE_CLICKED, false, false, false, false, false, null));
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

	static List<String> toasts() {
		return Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
				.flatMap(w -> ((Popup) w).getContent().stream()).filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).toList();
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

	private static void text(Node n, StringBuilder sb) {
		if (n instanceof Labeled l)
			sb.append(l.getText()).append('\n');
		if (n instanceof Text t)
			sb.append(t.getText()).append('\n');
		if (n instanceof Parent p)
			p.getChildrenUnmodifiable().forEach(c -> text(c, sb));
	}
}
