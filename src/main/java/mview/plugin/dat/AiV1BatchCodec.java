/*
 * Builds batched JSON requests for a classification AI service and a segmentation AI service from
 * the shared BUSData singleton, and writes the services' JSON replies back into that same data.
 * Each request builder splits the caller's item indices into chunks of the configured batch size,
 * adds study metadata, and adds one image entry for each item that has a viewport; it also stores
 * the sent image on the item. Each response handler checks the top-level "result" array and hands
 * every element to a per-item handler, which finds the item by its echoed "index", forces it to a
 * single ROI and stores the results. Segmentation requests send back the crop rectangle and divide
 * point that a classification response stored, so classification results are expected first for
 * the same items.
 */
package mview.plugin.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;

import mview.plugin.mod.AmText;
import mdcpk.cmn.Config;
import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.Viewport;
import mdcpk.dcm.NonBmodeDetector;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;
import mdcpk.img.ImgProc;
import mdcpk.util.core.NumberUtil;

import mview.plugin.alg.AITools;
import mview.plugin.alg.BiRadsCategoryResolver;
import mview.plugin.alg.GradCamWeightParser;
import mview.plugin.alg.OcrAreaRectCodec;
import mview.plugin.service.AiDataReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AiV1BatchCodec {
    
    private static final Logger log = LoggerFactory.getLogger(AiV1BatchCodec.class);
    
    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private AiV1BatchCodec() {
        
    }
        
    /**
     * Returns one request per chunk of indices; for example 45 indices with a batch size of 20
     * give three requests whose image_count is 20, 20 and 5. An empty index list gives an empty
     * result. Every index must resolve to an item, because getViewport is called on it directly,
     * and items without a viewport are left out of image_list even though image_count still counts
     * them.
     */
    public static List<JsonObject> classification_request(List<Integer> indices) {
        List<JsonObject> requestset = new ArrayList<>();

        BUSData bd = BUSData.getInstance();

        // The batch size comes from configuration as text, with "20" as the default; any value
        // safeCastInt turns into zero or less is replaced by 20, so the loop step stays positive
        // and the loop ends.
        int batchcount = NumberUtil.safeCastInt(Config.getInstance().getString("bus/ai/batchedcount", "20"));
        if(batchcount <= 0) {
            batchcount = 20;
        }

        // n is the offset of the current chunk's first index within indices.
        for(int n = 0 ; n < indices.size() ; n += batchcount) {
            JsonObject jsoRequest = new JsonObject();

            // The user id and study metadata are read again for every chunk, so each request
            // carries everything on its own.
            String                  user_id = Global.getInstance().getLoginUsr().getId();
            jsoRequest.addProperty("user_id", user_id);

            // Both flags are fixed; the classification response handler accepts a gradCam value
            // either as a string or as a weight object.
            jsoRequest.addProperty("dicom_path", false);

            jsoRequest.addProperty("gradcam_weight", true);

            String client_version   = Config.getInstance().getVersion();
            jsoRequest.addProperty("client_version", client_version);

            // The last chunk holds the remainder, and this bound also keeps n+m inside indices in
            // the loop below.
            int image_count = Math.min(batchcount, indices.size()-n);
            jsoRequest.addProperty("image_count", image_count);

            String modality = BUSData.getInstance().getStudy().getModality();
            jsoRequest.addProperty("modality", modality);

            String manufacturer = BUSData.getInstance().getStudy().getManufacturer();
            jsoRequest.addProperty("manufacturer", manufacturer);

            String manufacturerModel = BUSData.getInstance().getStudy().getManufacturerModelName();
            jsoRequest.addProperty("manufacturer_model", manufacturerModel);

            jsoRequest.addProperty("model_type", "default");

            JsonArray imageList = new JsonArray();

            for(int m = 0 ; m < image_count ; ++m) {
                BUSDataItem item = bd.getBUSData(indices.get(n+m));
                Viewport    vp  = item.getViewport();

                if(vp!=null)
                {
                    JsonObject jsoImageItem = new JsonObject();

                    DicomImage  dcmImg  = vp.getFirstImage();
                    BufferedImage bi    = dcmImg.getBufferedImage();
                    
                    // The image sent is recorded on the item; the segmentation response reads the
                    // SOP instance UID from a parent item's stored DICOM image.
                    item.setDcmImg(dcmImg);

                    // The caller's index is echoed so the response handler can find the same item
                    // through BUSData.getBUSData.
                    jsoImageItem.addProperty("index", indices.get(n+m));
                    jsoImageItem.addProperty("image_type", "ConvertToGray");
                    // Rows and columns are taken from the image before conversion, so they
                    // describe the original pixel size.
                    jsoImageItem.addProperty("rows", bi.getHeight());
                    jsoImageItem.addProperty("columns", bi.getWidth());

                    // Pixel spacing comes from the BUSData-wide values, so every image in the
                    // batch carries the same spacing.
                    jsoImageItem.addProperty("pixel_spacing_x", bd.getPixelSpacingX());
                    jsoImageItem.addProperty("pixel_spacing_y", bd.getPixelSpacingY());

                    // Sent as 1 when the detector reports a non-B-mode image, otherwise 0.
                    boolean isDoppler = NonBmodeDetector.isNonBmode(dcmImg);
                    jsoImageItem.addProperty("doppler", (isDoppler ? 1 : 0));

                    // The converted image, not the original, is serialized into image_data by
                    // ImgProc.bi2str.
                    bi = ImgProc.convert(bi, 10);
                    jsoImageItem.addProperty("image_data", ImgProc.bi2str(bi));

                    imageList.add(jsoImageItem);
                }
            }

            jsoRequest.add("image_list", imageList);

            requestset.add(jsoRequest);
        }
        return requestset;
    }

    /**
     * Returns true only when "result" is present, is a non-empty array and every element is
     * handled successfully; a missing "result" key also returns false. Elements after a failed one
     * are still processed, so one bad entry does not stop the others from being stored. An element
     * that is not a JSON object makes Gson's getAsJsonObject throw.
     */
    public static boolean classification_response(JsonObject jsonObj) {
        if(jsonObj==null) {
            return false;
        }
        boolean bResult = false;
        
        // The server version and model name are only logged and do not affect the result.
        if (jsonObj.has("version")) {
            String version = jsonObj.get("version").getAsString();
            log.debug("[AI] Classification 응답 AI 서버 버전: {}", version);
        }

        if (jsonObj.has("model_name")) {
            String modelName = jsonObj.get("model_name").getAsString();
            log.debug("[AI] Classification 응답 AI 모델명: {}", modelName);
        }

        if(jsonObj.has("result")) {
            JsonElement resultElement = jsonObj.get("result");
            if(resultElement == null || resultElement.isJsonNull()) {
                log.warn("[AI] Classification 응답: result가 null");
                return false;
            }
            if(!resultElement.isJsonArray()) {
                log.warn("[AI] Classification 응답: result가 JsonArray 아님");
                return false;
            }

            JsonArray   jsaResults  = resultElement.getAsJsonArray();
            if(jsaResults.size()==0) {
                log.warn("[AI] Classification 응답: result 배열이 비어 있음");
                return false;
            }
            
            // Set before the loop and cleared by any element that fails, so it ends true only if
            // all succeed.
            bResult = true;

            for(int n = 0 ; n < jsaResults.size() ; ++n) {
                JsonObject  jsoResult   = jsaResults.get(n).getAsJsonObject();

                if(classification_response_imp(jsoResult)==false) {
                    bResult = false;
                }
            }
        }
        return bResult;
    }
    /**
     * Handles one classification result. It returns false without changing the item when the index
     * is missing, no item matches it, or the error text is non-blank; a blank error string counts
     * as no error. Later failures (a malformed diseaseRect) return false after the scores have
     * already been stored.
     */
    private static boolean classification_response_imp(JsonObject jsonObj) {
        if(jsonObj==null) {
            return false;
        }

        if(jsonObj.has("index")==false) {
            return false;
        }
        
        int index = jsonObj.get("index").getAsInt();
        BUSDataItem item = BUSData.getInstance().getBUSData(index);
        if(item==null) {
            return false;
        }

        if(jsonObj.has("error")) {
            String error = jsonObj.get("error").getAsString();
            if(error.isBlank()==false) {
                log.warn("[AI] Classification 응답 오류 (index {}): {}", index, error);
                return false;
            }
        }

        // The display mode is read once per result and decides whether the malignancy text overlay
        // is filled and shown.
        boolean displaymodeNone = Enums.AIResultDisplayMode.isNone(Config.getInstance().getString("bus/diagnosis/displaymode"));

        // Forcing exactly one ROI means every ROI loop below touches BiRads image 0 only.
        if(item.getRoiCount()!=1) {
            item.setRoiCount(1);
        }

        // The disease score is stored unchanged on each ROI.
        if(jsonObj.has("disease")) {
            double disease = jsonObj.get("disease").getAsDouble();

            for(int roi = 0 ; roi < item.getRoiCount() ; ++roi) {
                item.getBiRadsImage(roi).setDisease(disease);
            }
        }

        if(jsonObj.has("malignant")) {
            double malignant = jsonObj.get("malignant").getAsDouble();
            
            for(int roi = 0 ; roi < item.getRoiCount() ; ++roi)
            {
                item.getBiRadsImage(roi).setMalignant(malignant);

                // Example: a malignant value of 0.873 gives "Malignancy: 87.3%"; empty in display
                // mode none, as on the legacy path.
                String result = displaymodeNone ? "" : String.format("Malignancy: %.01f%%", malignant*100);

                // A new text overlay is built for each ROI and each result, replacing any one set
                // before.
                AmText amDiag = new AmText();
                amDiag.setColor(Color.AQUA);
                amDiag.setFontFamily("Arial");
                amDiag.setFontWeight(FontWeight.BOLD);
                amDiag.setTextSize(13);
                amDiag.setSourceData(result, 150, 55);

                // In display mode none the overlay is still attached, but hidden and with empty
                // text.
                if(displaymodeNone) {
                    amDiag.hide();
                }

                item.getBiRadsImage(roi).setAmDiagText(amDiag);
            }
        }
        
        int org_roi_rect[] = new int[4]; //왼윗, 오아 xy값 모두 포함!
        org_roi_rect[0] = org_roi_rect[1] = org_roi_rect[2] = org_roi_rect[3] =0;

        // A null or non-array diseaseRect fails this item; an empty array means no lesion and
        // processing goes on to gradCam and the category.
        if(jsonObj.has("diseaseRect")) {
            JsonElement diseaseRectElement = jsonObj.get("diseaseRect");
            if(diseaseRectElement == null || diseaseRectElement.isJsonNull()) {
                log.warn("[AI] Classification 응답 (index {}): diseaseRect가 null", index);
                return false;
            }
            if(!diseaseRectElement.isJsonArray()) {
                log.warn("[AI] Classification 응답 (index {}): diseaseRect가 JsonArray 아님", index);
                return false;
            }

            JsonArray jsaRects = diseaseRectElement.getAsJsonArray();
            if(jsaRects.size()==0) {
                log.debug("[AI] Classification 응답 (index {}): diseaseRect 배열이 비어 있음(병변 없음)", index);
            }

            // Each entry may overwrite the crop rectangle, divide point and org_roi_rect, so with
            // several entries the last valid values remain.
            for(int n = 0 ; n < jsaRects.size() ; ++n) {
                JsonObject rect = jsaRects.get(n).getAsJsonObject();

                // fitted_roi is only traced and is not stored.
                if(rect.has("fitted_roi")) {
                    JsonArray jsaRect = rect.get("fitted_roi").getAsJsonArray();
                    log.trace("fitted_roi : {} ", jsaRect);
                }

                if(rect.has("origin_roi")) {
                    JsonArray jsaRect = rect.get("origin_roi").getAsJsonArray();
                    log.trace("origin_roi : {} ", jsaRect);

                    // An origin_roi without exactly four values leaves org_roi_rect and the crop
                    // rectangle as they were.
                    if(jsaRect.size()!=4) {
                        log.trace("org_roi_rect size is wrong");    
                    } else {
                        for(int i = 0; i < 4 ; i++) org_roi_rect[i] = jsaRect.get(i).getAsInt();
                        for(int roi = 0 ; roi < item.getRoiCount() ; ++roi) {
                            // The four values are passed to Rectangle.fromCorners in their array
                            // order.
                            item.getBiRadsImage(roi).setCropRect(Rectangle.fromCorners(jsaRect.get(0).getAsInt(),jsaRect.get(1).getAsInt(),jsaRect.get(2).getAsInt(),jsaRect.get(3).getAsInt()));
                        }
                    }
                }

                // The divide point is stored as a double; segmentation_request later sends it back
                // cast to int.
                if(rect.has("devide_point")) {
                    double devidePoint = rect.get("devide_point").getAsDouble();
                    for(int roi = 0 ; roi < item.getRoiCount() ; ++roi) {
                        item.getBiRadsImage(roi).setDevidePoint(devidePoint);
                    }
                }
            }
        }

        // A string gradCam is decoded as a Base64 heat-map image and an object is parsed as weight
        // data; any other JSON form is ignored. If no heat map results, the Grad-CAM view and crop
        // rectangle are left untouched.
        if(jsonObj.has("gradCam")) {
            JsonElement jseGradCam = jsonObj.get("gradCam");
            if(jseGradCam.isJsonPrimitive()) {
                // 문자열 형식: Base64로 인코딩된 히트맵 이미지
                String  strGradCam = jseGradCam.getAsString();
                BufferedImage biHeatMapGradCam = GradCamRenderer.getBiHeatMapFromBase64(strGradCam);
                if(biHeatMapGradCam!=null) {
                    Image   imgGradCam      = SwingFXUtils.toFXImage(biHeatMapGradCam, null);
                    for(int roi = 0 ; roi < item.getRoiCount() ; ++roi) {
                        // A new ImageView is made for each ROI while the Image is shared, since a
                        // JavaFX node can have only one parent.
                        ImageView   imgViewGradCam  = new ImageView(imgGradCam);
                        item.getBiRadsImage(roi).setGradCam(imgViewGradCam);
                        // The crop rectangle is set again from org_roi_rect, so with no valid
                        // origin_roi it becomes the rectangle with corners 0,0,0,0.
                        item.getBiRadsImage(roi).setCropRect(Rectangle.fromCorners(org_roi_rect[0],org_roi_rect[1],org_roi_rect[2],org_roi_rect[3]));
                    }
                }
            } else if(jseGradCam.isJsonObject()) {
                // 객체 형식: 가중치 데이터로부터 히트맵 생성
                
                JsonObject  jsoGradCam      = jseGradCam.getAsJsonObject();
                // When the parsed weights are not valid, no heat map is built.
                GradCamWeightParser.Result gradCam = GradCamWeightParser.parse(jsoGradCam);
                if(gradCam.valid) {
                    BufferedImage biHeatMapGradCam  = GradCamRenderer.getBiHeatMap(gradCam.weight, gradCam.weightSize, gradCam.tfInputSize, gradCam.tfRoiRect);
                    if(biHeatMapGradCam!=null) {
                        Image   imgGradCam      = SwingFXUtils.toFXImage(biHeatMapGradCam, null);

                        for(int roi = 0 ; roi < item.getRoiCount() ; ++roi) {
                            ImageView   imgViewGradCam  = new ImageView(imgGradCam);
                            item.getBiRadsImage(roi).setGradCam(imgViewGradCam);
                            item.getBiRadsImage(roi).setCropRect(Rectangle.fromCorners(org_roi_rect[0],org_roi_rect[1],org_roi_rect[2],org_roi_rect[3]));
                        }
                    }
                }
            }
        }

        // Each ROI's stored malignant score is mapped to a category by
        // AiDataReceiver.diagFinalCategory2, and the highest is chosen, with C3 passed as the
        // default to aggregateHighest.
        List<Enums.Category> roiCategories = new ArrayList<>();
        for(int roi = 0; roi < item.getRoiCount(); ++roi) {
            roiCategories.add(AiDataReceiver.diagFinalCategory2(item.getBiRadsImage(roi).getMalignant()));
        }

        Enums.Category categoryPrimary = BiRadsCategoryResolver.aggregateHighest(roiCategories, Enums.Category.C3);

        for(int roi = 0 ; roi < item.getRoiCount() ; ++roi)
        {
            // The position string is copied only for images that have a parent item.
            if(item.getBiRadsImage(roi).getParentItem()!=null) {
                item.getBiRadsImage(roi).setPosStr(item.getPositionStr());
            }

            // Every ROI receives the same combined category.
            item.getBiRadsImage(roi).setCategory(categoryPrimary);
        }
        item.resetDiagDone(true);

        return true;
    }

    /**
     * Uses the same batching, metadata and skipping of items without a viewport as
     * classification_request, but sends no dicom_path, gradcam_weight or doppler fields. Each
     * entry adds the caliper OCR strings and the crop rectangle and divide point of BiRads image
     * 0, so that image must exist on every item sent.
     */
    public static List<JsonObject> segmentation_request(List<Integer> indices) {
        List<JsonObject> requestset = new ArrayList<>();

        BUSData bd = BUSData.getInstance();

        int batchcount = NumberUtil.safeCastInt(Config.getInstance().getString("bus/ai/batchedcount", "20"));
        if(batchcount <= 0) {
            batchcount = 20;
        }

        for(int n = 0 ; n < indices.size() ; n += batchcount) {
            JsonObject jsoRequest = new JsonObject();

            String                  user_id = Global.getInstance().getLoginUsr().getId();
            jsoRequest.addProperty("user_id", user_id);

            String client_version   = Config.getInstance().getVersion();
            jsoRequest.addProperty("client_version", client_version);

            int image_count = Math.min(batchcount, indices.size()-n);
            jsoRequest.addProperty("image_count", image_count);

            String modality = BUSData.getInstance().getStudy().getModality();
            jsoRequest.addProperty("modality", modality);

            String manufacturer = BUSData.getInstance().getStudy().getManufacturer();
            jsoRequest.addProperty("manufacturer", manufacturer);

            String manufacturerModel = BUSData.getInstance().getStudy().getManufacturerModelName();
            jsoRequest.addProperty("manufacturer_model", manufacturerModel);

            jsoRequest.addProperty("model_type", "default");

            JsonArray imageList = new JsonArray();

            for(int m = 0 ; m < image_count ; ++m) {
                BUSDataItem item = bd.getBUSData(indices.get(n+m));
                Viewport    vp  = item.getViewport();

                if(vp!=null)
                {
                    JsonObject jsoImageItem = new JsonObject();

                    DicomImage  dcmImg  = vp.getFirstImage();
                    BufferedImage bi    = dcmImg.getBufferedImage();
                    
                    item.setDcmImg(dcmImg);

                    jsoImageItem.addProperty("index", indices.get(n+m));
                    jsoImageItem.addProperty("image_type", "ConvertToGray");
                    jsoImageItem.addProperty("rows", bi.getHeight());
                    jsoImageItem.addProperty("columns", bi.getWidth());

                    jsoImageItem.addProperty("pixel_spacing_x", bd.getPixelSpacingX());
                    jsoImageItem.addProperty("pixel_spacing_y", bd.getPixelSpacingY());

                    // The caliper array holds two strings in a fixed order: the size OCR text
                    // first, then the position OCR text.
                    JsonArray   jsaOCR = new JsonArray();
                    jsaOCR.add(item.getSizeOCRStr());
                    jsaOCR.add(item.getPositionOCRStr());

                    jsoImageItem.add("caliper", jsaOCR);

                    JsonArray jsaRect = new JsonArray();
                    // The stored crop rectangle is turned into integer corners by OcrAreaRectCodec
                    // and appended in the order returned.
                    for(int corner : OcrAreaRectCodec.toServerCornerInts(item.getBiRadsImage(0).getCropRect())) {
                        jsaRect.add(corner);
                    }
                    jsoImageItem.add("origin_roi", jsaRect);
                    // The cast drops the fraction, so a divide point of 312.8 is sent as 312.
                    jsoImageItem.addProperty("devide_point", (int)(item.getBiRadsImage(0).getDevidePoint()));

                    bi = ImgProc.convert(bi, 10);
                    jsoImageItem.addProperty("image_data", ImgProc.bi2str(bi));

                    imageList.add(jsoImageItem);
                }
            }
            jsoRequest.add("image_list", imageList);

            requestset.add(jsoRequest);
        }

        return requestset;
    }
    /**
     * Same contract as classification_response: true only when "result" is a non-empty array and
     * each element succeeds, with later elements still processed after a failure.
     */
    public static boolean segmentation_response(JsonObject jsonObj) {
        if(jsonObj==null) {
            return false;
        }
        boolean bResult = false;
        
        if (jsonObj.has("version")) {
            String version = jsonObj.get("version").getAsString();
            log.debug("[AI] Segmentation 응답 AI 서버 버전: {}", version);
        }

        if (jsonObj.has("model_name")) {
            String modelName = jsonObj.get("model_name").getAsString();
            log.debug("[AI] Segmentation 응답 AI 모델명: {}", modelName);
        }

        if(jsonObj.has("result")) {
            JsonElement resultElement = jsonObj.get("result");
            if(resultElement == null || resultElement.isJsonNull()) {
                log.warn("[AI] Segmentation 응답: result가 null");
                return false;
            }
            if(!resultElement.isJsonArray()) {
                log.warn("[AI] Segmentation 응답: result가 JsonArray 아님");
                return false;
            }

            JsonArray   jsaResults  = resultElement.getAsJsonArray();
            if(jsaResults.size()==0) {
                log.warn("[AI] Segmentation 응답: result 배열이 비어 있음");
                return false;
            }
            
            bResult = true;

            for(int n = 0 ; n < jsaResults.size() ; ++n) {
                JsonObject  jsoResult   = jsaResults.get(n).getAsJsonObject();

                if(segmentation_response_imp(jsoResult)==false) {
                    bResult = false;
                }
            }
        }
        return bResult;
    }
    /**
     * Handles one segmentation result with the same index, item and error checks as the
     * classification handler. It returns true once those checks pass and polygons, if present, are
     * a JSON array, even when single polygons are skipped.
     */
    private static boolean segmentation_response_imp(JsonObject jsonObj) {
        if(jsonObj==null) {
            return false;
        }

        if(jsonObj.has("index")==false) {
            return false;
        }

        int index = jsonObj.get("index").getAsInt();
        BUSDataItem item = BUSData.getInstance().getBUSData(index);
        if(item==null) {
            return false;
        }

        if(jsonObj.has("error")) {
            String error = jsonObj.get("error").getAsString();
            if(error.isBlank()==false) {
                log.warn("[AI] Segmentation 응답 오류 (index {}): {}", index, error);
                return false;
            }
        }

        if(item.getRoiCount()!=1) {
            item.setRoiCount(1);
        }

        // After the ROI count is forced to one, this is the image the polygons are written to.
        BiRadsImageModel im = item.getBiRadsImage();

        if(jsonObj.has("polygons")) {
            JsonElement polygonsElement = jsonObj.get("polygons");
            if(polygonsElement == null || polygonsElement.isJsonNull()) {
                log.warn("[AI] Segmentation 응답 (index {}): polygons가 null", index);
                return false;
            }
            if(!polygonsElement.isJsonArray()) {
                log.warn("[AI] Segmentation 응답 (index {}): polygons가 JsonArray 아님", index);
                return false;
            }

            JsonArray jsaPolygons = polygonsElement.getAsJsonArray();
            // polygons 배열이 비어 있으면 병변 없음으로 보고 계속 진행한다
            if(jsaPolygons.size()==0) {
                log.debug("[AI] Segmentation 응답 (index {}): polygons 배열이 비어 있음(병변 없음)", index);
            }

            // The data list is padded up to the number of polygons and never shrunk, so polygon n
            // always has a data model at position n. New models take the parent item's size string
            // as their user-defined size.
            while(im.getBiRadsData().size() < jsaPolygons.size()) {
                BiRadsDataModel dataModel = new BiRadsDataModel();

                if(im.getParentItem()!=null) {
                    dataModel.setSizeAsMm_UserDefined(im.getParentItem().getSizeStr());
                }

                im.getBiRadsData().add(dataModel);
            }
            
            // Each polygon takes a new segment id from ReportDataSet, even if it is skipped later.
            for(int n = 0 ; n < jsaPolygons.size() ; ++n) {
                JsonObject  jsoPolygon  = jsaPolygons.get(n).getAsJsonObject();
                Segmentation    seg     = new Segmentation();
                seg.setId(ReportDataSet.getInstance().make_new_segment_id());
                if(jsoPolygon.has("vtx_index")) {
                    int vtx_index = jsoPolygon.get("vtx_index").getAsInt();
                    // The assert is checked only when assertions are enabled; otherwise vtx_index
                    // has no effect.
                    assert vtx_index == n;
                }               
                // When total_point is absent the expected count is 0, so only polygons without
                // points will pass the check below.
                int nTotalPoint = 0;
                if(jsoPolygon.has("total_point")) {
                    nTotalPoint = jsoPolygon.get("total_point").getAsInt();
                }

                List<Integer> xpoint = new ArrayList<>();
                List<Integer> ypoint = new ArrayList<>();

                if(jsoPolygon.has("x_point")) {
                    JsonElement xPointElement = jsoPolygon.get("x_point");
                    if(xPointElement == null || xPointElement.isJsonNull()) {
                        log.warn("[AI] Segmentation 응답 (index {} polygon {}): x_point가 null", index, n);
                        // Skipping this polygon leaves its data model with whatever segmentation
                        // it already held.
                        continue;
                    }
                    if(!xPointElement.isJsonArray()) {
                        log.warn("[AI] Segmentation 응답 (index {} polygon {}): x_point가 JsonArray 아님", index, n);
                        continue;
                    }

                    JsonArray   jsaXPoint   = xPointElement.getAsJsonArray();
                    // A size mismatch is only logged here; the count check after both arrays are
                    // read then rejects the polygon.
                    if(jsaXPoint.size()!=nTotalPoint) {
                        log.warn("[AI] Segmentation 응답 (index {} polygon {}): x_point 크기 불일치 (expected: {}, actual: {})", index, n, nTotalPoint, jsaXPoint.size());
                    }
                    
                    for(int m = 0 ; m < jsaXPoint.size() ; ++m) {
                        int nXPt = jsaXPoint.get(m).getAsInt();
                        xpoint.add(nXPt);
                    }
                }

                if(jsoPolygon.has("y_point")) {
                    JsonElement yPointElement = jsoPolygon.get("y_point");
                    if(yPointElement == null || yPointElement.isJsonNull()) {
                            log.warn("[AI] Segmentation 응답 (index {} polygon {}): y_point가 null", index, n);
                            continue;
                    }
                    if(!yPointElement.isJsonArray()) {
                        log.warn("[AI] Segmentation 응답 (index {} polygon {}): y_point가 JsonArray 아님", index, n);
                        continue;
                    }

                    JsonArray   jsaYPoint   = yPointElement.getAsJsonArray();
                    if(jsaYPoint.size()!=nTotalPoint) {
                        log.warn("[AI] Segmentation 응답 (index {} polygon {}): y_point 크기 불일치 (expected: {}, actual: {})", index, n, nTotalPoint, jsaYPoint.size());
                    }
                    
                    for(int m = 0 ; m < jsaYPoint.size() ; ++m) {
                        int nYPt = jsaYPoint.get(m).getAsInt();
                        ypoint.add(nYPt);
                    }
                }
                // Both lists must match total_point. With total_point 0 and no points the polygon
                // is still accepted, with an empty vertex list and a zero-size bound at 0,0.
                if(xpoint.size()==nTotalPoint && ypoint.size()==nTotalPoint) {
                    List<Point>	pts	= new ArrayList<>();
                    // 최소외접 사각형 정보 계산
                    double	dLeft, dRight, dTop, dBottom;
                    // Extreme starting values let the first point set all four edges; with no
                    // points they stay 0.
                    dLeft		= (nTotalPoint > 0 ? Double.MAX_VALUE : 0);
                    dTop		= (nTotalPoint > 0 ? Double.MAX_VALUE : 0);
                    dRight		= (nTotalPoint > 0 ? -Double.MAX_VALUE : 0);
                    dBottom		= (nTotalPoint > 0 ? -Double.MAX_VALUE : 0);

                    for(int m = 0 ; m < nTotalPoint ; ++m) {
                        double x		= xpoint.get(m);
                        double y		= ypoint.get(m);

                        pts.add(new Point(x,y));

                        // For points (10,40), (30,20) and (25,50) the edges become left 10, right
                        // 30, top 20 and bottom 50, giving a bound at (10,20) with width 20 and
                        // height 30.
                        dLeft	= (x<dLeft		? x : dLeft);
                        dRight	= (x>=dRight	? x : dRight);
                        dTop	= (y<dTop		? y : dTop);
                        dBottom	= (y>=dBottom	? y : dBottom);
                    }

                    double	dWidth = dRight - dLeft, dHeight = dBottom - dTop; 
                    Rectangle	rect = new Rectangle(dLeft, dTop, dWidth, dHeight);

                    seg.setBound(rect);
                    seg.setVertices(pts);

                    // Bound and vertices are set first because AITools.calcAreaAndAxis works on
                    // the segmentation object passed in.
                    AITools.calcAreaAndAxis(seg);
                    log.trace("[AI] Segmentation 폴리곤 정점 수: {}", pts.size());

                    // Pixel spacing comes from the BUSData-wide values, as in the requests.
                    seg.setPixelSpacing(BUSData.getInstance().getPixelSpacingX(),BUSData.getInstance().getPixelSpacingY());

                    // The padding loop above guarantees that index n exists.
                    BiRadsDataModel biRadsData = (BiRadsDataModel) im.getBiRadsData().get(n);

                    if(im.getParentItem()!=null) {
                        biRadsData.setSizeAsMm_UserDefined(im.getParentItem().getSizeStr());
                        // The SOP instance UID comes from the DICOM image the request builder
                        // stored on the item.
                        seg.setSopInstanceUid(im.getParentItem().getDcmImg().getSopInstUid());
                    }

                    // The result is stored under the AI segmentation type, replacing any earlier
                    // AI segmentation for this data model.
                    biRadsData.setSegmentation(Enums.SegType.AI, seg);
                } else {
                    log.warn("[AI] Segmentation 응답 (index {} segmentation {}): 포인트 개수 불일치", index, n);
                }
            }
        }

        // Reached even when every polygon was skipped or no polygons key was present.
        item.resetDiagDone(true);

        return true;
    }
}
