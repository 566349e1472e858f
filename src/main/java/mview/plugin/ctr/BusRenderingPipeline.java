/*
 * Supplies the steps for drawing one BUS data item on the controller's pane. They check the index,
 * keep a list entry for it, take its viewport and decide how many ROIs to show. Then they place
 * ROI rectangles, Grad-CAM images and segmentation overlays, add disease areas and build the
 * diagnosis text. The steps share the controller's fxContApn pane, its reusable
 * annotationRectangleList, the diseaseAreaRectangles list and the display checkboxes.
 */
package mview.plugin.ctr;

import java.util.List;

import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.mod.AmRect;
import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BUS 이미지 렌더링 파이프라인
 * BreastUsController의 렌더링 로직을 분리하여 관리
 */
class BusRenderingPipeline {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final BreastUsController ctrl;

    BusRenderingPipeline(BreastUsController ctrl) {
        this.ctrl = ctrl;
    }

    /**
     * busResEndProc 선행 검증 및 BUSDataItem 추출
     * @return BUSDataItem 또는 null (검증 실패 시)
     */
    BUSDataItem validateAndGetItem(int iIndex) {
        // Negative and too-large indexes both give null with a debug log; for a data set of size
        // 3, only 0 to 2 return an item.
        if (iIndex < 0) {
            log.debug("[Render] busResEndProc: 인덱스가 0 미만");
            return null;
        }

        BUSData bd = BUSData.getInstance();
        if (iIndex >= bd.size()) {
            log.debug("[Render] busResEndProc: 인덱스 범위 초과 (size={})", bd.size());
            return null;
        }

        return bd.getBUSData(iIndex);
    }

    /**
     * ListView 업데이트
     */
    void updateListView(int iIndex) {
        List<String> listItems = ctrl.listView.getItems();
        String strKeyName = Integer.toString(iIndex);
        // Entries are the index as text, and the contains check keeps one entry per index however
        // often this is called.
        if (!listItems.contains(strKeyName))
            listItems.add(strKeyName);
        ctrl.dispatch();
    }

    /**
     * Viewport 초기화
     */
    Viewport initializeViewport(BUSDataItem item, boolean bFit) {
        Viewport vp = item.getViewport();
        if (vp == null) {
            log.debug("[Render] busResEndProc: viewport가 null");
            return null;
        }
        if (bFit)
            ctrl.fxContApn.autosize();
        return vp;
    }

    /**
     * 진단 모드에 따라 실제 표시할 ROI 개수 계산
     */
    int getROIShowCount(BUSDataItem item) {
        int iRcShowCount = item.getRoiCount();
        // With AI disabled the count is 0, so neither render method draws any ROI, overlay or
        // text.
        if (Global.getInstance().isBusAiDisabled())
            iRcShowCount = 0;
        return iRcShowCount;
    }

    /**
     * 각 ROI 사각형 및 Segmentation 렌더링
     */
    void renderROIAndSegmentation(BUSDataItem item, Viewport vp, int iRcShowCount) {
        // Stops at the smaller of the ROI count and the number of prepared rectangles: with 3 ROIs
        // and 2 rectangles only the first 2 are drawn, reusing and reattaching existing
        // rectangles.
        for (int i = 0; i < iRcShowCount && i < ctrl.annotationRectangleList.size(); ++i) {
            BiRadsImageModel imgModel = item.getBiRadsImage(i);
            Rectangle rc = imgModel.getCropRect();

            AmRect amRc = ctrl.annotationRectangleList.get(i);
            amRc.reattach(ctrl.fxContApn);
            // Turns the crop rectangle from x, y, width, height into two corners: a rect at (10,
            // 20) sized 30 by 40 becomes (10, 20) to (40, 60).
            amRc.setSourceData(rc.x, rc.y, rc.x + rc.w, rc.y + rc.h);
            amRc.resetDestCoordinates(vp);

            if (imgModel.isDiagnosisDone()) {
                // Grad-CAM 위치 조정
                renderGradCAMPosition(imgModel, vp, rc);
            }

            // Segmentation 렌더링
            if (ctrl.fxChkShowSegmentation.isSelected()) {
                for (BiRadsDataModel biRadsDataModel : imgModel.getBiRadsData()) {
                    if (biRadsDataModel.getSegmentation() != null) {
                        biRadsDataModel.getSegmentation().attachPane(
                                ctrl.fxContApn,
                                vp,
                                Config.getInstance().getBoolean("bus/diagnosis/showlongaxis", true),
                                Config.getInstance().getBoolean("bus/diagnosis/showlongaxis", true),
                                biRadsDataModel.getSegType()
                        );
                    }
                }
            }
        }
    }

