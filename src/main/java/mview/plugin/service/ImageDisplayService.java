/*
 * Keeps a JavaFX image view and its overlays aligned with the Viewport of the current BUSData
 * item, and turns mouse input into edits of those overlays. The overlays are ROI annotation
 * rectangles, disease-area rectangles, two OCR area rectangles and a text label. Resize and wheel
 * events project each overlay's stored source geometry through the item's Viewport. Mouse handling
 * is stateful and relies on call order: a press sets lbClick and either anchors a new OCR
 * rectangle or picks an ROI, drags reshape it, and a release writes the result back to the item
 * and clears the state. The caller sets the OCR editing flags before the press.
 */
package mview.plugin.service;

import java.util.List;

import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import mview.plugin.dat.Segmentation;
import mview.plugin.mod.AmRect;
import mview.plugin.mod.AmText;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;

import mview.plugin.alg.RoiGeometry;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 影像顯示服務類別
 * 負責處理影像呈現、可視化元件更新及 ROI 繪製相關操作
 */
public class ImageDisplayService {

    private static final Logger log = LoggerFactory.getLogger(ImageDisplayService.class);

    // 顯示相關元件
    private final AnchorPane fxContApn;
    private final ImageView iv;
    /**
     * Segmentation image views that share the container; each resize removes every one of them
     * from fxContApn and empties this list.
     */
    private final List<ImageView> ivSegs;
    /**
     * Indexed by ROI number: the resize, wheel and release code reads entry i for ROI i, so this
     * list needs at least getRoiCount() entries.
     */
    private final List<AmRect> annotationRectangleList;
    /**
     * Re-projected only for a diagnosed ROI that is a disease while showDiseaseArea is on.
     */
    private final List<AmRect> diseaseAreaRectangles;
    /**
     * The rectangles of both OCR areas are stored on the data item under the referring physician's
     * name, through getSizeArea and getPositionArea.
     */
    private final AmRect ocrLengthAreaRectangle;
    private final AmRect ocrPositionAreaRectangle;
    /**
     * Only the wheel handler re-projects this label.
     */
    private final AmText amResTx1;

    // 滑鼠互動相關狀態
    private boolean lbClick = false;
    private double lbclickX = 0.0;
    private double lbclickY = 0.0;
    /**
     * The value -1 means no ROI is selected. A press sets it, a drag moves that rectangle, and a
     * release commits it and resets it to -1.
     */
    private int iSelectedCropRect = -1;

    // OCR 編輯狀態
    private boolean isEditingOcrLengthArea = false;
    private boolean isEditingOcrPositionArea = false;
    /**
     * Holds the anchor of an OCR rectangle being drawn. The press creates it with zero size, each
     * drag rewrites its w and h, and the release sets it back to null.
     */
    private Rectangle tempLengthRectangle = null;
    private Rectangle tempPositionRectangle = null;

    // 顯示相關旗標
    private boolean showDiseaseArea = false;
    /**
     * While this is on, annotation rectangles are re-projected on resize even after diagnosis, and
     * GradCAM views follow each diagnosed ROI's crop box.
     */
    private boolean showGradCam = false;

    /**
     * 建構影像顯示服務
     */
    public ImageDisplayService(
            AnchorPane fxContApn,
            ImageView iv,
            List<ImageView> ivSegs,
            List<AmRect> annotationRectangleList,
            List<AmRect> diseaseAreaRectangles,
            AmRect ocrLengthAreaRectangle,
            AmRect ocrPositionAreaRectangle,
            AmText amResTx1) {
        
        // The constructor keeps the caller's list and node references as given, so changes made
        // here, such as clearing ivSegs, are visible to the caller.
        this.fxContApn = fxContApn;
        this.iv = iv;
        this.ivSegs = ivSegs;
        this.annotationRectangleList = annotationRectangleList;
        this.diseaseAreaRectangles = diseaseAreaRectangles;
        this.ocrLengthAreaRectangle = ocrLengthAreaRectangle;
        this.ocrPositionAreaRectangle = ocrPositionAreaRectangle;
        this.amResTx1 = amResTx1;
    }

