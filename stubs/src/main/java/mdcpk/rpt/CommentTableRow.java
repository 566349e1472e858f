// Replacement for the absent mdcpk library: a table row that shows an extra node (a comment line) below its cells.
package mdcpk.rpt;

import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TableRow;

public class CommentTableRow<T> extends TableRow<T>
{
	private final Node selectedRowContent;

	public CommentTableRow()
	{
		this(null);
	}

	/** The node is laid out under the cells whenever it is visible and managed. */
	public CommentTableRow(Node selectedRowContent)
	{
		this.selectedRowContent = selectedRowContent;
	}

	public Node getSelectedRowContent()
	{
		return selectedRowContent;
	}

	@Override
	protected Skin<?> createDefaultSkin()
	{
		return new CommentTableRowSkin<>(this);
	}
}
