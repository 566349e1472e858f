/*
 * Sets up the columns of a TableView whose rows are MassModel objects. init installs the cell
 * factories: locked text cells, combo cells with tooltips, a comment +/- button cell, a size cell
 * with a separator menu, a tissue picker and check-box cells. init2 binds each column to a
 * MassModel value, and init3 adds the edit-commit handlers, the header check boxes and the
 * editable flags. Committed edits are written to ReportDataSet's special data by table row index,
 * and then the SmartReportController is asked to redraw. Maps from row model to BooleanProperty
 * back the check columns and are rebuilt by updateChecked. Every column and the table must be
 * injected through the setters before the init methods or setStyle run.
 */
package mview.plugin.dat;

import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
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
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.etc.Pair;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.rpt.LockedCheckBoxTableCell;
import mdcpk.rpt.LockedComboBoxTableCell;
import mdcpk.rpt.LockedTableCell;
import mdcpk.rpt.TissueWindow;

import mview.plugin.bus.GlobalBUS;
import mview.plugin.ctr.SmartReportController;
import mview.plugin.mod.BreastImagePane;
import mview.plugin.mod.EditingCell;
import mview.plugin.mod.MassModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the injected table and columns, one header check box per check column, and the row-flag
 * maps. It is built with the controller and a freeze flag, and every locked cell and EditingCell
 * it creates receives that flag.
 */
public class TableMaker {

	/**
	 * Header box of the row check column. init3 places it as that column's graphic, and its action
	 * sets or clears the checked flag of the rows.
	 */
	private final CheckBox checkAll = new CheckBox();
	/**
	 * Header boxes of the ten attribute check columns. Each box's selection decides whether its
	 * column may be edited. While a box is clear, its cells reset the row flags to false as they
	 * bind.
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
	
	/**
	 * Read once, when the object is built, so a later change in GlobalBUS does not reach this
	 * instance. While it is set, the comment add button and all ten attribute header boxes are
	 * disabled.
	 */
	private final boolean isSurgicalConsentMode = GlobalBUS.getInstance().getIsSurgicalConsentMode();
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Controller that receives the refresh and redraw calls, and whose two image slots the
	 * image-number commit fills.
	 */
	SmartReportController cont = null;
	/**
	 * Passed unchanged to every LockedTableCell, LockedCheckBoxTableCell, LockedComboBoxTableCell
	 * and EditingCell created here.
	 */
	boolean freeze = false;
	
	/**
	 * Maps each row model to its checked property. It is filled lazily by the row check cells and
	 * by checkAll, and rebuilt by updateChecked. Being a HashMap, its lookups follow MassModel's
	 * equals and hashCode.
	 */
	Map<MassModel, BooleanProperty> checkedRows = new HashMap<>();
	/**
	 * Holds at most one segmentation listener per model, so rebinding a cell to the same row
	 * replaces the listener instead of stacking a second one.
	 */
	private final Map<MassModel, ChangeListener<Boolean>> lineCheckListeners = new HashMap<>();
	/**
	 * One map per attribute check column. Each holds the model's own flag property, stored the
	 * first time a cell, a header action or updateChecked touches that row.
	 */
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
	
	/**
	 * Optional. The category commit handler skips image selection while this is null, and nothing
	 * else here reads it.
	 */
	private ListView<String> ImageListView = null;
	
	/**
	 * The table and all columns below start null and must be injected; init, init2, init3 and
	 * setStyle dereference them without checks.
	 */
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
	
	/**
	 * Plain accessors for the injected controls. A setter only stores the reference, so a column
	 * replaced after init has none of the factories or handlers installed on the old one.
	 */
	public ListView<String> getImageListView() {
		return ImageListView;
	}

