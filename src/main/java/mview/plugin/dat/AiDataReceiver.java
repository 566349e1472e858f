/*
 * Fetches per-image AI analysis results from a report server, checks them against OCR position and
 * size strings and client-side crop regions, and writes the parsed scores, regions, heatmaps and
 * segmentations into the items held by the BUSData singleton. The main path runs from
 * checkServerBatchedAIResult through initializeViewports, loadAIResults (GlobalBUS cache, then
 * AIResultCache, then batched POSTs), processAIResults, getAIResult (validateResponse, setupROI,
 * parseAndApplyAIResults into aiDiagBreastLegacy.response) and displayWarningIfNeeded. The nested
 * aiDiagBreastV1 class builds batched classification and segmentation requests and applies their
 * responses; segmentation requests read the crop rect and divide point that a classification
 * response stored earlier. Shared state lives in the Config, BUSData, GlobalBUS and AIResultCache
 * singletons. Helpers also turn Grad-CAM weights or encoded images into semi-transparent heatmaps
 * and map malignancy scores to categories.
 */
package mview.plugin.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;

import mdcpk.cmn.Config;
import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Enums.AIResultDisplayMode;
import mdcpk.cmn.Enums.Category;
import mdcpk.cmn.Enums.SegType;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.cmn.Viewport;
import mdcpk.fx.MyFxAlert;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;
import mdcpk.img.ImgProc;
import mdcpk.mod.StudyModel;
import mdcpk.net.APIResult;
import mdcpk.net.EssentialLOG;
import mdcpk.net.HttpPostMessenger;
import mdcpk.net.HttpPostMessenger.MethodType;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.util.core.NumberUtil;
import mdcpk.util.ui.ScreenPositionUtil;
import mdcpk.util.ui.ScreenPositionUtil.PluginName;

import mview.plugin.alg.AITools;
import mview.plugin.alg.CropTools;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.mod.AmText;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, including the nested classes and enums, so callers never create an
 * instance; all state that persists between calls lives in the singletons it reads and writes.
 */
public class AiDataReceiver {

	/**
	 * Centre of the raw malignancy range, used both to shift scores and as a threshold. A raw
	 * score of 0.75 normalizes to (0.75 - 0.5) * 2 = 0.5.
	 */
	private static final double _MAL_SCORE = 0.5;
	/**
	 * Public and non-final, so other code can change it at runtime.
	 */
	public static double ML_INPUT_SIZE_PX = 384.;
    /**
     * Initialized before the static block at the end of the class, because static initializers run
     * in textual order, so that block can already log through it.
     */
    protected static Logger log = LoggerFactory.getLogger(AiDataReceiver.class);
    /**
     * Shared by loadAIResults and loadServerBatchedAIResult; both set its timeouts before each
     * request because the instance is static and reused. The config key is read at class
     * initialization, so it must be available before the class is first touched.
     */
    static HttpPostMessenger _iPostAIResultsFind = new HttpPostMessenger(MethodType.POST, Config.getInstance().getString("common/server/Login_Report/connect"), "/AIResultsFind2");
    /**
     * Used only by AIResultAdd and points at the same configured server as the lookup messenger.
     */
    static HttpPostMessenger _iPostAIResultAdd = new HttpPostMessenger(MethodType.POST, Config.getInstance().getString("common/server/Login_Report/connect"), "/AIResultAdd");
    
    /**
     * Returns true only when the feature flag is on, BUSData holds items, and every item ends with
     * a usable result (no DEFECT and no missing entry). nMaxBatched is the request batch size and
     * must be positive: with zero the batch loop never advances. prgUpdater may be null; when set
     * it receives an integer progress value after each server batch.
     */
    public static boolean checkServerBatchedAIResult(AnchorPane pane, int nMaxBatched, Function<Integer,Void> prgUpdater)
    {
        log.info("[AI결과체크] checkServerBatchedAIResult 시작");

        Config cfg = Config.getInstance();
        boolean aiEnabled = cfg.getBoolean("bus/ai/breast/enableairesult", false);
        log.info("[AI결과체크] bus/ai/breast/enableairesult = {}", aiEnabled);
        // Disabled feature returns before any viewport is created or request is sent.
        if (!aiEnabled)
        {
            log.info("[AI결과체크] AI 결과 기능 비활성화 상태 → false 반환");
            return false;
        }

        BUSData bd = BUSData.getInstance();
        log.info("[AI결과체크] BUSData 크기 = {}", bd.size());
        // An empty study also returns false, so callers treat "nothing to check" the same as
        // "results not ready".
        if (bd.isEmpty())
        {
            log.info("[AI결과체크] BUSData가 비어있음 → false 반환");
            return false;
        }

        // 1단계: Viewport 초기화
        log.info("[AI결과체크] 1단계: Viewport 초기화 시작");
        // Viewports are created before results are loaded and processed, so each item is already
        // attached to a pane-sized view when its result is applied.
        initializeViewports(pane, bd);

        // 2단계: AI 결과 로드 (캐시 + 서버)
        log.info("[AI결과체크] 2단계: AI 결과 로드 시작 (캐시 + 서버)");
        // May return the object stored in GlobalBUS by loadServerBatchedAIResult, in which case no
        // per-SOP cache lookup or request happens.
        JsonObject allResponse = loadAIResults(bd, nMaxBatched, prgUpdater);
        log.info("[AI결과체크] AI 결과 로드 완료, 응답 크기 = {}", allResponse != null ? allResponse.size() : "null");

        // 3단계: AI 결과 처리 및 집계
        log.info("[AI결과체크] 3단계: AI 결과 처리 시작");
        // Also clears items that have no server entry and writes OCR strings and AI data into the
        // others as a side effect.
        AIResultSummary summary = processAIResults(bd, allResponse);
        log.info("[AI결과체크] AI 결과 처리 완료: resultcheck={}, defect={}, no_exist={}, totalSize={}",
                 summary.resultcheck, summary.defect, summary.no_exist, summary.totalSize);

        // 4단계: 경고 표시 (필요 시)
        displayWarningIfNeeded(cfg, summary);

        log.info("[AI결과체크] 최종 결과: {} (true=SmartReport로 이동, false=BreastUS 유지)", summary.resultcheck);
        return summary.resultcheck;
    }

    /**
     * Items without a DicomImage keep whatever viewport they had. The pane's current width and
     * height are used, so calling this before the pane is laid out gives zero-sized viewports.
     */
    private static void initializeViewports(AnchorPane pane, BUSData bd)
    {
        for (int i = 0; i < bd.size(); i++)
        {
            BUSDataItem item = bd.getBUSData(i);
            DicomImage dcmImg = item.getDcmImg();
            if (dcmImg != null)
            {
                Viewport vp = loadAttach(bd.getStudy(), dcmImg, pane);
                item.setViewport(vp);
            }
        }
    }

    /**
     * Lookup order is fixed: a non-null GlobalBUS object is returned as it is, even if it lacks
     * some SOP UIDs; otherwise each SOP is taken from AIResultCache and only the misses are
     * requested from the server. SOP UIDs that never get an entry are simply absent from the
     * result, which processAIResults counts as NO_EXIST.
     */
    private static JsonObject loadAIResults(BUSData bd, int nMaxBatched, Function<Integer,Void> prgUpdater)
    {
        // 글로벌 캐시 먼저 확인
        JsonObject allResponse = GlobalBUS.getInstance().getJsonAiResult();
        // The global object is not filtered or merged with the per-SOP cache, so any item it lacks
        // counts as missing later.
        if (allResponse != null)
        {
            return allResponse;
        }

        allResponse = new JsonObject();
        AIResultCache cache = AIResultCache.getInstance();

        // 1. 캐시에서 먼저 확인 - 필요한 SOP Instance UID 수집
        List<String> uncachedSopIds = new ArrayList<>();
        for (int i = 0; i < bd.size(); i++)
        {
            BUSDataItem item = bd.getBUSData(i);
            // Every item must have a DicomImage here; this loop does not skip null images the way
            // initializeViewports does.
            String sopId = item.getDcmImg().getSopInstUid();

            JsonObject cachedResult = cache.get(sopId);
            if (cachedResult != null)
            {
                allResponse.add(sopId, cachedResult);
                log.trace("캐시에서 AI 결과 로드: {}", sopId);
            }
            else
            {
                uncachedSopIds.add(sopId);
            }
        }

        // 2. 캐시에 없는 것들만 서버 요청
        for (int n = 0; n < uncachedSopIds.size(); n += nMaxBatched)
        {
            int nS = n;
            int nE = Math.min(n + nMaxBatched, uncachedSopIds.size());
            JsonObject jsoRequest = new JsonObject();
            JsonArray jsoArrays = new JsonArray();
            jsoRequest.add("SOPIds", jsoArrays);
            for (int i = nS; i < nE; i++)
            {
                String strSopInstUid = uncachedSopIds.get(i);
                JsonObject itemRequest = new JsonObject();
                itemRequest.addProperty("SOPId", strSopInstUid);
                jsoArrays.add(itemRequest);
            }
            _iPostAIResultsFind.setTimeout(5000, 10000);
            APIResult apiResult = _iPostAIResultsFind.requestPost(jsoRequest);
            // A failed batch ends the loop with break rather than return, so results from earlier
            // batches and cache hits are still returned.
            if (!apiResult.isSuccess())
            {
                log.error("loadAIResults failed: {} (ErrorType: {})",
                         apiResult.getErrorAsString(), apiResult.getErrorType());
                break;
            }

            JsonObject response = apiResult.getResultAsJsonObject();
            // An empty or missing response body also stops all later batches.
            if (response == null || response.size() == 0)
            {
                break;
            }
            // 서버에서 받은 결과를 응답에 추가하고 캐시에도 저장
            for (int i = nS; i < nE; i++)
            {
                String sopId = uncachedSopIds.get(i);
                // The response is keyed by SOP UID. Entries that are absent or not JSON objects
                // are neither added nor cached, so they are requested again on the next call.
                JsonElement response_one_jse = response.get(sopId);
                if (response_one_jse != null && response_one_jse.isJsonObject())
                {
                    JsonObject response_one = response_one_jse.getAsJsonObject();
                    allResponse.add(sopId, response_one);
                    cache.put(sopId, response_one);  // 캐시에 저장
                }
            }
            // loading
            if (prgUpdater != null)
            {
                // Progress runs from about 45 up to 90. With 100 items all uncached, after the
                // first 50 it sends (int)(45 * 1.5) = 67. Because nE counts only uncached UIDs
                // while the divisor is the full item count, the last value stays below 90 when
                // some items came from the cache: 60 uncached of 100 ends at (int)(45 * 1.6) = 72.
                prgUpdater.apply((int)(45 * (1+(double)nE / bd.size())));
            }
        }
        return allResponse;
    }

    /**
     * Walks items in index order. Items without a server entry are cleared and counted as missing.
     * The others get their client crop regions from CropTools.autoCrop and go through getAIResult.
     * SKIP and OK add to neither counter, NO_EXIST and DEFECT add to their counters, and
     * NO_RESPONSE stops the loop at once with resultcheck false.
     */
    private static AIResultSummary processAIResults(BUSData bd, JsonObject allResponse)
    {
        int defect = 0;
        int no_exist = 0;

        for (int n = 0; n < bd.size(); n++)
        {
            BUSDataItem item = bd.getBUSData(n);
            String sopUid = item.getDcmImg().getSopInstUid();

            if (!allResponse.has(sopUid))
            {
                log.info("[AI결과처리] item[{}] SOP={} → 서버 응답에 없음 (NO_EXIST)", n, sopUid);
                item.clear();
                no_exist++;
                continue;
            }

            // ROIs are computed per item index before the result is applied, because setupROI
            // compares their count with the regions the server stored.
            List<Rectangle> listRc = CropTools.autoCrop(n);
            JsonObject response_one = allResponse.get(sopUid).getAsJsonObject();
            retAIResult result = getAIResult(item, response_one, listRc, true);

            log.info("[AI결과처리] item[{}] SOP={} → getAIResult={}", n, sopUid, result);

            // 즉시 실패 처리
            if (result == retAIResult.NO_RESPONSE)
            {
                log.warn("[AI결과처리] NO_RESPONSE 발생 → 즉시 실패 반환");
                // Items after this one are left unprocessed, and totalSize still reports the full
                // item count.
                return new AIResultSummary(false, defect, no_exist, bd.size());
            }
            else if (result == retAIResult.NO_EXIST)
            {
                no_exist++;
            }
            else if (result == retAIResult.DEFECT)
            {
                defect++;
            }
        }

        // Example: 10 items with 1 defective and 0 missing gives false; 10 items that are all OK
        // or SKIP gives true.
        boolean resultcheck = (defect == 0 && no_exist == 0);
        log.info("[AI결과처리] 최종 집계: defect={}, no_exist={}, resultcheck={}", defect, no_exist, resultcheck);
        return new AIResultSummary(resultcheck, defect, no_exist, bd.size());
    }