    /**
     * 設定是否顯示病灶區域
     */
    public void setShowDiseaseArea(boolean show) {
        this.showDiseaseArea = show;
    }

    /**
     * 設定是否顯示 GradCAM
     */
    public void setShowGradCam(boolean show) {
        this.showGradCam = show;
    }

    /**
     * 設定 OCR 長度區域編輯狀態
     */
    public void setEditingOcrLengthArea(boolean editing) {
        this.isEditingOcrLengthArea = editing;
    }

    /**
     * 設定 OCR 位置區域編輯狀態
     */
    public void setEditingOcrPositionArea(boolean editing) {
        this.isEditingOcrPositionArea = editing;
    }

    /**
     * 取得 OCR 長度區域編輯狀態
     */
    public boolean isEditingOcrLengthArea() {
        return isEditingOcrLengthArea;
    }

    /**
     * 取得 OCR 位置區域編輯狀態
     */
    public boolean isEditingOcrPositionArea() {
        return isEditingOcrPositionArea;
    }

    /**
     * 取得暫存的 OCR 長度矩形
     */
    public Rectangle getTempLengthRectangle() {
        return tempLengthRectangle;
    }

    /**
     * 取得暫存的 OCR 位置矩形
     */
    public Rectangle getTempPositionRectangle() {
        return tempPositionRectangle;
    }

    /**
     * 取得目前選中的裁切矩形索引
     */
    public int getSelectedCropRect() {
        return iSelectedCropRect;
    }

    /**
     * 設定選中的裁切矩形索引
     */
    public void setSelectedCropRect(int index) {
        this.iSelectedCropRect = index;
    }

    // ========== 容器大小改變處理 ==========

    /**
     * 處理影像容器大小改變事件
     * 重新調整 Viewport、ROI 矩形、區域段落等所有繪圖元件
     * 
     * @param w 新寬度
     * @param h 新高度
     * @param iIndex 目前資料索引
     */
    public void handleContainerResized(double w, double h, int iIndex) {
        // A negative index means there is no current item, so nothing is resized, not even the
        // container clip.
        if (iIndex < 0) {
            return;
        }

        resizeUIComponents(w, h);

        // When the item has no Viewport, the method returns before any overlay is touched and the
        // item keeps no new viewport. The steps after this depend on the resized vp: OCR areas
        // first, then annotations, segmentations and ROI/GradCAM placement, and the vp is stored
        // back on the item last.
        ResizeContext context = setupResizeContext(iIndex, w, h);
        if (context.vp == null) {
            return;
        }

        resetOCRAreasIfNotEditing(context);
        resetROIRectangles(context);
        resetSegmentations(context);
        renderROIsAndGradCAM(context);
        finalizeResize(context);
    }

    /**
     * 內部類別：Resize context 封裝
     */
    private static class ResizeContext {
        /**
         * Holds the item, its Viewport and the physician name so that each resize step uses the
         * same lookup instead of querying the singleton again.
         */
        BUSDataItem item;
        Viewport vp;
        String strRefPhysicianName;

        ResizeContext(BUSDataItem item, Viewport vp, String strRefPhysicianName) {
            this.item = item;
            this.vp = vp;
            this.strRefPhysicianName = strRefPhysicianName;
        }
    }

    /**
     * 調整 UI 元件大小
     */
    private void resizeUIComponents(double w, double h) {
        // A clip rectangle the size of the container hides any overlay node drawn past its edges.
        fxContApn.setClip(new javafx.scene.shape.Rectangle(0, 0, w, h));
        iv.setFitWidth(w);
        iv.setFitHeight(h);
    }

    /**
     * 設定 resize context（取得資料、初始化 viewport）
     */
    private ResizeContext setupResizeContext(int iIndex, double w, double h) {
        // Only a negative index is rejected before this call, so the caller must pass an index
        // below BUSData's size.
        BUSDataItem item = BUSData.getInstance().getBUSData(iIndex);
        String strRefPhysicianName = BUSData.getInstance().getStudy().getRefPhysicianName();

        Viewport vp = item.getViewport();
        if (vp != null) {
            vp.resize(w, h, true, false);
        }

        return new ResizeContext(item, vp, strRefPhysicianName);
    }

