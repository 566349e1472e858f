/*
 * Prepares view data for the report screen from the image data and the study. It fills a list of
 * string image keys, picks the selected and following image items, formats patient and study label
 * texts, and turns an image index or a mass's comma-separated image numbers into a pair of 0-based
 * indices. The methods hold no state beyond the logger and can be called in any order. A slot that
 * has no image is returned as null in item arrays and as -1 in index arrays.
 */
package mview.plugin.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.MultipleSelectionModel;

import mview.plugin.dat.ReportDataSet;
import mdcpk.mod.StudyModel;
import mdcpk.rpt.BaseReportData;
import mdcpk.rpt.ReportStyle;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportLayoutManager {

    private static final Logger log = LoggerFactory.getLogger(ReportLayoutManager.class);

    /**
     * Adds "0" through "size-1" when they are missing and returns the same list it was given. Keys
     * already in the list stay, including ones beyond the current size.
     */
    public List<String> prepareImageListData(List<String> currentListData, BUSData busData) {
        for (int i = 0; i < busData.size(); i++) {
            String strKeyName = Integer.toString(i);
            if ( !currentListData.contains( strKeyName ))
                currentListData.add( strKeyName );
        }
        return currentListData;
    }

    public BUSDataItem[] prepareDisplayItems(MultipleSelectionModel<String> imgSelectionModel,
                                             BUSData busData) {
        BUSDataItem[] displayItems = new BUSDataItem[2];

        int selectedIndex = 0;
        // With no selection model or an empty selection, the first image is used.
        if (imgSelectionModel != null && !imgSelectionModel.isEmpty()) {
            selectedIndex = imgSelectionModel.getSelectedIndex();
        }

        try {
            // getSelectedIndex can be -1, which leaves the first slot null while the second slot
            // shows image 0.
            if (0 <= selectedIndex && selectedIndex < busData.size()) {
                displayItems[0] = busData.getBUSData(selectedIndex);
            } else {
                displayItems[0] = null;
            }

            int nextIndex = selectedIndex + 1;
            if (0 <= nextIndex && nextIndex < busData.size()) {
                displayItems[1] = busData.getBUSData(nextIndex);
            } else {
                displayItems[1] = null;
            }

        } catch (Exception e) {
            log.error("표시 아이템 가져오기 실패: {}", e.getMessage(), e);
            displayItems[0] = null;
            displayItems[1] = null;
        }

        return displayItems;
    }

    public Map<String, String> prepareLabelData(StudyModel study, ReportDataSet reportDataSet) {
        // A null study yields an empty map, so callers receive no labels at all.
        if (study == null) {
            log.warn("prepareLabelData: study is null");
            return new HashMap<>();
        }

        Map<String, String> labelData = new HashMap<>();

        String patientName = study.getReportPatientName(
                Optional.ofNullable(reportDataSet.getReportStyle())
                        .map(ReportStyle::isPatientNameKoreanOnly)
                        .orElse(false));
        String patientId = study.getPatientId();
        String strStudyDataFormat = BaseReportData.studyDataFormat(study.getStudyDate());
        String reportDate = reportDataSet.getReportData().getReportDate();
        String physicianName = study.getRefPhysicianNameDisplay();

        labelData.put("patient", "Patient: " + patientName + " (" + patientId + ")");
        labelData.put("modality", "Modality: " + study.getModality());
        labelData.put("body_part", "Body Part: " + study.getBodypart());
        labelData.put("study_date", "Study Date: " + strStudyDataFormat);
        labelData.put("report_date", "Report Date: " + reportDate);
        labelData.put("physician", "Physician: " + physicianName);

        return labelData;
    }

    public int[] prepareImageIndices(int originalIndex, BUSData busData) {
        int[] indices = new int[2];
        indices[0] = -1;
        indices[1] = -1;

        // An out-of-range index leaves the first slot at -1. The next index is only checked
        // against the upper bound, so an index of -1 gives [-1, 0]. With 3 images, index 2 gives
        // [2, -1].
        if (originalIndex >= 0 && originalIndex < busData.size()) {
            indices[0] = originalIndex;
        }

        int nextIndex = originalIndex + 1;
        if (nextIndex < busData.size()) {
            indices[1] = nextIndex;
        }

        return indices;
    }

    public int[] prepareImageIndicesFromMass(String imageNumberList, BUSData busData) {
        int[] indices = new int[2];
        indices[0] = -1;
        indices[1] = -1;

        if (imageNumberList == null || imageNumberList.isBlank()) {
            return indices;
        }

        try {
            // Image numbers are 1-based, indices 0-based
            String[] imageNumbers = imageNumberList.trim().replace(" ", "").split(",");

            if (imageNumbers.length > 0) {
                int firstImageNumber = Integer.parseInt(imageNumbers[0]);
                indices[0] = firstImageNumber - 1;
            }

            if (imageNumbers.length > 1) {
                int secondImageNumber = Integer.parseInt(imageNumbers[1]);
                indices[1] = secondImageNumber - 1;
            } else {
                // With a single number, the next image is filled in only if it exists. For
                // example, "3" with 5 images gives [2, 3], and "0" gives [-1, -1].
                if (indices[0] >= 0 && indices[0] + 1 < busData.size()) {
                    indices[1] = indices[0] + 1;
                }
            }

        } catch (NumberFormatException e) {
            log.error("이미지 번호 파싱 실패: {}", imageNumberList, e);
        }

        return indices;
    }
}