    /**
     * Builds the warning text and then asks the server's /info endpoint, with 1000/1000 timeouts,
     * for optional version and last-date fields. The request is sent on the calling thread even
     * when automatic diagnosis later suppresses the toast. Request failures and exceptions are
     * logged, and the toast still shows without server info.
     */
    private static void displayWarningIfNeeded(Config cfg, AIResultSummary summary)
    {
        if (summary.defect != 0 || summary.no_exist != 0)
        {
            // With 2 missing, 1 defective and 10 items the text is "get AI Result : 2/1/10
            // (empty/defect/all)".
            String res = String.format("get AI Result : %d/%d/%d (empty/defect/all)", summary.no_exist, summary.defect, summary.totalSize);
            log.trace(res);

            HttpPostMessenger iInfo = new HttpPostMessenger(MethodType.POST, Config.getInstance().getString("common/server/Login_Report/connect"), "/info");
            JsonObject jsonResp = null;
            try
            {
                iInfo.setTimeout(1000, 1000);
                JsonObject emptyBody = new JsonObject();
                APIResult apiResult = iInfo.requestPost(emptyBody);
                if (!apiResult.isSuccess())
                {
                    log.error("displayWarningIfNeeded /info request failed: {} (ErrorType: {})",
                             apiResult.getErrorAsString(), apiResult.getErrorType());
                }
                else
                {
                    jsonResp = apiResult.getResultAsJsonObject();
                }
            }
            catch(Exception ex)
            {
                log.error("displayWarningIfNeeded /info request exception", ex);
            }

            // When both keys are present the text reads "version": "V", "last-date": "D"; with
            // only last-date there is no leading separator, and with only version it ends with a
            // trailing ", ".
            String infoString = "";
            if (jsonResp != null)
            {
                if (jsonResp.has("version"))
                {
                    infoString += "\"version\": \"" + jsonResp.get("version").getAsString() + "\", ";
                }
                if(jsonResp.has("last-date"))
                {
                    infoString += "\"last-date\": \"" + jsonResp.get("last-date").getAsString() + "\"";
                }
            }

            // 자동 진단이 켜져 있으면 경고를 띄우지 않는다.
            if (!cfg.getBoolean("bus/diagnosis/autorun", false))
            {
                String toastMessage = String.format("AI results are not good enough.\n%s\n%s\nPlease press the diagnosis button.", infoString, res);
                // The toast is posted to the JavaFX application thread, because this method can
                // run on a worker thread during result loading.
                Platform.runLater(() -> {
                    MyFxAlert.showToast(toastMessage,
                                       MyFxAlert.NORMAL_WAIT,
                                       Pos.BOTTOM_RIGHT,
                                       Alert.AlertType.WARNING);
                });
                log.warn("AI results incomplete: {}", res);
            }
        }
    }

    /**
     * Plain result holder for processAIResults. totalSize is always the full BUSData size, even
     * when the loop stopped early.
     */
    private static class AIResultSummary
    {
        boolean resultcheck;
        int defect;
        int no_exist;
        int totalSize;

        AIResultSummary(boolean resultcheck, int defect, int no_exist, int totalSize)
        {
            this.resultcheck = resultcheck;
            this.defect = defect;
            this.no_exist = no_exist;
            this.totalSize = totalSize;
        }
    }
    
    /**
     * Prefetches results for every image into GlobalBUS in fixed batches of 50, without touching
     * AIResultCache. Any failed batch or null response returns at once and discards the results
     * gathered so far, so GlobalBUS keeps its previous value. loadAIResults later returns the
     * stored object as a whole.
     */
    public static void loadServerBatchedAIResult()
    {
        Config cfg = Config.getInstance();
        if (cfg.getBoolean("bus/ai/breast/enableairesult", false))
        {
            BUSData bd = BUSData.getInstance();
            List<DicomImage> dcmImgs = bd.getDicomImage();
            if(dcmImgs == null || dcmImgs.isEmpty())
            {
                return;
            }
            JsonObject allResponse = new JsonObject();
            int nMaxBatched = 50;
            for (int n = 0; n < dcmImgs.size(); n+= nMaxBatched)
            {
                int nS = n;
                int nE = Math.min(n+nMaxBatched, dcmImgs.size());
                JsonObject jsoRequest = new JsonObject();
                JsonArray jsoArrays = new JsonArray();
                jsoRequest.add("SOPIds", jsoArrays);
                for (int i = nS; i < nE; i++)
                {
                    String strSopInstUid = dcmImgs.get(i).getSopInstUid();
                    JsonObject itemRequest = new JsonObject();
                    itemRequest.addProperty("SOPId", strSopInstUid);
                    jsoArrays.add(itemRequest);
                }
                _iPostAIResultsFind.setTimeout(5000, 10000);
                APIResult apiResult = _iPostAIResultsFind.requestPost(jsoRequest);
                if (!apiResult.isSuccess())
                {
                    log.error("loadServerBatchedAIResult failed: {} (ErrorType: {})",
                             apiResult.getErrorAsString(), apiResult.getErrorType());
                    return;
                }

                JsonObject response = apiResult.getResultAsJsonObject();
                if (response == null)
                {
                    return;
                }
                for (int i = nS; i < nE; i++)
                {
                    String strSopInstUid = dcmImgs.get(i).getSopInstUid();
                    // Entries are looked up by SOP UID and copied as they are, so images the
                    // server does not know are simply absent from the stored object.
                    if (response.has(strSopInstUid))
                    {
                        JsonObject response_one = response.get(strSopInstUid).getAsJsonObject();
                        allResponse.add(strSopInstUid, response_one);
                    }
                }
            }

            // allResponse 결과를 GlobalBUS에 추가 한다.
            GlobalBUS.getInstance().setJsonAiResult(allResponse);
        }
    }

    /**
     * Decides whether one server entry is complete enough, and as a side effect stores its OCR
     * length and position strings in the item. Both OCR keys must be present, but JSON null or
     * blank values are accepted as empty strings. If doNotNeedAI says the image needs no AI, the
     * entry passes without an AiResult. Otherwise AiResult must exist and contain a polygons key.
     */
    private static boolean checkAIResultSub(BUSDataItem item, JsonObject response)
    {
        String sopUid = item.getDcmImg() != null ? item.getDcmImg().getSopInstUid() : "unknown";
        log.debug("[AI결과검증] SOP={} 서버 응답 원본: {}", sopUid, response.toString());

        if(!(response.has("OcrLenResult") && response.has("OcrPosResult")))
        {
            log.info("[AI결과검증] SOP={} → DEFECT: OcrLenResult 또는 OcrPosResult 필드 없음 (has OcrLen={}, has OcrPos={})",
                     sopUid, response.has("OcrLenResult"), response.has("OcrPosResult"));
            return false;
        }
        JsonElement ocrLenElement = response.get("OcrLenResult");
        String OcrLenResult = "";
        if(ocrLenElement != null && !ocrLenElement.isJsonNull())
        {
            OcrLenResult = ocrLenElement.getAsString();
            if (OcrLenResult == null) OcrLenResult = "";
        }
        if (OcrLenResult.isBlank()) {
            log.debug("[AI결과검증] SOP={}: OcrLenResult가 비어있음 (계속 진행)", sopUid);
        }

        JsonElement ocrPosElement = response.get("OcrPosResult");
        String OcrPosResult = "";
        if(ocrPosElement != null && !ocrPosElement.isJsonNull())
        {
            OcrPosResult = ocrPosElement.getAsString();
            if (OcrPosResult == null) OcrPosResult = "";
        }
        if (OcrPosResult.isBlank()) {
            log.debug("[AI결과검증] SOP={}: OcrPosResult가 비어있음 (계속 진행)", sopUid);
        }

        // Must run before doNotNeedAI below, because that check reads the strings back from the
        // item rather than from the response.
        item.setSizeStr(OcrLenResult,false);
        item.setPositionStr(OcrPosResult,false);

        if (doNotNeedAI(item.getPositionOCRStr(), item.getSizeStr()))
        {
            log.info("[AI결과검증] SOP={} → OK (doNotNeedAI=true): Position='{}', Size='{}'",
                     sopUid, item.getPositionOCRStr(), item.getSizeStr());
            return true;
        }
        if(!response.has("AiResult"))
        {
            log.info("[AI결과검증] SOP={} → DEFECT: AiResult 필드 없음 (Position='{}', Size='{}')",
                     sopUid, item.getPositionOCRStr(), item.getSizeStr());
            return false;
        }
        JsonObject jsoRect0 = (JsonObject)response.get("AiResult");
        if(!jsoRect0.has("polygons"))
        {
            log.info("[AI결과검증] SOP={} → DEFECT: AiResult에 polygons 필드 없음", sopUid);
            return false;
        }
        log.info("[AI결과검증] SOP={} → OK: 모든 검증 통과", sopUid);
        return true;
    }

