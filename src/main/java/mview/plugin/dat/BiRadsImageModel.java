package mview.plugin.dat;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import mview.plugin.mod.AmText;
import mdcpk.cmn.Enums.Category;
import mdcpk.cmn.Enums.SegType;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;
import mdcpk.img.ImgProc;

import mview.plugin.alg.AITools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pm데이터 구조 - 병변 (병변이 하나일때)
 */
public class BiRadsImageModel implements AutoCloseable {
    protected Logger log = LoggerFactory.getLogger(this.getClass());                    // 로그 클래스

    ImageView ivGradCam = new ImageView();                          // Grad-Cam view
    private BUSDataItem parentItem = null;                          // 부모 아이템의 컨트롤
    private List<BiRadsDataModel> biRadsDataList = new ArrayList<>();       // 나의 Rect가 분석에 사용되었던 분류/분할 정보
    private Category category = Category.C0;                        // BI-RADS category
    private AmText diagText = null;                                 // 화면에 표시할 진단명
    private boolean diagnosisDone = false;                          // 병변 인식 확률을 의사가 올바르다고 판단
    /**
     * -1 means no disease probability has been set yet, and isDisease reports false for it.
     */
    private double dDisease = -1.f;                                 // 질병의 확률
    private double dMalignant = 0.f;                                // 악성의 확률
    private double dDevidePoint = 0.f;                              // 분류 확률 경계점

    private Rectangle cropRc = new Rectangle(0, 0, 0, 0);           // Training image(384x384) 좌표계 상의 rect, 크롭 이후 사각형 영역
    private Rectangle visibleRc = new Rectangle(0, 0, 0, 0);        // Training image(384x384) 좌표계 상의 rect, 현재 뷰 시야 영역
    private double sizeRatio = 1;
    private Rectangle dieseaseRc = new Rectangle(0, 0, 0, 0);

    /**
     * BiRadsImageModel 기본 생성자
     * @param parentitem : 부모 클래스 객체
     */
    public BiRadsImageModel(BUSDataItem parentitem) {
        // A null parent is only logged. Position and size propagation are then skipped, and the
        // dummy gets no SOP instance UID.
        if (parentitem == null) log.trace("parentitem must be not null");
        parentItem = parentitem;
        // One data model with a new segment id is always created here. The parent's OCR fields
        // must already exist, because the dummy reads its size and position strings.
        makedummy();
    }

    /**
     * BiRadsImageModel 기본 생성자
     * @param parentitem : 부모 클래스 객체
     * @param listBiRadsData : 현재 모델에 대한 BiRadsDataModel 리스트
     */
    public BiRadsImageModel(BUSDataItem parentitem, List<BiRadsDataModel> listBiRadsData) {
        if (parentitem == null) log.trace("parentitem must be not null");
        parentItem = parentitem;
        // The given list is used as-is, not copied. If it is null, the model keeps an empty list
        // and, unlike the other constructor, no dummy is made.
        if (listBiRadsData != null)     biRadsDataList = listBiRadsData;
    }

    /**
     * 부모 아이템의 컨트롤 객체(이미지 객체) get함수
     * @return 부모 아이템의 컨트롤 객체(이미지 객체)
     */
    public BUSDataItem getParentItem() {
        return this.parentItem;
    }

    /**
     * 부모 아이템의 컨트롤 객체를 대입한다. (이미지 객체)
     * @param parent : 대입할 객체
     */
    public void setParentItem(BUSDataItem parent) {
        this.parentItem = parent;
        if (this.parentItem != null) this.setPosStr(parentItem.getPositionStr());
        applyPosData();
        applySizeData();
    }

    /**
     * BiRadsDataModel 리스트 get함수
     * @return 현재 모델의 BiRadsDataModel 리스트
     */
    public List<BiRadsDataModel> getBiRadsData() {
        return biRadsDataList;
    }

    /**
     * acr, wdpt category get함수
     * @return 현재 선택된 acr, wdpt category
     */
    public Category getCategory() { return category; }