    /**
     * 若不處於編輯模式則重設 OCR 區域
     */
    private void resetOCRAreasIfNotEditing(ResizeContext context) {
        // OCR 長度區域
        if (!isEditingOcrLengthArea) {
            AmRect amRcOCR = ocrLengthAreaRectangle;
            Rectangle rcStored = context.item.getSizeArea(context.strRefPhysicianName);
            if (rcStored != null) {
                amRcOCR.setRectangle(rcStored);
                amRcOCR.resetSourceCoordinates(context.vp);
            }
        }

        // OCR 位置區域
        if (!isEditingOcrPositionArea) {
            AmRect amRcOCR = ocrPositionAreaRectangle;
            Rectangle rcStored = context.item.getPositionArea(context.strRefPhysicianName);
            if (rcStored != null) {
                amRcOCR.setRectangle(rcStored);
                amRcOCR.resetSourceCoordinates(context.vp);
            }
        }
    }

    /**
     * 重設 ROI 矩形的目標座標
     */
    private void resetROIRectangles(ResizeContext context) {
        // Uses the item's default BiRads image for the diagnosis check. Undiagnosed images, or any
        // image while GradCAM is shown, get their annotations re-projected here.
        if (!context.item.getBiRadsImage().isDiagnosisDone() || showGradCam) {
            for (AmRect amRc : annotationRectangleList) {
                amRc.resetDestCoordinates(context.vp);
            }
        }
    }

    /**
     * 重設分割線條的目標座標並移除舊的分割影像
     */
    private void resetSegmentations(ResizeContext context) {
        for (Segmentation seg : context.item.getAllSegmentation(Enums.SegType._ALL_)) {
            // Null entries in the segmentation list are skipped.
            if (seg != null) {
                seg.resetDestCoordinates(fxContApn, context.vp);
            }
        }
        for (ImageView ivSeg : ivSegs) {
            // The old segmentation image views are detached before the list is cleared, so none
            // stay orphaned in the container.
            fxContApn.getChildren().remove(ivSeg);
        }
        ivSegs.clear();
    }

    /**
     * 繪製所有 ROI 和 GradCAM 影像
     */
    private void renderROIsAndGradCAM(ResizeContext context) {
        for (int roi = 0; roi < context.item.getRoiCount(); roi++) {
            BiRadsImageModel imgModel = context.item.getBiRadsImage(roi);

            // Only diagnosed ROIs get their crop box redrawn and their disease areas or GradCAM
            // placed.
            if (imgModel.isDiagnosisDone()) {
                // 繪製病灶區域
                if (imgModel.isDisease() && showDiseaseArea) {
                    for (AmRect amRcDis : diseaseAreaRectangles) {
                        amRcDis.resetDestCoordinates(context.vp);
                    }
                }

                Rectangle rc = imgModel.getCropRect();
                AmRect amRc = annotationRectangleList.get(roi);
                // The rectangle is attached to the container again before its coordinates are set.
                amRc.reattach(fxContApn);
                // The crop rect is given as x, y, w, h and is passed as two corners. For example,
                // x=10, y=20, w=30, h=40 becomes the corners (10,20) and (40,60).
                amRc.setSourceData(rc.x, rc.y, rc.x + rc.w, rc.y + rc.h);
                amRc.resetDestCoordinates(context.vp);

                // 繪製 GradCAM
                if (showGradCam) {
                    renderGradCAMForROI(context.vp, imgModel, rc);
                }
            }
        }
    }