    /**
     * Returns null to mean "continue to ROI setup" and otherwise a final status. The order
     * matters: a null response is NO_RESPONSE, "result": false is NO_EXIST, and a missing or true
     * "result" continues. The item is then cleared, checked with checkAIResultSub (DEFECT on
     * failure), and cleared again if it needs no AI (SKIP).
     */
    private static retAIResult validateResponse(BUSDataItem item, JsonObject response, boolean bShowAlert) {
        String sopUid = item.getDcmImg() != null ? item.getDcmImg().getSopInstUid() : "unknown";

        if (response == null)
        {
            log.info("[AI결과검증] SOP={} → NO_RESPONSE: response가 null", sopUid);
            if (bShowAlert)
            {
                // The dialog is posted asynchronously, so NO_RESPONSE is returned without waiting
                // for the user to close it.
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setResizable(true);
                    alert.initOwner(GlobalBUS.getInstance().getStage());
                    alert.setTitle(I18nUtil.get("bus.error.server"));
                    alert.setHeaderText(I18nUtil.get("bus.error.aiResultFind"));
                    alert.setContentText(I18nUtil.get("bus.error.serverUnreachable"));
                    ScreenPositionUtil.restoreScreenPosition(null, alert, true, PluginName.bus);
                    alert.showAndWait();
                });
            }
            return retAIResult.NO_RESPONSE;
        }
        else if (response.has("result") && !response.get("result").getAsBoolean())
        {
            log.info("[AI결과검증] SOP={} → NO_EXIST: response.result=false (서버에 AI 결과가 없음)", sopUid);
            return retAIResult.NO_EXIST;
        }

        // Clearing happens before checkAIResultSub writes the OCR strings, so those writes land on
        // a freshly cleared item.
        item.clear();

        if (!checkAIResultSub(item, response))
        {
            return retAIResult.DEFECT;
        }

        // checkAIResultSub returns true both for images needing no AI and for complete results;
        // repeating this check separates the two so that only the first becomes SKIP.
        if (doNotNeedAI(item.getPositionOCRStr(), item.getSizeStr()))
        {
            log.trace("AI를 돌릴 필요가 없는 item : Position = " + item.getPositionStr() + ", Size = " + item.getSizeStr());
            item.clear();
            return retAIResult.SKIP;
        }
        return null;
    }

    /**
     * Copies the client ROIs into the item's per-ROI crop rects, then checks that the server
     * stored the same number of regions. The region count is 2 if AiArea2 exists, 1 if only AiArea
     * exists, else 0; the result count is worked out the same way. Example: two client ROIs with
     * AiArea and AiArea2 but only AiResult gives 2 == 2 for areas but 2 != 1 for results, so
     * DEFECT. With no result keys only the area count is compared. Server areas then overwrite the
     * client crop rects, and null means continue.
     */
    private static retAIResult setupROI(BUSDataItem item, JsonObject response, List<Rectangle> ROIs) {
        String sopUid = item.getDcmImg() != null ? item.getDcmImg().getSopInstUid() : "unknown";

        // An empty ROI list still gives one ROI, so such an item needs exactly one server area
        // (AiArea without AiArea2).
        item.setRoiCount(Math.max(1,ROIs.size()));
        for(int roi=0; roi<ROIs.size(); roi++)
        {
            Rectangle rc = ROIs.get(roi);
            item.getBiRadsImage(roi).setCropRect(new Rectangle(rc));
        }

        // ROI 개수 검증
        int roi = item.getRoiCount();
        int roi_area = response.has("AiArea2") ? 2 : (response.has("AiArea") ? 1 : 0);
        int roi_result = response.has("AiResult2") ? 2 : (response.has("AiResult") ? 1 : 0);

        if (roi != roi_area || (roi_result > 0 && roi != roi_result))
        {
            log.info("[AI결과검증] SOP={} → DEFECT: ROI 개수 불일치 (client roi={}, server roi_area={}, roi_result={})",
                     sopUid, roi, roi_area, roi_result);
            return retAIResult.DEFECT;
        }

        // AI Area 파싱
        if(response.has("AiArea"))
        {
            JsonElement aiAreaElement = response.get("AiArea");
            if(aiAreaElement == null || aiAreaElement.isJsonNull())
            {
                log.warn("AiArea is null for item: {}", item.getDcmImg().getSopInstUid());
            }
            else if(!aiAreaElement.isJsonArray())
            {
                log.warn("AiArea is not JsonArray for item: {}", item.getDcmImg().getSopInstUid());
            }
            else
            {
                JsonArray AiArea = aiAreaElement.getAsJsonArray();
                if(AiArea.size() == 0)
                {
                    log.warn("AiArea is empty for item: {}", item.getDcmImg().getSopInstUid());
                }
                else
                {
                    // Reads numbers in groups of four (x, y, w, h) and drops an incomplete
                    // trailing group. Each group overwrites ROI 0's crop rect, so with 8 values
                    // the rect comes from values 4 to 7.
                    for(int i=0; i<AiArea.size() && i+3<AiArea.size(); i+=4)
                    {
                        double x = AiArea.get(i).getAsDouble();
                        double y = AiArea.get(i+1).getAsDouble();
                        double w = AiArea.get(i+2).getAsDouble();
                        double h = AiArea.get(i+3).getAsDouble();
                        Rectangle rcAI = new Rectangle(x, y, w, h);
                        item.getBiRadsImage(0).setCropRect(rcAI);
                    }
                }
            }
        }

        // AI Area2 파싱
        if(response.has("AiArea2"))
        {
            JsonElement aiArea2Element = response.get("AiArea2");
            if(aiArea2Element == null || aiArea2Element.isJsonNull())
            {
                log.warn("AiArea2 is null for item: {}", item.getDcmImg().getSopInstUid());
            }
            else if(!aiArea2Element.isJsonArray())
            {
                log.warn("AiArea2 is not JsonArray for item: {}", item.getDcmImg().getSopInstUid());
            }
            else
            {
                JsonArray AiArea2 = aiArea2Element.getAsJsonArray();
                if(AiArea2.size() == 0)
                {
                    log.warn("AiArea2 is empty for item: {}", item.getDcmImg().getSopInstUid());
                }
                else
                {
                    for(int i=0; i<AiArea2.size() && i+3<AiArea2.size(); i+=4)
                    {
                        double x = AiArea2.get(i).getAsDouble();
                        double y = AiArea2.get(i+1).getAsDouble();
                        double w = AiArea2.get(i+2).getAsDouble();
                        double h = AiArea2.get(i+3).getAsDouble();
                        Rectangle rcAI = new Rectangle(x, y, w, h);
                        // Makes sure a second ROI exists before writing to index 1.
                        if(item.getRoiCount()<2) item.setRoiCount(2);
                        item.getBiRadsImage(1).setCropRect(rcAI);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects AiResult and then AiResult2 and hands the result at each ROI index to the legacy
     * parser. The ROI count check in setupROI makes the ROI count equal to the number of result
     * keys when any exist. With no result keys nothing is parsed and OK is returned. The parser's
     * boolean result is not checked, so a failed parse still reports OK.
     */
    private static retAIResult parseAndApplyAIResults(BUSDataItem item, JsonObject response) {
        // AI Result 파싱
        List<JsonObject> aiResultset = new ArrayList<>();
        if(response.has("AiResult"))
        {
            aiResultset.add((JsonObject) response.get("AiResult"));
        }
        if(response.has("AiResult2"))
        {
            aiResultset.add((JsonObject) response.get("AiResult2"));
        }

        BiRadsImageModel biRadsImgModel = item.getBiRadsImage();
        if (aiResultset.isEmpty())
        {
            return retAIResult.OK;
        }

        for (int rcIdx = 0; rcIdx < item.getRoiCount(); rcIdx++)
        {
            JsonObject jsoRect0 = aiResultset.get(rcIdx);
            aiDiagBreastLegacy.response(item, rcIdx, jsoRect0);
        }

        // The position string is copied to the item's default BiRads image after all ROIs are
        // parsed.
        biRadsImgModel.setPosStr(item.getPositionStr());

        return retAIResult.OK;
    }

    /**
     * Runs the three stages in order; each earlier stage returns null to hand over to the next.
     */
    private static retAIResult getAIResult(BUSDataItem item, JsonObject response, List<Rectangle> ROIs, boolean bShowAlert)
    {
        retAIResult validationResult = validateResponse(item, response, bShowAlert);
        if (validationResult != null) return validationResult;

        retAIResult roiResult = setupROI(item, response, ROIs);
        if (roiResult != null) return roiResult;

        return parseAndApplyAIResults(item, response);
    }    
    
    /**
     * Returns true when the image should not be sent for AI. A configured position pattern wins
     * first, then an empty position, then the "medicalpark" selection method (skip whenever a
     * length exists). Otherwise the rule depends on how images at the same position pair up: with
     * calipered and uncalipered images at one position (CaliperPair or CaliperOverPair), those
     * with a length are skipped so AI runs on the uncalipered one. When every image there has a
     * caliper (CaliperOnly), only those without a length are skipped.
     */
    public static boolean doNotNeedAI(String strPosition, String strLength)
    {
        // Patterns are split on commas but not trimmed, while the position is trimmed. With the
        // default the patterns are " E", "ASP" and "OP SCAR", so " E" can only match after another
        // word, as in "RT E".
        String deletePositionPatternText =  Config.getInstance().getString("bus/diagnosis/deletePositionPattern", " E,ASP,OP SCAR");
        String[] dPPTList = deletePositionPatternText.split(",");

        //position string에 delete pattern이 포함되어 있으면 ai 분석이 필요하지 않다.
        for(String dppt: dPPTList)
        {
            if(strPosition.trim().contains(dppt))
                return true;
        }

        // Checked after the pattern loop, so an empty position with an empty-string pattern would
        // already have returned true there.
        if (strPosition.isEmpty())
        {
            return true;
        }

        String aiImageSelectionMethod =  Config.getInstance().getString("bus/diagnosis/aiImageSelectionMethod");
        if (aiImageSelectionMethod.equalsIgnoreCase("medicalpark"))
        {
            return !strLength.isEmpty();
        }

        Check_Pair checkPair = checkPair(strPosition);
        log.trace("doNotNeedAI image check (position = {}, length = {}) result = {}", strPosition, strLength, checkPair);
        switch (checkPair)
        {
            case NoImage:
                // The assert only fires with assertions enabled; otherwise the switch falls
                // through to the final return true.
                assert false;
                break;
            case NoCaliperOnly:
                return !strLength.isEmpty();
            case CaliperOnly:
                return strLength.isEmpty();
            case CaliperPair:
                return !strLength.isEmpty();
            case CaliperOverPair:
                return !strLength.isEmpty();
        }

        return true;
    }

    /**
     * Parses the position, then sorts every BUSData item whose parsed position matches (ignoring
     * case) by whether its size string is blank. Example: two sized and one blank image at the
     * same position give CaliperOverPair, one of each gives CaliperPair, and only sized images
     * give CaliperOnly. Item positions come from getPositionStr, and the counts reflect the size
     * strings items hold when the method is called, so inside processAIResults the items not yet
     * processed still carry their earlier values.
     */
    protected static Check_Pair checkPair(String positionStr)
    {
        String parsedPositionStr = OCRParsingUtil.Position(positionStr).getK();
        if (parsedPositionStr.isEmpty())
        {
            return Check_Pair.NoImage;
        }

        BUSData bd = BUSData.getInstance();

        List<String> sizeStrs = new ArrayList<>();
        List<String> sizeNoStrs = new ArrayList<>();
        for (int n = 0; n < bd.size(); n++)
        {
            BUSDataItem item = bd.getBUSData(n);

            String itemParsedPos = OCRParsingUtil.Position(item.getPositionStr()).getK();
            if (itemParsedPos.equalsIgnoreCase(parsedPositionStr))
            {
                if (item.getSizeStr().isBlank())
                {
                    sizeNoStrs.add(item.getSizeStr());
                }
                else
                {
                    sizeStrs.add(item.getSizeStr());
                }
            }
        }

        if (sizeStrs.isEmpty() && sizeNoStrs.isEmpty())
        {
            return Check_Pair.NoImage;
        }
        else if (sizeStrs.isEmpty())
        {
            return Check_Pair.NoCaliperOnly;
        }
        else if (sizeNoStrs.isEmpty())
        {
            return Check_Pair.CaliperOnly;
        }
        else
        {
            if (sizeStrs.size() != sizeNoStrs.size())
            {
                return Check_Pair.CaliperOverPair;
            }
        }

        return Check_Pair.CaliperPair;
    }



    /**
     * Reads the item's default BiRads image. Malignant needs a normalized score of at least 0.5
     * (raw 0.75 or more) and disease of at least 0.01. Benign needs either disease of at least
     * 0.5, or a widest segmentation distance of at least 5 together with disease of at least 0.1
     * or a normalized score of at least 0.1 (raw 0.55). Malignant takes precedence. Example: raw
     * 0.8 and disease 0.02 give (0.8 - 0.5) * 2 = 0.6, so Malignant.
     */
    public static String diagFinal(BUSDataItem item)
    {
        BiRadsImageModel biRadsImgModel = item.getBiRadsImage();

        boolean bMalignant = false;
        boolean bDisease = false;
        String strResult = "Normal";

        //실제 분류 값은 정상 : 0~0.5, 병변 : 0.5~1.0 이다.
        //정상 : 0~0.5, 병변 : 0.5~1.0  을 대응 가능 한 구간으로 확정하기 위해서 mal score를 정규화한다.
        double dMalScoreNormalizedUnit = 2;
        double dMalScore = (biRadsImgModel.getMalignant() - _MAL_SCORE) * dMalScoreNormalizedUnit;

        if(dMalScore >= _MAL_SCORE && biRadsImgModel.getDisease() >= 0.01)
        {
            bMalignant = true;
        }

        // Keeps the largest distance among all data models that have a segmentation; with none it
        // stays 0, so only the disease >= 0.5 rule can mark Benign.
        double dSegWidth = 0;
        for(BiRadsDataModel biRadsDataModel : biRadsImgModel.getBiRadsData())
        {
            if(biRadsDataModel.getSegmentation() != null)
            {
                double dDistance = biRadsDataModel.getSegmentation().getDistance();
                dSegWidth = dSegWidth < dDistance ? dDistance : dSegWidth;
            }
        }

        if (dSegWidth >= 5. && (biRadsImgModel.getDisease() >= 0.1 || dMalScore >= 0.1))
        {
            bDisease = true;
        }

        if(biRadsImgModel.getDisease() >= 0.5)
        {
            bDisease = true;
        }

        if(bMalignant)
        {
            strResult = "Malignant";
        }
        else if(bDisease)
        {
            strResult = "Benign";
        }

        return strResult;
    }
    
    /**
     * Malignant starts at C4A and moves up on the normalized score: above 0.95 (raw above 0.975)
     * is C5, 0.5 or more (raw 0.75) is C4C, and 0.1 or more (raw 0.55) is C4B. Benign is C2, or C3
     * when the raw score is above 0.1, which is not normalized. Any other diagnosis string gives
     * C1. Example: Malignant with raw 0.8 normalizes to 0.6, so C4C.
     */
    public static Category diagFinalCategory(String strDiag, double dResMal)
    {
        Category category = Category.C1;
        if(strDiag.equals("Malignant"))
        {
            double dMalScoreNormalizedUnit = 2;
            double dMalScore = (dResMal - _MAL_SCORE) * dMalScoreNormalizedUnit;
            category = Category.C4A;
            if(dMalScore > 0.95)
               category = Category.C5;
            else if(dMalScore >= 0.5)
                category = Category.C4C;
            else if(dMalScore >= 0.1)
                category = Category.C4B;
        }
        else if(strDiag.equals("Benign"))
        {
            category = Category.C2;
            if(dResMal > 0.1)
                category = Category.C3;
        }

        return category;
    }

    /**
     * Thresholds come from config strings on every call and are checked from highest to lowest
     * with strict greater-than; a score not above the C4A threshold stays C0. Example with
     * thresholds 0.9, 0.7, 0.5 and 0.3: a score of 0.7 is not above 0.7 but is above 0.5, so C4B.
     */
    public static Category diagFinalCategory2(double dMalScore)
    {
        Category category = Category.C0;
        log.trace("Mal Score: "+dMalScore);
        double C5Thold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C5"));
        double C4CThold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4C"));
        double C4BThold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4B"));
        double C4AThold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4A"));

        // 악성도 점수에 따른 카테고리 분리
        if(dMalScore > C5Thold)
            category = Category.C5;
        else if(dMalScore > C4CThold)
            category = Category.C4C;
        else if(dMalScore > C4BThold)
            category = Category.C4B;
        else if(dMalScore > C4AThold)
            category = Category.C4A;

        return category;
    }

    /**
     * Builds the colour heatmap Mat, converts it to a BufferedImage, and copies it pixel by pixel
     * into an ARGB image with alpha taken from the colours. Returns null if conversion throws
     * IOException. The finally block releases the Mat on both paths.
     */
    public static BufferedImage getBiHeatMap(float[] weight, int[] weight_size, int[] tf_input_size, int[] tf_roi_rect)
    {
        Mat heatmap = reconstruct_Gradcam(weight, weight_size, tf_input_size, tf_roi_rect);

        try
        {
            BufferedImage result = AITools.Mat2BufferedImage(heatmap);

            int iWidth = result.getWidth();
            int iHeight = result.getHeight();

           BufferedImage biHeatMap = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
           for(int y=0; y<iHeight; y++)
           {
               for(int x=0; x<iWidth; x++)
               {
                   int pixel = result.getRGB(x, y);
                   pixel = getPixelTransparentOnRGB(pixel);
                   biHeatMap.setRGB(x, y, pixel);
               }
           }
           return biHeatMap;
        }
        catch (IOException e)
        {
            log.trace("AITools.Mat2BufferedImage exception {}", e);
            e.printStackTrace();
            return null;
        }
        finally
        {
            heatmap.release();
        }
    }

    /**
     * Loads the weights into an 8x8 float Mat in row-major order and resizes it to tf_input_size,
     * given as [height, width], which OpenCV expects as (width, height). It then scales by 255 and
     * converts to 8-bit, which saturates values outside 0-255, so weights are expected in 0..1.
     * Finally it applies the JET colour map and crops by tf_roi_rect, read as [x1, y1, x2, y2].
     */
    private static Mat reconstruct_Gradcam(float[] weight, int[] weight_size, int[] tf_input_size, int[] tf_roi_rect)
    {
        // 주어진 배열을 Mat으로 변환 (OpenCV에서 2D 이미지로 변환)
        Mat gradcam = new Mat(8, 8, CvType.CV_32FC1); // 8x8 float 배열로 초기화
        gradcam.put(0, 0, weight); // weight 배열을 Mat에 할당

        // Resize 적용 (tf_input_size는 [height, width] 형태)
        Imgproc.resize(gradcam, gradcam, new Size(tf_input_size[1], tf_input_size[0])); // OpenCV는 (width, height) 순

        // 값의 범위를 [0, 255]로 정규화
        Core.multiply(gradcam, new Scalar(255), gradcam);

        // uint8로 변환 (float32 -> uint8)
        gradcam.convertTo(gradcam, CvType.CV_8UC3); // 0-255 범위의 uint8로 변환

        // 색상 맵 적용 (COLORMAP_JET)
        Mat heatmap = new Mat();
        Imgproc.applyColorMap(gradcam, heatmap, Imgproc.COLORMAP_JET);

        // tf_roi_rect 값 추출
        int cropX = tf_roi_rect[0];               // tf_roi_rect[0]
        int cropY = tf_roi_rect[1];               // tf_roi_rect[1]
        int cropWidth = tf_roi_rect[2] - tf_roi_rect[0];  // tf_roi_rect[2] - tf_roi_rect[0]
        int cropHeight = tf_roi_rect[3] - tf_roi_rect[1]; // tf_roi_rect[3] - tf_roi_rect[1]

        // heatmap의 유효 크기 확인
        int maxWidth = heatmap.width();
        int maxHeight = heatmap.height();

        // crop 영역을 heatmap 범위 안으로 보정
        cropX = Math.max(0, cropX);
        cropY = Math.max(0, cropY);

        if (cropX + cropWidth > maxWidth) {
            cropWidth = maxWidth - cropX;
        }

        if (cropY + cropHeight > maxHeight) {
            cropHeight = maxHeight - cropY;
        }

        // Mat 크기 유효성 검사
        Mat cropHeatmap = null;
        // A crop with zero or negative size falls back to a full copy of the map, so the caller
        // always gets a Mat.
        if (cropWidth > 0 && cropHeight > 0) {
            // crop을 위한 Rect 객체 생성
            Rect rectCrop = new Rect(cropX, cropY, cropWidth, cropHeight);

            // heatmap을 crop (해당 영역만 잘라냄)
            cropHeatmap = new Mat(heatmap, rectCrop);

        } else {
            System.out.println("Crop 영역이 유효하지 않아 crop을 수행하지 않습니다.");
            cropHeatmap = heatmap.clone();  // crop을 하지 않으면 원본 heatmap 반환
        }

        // 메모리 해제
        gradcam.release();
        // The crop is a view that shares heatmap's data. OpenCV counts references, so releasing
        // heatmap here only drops this handle and the returned crop keeps the pixels alive.
        heatmap.release();

        return cropHeatmap;
    }

    /**
     * Decodes the string through ImgProc.str2bi and returns null if that fails. The decoded image
     * is treated as BGR and swapped to RGB before each pixel gets its alpha, so the output matches
     * the Mat-based heatmap path.
     */
    public static BufferedImage getBiHeatMapFromBase64(String base64String)
    {
        BufferedImage biDecoded = ImgProc.str2bi(base64String);
        if(biDecoded == null)
            return null;
        int iWidth = biDecoded.getWidth();
        int iHeight = biDecoded.getHeight();

        BufferedImage biHeatMap = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);

        biDecoded = ImgProc.convertBGR2RGB(biDecoded);

        for(int y=0; y<iHeight; y++)
        {
            for(int x=0; x<iWidth; x++)
            {
                int pixel = biDecoded.getRGB(x, y);
                pixel = getPixelTransparentOnRGB(pixel);
                biHeatMap.setRGB(x, y, pixel);
            }
        }
        return biHeatMap;
    }

    /**
     * Ignores the input alpha, sets alpha to the larger of red and green, and drops blue. The cold
     * end of a JET map becomes invisible and warm colours stay opaque: (255, 128, 0) gives alpha
     * 255, and (0, 0, 255) gives alpha 0.
     */
    private static int getPixelTransparentOnRGB(int pixel)
    {
        int a,r,g,b;
       a = (pixel >> 24) & 0xFF;   // Alpha
       r = (pixel >> 16) & 0xFF;   // Red
       g = (pixel >> 8) & 0xFF;    // Green
       b = pixel & 0xFF;           // Blue

       a = Math.max(r, g);
       b = 0;
       pixel = (a << 24) | (r << 16) | (g << 8) | b;
       return pixel;
    }
    

    /**
     * The viewport takes the pane's current size, shows the given image and is fitted once; the
     * same DicomImage object is attached, not a copy.
     */
    public static Viewport loadAttach(StudyModel smo, DicomImage dcmImg, Pane pane)
    {
        double w     = pane.getWidth();
        double h     = pane.getHeight();

        Viewport vp = new Viewport(smo, w, h);
        vp.setDcmImg(dcmImg, true);
        vp.fit(false);

        return vp;
    }


    /**
     * Saves one image's OCR and AI data with a POST. OCR areas are sent as corner strings "(x1,
     * y1, x2, y2)": x 10.4, y 20.6, w 30, h 40 becomes "(10, 21, 40, 61)". AI areas are sent as
     * "(x, y, w, h)". Returns false for a blank SOP UID, a failed request, or a reply without
     * "result": true, and writes an audit log entry only on success. AIAreaSet must not be null,
     * while AIResultSet may be.
     */
    public static boolean AIResultAdd(String sopid, Rectangle OCRLengthArea,  Rectangle OCRPositionArea,  List<Rectangle> AIAreaSet, String OCRLength, String OCRPosition, List<JsonObject> AIResultSet)
    {

        JsonObject jso_result = null;

        JsonObject jsoRequest = new JsonObject();
        if (sopid == null || sopid.isBlank())
        {
            return false;
        }

        jsoRequest.addProperty("SOPId", sopid);       // 필수값

        if (OCRLengthArea != null) //객체가 Null이 아닌 경우만
        {
            long len_area_x1   = Math.round(OCRLengthArea.x);
            long len_area_y1   = Math.round(OCRLengthArea.y);
            long len_area_x2   = Math.round(OCRLengthArea.x + OCRLengthArea.w);
            long len_area_y2   = Math.round(OCRLengthArea.y + OCRLengthArea.h);

            jsoRequest.addProperty("OcrLenArea", String.format("(%d, %d, %d, %d)", len_area_x1, len_area_y1, len_area_x2, len_area_y2));
        }


        if (OCRPositionArea != null) //객체가 Null이 아닌 경우만
        {

            long pos_area_x1    = Math.round(OCRPositionArea.x);
            long pos_area_y1    = Math.round(OCRPositionArea.y);
            long pos_area_x2    = Math.round(OCRPositionArea.x + OCRPositionArea.w);
            long pos_area_y2    = Math.round(OCRPositionArea.y + OCRPositionArea.h);

            jsoRequest.addProperty("OcrPosArea", String.format("(%d, %d, %d, %d)", pos_area_x1, pos_area_y1, pos_area_x2, pos_area_y2));

        }

        for(int n=0; n<AIAreaSet.size(); n++)
        {
            Rectangle AIArea = AIAreaSet.get(n);
            if(AIArea != null) // 객체가 Null이 아닌 경우만
            {
                long ai_area_x = Math.round(AIArea.x);
                long ai_area_y = Math.round(AIArea.y);
                long ai_area_w = Math.round(AIArea.w);
                long ai_area_h = Math.round(AIArea.h);
                String key = String.format("AiArea%d", (n+1));
                // Keys follow list position: the first becomes "AiArea", later ones "AiArea2",
                // "AiArea3" and so on. A null entry is skipped but still uses up its number.
                if(n == 0)
                    key = "AiArea";
                jsoRequest.addProperty(key, String.format("(%d, %d, %d, %d)", ai_area_x, ai_area_y, ai_area_w, ai_area_h));
            }
        }


        jsoRequest.addProperty("OcrLenResult", OCRLength);

        jsoRequest.addProperty("OcrPosResult", OCRPosition);

        if(AIResultSet != null)
        {
            for(int n=0; n<AIResultSet.size(); n++)
            {
                JsonObject AIResult =AIResultSet.get(n);
                if (AIResult != null) //객체가 Null이 아닌 경우만
                {
                    if (AIResult.has("imgData"))//af 이미지는 디비 데이터 전송에는 제외 하도록
                    {
                        // The key is removed from the caller's own JsonObject, so the passed-in
                        // results lose it after the call.
                        AIResult.remove("imgData");
                    }
                    // Each result is wrapped in a one-element array under "AiResult", "AiResult2"
                    // and so on, following the same numbering as the areas.
                    JsonArray jsoAIAry = new JsonArray();
                    jsoAIAry.add(AIResult);
                String key = String.format("AiResult%d", n+1);
                if (n == 0)
                    key = "AiResult";
                    jsoRequest.add(key, jsoAIAry);
                }
            }
        }
        else
        {
            // Gson stores a null JsonElement as JSON null, so the request still carries an
            // AiResult key.
            jsoRequest.add("AiResult", null);
        }

        APIResult apiResult = _iPostAIResultAdd.requestPost(jsoRequest);
        if (!apiResult.isSuccess())
        {
            log.error("AIResultAdd failed: {} (ErrorType: {})",
                     apiResult.getErrorAsString(), apiResult.getErrorType());
            return false;
        }

        jso_result = apiResult.getResultAsJsonObject();

        if (jso_result != null && jso_result.has("result"))
        {
            Boolean bres = jso_result.get("result").getAsBoolean();
            if(bres)
            {
                EssentialLOG.log(Global.getInstance().getLoginUsr(), EssentialLOG.LOG_OP.saveAI, (BUSData.getInstance().getStudy() != null ? BUSData.getInstance().getStudy().toString(): ""), "signgate");
                return true;
            }
        }
        return false;
    }

    /**
     * Result of checkPair: whether images sharing a position have a caliper size, no size, or a
     * mix, with equal or unequal counts.
     */
    protected enum Check_Pair
    {
        NoImage,
        NoCaliperOnly,
        CaliperOnly,
        CaliperPair,
        CaliperOverPair,
    }
    
    /**
     * Outcome of getAIResult: processAIResults counts NO_EXIST and DEFECT, lets OK and SKIP pass,
     * and stops at NO_RESPONSE.
     */
    enum retAIResult
    {
        OK,
        NO_EXIST,
        DEFECT,
        SKIP,
        NO_RESPONSE,
    }

    /**
     * Loads the native OpenCV library once when the class is initialized; it must load before any
     * Mat is created in the heatmap code, and a missing library makes class initialization fail.
     */
    static
    {

        log.trace("OpencvFuncs : opencv lib name = opencv_java455");
        System.loadLibrary("opencv_java455");
    }

    /**
     * 현재 사용 중인 AI 버전 (V1)의 request, response 처리한다.
     */
    public static class aiDiagBreastV1
    {
        /*
         * classification_request : 분류 모델을 위한 request 처리
         */
        public static List<JsonObject> classification_request(List<Integer> indices)
        {
            // Splits the given BUSData indices into batches and builds one request per batch. Each
            // request carries the user, client version, study modality and manufacturer fields,
            // and a list of grayscale-encoded images. image_count is the slice size and is set
            // before items without a viewport are skipped, so the list can be shorter than
            // image_count.
            List<JsonObject> requestset = new ArrayList<>();

            BUSData bd = BUSData.getInstance();

            // The batch size comes from config; a value that converts to zero or less falls back
            // to 20.
            int batchcount = NumberUtil.safeCastInt(Config.getInstance().getString("bus/ai/batchedcount", "20"));
            if (batchcount <= 0)
                batchcount = 20;//default value

            // With 45 indices and a batch size of 20 the requests hold 20, 20 and 5 images.
            for (int n = 0; n < indices.size(); n+= batchcount)
            {
                JsonObject jsoRequest = new JsonObject();

                // set user id
                String user_id = Global.getInstance().getLoginUsr().getId();
                jsoRequest.addProperty("user_id", user_id);
                // set dicom process type (dicom path, image)
                jsoRequest.addProperty("dicom_path", false);
                // set gradcam process
                jsoRequest.addProperty("gradcam_weight", true);

                // set client version
                String client_version = Config.getInstance().getVersion();
                jsoRequest.addProperty("client_version", client_version);

                // set images count
                int image_count = Math.min(batchcount, indices.size() - n);
                jsoRequest.addProperty("image_count", image_count);

                // set modality
                String modality = BUSData.getInstance().getStudy().getModality();
                jsoRequest.addProperty("modality", modality);

                // set manufacturer
                String manufacturer = BUSData.getInstance().getStudy().getManufacturer();
                jsoRequest.addProperty("manufacturer", manufacturer);

                // set manufacturer model
                String manufacturerModel = BUSData.getInstance().getStudy().getManufacturerModelName();
                jsoRequest.addProperty("manufacturer_model", manufacturerModel);

                // default model type
                jsoRequest.addProperty("model_type", "default");

                // add images
                JsonArray imageList = new JsonArray();
                for (int m = 0; m < image_count; m++)
                {
                    BUSDataItem item = bd.getBUSData(indices.get(n + m));
                    Viewport vp = item.getViewport();
                    if (vp != null)
                    {
                        JsonObject jsoImageItem = new JsonObject();

                        // Building the request also replaces the item's DicomImage with the
                        // viewport's first image.
                        DicomImage dcmImg = vp.getImgFirst();
                        BufferedImage bi = dcmImg.getBi();
                        item.setDcmImg(dcmImg);

                        // global index
                        jsoImageItem.addProperty("index", indices.get(n + m));
                        // image type
                        jsoImageItem.addProperty("image_type", "ConvertToGray");
                        // image attributes
                        jsoImageItem.addProperty("rows", bi.getHeight());
                        jsoImageItem.addProperty("columns", bi.getWidth());
                        jsoImageItem.addProperty("pixel_spacing_x", bd.getPixelSpacingX());
                        jsoImageItem.addProperty("pixel_spacing_y", bd.getPixelSpacingY());
                        // doppler flag(no use)
                        jsoImageItem.addProperty("doppler", 0);
                        // image data
                        bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
                        jsoImageItem.addProperty("image_data", ImgProc.bi2str(bi));

                        // add image list
                        imageList.add(jsoImageItem);
                    }
                }
                // add images to request
                jsoRequest.add("image_list", imageList);

                // add requestset
                requestset.add(jsoRequest);
            }
            return requestset;
        }

        /**
         * Null input or a missing "result" key gives false. A null, non-array or empty "result"
         * also gives false. Otherwise every entry is applied even after one fails, and the method
         * returns true only if all of them succeed. Version and model name are only logged.
         */
        public static boolean classification_response(JsonObject jsonObj)
        {
            if (jsonObj == null)
                return false;

            boolean bResult = false;

            //AI Server Version Check
            if (jsonObj.has("version"))
            {
                String version = jsonObj.get("version").getAsString();
                log.info("Classification response : AI Server version = {}", version);
            }

            //AI Server Model Name Check
            if (jsonObj.has("model_name"))
            {
                String modelName = jsonObj.get("model_name").getAsString();
                log.info("Classification response : AI Server Model Name = {}", modelName);
            }

            // classification result check
            if (jsonObj.has("result"))
            {
                JsonElement resultElement = jsonObj.get("result");
                if (resultElement == null || resultElement.isJsonNull())
                {
                    log.warn("classification_response: result is null");
                    return false;
                }

                if (!resultElement.isJsonArray())
                {
                    log.warn("classification_response: result is not JsonArray");
                    return false;
                }

                JsonArray jsaResults = resultElement.getAsJsonArray();
                if (jsaResults.size() == 0)
                {
                    log.warn("classification_response: result array is empty");
                    return false;
                }

                bResult = true;
                for (int n = 0; n < jsaResults.size(); n++)
                {
                    JsonObject jsoResult = jsaResults.get(n).getAsJsonObject();
                    if (!classification_response_imp(jsoResult))
                        bResult = false;
                }
            }
            return bResult;
        }

        /**
         * Finds the item by the echoed index and refuses entries with a non-blank error. It forces
         * one ROI, then applies disease, malignancy (with an overlay label), the original-image
         * crop and divide point from diseaseRect, and a Grad-CAM heatmap in either string or
         * weight form. Finally it sets each ROI's category from its malignancy and marks the item
         * diagnosed. A missing key is skipped, but a null or non-array diseaseRect returns false
         * after disease and malignancy are already written.
         */
        private static boolean classification_response_imp(JsonObject jsonObj)
        {
            if (jsonObj == null)
                return false;

            if (!jsonObj.has("index"))
                return false;

            int index = jsonObj.get("index").getAsInt();
            BUSDataItem item = BUSData.getInstance().getBUSData(index);
            if (item == null)
                return false;

            if (jsonObj.has("error"))
            {
                String error = jsonObj.get("error").getAsString();
                if (!error.isBlank())
                {
                    log.warn("classification_response (index {}) error : {}", index, error);
                    return false;
                }
            }

            boolean displaymodeNone =  AIResultDisplayMode.isNone(Config.getInstance().getString("bus/diagnosis/displaymode"));
            if(item.getRoiCount() != 1)
            {
                item.setRoiCount(1);
            }

            // image 양성/음성 결과
            if (jsonObj.has("disease"))
            {
                double disease = jsonObj.get("disease").getAsDouble();
                for(int roi=0; roi<item.getRoiCount(); roi++)
                {
                    item.getBiRadsImage(roi).setDisease(disease);
                }
            }

            // roi 별 악성도
            if (jsonObj.has("malignant"))
            {
                double malignant = jsonObj.get("malignant").getAsDouble();
                for(int roi=0; roi<item.getRoiCount(); roi++)
                {
                    item.getBiRadsImage(roi).setMalignant(malignant);
                    // A malignancy of 0.237 is shown as "Malignancy: 23.7%".
                    String result = String.format("Malignancy: %.01f%%", malignant * 100.0);

                    final int xTrans = 10; //0= left
                    final int yTrans = 10; //0=up;
                    AmText amDiag = new AmText();
                    amDiag.setColor(Color.AQUA);
                    amDiag.setFontFamily("Arial");
                    amDiag.setFontWeight(FontWeight.BOLD);
                    amDiag.setTextSize(13);
                    amDiag.setSorcData(result, 160 - xTrans, 45 + yTrans);
                    // The label is still created and attached when the display mode is none; it is
                    // only hidden.
                    if(displaymodeNone)
                        amDiag.hide();
                    item.getBiRadsImage(roi).setAmDiagText(amDiag);
                }
            }

            //원본 이미지 ROI.
            int[] org_roi_rect = {0,0,0,0};

            // ROI 영역(정상/질환 판별 영역 -> Grad-CAM 영역)
            if (jsonObj.has("diseaseRect"))
            {
                JsonElement diseaseRectElement = jsonObj.get("diseaseRect");
                if (diseaseRectElement == null || diseaseRectElement.isJsonNull())
                {
                    log.warn("classification_response_imp (index {}): diseaseRect is null", index);
                    return false;
                }

                if (!diseaseRectElement.isJsonArray())
                {
                    log.warn("classification_response_imp (index {}): diseaseRect is not JsonArray", index);
                    return false;
                }

                JsonArray jsaRects = diseaseRectElement.getAsJsonArray();
                if (jsaRects.size() == 0)
                {
                    log.debug("classification_response_imp (index {}): diseaseRect array is empty", index);
                }

                // Each entry overwrites the crop rect and divide point, so the last entry that
                // carries a key wins.
                for (int n = 0; n < jsaRects.size(); n++)
                {
                    JsonObject rect = jsaRects.get(n).getAsJsonObject();

                    if (rect.has("fitted_roi"))
                    {
                        JsonArray jsaRect = rect.get("fitted_roi").getAsJsonArray();
                        log.trace("fitted_roi : {} ", jsaRect);
                    }
                    // crop region (원본 이미지)
                    if (rect.has("origin_roi"))
                    {
                        JsonArray jsaRect = rect.get("origin_roi").getAsJsonArray();
                        log.trace("origin_roi : {} ", jsaRect);
                        if(jsaRect.size() != 4)
                        {
                            log.trace("org_roi_rect size is wrong");
                        }
                        else
                        {
                            //원본 이미지 ROI
                            for(int m = 0; m < 4; m++)
                            {
                                org_roi_rect[m] = jsaRect.get(m).getAsInt();
                            }

                            for(int roi=0; roi<item.getRoiCount(); roi++)
                            {
                                // Corners become x, y, width, height: [10, 20, 110, 220] becomes
                                // Rectangle(10, 20, 100, 200).
                                item.getBiRadsImage(roi).setCropRect(
                                        new Rectangle(org_roi_rect[0], org_roi_rect[1],
                                                org_roi_rect[2]-org_roi_rect[0],  org_roi_rect[3]-org_roi_rect[1]));
                            }
                        }
                    }
                    // 최종 dicision point
                    if (rect.has("devide_point"))
                    {
                        double devidePoint = rect.get("devide_point").getAsDouble();
                        for(int roi=0; roi<item.getRoiCount(); roi++)
                        {
                            item.getBiRadsImage(roi).setDevidePoint(devidePoint);
                        }
                    }
                }


            }

            // Grad-CAM(heatmap)
            if (jsonObj.has("gradCam"))
            {
                JsonElement jseGradCam = jsonObj.get("gradCam");
                // A string value is treated as an already rendered heatmap image; an object value
                // carries raw weights that are rendered locally.
                if (jseGradCam.isJsonPrimitive())
                {
                    String strGradCam = jseGradCam.getAsString();
                    BufferedImage biHeatMapGradCam = getBiHeatMapFromBase64(strGradCam);
                    if (biHeatMapGradCam != null)
                    {
                        Image imgGradCam = SwingFXUtils.toFXImage(biHeatMapGradCam, null);
                        for(int roi=0; roi<item.getRoiCount(); roi++)
                        {
                            ImageView imgViewGradCam = new ImageView(imgGradCam);
                            item.getBiRadsImage(roi).setGradCam(imgViewGradCam);
                            item.getBiRadsImage(roi).setCropRect(new Rectangle(org_roi_rect[0], org_roi_rect[1], org_roi_rect[2]-org_roi_rect[0],  org_roi_rect[3]-org_roi_rect[1]));
                        }
                    }
                }
                else
                {
                    if (jseGradCam.isJsonObject())
                    {
                        JsonObject jsoGradCam = jseGradCam.getAsJsonObject();

                        // Any missing or mis-sized field clears this flag, but parsing goes on so
                        // every problem is logged before the heatmap is skipped.
                        boolean bValid = true;

                        int[] weight_size = {0,0};
                        int[] tf_input_size = {0,0};
                        int[] tf_roi_rect = { 0,0,0,0};
                        int[] org_gradcam_roi_rect = { 0,0,0,0};

                        List<Float> weights = new ArrayList<>();
                        if (jsoGradCam.has("tf_roi_rect"))
                        {
                            JsonArray jsaTfRoi = jsoGradCam.get("tf_roi_rect").getAsJsonArray();
                            if(jsaTfRoi.size() != 4)
                            {
                                log.trace("tf_roi_rect size is wrong");
                                bValid = false;
                            }
                            else
                            {
                                for(int n = 0; n < 4; n++)
                                {
                                    tf_roi_rect[n] = jsaTfRoi.get(n).getAsInt();
                                }
                            }
                        }
                        else
                        {
                            log.trace("no key : tf_roi_rect");
                            bValid = false;
                        }
                        if (jsoGradCam.has("org_roi_rect"))
                        {
                            JsonArray jsaOrRoi = jsoGradCam.get("org_roi_rect").getAsJsonArray();
                            if(jsaOrRoi.size() != 4)
                            {
                                log.trace("org_roi_rect size is wrong");
                                bValid = false;
                            }
                            else
                            {
                                for(int n = 0; n < 4; n++)
                                {
                                    org_gradcam_roi_rect[n] = jsaOrRoi.get(n).getAsInt();
                                }
                            }
                        }
                        else
                        {
                            log.trace("no key : tf_roi_rect");
                            bValid = false;
                        }
                        if (jsoGradCam.has("weight_size"))
                        {
                            JsonArray jsaWeightSize = jsoGradCam.get("weight_size").getAsJsonArray();
                            if(jsaWeightSize.size() != 2)
                            {
                                log.trace("weight_size size is wrong");
                                bValid = false;
                            }
                            else
                            {
                                for(int n = 0; n < 2; n++)
                                {
                                    weight_size[n] = jsaWeightSize.get(n).getAsInt();
                                }
                            }
                        }
                        else
                        {
                            log.trace("no key : weight_size");
                            bValid = false;
                        }
                        if (jsoGradCam.has("tf_input_size"))
                        {
                            JsonArray jsaTfInput = jsoGradCam.get("tf_input_size").getAsJsonArray();
                            if(jsaTfInput.size() != 2)
                            {
                                log.trace("tf_input_size size is wrong");
                                bValid = false;
                            }
                            else
                            {
                                for(int n = 0; n < 2; n++)
                                {
                                    tf_input_size[n] = jsaTfInput.get(n).getAsInt();
                                }
                            }
                        }
                        else
                        {
                            log.trace("no key : weight_size");
                            bValid = false;
                        }
                        if (jsoGradCam.has("weight"))
                        {
                            weights.clear();

                            JsonArray jsaWeight = jsoGradCam.get("weight").getAsJsonArray();
                            // weight is a 2D array with weight_size[0] rows of weight_size[1]
                            // values, flattened row by row; [8, 8] needs 64 floats.
                            if(weight_size[0] != jsaWeight.size())
                            {
                                log.trace("weight height size is wrong");
                                bValid = false;
                            }
                            for (int y = 0; y < jsaWeight.size(); y++)
                            {
                                JsonArray jsaWeightinner = jsaWeight.get(y).getAsJsonArray();
                                if(weight_size[1] != jsaWeightinner.size())
                                {
                                    log.trace("weight width size is wrong");
                                    bValid = false;
                                }
                                for(int x = 0; x < jsaWeightinner.size(); x++)
                                {
                                    weights.add(jsaWeightinner.get(x).getAsFloat());
                                }
                            }
                            if(weight_size[0]*weight_size[1] != weights.size())
                            {
                                log.trace("weights elements size{} is not match to weight_size({}x{})",weights.size(), weight_size[1], weight_size[0]);
                                bValid = false;
                            }
                        }
                        else
                        {
                            log.trace("no key : weight");
                            bValid = false;
                        }
                        if (bValid)
                        {
                            float[] weight = new float[weights.size()];
                            for(int n = 0; n < weights.size(); n++)
                            {
                                if(weights.get(n) == null)
                                {
                                    weight[n] = Float.NaN;
                                }
                                else
                                {
                                    weight[n] = weights.get(n);
                                }
                            }
                            // tf_roi_rect crops the rendered map, while the crop rect stored with
                            // it comes from the diseaseRect origin_roi, not from the org_roi_rect
                            // parsed from gradCam.
                            BufferedImage biHeatMapGradCam = getBiHeatMap(weight, weight_size, tf_input_size, tf_roi_rect);
                            if (biHeatMapGradCam != null)
                            {
                                Image imgGradCam = SwingFXUtils.toFXImage(biHeatMapGradCam, null);
                                for(int roi=0; roi<item.getRoiCount(); roi++)
                                {
                                    ImageView imgViewGradCam = new ImageView(imgGradCam);
                                    item.getBiRadsImage(roi).setGradCam(imgViewGradCam);
                                    item.getBiRadsImage(roi).setCropRect(
                                            new Rectangle(org_roi_rect[0], org_roi_rect[1],
                                                    org_roi_rect[2]-org_roi_rect[0],  org_roi_rect[3]-org_roi_rect[1]));
                                }
                            }
                        }
                    }
                }
            }// Grad-CAM(heatmap)

            // Starts at C3 and is replaced only by a category with a higher ordinal, so every ROI
            // gets the highest category found, never one ordered below C3.
            Category categoryPrimary = Category.C3;
            for(int roi=0; roi<item.getRoiCount(); roi++)
            {
                Category category = diagFinalCategory2(item.getBiRadsImage(roi).getMalignant());
                if(categoryPrimary.ordinal() < category.ordinal())
                    categoryPrimary = category;
            }

            for(int roi=0; roi<item.getRoiCount(); roi++)
            {
                // The position string is copied only for images that have a parent item; the
                // category is set on every ROI.
                if(item.getBiRadsImage(roi).getParentItem() != null)
                {
                    item.getBiRadsImage(roi).setPosStr(item.getPositionStr());
                }
                item.getBiRadsImage(roi).setCategory(categoryPrimary);
            }

            // diag state setting.
            item.resetDiagDone(true);

            return true;
        }
        /*
         * segmentation_request : segmentation시 필요한 정보를 request에 추가
         */
        public static List<JsonObject> segmentation_request(List<Integer> indices)
        {
            // Uses the same batching and header fields as classification_request, without the
            // dicom_path and gradcam flags. Each image also carries the OCR caliper strings, ROI
            // 0's crop rect as corners, and the divide point. These are the values
            // classification_response_imp stored, so segmentation requests should be built after
            // classification results have been applied.
            List<JsonObject> requestset = new ArrayList<>();

            BUSData bd = BUSData.getInstance();

            int batchcount = NumberUtil.safeCastInt(Config.getInstance().getString("bus/ai/batchedcount", "20"));
            if (batchcount <= 0)
                batchcount = 20;//default value

            for (int n = 0; n < indices.size(); n+= batchcount)
            {
                JsonObject jsoRequest = new JsonObject();

                // set user id
                String user_id = Global.getInstance().getLoginUsr().getId();
                jsoRequest.addProperty("user_id", user_id);

                // set client version
                String client_version = Config.getInstance().getVersion();
                jsoRequest.addProperty("client_version", client_version);

                // set images count
                int image_count = Math.min(batchcount, indices.size() - n);
                jsoRequest.addProperty("image_count", image_count);

                // set modality
                String modality = BUSData.getInstance().getStudy().getModality();
                jsoRequest.addProperty("modality", modality);

                // set manufacturer
                String manufacturer = BUSData.getInstance().getStudy().getManufacturer();
                jsoRequest.addProperty("manufacturer", manufacturer);

                // set manufacturer model
                String manufacturerModel = BUSData.getInstance().getStudy().getManufacturerModelName();
                jsoRequest.addProperty("manufacturer_model", manufacturerModel);

                // default model type
                jsoRequest.addProperty("model_type", "default");

                // add images
                JsonArray imageList = new JsonArray();
                for (int m = 0; m < image_count; m++)
                {
                    BUSDataItem item = bd.getBUSData(indices.get(n + m));
                    Viewport vp = item.getViewport();
                    if (vp != null)
                    {
                        JsonObject jsoImageItem = new JsonObject();

                        DicomImage dcmImg = vp.getImgFirst();
                        BufferedImage bi = dcmImg.getBi();
                        item.setDcmImg(dcmImg);


                        // global index
                        jsoImageItem.addProperty("index", indices.get(n + m));
                        // image type
                        jsoImageItem.addProperty("image_type", "ConvertToGray");
                        // image attributes
                        jsoImageItem.addProperty("rows", bi.getHeight());
                        jsoImageItem.addProperty("columns", bi.getWidth());
                        jsoImageItem.addProperty("pixel_spacing_x", bd.getPixelSpacingX());
                        jsoImageItem.addProperty("pixel_spacing_y", bd.getPixelSpacingY());


                        JsonArray jsaOCR = new JsonArray();
                        jsaOCR.add(item.getSizeOCRStr());
                        jsaOCR.add(item.getPositionOCRStr());
                        jsoImageItem.add("caliper", jsaOCR);


                        JsonArray jsaRect = new JsonArray();
                        jsaRect.add((int)item.getBiRadsImage(0).getCropRect().x);
                        jsaRect.add((int)item.getBiRadsImage(0).getCropRect().y);
                        // Each coordinate is truncated before adding, so x 10.7 with w 20.6 gives
                        // a right edge of 10 + 20 = 30.
                        jsaRect.add((int)item.getBiRadsImage(0).getCropRect().x + (int)item.getBiRadsImage(0).getCropRect().w);
                        jsaRect.add((int)item.getBiRadsImage(0).getCropRect().y + (int)item.getBiRadsImage(0).getCropRect().h);

                        jsoImageItem.add("origin_roi", jsaRect);

                        //classification 결과 (middle point) 을 추가로 전달한다.
                        jsoImageItem.addProperty("devide_point", (int)item.getBiRadsImage(0).getDevidePoint());

                        // image data
                        bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
                        jsoImageItem.addProperty("image_data", ImgProc.bi2str(bi));

                        // add image list
                        imageList.add(jsoImageItem);
                    }
                }
                // add images to request
                jsoRequest.add("image_list", imageList);

                // add requestset
                requestset.add(jsoRequest);
            }
            return requestset;
        }

        /**
         * Same envelope checks as classification_response: false for null input, a missing key, or
         * a null, non-array or empty result, and true only when every entry succeeds.
         */
        public static boolean segmentation_response(JsonObject jsonObj)
        {
            if(jsonObj == null)
                return false;

            boolean bResult = false;
            //AI Server Version Check
            if (jsonObj.has("version"))
            {
                String version = jsonObj.get("version").getAsString();
                log.info("Segmentation response : AI Server version = {}", version);
            }

            //AI Server Model Name Check
            if (jsonObj.has("model_name"))
            {
                String modelName = jsonObj.get("model_name").getAsString();
                log.info("Segmentation response : AI Server Model Name = {}", modelName);
            }

            // segmentation result check
            if (jsonObj.has("result"))
            {
                JsonElement resultElement = jsonObj.get("result");
                if (resultElement == null || resultElement.isJsonNull())
                {
                    log.warn("segmentation_response: result is null");
                    return false;
                }

                if (!resultElement.isJsonArray())
                {
                    log.warn("segmentation_response: result is not JsonArray");
                    return false;
                }

                JsonArray jsaResults = resultElement.getAsJsonArray();
                if(jsaResults.size() == 0)
                {
                    log.warn("segmentation_response: result array is empty");
                    return false;
                }

                bResult = true;
                for(int n = 0; n < jsaResults.size(); n++)
                {
                    JsonObject jsoResult = jsaResults.get(n).getAsJsonObject();
                    if(!segmentation_response_imp(jsoResult))
                        bResult = false;
                }
            }
            return bResult;
        }

        /**
         * Finds the item by index, rejects a non-blank error and forces one ROI. For each polygon
         * it builds an AI segmentation from x_point and y_point, with a bounding box and pixel
         * spacing, and stores it on the data model at the same index. The data model list grows to
         * the polygon count but never shrinks. Polygons with null or non-array coordinate lists or
         * mismatched point counts are logged and left out. The item is marked diagnosed and true
         * is returned even without polygons.
         */
        private static boolean segmentation_response_imp(JsonObject jsonObj)
        {
            if(jsonObj == null)
                return false;

            if(!jsonObj.has("index"))
                return false;

            int index = jsonObj.get("index").getAsInt();
            BUSDataItem item = BUSData.getInstance().getBUSData(index);
            if(item == null)
                return false;

            if(jsonObj.has("error"))
            {
                String error = jsonObj.get("error").getAsString();
                if(!error.isBlank())
                {
                    log.warn("segmentation_response (index {}) error : {}", index, error);
                    return false;
                }
            }

            // ROI 개수는 1로 고정해서 처리한다.
            if(item.getRoiCount() != 1)
            {
                item.setRoiCount(1);
            }

            BiRadsImageModel im = item.getBiRadsImage();

            // polygon (segmentation result)
            if (jsonObj.has("polygons"))
            {
                JsonElement polygonsElement = jsonObj.get("polygons");
                if (polygonsElement == null || polygonsElement.isJsonNull())
                {
                    log.warn("segmentation_response_imp (index {}): polygons is null", index);
                    return false;
                }

                if (!polygonsElement.isJsonArray())
                {
                    log.warn("segmentation_response_imp (index {}): polygons is not JsonArray", index);
                    return false;
                }

                JsonArray jsaPolygons = polygonsElement.getAsJsonArray();
                if (jsaPolygons.size() == 0)
                {
                    log.debug("segmentation_response_imp (index {}): polygons array is empty", index);
                }

                // New data models take the parent item's size string, so a model created here has
                // the user-defined size even if its polygon is later rejected.
                while(im.getBiRadsData().size() < jsaPolygons.size())
                {
                    BiRadsDataModel dataModel = new BiRadsDataModel();
                    if(im.getParentItem() != null)
                        dataModel.setSizeAsMm_UserDefined(im.getParentItem().getSizeStr());
                    im.getBiRadsData().add(dataModel);
                }
                for (int n = 0; n < jsaPolygons.size(); n++)
                {
                    JsonObject jsoPolygon = jsaPolygons.get(n).getAsJsonObject();

                    Segmentation seg = new Segmentation();
                    // An id is taken before the polygon is validated, so skipped polygons still
                    // use one up.
                    seg.setId(ReportDataSet.getInstance().make_new_segment_id());

                    //vtx_index
                    if (jsoPolygon.has("vtx_index"))
                    {
                        int vtx_index = jsoPolygon.get("vtx_index").getAsInt();
                        // Checked only when assertions are enabled; otherwise polygons are matched
                        // to data models by position regardless of vtx_index.
                        assert vtx_index == n;
                    }
                    // Defaults to 0: non-empty coordinate arrays without total_point fail the
                    // count check below. With no arrays at all, both lists are empty, match 0, and
                    // an empty segmentation is stored whose bound comes from the ±Double.MAX_VALUE
                    // seeds.
                    int nTotalPoint = 0;
                    // total_point
                    if (jsoPolygon.has("total_point"))
                    {
                        nTotalPoint = jsoPolygon.get("total_point").getAsInt();
                    }

                    List<Integer> xpoint = new ArrayList<>();
                    // x_point (segmentation result: x)
                    if (jsoPolygon.has("x_point"))
                    {
                        JsonElement xPointElement = jsoPolygon.get("x_point");
                        if (xPointElement == null || xPointElement.isJsonNull())
                        {
                            log.warn("segmentation_response_imp (index {} polygon {}): x_point is null", index, n);
                            continue;
                        }

                        if (!xPointElement.isJsonArray())
                        {
                            log.warn("segmentation_response_imp (index {} polygon {}): x_point is not JsonArray", index, n);
                            continue;
                        }

                        JsonArray jsaXPoint = xPointElement.getAsJsonArray();
                        if (jsaXPoint.size() != nTotalPoint)
                        {
                            log.warn("segmentation_response_imp (index {} polygon {}): x_point size mismatch (expected: {}, actual: {})", index, n, nTotalPoint, jsaXPoint.size());
                        }

                        for (int m = 0; m < jsaXPoint.size(); m++)
                        {
                            int nXPt = jsaXPoint.get(m).getAsInt();
                            xpoint.add(nXPt);
                        }
                    }

                    List<Integer> ypoint = new ArrayList<>();
                    // y_point (segmentation result: y)
                    if (jsoPolygon.has("y_point"))
                    {
                        JsonElement yPointElement = jsoPolygon.get("y_point");
                        if (yPointElement == null || yPointElement.isJsonNull())
                        {
                            log.warn("segmentation_response_imp (index {} polygon {}): y_point is null", index, n);
                            continue;
                        }

                        if (!yPointElement.isJsonArray())
                        {
                            log.warn("segmentation_response_imp (index {} polygon {}): y_point is not JsonArray", index, n);
                            continue;
                        }

                        JsonArray jsaYPoint = yPointElement.getAsJsonArray();
                        if (jsaYPoint.size() != nTotalPoint)
                        {
                            log.warn("segmentation_response_imp (index {} polygon {}): y_point size mismatch (expected: {}, actual: {})", index, n, nTotalPoint, jsaYPoint.size());
                        }

                        for (int m = 0; m < jsaYPoint.size(); m++)
                        {
                            int nYPt = jsaYPoint.get(m).getAsInt();
                            ypoint.add(nYPt);
                        }
                    }

                    if (xpoint.size() == nTotalPoint && ypoint.size() == nTotalPoint)
                    {
                        List<Point> pts = new ArrayList<>();
                        // The bound is the min/max box over all points: (10,5), (30,25) and
                        // (20,40) give Rectangle(10, 5, 20, 35).
                        double dLeft = Double.MAX_VALUE;
                        double dTop = Double.MAX_VALUE;
                        double dRight = -Double.MAX_VALUE;
                        double dBottom = -Double.MAX_VALUE;
                        for (int m = 0; m < nTotalPoint; m++)
                        {
                            double x = xpoint.get(m);
                            double y = ypoint.get(m);
                            pts.add(new Point(x, y));

                            dLeft = (x < dLeft ? x : dLeft);
                            dRight = (x >= dRight ? x : dRight);

                            dTop = (y < dTop ? y : dTop);
                            dBottom = (y >= dBottom ? y : dBottom);
                        }
                        double dWidth = dRight - dLeft;
                        double dHeight = dBottom - dTop;

                        Rectangle rect = new Rectangle(dLeft, dTop, dWidth, dHeight);
                        seg.setBound(rect);
                        seg.setVtx(pts);
                        seg.calcAreaAndAxis();
                        log.trace("vertex size : {} ", pts.size());
                        seg.setPixelSpacing(BUSData.getInstance().getPixelSpacingX(), BUSData.getInstance().getPixelSpacingY());
                        // The polygon index selects the data model, which the growth loop above
                        // guarantees exists.
                        BiRadsDataModel biRadsData = im.getBiRadsData().get(n);
                        if(im.getParentItem() != null)
                        {
                            biRadsData.setSizeAsMm_UserDefined(im.getParentItem().getSizeStr());
                            seg.setSopInstUid(im.getParentItem().getDcmImg().getSopInstUid());
                        }
                        biRadsData.setSegmentation(Enums.SegType.AI, seg);
                    }
                    else
                    {
                        log.warn("segmentation_response (index {} segmentation {}) error : point count mismatched.", index, n);
                    }
                }
            }

            // diag state setting.
            item.resetDiagDone(true);
            
            return true;
        }
    }
    
/*
 * ai Diag Server older 버전.
 */
    public static class aiDiagBreastLegacy
    {
        /**
         *
         * 입력 이미지 넣어서 server에 넘길 준비 한다.
         * @param bi : sample image
         * @return JsonObject
         */
        public static JsonObject request(BufferedImage bi, String userId)
        {
                /*
                Request Json 포맷
                {
                    “userId”: “0001”
                    “rect”: [
                    {
                    “x”: 100,
                    “y”: 100,
                    “width”: 100,
                    “height”: 100
                    },
                    {
                    “x”: 300,
                    “y”: 300,
                    “width”: 100,
                    “height”: 100
                    }
                    ],
                    “imgData”: [[2,3,…]]
                }*/

            JsonObject jsoRequest = new JsonObject();

            // The rect array holds one empty object, so no explicit region coordinates are sent;
            // the server receives only the encoded image and the user id.
            JsonArray jsoAry = new JsonArray();
            JsonObject rcObj = new JsonObject();
            jsoAry.add(rcObj);
            jsoRequest.add("rect", jsoAry);


            // 입력 이미지 아스키 코딩으로 구성한다.
            String sbuf = ImgProc.bi2str(bi);
            jsoRequest.addProperty("imgData", sbuf);
            jsoRequest.addProperty("userId", userId);

            return jsoRequest;
        }

        /**
         *
         * @param jsonObj : Ai Server response : 판독된 결과 전달 본문
         */
        public static boolean response(BUSDataItem item, int roiIndex, JsonObject jsonObj)
        {
            // Applies one AI result to the image at roiIndex and marks the whole item diagnosed
            // only when parsing succeeds.
            if(item == null || jsonObj == null)
                return false;

            if(item.getRoiCount() <= roiIndex)
                item.setRoiCount(roiIndex);

            if(!response_imp(item.getBiRadsImage(roiIndex), roiIndex, jsonObj))
            {
                log.trace("BiRadsImageModel.loadJson failed");
                return false;
            }

            item.resetDiagDone(true);
            return true;
        }

        /**
         *
         * @param im : BiRadsImageModel
         * @param jsonObj : ai server's response data
         */
        private static boolean response_imp(BiRadsImageModel im, int roiIndex, JsonObject jsonObj)
        {
            // Clears the image model and marks it diagnosed before reading anything. Disease and
            // malignancy are parsed from their string form, and an overlay label is built. Then a
            // Grad-CAM image, a disease rect and segmentation polygons are read, with coordinates
            // mapped from crop space back to image space via the crop rect and size ratio. The
            // category is then recomputed over all ROIs of the parent item.
            if(jsonObj == null || im == null)
                return false;

            im.clear();

            BUSData bd = BUSData.getInstance();
            im.setDiagDone(true);

            if(jsonObj.has("disease"))
            {
                String value = jsonObj.get("disease").getAsString();
                im.setDisease(NumberUtil.safeCastDouble(value));
            }

            double dResMal = im.getMalignant();
            if(jsonObj.has("malignant"))
            {
                String value = jsonObj.get("malignant").getAsString();
                dResMal = NumberUtil.safeCastDouble(value);
                // Malignancy is capped, so 1.2 becomes 0.999 and the label never reads 100%.
                if(dResMal > 0.999)
                    dResMal = 0.999;
            }

            // The model keeps the larger of its current malignancy and the parsed one.
            if(im.getMalignant() <= dResMal)
                im.setMalignant(dResMal);

            boolean displaymodeNone =  AIResultDisplayMode.isNone(Config.getInstance().getString("bus/diagnosis/displaymode"));

            // Disease 0.123 and malignancy 0.456 read "Disease: 12.3%, Malignancy: 45.6%"; with
            // display mode none the label is attached with empty text.
            String result = String.format("Disease: %.01f%%, Malignancy: %.01f%%", im.getDisease() * 100.0, im.getMalignant() * 100.0);

            if(displaymodeNone)
                result = "";

            final int xTrans = 0; //0= left
            final int yTrans = 0; //0=up;
            AmText amDiag = new AmText();
            amDiag.setColor(Color.AQUA);
            amDiag.setFontFamily("Arial");
            amDiag.setFontWeight(FontWeight.BOLD);
            amDiag.setTextSize(13);
            amDiag.setSorcData(result, 150 - xTrans, 55 + yTrans);
            im.setAmDiagText(amDiag);

            if(jsonObj.has("gradCam"))
            {
                String value = jsonObj.get("gradCam").getAsString();
                BufferedImage biHeatMapGradCam = getBiHeatMapFromBase64(value);
                if(biHeatMapGradCam != null)
                {
                    Image imgGradCam = SwingFXUtils.toFXImage(biHeatMapGradCam, null);
                    ImageView imgViewGradCam = new ImageView(imgGradCam);
                    im.setGradCam(imgViewGradCam);
                }
            }

            if(jsonObj.has("diseaseRect"))
            {
                // Each entry must be one whitespace-free "l,t,r,b" string in crop-scaled units; it
                // is divided by the size ratio and shifted by the crop origin. Example: ratio 2,
                // crop at (100, 50) and "40,20,140,120" give l 20, t 10, r 70, b 60, so
                // Rectangle(120, 60, 50, 50).
                JsonArray arrDisRect = jsonObj.get("diseaseRect").getAsJsonArray();
                Iterator<JsonElement> iDisRcJe = arrDisRect.iterator();
                while(iDisRcJe.hasNext())
                {
                    double sizeRatio = im.getSizeRatio();
                    Rectangle amRc = im.getCropRect();

                    JsonElement jeDisRc = iDisRcJe.next();
                    String strRc = jeDisRc.getAsString();
                    StringTokenizer stk = new StringTokenizer(strRc);
                    // A string containing spaces gives more than one token and is ignored, as is
                    // one without exactly four comma-separated parts.
                    if(stk.countTokens() == 1)
                    {
                        String s = stk.nextToken();
                        log.trace(s + " ");
                        StringTokenizer stk2 = new StringTokenizer(s, ",");
                        if(stk2.countTokens() == 4)
                        {
                            String s1 = stk2.nextToken(); // left
                            String s2 = stk2.nextToken(); // top
                            String s3 = stk2.nextToken(); // right
                            String s4 = stk2.nextToken(); // bottom
                            double l = NumberUtil.safeCastDouble(s1);
                            double t = NumberUtil.safeCastDouble(s2);
                            double r = NumberUtil.safeCastDouble(s3);
                            double b = NumberUtil.safeCastDouble(s4);

                            l = l / sizeRatio;
                            t = t / sizeRatio;
                            r = r / sizeRatio;
                            b = b / sizeRatio;

                            // x, y, w, h
                            double x = l + amRc.x;
                            double y = t + amRc.y;
                            double w = r - l;
                            double h = b - t;
                            log.trace("x: "+x+", y: "+y+ ", w: " +w+ ", h: "+h);
                            im.setDiseaseRect(new Rectangle(x, y, w, h));
                        }
                    }
                }
            }
            if(jsonObj.has("polygons"))
            {
                // Existing data models are dropped only when the response has polygons; otherwise
                // the cleared model keeps whatever clear left in place.
                im.getBiRadsData().clear();

                JsonArray segArr = jsonObj.get("polygons").getAsJsonArray();
                Iterator<JsonElement> itr = segArr.iterator();
                while(itr.hasNext())
                {
                    JsonObject subObj = itr.next().getAsJsonObject();
                    BiRadsDataModel biRadsData = new BiRadsDataModel();
                    // A polygon is kept only if the data model accepts its JSON; the segment id
                    // and coordinate conversion follow only in that case.
                    if(biRadsData.loadJsonFromAIServer(subObj))
                    {
                        Segmentation seg = new Segmentation();
                        seg.setId(ReportDataSet.getInstance().make_new_segment_id());

                        double sizeRatio = im.getSizeRatio();
                        Rectangle cropRc = im.getCropRect();
                        response_imp(seg, subObj, new Point(cropRc.x, cropRc.y), sizeRatio);
                        seg.setPixelSpacing(bd.getPixelSpacingX(), bd.getPixelSpacingY());
                        if(im.getParentItem() != null)
                        {
                            biRadsData.setSizeAsMm_UserDefined(im.getParentItem().getSizeStr());
                            seg.setSopInstUid(im.getParentItem().getDcmImg().getSopInstUid());
                            // With two or more ROIs on the item, the segmentation is grouped under
                            // the item index and locked so the ROIs' segmentations stay linked.
                            if(im.getParentItem().getRoiCount() >= 2)
                            {
                                seg.setGroupId(im.getParentItem().getIndex());
                                seg.setGroupLock(true);
                            }
                        }
                        biRadsData.setSegmentation(Enums.SegType.AI, seg);
                        // Applies the same grouping to the AI and any CUSTOM segmentation the data
                        // model holds after loading.
                        if(im.getParentItem().getRoiCount() >= 2)
                        {
                            if(biRadsData.getSegmentation(SegType.AI) != null)
                            {
                                biRadsData.getSegmentation(SegType.AI).setGroupId(im.getParentItem().getIndex());
                                biRadsData.getSegmentation(SegType.AI).setGroupLock(true);
                            }
                            if(biRadsData.getSegmentation(SegType.CUSTOM) != null)
                            {
                                biRadsData.getSegmentation(SegType.CUSTOM).setGroupId(im.getParentItem().getIndex());
                                biRadsData.getSegmentation(SegType.CUSTOM).setGroupLock(true);
                            }
                        }
                        im.getBiRadsData().add(biRadsData);
                    }
                }
                // When no polygon was usable, an empty AI segmentation is added so the image still
                // has one data model carrying the user-defined size.
                if(im.getBiRadsData().isEmpty()) // AI가 판단 못한 경우
                {
                    BiRadsDataModel emptyData = new BiRadsDataModel();
                    Segmentation emptySeg = new Segmentation();
                    emptySeg.setId(ReportDataSet.getInstance().make_new_segment_id());
                    if(im.getParentItem() != null)
                    {
                        emptySeg.setSopInstUid(im.getParentItem().getDcmImg().getSopInstUid());
                        if(im.getParentItem().getRoiCount() >= 2)
                        {
                            emptySeg.setGroupId(im.getParentItem().getIndex());
                            emptySeg.setGroupLock(true);
                        }
                        log.trace("SizeStr : "+im.getParentItem().getSizeStr()+", raw : " + im.getParentItem().getSizeOCRStr());
                        emptyData.setSizeAsMm_UserDefined(im.getParentItem().getSizeStr());
                    }
                    emptyData.setSegmentation(SegType.AI, emptySeg);
                    im.getBiRadsData().add(emptyData);
                }
            }

            // The category is the highest of C3 and every ROI's category, but it is stored only on
            // this image. ROIs parsed later in the same call still hold their previous malignancy
            // at this point.
            if(im.getParentItem() != null)
            {
                im.setPosStr(im.getParentItem().getPositionStr());
                Category categoryPrimary = Category.C3;
                for(int roi=0; roi<im.getParentItem().getRoiCount(); roi++)
                {
                    Category category = diagFinalCategory2(im.getParentItem().getBiRadsImage(roi).getMalignant());
                    if(categoryPrimary.ordinal() < category.ordinal())
                        categoryPrimary = category;
                }
                im.setCategory(categoryPrimary);
            }

            return true;
        }

        /**
         * Converts one polygon's strings from crop space to image space: the area is divided once
         * by the size ratio. Axis points and vertices are divided by the ratio and offset by the
         * crop's top-left corner. Returns true whenever both inputs are non-null, even if no field
         * parsed.
         */
        private static boolean response_imp(Segmentation seg, JsonObject segObj, Point roiTopLeft, double sizeRatio)
        {
            if(seg == null || segObj == null)
                return false;

            if(segObj.has("area"))
            {
                String strArea = segObj.get("area").getAsString();
                if(!strArea.isBlank())
                {
                    double areaVal = NumberUtil.safeCastDouble(strArea);
                    areaVal /= (sizeRatio);
                    seg.setArea(areaVal);
                }
            }
            if(segObj.has("majorAxis"))
            {
                String axis = segObj.get("majorAxis").getAsString();
                if(!axis.isBlank())
                {
                    // majorAxis must be two whitespace-separated "x,y" pairs. With ratio 2 and
                    // crop origin (100, 50), "30,40 90,10" sets pt1 (115, 70) and pt2 (145, 55).
                    StringTokenizer stk = new StringTokenizer(axis);
                    if(stk.countTokens() == 2)
                    {
                        String s1 = stk.nextToken();
                        String s2 = stk.nextToken();
                        StringTokenizer stk1 = new StringTokenizer(s1, ",");
                        StringTokenizer stk2 = new StringTokenizer(s2, ",");
                        if(stk1.countTokens() == 2)
                        {
                            String s11 = stk1.nextToken();
                            String s12 = stk1.nextToken();
                            int x = NumberUtil.safeCastInt(s11);
                            int y = NumberUtil.safeCastInt(s12);
                            // Truncated to int after division, so x 31 with ratio 2 becomes 15.
                            x = (int)(x / sizeRatio);
                            y = (int)(y / sizeRatio);
                            seg.setPt1(roiTopLeft.x + x, roiTopLeft.y + y);
                        }
                        if(stk2.countTokens() == 2)
                        {
                            String s21 = stk2.nextToken();
                            String s22 = stk2.nextToken();
                            int x = NumberUtil.safeCastInt(s21);
                            int y = NumberUtil.safeCastInt(s22);
                            x = (int)(x / sizeRatio);
                            y = (int)(y / sizeRatio);
                            seg.setPt2(roiTopLeft.x + x, roiTopLeft.y + y);
                        }
                    }
                }
            }
            if(segObj.has("vertex"))
            {
                String vertex = segObj.get("vertex").getAsString();
                if(!vertex.isBlank())
                {
                    List<Point> pts = new ArrayList<>();
                    StringTokenizer stk = new StringTokenizer(vertex);
                    double dLeft    = Double.MAX_VALUE;
                    double dTop     = Double.MAX_VALUE;
                    double dRight   = -Double.MAX_VALUE;
                    double dBottom  = -Double.MAX_VALUE;
                    // Vertices are whitespace-separated "x,y" tokens; a token without exactly two
                    // parts is skipped and does not affect the bound.
                    while(stk.hasMoreTokens())
                    {
                        String s = stk.nextToken();
                        StringTokenizer stk2 = new StringTokenizer(s, ",");
                        if(stk2.countTokens() == 2)
                        {
                            String s1 = stk2.nextToken();
                            String s2 = stk2.nextToken();
                            double x = NumberUtil.safeCastDouble(s1);
                            double y = NumberUtil.safeCastDouble(s2);
                            x = (x / sizeRatio);
                            y = (y / sizeRatio);
                            x += roiTopLeft.x;
                            y += roiTopLeft.y;
                            pts.add(new Point(x, y));
                            dLeft   = (x <  dLeft   ? x : dLeft);
                            dRight  = (x >= dRight  ? x : dRight);
                            dTop    = (y <  dTop    ? y : dTop  );
                            dBottom = (y >= dBottom ? y : dBottom);
                        }
                    }
                    // With no valid token the width and height come from the ±Double.MAX_VALUE
                    // seeds, and an empty vertex list is stored.
                    double dWidth = dRight - dLeft;
                    double dHeight = dBottom - dTop;
                    Rectangle rect = new Rectangle(dLeft, dTop, dWidth, dHeight);
                    seg.setBound(rect);
                    seg.setVtx(pts);
                }
            }
            return true;
        }
    }
}
