package mview.plugin.bus;

import mdcpk.rpt.CommentTableRow;
import mdcpk.rpt.CommentTableRowSkin;

/**
 * BUS Sample 뷰어 전용 CommentTableRowSkin 구현.
 */
public class BusCommentTableRowSkin<T> extends CommentTableRowSkin<T> {
	/**
	 * Adds nothing to CommentTableRowSkin; it only gives BUS rows a skin type of their own.
	 */
	public BusCommentTableRowSkin(CommentTableRow<T> row) {
		super(row);
	}
}