    /**
     * 在指定 ROI 上繪製 GradCAM 影像
     */
    private void renderGradCAMForROI(Viewport vp, BiRadsImageModel imgModel, Rectangle rc) {
        ImageView ivGradCam = imgModel.getGradCam();
        if (ivGradCam != null) {
            // Both corners of the crop box are mapped to screen space and the GradCAM view is
            // stretched to fit between them. For example, d1=(100,50) and d2=(250,170) give
            // position (100,50) and a fit size of 150×120.
            Point d1 = vp.src2dst(rc.x, rc.y, 0);
            Point d2 = vp.src2dst(rc.x + rc.w, rc.y + rc.h, 0);
            ivGradCam.setX(d1.x);
            ivGradCam.setY(d1.y);
            ivGradCam.setFitWidth(d2.x - d1.x);
            ivGradCam.setFitHeight(d2.y - d1.y);
        }
    }

    /**
     * 完成 resize 並更新資料項目
     */
    private void finalizeResize(ResizeContext context) {
        // Stores the resized viewport back on the item so later mouse and wheel handlers use it.
        context.item.setViewport(context.vp);
    }

    // ========== 滑鼠事件處理 ==========

    /**
     * 處理滑鼠按下事件
     * 啟動 OCR 區域編輯或 ROI 選取
     * 
     * @param x 滑鼠 X 座標
     * @param y 滑鼠 Y 座標
     * @param iCurrKey 目前資料索引
     */
    public void handleMouseClick(double x, double y, int iCurrKey) {
        if (iCurrKey < 0) {
            return;
        }

        // The item exists only when the index is below BUSData's size.
        if (BUSData.getInstance().size() > 0 && BUSData.getInstance().size() > iCurrKey) {
            BUSDataItem item = BUSData.getInstance().getBUSData(iCurrKey);
            boolean diagnosisDone = item.getBiRadsImage().isDiagnosisDone();
            Viewport vp = item.getViewport();

            // Any valid press arms dragging, even when nothing is selected or being edited.
            lbClick = true;
            lbclickX = x;
            lbclickY = y;

            // Length editing takes priority over position editing, which takes priority over ROI
            // selection. Only one branch runs per press.
            if (isEditingOcrLengthArea) {
                // The overlay's own rectangle is collapsed to zero size at the press point. A
                // separate copy is kept as the drag anchor.
                Rectangle rc = ocrLengthAreaRectangle.getRc();
                rc.x = x;
                rc.y = y;
                rc.w = 0;
                rc.h = 0;
                tempLengthRectangle = new Rectangle(rc.x, rc.y, rc.w, rc.h);
                ocrLengthAreaRectangle.setRectangle(rc);
                ocrLengthAreaRectangle.resetSourceCoordinates(vp);
            } else if (isEditingOcrPositionArea) {
                Rectangle rc = ocrPositionAreaRectangle.getRc();
                rc.x = x;
                rc.y = y;
                rc.w = 0;
                rc.h = 0;
                tempPositionRectangle = new Rectangle(rc.x, rc.y, rc.w, rc.h);
                ocrPositionAreaRectangle.setRectangle(rc);
                ocrPositionAreaRectangle.resetSourceCoordinates(vp);
            } else {
                // Each plain press clears the previous selection. The loop does not stop at the
                // first hit, so when several rectangles contain the point, the highest index wins.
                // No ROI can be picked once diagnosis is done.
                iSelectedCropRect = -1;
                if (!diagnosisDone) {
                    for (int i = 0; i < annotationRectangleList.size(); i++) {
                        AmRect amRc = annotationRectangleList.get(i);
                        if (amRc.select(x, y)) {
                            iSelectedCropRect = i;
                        }
                    }
                }
            }
        }
    }

    /**
     * 處理滑鼠拖曳事件
     * 調整 OCR 區域大小或移動已選中的 ROI
     * 
     * @param x 滑鼠 X 座標
     * @param y 滑鼠 Y 座標
     * @param iCurrKey 目前資料索引
     */
    public void handleMouseDrag(double x, double y, int iCurrKey) {
        if (!isValidCurrentKeyForDrag(iCurrKey)) {
            return;
        }

        BUSDataItem item = BUSData.getInstance().getBUSData(iCurrKey);
        Viewport vp = item.getViewport();

        // A drag without a preceding valid press is ignored.
        if (lbClick) {
            if (isEditingOcrLengthArea) {
                handleOcrLengthAreaDrag(x, y, vp);
            } else if (isEditingOcrPositionArea) {
                handleOcrPositionAreaDrag(x, y, vp);
            } else if (iSelectedCropRect >= 0) {
                handleRoiRectangleDrag(x, y, vp);
            }
        }
    }

