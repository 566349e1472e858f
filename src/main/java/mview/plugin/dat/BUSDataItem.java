package mview.plugin.dat;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import mdcpk.cmn.Config;
import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums.SegType;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;
import mdcpk.util.system.SysUtil;

import mview.plugin.alg.CropTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pm데이터의 가장 상위 구조 - 이미지
 *
 */
public class BUSDataItem {
    protected static Logger log = LoggerFactory.getLogger(BUSDataItem.class);
    private final OCRItemModel ocrSize = new OCRItemModel("LengthTextArea");         // 병변크기
    private final OCRItemModel ocrPosition = new OCRItemModel("PositionTextArea");   // 병변위치
    List<BiRadsImageModel> dataBiRads = new ArrayList<>();          // 이미지당 병변 목록
    private int index = -1;                                         // 현재 데이터 인덱스
    private mdcpk.cmn.DicomImage dcmImg = null;                     // 원본 이미지.
    private mdcpk.cmn.Viewport viewport = null;                     // 원본 이미지 뷰포트
    private String score = "";                                      // 분류 확률값

    /**
     * BUS 데이터 아이템 생성자
     * @param index 데이터 인덱스 (이미지 인덱스)
     * @param dcmImg mview의 DicomImage가 아닌 mdcpk의 DicomImage
     */
    public BUSDataItem(int index, mdcpk.cmn.DicomImage dcmImg) {
        this.index = index;
        setDcmImg(dcmImg);
        dataBiRads.clear();
        // The image is set before this model is built because the model's dummy segmentation takes
        // its SOP instance UID from the parent's image. An item always starts with exactly one
        // ROI.
        dataBiRads.add(new BiRadsImageModel(this));
    }

    /**
     * 아이템 인덱스 get함수
     * @return 아이템 인덱스
     */
    public int getIndex() {
        return index;
    }

    //region DICOM 이미지
    /**
     * 원본 이미지 get함수
     * @return dicomImage : 변환된 값 (mdcpk 이미지 리턴)
     */
    public DicomImage getDcmImg() {
        return dcmImg;
    }

    /**
     * 원본 이미지 set함수
     * @param dcmImg 대입할 원본 이미지.
     */
    public void setDcmImg(DicomImage dcmImg) {
        this.dcmImg = dcmImg;
    }
    //endregion DICOM 이미지

    //region Viewport

    /**
     * mview 뷰포트 get함수
     * @return viewport : 현재 뷰포트
     */
    public Viewport getViewport() {
        return viewport;
    }

