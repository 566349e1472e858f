/*
 * Builds the cells of the image list and refills the report form from stored data. Each cell's
 * item string is an index into BUSData; the cell shows that index plus one, a category shape from
 * the highest malignancy among the item's parent ROIs, its size, position and score labels, and a
 * tooltip joining the non-blank values. Clicking a cell syncs the table and image view to the
 * list's selection, and a primary double click adds a table row. restoreUIFromReportData first
 * fills blank scores from malignancy, then copies the ReportDataSet fields into the given controls
 * and the controller.
 */
package mview.plugin.service;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import mview.plugin.dat.ReportDataSet;
import mdcpk.rpt.ShapeCategory;

import mview.plugin.ctr.SmartReportController;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIManager {

    private static final Logger log = LoggerFactory.getLogger(UIManager.class);

    public Callback<ListView<String>, ListCell<String>> createImageListCellFactory(SmartReportController controller) {
        return listView -> {
            ListCell<String> cell = new ListCell<>() {
                // One tooltip per cell, rewritten on each update; empty cells and cells with no
                // matching item drop it with setTooltip(null).
                final Tooltip tooltip = new Tooltip();

                public void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);
                    if (empty) {
                        setGraphic(new HBox());
                        setTooltip(null);
                    } else {
                        // The item string must parse as an int, otherwise parseInt throws a
                        // NumberFormatException; the value is the zero-based BUSData index.
                        int index = Integer.parseInt(name);

                        BUSDataItem item = BUSData.getInstance().getBUSData(index);
                        if (item == null) {
                            setGraphic(new HBox());
                            setTooltip(null);
                            return;
                        }
                        // getSelectedIndex gives -1 when nothing is selected, which no index
                        // matches.
                        Integer selectedIdx = controller.getImageListView().getSelectionModel().getSelectedIndex();
                        BiRadsImageModel imgModel = item.getBiRadsImage();
                        double malignancy = 0.0;
                        // Takes the largest malignancy over every ROI of the item's parent,
                        // starting from 0.0, so ROIs with 0.2, 0.7 and 0.4 give 0.7, and a parent
                        // with no ROIs gives 0.0.
                        for (int roi = 0; roi < imgModel.getParentItem().getRoiCount(); roi++) {
                            double newMalignancy = imgModel.getParentItem().getBiRadsImage(roi).getMalignant();
                            if (malignancy < newMalignancy) malignancy = newMalignancy;
                        }
                        ShapeCategory shape = new ShapeCategory(malignancy, false);
                        String catStr = shape.getCommonText();
                        shape.setIsSelected(isSelected());
                        shape.textAlignment.set(Pos.CENTER);
                        Label imageIdxLabel = new Label(Integer.toString(index + 1));
                        imageIdxLabel.setTextFill(Color.BLACK);
                        imageIdxLabel.setMaxWidth(30);
                        imageIdxLabel.setPrefWidth(20);

                        Label breastUsSizeLabel = new Label((item != null) ? item.getSizeStr() : "");
                        Label breastUsPositionLabel = new Label((item != null) ? item.getPositionStr() : "");
                        Label breastUsScoreLabel = new Label((item != null) ? item.getScore() : "");

                        VBox vbox = new VBox(breastUsSizeLabel, breastUsPositionLabel, breastUsScoreLabel);

                        HBox hbox = new HBox(imageIdxLabel, shape, vbox);
                        hbox.setSpacing(10);
                        hbox.setAlignment(Pos.CENTER_LEFT);
                        setGraphic(hbox);

                        // Only the selected row's labels and the cell itself get ids; the cell id
                        // is the item string.
                        if (selectedIdx == index) {
                            imageIdxLabel.setId("viewCell");
                            breastUsPositionLabel.setId("viewCell");
                            breastUsSizeLabel.setId("viewCell");
                            breastUsScoreLabel.setId("viewCell");
                            setId(name);
                        }

                        // Until the flag is set, each non-empty cell update scrolls the list to
                        // its last item; the flag is set below once the cell for the last BUSData
                        // index renders, which stops later updates from scrolling.
                        if (!controller.getIsOnlyInitialCellColorSetting()) {
                            controller.getImageListView().scrollTo(controller.getImageListView().getItems().size() - 1);
                        }
                        Color colorText = Color.BLACK;
                        setTextFill(colorText);

                        if (index == BUSData.getInstance().size() - 1) {
                            controller.setIsOnlyInitialCellColorSetting(true);
                        }
                        // The tooltip always starts with the one-based number and adds each part
                        // only when present, so index 2 with a hidden shape and only a size gives
                        // No 3, Size : followed by the OCR size text.
                        StringBuffer sb = new StringBuffer("No " + (index + 1));
                        if (shape.isVisible()) {
                            sb.append(", Cateogry : " + catStr);
                        }
                        if (!item.getSizeOCRStr().isBlank()) {
                            sb.append(", Size : " + item.getSizeOCRStr());
                        }
                        if (!item.getPositionOCRStr().isBlank()) {
                            sb.append(", Position : " + item.getPositionOCRStr());
                        }
                        if (!item.getScore().isBlank()) {
                            sb.append(", Score : " + item.getScore());
                        }
                        tooltip.setText(sb.toString());
                        setTooltip(tooltip);
                    }
                }
            };

            cell.setOnMouseClicked(event -> {
                // The index comes from the list's selection model, not from this cell's item, and
                // the table and image view are updated on every click, whatever the button or
                // count.
                int listIdx = controller.getImageListView().getSelectionModel().getSelectedIndex();
                controller.selectSpecialTable(listIdx);
                controller.changeImageView(listIdx,listIdx + 1);
                // A row is added only on a primary double click outside surgical consent mode and
                // when IsMasslistExist is false for this index.
                if (!event.getButton().equals(MouseButton.PRIMARY) || event.getClickCount() != 2 || controller.getIsSurgicalConsentMode() || controller.IsMasslistExist(listIdx)) {
                    return;
                }
                controller.rowPlusBtnAction();
                // The new row is taken to be the table's last item; it is selected and the table
                // focused.
                controller.getSpecialTable().getSelectionModel().select(controller.getSpecialTable().getItems().size() - 1);
                controller.getSpecialTable().requestFocus();
            });
            return cell;
        };
    }
    public void restoreUIFromReportData(SmartReportController controller, TextField breastRadiusField,
            TextArea rightBreastTextArea, TextArea rightAxillaTextArea,
            TextArea leftBreastTextArea, TextArea leftAxillaTextArea,
            TextArea impressionTextArea, TextArea commentTextArea,
            CheckBox diagnosisChkBtn, CheckBox fxChkShowGradCam,
            CheckBox fxChkShowSegmentation) {

        log.trace("[BUS] UI 동기화 시작 (listImgModel size={})", BUSData.getInstance().size());
        ReportDataSet rd = ReportDataSet.getInstance();
        BUSData bd = BUSData.getInstance();
        for (int n = 0; n < bd.size(); n++) {
            BUSDataItem item = bd.getBUSData(n);
            // Only blank scores are filled, so scores already set are kept; a malignancy of 0.8734
            // becomes M:87.3, and zero or less leaves an empty string. String.format uses the
            // default locale, so the decimal separator may differ.
            if (item.getScore().isBlank()) {
                BiRadsImageModel imgModel = item.getBiRadsImage();
                double malignantScore = imgModel.getMalignant();
                String strScore = "";
                if (malignantScore > 0.0) {
                    strScore = "M:" + String.format("%.1f", malignantScore * 100);
                }
                item.setScore(strScore);
            }
        }
        // The radius is pushed to both the text field and the controller.
        breastRadiusField.setText(Integer.toString(rd.getReportData().getBreastRadius()));
        controller.setBreastRadius(rd.getReportData().getBreastRadius());
        rightBreastTextArea.setText(rd.getReportData().getRightBreastTextArea());
        rightAxillaTextArea.setText(rd.getReportData().getRightAxillaTextArea());
        leftBreastTextArea.setText(rd.getReportData().getLeftBreastTextArea());
        leftAxillaTextArea.setText(rd.getReportData().getLeftAxillaTextArea());
        // impressionTextArea may be null; every other control passed in is used without a check.
        if (impressionTextArea != null) {
                impressionTextArea.setText(rd.getReportData().getImpression());
        }
        commentTextArea.setText(rd.getReportData().getComment());
        controller.selectConclusionDefaultView();
        diagnosisChkBtn.setSelected(rd.getReportData().getDiagnosisChkBtnValue());
        fxChkShowGradCam.setSelected(rd.getReportData().getShowGradcam());
        fxChkShowSegmentation.setSelected(rd.getReportData().getShowSegmentation());
        // Called only after the three checkboxes hold the restored values.
        controller.updateShowAIResultControls();
        controller.radioButtonSet(rd.getReportData().getProposeOfStudy().getValue(), rd.getReportData().getBreastComposition().getValue(), rd.getReportData().getDuctDilatration().getValue());
        // setItems makes the table show and observe the ReportDataSet's list itself.
        controller.getSpecialTable().setItems(rd.getSpecialData());

        log.trace("[BUS] UI 동기화 완료");
    }
    
}