    /**
     * 驗證目前索引是否有效
     */
    private boolean isValidCurrentKeyForDrag(int iCurrKey) {
        // Uses the same index and size checks as the press handler.
        if (iCurrKey < 0) {
            return false;
        }
        if (!(BUSData.getInstance().size() > 0 && BUSData.getInstance().size() > iCurrKey)) {
            return false;
        }
        return true;
    }

    /**
     * 處理 OCR 長度區域拖曳
     */
    private void handleOcrLengthAreaDrag(double x, double y, Viewport vp) {
        // The anchor's x and y stay at the press point, and only w and h follow the mouse. These
        // can go negative: with the anchor at (100,80) and the mouse at (60,120), w=-40 and h=40.
        // Only a corrected copy is given to the overlay, so the anchor itself is never changed.
        Rectangle rc = tempLengthRectangle;
        rc.w = x - rc.x;
        rc.h = y - rc.y;
        ocrLengthAreaRectangle.setRectangle(
                Rectangle.getRcCorrection(new Rectangle(rc.x, rc.y, rc.w, rc.h)));
        ocrLengthAreaRectangle.resetSourceCoordinates(vp);
    }

    /**
     * 處理 OCR 位置區域拖曳
     */
    private void handleOcrPositionAreaDrag(double x, double y, Viewport vp) {
        Rectangle rc = tempPositionRectangle;
        rc.w = x - rc.x;
        rc.h = y - rc.y;
        ocrPositionAreaRectangle.setRectangle(
                Rectangle.getRcCorrection(new Rectangle(rc.x, rc.y, rc.w, rc.h)));
        ocrPositionAreaRectangle.resetSourceCoordinates(vp);
    }

    /**
     * 處理 ROI 矩形拖曳
     */
    private void handleRoiRectangleDrag(double x, double y, Viewport vp) {
        // Scans for the selected index. At most one entry matches, because the index is a single
        // int.
        for (int i = 0; i < annotationRectangleList.size(); i++) {
            if (iSelectedCropRect == i) {
                AmRect amRc = annotationRectangleList.get(i);
                // The rectangle is read before move() and later passed to the square constraint.
                Rectangle tempRc = amRc.getRc();
                amRc.move(x, y);
                amRc.resetSourceCoordinates(vp);
                // Square correction runs only when the move leaves the rectangle taller than wide.
                if (amRc.getH() > amRc.getW()) {
                    adjustSquareAspectRatio(amRc, tempRc, vp);
                }
            }
        }
    }

    /**
     * 調整正方形長寬比
     */
    private void adjustSquareAspectRatio(AmRect amRc, Rectangle tempRc, Viewport vp) {
        int iHandleId = amRc.getSelectedHandleId();
        // -1 表示未選取任何控制點
        if (iHandleId == -1) {
            return;
        }
        // Receives the rectangle from before the move, the handle being dragged, and the moved
        // rectangle's y and height.
        RoiGeometry.squareConstrain(tempRc, iHandleId, amRc.getY(), amRc.getH());
        amRc.setRectangle(tempRc);
        amRc.resetSourceCoordinates(vp);
    }

    // ========== 滑鼠釋放事件處理 ==========

