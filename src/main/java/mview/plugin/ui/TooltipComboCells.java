package mview.plugin.ui;

import java.util.function.Function;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;

import mview.plugin.mod.MassModel;
import mdcpk.rpt.LockedComboBoxTableCell;

/**
 * 콤보박스 셀의 description 툴팁 표시 로직을 공유하기 위한 내부 유틸리티.
 */
final class TooltipComboCells {

    private TooltipComboCells() {
    }

    /**
     * 콤보박스 셀의 값을 표시하고 description 툴팁을 설정한다.
     *
     * @param cell       대상 셀
     * @param tooltip    재사용 tooltip 인스턴스
     * @param item       셀 값 (id)
     * @param empty      빈 셀 여부
     * @param descLookup id -> description 변환 함수
     */
    static void applyDescriptionTooltip(
            TableCell<MassModel, String> cell,
            Tooltip tooltip,
            String item,
            boolean empty,
            Function<String, String> descLookup) {
        // The tooltip is cleared for empty or null items so a reused cell doesn't keep a stale
        // description.
        if (empty || item == null) {
            cell.setText(null);
            cell.setTooltip(null);
            return;
        }
        cell.setText(item);
        try {
            String desc = descLookup.apply(item);
            if (desc != null && !desc.isBlank()) {
                tooltip.setText(desc);
                cell.setTooltip(tooltip);
            } else {
                cell.setTooltip(null);
            }
        } catch (Exception ex) {
            cell.setTooltip(null);
        }
    }

    /** Non-locked description 콤보박스 셀. */
    static final class Plain extends ComboBoxTableCell<MassModel, String> {
        /**
         * One tooltip per cell is reused across updates, and only its text changes.
         */
        private final Tooltip tooltip = new Tooltip();
        private final transient Function<String, String> descLookup;

        Plain(Function<String, String> descLookup, String... items) {
            super(items);
            this.descLookup = descLookup;
        }

        @Override
        public void updateItem(String item, boolean empty) {
            // The parent update runs first; the helper then sets this cell's text and tooltip.
            super.updateItem(item, empty);
            applyDescriptionTooltip(this, tooltip, item, empty, descLookup);
        }
    }

    /** Locked description 콤보박스 셀. */
    static final class Locked extends LockedComboBoxTableCell<MassModel, String> {
        private final Tooltip tooltip = new Tooltip();
        private final transient Function<String, String> descLookup;

        Locked(boolean freeze, Function<String, String> descLookup, String... items) {
            super(freeze, items);
            this.descLookup = descLookup;
        }

        @Override
        public void updateItem(String item, boolean empty) {
            // The parent update runs first, so its handling of the item happens before the text
            // and tooltip are set.
            super.updateItem(item, empty);
            applyDescriptionTooltip(this, tooltip, item, empty, descLookup);
        }
    }
}