    /**
     * Grad-CAM 이미지 위치 및 크기 설정
     */
    private void renderGradCAMPosition(BiRadsImageModel imgModel, Viewport vp, Rectangle rc) {
        if (!ctrl.fxChkShowGradCam.isSelected()) {
            return;
        }
        ImageView ivGradCam = imgModel.getGradCam();
        if (ivGradCam != null) {
            // Both corners go through the viewport's src2dst, and the fit size is their
            // difference, so the Grad-CAM image spans the crop rectangle on screen.
            Point d1 = vp.src2dst(rc.x, rc.y, 0);
            Point d2 = vp.src2dst(rc.x + rc.w, rc.y + rc.h, 0);
            ivGradCam.setX(d1.x);
            ivGradCam.setY(d1.y);
            ivGradCam.setFitWidth(d2.x - d1.x);
            ivGradCam.setFitHeight(d2.y - d1.y);
        }
    }

    /**
     * 병변 영역과 진단 텍스트 렌더링
     * @return 진단 텍스트 문자열
     */
    String renderDiseaseAreasAndDiagnosisText(BUSDataItem item, int iRcShowCount) {
        StringBuilder sb = new StringBuilder();

        // Unlike renderROIAndSegmentation, this loop is bounded only by the ROI count; images
        // without a finished diagnosis add no area, text or Grad-CAM.
        for (int i = 0; i < iRcShowCount; ++i) {
            BiRadsImageModel imgModel = item.getBiRadsImage(i);
            if (imgModel.isDiagnosisDone()) {
                if (imgModel.isDisease() && ctrl.fxChkShowDisArea.isSelected()) {
                    renderDiseaseArea(item, imgModel);
                }
                appendDiagnosisText(sb, imgModel, i, iRcShowCount);
                addGradCAMToPane(imgModel);
            }
        }

        return sb.toString();
    }

    private void renderDiseaseArea(BUSDataItem item, BiRadsImageModel imgModel) {
        Rectangle rcDis = imgModel.getDiseaseRect();
        if (rcDis == null) return;

        // A new rectangle is made on each call with a transparent outline and a green fill at 15
        // percent alpha, and it is kept in diseaseAreaRectangles.
        AmRect amRc = new AmRect();
        amRc.setColor(new Color(0d, 0d, 0d, 0d));
        amRc.setFill(new Color(0d, 1d, 0d, 0.15d));
        amRc.attach(ctrl.fxContApn, 0d, 0d, 0d, 0d);
        amRc.setSourceData(rcDis.x, rcDis.y, rcDis.x + rcDis.w, rcDis.y + rcDis.h);
        amRc.resetDestCoordinates(item.getViewport());
        amRc.setInfoText("disease");
        amRc.setShowInfo(true);

        ctrl.diseaseAreaRectangles.add(amRc);
    }

    private void appendDiagnosisText(StringBuilder sb, BiRadsImageModel imgModel, int roiIndex, int totalRoiCount) {
        if (imgModel.getAmDiagText() == null) return;

        final boolean displaymodeNone = Enums.AIResultDisplayMode.isNone(Config.getInstance().getString("bus/diagnosis/displaymode"));

        // The roi prefix appears only with more than one ROI and a display mode other than none:
        // two ROIs give lines like roi 1 : text and roi 2 : text, while one ROI gives just the
        // text.
        if (totalRoiCount > 1 && !displaymodeNone) {
            sb.append("roi ")
                .append(roiIndex + 1)
                .append(" : ");
        }

        sb.append(imgModel.getAmDiagText().getText());
        sb.append("\n");
    }

    private void addGradCAMToPane(BiRadsImageModel imgModel) {
        if (!ctrl.fxChkShowGradCam.isSelected()) {
            return;
        }

        Enums.Category curCat = imgModel.getCategory();
        // Grad-CAM is added only for categories C4A, C4B, C4C, C5 and C6; other categories leave
        // the pane unchanged.
        if (imgModel.getGradCam() != null &&
            (curCat == Enums.Category.C4A || curCat == Enums.Category.C4B ||
             curCat == Enums.Category.C4C || curCat == Enums.Category.C5 ||
             curCat == Enums.Category.C6)) {
            ImageView iv = imgModel.getGradCam();
            iv.setOpacity(0.3);
            // JavaFX rejects adding a node that is already in a child list, so the contains check
            // lets this run on every redraw.
            if (!ctrl.fxContApn.getChildren().contains(iv)) {
                ctrl.fxContApn.getChildren().add(iv);
            }
        }
    }
}
