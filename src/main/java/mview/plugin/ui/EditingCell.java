/*
 * A JavaFX table cell for MassModel rows that displays a string value, formatted or drawn
 * according to its column type. It edits through a text field, or through an editable combo box
 * for the Category type. startEdit builds the editor, and updateItem keeps either the editor or
 * the formatted display in step with the item. The display path ends in alertCheckText, which
 * outlines the cell in red when the value fails its type's check. When freeze is requested, a
 * scroll listener is attached after construction that shifts the cell and its column header so
 * they stay pinned while the table scrolls sideways.
 */
package mview.plugin.ui;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Region;

import mview.plugin.mod.MassModel;
import mdcpk.cmn.Enums;
import mdcpk.etc.Pair;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.rpt.CommentTableRow;
import mdcpk.rpt.ShapeCategory;
import mdcpk.util.core.NumberUtil;

import mview.plugin.service.AiDataReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EditingCell 기반의 셀 클래스 <br>
 * 셀 데이터 값을 편집하는 기능을 제공 <br>
 * 편집 모드는 셀의 값을 수정하기 위해 사용되는 UI를 제공 <br>
 *
 */
public class EditingCell extends TableCell<MassModel, String> {

	/** Logger 변수 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/** 텍스트 필드 */
	private TextField textField;
	
	/** 콤보 박스 */
	private ComboBox<String> comboBox;
	
	/** category 콤보 박스 옵션 값 */
	private static final String[] CATEGORY_EDIT_OPTIONS = {"3", "4A", "4B", "4C", "5", "6"};
	
	/** 컬럼 타입 */
	private ColumnType columnType =  ColumnType.None;
	/**
	 * Kept in a field because the scroll bar only receives a WeakChangeListener wrapping it; this
	 * strong reference is what keeps the listener from being garbage collected while the cell
	 * lives.
	 */
	private ChangeListener<Number> scrollListener;

	/**
	 * EditingCell 기본 생성자 
	 */
	EditingCell() {

	}
	
	/**
	 * EditingCell 생성자  
	 * @param type 컬럼타입
	 */
	public EditingCell(ColumnType type) {
		this();
		setColumnType(type);
	}
	
	/**
	 * EditingCell 생성자 
	 * @param type 컬럼타입
	 * @param data 데이터 리스트
	 */
	public EditingCell(ColumnType type, ObservableList<MassModel> data) {
		this();
		setColumnType(type);
	}

	/**
	 * EditingCell 생성자 
	 * @param freeze 고정 여부
	 */
	public EditingCell(boolean freeze) {
		// No column type is set here, so columnType stays None: the cell edits with a text field
		// and flags only blank values.
		if (freeze) {
			freezeCell();
		}
	}	
	
	/**
	 * EditingCell 생성자 
	 * @param type 컬럼타입
	 * @param freeze 고정 여부
	 */
	public EditingCell(ColumnType type, boolean freeze) {
		this(type);
		if (freeze) {
			freezeCell();
		}
	}
	
	/**
	 * EditingCell 생성자 
	 * @param type 컬럼타입
	 * @param data 데이터 리스트
	 * @param freeze 고정 여부
	 */
	public EditingCell(ColumnType type, ObservableList<MassModel> data, boolean freeze) {
		this(type, data);
		if (freeze) {
			freezeCell();
		}
	}
	
	/**
	 * cell 편집 처리 
	 */
	@Override
	public void startEdit() {
		if (!isEmpty()) {
			super.startEdit();
			// Focus and select-all are deferred with runLater so they run after the combo box has
			// been installed as the cell's graphic.
			if (columnType == ColumnType.Category) {
				createComboBox();
				setText(null);
				setGraphic(comboBox);
				Platform.runLater(() -> {
					comboBox.getEditor().requestFocus();
					comboBox.getEditor().selectAll();
				});
			} else {
				createTextField();
				setText(null);
				setGraphic(textField);
				textField.selectAll();
				textField.requestFocus();
			}
		}
	}

	/**
	 * cell 편집 취소 처리 
	 */
	@Override
	public void cancelEdit() {
		// Blank editor text abandons the edit and restores the formatted display; non-blank text
		// is committed rather than discarded, so typing "4A" and then having the edit cancelled
		// still stores "4A".
		String editingText = currentEditingText();
		if (!editingText.isBlank()) {
			updateSelected(true);
			commitEdit(editingText);
		} else {
			super.cancelEdit();
			String text = getString();
			setText(text);
			setGraphic(null);
		}
	}

