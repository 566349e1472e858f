// Replacement for the absent mdcpk library: lays out the cells of a CommentTableRow above its extra node.
package mdcpk.rpt;

import javafx.scene.Node;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.skin.TableRowSkin;

public class CommentTableRowSkin<T> extends TableRowSkin<T>
{
	private final Node extra;

	public CommentTableRowSkin(CommentTableRow<T> row)
	{
		super(row);
		extra = row.getSelectedRowContent();
	}

	private double extraHeight(double width)
	{
		if(extra == null || !extra.isManaged() || !extra.isVisible())
		{
			return 0;
		}
		return snapSizeY(extra.prefHeight(width));
	}

	@Override
	protected double computePrefHeight(double width, double top, double right, double bottom, double left)
	{
		return super.computePrefHeight(width, top, right, bottom, left) + extraHeight(width);
	}

	@Override
	protected double computeMinHeight(double width, double top, double right, double bottom, double left)
	{
		return super.computeMinHeight(width, top, right, bottom, left) + extraHeight(width);
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h)
	{
		if(extra != null && !getChildren().contains(extra))
		{
			// The base skin resets its children to the cells; the extra node is put back on top.
			getChildren().add(extra);
		}
		double extraH = extraHeight(w);
		double cellsH = Math.max(0, h - extraH);
		super.layoutChildren(x, y, w, cellsH);
		for(Node n : getChildren())
		{
			if(n instanceof IndexedCell<?> cell && cell.getHeight() > cellsH)
			{
				cell.resize(cell.getWidth(), cellsH);
			}
		}
		if(extraH > 0)
		{
			extra.resizeRelocate(x, y + cellsH, w, extraH);
		}
	}
}
