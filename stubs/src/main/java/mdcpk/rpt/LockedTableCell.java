// Replacement for the absent mdcpk library: a table cell that can stay pinned while the table scrolls sideways.
package mdcpk.rpt;

import javafx.application.Platform;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedTableCell<S, T> extends TableCell<S, T>
{
	private static final Logger log = LoggerFactory.getLogger(LockedTableCell.class);

	public LockedTableCell(boolean freeze)
	{
		if(freeze)
		{
			freeze(this);
		}
	}

	/**
	 * Shifts the cell, its column header (looked up by the column id) and the row's comment line by
	 * the horizontal scroll value, so they stay in place. Runs once the cell is in its table.
	 */
	static void freeze(TableCell<?, ?> cell)
	{
		Platform.runLater(() -> {
			try
			{
				ScrollBar bar = (ScrollBar) cell.getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
				String id = cell.getTableColumn().getId();
				Node header = id == null ? null : cell.getTableView().lookup("#" + id);
				toFront(cell, bar.getValue());
				bar.valueProperty().addListener((obs, oldV, newV) -> {
					if(header != null)
					{
						header.setTranslateX(newV.doubleValue());
						header.toFront();
					}
					toFront(cell, newV.doubleValue());
				});
			}
			catch(Exception e)
			{
				log.debug("Cannot pin cell: {}", e.getMessage());
			}
		});
	}

	private static void toFront(TableCell<?, ?> cell, double x)
	{
		cell.setTranslateX(x);
		cell.toFront();
		TableRow<?> row = cell.getTableRow();
		if(row instanceof CommentTableRow<?> commentRow && commentRow.getSelectedRowContent() != null)
		{
			commentRow.getSelectedRowContent().setTranslateX(x);
			commentRow.getSelectedRowContent().toFront();
		}
	}
}