    /**
     * acr, wdpt category set함수
     * @param category : 대입할 acr, wdpt category
     */
    public void setCategory(Category category) {
        this.category = category;
        // Only data models present now get the category. Models added later keep their own until
        // this is called again.
        applyAllBiRadsDataCategory();
    }

    /**
     * 전체 패널에 표시된 Diagnosis Text 객체 가져오는 함수
     * @return Diagnosis Text 객체
     */
    public AmText getAmDiagText() {
        return diagText;
    }

    /**
     * 전체 패널에 표시된 Diagnosis Text 객체 대입하는 함수
     * 삭제시, null을 대입함
     * @param amText : AmText 객체
     */
    public void setAmDiagText(AmText amText) {
        this.diagText = amText;
    }
    
    /**
     * 병변 위치 설정 (부모 아이템의 병변위치를 변경하고 데이터모델에 반영)
     * @param strPos : 병변 위치 문자열
     */
    public void setPosStr(String strPos) {
        // Position lives on the parent, so it is shared by every ROI of the image. Only this ROI's
        // data models are updated here; other ROIs pick it up on their next applyPosData.
        if (parentItem != null)     parentItem.setPositionStr(strPos, false);
        applyPosData();
    }

    /**
     * 진단완료 여부 get함수
     * @return 진단완료 (true, false)
     */
    public boolean isDiagnosisDone() { return diagnosisDone; }

    /**
     * 진단완료 여부 set함수
     * @param isDone : 진단완료 여부 (true, false)
     */
    public void setDiagnosisDone(boolean isDone) { this.diagnosisDone = isDone; }

    /**
     * 질병의 확률
     * @return 확률 값
     */
    public double getDisease() { return dDisease; }

    /**
     * 질병의 여부
     * @return 질병의 여부
     */
    public boolean isDisease() { return (dDisease > 0.5f); }

    /**
     * 질병의 확률 대입함수
     * @param dis : 질병 확률 값
     */
    public void setDisease(double dis) { dDisease = dis; }

    /**
     * Training image(384x384) 좌표계 상의 rect, 크롭 이후 사각형 영역
     * @return 크롭된 Rect
     */
    public Rectangle getCropRect() { return this.cropRc; };

    /**
     * 크롭된 사각형을 대입함수
     * @param rect : 크롭된 rect
     */
    public synchronized void setCropRect(Rectangle rect) {
        // For example, a crop height of 192 gives a ratio of 2.0. A height of 0 gives Infinity,
        // because this is a double division.
        this.cropRc = Rectangle.getRcCorrection(rect);
        // Training image 크기(384) 대비 크롭 높이 비율
        sizeRatio = 384.0 / this.cropRc.h;
    }

    /**
     * 뷰 시야 가져오는 함수
     * @return 뷰 시야 영역 Rect
     */
    public Rectangle getVisibleRect() { return this.visibleRc; };

    /**
     * 뷰 시야 영역 대입하는 함수
     * @param rect : Training image(384x384) 좌표계 상의 rect
     */
    public synchronized void setVisibleRect(Rectangle rect) {
        this.visibleRc = Rectangle.getRcCorrection(rect);
    };

    /**
     * 병변의 rect 가져오는 함수
     * @return 병변의 Rect
     */
    public Rectangle getDiseaseRect() { return this.dieseaseRc; };

    /**
     * 병변의 rect 영역 대입하는 함수
     * @param rect : Training image(384x384) 좌표계 상의 rect
     */
    public synchronized void setDiseaseRect(Rectangle rect) { this.dieseaseRc = Rectangle.getRcCorrection(rect); };

    /**
     * 사이즈 Ratio 값 가져오는 함수
     * @return Ratio 값
     */
    public double getSizeRatio() { return this.sizeRatio; }

    /**
     * 사이즈 Ratio 값 설정
     * @param ratio : 설정값
     */
    public void setSizeRatio(double ratio) { this.sizeRatio = ratio; }

    /**
     * 병변 악성 확률 가져오는 함수
     * @return 악성 확률
     */
    public double getMalignant() {
        return this.dMalignant;
    }

    /**
     * 병변 악성 확률 대입하는 함수
     * @param mal : 대입할 악성 확률 값 (0에서 1사이 값)
     */
    public void setMalignant(double mal) {
        this.dMalignant = mal;
    }