	/**
	 * 현재 편집 중인 텍스트 반환
	 * @return 편집값 (category는 ComboBox 편집값, 그 외는 TextField값)
	 */
	private String currentEditingText() {
		if (columnType == ColumnType.Category) {
			// Returns "" when no editor has been created yet, which sends cancelEdit down its
			// plain cancel path.
			return comboBox != null ? comboBox.getEditor().getText() : "";
		}
		return textField != null ? textField.getText() : "";
	}

	/**
	 * cell값을 업데이트 
	 */
	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so the empty branch clears the border style that alertCheckText may
		// have left from a previous item.
		if (empty) {
            setText(item);
            setGraphic(null);
            setStyle("");
		} else if (isEditing()) {
			if (columnType == ColumnType.Category) {
				if (comboBox != null) {
					comboBox.getEditor().setText(getString());
				}
				setText(null);
				setGraphic(comboBox);
			} else {
				if (textField != null) {
					textField.setText(getString());
				}
				setText(null);	
				setGraphic(textField);
			}	
		} else {
			String text = getString();
			if (columnType == ColumnType.Positon) {
				// Only the first part of the parsed pair is shown; the category half is not used
				// here.
				Pair<String, Enums.Category> result = OCRParsingUtil.Position(text);
				setText(result.getFirst());
				setGraphic(null);
			} else if (columnType == ColumnType.Category) {
				// If the text cannot be turned into a category shape, the cell falls back to the
				// parsed category text.
				try {
					Enums.Category cat = Enums.Category.getType(text);
					ShapeCategory shape = new ShapeCategory(cat);
					shape.setIsSelected(isSelected());
					shape.textAlignment.set(Pos.CENTER);
					setGraphic(shape);
					setText(null);
				} catch (Exception e) {
					log.debug("[UI] category ShapeCategory 변환 실패: {}", e.getMessage());
					setText(OCRParsingUtil.Category(text));
					setGraphic(null);
				}
			} else if (columnType == ColumnType.CategoryAI) {
				// The text is read as a number through NumberUtil and drawn as a shape built from
				// that value.
				double malignancy = NumberUtil.safeCastDouble(text);
				ShapeCategory shape = new ShapeCategory(malignancy, true);
				shape.textAlignment.set(Pos.CENTER);
				setGraphic(shape);
			} else if (columnType == ColumnType.Size) {
				setText(OCRParsingUtil.Size(text, false));
				setGraphic(null);
			} else {
				setText(text);
				setGraphic(null);
			}
			// Validation runs only on the display path, so the border does not change while an
			// editor is showing.
			alertCheckText();
		}
	}

	/**
	 * 텍스트 필드 생성 
	 */
	private void createTextField() {
		String text = getString();
		textField = new TextField(text);
		// The editor's minimum width leaves one graphic gap on each side; for example, a 120px
		// cell with a 4px gap gives 112px.
		textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
		textField.setOnAction(event -> commitEdit(textField.getText()));
		// Losing focus commits the typed text, so clicking elsewhere saves the edit.
		textField.focusedProperty().addListener((ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) -> {
			if (!arg2) {
				commitEdit(textField.getText());
		 	}
	    });
		
		// Enter also fires onAction, which commits; this handler then moves selection to the row
		// below and scrolls to it, except on the last row. With 10 rows, editing row index 9
		// leaves the selection where it is.
		textField.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				int rowIndex = getTableRow().getIndex();
				int rowCount = getTableView().getItems().size();
				if (rowIndex < rowCount-1) { // will already commit
				 	getTableView().getSelectionModel().selectBelowCell();
				 	getTableView().scrollTo(rowIndex+1);
				 	getTableView().requestFocus();
				}
			}
		});
	}
	
	/**
	 * 콤보 박스 생성 
	 */
	private void createComboBox() {
		String text = getString();
		comboBox = new ComboBox<>(FXCollections.observableArrayList(CATEGORY_EDIT_OPTIONS));
		comboBox.setEditable(true);
		comboBox.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
		comboBox.getEditor().setText(text);
		// Choosing an entry commits the selected value, or the editor's text when no value is
		// selected.
		comboBox.setOnAction(event -> {
			if (isEditing()) {
				String value = comboBox.getValue();
				commitEdit(value != null ? value : comboBox.getEditor().getText());
			}
		});
		comboBox.getEditor().focusedProperty().addListener((ObservableValue<? extends Boolean> arg0, Boolean oldValue,
				Boolean newValue) -> {
			// A focus change commits only while the popup is closed, so clicking into the open
			// dropdown list does not commit early.
			if (!newValue && isEditing() && !comboBox.isShowing()) {
				commitEdit(comboBox.getEditor().getText());
			}
		});
	}

	/**
	 * 값 체크 
	 */
	private void alertCheckText() {
		// Every branch keeps the same alignment and changes only the border colour. It is red when
		// the position check reports invalid, when the parsed size or category is blank, or, for
		// other types, when the raw text is blank.
		if (columnType == ColumnType.Positon) { 
			String positionText = getString();
			boolean invalid = AiDataReceiver.isPositionInvalid(positionText);
			if (invalid) {
				setStyle("-fx-border-color: red; -fx-alignment: TOP-CENTER;");
			} else {
				setStyle("-fx-border-color: transparent; -fx-alignment: TOP-CENTER;");
			}
		} else if (columnType == ColumnType.Size) {
			String sizeText = getString();
			sizeText = OCRParsingUtil.Size(sizeText, false);
			if (sizeText.isBlank()) {
				setStyle("-fx-border-color: red; -fx-alignment: TOP-CENTER;");
			} else {
				setStyle("-fx-border-color: transparent; -fx-alignment: TOP-CENTER;");
			}
		} else if (columnType == ColumnType.Category) {
			String categoryText = getString();
			categoryText = OCRParsingUtil.Category(categoryText);
			if (categoryText.isBlank()) {
				setStyle("-fx-border-color: red; -fx-alignment: TOP-CENTER;");
			} else {
				setStyle("-fx-border-color: transparent; -fx-alignment: TOP-CENTER;");
			}
		} else {
			String text = getString();
			if (text.isBlank()) {
				setStyle("-fx-border-color: red; -fx-alignment: TOP-CENTER;");
			} else {
				setStyle("-fx-border-color: transparent; -fx-alignment: TOP-CENTER;");
			}
		}
	}

	/**
	 * cell값 반환 
	 * @return 셀값 string
	 */
	private String getString() {
		// A null item is treated as "", so callers can call isBlank and parse without null checks.
		return getItem() == null ? "" : getItem();
	}
	
	/**
	 * 컬럼 타입 설정
	 * @param type 컬럼 타입
	 */
	private void setColumnType(ColumnType type) {
		this.columnType = type;
	}
	
	/**
	 * 셀 고정 처리 
	 */
	private void freezeCell() {
		// Deferred because getTableView and getTableColumn return nothing until the cell has been
		// attached to a table, which has not happened while the constructor runs.
		Platform.runLater(() -> {
			try {
				// The header is found by the CSS id "#" plus the column id. If the scroll bar is
				// not found, the failure is caught and logged, and the cell stays unpinned.
				ScrollBar scrollBar = (ScrollBar) getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
				Region headerNode = (Region) getTableView().lookup("#"+getTableColumn().getId());
				
				double scrollValue = scrollBar.getValue();
				// Applies the current offset at once, so a cell created while the table is already
				// scrolled starts in its pinned place.
				CelltoFront(scrollValue);
				
                scrollListener = (observable, oldValue, newValue) -> {
                    double value = newValue.doubleValue();
                    headerNode.setTranslateX(value);
                    headerNode.toFront();
                    CelltoFront(value);
                };
                scrollBar.valueProperty().addListener(new WeakChangeListener<>(scrollListener));
			} catch (Exception e) {
				log.warn("[UI] 셀 고정 실패: {}", e.getMessage(), e);
			}
		});
	}
	
	/**
	 * 셀을 Front로 이동 : scroll시 고정 셀 뒤로 이동하지 않게 조정
	 * @param translateX
	 */
	private void CelltoFront(double translateX) {
		// Translating by the scroll value cancels the horizontal scroll for this cell. For
		// example, a value of 250 moves it 250px right, back to where it sat on screen before
		// scrolling. toFront keeps it drawn above the cells scrolling beneath it.
		setTranslateX(translateX);
		toFront();
		TableRow<?> row = getTableRow();
		if (row instanceof CommentTableRow) {
			// For a CommentTableRow, that row's selected-row content node is shifted by the same
			// amount so it stays aligned with the pinned cell.
			Node node = ((CommentTableRow) getTableRow()).getSelectedRowContent();
			if (node != null) {
		        node.setTranslateX(translateX);
		        node.toFront();
			}
		}
	}
	
	/**
	 * 컬럼 타입
	 *
	 */
	public enum ColumnType {
	    None, Positon, Category, CategoryAI, Size
	}
}
