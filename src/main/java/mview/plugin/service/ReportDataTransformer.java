/*
 * Rebuilds the report's mass list from the image data singleton, turning each B-mode image into at
 * most one MassModel. For each image it picks a representative BI-RADS data entry by segmentation
 * area and reads its size, position, score and lesion descriptors. Nature and shape defaults from
 * the active report style are applied to those values. The mass then receives the other entries'
 * segmentations and the configured column check defaults before it is added to the special data.
 * After the loop, the special data is sorted and the default data is refilled with copies of it.
 * Both lists live on the ReportDataSet singleton and are replaced on every call.
 */
package mview.plugin.service;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;

import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.BreastImagePane;
import mview.plugin.mod.MassModel;
import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.dcm.NonBmodeDetector;
import mdcpk.fx.MyFxAlert;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.rpt.ReportStyle;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDataTransformer {

    private static final Logger log = LoggerFactory.getLogger(ReportDataTransformer.class);

    /**
     * Prefers the largest segmentation for which real_segmentation accepts the entry's user size.
     * For areas [50 rejected, 30 accepted, 40 accepted] it returns 2. If none is accepted, it
     * returns the largest segmentation overall (0 for that example). It returns 0 when no entry
     * has a segmentation or the list is empty.
     */
    static int selectRepresentativeIndex(List<BiRadsDataModel> listDataModel) {
        int maxIndex = 0;
        double maxSize = 0;
        for (int j = 0; j < listDataModel.size(); j++) {
            Segmentation seg = listDataModel.get(j).getSegmentation();
            // The strict comparison with maxSize starting at 0 means an accepted segmentation of
            // area 0 never wins and leaves the fallback to decide.
            if (seg != null && maxSize < seg.getAreaByPixelSpacing()) {
                String size = listDataModel.get(j).getSizeAsMm_UserDefined();
                if (BreastImagePane.real_segmentation(seg, size)) {
                    maxSize = seg.getAreaByPixelSpacing();
                    maxIndex = j;
                }
            }
        }
        // No segmentation matched the user size: fall back to the largest segmentation
        if (maxSize == 0.0) {
            double fallbackArea = -1.0;
            for (int j = 0; j < listDataModel.size(); j++) {
                Segmentation seg = listDataModel.get(j).getSegmentation();
                // The strict greater-than keeps the earlier index when areas tie.
                if (seg != null && seg.getAreaByPixelSpacing() > fallbackArea) {
                    fallbackArea = seg.getAreaByPixelSpacing();
                    maxIndex = j;
                }
            }
        }
        return maxIndex;
    }

    /**
     * Config keys that are absent default to checked for category, echo pattern, shape and
     * orientation, and to unchecked for every other column.
     */
    public static void applyCheckAllDefaultsToNewMass(MassModel tm) {
        Config c = Config.getInstance();
        tm.getModifiable_category_B().set(c.getBoolean("bus/reportdata/categorycolumnscheckall", true));
        tm.getEcho_pattern_B().set(c.getBoolean("bus/reportdata/echopatterncolumnscheckall", true));
        tm.getShape_B().set(c.getBoolean("bus/reportdata/shapecolumnscheckall", true));
        tm.getOrientation_B().set(c.getBoolean("bus/reportdata/orientationcolumnscheckall", true));
        tm.getMargin_B().set(c.getBoolean("bus/reportdata/margincolumnscheckall", false));
        tm.getLesion_boundary_B().set(c.getBoolean("bus/reportdata/lesionboundarycolumnscheckall", false));
        tm.getAcoustic_posterior_B().set(c.getBoolean("bus/reportdata/acousticposteriorcolumnscheckall", false));
        tm.getSurrounding_tissue_B().set(c.getBoolean("bus/reportdata/surroundingtissuecolumnscheckall", false));
        tm.getCalcifications_B().set(c.getBoolean("bus/reportdata/calcificationscolumnscheckall", false));
        tm.getLymph_nodes_B().set(c.getBoolean("bus/reportdata/lymphNodescolumnscheckall", false));
        tm.getVascularity_B().set(c.getBoolean("bus/reportdata/vascularitycolumnscheckall", false));
        tm.getAssociatedFeature_B().set(c.getBoolean("bus/reportdata/associatedfeaturecolumnscheckall", false));
    }

    public void transformBUSDataToReportData() {

        int j;
        BUSData bd = BUSData.getInstance();
        ReportDataSet rd = ReportDataSet.getInstance();
        // Clearing the special data first means that repeated calls rebuild the list instead of
        // appending to it.
        rd.getSpecialData().clear();

        Config cf = Config.getInstance();
        int droppedCount = 0;
        int doppleredCount = 0;
        int autoFilteredCount = 0;
        boolean autoFilterInvalid = Config.getInstance()
                .getBoolean("bus/report/autoFilterInvalid", false);
        for (int i = 0; i < bd.size(); i++) {

            BUSDataItem item = bd.getBUSData(i);

            // Non-B-mode images are skipped before their model is touched and are counted
            // separately from failures.
            if (NonBmodeDetector.isNonBmode(item.getDcmImg())) {
                doppleredCount++;
                log.info("[ReportDataTransformer] 도플러 이미지 자동 제외 — index={}", i);
                continue;
            }

            BiRadsImageModel imgModel = item.getBiRadsImage();
            imgModel.applySizeData();
            imgModel.applyPosData();

            List<BiRadsDataModel> listDataModel = imgModel.getBiRadsData();

            try {
                // An empty data list still yields index 0, so the get on the next line throws. The
                // catch below then counts the image as dropped.
                int maxIndex = selectRepresentativeIndex(listDataModel);

                BiRadsDataModel dataModel = listDataModel.get(maxIndex);
                String strSize = dataModel.getSizeAsMm_UserDefined();
                // A blank user-defined size falls back to the item's own size string.
                if ( strSize.isBlank() )
                    strSize = item.getSizeStr();
                String strRawSize = item.getSizeOCRStr();
                String strPosition = (String)OCRParsingUtil.Position(dataModel.getPositionString()).getFirst();
                String strRawPosition = item.getPositionOCRStr();
                double malignantScore = imgModel.getMalignant();
                String strScore = "";
                // The score is shown as a percentage with one decimal, so 0.873 becomes "M:87.3".
                // A score of zero or below leaves it empty.
                if (malignantScore > 0.0)
                    strScore = "M:"+String.format("%.1f", malignantScore * 100);

                item.setScore(strScore);

                Segmentation seg = dataModel.getSegmentation();
                Enums.AnatomicalPlane enumAnatomicalPlane = dataModel.getAnatomicalPlane();
                Enums.Nature enumNature = dataModel.getNature();
                Enums.EchoPattern enumEchoPattern = dataModel.getEchoPattern();
                Enums.Shape enumShape = dataModel.getShape();
                ReportStyle rsProfile = ReportDataSet.getInstance().getReportStyle();
                // Without a report style, the nature and shape stay as the data model reports
                // them. With one, the axilla test on the parsed position selects which default
                // nature applies.
                if (rsProfile != null) {
                    boolean isAxilla = OCRParsingUtil.isAxillaPosition(strPosition);
                    enumNature = DiagnosisManager.resolveNewMassNature(enumNature, isAxilla,
                            rsProfile.getDefaultNature(), rsProfile.getAxillaDefaultNature());
                    enumShape = DiagnosisManager.resolveNewMassShape(enumShape, rsProfile.getDefaultShape());
                }
                Enums.Orientation enumOrientation = dataModel.getOrientation();
                Enums.Margin enumMargin = dataModel.getMargin();
                Enums.LesionBoundary enumLesionBoundary = dataModel.getLesionBoundary();
                Enums.AcousticPosterior enumAcoustic = dataModel.getAcousticPosterior();

                EnumSet<Enums.SurroundingTissue> enumTissue_flags = dataModel.getSurroundingTissue();
                Enums.Calcification enumCalcification = dataModel.getCalcification();
                Enums.LymphNode enumLymphNode = dataModel.getLymphNode();
                Enums.Vascularity enumVascularity = dataModel.getVascularity();
                String comment = "";
                Integer iSegId = null;
                try {
                    // seg can be null when the fallback chose an entry without a segmentation. The
                    // resulting exception leaves iSegId null, and that image then produces no mass
                    // without being counted as dropped.
                    iSegId = seg.getId();
                }
                catch ( Exception ex ) {
                    log.trace("[BUS] segID null: {}" , ex.getMessage() );
                    iSegId = null;
                }
                dataModel.getPositionLR();

                Enums.Category enumUserCategory = dataModel.getUserCategory();
                Enums.Category enumCategory = dataModel.getCategory();

                // This is built for every image, but it is stored only when a mass is added, so
                // the last added mass decides the stored thresholds.
                String thresholds =
                        "C5 : " + cf.getString("bus/diagnosis/birads/C5") + "\n" +
                        "C4C : " + cf.getString("bus/diagnosis/birads/C4C") + "\n" +
                        "C4B : " + cf.getString("bus/diagnosis/birads/C4B") + "\n" +
                        "C4A : " + cf.getString("bus/diagnosis/birads/C4A") + "\n" +
                        "anechoic : " + cf.getString("bus/diagnosis/echopattern/anechoic") + "\n" +
                        "hypoechoic : " + cf.getString("bus/diagnosis/echopattern/hypoechoic") + "\n" +
                        "isoechoic : " + cf.getString("bus/diagnosis/echopattern/isoechoic") + "\n" +
                        "irregularity : " + cf.getString("bus/diagnosis/shape/irregular") + "\n" +
                        "ovality : " + cf.getString("bus/diagnosis/shape/ovality") + "\n" +
                        "size ratio : " + cf.getString("bus/diagnosis/orientation/sizeratio") + "\n" +
                        "sharpness : " + cf.getString("bus/diagnosis/margin/sharpness") + "\n" +
                        "lobulate count : " + cf.getString("bus/diagnosis/margin/lobulatecount") + "\n" +
                        "angular count : " + cf.getString("bus/diagnosis/margin/angularcount") + "\n" +
                        "spicular count : " + cf.getString("bus/diagnosis/margin/spicularcount") + "\n" +
                        "halo intensity : " + cf.getString("bus/diagnosis/lesionboundary/halointensity") + "\n";
                // A user category still at C0 adopts the computed category. This writes back into
                // the data model as well as the local variable.
                if ( enumCategory != enumUserCategory && dataModel.getUserCategory() == Enums.Category.C0 ){
                    dataModel.setUserCategory( dataModel.getCategory());
                    enumUserCategory = dataModel.getCategory();
                }
                if ( iSegId != null ) {
                    MassModel tm = new MassModel(
                            i+1,
                            enumAnatomicalPlane,
                            strRawSize,
                            strSize,
                            enumNature,
                            strRawPosition,
                            strPosition,
                            enumUserCategory,
                            enumCategory,
                            enumEchoPattern,
                            enumShape,
                            enumOrientation,
                            enumMargin,
                            enumLesionBoundary,
                            enumAcoustic,
                            enumTissue_flags, enumCalcification, enumLymphNode, enumVascularity, comment, malignantScore);

                    // AI segmentations are cleared first, then the loop copies the segmentations
                    // of every other entry whose segmentation id differs from the
                    // representative's.
                    tm.ClearSegmentations(Enums.SegType.AI);
                    for (j = 0; j < listDataModel.size(); j++) {
                        if (listDataModel.get(j).getSegmentation() != null && listDataModel.get(j).getSegmentation().getId() != iSegId.intValue())
                            tm.CopySegmentations(listDataModel.get(j));
                    }
                    tm.setMalignancy(malignantScore);

                    // Only when the config flag is on, hard-invalid masses are skipped and counted
                    // separately instead of being added.
                    if ( autoFilterInvalid && ReportService.isHardInvalid(tm) ) {
                        autoFilteredCount++;
                        log.debug("[ReportDataTransformer] invalid mass 자동 차단 — index={}, position='{}', size='{}', category={}",
                                i, tm.getPosition().get(), tm.getSizeAsMm_UserDefined().get(), tm.getModifiableCategory());
                        continue;
                    }

                    applyCheckAllDefaultsToNewMass(tm);

                    ReportDataSet.getInstance().getSpecialData().add(tm);
                    ReportDataSet.getInstance().setThresholds(thresholds);
                }
            } catch ( Exception ex ) {
                log.warn("breastUs -> smart report 변환 실패 (image {}): {}", i, ex.getMessage(), ex);
                droppedCount++;
            }

        }

        if ( droppedCount > 0 || doppleredCount > 0 || autoFilteredCount > 0 ) {
            int totalCount = bd.size();
            log.info("SmartReport 변환: 전체 {} 건 중 누락 {} / 도플러 자동 제외 {} / invalid 자동 차단 {}",
                    totalCount, droppedCount, doppleredCount, autoFilteredCount);
        }

        if ( droppedCount > 0 ) {
            // The counter is copied into a final local because the lambda can only capture
            // effectively final variables.
            final int dropped = droppedCount;
            // runLater posts the toast to the JavaFX application thread.
            Platform.runLater(() -> MyFxAlert.showToast(
                    String.format("SmartReport 변환 실패 %d건", dropped),
                    MyFxAlert.NORMAL_WAIT,
                    Pos.BASELINE_CENTER,
                    Alert.AlertType.WARNING
            ));
        }

        // The sort uses MassModel's own compareTo.
        ReportDataSet.getInstance().getSpecialData().sort(Comparator.naturalOrder());

        // The default data is rebuilt from the sorted special data, so both lists end up in the
        // same order but hold distinct MassModel objects.
        ReportDataSet.getInstance().getDefaultData().clear();
        for (MassModel m : ReportDataSet.getInstance().getSpecialData()
        ) { ReportDataSet.getInstance().getDefaultData().add(new MassModel(m)); }

    }
}