    /**
     * mview 뷰포트 set함수
     * @param viewport : 현재 뷰포트
     */
    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }


    //endregion Viewport

    /**
     * Case init 함수, 데이터 초기화할 때 사용
     */
    public synchronized void clear() {
        // Only the crop rectangles of the first two ROIs survive a clear. A third or later ROI is
        // dropped. If the image is null or invalid, makeDummy returns early and the item is left
        // with no ROI at all.
        setScore("");

        // 데이터 카운드가 1개인 경우 or 2개인 경우(병변이 2개일 경우 사용)
        List<Rectangle> tempRc = new ArrayList<>();
        if (!dataBiRads.isEmpty()) {
            // This is copied so the rebuilt ROIs do not share a Rectangle instance with the
            // discarded models.
            Rectangle rc1 = dataBiRads.get(0).getCropRect();
            tempRc.add(new Rectangle(rc1));
        }
        if (dataBiRads.size() > 1) {
            Rectangle rc2 = dataBiRads.get(1).getCropRect();
            tempRc.add(new Rectangle(rc2));
        }

        // 데이터 클리어
        dataBiRads.clear();

        // 더미 데이터 설정
        makeDummy(tempRc);
    }

    /**
     * Case init 함수, 진단완료 태그만 따로 초기화 할 때 사용
     */
    public synchronized void resetDiagDone(boolean bDone) {
        // 진단 완료여부 설정
        for (int roi = 0; roi < getRoiCount(); roi++) {
            // Indices stay below the count, so this never grows the list.
            getBiRadsImage(roi).setDiagnosisDone(bDone);
        }
    }

    /**
     * 현재 파일의 세그멘테이션 데이터 가져오는 함수
     * @param type : 가져올 타입 (_ALL_, _NONE_, AI, CUSTOM)
     * @return List<Segmentation> : 대상 segmentation 리스트 (없을 경우 빈 리스트)
     */
    public synchronized List<Segmentation> getAllSegmentation(SegType type) {
        // Results follow ROI order, then data-model order. For _ALL_, each data model adds its AI
        // segmentation before its CUSTOM one. _NONE_ uses the untyped getter, and any other type
        // yields an empty list.
        List<Segmentation> segs = new ArrayList<>();

        for (BiRadsImageModel biRadsImageModel : dataBiRads) {
            for (BiRadsDataModel biRadsDataModel : biRadsImageModel.getBiRadsData()) {
                if (type == SegType._ALL_){
                    if (biRadsDataModel.getSegmentation(SegType.AI) != null) {
                        segs.add(biRadsDataModel.getSegmentation(SegType.AI));
                    }

                    if (biRadsDataModel.getSegmentation(SegType.CUSTOM) != null) {
                        segs.add(biRadsDataModel.getSegmentation(SegType.CUSTOM));
                    }
                }
                else if (type == SegType.AI){
                    if (biRadsDataModel.getSegmentation(SegType.AI) != null) {
                        segs.add(biRadsDataModel.getSegmentation(SegType.AI));
                    }
                }
                else if (type == SegType.CUSTOM) {
                    if (biRadsDataModel.getSegmentation(SegType.CUSTOM) != null) {
                        segs.add(biRadsDataModel.getSegmentation(SegType.CUSTOM));
                    }
                }else if( type == SegType._NONE_){
                    if (biRadsDataModel.getSegmentation() != null) {
                        segs.add(biRadsDataModel.getSegmentation());
                    }
                }
            }
        }

        return segs;
    }

    /**
     * ROI가 하나면 그 객체를, 여러 개면 악성 확률이 가장 높은 객체를 리턴
     * @return 대표 BiRadsImageModel
     */
    public synchronized BiRadsImageModel getBiRadsImage() {
        if (getRoiCount() == 1) {
            return getBiRadsImage(0);
        } else if (getRoiCount() > 1) {
            double dResMal = 0.0;
            int nResIndex = 0;
            for (int roi = 0; roi < getRoiCount(); roi++) {
                // The strict comparison keeps the first ROI on ties. If no ROI has a malignancy
                // above 0, index 0 is returned.
                if (dResMal < getBiRadsImage(roi).getMalignant()) {
                    dResMal = getBiRadsImage(roi).getMalignant();
                    if (dResMal > 1.0) dResMal = 1.0;
                    nResIndex = roi;
                }
            }
            return getBiRadsImage(nResIndex);
        }
        // With no ROI, asking for index 0 grows the list to one fresh model, so this path does not
        // return null.
        return getBiRadsImage(0);
    }

    /**
     * 현재 선택된 roi의 BiRadsImageModel get함수
     * @param roiIndex : 객체에 대한 ROI index(0번부터 시작)
     * @return 현재 선택된 BiRadsImageModel
     */
    public synchronized BiRadsImageModel getBiRadsImage(int roiIndex) {
        if (roiIndex < 0) {
            log.trace("getBiRadsImage roiIndex is < 0");
            return null;
        }
        
        // ROI 카운트보다 roiIndex가 큰 경우 카운트 확장(유효성 위해)
        if (getRoiCount() <= roiIndex) {
            log.trace("getBiRadsImage roiIndex 초과, 확장: {}", roiIndex);
            setRoiCount(roiIndex + 1);
        }
        return dataBiRads.get(roiIndex);
    }

    /**
     * 현재 선택된 roi의 BiRadsImageModel set함수
     * @param roiIndex : 객체에 대한 ROI index(0번부터 시작)
     * @param _model : 변경할 BiRadsImageModel
     */
    public synchronized void setBiRadsImage(int roiIndex, BiRadsImageModel _model) {
        if (roiIndex < 0) {
            log.trace("setBiRadsImage roiIndex is < 0");
            return;
        }

        // ROI 카운트보다 roiIndex가 큰 경우 카운트 확장(유효성 위해)
        if (getRoiCount() <= roiIndex) {
            log.trace("setBiRadsImage roiIndex 초과, 확장: {}", roiIndex);
            setRoiCount(roiIndex + 1);
        }
        dataBiRads.set(roiIndex, _model);
        // Re-parenting also rewrites the parent's position with its own value and pushes the
        // parent's position and size into every data model of the new ROI.
        dataBiRads.get(roiIndex).setParentItem(this);
    }

    /**
     * 병변크기 logic으로 계산된 string get함수
     * @return 병변크기 (단위: mm)
     */
    public String getSizeStr() {
        return ocrSize.getString();
    }

    /**
     * 병변크기 OCR 인식 원문 string get함수
     * @return 병변크기 (단위: mm)
     */
    public String getSizeOCRStr() {
        return ocrSize.getOCRString();
    }

    /**
     * 병변크기 string set함수
     * @param strSize 설정할 String
     * @param bInput true 시 사용자에 의해 변경시 사용, false 시 시스템에 의해 변경시 사용
     */
    public void setSizeStr(String strSize, boolean bInput) {
        ocrSize.setString(strSize, bInput);
    }

    /**
     * 병변크기 OCR사각형 set함수
     * @param physician : 현재 사용자에 대한 ID
     * @param rc : 설정된 사각형 사이즈 (canvas view 기준)
     */
    public void setSizeArea(String physician, Rectangle rc) {
        // The area is not stored on this item. It goes to the BUSData instance shared by all
        // items, together with this item's viewport, which stays null until setViewport is called.
        BUSData.getInstance().getSizeArea().addOcrArea(physician, getViewport(), rc);
    }

    /**
     * 현재 의사에 대한 OCR사각형 get함수 (canvas view 기준)
     * @param physician : 현재 사용자에 대한 ID
     * @return OCR 사각형 사이즈 (canvas view 기준)
     */
    public Rectangle getSizeArea(String physician) {
        return BUSData.getInstance().getSizeArea().getOcrArea(physician, getViewport());
    }

    /**
     * 현재 의사에 대한 OCR사각형 get함수 (image view 기준)
     * @param physician : 현재 사용자에 대한 ID
     * @return OCR 사각형 사이즈 (image view 기준)
     */
    public Rectangle getSizeAreaOnImageScale(String physician) {
        return BUSData.getInstance().getSizeArea().getOcrAreaOnImageScale(physician, getViewport());
    }

    /**
     * 병변위치 string get함수
     * @return 병변위치
     */
    public String getPositionStr() {
        return ocrPosition.getString();
    }

    /**
     * 병변위치 string get함수
     * @return 병변 인식원문
     */
    public String getPositionOCRStr() {
        return ocrPosition.getOCRString();
    }

    /**
     * 병변위치 string set함수
     * @param strPosition 설정할 String
     * @param bInput true 시 사용자에 의해 변경시 사용, false 시 시스템에 의해 변경시 사용
     */
    public void setPositionStr(String strPosition, boolean bInput) {
        ocrPosition.setString(strPosition, bInput);
    }

    /**
     * 병변위치 OCR사각형 set함수
     * @param physician : 현재 사용자에 대한 ID
     * @param rc : 설정된 사각형 사이즈 (canvas view 기준)
     */
    public void setPositionArea(String physician, Rectangle rc) {
        BUSData.getInstance().getPositionArea().addOcrArea(physician, getViewport(), rc);
    }

    /**
     * 현재 의사에 대한 OCR사각형 get함수
     * @param physician : 현재 사용자에 대한 ID
     * @return 현재 의사에 대한 OCR사각형 (canvas view 기준)
     */
    public Rectangle getPositionArea(String physician) {
        return BUSData.getInstance().getPositionArea().getOcrArea(physician, getViewport());
    }

    /**
     * 현재 의사에 대한 OCR사각형 get함수 (image view 기준)
     * @param physician : 현재 사용자에 대한 ID
     * @return OCR 사각형 사이즈 (image view 기준)
     */
    public Rectangle getPositionAreaOnImageScale(String physician) {
        return BUSData.getInstance().getPositionArea().getOcrAreaOnImageScale(physician, getViewport());
    }

    /**
     * 분류 확률값 get함수
     * @return 분류 확률값
     */
    public String getScore () {
        return score;
    }

    /**
     * 분류 확률값 set함수
     * @param score : 설정할 값
     */
    public void setScore (String score) {
        this.score = score;
    }

    /**
     * ROI 객체의 카운트 get함수
     * @return ROI 객체의 카운트
     */
    public synchronized int getRoiCount() {
        return dataBiRads.size();
    }

    /**
     * ROI 객체의 카운트 set함수
     * @param count 설정할 ROI 객체수
     */
    public synchronized void setRoiCount(int count) {
        // Growing appends fresh models, each with its own new segment id. Shrinking drops from the
        // end, and a count of 0 or less empties the list.
        while (dataBiRads.size() < count) {
            dataBiRads.add(new BiRadsImageModel(this));
        }
        while (count < dataBiRads.size()) {
            dataBiRads.remove(dataBiRads.size() -1);
        }
    }

    /**
     * ROI 객체들 리스트 get함수
     * @return ROI 객체들 리스트
     */
    public synchronized List<BiRadsImageModel> getROIList () {
        // This returns the internal list itself, not a copy. Changes made through it change this
        // item and bypass the synchronized methods.
        return dataBiRads;
    }

    /**
     * 전체 BiRadsImageModel List get함수
     * @return 전체 BiRadsImageModel List
     */
    public synchronized List<BiRadsImageModel> getBiRadsImageModelList () {
        return dataBiRads;
    }

    /**
     * 더미 데이터 생성 함수, Case init 함수
     * @param tempRc : 현재 rectangle 정보 (null이면 자동 크롭 결과 사용)
     */
    public synchronized void makeDummy(List<Rectangle> tempRc) {

        // 대상 이미지가 없는 경우나 Null 오브젝트는 패스
        if (getDcmImg() == null || !getDcmImg().isValid())   return;

        // 출력할 ROI 객체 크롭된 사각형 정보
        List<Rectangle> listRc = tempRc;

        // 사각형 정보가 없으면 자동 크롭
        if (listRc == null) {
            // A null list asks for automatic cropping of this image, but an empty list does not.
            listRc = CropTools.autoCrop(index);
        }

        // 병변 ROI 객체가 카운트와 같으면 맵핑 시도
        if (getRoiCount() == listRc.size()) {
            for (int roi = 0; roi < listRc.size(); roi++) {
                getBiRadsImage(roi).makedummy();
                getBiRadsImage(roi).setPosStr(getPositionStr());
            }
        } else {        // ROI 객체가 카운트와 같지 않으면 카운트 강제 및 설정
            // An empty rectangle list still leaves one ROI, and the loop below does not touch it.
            // For example, 3 ROIs and an empty list leaves ROI 0 as it was.
            setRoiCount(Math.max(1, listRc.size()));

            // 사각형 개수만큼 ROI 객체를 넣는다
            for (int roi = 0; roi < listRc.size(); roi++) {
                BiRadsDataModel dataModel = new BiRadsDataModel();
                Segmentation seg = new Segmentation();
                seg.setId(ReportDataSet.getInstance().make_new_segment_id());
                seg.setSopInstanceUid(getDcmImg().getSopInstUid());
                dataModel.setSegmentation(SegType.AI, seg);

                // The dummy made by the model constructor is replaced rather than appended to, so
                // each ROI ends with exactly one data model here.
                getBiRadsImage(roi).getBiRadsData().clear();
                getBiRadsImage(roi).getBiRadsData().add(dataModel);

                Rectangle rc = listRc.get(roi);
                // Crop and visible rectangles start equal and as separate copies, so
                // applyVisualCrop does nothing until the visible rectangle is changed.
                getBiRadsImage(roi).setCropRect(new Rectangle(rc));
                getBiRadsImage(roi).setVisibleRect(new Rectangle(rc));
                getBiRadsImage(roi).setPosStr(getPositionStr());
                for (int n = 0; n < getBiRadsImage(roi).getBiRadsData().size(); n++) {
                    getBiRadsImage(roi).getBiRadsData().get(n).setSizeAsMm_UserDefined(getSizeStr());
                }
            }
        }
    }

    /**
     * 세그멘테이션 마스크 이미지 내보내기
     * @param path : 파일을 저장할 디렉토리 경로
     * @return boolean (성공, 실패)
     */
    public synchronized boolean exportSegmentationMask (String path) {
        if (getDcmImg() == null || !getDcmImg().isValid())   return false;

        Config cfg = Config.getInstance();
        String[] aiNames = cfg.getString("common/server/AI/connect").split("//");
        String aiName = aiNames.length > 0? aiNames[aiNames.length-1] : "unknown";
        String fielpathAI = SysUtil.validPathname(path + File.separator + (getDcmImg() != null? getDcmImg().getSopInstUid() : "") + "_AI_" + aiName + ".png");
        File file2delete = new File(fielpathAI);
        // An old mask is removed first so that a run without AI segmentation leaves no stale file.
        // The result of delete is ignored, so a missing file is fine.
        file2delete.delete();

        int width = getDcmImg().getBufferedImage().getWidth();
        int height = getDcmImg().getBufferedImage().getHeight();
        int[] xPoints, yPoints;
        // A new image starts all zero, which means a black background the same size as the source
        // image. Segmentation polygons are filled on top of it.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics gc = image.getGraphics();

        boolean bExistSegmentation = false;

        // Segmentation
        for (BiRadsImageModel biRadsImageModel : dataBiRads) {
            // ROI view
            for (BiRadsDataModel biRadsDataModel : biRadsImageModel.getBiRadsData()) {
                if (biRadsDataModel.getSegmentation(SegType.AI) != null) {
                    Segmentation seg = biRadsDataModel.getSegmentation(SegType.AI);
                    Color color = Color.WHITE;

                    List<mdcpk.geom.Point> pts = seg.getVertices();
                    // A segmentation with no vertices is skipped and does not count toward writing
                    // the file.
                    if (pts.isEmpty()) continue;
                    xPoints = new int[pts.size()];
                    yPoints = new int[pts.size()];
                    for (int n = 0; n < pts.size(); n++) {
                        // Vertex coordinates are truncated toward zero to whole pixels.
                        xPoints[n] = (int) pts.get(n).x;
                        yPoints[n] = (int) pts.get(n).y;
                    }

                    // JavaFX channels run from 0 to 1 and are rounded to 0–255. WHITE gives 255,
                    // 255, 255.
                    int r = (int) (color.getRed() * 255 + 0.5);
                    int g = (int) (color.getGreen() * 255 + 0.5);
                    int b = (int) (color.getBlue() * 255 + 0.5);
                    r = r > 255? 255 : r < 0 ? 0 : r;
                    g = g > 255? 255 : g < 0 ? 0 : g;
                    b = b > 255? 255 : b < 0 ? 0 : b;
                    gc.setColor(new java.awt.Color(r, g, b));
                    gc.fillPolygon(xPoints, yPoints, pts.size());

                    bExistSegmentation = true;
                }
            }
        }
        gc.dispose();

        // With no usable segmentation nothing is written, yet the method still reports success. It
        // returns false only for an invalid image or a write failure.
        if (bExistSegmentation) {
            try {
                ImageIO.write(image, "png", new File(fielpathAI));
            } catch (IOException e) {
                log.error("[BUS] 세그멘테이션 마스크 이미지 저장 실패: {}", fielpathAI, e);
                return false;
            }
        }
        return true;
    }

}