    /**
     * 處理滑鼠放開事件
     * 完成 OCR 編輯或 ROI 矩形設定，並回傳 OCR 區域變更結果
     * 
     * @param iCurrKey 目前資料索引
     * @return 包含更新需求的結果物件
     */
    public OcrReleaseResult handleMouseRelease(int iCurrKey) {
        // For a negative index, nothing is committed and no mouse or editing state is cleared.
        if (iCurrKey < 0) {
            return new OcrReleaseResult(false, false);
        }

        if (BUSData.getInstance().size() > 0 && BUSData.getInstance().size() > iCurrKey) {
            BUSDataItem item = BUSData.getInstance().getBUSData(iCurrKey);
            String physician = BUSData.getInstance().getStudy().getRefPhysicianName();
            Viewport vp = item.getViewport();
            // Clears the press flag so that later drags do nothing until the next press.
            lbClick = false;

            boolean ocrLengthChanged = false;
            boolean ocrPositionChanged = false;

            if (isEditingOcrLengthArea) {
                // The edited rectangle is saved for this physician, then read back and applied to
                // the overlay so it shows the stored form. After that, editing ends and the anchor
                // is dropped.
                Rectangle rc = ocrLengthAreaRectangle.getRc();
                item.setSizeArea(physician, rc);
                rc = item.getSizeArea(physician);
                ocrLengthAreaRectangle.setRectangle(rc);
                ocrLengthAreaRectangle.resetSourceCoordinates(vp);
                isEditingOcrLengthArea = false;
                tempLengthRectangle = null;
                // The length flag is raised only when the position area on image scale already
                // exists. If both editing flags were set, both flags can be true.
                Rectangle rcOcrPos = item.getPositionAreaOnImageScale(physician);
                if (rcOcrPos != null) {
                    ocrLengthChanged = true;
                }
            }

            if (isEditingOcrPositionArea) {
                Rectangle rc = ocrPositionAreaRectangle.getRc();
                item.setPositionArea(physician, rc);
                rc = item.getPositionArea(physician);
                ocrPositionAreaRectangle.setRectangle(rc);
                ocrPositionAreaRectangle.resetSourceCoordinates(vp);
                isEditingOcrPositionArea = false;
                tempPositionRectangle = null;
                // The reverse also holds: the position flag is raised only when the length area on
                // image scale already exists.
                Rectangle rcOcrLen = item.getSizeAreaOnImageScale(physician);
                if (rcOcrLen != null) {
                    ocrPositionChanged = true;
                }
            }

            // The selected ROI is committed only while its index is below the item's ROI count.
            if (iSelectedCropRect != -1
                    && iSelectedCropRect < item.getRoiCount()) {
                AmRect amRc = annotationRectangleList.get(iSelectedCropRect);
                Point ptLeftTop = amRc.getSourceLtPt();
                Point ptRightBottom = amRc.getSourceRbPt();
                // Converts the source corners to x, y, w, h. For example, the corners (10,20) and
                // (40,60) give (10,20,30,40). The corrected rectangle becomes both the crop rect
                // and the visible rect.
                Rectangle rect = new Rectangle(ptLeftTop.x,
                        ptLeftTop.y,
                        ptRightBottom.x - ptLeftTop.x,
                        ptRightBottom.y - ptLeftTop.y);
                item.getBiRadsImage(iSelectedCropRect).setCropRect(Rectangle.getRcCorrection(rect));
                item.getBiRadsImage(iSelectedCropRect).setVisibleRect(Rectangle.getRcCorrection(rect));
                iSelectedCropRect = -1;
            }

            return new OcrReleaseResult(ocrLengthChanged, ocrPositionChanged);
        }

        return new OcrReleaseResult(false, false);
    }

    /**
     * 內部類別：封裝 OCR 釋放操作的結果
     */
    public static class OcrReleaseResult {
        /**
         * Each flag tells the caller that one OCR area was saved while the other area was already
         * set.
         */
        public final boolean lengthChanged;
        public final boolean positionChanged;

        public OcrReleaseResult(boolean lengthChanged, boolean positionChanged) {
            this.lengthChanged = lengthChanged;
            this.positionChanged = positionChanged;
        }
    }

    // ========== 滑鼠滾輪事件處理 ==========

