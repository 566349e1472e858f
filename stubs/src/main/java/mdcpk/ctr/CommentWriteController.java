// Replacement for the absent mdcpk library: editor of the phrase templates for findings and comments.
package mdcpk.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;

import mdcpk.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Three template lists (comment, breast, axilla), each kept in the setting
 * {@code <bus|abus>/reportdata/<comment|breast|axilla>Templete} as items each prefixed by "//".
 * Every item has a TextArea at the same index of its TextArea list; the item at
 * {@link #selectedIdx} is being edited while {@link #editIdx} is 0.
 */
public class CommentWriteController implements Initializable {
	/** Where a picked template goes. */
	public enum Target {
		right, left, comment, impression
	}

	public enum BusOrAbus {
		bus, abus
	}

	protected static final String ADDED = "Added";

	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected final ObservableList<String> arrayListCommentItems = FXCollections.observableArrayList();
	protected final ObservableList<String> arrayListBreastItems = FXCollections.observableArrayList();
	protected final ObservableList<String> arrayListAxillaItems = FXCollections.observableArrayList();
	protected final List<TextArea> commentTextareaList = new ArrayList<>();
	protected final List<TextArea> breastTextareaList = new ArrayList<>();
	protected final List<TextArea> axillaTextareaList = new ArrayList<>();

	protected Integer selectedIdx;
	protected Integer editIdx = 1;
	protected int insertIdx;
	protected Target insertMenu = Target.comment;
	protected int stageOnChk;
	protected BusOrAbus busOrAbus = BusOrAbus.bus;

	@FXML protected TabPane templateTabs;
	@FXML protected ListView<String> comment_listView;
	@FXML protected ListView<String> breast_listView;
	@FXML protected ListView<String> axilla_listView;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Switching lists ends any edit, as the indexes belong to one list.
		templateTabs.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> {
			selectedIdx = null;
			editIdx = 1;
			insertIdx = 0;
		});
	}

	private String key(String list) {
		return busOrAbus.name() + "/reportdata/" + list + "Templete";
	}

	/** Loads the three lists from the settings, without blanks and repeats. */
	public void setList() {
		load("comment", arrayListCommentItems, commentTextareaList, comment_listView);
		load("breast", arrayListBreastItems, breastTextareaList, breast_listView);
		load("axilla", arrayListAxillaItems, axillaTextareaList, axilla_listView);
	}

	private void load(String list, ObservableList<String> items, List<TextArea> areas, ListView<String> view) {
		Set<String> seen = new HashSet<>();
		List<String> loaded = new ArrayList<>();
		for (String s : Config.getInstance().getString(key(list), "").split("//"))
			if (!s.isBlank() && seen.add(s))
				loaded.add(s);
		items.setAll(loaded);
		areas.clear();
		for (int i = 0; i < items.size(); i++)
			areas.add(new TextArea());
		if (view != null)
			view.setItems(items);
	}

	/** Writes the three lists to the settings (unedited "Added" items left out). */
	public void save_properties() {
		save("comment", arrayListCommentItems);
		save("breast", arrayListBreastItems);
		save("axilla", arrayListAxillaItems);
		Config.getInstance().SaveAsync();
	}

	private void save(String list, List<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String s : items)
			if (!s.isBlank() && !ADDED.equals(s))
				sb.append("//").append(s);
		Config.getInstance().setString(key(list), sb.toString());
	}

	/** True when no list holds the same text twice. */
	public boolean is_unique() {
		return unique(arrayListCommentItems) && unique(arrayListBreastItems) && unique(arrayListAxillaItems);
	}

	private static boolean unique(List<String> items) {
		return new HashSet<>(items).size() == items.size();
	}

	/** Sets where picked templates go and shows the matching list. */
	public void setInsertText(Target target) {
		insertMenu = target;
		if (templateTabs != null)
			templateTabs.getSelectionModel().select(target == Target.right || target == Target.left ? 1 : 0);
	}

	/** Remembers the popup's position ("x,y"). */
	public void commentWindowPoint(String xy, BusOrAbus which) {
		Config.getInstance().setString(which.name() + "/position/commentdialogposition", xy);
		Config.getInstance().SaveAsync();
	}

	/** The list of the selected tab (tabs are comment, breast, axilla). */
	private ListView<String> currentView() {
		Tab tab = templateTabs.getSelectionModel().getSelectedItem();
		return tab != null && tab.getContent() instanceof ListView<?> lv ? castList(lv) : comment_listView;
	}

	@SuppressWarnings("unchecked")
	private static ListView<String> castList(ListView<?> lv) {
		return (ListView<String>) lv;
	}

	private List<TextArea> areasOf(ListView<String> view) {
		return view == breast_listView ? breastTextareaList : view == axilla_listView ? axillaTextareaList : commentTextareaList;
	}

	private void redraw(ListView<String> view) {
		view.refresh();
		if (selectedIdx != null && selectedIdx >= 0)
			view.getSelectionModel().select(selectedIdx.intValue());
	}

	/** Inserts an editable "Added" item above the selected one (at the end without a selection). */
	@FXML
	protected void onAdd() {
		ListView<String> view = currentView();
		ObservableList<String> items = view.getItems();
		int existing = items.indexOf(ADDED);
		if (existing >= 0) {
			// Only one unedited new item at a time: go back to it.
			selectedIdx = existing;
		} else {
			int at = view.getSelectionModel().getSelectedIndex();
			if (at < 0)
				at = items.size();
			areasOf(view).add(Math.min(at, areasOf(view).size()), new TextArea());
			items.add(at, ADDED);
			selectedIdx = at;
			insertIdx = 1;
		}
		editIdx = 0;
		redraw(view);
	}

	/** Makes the selected item editable. */
	@FXML
	protected void onEdit() {
		ListView<String> view = currentView();
		int at = view.getSelectionModel().getSelectedIndex();
		if (at < 0 && view.getItems().size() == 1)
			at = 0;
		if (at < 0)
			return;
		selectedIdx = at;
		editIdx = 0;
		redraw(view);
	}

	/** Removes the selected item and saves. */
	@FXML
	protected void onDelete() {
		ListView<String> view = currentView();
		int at = view.getSelectionModel().getSelectedIndex();
		if (at < 0)
			return;
		view.getItems().remove(at);
		List<TextArea> areas = areasOf(view);
		if (at < areas.size())
			areas.remove(at);
		selectedIdx = null;
		editIdx = 1;
		insertIdx = 0;
		if (is_unique())
			save_properties();
		view.refresh();
	}

	@FXML
	protected void onClose() {
		templateTabs.getScene().getWindow().hide();
	}
}
