package mview.plugin.bus;

import javafx.scene.Node;
import javafx.scene.control.Skin;

import mdcpk.rpt.CommentTableRow;

/**
 * BUS Sample 뷰어 전용 CommentTableRow 구현.
 * - createDefaultSkin에서 커스텀 BusCommentTableRowSkin을 반환
 */
public class BusCommentTableRow<T> extends CommentTableRow<T> {
	/**
	 * Passes the node shown when this row is selected to CommentTableRow.
	 */
	public BusCommentTableRow(Node selectedRowContent) {
		super(selectedRowContent);
	}

	public BusCommentTableRow() {
	}

	/**
	 * BUS Sample 뷰어 전용 커스텀 CommentTableRowSkin 반환.
	 */
	@Override
	protected Skin<?> createDefaultSkin() {
		// Every row built from this class is drawn by the BUS skin.
		return new BusCommentTableRowSkin<>(this);
	}
}
