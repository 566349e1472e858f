/*
 * Builds the JSON body sent to the legacy AI analysis server and applies its reply to one ROI
 * image model of a BUSDataItem. response makes sure the item has enough ROIs, then the
 * BiRadsImageModel overload of response_imp clears the model and fills it from the reply's
 * disease, malignant, gradCam, diseaseRect and polygons keys. Each accepted polygon is mapped back
 * to image coordinates by the Segmentation overload, using the model's size ratio and crop-rect
 * origin. Finally the model's category is set from the malignancy of every ROI of the parent item.
 * The BUSData, ReportDataSet and Config singletons are read along the way.
 */
package mview.plugin.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;

import mview.plugin.mod.AmText;
import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;
import mdcpk.img.ImgProc;
import mdcpk.util.core.NumberUtil;

import mview.plugin.alg.AiDiseaseRectGeometry;
import mview.plugin.alg.AiSegmentGeometry;
import mview.plugin.alg.BiRadsCategoryResolver;
import mview.plugin.service.AiDataReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 레거시 AI 분석 서버 응답 파서.
 */
public final class LegacyAiResponseParser {

    private static final Logger log = LoggerFactory.getLogger(LegacyAiResponseParser.class);

    private LegacyAiResponseParser() {}

    /**
     * Request Body JSON Data Sample
     * @param bi - 캡쳐한 영역의 이미지파일
     * @param userId - 사용자 ID
     * @return - request json-object
     */
    public static JsonObject request(BufferedImage bi, String userId)
    {
        JsonObject jsoRequest = new JsonObject();

        JsonArray jsoAry = new JsonArray();
        JsonObject rcObj = new JsonObject();
        // The "rect" array is sent with exactly one empty object; no coordinates are put into it.
        jsoAry.add(rcObj);

        jsoRequest.add("rect", jsoAry);
        String sbuf = ImgProc.bi2str(bi);
        jsoRequest.addProperty("imgData", sbuf);
        jsoRequest.addProperty("userId", userId);

        return jsoRequest;
    }


    /**
     * AI 서버 응답을 지정 ROI 이미지 모델에 적용한다.
     */
    public static boolean response(BUSDataItem item, int roiIndex, JsonObject jsonObj)
    {
        // A null item or reply returns false without touching the item.
        if(item == null || jsonObj == null) return false;
        // When roiIndex is at or past the current count, the count is raised to roiIndex + 1
        // before the image model is fetched; e.g. count 1 and roiIndex 2 gives count 3.
        if(item.getRoiCount() <= roiIndex){
            item.setRoiCount(roiIndex + 1);
        }
        if(!response_imp(item.getBiRadsImage(roiIndex), roiIndex, jsonObj)){
            log.debug("[AI] Legacy BiRadsImageModel 응답 적용 실패: roiIndex={}", roiIndex);
            return false;
        }
        // The diagnosis-done reset runs only after the reply was applied successfully.
        item.resetDiagDone(true);
        return true;
    }

