/*
 * Renders and edits the string cells of a MassModel table, formatting the shown value by the
 * cell's column type and giving values the OCR parsing helpers cannot read a red border. Editing
 * swaps the label for a TextField built on each startEdit, and Enter, focus loss and a non-blank
 * cancel all commit the typed text. A frozen cell follows the table's horizontal scrollbar by
 * translating itself, its column header and a comment row's selected content by the scroll offset,
 * so the column stays in place while the rest scrolls.
 */
package mview.plugin.mod;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

import mdcpk.cmn.Enums;
import mdcpk.etc.Pair;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.rpt.CommentTableRow;
import mdcpk.rpt.ShapeCategory;
import mdcpk.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditingCell extends TableCell<MassModel, String> {

	protected Logger log = LoggerFactory.getLogger(getClass());
	
	private TextField textField;
	/**
	 * Chooses the formatting branch in updateItem and the validation branch in alertCheckText;
	 * None falls through to plain text with a blank check.
	 */
	private ColumnType columnType = ColumnType.None;
	/**
	 * Kept in a field because the scrollbar holds only a WeakChangeListener wrapper; without this
	 * strong reference the listener could be garbage collected and the frozen cell would stop
	 * following the scroll.
	 */
	private ChangeListener<Number> scrollListener;

	EditingCell() {
		
	}
	
	public EditingCell(ColumnType type) {
		this();
		setColumnType(type);
	}

	public EditingCell(ColumnType type, ObservableList<MassModel> data) {
		this();
		setColumnType(type);
	}
	
	/**
	 * Does not chain to the other constructors, so the column type stays None.
	 */
	public EditingCell(boolean freeze) {
		if ( freeze ) {
			freezeCell();
		}
	}
	
	public EditingCell(ColumnType type, boolean freeze) {
		this(type);
		if ( freeze ) {
			freezeCell();
		}
	}
	
	public EditingCell(ColumnType type, ObservableList<MassModel> data, boolean freeze) {
		this(type, data);
		if ( freeze ) {
			freezeCell();
		}
	}
		
	@Override
	public void startEdit() {
		// Empty rows have no item to edit; the text field is rebuilt on each call so it picks up
		// the current item and cell width.
		if (!isEmpty() ) {
            super.startEdit();
            createTextField();
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }
	}
	
	@Override
	public void cancelEdit() {
		// A non-blank value is committed instead of discarded
		if ( !textField.getText().isBlank() ) {
			updateSelected(true);
			commitEdit(textField.getText());
		} else {
			// Blank input reverts to the stored item through getString and removes the text field.
			super.cancelEdit();
			String text = getString();
			setText(text);
			setGraphic(null);
		}
	}
	
	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Clearing the style drops a red or transparent border left from an earlier item when the
		// cell is reused for an empty row.
		if ( empty ) {
			setText(item);
			setGraphic(null);
			setStyle("");
		} else {
			if ( isEditing() ) {
				if ( textField != null ) {
					textField.setText(getString());;
				}
				setText(null);
				setGraphic(textField);
			} else {
				String text = getString();
				if ( columnType == ColumnType.Positon ) {
					// Only the first element of the parsed pair is shown.
					Pair<String, Enums.Category> result = OCRParsingUtil.Position(text);
					setText(result.getK());
					setGraphic(null);
				} else if ( columnType == ColumnType.Category ) {
					// If the text maps to no category, the exception is logged and the cell falls
					// back to the OCR category text, which gets a red border below when blank.
					try {
						Enums.Category cat = Enums.Category.getType(text);
						ShapeCategory shape = new ShapeCategory(cat);
						shape.setIsSelected(isSelected());
						shape.textAlignment.set(Pos.CENTER);
						setGraphic(shape);
						setText(null);
					} catch (Exception e) {
						log.warn("update category : " + e.getMessage());
						e.printStackTrace();
						setText(OCRParsingUtil.Category(text));
						setGraphic(null);
					}
				} else if ( columnType == ColumnType.CategoryAI ) {
					// CategoryAI text is read as a malignancy number and drawn as a shape.
					double malignancy = NumberUtil.safeCastDouble(text);
					ShapeCategory shape = new ShapeCategory(malignancy, true);
					shape.textAlignment.set(Pos.CENTER);
					setGraphic(shape);
				} else if ( columnType == ColumnType.Size ) { 
					setText(OCRParsingUtil.Size(text, false));
					setGraphic(null);
				} else {
					setText(text);
					setGraphic(null);
				}
				
				// Runs after every non-editing render, so the border always matches the item now
				// shown.
				alertCheckText();
			}
		}
	}

	private void createTextField() {
		String text = getString();
		textField = new TextField(text);
		// The minimum width is the cell width less one graphic gap per side, e.g. a 120 px cell
		// with a 4 px gap gives 112 px.
		textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
		textField.setOnAction((e) -> {
			commitEdit(textField.getText());
        });			
		
		// Losing focus commits, so clicking elsewhere keeps the typed value.
		textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if ( !newValue ) {
				commitEdit(textField.getText());
			}
		});
		textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if ( event.getCode() == KeyCode.ENTER ) {
					int rowIndex = EditingCell.this.getTableRow().getIndex();
					int rowCount = getTableView().getItems().size();
					// Enter moves selection to the next row, scrolls it into view and returns
					// focus to the table, except on the last row; with 5 rows, Enter on index 4
					// does none of this.
					if ( rowIndex < (rowCount - 1) ) {
						getTableView().getSelectionModel().selectBelowCell();
						getTableView().scrollTo(rowIndex+1);
						getTableView().requestFocus();
					}
				}
			}
		});
	}
	
	private void alertCheckText() {
		// Cells whose value cannot be parsed get a red border
		if ( columnType == ColumnType.Positon ) {
			String positionText = getString();
			// A position is flagged when either its distance or its direction parse returns -1.
			if ( OCRParsingUtil.PositionDistance(positionText) == -1 || OCRParsingUtil.PositionDir(positionText) == -1 ) {
				setStyle("-fx-border-color: red; -fx-alignment: TOP-CENTER;");
			} else {
				setStyle("-fx-border-color: transparent; -fx-alignment: TOP-CENTER;");
			}
		} else if ( columnType == ColumnType.Size ) {
			String sizeText = getString();
			sizeText = OCRParsingUtil.Size(sizeText, false);
			if ( sizeText.isBlank() ) {
				setStyle("-fx-border-color: red; -fx-alignment: TOP-CENTER;");
			} else {
				setStyle("-fx-border-color: transparent; -fx-alignment: TOP-CENTER;");
			}
		} else if ( columnType == ColumnType.Category ) {
			String categoryText = getString();
			categoryText = OCRParsingUtil.Category(categoryText);
			if ( categoryText.isBlank() ) {
				setStyle("-fx-border-color: red; -fx-alignment: TOP-CENTER;");
			} else {
				setStyle("-fx-border-color: transparent; -fx-alignment: TOP-CENTER;");
			}
		} else {
			String text = getString();
			if ( text.isBlank() ) {
				setStyle("-fx-border-color: red; -fx-alignment: TOP-CENTER;");
			} else {
				setStyle("-fx-border-color: transparent; -fx-alignment: TOP-CENTER;");
			}
		}
	}

	/**
	 * Maps a null item to an empty string so the parsing and blank checks never receive null.
	 */
	private String getString() {
		return getItem() == null ? "" : getItem();
	}

	private void setColumnType(ColumnType type) {
		columnType = type;
	}

	private void freezeCell() {
		// Deferred so the lookups run once the cell is attached to its table; any failure, such as
		// a missing scrollbar or header, is logged and the cell stays unfrozen.
		Platform.runLater(() -> {
			try {
				// Locate the horizontal scrollbar
				ScrollBar sb = (ScrollBar) getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
				// Locate the header
				Region header = (Region) getTableView().lookup("#" + getTableColumn().getId());
				
				// Move the cell to the front initially
				double pre_value = sb.getValue();
				// Applies the current offset at once so a cell created while the table is already
				// scrolled starts in the right place.
				CelltoFront(pre_value);
				
				scrollListener = (observable, oldValue, newValue) -> {
					double value = newValue.doubleValue();
					// The header is shifted by the same offset so it stays aligned with the frozen
					// cells.
					header.setTranslateX(value);
					header.toFront();
					
					CelltoFront(value);
				};
				sb.valueProperty().addListener(new WeakChangeListener<>(scrollListener));
			} catch (Exception e) {
				log.warn("freeze cell : " + e.getMessage());
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Translating by the scroll value cancels the horizontal scroll for this cell, and toFront
	 * keeps it drawn above the cells sliding beneath it.
	 */
	private void CelltoFront(double value) {
		// Move the target cell to the top
		setTranslateX(value);
		toFront();
		
		TableRow<?> row = getTableRow();
		if ( row instanceof CommentTableRow ) {
			Node node = ((CommentTableRow)getTableRow()).getSelectedRowContent();
			if ( node != null ) {
				node.setTranslateX(value);
				node.toFront();
			}
		}
	}
	
	public enum ColumnType { None, Positon, Category, CategoryAI, Size }
}
