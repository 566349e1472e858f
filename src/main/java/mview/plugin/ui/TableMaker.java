/*
 * Configures a JavaFX TableView of MassModel rows for report editing. The caller injects the
 * table, its columns and the image ListView through setters, then runs init for cell factories,
 * init2 for cell value factories and init3 for edit-commit handlers, header check boxes and the
 * column-visibility menu; each pass dereferences the injected columns, so all must be set first.
 * Edits are written into ReportDataSet's special data by row index and followed by controller
 * refreshes. Per-column maps cache each row's BooleanProperty so check cells, header "check all"
 * boxes and updateChecked act on the same property objects, while Config keeps header states and
 * hidden columns.
 */
package mview.plugin.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Callback;

import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.MassModel;
import mview.plugin.mod.BreastImagePane;
import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.etc.Pair;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.ocr.PositionParser;
import mdcpk.rpt.AssociatedFeatureWindow;
import mdcpk.rpt.BaseReportMaker;
import mdcpk.rpt.LockedCheckBoxTableCell;
import mdcpk.rpt.LockedTableCell;
import mdcpk.rpt.MassBaseModel;
import mdcpk.rpt.ReportStyle;
import mdcpk.rpt.TissueWindow;
import mdcpk.util.ui.JavaFXUtil;

import mview.plugin.alg.SizeSeparatorConverter;
import mview.plugin.bus.BusSessionContext;
import mview.plugin.ctr.SmartReportController;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BiRadsImageModel;
import mview.plugin.dat.DropdownOptionResolver;
import mview.plugin.dat.HiddenColumnsCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableMaker {
	/**
	 * Header graphic of lineColumnCheck, installed in init3; selecting it sets every row's checked
	 * property true, clearing it resets the properties already cached in checkedRows.
	 */
	private final CheckBox checkAll = new CheckBox();

	// checkAll 헤더 체크박스
	private final CheckBox categoryColumnsCheckAll = new CheckBox();
	/**
	 * Header graphics of the per-feature check columns; init3 gives each an action that saves its
	 * state under its own Config key and pushes it to every row, and wireAggregateHeaders
	 * re-selects most of them whenever any row has the matching flag on.
	 */
	private final CheckBox echoPatternColumnsCheckAll = new CheckBox();
	private final CheckBox shapeColumnCheckedAll = new CheckBox();
	private final CheckBox orientationColumnCheckedAll = new CheckBox();
	private final CheckBox marginColumnCheckedAll = new CheckBox();
	private final CheckBox lesionBoundaryColumnCheckedAll = new CheckBox();
	private final CheckBox acousticPosteriorColumnCheckedAll = new CheckBox();
	private final CheckBox surroundingTissueColumnCheckedAll = new CheckBox();
	private final CheckBox calcificationsColumnCheckedAll = new CheckBox();
	private final CheckBox lymphNodesColumnCheckedAll = new CheckBox();
	private final CheckBox vascularityColumnCheckedAll = new CheckBox();
	private final CheckBox associatedFeatureColumnCheckedAll = new CheckBox();

	// 수술동의서 모드 여부
	private final boolean isSurgicalConsentMode = BusSessionContext.getInstance().getIsSurgicalConsentMode();

	/**
	 * Created from getClass() rather than a fixed class, so a subclass logs under its own name.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Controller used for refresh calls after edits, for the display image slots of the
	 * image-number commit and for the pane bounds that place popup windows; only the category
	 * header handler checks it for null.
	 */
	SmartReportController cont = null;
	/**
	 * Handed to the locked cells, the EditingCell variants and the nature combo cells; the Plain
	 * combo cells and the check cells built by checkCellFactory are created without it.
	 */
	boolean freeze = false;
	/**
	 * Row-check cache mapping each row to the property returned by its getChecked(); filled lazily
	 * by the lineColumnCheck cell factory and checkAll, and rebuilt by updateChecked.
	 * IsCheckedRows scans only this map, so a row whose property was never cached counts as
	 * unchecked.
	 */
	Map<MassModel, BooleanProperty> checkedRows = new HashMap<>();

	/**
	 * Per-feature caches filled the same lazy way: each maps a row to one of its flag properties
	 * (for example the shape map to getShape_B), and header handlers, check cells and
	 * updateChecked all go through computeIfAbsent, so they share one property object per row.
	 */
	Map<MassModel, BooleanProperty> categoryColumnsCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> echoPatternColumnsCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> shapeColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> orientationColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> marginColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> lesionBoundaryColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> acousticPosteriorColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> surroundingTissueColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> calcificationsColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> lymphNodesColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> vascularityColumnCheckedRows = new HashMap<>();
	Map<MassModel, BooleanProperty> associatedFeatureColumnCheckedRows = new HashMap<>();
	/**
	 * Remembers the segmentation listener attached to each row's checked property, so the
	 * line-check cell factory can detach it before attaching a new one when a cell rebinds;
	 * without it every rebind would stack another listener on the same property.
	 */
	private final Map<MassModel, ChangeListener<Boolean>> lineCheckListeners = new HashMap<>();

	/**
	 * Optional image list; the modifiable-category commit handler scrolls and selects in it only
	 * when it has been set.
	 */
	private ListView<String> ImageListView = null;
	private TableView<MassModel> specialTable = null;

	private TableColumn<MassModel, String> tableIndexColumn = null;
	private TableColumn<MassModel, Boolean> lineColumnCheck = null;
	private TableColumn<MassModel, String> lineComment = null;

	private TableColumn<MassModel, String> imageNumberColumn = null;
	private TableColumn<MassModel, String> anatomicalPlaneColumn = null;
	private TableColumn<MassModel, String> natureColumn = null;
	private TableColumn<MassModel, String> positionColumn = null;
	private TableColumn<MassModel, String> sizeColumn = null;
	private TableColumn<MassModel, String> modifiableCategoryColumn = null;
	private TableColumn<MassModel, String> categoryColumn = null;
	private TableColumn<MassModel, String> echopatternColumn = null;
	private TableColumn<MassModel, String> shapeColumn = null;
	private TableColumn<MassModel, String> orientationColumn = null;
	private TableColumn<MassModel, String> marginColumn = null;
	private TableColumn<MassModel, String> lesionBoundaryColumn = null;
	private TableColumn<MassModel, String> acousticPosteriorColumn = null;
	private TableColumn<MassModel, String> surroundingTissueColumn = null;
	private TableColumn<MassModel, String> calcificationsColumn = null;
	private TableColumn<MassModel, String> lymphNodesColumn = null;
	private TableColumn<MassModel, String> vascularityColumn = null;
	private TableColumn<MassModel, String> associatedFeatureColumn = null;

	private TableColumn<MassModel, Boolean> modifiableCategoryColumnCheck = null;
	private TableColumn<MassModel, Boolean> echopatternColumnCheck = null;
	private TableColumn<MassModel, Boolean> shapeColumnCheck = null;
	private TableColumn<MassModel, Boolean> orientationColumnCheck = null;
	private TableColumn<MassModel, Boolean> marginColumnCheck = null;
	private TableColumn<MassModel, Boolean> lesionBoundaryColumnCheck = null;
	private TableColumn<MassModel, Boolean> acousticPosteriorColumnCheck = null;
	private TableColumn<MassModel, Boolean> surroundingTissueColumnCheck = null;
	private TableColumn<MassModel, Boolean> calcificationsColumnCheck = null;
	private TableColumn<MassModel, Boolean> lymphNodesColumnCheck = null;
	private TableColumn<MassModel, Boolean> vascularityColumnCheck = null;
	private TableColumn<MassModel, Boolean> associatedFeatureColumnCheck = null;

	// Config key for the persisted list of hidden columns.
	private static final String CFG_HIDDEN_COLUMNS = "bus/reportdata/hiddencolumns";
	// Column keys map -> (TableColumn value, TableColumn checkbox column) so that
	// both the value column and its paired "apply-to-all" checkbox column can be
	// hidden together when the user picks a column to hide.
	private final List<HideableColumn> hideableColumns = new ArrayList<>();
	/**
	 * One context menu shared by all top-level column headers, built in buildColumnVisibilityMenu
	 * and attached in attachColumnVisibilityMenu.
	 */
	private ContextMenu columnVisibilityMenu = null;

	// Dropdown options follow the report style's profile when one is present.
	private static String[] natureDropdownOptions() {
		// Reads the nature options from the current report style; a missing style or any exception
		// while reading it leaves profile null, and DropdownOptionResolver.resolve then receives
		// the full Enums.Nature vocabulary with that null profile. It runs inside natureColumn's
		// cell factory, so each new cell reads the style at its own creation.
		List<String> profile = null;
		try {
			ReportStyle rs = ReportDataSet.getInstance().getReportStyle();
			if (rs != null) {
				profile = rs.getNatureOptions();
			}
		}
		catch (Exception ignored) {
		}
		return DropdownOptionResolver.resolve(Enums.Nature.getStrings(), profile);
	}
	/**
	 * Same lookup for the shape options used by shapeColumn's cells; failures are swallowed and
	 * only the full Enums.Shape list is passed with a null profile.
	 */
	private static String[] shapeDropdownOptions() {
		List<String> profile = null;
		try {
			ReportStyle rs = ReportDataSet.getInstance().getReportStyle();
			if (rs != null) {
				profile = rs.getShapeOptions();
			}
		}
		catch (Exception ignored) {
		}
		return DropdownOptionResolver.resolve(Enums.Shape.getStrings(), profile);
	}
	/**
	 * Same lookup for calcification options, followed by a check on the resolved array that the
	 * other two option methods do not make.
	 */
	private static String[] calcificationDropdownOptions() {
		List<String> profile = null;
		try {
			ReportStyle rs = ReportDataSet.getInstance().getReportStyle();
			if (rs != null) {
				profile = rs.getCalcificationOptions();
			}
		}
		catch (Exception ignored) {
		}
		String[] resolved = DropdownOptionResolver.resolve(Enums.Calcification.getStrings(), profile);
		// Always offer the EMPTY option first, even when the profile filtered it out.
		String empty = Enums.Calcification.EMPTY.toString();
		// When the EMPTY label is already present the resolved array is returned untouched,
		// keeping EMPTY at whatever position the resolver gave it.
		for (String o : resolved) {
			if (empty.equals(o)) {
				return resolved;
			}
		}
		// Otherwise a new array one longer is built with EMPTY at index 0 and the resolved options
		// shifted up by one: a resolved list A, B becomes EMPTY, A, B. The result is never shorter
		// than the resolved array.
		String[] out = new String[resolved.length + 1];
		out[0] = empty;
		System.arraycopy(resolved, 0, out, 1, resolved.length);
		return out;
	}

	/**
	 * Only stores the controller and freeze flag; no column is touched until the setters and the
	 * init passes run.
	 */
	public TableMaker(SmartReportController _cont, boolean _freeze) {
		cont = _cont;
		freeze = _freeze;
	}

	public ListView<String> getImageListView() {
		return ImageListView;
	}

	public void setImageListView(ListView<String> imageListView) {
		this.ImageListView = imageListView;
	}

	public TableView<MassModel> getSpecialTable() {
		return specialTable;
	}

	public void setSpecialTable(TableView<MassModel> specialTable) {
		this.specialTable = specialTable;
	}

	public TableColumn<MassModel, String> getTableIndexColumn() {
		return tableIndexColumn;
	}

	public void setTableIndexColumn(TableColumn<MassModel, String> tableIndexColumn) {
		this.tableIndexColumn = tableIndexColumn;
	}

	public TableColumn<MassModel, Boolean> getLineColumnCheck() {
		return lineColumnCheck;
	}

	public void setLineColumnCheck(TableColumn<MassModel, Boolean> lineColumnCheck) {
		this.lineColumnCheck = lineColumnCheck;
	}

	public TableColumn<MassModel, String> getLineComment() {
		return lineComment;
	}

	public void setLineComment(TableColumn<MassModel, String> lineComment) {
		this.lineComment = lineComment;
	}

	public TableColumn<MassModel, String> getImageNumberColumn() {
		return imageNumberColumn;
	}

	public void setImageNumberColumn(TableColumn<MassModel, String> imageNumberColumn) {
		this.imageNumberColumn = imageNumberColumn;
	}

	public TableColumn<MassModel, String> getAnatomicalPlaneColumn() {
		return anatomicalPlaneColumn;
	}

	public void setAnatomicalPlaneColumn(TableColumn<MassModel, String> anatomicalPlaneColumn) {
		this.anatomicalPlaneColumn = anatomicalPlaneColumn;
	}

	public TableColumn<MassModel, String> getNatureColumn() {
		return natureColumn;
	}

	public void setNatureColumn(TableColumn<MassModel, String> natureColumn) {
		this.natureColumn = natureColumn;
	}

	public TableColumn<MassModel, String> getPositionColumn() {
		return positionColumn;
	}

	public void setPositionColumn(TableColumn<MassModel, String> positionColumn) {
		this.positionColumn = positionColumn;
	}

	// Case-insensitive (display keeps the casing read from the image).
	static String abbreviateLaterality(String pos) {
		// Null becomes the empty string. Each prefix includes its trailing space: "right 10:30"
		// gives "R 10:30" and "LEFT upper" gives "L upper", while "Rightward" or a bare "Right"
		// come back unchanged. Only the prefix is replaced; the remainder keeps its original
		// casing.
		if (pos == null) return "";
		if (pos.regionMatches(true, 0, "Right ", 0, 6)) return "R " + pos.substring(6);
		if (pos.regionMatches(true, 0, "Left ", 0, 5)) return "L " + pos.substring(5);
		return pos;
	}

	public TableColumn<MassModel, String> getSizeColumn() {
		return sizeColumn;
	}

	public void setSizeColumn(TableColumn<MassModel, String> sizeColumn) {
		this.sizeColumn = sizeColumn;
	}

	public TableColumn<MassModel, String> getModifiableCategoryColumn() {
		return modifiableCategoryColumn;
	}

	public void setModifiableCategoryColumn(TableColumn<MassModel, String> modifiableCategoryColumn) {
		this.modifiableCategoryColumn = modifiableCategoryColumn;
	}

	public TableColumn<MassModel, String> getCategoryColumn() {
		return categoryColumn;
	}

	public void setCategoryColumn(TableColumn<MassModel, String> categoryColumn) {
		this.categoryColumn = categoryColumn;
	}

	public TableColumn<MassModel, String> getEchopatternColumn() {
		return echopatternColumn;
	}

	public void setEchopatternColumn(TableColumn<MassModel, String> echopatternColumn) {
		this.echopatternColumn = echopatternColumn;
	}

	public TableColumn<MassModel, String> getShapeColumn() {
		return shapeColumn;
	}

	public void setShapeColumn(TableColumn<MassModel, String> shapeColumn) {
		this.shapeColumn = shapeColumn;
	}

	public TableColumn<MassModel, String> getOrientationColumn() {
		return orientationColumn;
	}

	public void setOrientationColumn(TableColumn<MassModel, String> orientationColumn) {
		this.orientationColumn = orientationColumn;
	}

	public TableColumn<MassModel, String> getMarginColumn() {
		return marginColumn;
	}

	public void setMarginColumn(TableColumn<MassModel, String> marginColumn) {
		this.marginColumn = marginColumn;
	}

	public TableColumn<MassModel, String> getLesionBoundaryColumn() {
		return lesionBoundaryColumn;
	}

	public void setLesionBoundaryColumn(TableColumn<MassModel, String> lesionBoundaryColumn) {
		this.lesionBoundaryColumn = lesionBoundaryColumn;
	}

	public TableColumn<MassModel, String> getAcousticPosteriorColumn() {
		return acousticPosteriorColumn;
	}

	public void setAcousticPosteriorColumn(TableColumn<MassModel, String> acousticPosteriorColumn) {
		this.acousticPosteriorColumn = acousticPosteriorColumn;
	}

	public TableColumn<MassModel, String> getSurroundingTissueColumn() {
		return surroundingTissueColumn;
	}

	public void setSurroundingTissueColumn(TableColumn<MassModel, String> surroundingTissueColumn) {
		this.surroundingTissueColumn = surroundingTissueColumn;
	}

	public TableColumn<MassModel, String> getCalcificationsColumn() {
		return calcificationsColumn;
	}

	public void setCalcificationsColumn(TableColumn<MassModel, String> calcificationsColumn) {
		this.calcificationsColumn = calcificationsColumn;
	}

	public TableColumn<MassModel, String> getLymphNodesColumn() {
		return lymphNodesColumn;
	}

	public void setLymphNodesColumn(TableColumn<MassModel, String> lymphNodesColumn) {
		this.lymphNodesColumn = lymphNodesColumn;
	}

	public TableColumn<MassModel, String> getVascularityColumn() {
		return vascularityColumn;
	}

	public void setVascularityColumn(TableColumn<MassModel, String> vascularityColumn) {
		this.vascularityColumn = vascularityColumn;
	}

	public TableColumn<MassModel, String> getAssociatedFeatureColumn() {
		return associatedFeatureColumn;
	}

	public void setAssociatedFeatureColumn(TableColumn<MassModel, String> associatedFeatureColumn) {
		this.associatedFeatureColumn = associatedFeatureColumn;
	}

	public TableColumn<MassModel, Boolean> getModifiableCategoryColumnCheck() {
		return modifiableCategoryColumnCheck;
	}

	public void setModifiableCategoryColumnCheck(TableColumn<MassModel, Boolean> modifiableCategoryColumnCheck) {
		this.modifiableCategoryColumnCheck = modifiableCategoryColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getEchopatternColumnCheck() {
		return echopatternColumnCheck;
	}

	public void setEchopatternColumnCheck(TableColumn<MassModel, Boolean> echopatternColumnCheck) {
		this.echopatternColumnCheck = echopatternColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getShapeColumnCheck() {
		return shapeColumnCheck;
	}

	public void setShapeColumnCheck(TableColumn<MassModel, Boolean> shapeColumnCheck) {
		this.shapeColumnCheck = shapeColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getOrientationColumnCheck() {
		return orientationColumnCheck;
	}

	public void setOrientationColumnCheck(TableColumn<MassModel, Boolean> orientationColumnCheck) {
		this.orientationColumnCheck = orientationColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getMarginColumnCheck() {
		return marginColumnCheck;
	}

	public void setMarginColumnCheck(TableColumn<MassModel, Boolean> marginColumnCheck) {
		this.marginColumnCheck = marginColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getLesionBoundaryColumnCheck() {
		return lesionBoundaryColumnCheck;
	}

	public void setLesionBoundaryColumnCheck(TableColumn<MassModel, Boolean> lesionBoundaryColumnCheck) {
		this.lesionBoundaryColumnCheck = lesionBoundaryColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getAcousticPosteriorColumnCheck() {
		return acousticPosteriorColumnCheck;
	}

	public void setAcousticPosteriorColumnCheck(TableColumn<MassModel, Boolean> acousticPosteriorColumnCheck) {
		this.acousticPosteriorColumnCheck = acousticPosteriorColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getSurroundingTissueColumnCheck() {
		return surroundingTissueColumnCheck;
	}

	public void setSurroundingTissueColumnCheck(TableColumn<MassModel, Boolean> surroundingTissueColumnCheck) {
		this.surroundingTissueColumnCheck = surroundingTissueColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getCalcificationsColumnCheck() {
		return calcificationsColumnCheck;
	}

	public void setCalcificationsColumnCheck(TableColumn<MassModel, Boolean> calcificationsColumnCheck) {
		this.calcificationsColumnCheck = calcificationsColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getLymphNodesColumnCheck() {
		return lymphNodesColumnCheck;
	}

	public void setLymphNodesColumnCheck(TableColumn<MassModel, Boolean> lymphNodesColumnCheck) {
		this.lymphNodesColumnCheck = lymphNodesColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getVascularityColumnCheck() {
		return vascularityColumnCheck;
	}

	public void setVascularityColumnCheck(TableColumn<MassModel, Boolean> vascularityColumnCheck) {
		this.vascularityColumnCheck = vascularityColumnCheck;
	}

	public TableColumn<MassModel, Boolean> getAssociatedFeatureColumnCheck() {
		return associatedFeatureColumnCheck;
	}

	public void setAssociatedFeatureColumnCheck(TableColumn<MassModel, Boolean> associatedFeatureColumnCheck) {
		this.associatedFeatureColumnCheck = associatedFeatureColumnCheck;
	}
	
	/**
	 * Getter and setter touch only the header box selection; setSelected does not fire the box's
	 * action event, so calling the setter neither saves Config nor pushes the value to the rows.
	 */
	public boolean getCategoryColumnsCheckAll() {
		return categoryColumnsCheckAll.isSelected();
	}

	public void setCategoryColumnsCheckAll(boolean s) {
		categoryColumnsCheckAll.setSelected(s);
	}

	public Map<MassModel, BooleanProperty> getCategoryColumnsCheckedRows() {
		return this.categoryColumnsCheckedRows;
	}

	public boolean getEchoPatternColumnsCheckAll() {
		return echoPatternColumnsCheckAll.isSelected();
	}

	public void setEchoPatternColumnsCheckAll(boolean s) {
		echoPatternColumnsCheckAll.setSelected(s);
	}

	public boolean getShapeColumnCheckedAll() {
		return shapeColumnCheckedAll.isSelected();
	}

	public void setShapeColumnCheckedAll(boolean s) {
		shapeColumnCheckedAll.setSelected(s);
	}

	public boolean getOrientationColumnCheckedAll() {
		return orientationColumnCheckedAll.isSelected();
	}

	public void setOrientationColumnCheckedAll(boolean s) {
		orientationColumnCheckedAll.setSelected(s);
	}

	public boolean getMarginColumnCheckedAll() {
		return marginColumnCheckedAll.isSelected();
	}

	public void setMarginColumnCheckedAll(boolean s) {
		marginColumnCheckedAll.setSelected(s);
	}

	public boolean getLesionBoundaryColumnCheckedAll() {
		return lesionBoundaryColumnCheckedAll.isSelected();
	}

	public void setLesionBoundaryColumnCheckedAll(boolean s) {
		lesionBoundaryColumnCheckedAll.setSelected(s);
	}

	public boolean getAcousticPosteriorColumnCheckedAll() {
		return acousticPosteriorColumnCheckedAll.isSelected();
	}

	public void setAcousticPosteriorColumnCheckedAll(boolean s) {
		acousticPosteriorColumnCheckedAll.setSelected(s);
	}

	public boolean getSurroundingTissueColumnCheckedAll() {
		return surroundingTissueColumnCheckedAll.isSelected();
	}

	public void setSurroundingTissueColumnCheckedAll(boolean s) {
		surroundingTissueColumnCheckedAll.setSelected(s);
	}

	public boolean getCalcificationsColumnCheckedAll() {
		return calcificationsColumnCheckedAll.isSelected();
	}

	public void setCalcificationsColumnCheckedAll(boolean s) {
		calcificationsColumnCheckedAll.setSelected(s);
	}

	public boolean getLymphNodesColumnCheckedAll() {
		return lymphNodesColumnCheckedAll.isSelected();
	}

	public void setLymphNodesColumnCheckedAll(boolean s) {
		lymphNodesColumnCheckedAll.setSelected(s);
	}

	public boolean getVascularityColumnCheckedAll() {
		return vascularityColumnCheckedAll.isSelected();
	}

	public void setVascularityColumnCheckedAll(boolean s) {
		vascularityColumnCheckedAll.setSelected(s);
	}

	public boolean getAssociatedFeatureColumnCheckedAll() { return associatedFeatureColumnCheckedAll.isSelected(); }

	public void setAssociatedFeatureColumnCheckedAll( boolean s) { associatedFeatureColumnCheckedAll.setSelected( s);}

	/**
	 * Returns true at the first cached checked property that is true, and false for an empty map,
	 * so it depends on checkedRows having been filled by cells, checkAll or updateChecked.
	 */
	public boolean IsCheckedRows() {
		for (Map.Entry<MassModel, BooleanProperty> entry : getCheckedRows().entrySet()) {
			if (entry.getValue().get() == true)
				return true;
		}
		return false;
	}

	public Map<MassModel, BooleanProperty> getCheckedRows() {
		return checkedRows;
	}

	/**
	 * Replaces the map object; the lambdas in init and init3 read the field through this at call
	 * time, so their next lookups use the new map.
	 */
	public void setCheckedRows(Map<MassModel, BooleanProperty> checkedRows) {
		this.checkedRows = checkedRows;
	}

	public Map<MassModel, BooleanProperty> getEchoPatternColumnsCheckedRows() {
		return this.echoPatternColumnsCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getShapeColumnCheckedRows() {
		return this.shapeColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getOrientationColumnCheckedRows() {
		return this.orientationColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getMarginColumnCheckedRows() {
		return this.marginColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getLesionBoundaryColumnCheckedRows() {
		return this.lesionBoundaryColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getAcousticPosteriorColumnCheckedRows() {
		return this.acousticPosteriorColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getSurroundingTissueColumnCheckedRows() {
		return this.surroundingTissueColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getCalcificationsColumnCheckedRows() {
		return this.calcificationsColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getLymphNodesColumnCheckedRows() {
		return this.lymphNodesColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getVascularityColumnCheckedRows() {
		return this.vascularityColumnCheckedRows;
	}
	public Map<MassModel, BooleanProperty> getAssociatedFeatureColumnCheckedRows() {
		return this.associatedFeatureColumnCheckedRows;
	}

	/**
	 * Installs cell factories on all injected columns except modifiableCategoryColumnCheck, whose
	 * factory is set in init3; it dereferences each column and specialTable, so all must be
	 * injected first. The raw casts around LockedCheckBoxTableCell, whose index argument is cast
	 * to Integer, are why unchecked warnings are suppressed.
	 */
	@SuppressWarnings("unchecked")
	public void init() {

		// Row-number cells are plain locked cells; their text comes from the value factory set in
		// init2.
		tableIndexColumn.setCellFactory(param -> new LockedTableCell<MassModel, String>(freeze) {
		});

		// This callback runs whenever a checkbox cell binds to a row index and must return that
		// row's checked property.
		lineColumnCheck.setCellFactory(c -> (TableCell) new LockedCheckBoxTableCell(index -> {
			MassModel tm = (MassModel) specialTable.getItems().get((Integer) index);
			Enums.Category category = tm.getCategory();

			// Detaching the earlier listener first keeps at most one segmentation listener per
			// row, however often cells rebind while scrolling.
			ChangeListener<Boolean> prevListener = lineCheckListeners.remove(tm);
			if (prevListener != null) {
				tm.getChecked().removeListener(prevListener);
			}
			// Only rows with a segmentation get a listener; on any change of checked, in either
			// direction, it sets the segmentation type to the category read when this cell bound,
			// not the category at the time of the change.
			if (tm.getSegmentation() != null) {
				ChangeListener<Boolean> segListener = (observable, oldVal, newVal) -> {
					tm.getSegmentation().setType(category);
				};
				lineCheckListeners.put(tm, segListener);
				tm.getChecked().addListener(segListener);
			}

			// The returned property is the row's own getChecked(), cached so that checkAll and
			// IsCheckedRows operate on the same object the checkbox toggles.
			return checkedRows.computeIfAbsent((MassModel) specialTable.getItems().get((Integer) index), p -> p.getChecked());
		}, freeze));

		// Four EditingCell variants share the freeze flag; the ColumnType argument selects the
		// editing behaviour inside EditingCell, and the image-number cells use the constructor
		// without one.
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> cellFactory = (TableColumn<MassModel, String> param) -> {
			return new EditingCell(freeze);
		};

		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> positionCellFactory = (TableColumn<MassModel, String> param) -> {
			return new EditingCell(EditingCell.ColumnType.Positon, freeze);
		};

		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> categoryCellFactoryAI = (TableColumn<MassModel, String> param) -> {
			return new EditingCell(EditingCell.ColumnType.CategoryAI, freeze);
		};

		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> categoryCellFactory2 = (TableColumn<MassModel, String> param) -> {
			return new EditingCell(EditingCell.ColumnType.Category, freeze);
		};

		// Each size cell gets its own context menu with four items that rewrite the size
		// separators through SizeSeparatorConverter, as their labels describe.
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> sizeCellFactory = (TableColumn<MassModel, String> column) -> {
			final EditingCell sizeCell = new EditingCell(EditingCell.ColumnType.Size, freeze);
			ContextMenu contextMenu = new ContextMenu();
			MenuItem convertAll = new MenuItem("x → , (All)");
			MenuItem convertFirst = new MenuItem("x → , (First only)");
			MenuItem convertSecond = new MenuItem("x → , (Second only)");
			MenuItem convertReset = new MenuItem(", → x (All)");

			contextMenu.getItems().addAll(convertAll, convertFirst, convertSecond, convertReset);

			// Empty cells, such as rows past the end of the data, get no menu, so the handlers
			// below always run with getIndex pointing at a real item.
			sizeCell.setOnContextMenuRequested(event -> {
				if (!sizeCell.isEmpty())
					contextMenu.show(sizeCell, event.getScreenX(), event.getScreenY());
			});
			// A new SimpleStringProperty replaces the model's property instead of updating its
			// value; because sizeColumn's value factory returns that property object itself, the
			// refresh is what makes the cells bind to the new one.
			convertAll.setOnAction(e -> {
				MassModel model = sizeCell.getTableView().getItems().get(sizeCell.getIndex());
				model.setSizeAsMm_UserDefined(new SimpleStringProperty(SizeSeparatorConverter.allToComma(model.getSizeAsMm_UserDefined().get())));
				sizeCell.getTableView().refresh();
			});
			convertFirst.setOnAction(e -> {
				MassModel model = sizeCell.getTableView().getItems().get(sizeCell.getIndex());
				model.setSizeAsMm_UserDefined(new SimpleStringProperty(SizeSeparatorConverter.firstToComma(model.getSizeAsMm_UserDefined().get())));
				sizeCell.getTableView().refresh();
			});
			convertSecond.setOnAction(e -> {
				MassModel model = sizeCell.getTableView().getItems().get(sizeCell.getIndex());
				model.setSizeAsMm_UserDefined(new SimpleStringProperty(SizeSeparatorConverter.secondToComma(model.getSizeAsMm_UserDefined().get())));
				sizeCell.getTableView().refresh();
			});
			convertReset.setOnAction(e -> {
				MassModel model = sizeCell.getTableView().getItems().get(sizeCell.getIndex());
				model.setSizeAsMm_UserDefined(new SimpleStringProperty(SizeSeparatorConverter.allToX(model.getSizeAsMm_UserDefined().get())));
				sizeCell.getTableView().refresh();
			});

			return sizeCell;
		};

		// The comment column shows a single button per row: "+" while the row's segment comment is
		// empty and "-" otherwise, decided in updateItem.
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> commentBtnCellFactory = (param) -> {
			TableCell<MassModel, String> cell = new LockedTableCell<MassModel, String>(freeze) {
				private final Button addbtn;
				private final Button delbtn;

				{
					addbtn = new Button("+");
					addbtn.setMaxWidth(11);
					addbtn.setMaxHeight(11);
					// In surgical consent mode only the add button is disabled; the delete button
					// stays active, so an existing comment can still be removed.
					if (isSurgicalConsentMode) {    // 수술동의서 모드에서는 추가 버튼 비활성화
						addbtn.setDisable(true);
					}
					// Both buttons first make their row the selected and focused item and scroll
					// back to the first column before editing the comment and asking the
					// controller to refresh.
					addbtn.setOnAction(e -> {
						MassModel tm = (MassModel) getTableView().getItems().get(getIndex());
						if (specialTable.getSelectionModel().getSelectedItem() != tm) {
							specialTable.getSelectionModel().select(tm);
							specialTable.getFocusModel().focus(specialTable.getSelectionModel().getSelectedIndex());
						}
						getTableView().scrollToColumnIndex(0);
						// An empty comment is replaced by a single space, making it non-empty:
						// after the refresh updateItem swaps this cell to the "-" button. A
						// comment that already has text is set again unchanged.
						String strCmt = tm.getSegmentComment();
						if (strCmt.isEmpty())
							strCmt = " ";
						tm.setSegmentComment(strCmt);
						cont.specialTable_refresh();
						log.trace("[BUS] 코멘트 추가: {}", tm.getSegmentComment());
					});
					delbtn = new Button("-");
					delbtn.setMaxWidth(11);
					delbtn.setMaxHeight(11);
					delbtn.setOnAction(e -> {
						MassModel tm = (MassModel) getTableView().getItems().get(getIndex());
						if (specialTable.getSelectionModel().getSelectedItem() != tm) {
							specialTable.getSelectionModel().select(tm);
							specialTable.getFocusModel().focus(specialTable.getSelectionModel().getSelectedIndex());
						}
						getTableView().scrollToColumnIndex(0);
						// Clearing to the empty string flips the cell back to the "+" button on
						// the next refresh.
						tm.setSegmentComment("");
						cont.specialTable_refresh();
					});
				}

				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					MassModel tm;
					if (empty)
						setGraphic(null);
					else {
						tm = (MassModel) getTableView().getItems().get(getIndex());
						// The row is fetched from the table items by the cell index, and only the
						// emptiness of its comment picks the button, so a comment of a single
						// space still counts as present.
						if (tm.getSegmentComment().isEmpty()) {
							setGraphic(addbtn);
						} else {
							setGraphic(delbtn);
						}
					}
				}
			};
			return cell;
		};

		lineComment.setCellFactory(commentBtnCellFactory);
		imageNumberColumn.setCellFactory(cellFactory);

		// Options follow the BI-RADS report profile when present;
		// otherwise the full localized vocabulary.
		natureColumn.setCellFactory(column -> new TooltipComboCells.Locked(freeze,
				it -> Enums.Nature.getType(it).getDescription(), natureDropdownOptions()));

		// Position, size and both category columns use EditingCell variants; the nature column
		// above and the feature columns below use combo cells instead.
		positionColumn.setCellFactory(positionCellFactory);
		sizeColumn.setCellFactory(sizeCellFactory);
		modifiableCategoryColumn.setCellFactory(categoryCellFactory2);
		categoryColumn.setCellFactory(categoryCellFactoryAI);

		// Plain combo cells offering the full Enums.EchoPattern labels; the function turns a
		// stored label into its enum description for TooltipComboCells.
		echopatternColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.EchoPattern.getType(it).getDescription(), Enums.EchoPattern.getStrings()));

		// Shape is the only Plain combo column whose option list comes from the report style
		// profile rather than the full enum list.
		shapeColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.Shape.getType(it).getDescription(), shapeDropdownOptions()));

		orientationColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.Orientation.getType(it).getDescription(), Enums.Orientation.getStrings()));

		marginColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.Margin.getType(it).getDescription(), Enums.Margin.getStrings()));

		lesionBoundaryColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.LesionBoundary.getType(it).getDescription(), Enums.LesionBoundary.getStrings()));

		acousticPosteriorColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.AcousticPosterior.getType(it).getDescription(), Enums.AcousticPosterior.getStrings()));

		// Surrounding tissue is shown as plain text with a tooltip; its value is edited in a
		// TissueWindow opened by double-click rather than inline.
		surroundingTissueColumn.setCellFactory(column -> {
			TableCell<MassModel, String> cell = new TableCell<MassModel, String>() {
				private final Tooltip tooltip = new Tooltip();
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						setText(item);
						try {
							log.trace("[UI] surroundingTissue 컬럼 item: {}", item);
							// The text from getSurroundingTissueString is split on commas and
							// converted to an EnumSet; the tooltip lists the descriptions joined
							// by ", ", and is removed when the set gives no text or when the
							// conversion throws.
							String[] stsetstring = item.split(",");
							EnumSet<Enums.SurroundingTissue> stset = Enums.convertSurroundingTissue(stsetstring);

							StringJoiner sjTooltip = new StringJoiner(", ");
							for (Enums.SurroundingTissue st : stset) {
								sjTooltip.add(st.getDescription());
							}
							if (sjTooltip.length() > 0) {
								tooltip.setText(sjTooltip.toString());
								setTooltip(tooltip);
							} else {
								setTooltip(null);
							}
						} catch (Exception e) {
							setTooltip(null);
						}
					} else {
						// Empty rows clear both text and graphic so a reused cell does not keep a
						// previous row's value.
						setText(null);
						setGraphic(null);
					}
				}
			};

			cell.setOnMouseClicked(event -> {
				// The window opens only on a double click of an editable cell; single clicks do
				// nothing here.
				if(event.getClickCount() == 2 && cell.isEditable()) {
					// Launching Surrounding Tissue window
					FXMLLoader loader = TissueWindow.CreateTissueWindowLoader();
					Parent root = null;

					try {
						root = (Parent)loader.load();
						TissueWindow tiswin = (TissueWindow)loader.getController();
						// The cell index must fall inside the table items, and the same index is
						// then used to read ReportDataSet's special data, so the table items and
						// that list must be in the same order.
						int pos = cell.getIndex();
						if (pos >= 0 && pos < specialTable.getItems().size()) {
							tiswin.setPos(pos);
							tiswin.setTissue(ReportDataSet.getInstance().getSpecialData().get(pos).getSurroundingTissueFlags());

							Stage stage = new Stage();

							// 아이콘 로드
							URL url = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
							if (url != null) {
								stage.getIcons().add(new Image(url.toExternalForm()));
							} else {
								log.warn("[UI] 아이콘 리소스 없음: /ico/Pregnant_Icon_64.png");
							}

							// The popup origin is the smart report pane's layout-bounds minimum
							// treated as a point in the cell's coordinates and converted to screen
							// space, then shifted 50 pixels right and down; for a pane whose
							// minimum is (0,0) the popup lands 50 pixels right of and below the
							// cell's top-left corner.
							Bounds bounds = cont.getSmartReportPane().getLayoutBounds();
							Point2D coordinates = cell.localToScreen(bounds.getMinX(), bounds.getMinY());
							int x = (int) coordinates.getX();
							int y = (int) coordinates.getY();
							log.trace("[UI] 팝업 위치: x={}, y={}", x, y);
							
							stage.setX(x + 50);
							stage.setY(y + 50);

							// The stage is undecorated and gets an owner only when one is found;
							// show does not block, so afterInit runs after the window is already
							// visible.
							stage.initStyle(StageStyle.UNDECORATED);
							stage.setScene(new Scene(root));
							stage.setTitle(I18nUtil.get("bus.dialog.select"));
							Window __o = JavaFXUtil.getOptimalOwnerForCenteredDisplay();
							if (__o != null) stage.initOwner(__o);
							stage.show();
							
							tiswin.afterInit();

							// Results come back only through lostFocused: each time it turns true
							// the chosen flags are written to the row at the window's stored
							// position and the table is refreshed.
							tiswin.lostFocused.addListener((observable, oldval, newval) -> {
								if (newval) {
									ReportDataSet.getInstance().getSpecialData().get(tiswin.getPos()).setSurroundingTissueFlags(tiswin.getTissue());
									specialTable.refresh();
								}
							});
						}
					} catch (Exception ex) {
						// Load or display failures are logged with the message only, and the table
						// stays as it was.
						log.warn("[UI] 주변 조직 선택 창 열기 실패: {}", ex.getMessage());
					}
				}
			});

			return cell;
		});

		// Same popup pattern as surrounding tissue, with AssociatedFeatureWindow and the row's
		// associated feature flags.
		associatedFeatureColumn.setCellFactory(param -> {
			TableCell<MassModel, String> cell = new TableCell<MassModel, String>() {
				private final Tooltip tooltip = new Tooltip();

				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						setText(item);
						try {
							String[] afsetstring = item.split(",");
							EnumSet<Enums.AssociatedFeature> afset = Enums.convertAssociatedFeature(afsetstring);

							StringJoiner sjTooltip = new StringJoiner(", ");
							for (Enums.AssociatedFeature af : afset) {
								// EMPTY may be part of the set but is never listed, so a set
								// holding only EMPTY produces no tooltip.
								if (af == Enums.AssociatedFeature.EMPTY) continue;
								sjTooltip.add(af.getDescription());
							}
							if (sjTooltip.length() > 0) {
								tooltip.setText(sjTooltip.toString());
								setTooltip(tooltip);
							} else {
								setTooltip(null);
							}
						} catch (Exception e) {
							setTooltip(null);
						}
					} else {
						setText(null);
						setGraphic(null);
					}
				}
			};

			cell.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2 && cell.isEditable()) {
					FXMLLoader loader = AssociatedFeatureWindow.CreateAssociatedFeatureWindowLoader();
					try {
						Parent root = (Parent) loader.load();
						AssociatedFeatureWindow afwin = (AssociatedFeatureWindow) loader.getController();
						int pos = cell.getIndex();
						if (pos >= 0 && pos < specialTable.getItems().size()) {
							afwin.setPos(pos);
							afwin.setFeatures(ReportDataSet.getInstance().getSpecialData().get(pos).getAssociatedFeatureFlags());

							Stage stage = new Stage();

							URL url = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
							if (url != null) {
								stage.getIcons().add(new Image(url.toExternalForm()));
							} else {
								log.warn("[UI] 아이콘 리소스 없음: /ico/Pregnant_Icon_64.png");
							}

							Bounds bounds = cont.getSmartReportPane().getLayoutBounds();
							Point2D coordinates = cell.localToScreen(bounds.getMinX(), bounds.getMinY());
							int x = (int) coordinates.getX();
							int y = (int) coordinates.getY();

							stage.setX(x + 50);
							stage.setY(y + 50);

							stage.initStyle(StageStyle.UNDECORATED);
							stage.setScene(new Scene(root));
							stage.setTitle(I18nUtil.get("bus.dialog.select"));
							Window __o = JavaFXUtil.getOptimalOwnerForCenteredDisplay();
							if (__o != null) stage.initOwner(__o);
							stage.show();

							afwin.afterInit();

							afwin.lostFocused.addListener((observable, oldval, newval) -> {
								if (newval) {
									MassModel m = ReportDataSet.getInstance().getSpecialData().get(afwin.getPos());
									EnumSet<Enums.AssociatedFeature> feats = afwin.getFeatures();
									// For a selection of just EMPTY the check flag below becomes
									// false; with any other feature alongside EMPTY it becomes
									// true.
									m.setAssociatedFeatureFlags(feats);
									// Check flag is on only when a real (non-EMPTY) feature is set
									boolean hasReal = feats.stream().anyMatch(f -> f != Enums.AssociatedFeature.EMPTY);
									m.getAssociatedFeature_B().set(hasReal);
									specialTable.refresh();
								}
							});
						}
					} catch (Exception ex) {
						log.warn("[UI] Associated feature 선택 창 열기 실패: {}", ex.getMessage());
					}
				}
			});

			return cell;
		});

		// The associated feature check cells bind to the same property objects cached in
		// associatedFeatureColumnCheckedRows.
		associatedFeatureColumnCheck.setCellFactory(checkCellFactory(associatedFeatureColumnCheckedRows, MassBaseModel::getAssociatedFeature_B));

		// The calcification combo always offers EMPTY, because calcificationDropdownOptions adds
		// it when the profile left it out.
		calcificationsColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.Calcification.getType(it).getDescription(), calcificationDropdownOptions()));

		lymphNodesColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.LymphNode.getType(it).getDescription(), Enums.LymphNode.getStrings()));

		vascularityColumn.setCellFactory(column -> new TooltipComboCells.Plain(
				it -> Enums.Vascularity.getType(it).getDescription(), Enums.Vascularity.getStrings()));

		// Each feature check column binds through checkCellFactory to its own cache map and flag
		// getter, so a header action and the row cells share one property per row.
		echopatternColumnCheck.setCellFactory(checkCellFactory(echoPatternColumnsCheckedRows, MassBaseModel::getEcho_pattern_B));
		shapeColumnCheck.setCellFactory(checkCellFactory(shapeColumnCheckedRows, MassBaseModel::getShape_B));
		orientationColumnCheck.setCellFactory(checkCellFactory(orientationColumnCheckedRows, MassBaseModel::getOrientation_B));
		marginColumnCheck.setCellFactory(checkCellFactory(marginColumnCheckedRows, MassBaseModel::getMargin_B));
		lesionBoundaryColumnCheck.setCellFactory(checkCellFactory(lesionBoundaryColumnCheckedRows, MassBaseModel::getLesion_boundary_B));
		acousticPosteriorColumnCheck.setCellFactory(checkCellFactory(acousticPosteriorColumnCheckedRows, MassBaseModel::getAcoustic_posterior_B));
		// Surrounding tissue check cells differ: each binding reads the header box, and while it
		// is off the row's flag is forced false and the whole column is made non-editable; while
		// it is on the column is made editable. Row flags for this feature can therefore only stay
		// on while the header is on.
		surroundingTissueColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(index -> {
			MassModel tm = specialTable.getItems().get(index);
			boolean chk = surroundingTissueColumnCheckedAll.isSelected();
			if(!chk) tm.getSurrounding_tissue_B().set(false);
			surroundingTissueColumnCheck.setEditable(chk);
			return surroundingTissueColumnCheckedRows.computeIfAbsent(tm, p -> tm.getSurrounding_tissue_B());
		}));
		calcificationsColumnCheck.setCellFactory(checkCellFactory(calcificationsColumnCheckedRows, MassBaseModel::getCalcifications_B));
		lymphNodesColumnCheck.setCellFactory(checkCellFactory(lymphNodesColumnCheckedRows, MassBaseModel::getLymph_nodes_B));
		vascularityColumnCheck.setCellFactory(checkCellFactory(vascularityColumnCheckedRows, MassBaseModel::getVascularity_B));

		// Key presses are only traced; the loop finds the table's horizontal scroll bar and logs
		// its value and the table width.
		specialTable.setOnKeyPressed((key) -> {
			log.trace("[UI] 키 입력: {}", key.getCode());
			for (Node n : specialTable.lookupAll(".scroll-bar")) {
				if (n instanceof ScrollBar) {
					ScrollBar bar = (ScrollBar) n;
					if (bar.getOrientation().equals(Orientation.HORIZONTAL)) {
						log.trace("[UI] 수평 스크롤: value={}, width={}", bar.getValue(), specialTable.getWidth());
					}

				}

			}
		});

	}

	/**
	 * Supplies displayed values. The check columns, image number and size return the model's own
	 * properties, so checkbox toggles and inline edits write straight into the model; the other
	 * columns return new SimpleStringProperty snapshots that change only when the table refreshes.
	 */
	public void init2 () {
		// The row number is the 1-based position of the row object in the current items, found
		// with indexOf: the third item shows "3". A row object present twice would show the number
		// of its first occurrence.
		tableIndexColumn.setCellValueFactory(cellData -> {
			String num = Integer.toString(specialTable.getItems().indexOf(cellData.getValue())+1);
			return new SimpleStringProperty(num);
		});
		imageNumberColumn.setCellValueFactory(cellData -> cellData.getValue().getImage_number_list_P());
		natureColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getNature().toString()));
		// Minute precision is read from the report style each time a value is built;
		// OCRParsingUtil.Position formats the stored position and abbreviateLaterality shortens a
		// leading "Right " or "Left " to "R " or "L ".
		positionColumn.setCellValueFactory(cellData -> {
			// Render the clock position in the report style's configured precision.
			boolean minutePrecision = false;
			ReportStyle rs = ReportDataSet.getInstance().getReportStyle();
			if (rs != null) minutePrecision = rs.isClockMinutePrecision();
			return new SimpleStringProperty(abbreviateLaterality(
					OCRParsingUtil.Position(cellData.getValue().getPosition().get(), minutePrecision).getFirst()));
		});
		sizeColumn.setCellValueFactory(cellData -> cellData.getValue().getSizeAsMm_UserDefined());
		modifiableCategoryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getModifiableCategory().toString()));
		categoryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getMalignancy().toString()));
		echopatternColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getEchoPattern().toString()));
		shapeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getShape().toString()));
		orientationColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrientation().toString()));
		marginColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getMargin().toString()));
		lesionBoundaryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getLesionBoundary().toString()));
		acousticPosteriorColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAcousticPosterior().toString()));
		// Surrounding tissue and associated feature columns show the models' combined strings,
		// which the cells split on commas for their tooltips.
		surroundingTissueColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSurroundingTissueString()));
		calcificationsColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCalcifications().toString()));
		lymphNodesColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getLymphNodes().toString()));
		vascularityColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getVascularity().toString()));
		associatedFeatureColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAssociatedFeatureString()));

		// Binding the check columns to the model's flag properties means the edit commits below,
		// which set these flags, update the checkboxes without extra wiring.
		echopatternColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getEcho_pattern_B());
		shapeColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getShape_B());
		orientationColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getOrientation_B());
		marginColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getMargin_B());
		lesionBoundaryColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getLesion_boundary_B());
		acousticPosteriorColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getAcoustic_posterior_B());
		surroundingTissueColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getSurrounding_tissue_B());
		calcificationsColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getCalcifications_B());
		lymphNodesColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getLymph_nodes_B());
		vascularityColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getVascularity_B());
		associatedFeatureColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getAssociatedFeature_B());
	}

	/** Checkbox cell factory bound to the per-row property cached in {@code checkedRows}. */
	private Callback<TableColumn<MassModel, Boolean>, TableCell<MassModel, Boolean>> checkCellFactory(
			Map<MassModel, BooleanProperty> checkedRows, Function<MassModel, BooleanProperty> bGetter) {
		// The parameter named checkedRows shadows the field, so each caller's own map is filled;
		// bGetter runs once per row and the cached property is reused on later bindings.
		return CheckBoxTableCell.forTableColumn(index -> {
			MassModel tm = specialTable.getItems().get(index);
			return checkedRows.computeIfAbsent(tm, p -> bGetter.apply(tm));
		});
	}

	/**
	 * Installs edit-commit handlers, header check boxes, editability and the column-visibility
	 * menu; it also sets the modifiable-category check column's factories, which init and init2
	 * leave unset.
	 */
	public void init3 () {

		// Only the row-number column is made unsortable here.
		tableIndexColumn.setSortable(false);

		checkAll.setOnAction((e)-> {
			// Selecting creates a cache entry for each row that lacks one and sets it true;
			// clearing walks only the properties already cached and sets them false.
			if(checkAll.isSelected()) {
				specialTable.getItems().forEach(p ->
					checkedRows.computeIfAbsent(p, check ->
							check.getChecked()).set(true));

			}
			else {
				checkedRows.values().stream()
						.forEach((checked) -> {
							checked.set(false);
						});
			}

		});

		lineColumnCheck.setGraphic(checkAll);

		// Parses the committed comma list, rebuilds the row's image list, chooses the display
		// images and copies qualifying segmentations; any exception, including a number that fails
		// to parse, is logged and stops the remaining steps, leaving what was already done in
		// place.
		imageNumberColumn.setOnEditCommit(
			new EventHandler<TableColumn.CellEditEvent<MassModel, String>>() {
				@Override
				public void handle(TableColumn.CellEditEvent<MassModel, String> t) {
					// A null event or position returns without touching the data.
					if(t==null||t.getTablePosition()==null)
						return;
					try {
						ObservableList <MassModel>data = ReportDataSet.getInstance().getSpecialData();

						String newValue = t.getNewValue();
						((MassModel) data.get(t.getTablePosition().getRow())).getImage_number_list().clear();
						// Spaces are stripped before splitting: "3, 5" becomes "3" and "5", and 3
						// then 5 are added to the emptied list. An empty entry such as in "3,,5"
						// makes parseInt throw after 3 has been added.
						final String[] newValueList = newValue.replace(" ", "").split(",");

						// Both display images are cleared before the slots are reassigned, and
						// again before the segmentation scan.
						cont.fxDisplayImg[0].setImage(null);
						cont.fxDisplayImg[1].setImage(null);
						for (int i = 0; i < newValueList.length; i++) {
							int value = Integer.parseInt(newValueList[i]);
							((MassModel) data.get(t.getTablePosition().getRow())).addImage_number_list(value);
						}

						String[] strIdxList = newValue.replace(" ", "").split(",");
						double maxAreaByPixelSpacing = 0;
						// With two or more numbers the first two pick the display slots, converted
						// to zero-based indices: "3,5" gives BUSData indices 2 and 4; further
						// numbers are not shown.
						if (strIdxList.length > 1) {
							int idx1 = Integer.parseInt(strIdxList[0]) - 1;
							int idx2 = Integer.parseInt(strIdxList[1]) - 1;
							cont.itemDisplay[0] = BUSData.getInstance().getBUSData(idx1);
							cont.itemDisplay[1] = BUSData.getInstance().getBUSData(idx2);
						} else if (strIdxList.length == 1) {
							// With one number, say "4", slot 0 gets index 3 and slot 1 gets the
							// next index 4 when 3 is below size minus one, otherwise slot 1 is
							// emptied.
							int idx1 = Integer.parseInt(strIdxList[0]) - 1;
							cont.itemDisplay[0] = BUSData.getInstance().getBUSData(idx1);
							if (idx1 < BUSData.getInstance().size() - 1) {
								cont.itemDisplay[1] = BUSData.getInstance().getBUSData(idx1 + 1);
							} else {
								cont.itemDisplay[1] = null;
							}
						}

						cont.fxDisplayImg[0].setImage(null);
						cont.fxDisplayImg[1].setImage(null);
						// For every listed image, each BI-RADS entry whose segmentation has area
						// above 1 and positive distance competes on area-by-pixel-spacing against
						// a maximum shared by all listed images; each time a new maximum appears,
						// that entry's segmentations are copied into the row and the table
						// refreshed.
						for( int i = 0; i < strIdxList.length; i++) {
							int idxList = Integer.parseInt(strIdxList[i]) - 1;
							BiRadsImageModel imgModel =BUSData.getInstance().getBiRadsImage(idxList);
							List<BiRadsDataModel> listDataModel = imgModel.getBiRadsData();
							double maxSize =0;
							for(int j= 0; j < listDataModel.size(); j++) {
								if(maxSize < listDataModel.get(j).getSegmentation().getAreaByPixelSpacing()) {
									maxSize = listDataModel.get(j).getSegmentation().getAreaByPixelSpacing();
								}
								BiRadsDataModel dataModel = listDataModel.get(j);
								if(dataModel.getSegmentation().getArea()>1 && dataModel.getSegmentation().getDistance()>0) {
									double temp = dataModel.getSegmentation().getAreaByPixelSpacing();
									if (temp > maxAreaByPixelSpacing) {
										maxAreaByPixelSpacing = temp;
										((MassModel) data.get(t.getTablePosition().getRow())).CopySegmentations(dataModel);
										t.getTableView().refresh();
									}
								}
								else{
									// Entries failing the area and distance test add a fresh AI
									// segmentation with a newly issued segment id to the row
									// instead.
									Segmentation newSeg = new Segmentation();
									newSeg.setId(ReportDataSet.getInstance().make_new_segment_id());
									((MassModel) data.get(t.getTablePosition().getRow())).AddSegmentation(Enums.SegType.AI, newSeg);
								}
							}
						}
						// The viewer image and breast pane are refreshed from the updated
						// controller slots only when every step above succeeded.
						cont.setViewerImage();
						cont.refreshBreastPane();
					}catch(Exception ex){
						log.warn("[UI] 이미지 번호 처리 실패: {}", ex.getMessage(), ex);
					}

				}
		});

		// The chosen label is mapped back to its enum with getType and stored on the row found by
		// table index in ReportDataSet's special data.
		natureColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setNature(Enums.Nature.getType(newValue));
		});

		// Position commit with three outcomes, shown below: parsed directly, parsed after OCR
		// normalization, or stored raw and flagged invalid.
		positionColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			// The raw input is kept; validity is judged on the parsed result and an
			// unparseable value is stored as entered with the row flagged invalid.
			String raw = (newValue == null) ? "" : newValue.trim();
			m.setRawPosition(raw);
			// First try: PositionParser on the trimmed text; on success the text is stored as
			// entered, and a parsed category other than C0 overrides the row's modifiable
			// category.
			PositionParser.ParseResult norm = PositionParser.parse(raw);
			if (norm.isSuccess()) {
				m.setPosition(new SimpleStringProperty(raw));      // raw as entered
				if (norm.getCategory() != Enums.Category.C0) {
					m.setModifiableCategory(norm.getCategory());
				}
				m.setPositionInvalid(false);
			} else {
				// fall back to the OCR position parser, else keep raw + flag
				Pair<String, Enums.Category> resPos = OCRParsingUtil.Position(raw);
				// Second try: OCRParsingUtil.Position normalizes the raw text, and the normalized
				// string must itself pass PositionParser before it is stored; its category is
				// again applied only when it is not C0.
				String normalized = resPos.getFirst();
				if (PositionParser.parse(normalized).isSuccess()) {
					m.setPosition(new SimpleStringProperty(normalized));
					if (resPos.getSecond() != Enums.Category.C0) {
						m.setModifiableCategory(resPos.getSecond());
					}
					m.setPositionInvalid(false);
				} else {
					// Keep the verbatim raw value and flag the row invalid until the
					// user re-enters a parseable value.
					m.setPosition(new SimpleStringProperty(raw));
					m.setPositionInvalid(true);
				}
			}

			// The breast pane and table are refreshed for all three outcomes, so the invalid flag
			// and the delete-invalid button show at once.
			cont.refreshBreastPane();
			cont.specialTable_refresh();
		});

		// Size commit stores the new size and adds segmentations from the row's listed images that
		// match it.
		sizeColumn.setOnEditCommit(
				new EventHandler<TableColumn.CellEditEvent<MassModel, String>>() {
					@Override
					public void handle(TableColumn.CellEditEvent<MassModel, String> t) {
						ObservableList <MassModel>data = ReportDataSet.getInstance().getSpecialData();
						// A null event or position only refreshes the table, discarding the edit.
						if(t==null||t.getTablePosition()==null) {
							cont.specialTable_refresh();
							return;
						}
						int row = t.getTablePosition().getRow();
						String newValue = t.getNewValue();

						String imageNumber = ((MassModel) data.get(row)).getImage_number_list_S();
						imageNumber = imageNumber.replace(" ","");
						String[] imageNumberList = imageNumber.split(",");
						// The double loop matches each BUSData index i against the row's 1-based
						// image numbers, skipping non-numeric entries: for a list "2,4" it matches
						// i equal to 1 and 3. An image that fails to load is logged and skipped.
						for(int i = 0; i<BUSData.getInstance().size();i++){
							for(int k= 0; k<imageNumberList.length;k++) {
								if (BreastImagePane.isNumeric(imageNumberList[k]) && i == Integer.parseInt(imageNumberList[k])-1) {
									BiRadsImageModel imgModel;
									try {
										imgModel = BUSData.getInstance().getBiRadsImage(i);
									} catch (Exception e) {
										log.warn("[UI] BI-RADS 이미지 조회 실패 (index={}): {}", i, e.getMessage(), e);
										continue;
									}
									List<BiRadsDataModel> listDataModel = imgModel.getBiRadsData();
									((MassModel) data.get(row)).setSizeAsMm_UserDefined(new SimpleStringProperty(newValue));

									// maxSize restarts for each matched image; a copied
									// segmentation is added only when its area-by-pixel-spacing
									// beats the last accepted one in that image and
									// BreastImagePane.real_segmentation accepts it with the new
									// size, which was stored before this loop for that reason.
									double maxSize = 0;
									for (int j = 0; j < listDataModel.size(); j++) {
										if (listDataModel.get(j).getSegmentation() != null && maxSize < listDataModel.get(j).getSegmentation().getAreaByPixelSpacing()) {

											Segmentation seg = new Segmentation(listDataModel.get(j).getSegmentation());
											String size = ((MassModel) data.get(row)).getSizeAsMm_UserDefined().get();
											if (BreastImagePane.real_segmentation(seg, size)) {
												maxSize = listDataModel.get(j).getSegmentation().getAreaByPixelSpacing();
												((MassModel) data.get(row)).AddSegmentation(Enums.SegType.AI, seg);
											}
										}
									}
								}
							}
						}
						// On this path only the breast pane is refreshed; the table refresh
						// happens only in the null-event branch.
						cont.refreshBreastPane();
					}
		});
		

		// Category commit stores the new category and moves the image list selection to the row's
		// images.
		modifiableCategoryColumn.setOnEditCommit(
				new EventHandler<TableColumn.CellEditEvent<MassModel, String>>() {
					@Override
					public void handle(TableColumn.CellEditEvent<MassModel, String> t) {
						// A null event or position refreshes the table and leaves the category
						// unchanged.
						if(t==null||t.getTablePosition()==null) {
							cont.specialTable_refresh();
							return;
						}
						ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();

						// Both categories start as C0; an unparseable old value stays C0, and an
						// unparseable new value falls back to the old one, so if both fail the row
						// gets C0.
						Enums.Category oldCategory = Enums.Category.C0,newCategory = Enums.Category.C0;
						try {
							oldCategory = Enums.Category.getType(t.getOldValue());
						}catch(Exception e) {
							log.warn("[UI] 이전 카테고리 파싱 실패: {}", e.getMessage(), e);
						}

						try {
							newCategory = Enums.Category.getType(t.getNewValue());
						}catch(Exception e) {
							log.warn("[UI] 새 카테고리 파싱 실패: {}", e.getMessage(), e);
							newCategory = oldCategory;
						}
						
						((MassModel) data.get(t.getTablePosition().getRow())).setModifiableCategory(newCategory);
						t.getTableView().refresh();
						
						// The image list selection uses the row's image numbers, not the table row
						// index.
						int index = t.getTablePosition().getRow();
						
						int imageIdx, selectIdx;
						String imageListIdx =  ((MassModel) data.get(index)).getImage_number_list_S();
						String[] imageIdxStrList = imageListIdx.replace(" ", "").split(",");
						
						// Each pass parses the current entry and the first entry; any parse
						// failure ends the loop. For "3,5" the first pass scrolls to index 2 and
						// selects 2 twice, the second selects 4 and then 2, so index 2 is selected
						// last in each pass.
						for(int i=0; i<imageIdxStrList.length; i++) {
							
							try {
								imageIdx = Integer.parseInt(imageIdxStrList[i]);
								selectIdx = Integer.parseInt(imageIdxStrList[0]);
							}catch(Exception ex) {
								log.trace("[UI] 이미지 번호 파싱 실패: {}", ex.getMessage());
								break;
							}
							
							if(ImageListView != null) {
								ImageListView.scrollTo(selectIdx-1);
								ImageListView.getSelectionModel().select(imageIdx-1);
								ImageListView.getSelectionModel().select(selectIdx-1);
							}
						}
						
						cont.refreshBreastPane();
					}
		});

		// Each feature combo commit stores the enum for the chosen label and sets the row's check
		// flag to whether it differs from EMPTY: picking EMPTY unchecks the row's feature
		// checkbox, any other value checks it.
		echopatternColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setEchoPattern(Enums.EchoPattern.getType(newValue));
			m.getEcho_pattern_B().set(m.getEchoPattern() != Enums.EchoPattern.EMPTY);
		});

		shapeColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setShape(Enums.Shape.getType(newValue));
			m.getShape_B().set(m.getShape() != Enums.Shape.EMPTY);
		});

		orientationColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setOrientation(Enums.Orientation.getType(newValue));
			m.getOrientation_B().set(m.getOrientation() != Enums.Orientation.EMPTY);
		});

		marginColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setMargin(Enums.Margin.getType(newValue));
			m.getMargin_B().set(m.getMargin() != Enums.Margin.EMPTY);
		});

		lesionBoundaryColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setLesionBoundary(Enums.LesionBoundary.getType(newValue));
			m.getLesion_boundary_B().set(m.getLesionBoundary() != Enums.LesionBoundary.EMPTY);
		});

		acousticPosteriorColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setAcousticPosterior(Enums.AcousticPosterior.getType(newValue));
			m.getAcoustic_posterior_B().set(m.getAcousticPosterior() != Enums.AcousticPosterior.EMPTY);
		});

		calcificationsColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setCalcifications(Enums.Calcification.getType(newValue));
			m.getCalcifications_B().set(m.getCalcifications() != Enums.Calcification.EMPTY);
		});

		lymphNodesColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setLymphNodes(Enums.LymphNode.getType(newValue));
			m.getLymph_nodes_B().set(m.getLymphNodes() != Enums.LymphNode.EMPTY);
		});

		vascularityColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setVascularity(Enums.Vascularity.getType(newValue));
			m.getVascularity_B().set(m.getVascularity() != Enums.Vascularity.EMPTY);
		});

		// checkAll 헤더: 선택 상태를 Config에 저장하고 모든 행에 적용
		categoryColumnsCheckAll.setOnAction((e) -> {
			// Every header action follows the same steps: save the new state under its Config key,
			// start an async save, then set that feature's property for every row in the table
			// items, creating cache entries as needed.
			boolean chk = categoryColumnsCheckAll.isSelected();
			log.trace("[UI] categoryColumnsCheckAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/categorycolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> categoryColumnsCheckedRows.computeIfAbsent(p, x -> p.getModifiable_category_B()).set(chk));
			// The category header is the only one that also refreshes the breast pane, and it
			// checks the controller for null first.
			if (cont != null) cont.refreshBreastPane();
		});

		modifiableCategoryColumnCheck.setGraphic(categoryColumnsCheckAll);
		// Category check cells use LockedCheckBoxTableCell, honouring freeze, unlike the feature
		// check columns built by checkCellFactory.
		modifiableCategoryColumnCheck.setCellFactory(c -> (TableCell) new LockedCheckBoxTableCell(index -> {
			MassModel tm = (MassModel) specialTable.getItems().get((Integer) index);
			return categoryColumnsCheckedRows.computeIfAbsent(tm, p -> tm.getModifiable_category_B());
		}, freeze));
		modifiableCategoryColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getModifiable_category_B());

		// The echo pattern header, like the ones after it, persists its state under its own key
		// and applies it to every row.
		echoPatternColumnsCheckAll.setOnAction((e) -> {
			boolean chk = echoPatternColumnsCheckAll.isSelected();
			log.trace("[UI] echoPatternColumnsCheckAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/echopatterncolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> echoPatternColumnsCheckedRows.computeIfAbsent(p, x -> p.getEcho_pattern_B()).set(chk));
		});
		echopatternColumnCheck.setGraphic(echoPatternColumnsCheckAll);

		shapeColumnCheckedAll.setOnAction((e) -> {
			boolean chk = shapeColumnCheckedAll.isSelected();
			log.trace("[UI] shapeColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/shapecolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> shapeColumnCheckedRows.computeIfAbsent(p, x -> p.getShape_B()).set(chk));
		});
		shapeColumnCheck.setGraphic(shapeColumnCheckedAll);

		orientationColumnCheckedAll.setOnAction((e) -> {
			boolean chk = orientationColumnCheckedAll.isSelected();
			log.trace("[UI] orientationColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/orientationcolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> orientationColumnCheckedRows.computeIfAbsent(p, x -> p.getOrientation_B()).set(chk));
		});
		orientationColumnCheck.setGraphic(orientationColumnCheckedAll);

		marginColumnCheckedAll.setOnAction((e) -> {
			boolean chk = marginColumnCheckedAll.isSelected();
			log.trace("[UI] marginColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/margincolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> marginColumnCheckedRows.computeIfAbsent(p, x -> p.getMargin_B()).set(chk));
		});
		marginColumnCheck.setGraphic(marginColumnCheckedAll);

		lesionBoundaryColumnCheckedAll.setOnAction((e) -> {
			boolean chk = lesionBoundaryColumnCheckedAll.isSelected();
			log.trace("[UI] lesionBoundaryColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/lesionboundarycolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> lesionBoundaryColumnCheckedRows.computeIfAbsent(p, x -> p.getLesion_boundary_B()).set(chk));
		});
		lesionBoundaryColumnCheck.setGraphic(lesionBoundaryColumnCheckedAll);

		acousticPosteriorColumnCheckedAll.setOnAction((e) -> {
			boolean chk = acousticPosteriorColumnCheckedAll.isSelected();
			log.trace("[UI] acousticPosteriorColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/acousticposteriorcolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> acousticPosteriorColumnCheckedRows.computeIfAbsent(p, x -> p.getAcoustic_posterior_B()).set(chk));
		});
		acousticPosteriorColumnCheck.setGraphic(acousticPosteriorColumnCheckedAll);

		surroundingTissueColumnCheckedAll.setOnAction((e) -> {
			boolean chk = surroundingTissueColumnCheckedAll.isSelected();
			log.trace("[UI] surroundingTissueColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/surroundingtissuecolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> surroundingTissueColumnCheckedRows.computeIfAbsent(p, x -> p.getSurrounding_tissue_B()).set(chk));
			// The surrounding tissue header also switches its check column's editability, matching
			// the rule in init that its cells force rows off while the header is off.
			surroundingTissueColumnCheck.setEditable(chk);
		});
		surroundingTissueColumnCheck.setGraphic(surroundingTissueColumnCheckedAll);

		calcificationsColumnCheckedAll.setOnAction((e) -> {
			boolean chk = calcificationsColumnCheckedAll.isSelected();
			log.trace("[UI] calcificationsColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/calcificationscolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> calcificationsColumnCheckedRows.computeIfAbsent(p, x -> p.getCalcifications_B()).set(chk));
		});
		calcificationsColumnCheck.setGraphic(calcificationsColumnCheckedAll);

		lymphNodesColumnCheckedAll.setOnAction((e) -> {
			boolean chk = lymphNodesColumnCheckedAll.isSelected();
			log.trace("[UI] lymphNodesColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/lymphNodescolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> lymphNodesColumnCheckedRows.computeIfAbsent(p, x -> p.getLymph_nodes_B()).set(chk));
		});
		lymphNodesColumnCheck.setGraphic(lymphNodesColumnCheckedAll);

		vascularityColumnCheckedAll.setOnAction((e) -> {
			boolean chk = vascularityColumnCheckedAll.isSelected();
			log.trace("[UI] vascularityColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/vascularitycolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> vascularityColumnCheckedRows.computeIfAbsent(p, x -> p.getVascularity_B()).set(chk));
		});
		vascularityColumnCheck.setGraphic(vascularityColumnCheckedAll);

		associatedFeatureColumnCheckedAll.setOnAction((e) -> {
			boolean chk = associatedFeatureColumnCheckedAll.isSelected();
			log.trace("[UI] associatedFeatureColumnCheckedAll 전체 선택: {}", chk);
			Config.getInstance().setBoolean("bus/reportdata/associatedfeaturecolumnscheckall", chk);
			Config.getInstance().SaveAsync();
			specialTable.getItems().forEach(p -> associatedFeatureColumnCheckedRows.computeIfAbsent(p, x -> p.getAssociatedFeature_B()).set(chk));
		});
		associatedFeatureColumnCheck.setGraphic(associatedFeatureColumnCheckedAll);
		
		// surroundingTissueColumnCheck is not made editable here because its editability follows
		// its header box.
		lineColumnCheck.setEditable(true);
		natureColumn.setEditable(true);
		positionColumn.setEditable(true);
		modifiableCategoryColumn.setEditable(true);
		echopatternColumn.setEditable(true);
		shapeColumn.setEditable(true);
		orientationColumn.setEditable(true);
		marginColumn.setEditable(true);
		lesionBoundaryColumn.setEditable(true);
		acousticPosteriorColumn.setEditable(true);
		surroundingTissueColumn.setEditable(true);
		calcificationsColumn.setEditable(true);
		lymphNodesColumn.setEditable(true);
		vascularityColumn.setEditable(true);
		associatedFeatureColumn.setEditable(true);
		orientationColumnCheck.setEditable(true);
		marginColumnCheck.setEditable(true);
		lesionBoundaryColumnCheck.setEditable(true);
		acousticPosteriorColumnCheck.setEditable(true);
		calcificationsColumnCheck.setEditable(true);
		lymphNodesColumnCheck.setEditable(true);
		vascularityColumnCheck.setEditable(true);
		associatedFeatureColumnCheck.setEditable(true);
		shapeColumnCheck.setEditable(true);
		echopatternColumnCheck.setEditable(true);
		modifiableCategoryColumnCheck.setEditable(true);
		specialTable.setEditable(true);

		// In surgical consent mode the feature header boxes are disabled; checkAll and
		// categoryColumnsCheckAll stay enabled.
		if(this.isSurgicalConsentMode) {        // 수술동의서 모드일 때 checkAll 기능 비활성화
			echoPatternColumnsCheckAll.setDisable(true);
			shapeColumnCheckedAll.setDisable(true);
			orientationColumnCheckedAll.setDisable(true);
			marginColumnCheckedAll.setDisable(true);
			lesionBoundaryColumnCheckedAll.setDisable(true);
			acousticPosteriorColumnCheckedAll.setDisable(true);
			surroundingTissueColumnCheckedAll.setDisable(true);
			calcificationsColumnCheckedAll.setDisable(true);
			lymphNodesColumnCheckedAll.setDisable(true);
			vascularityColumnCheckedAll.setDisable(true);
			associatedFeatureColumnCheckedAll.setDisable(true);
		}
		
		if(Global.getInstance().isBusAiDisabled()) {
			// AI 비활성화 시 AI 결과 컬럼 숨김 (컬럼 너비 0)
			categoryColumn.setMinWidth(0);
			// All three widths are set to 0, collapsing the AI category column while it stays in
			// the table, unlike the visibility menu, which uses setVisible.
			categoryColumn.setPrefWidth(0);
			categoryColumn.setMaxWidth(0);
		}

		// Runs last so the menu sees all configured columns.
		initColumnVisibility();
	}

	// =========================================================================
	// Column visibility: a right-click context menu on the special table lets the
	// user hide/show columns. Hidden-column keys are persisted to Config so the
	// choice survives app restarts. "Show all columns" resets everything.
	// =========================================================================

	// Holds the value/check column pair that must be hidden/shown together.
	private static final class HideableColumn {
		/**
		 * key is the identifier stored in Config and the menu label fallback; check may be null,
		 * which setColumnVisible handles.
		 */
		final String key;
		final TableColumn<MassModel, ?> value;
		final TableColumn<MassModel, ?> check;
		/**
		 * Set by buildColumnVisibilityMenu, so it stays null until the menu is built.
		 */
		CheckMenuItem menuItem;
		HideableColumn(String key, TableColumn<MassModel, ?> value, TableColumn<MassModel, ?> check) {
			this.key = key;
			this.value = value;
			this.check = check;
		}
	}

	/** Builds the column list, the context menu, and restores persisted visibility. */
	private void initColumnVisibility() {
		// Clearing first lets a repeated init3 rebuild the list without duplicates. The associated
		// feature columns are not listed; their visibility is set by
		// applyAssociatedFeatureColumnExposure.
		hideableColumns.clear();
		hideableColumns.add(new HideableColumn("echopattern", echopatternColumn, echopatternColumnCheck));
		hideableColumns.add(new HideableColumn("shape", shapeColumn, shapeColumnCheck));
		hideableColumns.add(new HideableColumn("orientation", orientationColumn, orientationColumnCheck));
		hideableColumns.add(new HideableColumn("margin", marginColumn, marginColumnCheck));
		hideableColumns.add(new HideableColumn("lesionBoundary", lesionBoundaryColumn, lesionBoundaryColumnCheck));
		hideableColumns.add(new HideableColumn("acousticPosterior", acousticPosteriorColumn, acousticPosteriorColumnCheck));
		hideableColumns.add(new HideableColumn("surroundingTissue", surroundingTissueColumn, surroundingTissueColumnCheck));
		hideableColumns.add(new HideableColumn("calcifications", calcificationsColumn, calcificationsColumnCheck));
		hideableColumns.add(new HideableColumn("lymphNodes", lymphNodesColumn, lymphNodesColumnCheck));
		hideableColumns.add(new HideableColumn("vascularity", vascularityColumn, vascularityColumnCheck));
		// Drop pairs whose value column is missing.
		hideableColumns.removeIf(hc -> hc.value == null);

		// Order matters: menu items must exist before stored visibility is applied so their
		// checkmarks follow it, and applying passes persist false so start-up does not rewrite
		// Config.
		buildColumnVisibilityMenu();
		applyHiddenColumnsFromConfig();
		attachColumnVisibilityMenu();
	}

	/** Builds the shared context menu. */
	private void buildColumnVisibilityMenu() {
		columnVisibilityMenu = new ContextMenu();
		for (HideableColumn hc : hideableColumns) {
			String label = hc.value.getText();
			// The header text labels the item, falling back to the key when the header text is
			// null or empty.
			CheckMenuItem mi = new CheckMenuItem(label == null || label.isEmpty() ? hc.key : label);
			// The item's own selection after a click is the requested visibility, and the change
			// is persisted immediately.
			mi.setOnAction(e -> setColumnVisible(hc, mi.isSelected(), true));
			hc.menuItem = mi;
			columnVisibilityMenu.getItems().add(mi);
		}
		columnVisibilityMenu.getItems().add(new SeparatorMenuItem());
		MenuItem showAll = new MenuItem("Show all columns");
		showAll.setOnAction(e -> resetColumnVisibility());
		columnVisibilityMenu.getItems().add(showAll);
	}

	/** Attaches the context menu to every column header in the special table so it appears anywhere over the header row. */
	private void attachColumnVisibilityMenu() {
		// Without an injected table nothing is attached; only top-level columns receive the menu,
		// which JavaFX shows on a right-click of their headers.
		if (specialTable == null) return;
		for (TableColumn<MassModel, ?> col : specialTable.getColumns()) {
			col.setContextMenu(columnVisibilityMenu);
		}
	}

	/** Shows/hides a column plus its paired checkbox column and keeps the menu checkmark in sync. */
	private void setColumnVisible(HideableColumn hc, boolean visible, boolean persist) {
		// The value and check columns always share one visibility, and the menu checkmark is kept
		// in step whether the change came from the menu or from code.
		hc.value.setVisible(visible);
		if (hc.check != null) hc.check.setVisible(visible);
		if (hc.menuItem != null) hc.menuItem.setSelected(visible);
		// persist is true only for menu clicks; start-up and reset write Config themselves or not
		// at all.
		if (persist) persistHiddenColumns();
	}

	/** Reads the stored list of hidden column keys and hides those columns. */
	private void applyHiddenColumnsFromConfig() {
		// Columns whose key is not in the stored set are made visible, so applying also re-shows
		// columns hidden earlier in the session.
		Set<String> hidden = HiddenColumnsCodec.parse(Config.getInstance().getString(CFG_HIDDEN_COLUMNS, ""));
		for (HideableColumn hc : hideableColumns) {
			setColumnVisible(hc, !hidden.contains(hc.key), false);
		}
	}

	/** Writes the currently hidden column keys to Config (async save). */
	private void persistHiddenColumns() {
		// Only the value columns' visibility is consulted, and LinkedHashSet keeps list order:
		// hiding margin and then shape still stores shape before margin, because shape comes first
		// in hideableColumns.
		LinkedHashSet<String> hidden = new LinkedHashSet<>();
		for (HideableColumn hc : hideableColumns) {
			if (!hc.value.isVisible()) hidden.add(hc.key);
		}
		Config.getInstance().setString(CFG_HIDDEN_COLUMNS, HiddenColumnsCodec.serialize(hidden));
		Config.getInstance().SaveAsync();
	}

	/** Restores every column and clears the persisted list. */
	private void resetColumnVisibility() {
		// Each column is restored with persist false, avoiding one save per column; a single
		// stored value and one async save follow.
		for (HideableColumn hc : hideableColumns) {
			setColumnVisible(hc, true, false);
		}
		Config.getInstance().setString(CFG_HIDDEN_COLUMNS, "");
		Config.getInstance().SaveAsync();
	}

	/**
	 * Applies one inline style string to the columns listed; positionColumn, sizeColumn and
	 * modifiableCategoryColumnCheck are not among them.
	 */
	public void setStyle(String style) {
		tableIndexColumn.setStyle(style);
		lineColumnCheck.setStyle(style);
		lineComment.setStyle(style);
		imageNumberColumn.setStyle(style);
		natureColumn.setStyle(style);
		modifiableCategoryColumn.setStyle(style);
		categoryColumn.setStyle(style);
		echopatternColumn.setStyle(style);
		shapeColumn.setStyle(style);
		orientationColumn.setStyle(style);
		marginColumn.setStyle(style);
		lesionBoundaryColumn.setStyle(style);
		acousticPosteriorColumn.setStyle(style);
		surroundingTissueColumn.setStyle(style);
		calcificationsColumn.setStyle(style);
		lymphNodesColumn.setStyle(style);
		vascularityColumn.setStyle(style);
		echopatternColumnCheck.setStyle(style);
		shapeColumnCheck.setStyle(style);
		orientationColumnCheck.setStyle(style);
		marginColumnCheck.setStyle(style);
		lesionBoundaryColumnCheck.setStyle(style);
		acousticPosteriorColumnCheck.setStyle(style);
		surroundingTissueColumnCheck.setStyle(style);
		calcificationsColumnCheck.setStyle(style);
		lymphNodesColumnCheck.setStyle(style);
		vascularityColumnCheck.setStyle(style);
		associatedFeatureColumn.setStyle(style);
		associatedFeatureColumnCheck.setStyle(style);
	}

	// --- Multi-selection aggregate header helpers -----------------------------
	// The aggregate header reports true when ANY row in the table is checked.
	private Map<CheckBox, Function<MassModel, BooleanProperty>> aggregateHeaderMap;
	/**
	 * One listener per header box, kept so the same instance can be removed from row properties
	 * when the headers are wired again.
	 */
	private final Map<CheckBox, ChangeListener<Boolean>> aggregateHeaderListeners = new HashMap<>();

	/**
	 * Lazy-built (checkbox -> row-property getter) map for the multi-selection
	 * aggregate headers.
	 */
	private Map<CheckBox, Function<MassModel, BooleanProperty>> aggregateHeaders() {
		// Built once on first use with ten header boxes in a fixed order; the surrounding tissue
		// and category headers are not included, so they change only through clicks and their
		// setters.
		if (aggregateHeaderMap == null) {
			aggregateHeaderMap = new LinkedHashMap<>();
			aggregateHeaderMap.put(echoPatternColumnsCheckAll, MassBaseModel::getEcho_pattern_B);
			aggregateHeaderMap.put(shapeColumnCheckedAll, MassBaseModel::getShape_B);
			aggregateHeaderMap.put(orientationColumnCheckedAll, MassBaseModel::getOrientation_B);
			aggregateHeaderMap.put(marginColumnCheckedAll, MassBaseModel::getMargin_B);
			aggregateHeaderMap.put(lesionBoundaryColumnCheckedAll, MassBaseModel::getLesion_boundary_B);
			aggregateHeaderMap.put(acousticPosteriorColumnCheckedAll, MassBaseModel::getAcoustic_posterior_B);
			aggregateHeaderMap.put(calcificationsColumnCheckedAll, MassBaseModel::getCalcifications_B);
			aggregateHeaderMap.put(lymphNodesColumnCheckedAll, MassBaseModel::getLymph_nodes_B);
			aggregateHeaderMap.put(vascularityColumnCheckedAll, MassBaseModel::getVascularity_B);
			aggregateHeaderMap.put(associatedFeatureColumnCheckedAll, MassBaseModel::getAssociatedFeature_B);
		}
		return aggregateHeaderMap;
	}

	/** Aggregate-header projection: {@code true} iff any row's {@code b} is true. */
	private void syncAggregateHeader(CheckBox header, Function<MassModel, BooleanProperty> bGetter) {
		// Three rows with shape flags false, true, false give anyOn true and select the header;
		// all false, or an empty table, clear it. setSelected does not fire the header's action,
		// so syncing never writes Config or pushes values to rows.
		boolean anyOn = false;
		for (MassModel m : specialTable.getItems()) {
			if (bGetter.apply(m).get()) { anyOn = true; break; }
		}
		if (header.isSelected() != anyOn) {
			header.setSelected(anyOn);
		}
	}

	/** Wires or re-wires listeners on every row's {@code b} for every aggregate header. */
	private void wireAggregateHeaders() {
		for (Map.Entry<CheckBox, Function<MassModel, BooleanProperty>> e : aggregateHeaders().entrySet()) {
			CheckBox header = e.getKey();
			Function<MassModel, BooleanProperty> bGetter = e.getValue();
			// computeIfAbsent keeps one listener object per header across calls, which
			// removeListener needs in order to find and detach the earlier registration.
			ChangeListener<Boolean> listener = aggregateHeaderListeners.computeIfAbsent(header,
					h -> (obs, ov, nv) -> syncAggregateHeader(h, bGetter));
			for (MassModel m : specialTable.getItems()) {
				BooleanProperty p = bGetter.apply(m);
				// removeListener before add so re-runs do not double-listen.
				p.removeListener(listener);
				p.addListener(listener);
			}
			// An immediate sync makes each header match the current rows before any flag changes.
			syncAggregateHeader(header, bGetter);
		}
	}

	/**
	 * Rebuilds the row-check map and the eleven feature maps from the current table items, then
	 * rewires the aggregate headers to those rows.
	 */
	public void updateChecked() {
		checkedRows.clear();
		echoPatternColumnsCheckedRows.clear();
		shapeColumnCheckedRows.clear();
		orientationColumnCheckedRows.clear();
		marginColumnCheckedRows.clear();
		lesionBoundaryColumnCheckedRows.clear();
		acousticPosteriorColumnCheckedRows.clear();
		surroundingTissueColumnCheckedRows.clear();
		calcificationsColumnCheckedRows.clear();
		lymphNodesColumnCheckedRows.clear();
		vascularityColumnCheckedRows.clear();
		associatedFeatureColumnCheckedRows.clear();
		// The rebuilt maps point at the current rows' own properties; categoryColumnsCheckedRows
		// and lineCheckListeners are not cleared here.
		for (MassModel m : specialTable.getItems()) {
			checkedRows.computeIfAbsent(m, p -> p.getChecked());
			echoPatternColumnsCheckedRows.computeIfAbsent(m, p -> p.getEcho_pattern_B());
			shapeColumnCheckedRows.computeIfAbsent(m, p -> p.getShape_B());
			orientationColumnCheckedRows.computeIfAbsent(m, p -> p.getOrientation_B());
			marginColumnCheckedRows.computeIfAbsent(m, p -> p.getMargin_B());
			lesionBoundaryColumnCheckedRows.computeIfAbsent(m, p -> p.getLesion_boundary_B());
			acousticPosteriorColumnCheckedRows.computeIfAbsent(m, p -> p.getAcoustic_posterior_B());
			surroundingTissueColumnCheckedRows.computeIfAbsent(m, p -> p.getSurrounding_tissue_B());
			calcificationsColumnCheckedRows.computeIfAbsent(m, p -> p.getCalcifications_B());
			lymphNodesColumnCheckedRows.computeIfAbsent(m, p -> p.getLymph_nodes_B());
			vascularityColumnCheckedRows.computeIfAbsent(m, p -> p.getVascularity_B());
			associatedFeatureColumnCheckedRows.computeIfAbsent(m, p -> p.getAssociatedFeature_B());
		}
		// Re-wire aggregate headers for the rebuilt rows; wireAggregateHeaders is
		// idempotent (removeListener-then-add).
		wireAggregateHeaders();
	}

	// Shows the Associated Feature column (and its checkbox column) only when the
	// report style uses the associated feature aggregate.
	public void applyAssociatedFeatureColumnExposure() {
		// Does nothing while the associated feature column is not injected; otherwise the report
		// style decides whether both associated feature columns are shown.
		if (associatedFeatureColumn == null) return;
		boolean show = BaseReportMaker.usesAssociatedFeatureAggregate(
				ReportDataSet.getInstance().getReportStyle());
		associatedFeatureColumn.setVisible(show);
		if (associatedFeatureColumnCheck != null) associatedFeatureColumnCheck.setVisible(show);
	}

	/**
	 * Inner list-cell factory that shows each item's toString and a tooltip from the provider;
	 * empty cells clear both text and tooltip.
	 */
	public class TooltipListCellFactory<T> implements Callback<ListView<T>, ListCell<T>> {
		private final TooltipProvider<T> tooltipProvider;

		public TooltipListCellFactory(TooltipProvider<T> tooltipProvider) {
			this.tooltipProvider = tooltipProvider;
		}

		@Override
		public ListCell<T> call(ListView<T> listView) {
			return new ListCell<T>() {
				@Override
				protected void updateItem(T item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null && !empty) {
						setText(item.toString());
						// A new Tooltip is created on every non-empty update, so its text always
						// follows the current item.
						setTooltip(new Tooltip(tooltipProvider.getTooltipText(item)));
					} else {
						setText(null);
						setTooltip(null);
					}
				}
			};
		}
	}

	/**
	 * A single-method interface, so a lambda can supply the tooltip text for
	 * TooltipListCellFactory.
	 */
	@FunctionalInterface
	public interface TooltipProvider<T> {
		String getTooltipText(T item);
	}

}