    // AI 서버에서 응답한 정보를 POJO 객체로 변환한다.
    private static boolean response_imp(BiRadsImageModel im, int roiIndex, JsonObject jsonObj)
    {
        if(jsonObj == null || im == null) return false;
        // The model is cleared before any key is read, so the malignant comparison below works
        // against the value left after clear().
        im.clear();
        BUSData bd = BUSData.getInstance();
        im.setDiagnosisDone(true);
		if(jsonObj.has("disease")){
			String value = jsonObj.get("disease").getAsString();
			im.setDisease(NumberUtil.safeCastDouble(value));
		}

        // dResMal starts at the current value, so a reply without "malignant" leaves it as is;
        // with the key, values above 0.999 are capped, e.g. "1.0" becomes 0.999, and a value lower
        // than the current one is ignored.
        double dResMal = im.getMalignant();
        if(jsonObj.has("malignant")) {
            String value = jsonObj.get("malignant").getAsString();
            dResMal = NumberUtil.safeCastDouble(value);
            // 최대변환값 99.9%로 설정
            if (dResMal > 0.999) dResMal = 0.999;
        }
        // 바뀐 malignant가 기존 값 이상이면 교체
        if( im.getMalignant() <= dResMal )
            im.setMalignant(dResMal);

        // AI결과표시안함 모드 설정
        boolean displaymodeNone = Enums.AIResultDisplayMode.isNone(
                Config.getInstance().getString("bus/diagnosis/displaymode"));
        // 질환/악성도 표시 문구
        String result = String.format("Disease: %.01f%%, Malignancy: %.01f%%", im.getDisease() * 100.0, im.getMalignant() * 100.0);
        // With display mode none the text is empty, but the AmText is still built at (150, 55) and
        // stored; otherwise e.g. disease 0.873 shows as "87.3%".
        if(displaymodeNone) result = "";
        AmText amDiag = new AmText();
        amDiag.setColor(Color.AQUA);
        amDiag.setFontFamily("Arial");
        amDiag.setFontWeight(FontWeight.BOLD);
        amDiag.setTextSize(13.0);
        amDiag.setSourceData(result, 150d, 55d);
        im.setAmDiagText(amDiag);

        // 히트맵 이미지
        if (jsonObj.has("gradCam")) {
            String value = jsonObj.get("gradCam").getAsString();
            // If the Base64 string does not decode, the renderer returns null and no Grad-CAM view
            // is set.
            BufferedImage biHeatMapGradCam = GradCamRenderer.getBiHeatMapFromBase64(value);
            if(biHeatMapGradCam != null){
                Image imgGradCam = SwingFXUtils.toFXImage(biHeatMapGradCam, null);
                ImageView imgViewGradCam = new ImageView(imgGradCam);
                im.setGradCam(imgViewGradCam);
            }
        }

        // diseaseRect를 이미지 모델에 저장한다.(좌표계 변환 필요)
		if(jsonObj.has("diseaseRect")){
			JsonArray arrDisRect = jsonObj.get("diseaseRect").getAsJsonArray();
            Iterator<JsonElement> iDisRcJe = arrDisRect.iterator();
			while(iDisRcJe.hasNext()){
                // Each string is parsed with the model's size ratio and crop origin; a null parse
                // result is skipped, and every valid one is passed to setDiseaseRect in array
                // order.
                Rectangle amRc = im.getCropRect();
                String strRc = iDisRcJe.next().getAsString();
                Rectangle diseaseRc = AiDiseaseRectGeometry.parse(
                        strRc, im.getSizeRatio(), amRc.x, amRc.y);
                if(diseaseRc != null) im.setDiseaseRect(diseaseRc);
			}
		}

        // polygons 저장한다. (여러개의 segment를 포함할 수 있음)
        if(jsonObj.has("polygons")) {
            // The BiRadsData list is emptied only when the reply has a "polygons" key.
            im.getBiRadsData().clear();  // 기존 데이터 초기화

            JsonArray segArr = jsonObj.get("polygons").getAsJsonArray();
            Iterator<JsonElement> itr = segArr.iterator();
            while(itr.hasNext())
            {
                JsonObject subObj = itr.next().getAsJsonObject();
                BiRadsDataModel biRadsData = new BiRadsDataModel();
                // Entries that loadJsonFromAIServer rejects are dropped without a segmentation.
                if(biRadsData.loadJsonFromAIServer(subObj))
                {
                    Segmentation seg = new Segmentation();
                    // Every segment takes a new id from the shared ReportDataSet counter.
                    seg.setId( ReportDataSet.getInstance().make_new_segment_id() );
                    // Segmentation 객체에 고유 ID를 할당한다.

                    double sizeRatio = im.getSizeRatio();

                    Rectangle rc = im.getCropRect();
                    // The Segmentation overload converts area, axis and vertices from the ROI crop
                    // into image coordinates.
                    response_imp(seg, subObj, new Point(rc.x, rc.y), sizeRatio);

                    // BUSData의 PixelSpacing을 적용한다.
                    seg.setPixelSpacing(bd.getPixelSpacingX(), bd.getPixelSpacingY());
                    
					if(im.getParentItem() != null){
						biRadsData.setSizeAsMm_UserDefined( im.getParentItem().getSizeStr() );
						seg.setSopInstanceUid( im.getParentItem().getDcmImg().getSopInstUid() );
                        // With two or more ROIs on the parent item, the segment is grouped under
                        // the item's index and locked.
                        if(im.getParentItem().getRoiCount() >= 2) {
                            seg.setGroupId( im.getParentItem().getIndex() );
                            seg.setGroupLock(true);
                        }
                    }
                    biRadsData.setSegmentation(Enums.SegType.AI, seg);
                    
                    // ROI가 2개 이상이면 세그먼트를 항목 단위 그룹으로 묶는다.
                    if(im.getParentItem() != null && im.getParentItem().getRoiCount() >= 2) {
                        if(biRadsData.getSegmentation( Enums.SegType.AI) != null) {
                            biRadsData.getSegmentation(Enums.SegType.AI).setGroupId(im.getParentItem().getIndex());
                            biRadsData.getSegmentation(Enums.SegType.AI).setGroupLock(true);
                        }
                        if(biRadsData.getSegmentation( Enums.SegType.CUSTOM) != null) {
                            biRadsData.getSegmentation(Enums.SegType.CUSTOM).setGroupId(im.getParentItem().getIndex());
                            biRadsData.getSegmentation(Enums.SegType.CUSTOM).setGroupLock(true);
                        }
                    }                    
                    

                    im.getBiRadsData().add(biRadsData);
                }
            }
            // AI 폴리곤 데이터 없는 경우에도, itemSizeStr을 넣기 위해, 그냥 진행한다.
            if(im.getBiRadsData().isEmpty()) {
                BiRadsDataModel emptyData = new BiRadsDataModel();
                Segmentation emptySeg = new Segmentation();
                emptySeg.setId( ReportDataSet.getInstance().make_new_segment_id() );
                
                if(im.getParentItem() != null){
					emptySeg.setSopInstanceUid( im.getParentItem().getDcmImg().getSopInstUid() );
                    if(im.getParentItem().getRoiCount() >= 2) {
                        emptySeg.setGroupId(im.getParentItem().getIndex());
                        emptySeg.setGroupLock(true);
                    }
                    
                    // itemSizeStr 추가.
                    log.trace("[AI] SizeStr: {}, raw: {}", im.getParentItem().getSizeStr(), im.getParentItem().getSizeOCRStr());
                    emptyData.setSizeAsMm_UserDefined( im.getParentItem().getSizeStr() );
                }

                emptyData.setSegmentation(Enums.SegType.AI, emptySeg);
                im.getBiRadsData().add(emptyData);
            }
        }

        // The category reads the current malignancy of every ROI of the parent item, including
        // ROIs not answered yet, maps each one through diagFinalCategory2 and keeps the highest.
        if(im.getParentItem() != null) {
            im.setPosStr(im.getParentItem().getPositionStr());

            List<Enums.Category> roiCategories = new ArrayList<>();
            for(int roi = 0; roi < im.getParentItem().getRoiCount(); roi++) {
                roiCategories.add(AiDataReceiver.diagFinalCategory2(im.getParentItem().getBiRadsImage(roi).getMalignant()));
            }

            Enums.Category categoryPrimary = BiRadsCategoryResolver.aggregateHighest(roiCategories, Enums.Category.C3);
            im.setCategory(categoryPrimary);
        }
        return true;
    }