    /**
     * Grad-Cam ImageView get함수
     * @return Grad-Cam image view
     */
    public ImageView getGradCam() {
        return ivGradCam;
    }

    /**
     * Grad-Cam ImageView set함수
     * @param gradcam : Grad-Cam 적용 부분을 보여준 image view
     */
    public void setGradCam(ImageView gradcam) {
        ivGradCam = gradcam;
    }

    /**
     * 분류 확률 경계점 get함수
     * @return 분류 확률 경계점
     */
    public double getDevidePoint() {
        return dDevidePoint;
    }

    /**
     * 분류 확률 경계점 set함수
     * @param value : 설정될 분류 확률 (0 ~ 1)
     */
    public void setDevidePoint(double value) {
        this.dDevidePoint = value;
    }

    /**
     * 데이터와 데이터모델을 연결하기 위하여 사용
     */
    public void applyPosData(){
        if( this.parentItem == null) return;
        for (BiRadsDataModel biRads : getBiRadsData()){
            biRads.setPositionString(parentItem.getPositionStr());
        }
    }

    /**
     * 데이터와 데이터모델을 연결하기 위하여 사용
     */
    public void applySizeData(){
        if(this.getParentItem() == null) return;
        for (BiRadsDataModel biRads : getBiRadsData()){
            biRads.setSizeAsMm_UserDefined(this.getParentItem().getSizeStr());
        }
    }

    /**
     * 현재 영역에 대해 적용하는 비주얼 crop 값을 반영시킴
     */
    public void applyVisualCrop() {
        // 크롭된 시야의 사이즈와 현재 사이즈가 같은 경우 패스
        if (cropRc.equals(visibleRc))       return;

        // The disease rectangle is cropped even when the Grad-Cam step is skipped. On every path
        // from here, cropRc ends equal to visibleRc, so calling again without a new visible
        // rectangle does nothing.
        log.trace("[AI] applyVisualCrop 실행");

        // 병변도 같이 네고시에이션 해야 한다.
        dieseaseRc = Rectangle.getCroppedRC(this.dieseaseRc, visibleRc);

        // Gradcam 함께 크롭 적용
        if (ivGradCam != null && ivGradCam.getImage() != null) {
            BufferedImage biGrad = SwingFXUtils.fromFXImage(ivGradCam.getImage(), null);
            if (biGrad == null) {       // Grad-Cam이미지 변환 실패시, 크롭 스킵
                log.trace("BufferedImage 변환 실패");
                cropRc = new Rectangle(visibleRc);
                return;
            }

            // Grad-Cam 이미지 사이즈 맞춤
            int targetWidth = (int)cropRc.w;
            int targetHeight = (int)cropRc.h;
            // The Grad-Cam is resized to the crop size so that its pixels map 1:1 to cropRc. For
            // example, a 384x384 map with a 200x150 crop becomes 200x150. A zero or negative crop
            // size keeps the original.
            if (targetWidth > 0 && targetHeight > 0) {
                if (biGrad.getWidth() != targetWidth || biGrad.getHeight() != targetHeight) {
                    biGrad = ImgProc.resize_Bicubic(biGrad, targetWidth, targetHeight);
                }
            }

            // 크롭 범위를 Grad-Cam 이미지 기준으로 변환
            Rectangle gradRc = Rectangle.getCroppedRC(cropRc, visibleRc);
            // Offsets are measured from the crop origin and clamped at 0. For example, a crop x of
            // 50 and a kept x of 80 give an offset of 30. Width is cut to what remains: a 200 px
            // map minus 30 leaves at most 170.
            int offsetx = Math.max(0, (int) (gradRc.x - cropRc.x));
            int offsety = Math.max(0, (int) (gradRc.y - cropRc.y));
            int calcw = Math.min((int) gradRc.w, biGrad.getWidth() - offsetx);
            int calch = Math.min((int) gradRc.h, biGrad.getHeight() - offsety);

            // Grad-Cam 이미지 자르기
            if (offsetx >= biGrad.getWidth() || offsety >= biGrad.getHeight() ||
                    calcw <= 0 || calch <= 0) {
                // On a bad range, the crop rectangle is still replaced, but the Grad-Cam and
                // segmentations are left unchanged.
                log.trace("잘못된 crop 범위, 건너뜀");
                cropRc = new Rectangle(visibleRc);
                return;
            }
            // getSubimage shares pixel data with biGrad. The conversion that follows produces the
            // image that is kept.
            BufferedImage biGradCrop = biGrad.getSubimage(offsetx, offsety, calcw, calch);
            biGradCrop = ImgProc.convert(biGradCrop, BufferedImage.TYPE_INT_BGR);
            Image imgGradCam = SwingFXUtils.toFXImage(biGradCrop, null);
            ImageView imgViewGradCam = new javafx.scene.image.ImageView();
            imgViewGradCam.setImage(imgGradCam);
            setGradCam(imgViewGradCam);

            // segmentation Axis recalc
            for (BiRadsDataModel biRads : getBiRadsData()) {
                Segmentation seg = biRads.getSegmentation(SegType.AI);
                if (seg == null)    continue;

                List<Point> pts = seg.getVertices();
                for (Point pt : pts) {
                    // Vertices are clamped in place into the kept window. For example, with an
                    // offset of 30 and a width of 170, x is held to the range 30–200.
                    if (pt.x < offsetx) pt.x = offsetx;
                    if (offsetx + calcw < pt.x) pt.x = offsetx + calcw;
                    if (pt.y < offsety) pt.y = offsety;
                    if (offsety + calch < pt.y) pt.y = offsety + calch;
                }
                seg.setVertices(pts);

                // 세그멘테이션의 논리적/물리적 사이즈 계산
                AITools.calcAreaAndAxis(seg);
            }

            // 크롭 이미지 교체를 문제 없이 완료하였으면 ROI 영역이 교체된 것이다
            cropRc = new Rectangle(visibleRc);
        } else {        // Grad-Cam이미지가 없으면 크롭 스킵
            log.trace("GradCam 이미지가 없어 crop 건너뜀");
            cropRc = new Rectangle(visibleRc);
        }
    }