	public void setImageListView(ListView<String> imageListView) {
		ImageListView = imageListView;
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

	
	/**
	 * These pairs read and write a header box's selection directly. setSelected does not fire the
	 * box's action, so the config save and the row update in init3 do not run. The column's
	 * editable flag follows only when a check cell next binds.
	 */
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

	/**
	 * Returns true at the first mapped row whose checked property is true. An empty map, or one
	 * with all flags false, gives false. Rows that were never bound by a cell, nor added by
	 * checkAll or updateChecked, are not counted.
	 */
	public boolean IsCheckedRows() {
		for (Map.Entry<MassModel, BooleanProperty> entry : getCheckedRows().entrySet()) {
			if (entry.getValue().get()) {
				return true;
			}
		}
		return false;
	}

	public Map<MassModel, BooleanProperty> getCheckedRows() {
		return checkedRows;
	}

	/**
	 * Replaces the map wholesale. The row check cells, checkAll and updateChecked read the field,
	 * so they use the new map from their next call.
	 */
	public void setCheckedRows(Map<MassModel, BooleanProperty> checkedRows) {
		this.checkedRows = checkedRows;
	}

	/**
	 * These getters hand out the live maps, so a caller that edits one changes what the header
	 * actions and updateChecked act on.
	 */
	public Map<MassModel, BooleanProperty> getEchoPatternColumnsCheckedRows() {
		return echoPatternColumnsCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getShapeColumnCheckedRows() {
		return shapeColumnCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getOrientationColumnCheckedRows() {
		return orientationColumnCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getMarginColumnCheckedRows() {
		return marginColumnCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getLesionBoundaryColumnCheckedRows() {
		return lesionBoundaryColumnCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getAcousticPosteriorColumnCheckedRows() {
		return acousticPosteriorColumnCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getSurroundingTissueColumnCheckedRows() {
		return surroundingTissueColumnCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getCalcificationsColumnCheckedRows() {
		return calcificationsColumnCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getLymphNodesColumnCheckedRows() {
		return lymphNodesColumnCheckedRows;
	}

	public Map<MassModel, BooleanProperty> getVascularityColumnCheckedRows() {
		return vascularityColumnCheckedRows;
	}

	/**
	 * Only stores the two arguments. No control is touched until init runs.
	 */
	public TableMaker(SmartReportController _cont, boolean _freeze) {
		cont = _cont;
		freeze = _freeze;
	}

	/**
	 * Installs cell factories only; the values come from init2. The check-cell callbacks run each
	 * time a cell binds to a row, so their side effects repeat whenever the table scrolls or
	 * refreshes.
	 */
	public void init() {

		// The index column uses a locked plain cell, so it receives the freeze flag like the
		// editable columns.
		tableIndexColumn.setCellFactory(column -> {
			return new LockedTableCell<MassModel, String>(freeze) {};
		});
		
		lineColumnCheck.setCellFactory(column -> {
			// The callback maps a row index to the property the check box binds to. The row is
			// looked up in the table's current items, so the index must be a valid item position.
			return new LockedCheckBoxTableCell<MassModel, Boolean>(rowIndex -> {
				int row = rowIndex;
				MassModel tm = specialTable.getItems().get(row);

				Enums.Category category = tm.getCategory();
				// Removes the listener left by an earlier bind of this model before a new one is
				// added. This keeps a single listener per model however often cells rebind.
				ChangeListener<Boolean> prevListener = lineCheckListeners.remove(tm);
				if(prevListener != null) {
					tm.getChecked().removeListener(prevListener);
				}
				// Rows without a segmentation get no new listener, and any earlier one has already
				// been removed above.
				if(tm.getSegmentation()!= null) {
					// The category is read when the cell binds to this row. The listener writes
					// that captured value into the segmentation, not whatever the row's category
					// is later.
					ChangeListener<Boolean> segListener = (observable, oldValue, newValue) ->{
						tm.getSegmentation().setType(category);
					};
					lineCheckListeners.put(tm, segListener);
					tm.getChecked().addListener(segListener);
				}
				// computeIfAbsent keeps the first property stored for the model, which is the
				// model's own checked property. The check box and checkAll therefore edit the same
				// object.
				return checkedRows.computeIfAbsent(specialTable.getItems().get(row), p -> p.getChecked());
			},freeze);
		});
		
		// Plain EditingCell with no column type, used by the image-number column.
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> cellFactory =  
				new Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>>() {
					@Override
					public TableCell<MassModel, String> call(TableColumn<MassModel, String> arg0) {
						return new EditingCell(freeze);
					}
				};
			
		// The position, AI category and user category columns each get an EditingCell built with
		// their own ColumnType and the freeze flag. Any difference between them lies inside
		// EditingCell.
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> positionCellFactory =  
				new Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>>() {
					@Override
					public TableCell<MassModel, String> call(TableColumn<MassModel, String> arg0) {
						return new EditingCell(EditingCell.ColumnType.Positon, freeze);
					}
				};
				
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> categoryCellFactoryAI =  
				new Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>>() {
					@Override
					public TableCell<MassModel, String> call(TableColumn<MassModel, String> arg0) {
						return new EditingCell(EditingCell.ColumnType.CategoryAI, freeze);
					}
				};
			
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> categoryCellFactory2 =  
				new Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>>() {
					@Override
					public TableCell<MassModel, String> call(TableColumn<MassModel, String> arg0) {
						return new EditingCell(EditingCell.ColumnType.Category, freeze);
					}
				};

		// The size cell edits the user-defined size. Each menu action below replaces the model's
		// size property with a new one and refreshes the table, so the cell reads the new property
		// on redraw.
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> sizeCellFactory =  
			new Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>>() {
				@Override
				public TableCell<MassModel, String> call(TableColumn<MassModel, String> arg0) {
					EditingCell sizeCell = new EditingCell(EditingCell.ColumnType.Size, freeze);
					
					// context menu switching the size separators between "x" and ","
					ContextMenu contextMenu = new ContextMenu();
			        MenuItem convertAll = new MenuItem("x → ," + " (All)");
			        MenuItem convertFirst = new MenuItem("x → ," + " (First only)");
			        MenuItem convertSecond = new MenuItem("x → ," + " (Second only)");		        
			        MenuItem convertReset = new MenuItem("," + " → x " + "(All)");
			        contextMenu.getItems().addAll(convertAll, convertFirst, convertSecond, convertReset);
					
					sizeCell.setOnContextMenuRequested(event -> {
					    // The menu opens only on a cell that shows a row, so the actions below
					    // always find a model at the cell's index.
					    if (!sizeCell.isEmpty()) {
			                contextMenu.show(sizeCell, event.getScreenX(), event.getScreenY());
						}
					});	
					
					// Replaces every x with a comma. For example, 12x8x5 becomes 12,8,5.
					convertAll.setOnAction(e -> {
						MassModel model =  sizeCell.getTableView().getItems().get(sizeCell.getIndex());
						model.setSizeAsMm_UserDefined(new SimpleStringProperty(model.getSizeAsMm_UserDefined().get().replace("x", ",")));
						sizeCell.getTableView().refresh();
				    });
					convertFirst.setOnAction(e -> {
						MassModel model =  sizeCell.getTableView().getItems().get(sizeCell.getIndex());
						// Splits on either separator. For example, 12x8x5 gives [12, 8, 5] and is
						// rewritten as 12,8x5, and 12x8 becomes 12,8. A single number yields one
						// part and is left unchanged.
						String[] parts = model.getSizeAsMm_UserDefined().get().split("[x,]");
		        	    if (parts.length >= 2) {
		        	    	model.setSizeAsMm_UserDefined(new SimpleStringProperty(parts[0] + "," + parts[1] + (parts.length == 3 ? "x" + parts[2] : "")));
		        	    	sizeCell.getTableView().refresh();
		        	    }
				    });
					convertSecond.setOnAction(e -> {
						MassModel model =  sizeCell.getTableView().getItems().get(sizeCell.getIndex());
						// Only three-part sizes change: 12x8x5 or 12,8,5 becomes 12x8,5. Two-part
						// sizes stay as they are.
						String[] parts = model.getSizeAsMm_UserDefined().get().split("[x,]");
		        	    if (parts.length == 3) {
		        	    	model.setSizeAsMm_UserDefined(new SimpleStringProperty(parts[0] + "x" + parts[1] + "," + parts[2]));
		        	    	sizeCell.getTableView().refresh();
		        	    }
				    });
					convertReset.setOnAction(e -> {
						MassModel model =  sizeCell.getTableView().getItems().get(sizeCell.getIndex());
						// Turns every comma back into x. For example, 12,8x5 becomes 12x8x5.
						model.setSizeAsMm_UserDefined(new SimpleStringProperty(model.getSizeAsMm_UserDefined().get().replace(",", "x")));
			        	sizeCell.getTableView().refresh();
				    });
						
					return sizeCell;
				}
			};
			
			
		// The comment column shows one button per row: + while the row's segment comment is empty,
		// and - once it has any text.
		Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>> commentBtnCellFactory =
				new Callback<TableColumn<MassModel, String>, TableCell<MassModel, String>>() {
					@Override
					public TableCell<MassModel, String> call(TableColumn<MassModel, String> column) {
			            TableCell<MassModel, String> cell = new LockedTableCell<MassModel, String>(freeze) {

			            	private final Button addbtn = new Button("+");
			            	private final Button delbtn = new Button("-");
							{
								addbtn.setMaxWidth(11);
								addbtn.setMaxHeight(11);
								// In surgical consent mode the add button is created disabled, so
								// only existing comments can be removed.
								if(isSurgicalConsentMode) addbtn.setDisable(true);
								
								// If the clicked row is not already selected, it is selected and
								// focused first. The view then scrolls back to the first column
								// before the comment changes.
								addbtn.setOnAction((event) -> {
									MassModel tm = this.getTableView().getItems().get(this.getIndex());
									
									if (specialTable.getSelectionModel().getSelectedItem() != tm) {
										specialTable.getSelectionModel().select(tm);
										specialTable.getFocusModel().focus(specialTable.getSelectionModel().getSelectedIndex());
									}
									this.getTableView().scrollToColumnIndex(0);
									
									// An empty comment becomes a single space, so the string is no
									// longer empty and the refreshed row shows the - button. An
									// existing comment is written back unchanged.
									String strCmt = tm.getSegmentComment();
									if(strCmt.isEmpty()) strCmt =" ";
									tm.setSegmentComment(strCmt);
									cont.specialTable_refresh();
									
									log.trace("Add Comment : " + tm.getSegmentComment());
								});
								
								delbtn.setMaxWidth(11);
								delbtn.setMaxHeight(11);
								// Clearing the comment makes it empty again, so the refresh brings
								// back the + button for this row.
								delbtn.setOnAction((event) -> {
									MassModel tm = this.getTableView().getItems().get(this.getIndex());
									
									if (specialTable.getSelectionModel().getSelectedItem() != tm) {
										specialTable.getSelectionModel().select(tm);
										specialTable.getFocusModel().focus(specialTable.getSelectionModel().getSelectedIndex());
									}
									this.getTableView().scrollToColumnIndex(0);
									
									tm.setSegmentComment("");
									cont.specialTable_refresh();				
								});
							}
			            	
			                @Override
			                public void updateItem(String item, boolean empty) {
			                    super.updateItem(item, empty);

			                    // Empty rows show no button. Otherwise the button is chosen on
			                    // every update from the model at this cell's index, so it follows
			                    // comment changes after a refresh.
			                    if (empty) {
			                        setGraphic(null);
			                    } else {
			                    	MassModel tm = this.getTableView().getItems().get(this.getIndex());
			                    	if(tm.getSegmentComment().isEmpty()) {
			                    		this.setGraphic(addbtn);	
			                    	}
			                    	else {
			                    		this.setGraphic(delbtn);	
			                    	}
			                    }
			                }
			            };
			            return cell;
			        }
		};
				
		lineComment.setCellFactory(commentBtnCellFactory);
		imageNumberColumn.setCellFactory(cellFactory);
		
		// The nature column is a locked combo box offering the Nature strings, with the chosen
		// value's description as its tooltip.
		natureColumn.setCellFactory(column -> {
			return new LockedComboBoxTableCell<MassModel, String>(freeze, Enums.Nature.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.Nature nature = Enums.Nature.getType(item);
		                    if (!nature.getDescription().isBlank()) {
		                        tooltip.setText(nature.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		
		positionColumn.setCellFactory(positionCellFactory);
		sizeColumn.setCellFactory(sizeCellFactory);
		
		modifiableCategoryColumn.setCellFactory(categoryCellFactory2);
			categoryColumn.setCellFactory(categoryCellFactoryAI);
		// The attribute columns from here on repeat the nature pattern but use a plain
		// ComboBoxTableCell without the freeze flag. Their editing depends on the column and table
		// editable flags that init3 sets.
		echopatternColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.EchoPattern.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    // Getting the enum from the displayed string can throw for text
		                    // outside the list, and the catch then removes the tooltip instead of
		                    // failing the render.
		                    Enums.EchoPattern echoPattern = Enums.EchoPattern.getType(item);
		                    if (!echoPattern.getDescription().isBlank()) {
		                        tooltip.setText(echoPattern.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		// Same pattern for shape, with the Shape strings as choices and descriptions.
		shapeColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.Shape.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.Shape shape = Enums.Shape.getType(item);
		                    if (!shape.getDescription().isBlank()) {
		                        tooltip.setText(shape.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		// Same pattern for orientation, with the Orientation strings.
		orientationColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.Orientation.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.Orientation orientation = Enums.Orientation.getType(item);
		                    if (!orientation.getDescription().isBlank()) {
		                        tooltip.setText(orientation.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		// Same pattern for margin, with the Margin strings.
		marginColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.Margin.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.Margin margin = Enums.Margin.getType(item);
		                    if (!margin.getDescription().isBlank()) {
		                        tooltip.setText(margin.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		// Same pattern for lesion boundary, with the LesionBoundary strings.
		lesionBoundaryColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.LesionBoundary.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.LesionBoundary lesionBoundary = Enums.LesionBoundary.getType(item);
		                    if (!lesionBoundary.getDescription().isBlank()) {
		                        tooltip.setText(lesionBoundary.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		// Same pattern for acoustic posterior, with the AcousticPosterior strings.
		acousticPosteriorColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.AcousticPosterior.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.AcousticPosterior acousticPosterior = Enums.AcousticPosterior.getType(item);
		                    if (!acousticPosterior.getDescription().isBlank()) {
		                        tooltip.setText(acousticPosterior.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		// The surrounding tissue cell shows text only and has no editor. Its value can name
		// several tissues separated by commas, and they are edited in a separate window.
		surroundingTissueColumn.setCellFactory(column -> {
			TableCell<MassModel,String> cell = new TableCell<MassModel,String>() {
				 private final Tooltip tooltip = new Tooltip();
				 
				@Override
				public void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
			        if (empty || item == null) {
			        	setText(null);
			            setGraphic(null);
			        } else {
			        	setText(item);
			        	try {
			        		log.trace("surroundingTissueColumn item = {}" , item);
	    	                // The value is split on commas and converted to an EnumSet, and the
	    	                // descriptions are joined with a comma and space. An EnumSet iterates
	    	                // in enum declaration order, so the tooltip order can differ from the
	    	                // text order. An empty set gives no tooltip.
	    	                String[] stsetstring = item.split(",");
	    	                EnumSet<Enums.SurroundingTissue> stset = Enums.convertSurroundingTissue(stsetstring);
	    	                StringJoiner sjTooltip = new StringJoiner(", ");
	    	                for(Enums.SurroundingTissue st:stset) {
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
		        	}
				}
			};
			
			// double click opens the surrounding tissue selection window
			cell.setOnMouseClicked(event ->{
                // Only a double click on an editable cell opens the window. The cell's editable
                // state depends on the table and column flags set in init3.
                if (event.getClickCount() == 2 && cell.isEditable()) {
                		
                	FXMLLoader loader = TissueWindow.CreateTissueWindowLoader();						                      	
                    Parent root = null;
					try {
						root = loader.load();
						TissueWindow tiswin = loader.getController();			                        
						
						// The window works on the table's selected index, not on the clicked
						// cell's index, and it reads and later writes that position in
						// ReportDataSet's special data. With no selection the index is -1, the
						// lookup throws, and the catch prints the error.
						int pos = specialTable.getSelectionModel().getSelectedIndex();
						tiswin.setPos(pos);
										
						tiswin.setTissue(ReportDataSet.getInstance().getSpecialData().get(pos).getSurroundingTissueFlags());
										
							
						// A missing icon resource only logs a warning; the window still opens
						// without an icon.
						Stage stage = new Stage();
				        URL url = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
				        if (url != null) {
				            stage.getIcons().add(new Image(url.toExternalForm()));
				        } else {
				            log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
				        }
						// The cell's local point at the minimum of the controller pane's layout
						// bounds is converted to screen coordinates. The window is then placed 50
						// pixels right of and below that point.
						Bounds bounds = cont.getSmartReportPane().getLayoutBounds();
						Point2D coordinates = cell.localToScreen(bounds.getMinX(), bounds.getMinY());						
						int x = (int) coordinates.getX();
				        int y = (int) coordinates.getY();	
				        log.trace("x: " + x + " / y: " + y);
				        stage.setX(x + 50);
				        stage.setY(y + 50);
				        
					    // Initialize the stage style to UNDECORATED
					    stage.initStyle(StageStyle.UNDECORATED);
				        stage.setScene(
				                new Scene(root));						
				        stage.setTitle(I18nUtil.get("bus.dialog.select"));
				        stage.show();
				        // afterInit runs after show, once the scene is attached and visible.
				        tiswin.afterInit();
				        
				        // The choice is written back only when the window reports lost focus, and
				        // only to the position the window was opened with. The table is then
				        // refreshed so the cell text and tooltip are rebuilt.
				        tiswin.lostFocused.addListener((observable, oldval, newval) -> {
							if (newval) {			    					
			    					ReportDataSet.getInstance().getSpecialData().get(tiswin.getPos()).setSurroundingTissueFlags(tiswin.getTissue());
		    						specialTable.refresh();						    					         
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
				}});
			return cell;
		});
		// Same combo-with-tooltip pattern for calcifications, with the Calcification strings.
		calcificationsColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.Calcification.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.Calcification calcification = Enums.Calcification.getType(item);
		                    if (!calcification.getDescription().isBlank()) {
		                        tooltip.setText(calcification.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		// Same pattern for lymph nodes, with the LymphNode strings.
		lymphNodesColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.LymphNode.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.LymphNode lymphNode = Enums.LymphNode.getType(item);
		                    if (!lymphNode.getDescription().isBlank()) {
		                        tooltip.setText(lymphNode.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		// Same pattern for vascularity, with the Vascularity strings.
		vascularityColumn.setCellFactory(column -> {
			return new ComboBoxTableCell<MassModel, String>(Enums.Vascularity.getStrings()) {
		        private final Tooltip tooltip = new Tooltip();

		        @Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (!empty && item != null) {
		                setText(item);
		                try {
		                    Enums.Vascularity vascularity = Enums.Vascularity.getType(item);
		                    if (!vascularity.getDescription().isBlank()) {
		                        tooltip.setText(vascularity.getDescription());
		                        setTooltip(tooltip);
		                    } else {
		                        setTooltip(null);
		                    }
		                } catch (Exception e) {
		                    setTooltip(null);
		                }
		            } else {
		                setText(null);
		                setTooltip(null);
		            }
		        }
			};		    
		});
		
		
		// each check column is editable only while its header check box is selected
		echopatternColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			// Runs each time a cell binds a row. The row is an index into the table's current
			// items, and the column is made editable or not from the header box on every bind.
			MassModel tm = specialTable.getItems().get(row);
			tm.getEcho_pattern_B().addListener((observable, oldValue, newValue) -> tm.setEcho_pattern_B(new SimpleBooleanProperty(newValue)));	
			
			boolean chk = echoPatternColumnsCheckAll.isSelected();
			echopatternColumnCheck.setEditable(chk);
			// While the header box is clear, the row's flag is forced false at each bind. Rows
			// coming into view are reset even when the header action has not reached them.
			if(!chk) tm.getEcho_pattern_B().set(false);
			
			// Returns the property cached for this model. On first use the map stores the model's
			// own echo pattern flag, and later binds get that same object back.
			return echoPatternColumnsCheckedRows.computeIfAbsent(tm, p -> tm.getEcho_pattern_B());
		}));
		
		
		// Same steps as the echo pattern column, using the shape header box, flag and map.
		shapeColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getShape_B().addListener((observable, oldValue, newValue) -> tm.setShape_B(new SimpleBooleanProperty(newValue)));	
			
			boolean chk = shapeColumnCheckedAll.isSelected();
			shapeColumnCheck.setEditable(chk);
			if(!chk) tm.getShape_B().set(false);
			
			return shapeColumnCheckedRows.computeIfAbsent(tm, p -> tm.getShape_B());
		}));
		
		// Same steps for orientation, with its own header box and map.
		orientationColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getOrientation_B().addListener((observable, oldValue, newValue) -> tm.setOrientation_B(new SimpleBooleanProperty(newValue)));	
			boolean chk = orientationColumnCheckedAll.isSelected();
			orientationColumnCheck.setEditable(chk);
			if(!chk) tm.getOrientation_B().set(false);
			return orientationColumnCheckedRows.computeIfAbsent(tm, p -> tm.getOrientation_B());
		}));
		// Same steps for margin, with its own header box and map.
		marginColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getMargin_B().addListener((observable, oldValue, newValue) -> tm.setMargin_B(new SimpleBooleanProperty(newValue)));

			boolean chk = marginColumnCheckedAll.isSelected();
			marginColumnCheck.setEditable(chk);
			if(!chk) tm.getMargin_B().set(false);
			return marginColumnCheckedRows.computeIfAbsent(tm, p -> tm.getMargin_B());
		}));
		// Same steps for lesion boundary, with its own header box and map.
		lesionBoundaryColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getLesion_boundary_B().addListener((observable, oldValue, newValue) -> tm.setLesion_boundary_B(new SimpleBooleanProperty(newValue)));		
			
			boolean chk = lesionBoundaryColumnCheckedAll.isSelected();
			lesionBoundaryColumnCheck.setEditable(chk);
			if(!chk) tm.getLesion_boundary_B().set(false);
			return lesionBoundaryColumnCheckedRows.computeIfAbsent(tm, p -> tm.getLesion_boundary_B());
		}));
		// Same steps for acoustic posterior, with its own header box and map.
		acousticPosteriorColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getAcoustic_posterior_B().addListener((observable, oldValue, newValue) -> tm.setAcoustic_posterior_B(new SimpleBooleanProperty(newValue)));			
		
			boolean chk = acousticPosteriorColumnCheckedAll.isSelected();
			acousticPosteriorColumnCheck.setEditable(chk);
			if(!chk) tm.getAcoustic_posterior_B().set(false);
			return acousticPosteriorColumnCheckedRows.computeIfAbsent(tm, p -> tm.getAcoustic_posterior_B());
		}));
		surroundingTissueColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getSurrounding_tissue_B().addListener((observable, oldValue, newValue) -> tm.setSurrounding_tissue_B(new SimpleBooleanProperty(newValue)));
			
			boolean chk = surroundingTissueColumnCheckedAll.isSelected();
			// Here the flag is reset before the editable flag is set, unlike the other columns.
			// The end state after the bind is the same.
			if(!chk) tm.getSurrounding_tissue_B().set(false);
			surroundingTissueColumnCheck.setEditable(chk);
			return surroundingTissueColumnCheckedRows.computeIfAbsent(tm, p -> tm.getSurrounding_tissue_B());
		}));
		// Same steps for calcifications, with its own header box and map.
		calcificationsColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getCalcifications_B().addListener((observable, oldValue, newValue) -> tm.setCalcifications_B(new SimpleBooleanProperty(newValue)));
			
			boolean chk = calcificationsColumnCheckedAll.isSelected();
			calcificationsColumnCheck.setEditable(chk);
			if(!chk) tm.getCalcifications_B().set(false);
			return calcificationsColumnCheckedRows.computeIfAbsent(tm, p -> tm.getCalcifications_B());
		}));
		// Same steps for lymph nodes, with its own header box and map.
		lymphNodesColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getLymph_nodes_B().addListener((observable, oldValue, newValue) -> tm.setLymph_nodes_B(new SimpleBooleanProperty(newValue)));
			
			boolean chk = lymphNodesColumnCheckedAll.isSelected();
			lymphNodesColumnCheck.setEditable(chk);
			if(!chk) tm.getLymph_nodes_B().set(false);
			return lymphNodesColumnCheckedRows.computeIfAbsent(tm, p -> tm.getLymph_nodes_B());
		}));
		// Same steps for vascularity, with its own header box and map.
		vascularityColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(row -> {
			MassModel tm = specialTable.getItems().get(row);
			tm.getVascularity_B().addListener((observable, oldValue, newValue) -> tm.setVascularity_B(new SimpleBooleanProperty(newValue)));
			
			boolean chk = vascularityColumnCheckedAll.isSelected();
			vascularityColumnCheck.setEditable(chk);
			if(!chk) tm.getVascularity_B().set(false);
			return vascularityColumnCheckedRows.computeIfAbsent(tm, p -> tm.getVascularity_B());
		}));

		// A key press only logs the key code, the horizontal scroll bar's value and the table
		// width. Nothing in the table or the models changes.
		specialTable.setOnKeyPressed((KeyEvent event) -> {
            log.trace("Event chk: " + String.valueOf(event.getCode()));
            
            for ( Node n : specialTable.lookupAll(".scroll-bar") )
            {
                if ( (Object) n instanceof ScrollBar )
                {
                	ScrollBar bar = (ScrollBar) (Object) n;
                    if ( bar.getOrientation().equals(Orientation.HORIZONTAL) )
                    {
                        log.trace("bar.getValue(): " + bar.getValue() + " / width: " + specialTable.getWidth());
                    }                            
                }
            }
        });
	}
	
	public void init2() {
		// The row number is the model's 1-based position in the current items, found by indexOf,
		// so it follows sorting and removals. Models that are equal under equals all show the
		// number of the first match.
		tableIndexColumn.setCellValueFactory(cellData -> {
			String num = Integer.toString(specialTable.getItems().indexOf(cellData.getValue()) + 1);
			return new SimpleStringProperty(num);
		});
		// Image numbers and size bind to the model's own properties. The other text columns wrap a
		// new snapshot string, so they show a model change only after the table refreshes and
		// calls the factory again.
		imageNumberColumn.setCellValueFactory(cellData -> cellData.getValue().getImage_number_list_P());
		natureColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getNature().toString()));
		
		// The stored position is passed through OCRParsingUtil.Position and its key part is shown,
		// so the display is the parsed form of the stored text.
		positionColumn.setCellValueFactory(cellData -> new SimpleStringProperty(OCRParsingUtil.Position(cellData.getValue().getPosition().get()).getK()));
		sizeColumn.setCellValueFactory(cellData -> cellData.getValue().getSizeAsMm_UserDefined());
		modifiableCategoryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getModifiableCategory().toString()));
		categoryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getMalignancy().toString()));
		
		echopatternColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getEchoPattern().toString()));
		shapeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getShape().toString()));
		orientationColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrientation().toString()));
		marginColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getMargin().toString()));
		lesionBoundaryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getLesionBoundary().toString()));
		acousticPosteriorColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAcousticPosterior().toString()));
		// Shows the model's tissue string, which the tissue cell splits on commas to build its
		// tooltip.
		surroundingTissueColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSurroundingTissueString()));
		calcificationsColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCalcifications().toString()));
		lymphNodesColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getLymphNodes().toString()));
		vascularityColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getVascularity().toString()));
		
		// The check columns bind to each model's flag properties, the same objects the per-column
		// maps hold.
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
	}
	

	/**
	 * Adds the header boxes, the edit-commit handlers and the editable flags. Most handlers look
	 * rows up in ReportDataSet's special data by table row, so they expect the table to show that
	 * list in the same order.
	 */
	public void init3() {
		
		// The index value is the row position itself, so sorting by it would not reorder anything.
		tableIndexColumn.setSortable(false);
		
		checkAll.setOnAction(e -> {
			if (checkAll.isSelected()) {
				// Selecting adds missing map entries and sets every item's checked flag. Clearing
				// resets only rows already in the map, which updateChecked fills for all items.
				specialTable.getItems().forEach(p -> checkedRows.computeIfAbsent(p, check -> check.getChecked()).set(true));
			} else {
				checkedRows.values().stream().forEach(checked -> checked.set(false));
			}
		});
		lineColumnCheck.setGraphic(checkAll);
		
		imageNumberColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MassModel, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<MassModel, String> t) {
				// The new text is a comma list of 1-based image numbers, and spaces are removed
				// before splitting.
				if (t != null && t.getTablePosition() != null) {
					try {
						ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();
						String newValue = t.getNewValue();
						// The row's list is cleared before parsing. A non-numeric entry stops the
						// loop with only the earlier numbers kept, and the catch below logs the
						// error.
						data.get(t.getTablePosition().getRow()).getImage_number_list().clear();
						String[] newValueList = (newValue.replace(" ", "")).split(",");
						cont.fxDisplayImg[0].setImage(null);
						cont.fxDisplayImg[1].setImage(null);
						for (int i = 0; i < newValueList.length; i++) {
							int value = Integer.parseInt(newValueList[i]);
							data.get(t.getTablePosition().getRow()).addImage_number_list(value);
						}
						String[] strIdxList = (newValue.replace(" ", "")).split(",");
						double maxAreaByPixelSpacing = 0;
						// With two or more numbers the first two images are displayed; for
						// example, 3,5 loads images 2 and 4. With one number the next image fills
						// the second slot, or null if the number is the last image; for example, 7
						// of 7 images gives 6 and null.
						if (strIdxList.length > 1) {
							int idx1 = Integer.parseInt(strIdxList[0]) - 1;
							int idx2 = Integer.parseInt(strIdxList[1]) - 1;
							cont.itemDisplay[0] = BUSData.getInstance().getBUSData(idx1);
							cont.itemDisplay[1] = BUSData.getInstance().getBUSData(idx2);
						} else if (strIdxList.length == 1) {
							int idx1 = Integer.parseInt(strIdxList[0]) - 1;
							cont.itemDisplay[0] = BUSData.getInstance().getBUSData(idx1);
							if (idx1 < BUSData.getInstance().size() - 1) {
								cont.itemDisplay[1] = BUSData.getInstance().getBUSData((idx1 + 1));
							} else {
								cont.itemDisplay[1] = null;
							}
						}
						//findMaxRect
						cont.fxDisplayImg[0].setImage(null);
						cont.fxDisplayImg[1].setImage(null);
						for (int i = 0; i < strIdxList.length; i++) {
							int idxList = Integer.parseInt(strIdxList[i]) - 1;
							BiRadsImageModel imgModel = BUSData.getInstance().getBiRadsImage(idxList);
							List<BiRadsDataModel> listDataModel = imgModel.getBiRadsData();
							double maxSize = 0;
							for (int j = 0; j < listDataModel.size(); j++) {
								// The image is scanned item by item. An item counts only when its
								// area exceeds 1 and its distance is positive, and then its
								// pixel-spacing area must beat the largest seen so far across all
								// listed images.
								if ((maxSize)  < listDataModel.get(j).getSegmentation().getAreaByPixelSpacing()) {
									maxSize = listDataModel.get(j).getSegmentation().getAreaByPixelSpacing();
								}
								BiRadsDataModel dataModel = listDataModel.get(j);
								if ((dataModel.getSegmentation().getArea() > 1) && (dataModel.getSegmentation().getDistance() > 0.0) ) {
									double temp = dataModel.getSegmentation().getAreaByPixelSpacing();
									if (temp > maxAreaByPixelSpacing) {
										maxAreaByPixelSpacing = temp;
										// Each new best item is copied into the row and the table
										// redraws. The row ends up with the largest qualifying
										// segmentation copied last.
										data.get(t.getTablePosition().getRow()).CopySegmentations(dataModel);
										t.getTableView().refresh();// 画面更新
									}
								}
								else {
									// Each item that fails the area and distance test adds a fresh
									// AI segmentation with a new id to the row.
									Segmentation newSeg = new Segmentation();
									newSeg.setId(ReportDataSet.getInstance().make_new_segment_id());
									data.get(t.getTablePosition().getRow()).AddSegmentation(Enums.SegType.AI, newSeg);								
									
								}
							}
						}
						
						// The viewer and breast pane are redrawn once, after all listed images
						// have been processed.
						cont.setViewerImage();
						cont.refreshBreastPane();
					} catch (Exception ex) {
						log.trace("image no : " + ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
		});

		// Attribute commits convert the chosen string with the enum's getType and store the result
		// on the row's model.
		natureColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setNature(Enums.Nature.getType(newValue));		
		});
		positionColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			// Parsing yields a position text and a category. A category other than C0 replaces
			// both the position and the editable category. With C0, only the position text can
			// change and the category is kept.
			Pair<String, Enums.Category> resPos = OCRParsingUtil.Position(newValue);
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			if (resPos.getV() != Enums.Category.C0) {
				m.setPosition(new SimpleStringProperty((String) resPos.getK()));
				m.setModifiableCategory((Enums.Category) resPos.getV());
			} else if (newValue != resPos.getK()) {
				m.setPosition(new SimpleStringProperty((String) resPos.getK()));
			}
			// The breast pane and the table are redrawn, since the shown position is the parsed
			// form and the category may have changed.
			cont.refreshBreastPane();
			t.getTableView().refresh();
		});
		sizeColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MassModel, String>>() {
			
			@Override
			public void handle(TableColumn.CellEditEvent<MassModel, String> t) {
				ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();
				// A commit without an event or a table position only refreshes the table through
				// the controller.
				if (t == null || t.getTablePosition() == null) {
					cont.specialTable_refresh();
				}
				else{
					int row = t.getTablePosition().getRow();
					String newValue = t.getNewValue();
					
					String imageNumber = data.get(row).getImage_number_list_S();
					imageNumber = imageNumber.replace(" ", "");
					// For example, the image numbers 2, 4 become [2, 4]. The outer loop walks
					// every loaded image but acts only on indexes 1 and 3, so numbers past the
					// image count never match and non-numeric entries fail isNumeric.
					String[] imageNumberList = imageNumber.split(",");
					for (int i = 0; i < BUSData.getInstance().size(); i++) {
								
						for (int k = 0; k < imageNumberList.length; k++) {
							if (BreastImagePane.isNumeric(imageNumberList[k]) && i == Integer.parseInt(imageNumberList[k]) - 1) {
								BiRadsImageModel imgModel = null;
								try {
									imgModel = BUSData.getInstance().getBiRadsImage(i);
								} catch (Exception e) {
									log.trace("size : " + e.getMessage());
									e.printStackTrace();
									// If an image cannot be loaded, the error is logged and the
									// next image number is tried.
									continue;
								}
								List<BiRadsDataModel> listDataModel = imgModel.getBiRadsData();
								// The new size is stored on the row for each matched image, before
								// that image's segmentations are checked against it.
								data.get(row).setSizeAsMm_UserDefined(new SimpleStringProperty(newValue));
								double maxSize = 0;
								for (int j = 0; j < listDataModel.size(); j++) {
									// Segmentations are tried in order. Each one larger than the
									// best accepted so far is copied and tested by
									// real_segmentation against the new size. An accepted copy is
									// added to the row as AI and becomes the new bar, and maxSize
									// restarts at 0 for each image.
									if (listDataModel.get(j).getSegmentation() != null && maxSize < listDataModel.get(j).getSegmentation().getAreaByPixelSpacing()) {
										
										Segmentation seg = new Segmentation(listDataModel.get(j).getSegmentation());
										String size = data.get(row).getSizeAsMm_UserDefined().get();
										if (BreastImagePane.real_segmentation(seg,size)) {
											
											maxSize = listDataModel.get(j).getSegmentation().getAreaByPixelSpacing();
											data.get(row).AddSegmentation(Enums.SegType.AI, seg);
											
										}
									}
								}
							}
						}
					}
					
					cont.refreshBreastPane();
				}
			}
		});
		modifiableCategoryColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MassModel, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<MassModel, String> t) {
				// A commit without an event or a table position only refreshes the table through
				// the controller.
				if (t == null || t.getTablePosition() == null) {
					cont.specialTable_refresh();
				}
				else {
					ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();
					// Both values start as C0. An unparsable old value stays C0, and an unparsable
					// new value falls back to the old one, so a bad entry leaves the category as
					// it was.
					Enums.Category oldCategory = Enums.Category.C0, newCategory = Enums.Category.C0;
					try {
						oldCategory = Enums.Category.getType(t.getOldValue());
					} catch (Exception e) {
						log.trace("category : " + e.getMessage());
						e.printStackTrace();
					}
					try {
						newCategory = Enums.Category.getType(t.getNewValue());
					} catch (Exception e) {
						log.trace("category : " + e.getMessage());
						e.printStackTrace();
						newCategory = oldCategory;
					}
					data.get(t.getTablePosition().getRow()).setModifiableCategory(newCategory);
					t.getTableView().refresh();
					// The image list then follows the row. For 3,5 it scrolls to index 2 and, for
					// each number, selects that image and then the first again, so the last call
					// always selects the first listed image. A non-numeric entry stops the loop.
					int index = t.getTablePosition().getRow();
					String imageListIdx = data.get(index).getImage_number_list_S();
					String[] imageIdxStrList = (imageListIdx.replace(" ", "")).split(",");
					for (int i = 0; i < imageIdxStrList.length; i++) {
						int imageIdx = 0;
						int selectIdx = 0;
						try {
							imageIdx = Integer.parseInt(imageIdxStrList[i]);
							selectIdx = Integer.parseInt(imageIdxStrList[0]);
						} catch (Exception ex) {
							log.trace("image no : " + ex.getMessage());
							ex.printStackTrace();
							break;
						}
						if (ImageListView != null) {
							ImageListView.scrollTo(selectIdx - 1);
							ImageListView.getSelectionModel().select(imageIdx - 1);
							ImageListView.getSelectionModel().select(selectIdx - 1);
						}
					}
					cont.refreshBreastPane();
				}
			}
		});
		
		echopatternColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setEchoPattern(Enums.EchoPattern.getType(newValue));
		});
		
		// These attribute commits store only the parsed enum and do not refresh the table. The
		// combo cell already shows the chosen string.
		shapeColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setShape(Enums.Shape.getType(newValue));
		});
		
		orientationColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setOrientation(Enums.Orientation.getType(newValue));
		});
		marginColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setMargin(Enums.Margin.getType(newValue));
		});
		lesionBoundaryColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setLesionBoundary(Enums.LesionBoundary.getType(newValue));
		});
		acousticPosteriorColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setAcousticPosterior(Enums.AcousticPosterior.getType(newValue));
		});
		
		calcificationsColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setCalcifications(Enums.Calcification.getType(newValue));
		});
		lymphNodesColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setLymphNodes(Enums.LymphNode.getType(newValue));
		});
		vascularityColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			MassModel m = ReportDataSet.getInstance().getSpecialData().get(t.getTablePosition().getRow());
			m.setVascularity(Enums.Vascularity.getType(newValue));
		});
		

		
		// header check boxes: persist the choice and apply it to every row of the column
		echoPatternColumnsCheckAll.setOnAction(e -> {
			// Config.Save runs on every toggle. The row loop adds a map entry for any item not yet
			// bound, so even rows never shown are set.
			boolean chk = echoPatternColumnsCheckAll.isSelected();
			log.trace("echoPatternColumnsCheckAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/echopatterncolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> echoPatternColumnsCheckedRows.computeIfAbsent(p, check -> p.getEcho_pattern_B()).set(chk));
			
			echopatternColumnCheck.setEditable(chk);
			
		});
		// The box becomes the column header, so a click on it fires the action above.
		echopatternColumnCheck.setGraphic(echoPatternColumnsCheckAll);
		
		// Same handling for shape, with its own config key.
		shapeColumnCheckedAll.setOnAction(e -> {
			boolean chk = shapeColumnCheckedAll.isSelected();
			log.trace("shapeColumnCheckedAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/shapecolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> shapeColumnCheckedRows.computeIfAbsent(p, check -> p.getShape_B()).set(chk));
			
			shapeColumnCheck.setEditable(chk);
			
		});
		shapeColumnCheck.setGraphic(shapeColumnCheckedAll);
		
		// Same handling for orientation, with its own config key.
		orientationColumnCheckedAll.setOnAction(e -> {
			boolean chk = orientationColumnCheckedAll.isSelected();
			log.trace("orientationColumnCheckedAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/orientationcolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> orientationColumnCheckedRows.computeIfAbsent(p, check -> p.getOrientation_B()).set(chk));
						
			orientationColumnCheck.setEditable(chk);
			
		});
		orientationColumnCheck.setGraphic(orientationColumnCheckedAll);

		// Same handling for margin, with its own config key.
		marginColumnCheckedAll.setOnAction(e -> {
			boolean chk = marginColumnCheckedAll.isSelected();
			log.trace("marginColumnCheckedAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/margincolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> marginColumnCheckedRows.computeIfAbsent(p, check -> p.getMargin_B()).set(chk));
			
			marginColumnCheck.setEditable(chk);
			
		});
		marginColumnCheck.setGraphic(marginColumnCheckedAll);
		
		// Same handling for lesion boundary, with its own config key.
		lesionBoundaryColumnCheckedAll.setOnAction(e -> {
			boolean chk = lesionBoundaryColumnCheckedAll.isSelected();
			log.trace("lesionBoundaryColumnCheckedAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/lesionboundarycolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> lesionBoundaryColumnCheckedRows.computeIfAbsent(p, check -> p.getLesion_boundary_B()).set(chk));

			lesionBoundaryColumnCheck.setEditable(chk);
			
		});
		lesionBoundaryColumnCheck.setGraphic(lesionBoundaryColumnCheckedAll);
		
		// Same handling for acoustic posterior, with its own config key.
		acousticPosteriorColumnCheckedAll.setOnAction(e -> {
			boolean chk = acousticPosteriorColumnCheckedAll.isSelected();
			log.trace("acousticPosteriorColumnCheckedAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/acousticposteriorcolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> acousticPosteriorColumnCheckedRows.computeIfAbsent(p, check -> p.getAcoustic_posterior_B()).set(chk));
			
			acousticPosteriorColumnCheck.setEditable(chk);
			
		});
		acousticPosteriorColumnCheck.setGraphic(acousticPosteriorColumnCheckedAll);

		// Same handling for surrounding tissue, with its own config key.
		surroundingTissueColumnCheckedAll.setOnAction(e -> {
			boolean chk = surroundingTissueColumnCheckedAll.isSelected();
			log.trace("surroundingTissueColumnCheckedAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/surroundingtissuecolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> surroundingTissueColumnCheckedRows.computeIfAbsent(p, check -> p.getSurrounding_tissue_B()).set(chk));
			
			surroundingTissueColumnCheck.setEditable(chk);
			
		});
		surroundingTissueColumnCheck.setGraphic(surroundingTissueColumnCheckedAll);
		
		// Same handling for calcifications, with its own config key.
		calcificationsColumnCheckedAll.setOnAction(e -> {
			boolean chk = calcificationsColumnCheckedAll.isSelected();
			log.trace("calcificationsColumnCheckedAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/calcificationscolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> calcificationsColumnCheckedRows.computeIfAbsent(p, check -> p.getCalcifications_B()).set(chk));

			calcificationsColumnCheck.setEditable(chk);
			
		});
		calcificationsColumnCheck.setGraphic(calcificationsColumnCheckedAll);
		
		// Same handling for lymph nodes, with its own config key.
		lymphNodesColumnCheckedAll.setOnAction(e -> {
			boolean chk = lymphNodesColumnCheckedAll.isSelected();
			log.trace("lymphNodesColumnCheckedAll : set to {}", chk);
						
			Config.getInstance().setBoolean("bus/reportdata/lymphNodescolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> lymphNodesColumnCheckedRows.computeIfAbsent(p, check -> p.getLymph_nodes_B()).set(chk));
			
			lymphNodesColumnCheck.setEditable(chk);
			
		});
		lymphNodesColumnCheck.setGraphic(lymphNodesColumnCheckedAll);
		
		// Same handling for vascularity, with its own config key.
		vascularityColumnCheckedAll.setOnAction(e -> {
			boolean chk = vascularityColumnCheckedAll.isSelected();
			log.trace("vascularityColumnCheckedAll : set to {}", chk);
			
			Config.getInstance().setBoolean("bus/reportdata/vascularitycolumnscheckall", chk);
			Config.getInstance().Save(null);
			
			specialTable.getItems().forEach(p -> vascularityColumnCheckedRows.computeIfAbsent(p, check -> p.getVascularity_B()).set(chk));

			vascularityColumnCheck.setEditable(chk);
			
		});
		vascularityColumnCheck.setGraphic(vascularityColumnCheckedAll);
		
			// The row check, attribute and tissue columns and the table are made editable. Editing
			// also depends on the check cells' callbacks for the check columns and on the freeze
			// flag passed to the locked cells.
			lineColumnCheck.setEditable(true);
			{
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
				}
				specialTable.setEditable(true);
				
				if(isSurgicalConsentMode) {//user mode => 弄っちゃだめなとこがある
					// With all ten header boxes disabled, their selection can then change only
					// through the setters above, which do not run the header actions.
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
				}
				
				if(Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.DISABLE_AI)) {
					// hide the AI category column
					categoryColumn.setMinWidth(0);
					// Setting all three width limits to 0 keeps the column in the table and in
					// setStyle, but it takes no space.
					categoryColumn.setPrefWidth(0);
					categoryColumn.setMaxWidth(0);
				}	
	}

	/**
	 * Applies one inline style to every column except position and size, which keep whatever style
	 * they already have.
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
	}
	
	/**
	 * Call this after the table's items are replaced. Clearing drops models no longer shown, and
	 * mapping every current model lets checkAll and the header boxes reach all rows, not only the
	 * bound ones.
	 */
	public void updateChecked() {
		// rebuild the per-row check maps from the current table items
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
			}
	}
	

	/**
	 * Supplies the tooltip text for one list item.
	 */
	@FunctionalInterface
	public interface TooltipProvider<T> {
		String getTooltipText(T item); 
	}
	
	/**
	 * A ListView cell factory that shows each item's toString with a tooltip from the provider. It
	 * is a non-static inner class, so creating one needs a TableMaker instance.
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
	                // A new Tooltip is created on every update of a non-empty cell. Null or empty
	                // cells clear both the text and the tooltip.
	                if (item != null && !empty) {
	                	setText(item.toString());
	                    setTooltip(new Tooltip(tooltipProvider.getTooltipText(item)));
	                } else {
	                	setText(null);
	                    setTooltip(null);
	                }
	            }
	        };
	    }
	}
}
