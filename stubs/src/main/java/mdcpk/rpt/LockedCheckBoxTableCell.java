// Replacement for the absent mdcpk library: a check box table cell that can stay pinned while the table scrolls sideways.
package mdcpk.rpt;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

public class LockedCheckBoxTableCell<S, T> extends CheckBoxTableCell<S, T>
{
	public LockedCheckBoxTableCell(Callback<Integer, ObservableValue<Boolean>> selectedProperty, boolean freeze)
	{
		super(selectedProperty);
		if(freeze)
		{
			LockedTableCell.freeze(this);
		}
	}
}