    @Override
    public void close() {
        // Closing only detaches the diagnosis text from its display, and the model stays usable.
        if (diagText != null)       diagText.detach();
    }

    /**
     * 전체 BiRadsData에 category 매핑 함수
     */
    private void applyAllBiRadsDataCategory() {
        for (BiRadsDataModel biRads : getBiRadsData()) {
            biRads.setCategory(getCategory());
        }
    }

    /**
     * ROI 객체 데이터 초기화 함수
     */
    public void clear() {
        // The category is applied before the list is cleared, so it reaches only the old models.
        // The fresh dummy made afterwards is not given a category here.
        setDiagnosisDone(false);
        setDisease(-1.0);
        setMalignant(0.0);
        setCategory(Category.C0);
        biRadsDataList.clear();
        setAmDiagText(null);
        makedummy();
    }

    /**
     * 더미 데이터 생성 함수 (데이터가 비어 있을 때만 생성)
     */
    public void makedummy() {

        // Because this only acts on an empty list, repeated calls never stack dummies. Each dummy
        // actually made takes a new segment id.
        if (getBiRadsData().isEmpty()) {
            BiRadsDataModel dataModel = new BiRadsDataModel();
            if( getParentItem() != null) dataModel.setSizeAsMm_UserDefined(getParentItem().getSizeStr());
            Segmentation seg = new Segmentation();
            seg.setId(ReportDataSet.getInstance().make_new_segment_id());
            dataModel.setSegmentation(SegType.AI, seg);
            getBiRadsData().add(dataModel);
            if (getParentItem() != null) {
                if (getParentItem().getDcmImg() != null) seg.setSopInstanceUid(getParentItem().getDcmImg().getSopInstUid());
                dataModel.setSizeAsMm_UserDefined(getParentItem().getSizeStr());
                // This writes the parent's position back to the parent as a system change and
                // copies it into this model's data.
                this.setPosStr(getParentItem().getPositionStr());
            }
        }
    }
}
