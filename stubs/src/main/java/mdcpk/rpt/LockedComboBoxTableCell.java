// Replacement for the absent mdcpk library: a combo box table cell that can stay pinned while the table scrolls sideways.
package mdcpk.rpt;

import javafx.scene.control.cell.ComboBoxTableCell;

public class LockedComboBoxTableCell<S, T> extends ComboBoxTableCell<S, T>
{
	@SafeVarargs
	public LockedComboBoxTableCell(boolean freeze, T... items)
	{
		super(items);
		if(freeze)
		{
			LockedTableCell.freeze(this);
		}
	}
}