	// AI 서버에 응답받은 json 데이터를 segmentation 값에 세팅한다.
	private static boolean response_imp(Segmentation seg, JsonObject segObj, Point roiTopLeft, double sizeRatio) {
        // A null segment or object returns false; a missing or blank key leaves that field
        // unchanged.
        if(seg == null || segObj == null) return false;

		if(segObj.has("area")) {
			String strArea = segObj.get("area").getAsString();
            if(!strArea.isBlank()){
                // The area is divided by sizeRatio; e.g. "400" with ratio 2.0 stores 200.0.
                double areaVal = NumberUtil.safeCastDouble(strArea);
                areaVal /= sizeRatio;   // area 데이터 sizeRatio 처리
                seg.setArea(areaVal);
            }
		}

		if(segObj.has("majorAxis")) {
			String axis = segObj.get("majorAxis").getAsString();
            if(!axis.isBlank()) {
                AiSegmentGeometry.MajorAxis ma = AiSegmentGeometry.parseMajorAxis(
                        axis, sizeRatio, roiTopLeft.x, roiTopLeft.y);
                // Each axis end point is set only when it parsed to a non-null point.
                if(ma.pt1 != null) seg.setPt1(ma.pt1.x, ma.pt1.y);
                if(ma.pt2 != null) seg.setPt2(ma.pt2.x, ma.pt2.y);
            }
		}

		if(segObj.has("vertex")) {
			String vertex = segObj.get("vertex").getAsString();
            if(!vertex.isBlank()) {
                AiSegmentGeometry.VertexBounds vb = AiSegmentGeometry.parseVertices(
                        vertex, sizeRatio, roiTopLeft.x, roiTopLeft.y);
                // Bound and vertex list come from the same parse, so they stay consistent.
                seg.setBound(vb.bound);
                seg.setVertices(vb.points);
			}
		}
        return true;
	}
}