    /**
     * 處理滑鼠滾輪事件以進行縮放
     * 
     * @param delta 滾輪旋轉量
     * @param x 滑鼠 X 座標
     * @param y 滑鼠 Y 座標
     * @param iCurrKey 目前資料索引
     */
    public void handleMouseWheel(double delta, double x, double y, int iCurrKey) {
        if (iCurrKey < 0) {
            return;
        }

        if (BUSData.getInstance().size() > 0 && BUSData.getInstance().size() > iCurrKey) {
            BUSDataItem item = BUSData.getInstance().getBUSData(iCurrKey);
            Viewport vp = item.getViewport();
            if (vp != null) {
                // Each wheel unit adds 0.0025 to the zoom rate. For example, a rate of 1.0 with
                // delta 40 becomes 1.1, and a negative delta lowers the rate.
                double dZoomRate = vp.getZoomRate() + delta * 0.0025;
                vp.setZoomRate(dZoomRate, x, y);

                // Unlike resize, every ROI's annotation is rebuilt here from its stored crop rect,
                // whether or not it is diagnosed.
                for (int i = 0; i < item.getRoiCount(); i++) {
                    AmRect amRc = annotationRectangleList.get(i);
                    Rectangle rc = item.getBiRadsImage(i).getCropRect();
                    amRc.setSourceData(rc.x, rc.y, rc.x + rc.w, rc.y + rc.h);
                    amRc.resetDestCoordinates(vp);
                }

                for (int roi = 0; roi < item.getRoiCount(); roi++) {
                    BiRadsImageModel imgModel = item.getBiRadsImage(roi);
                    if (imgModel.isDiagnosisDone()) {
                        if (imgModel.isDisease() && showDiseaseArea) {
                            for (AmRect amRcDis : diseaseAreaRectangles) {
                                amRcDis.resetDestCoordinates(vp);
                            }
                        }
                        Rectangle rc = imgModel.getCropRect();
                        // The corners are mapped for every diagnosed ROI, but they are used only
                        // when GradCAM is shown and the ROI has a GradCAM view.
                        Point d1 = vp.src2dst(rc.x, rc.y, 0);
                        Point d2 = vp.src2dst(rc.x + rc.w, rc.y + rc.h, 0);
                        if (showGradCam) {
                            ImageView ivGradCam = imgModel.getGradCam();
                            if (ivGradCam != null) {
                                ivGradCam.setX(d1.x);
                                ivGradCam.setY(d1.y);
                                ivGradCam.setFitWidth(d2.x - d1.x);
                                ivGradCam.setFitHeight(d2.y - d1.y);
                            }
                        }
                    }
                }

                // The segmentation image views in ivSegs are not removed here; only the
                // segmentation outlines are re-projected.
                for (Segmentation seg : item.getAllSegmentation(Enums.SegType._ALL_)) {
                    if (seg != null) {
                        seg.resetDestCoordinates(fxContApn, vp);
                    }
                }

                amResTx1.resetDestCoordinates(vp);
                // Both OCR overlays are re-projected even while they are being edited.
                ocrLengthAreaRectangle.resetDestCoordinates(vp);
                ocrPositionAreaRectangle.resetDestCoordinates(vp);
            }
        }
    }

    // ========== 資料模型到 Viewport 同步控制 ==========

    /**
     * 將目前資料項目的 viewport 套用至影像元件
     * 
     * @param iCurrKey 目前資料索引
     * @param bImgUpdate 是否更新影像
     */
    public void updateViewportDisplay(int iCurrKey, boolean bImgUpdate) {
        BUSDataItem item = validateAndGetCurrentItem(iCurrKey);
        if (item == null) {
            return;
        }

        Viewport vp = item.getViewport();
        if (vp != null) {
            // The image is set on iv only on request, while the viewport is applied on every call.
            // When the item has no Viewport, nothing is applied.
            if (bImgUpdate) {
                vp.setImg(iv);
            }
            vp.setVp(iv);
        }
    }

    /**
     * 驗證目前索引並取得對應的資料項目
     */
    private BUSDataItem validateAndGetCurrentItem(int iCurrKey) {
        if (iCurrKey < 0) {
            return null;
        }
        // A negative index, an empty store or an index at or past its size all yield null.
        if (BUSData.getInstance().isEmpty() || !(BUSData.getInstance().size() > iCurrKey)) {
            return null;
        }
        return BUSData.getInstance().getBUSData(iCurrKey);
    }
}
