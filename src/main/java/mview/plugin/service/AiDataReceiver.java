/*
 * Loads stored AI and OCR results for the images in BUSData from a report server, checks each
 * per-image response, and writes OCR text, crop rectangles and parsed AI findings into each
 * BUSDataItem; AIResultAdd posts one image's results back. checkServerBatchedAIResult drives the
 * read path: initializeViewports, then loadAIResults, then processAIResults, which runs
 * getAIResult (validateResponse, setupROI, parseAndApplyAIResults) on each item, then
 * displayWarningIfNeeded. loadAIResults first returns the static jsonAiResult that
 * loadServerBatchedAIResult fills. Otherwise it reads the per-SOP AIResultCache and requests only
 * the misses. clearBatchedAIResultCache empties both caches so that the next load asks the server
 * again.
 */
package mview.plugin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import mdcpk.cmn.Config;
import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.cmn.Viewport;
import mdcpk.fx.MyFxAlert;
import mdcpk.geom.Rectangle;
import mdcpk.mod.StudyModel;
import mdcpk.net.APIResult;
import mdcpk.net.EssentialLOG;
import mdcpk.net.HttpPostMessenger;
import mdcpk.ocr.OCR_Selvas;
import mdcpk.ocr.PositionParser;
import mdcpk.ui.manager.WindowPositionManager;
import mdcpk.util.core.NumberUtil;

import mview.plugin.ai.validation.LegacyAiNeedChecker;
import mview.plugin.alg.BiRadsCategoryResolver;
import mview.plugin.alg.CropTools;
import mview.plugin.alg.OcrAreaRectCodec;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.AIResultCache;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;
import mview.plugin.dat.LegacyAiResponseParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the messengers, the batched result and the cache are shared by all
 * callers in the JVM.
 */
public class AiDataReceiver {
    protected static Logger log = LoggerFactory.getLogger(AiDataReceiver.class);

    /** ML 추론용 정사각 입력 변 길이(픽셀). */
    public static final double ML_INPUT_SIZE_PX = 384;

    /**
     * Both messengers are created lazily by their getters. After that they are never recreated, so
     * the server URL from Config is read once, on first use.
     */
    private volatile static HttpPostMessenger postAIResultsFind = null;  // find AI/OCR results with a list of SOP id
    private volatile static HttpPostMessenger postAIResultAdd = null;    // add an AI/OCR result to DB

    /**
     * Set only by loadServerBatchedAIResult after all its batches succeed, and read first by
     * loadAIResults. While it is non-null, the server and AIResultCache are not consulted at all.
     */
    private static JsonObject jsonAiResult =null;       // batched AI result

    /**
     * Both caches must be cleared together. Clearing only jsonAiResult would still serve stale
     * entries from AIResultCache, and clearing only the cache would still return the old batch
     * object.
     */
    public static void clearBatchedAIResultCache() {
        jsonAiResult = null;
        AIResultCache.getInstance().clear();
        log.debug("[AI] 배치 AI/OCR 결과 정적 캐시 클리어 (Reload)");
    }

    static HttpPostMessenger getPostAIResultsFind()
    {
        // Double-checked locking; the volatile field makes sure a thread skipping the synchronized
        // block sees a fully built messenger.
        if( postAIResultsFind == null ) {
            synchronized( AiDataReceiver.class ) {
                if( postAIResultsFind == null )
                    postAIResultsFind = new HttpPostMessenger(
                            HttpPostMessenger.MethodType.POST,
                            Config.getInstance().server().getLoginReportUrl(),
                            "/AIResultsFind2"
                    );
            }
        }
        return postAIResultsFind;
    }

    /**
     * Same lazy, double-checked creation as getPostAIResultsFind, but for the endpoint that stores
     * a result.
     */
    static HttpPostMessenger getPostAIResultAdd()
    {
        if( postAIResultAdd == null ) {
            synchronized( AiDataReceiver.class ) {
                if( postAIResultAdd == null )
                    postAIResultAdd = new HttpPostMessenger(
                            HttpPostMessenger.MethodType.POST,
                            Config.getInstance().server().getLoginReportUrl(),
                            "/AIResultAdd"
                    );
            }
        }
        return postAIResultAdd;
    }

    /**
     * 서버에서 batched AI 결과를 확인한다.
     */
    public static boolean checkServerBatchedAIResult(AnchorPane pane, int nMaxBatched, Function<Integer, Void> prgUpdater) {
        log.debug("[AI] checkServerBatchedAIResult 시작");

        Config cfg = Config.getInstance();
        // Either the config switch or the global disable flag turns the whole check off. False
        // then means the caller stays on the current screen, as the final log line describes.
        boolean aiEnabled = cfg.getBoolean("bus/ai/breast/enableairesult", false);

        // AI 기능 비활성화 체크
        if (!aiEnabled || Global.getInstance().isBusAiDisabled()) {
            log.debug("[AI] AI 결과 기능 비활성화(또는 제품 미허가) 상태 → false 반환");
            return false;
        }

        BUSData bd = BUSData.getInstance();
        if (bd.isEmpty()) {
            log.debug("[AI] BUSData가 비어있음 → false 반환");
            return false;
        }

        // 단계 1: Viewport 초기화
        initializeViewports(pane, bd);

        // 단계 2: AI 결과 로드 (캐시/서버)
        JsonObject allResponse = loadAIResults(bd, nMaxBatched, prgUpdater);

        // 단계 3: 각 항목별 결과 처리
        AIResultSummary summary = processAIResults(bd, allResponse);

        log.debug("[AI] 결과 처리 완료: resultcheck={}, defect={}, no_exist={}, totalSize={}",
                  summary.resultcheck, summary.defect, summary.no_exist, summary.totalSize);

        // 단계 4: 경고 표시 (필요시)
        displayWarningIfNeeded(cfg, summary);

        log.debug("[AI] 최종 결과: {} (true=SmartReport로 이동, false=BreastUS 유지)", summary.resultcheck);
        // True only when every item ended as OK or SKIP, that is no DEFECT, no NO_EXIST and no
        // NO_RESPONSE.
        return summary.resultcheck;
    }

    /**
     * [단계 1] Viewport 초기화
     * BUSData의 각 항목에 Viewport를 연결한다.
     */
    private static void initializeViewports(AnchorPane pane, BUSData bd) {
        for (int i = 0; i < bd.size(); i++) {
            BUSDataItem item = bd.getBUSData(i);
            DicomImage dcmImg = item.getDcmImg();
            // Items without a DicomImage get no viewport. The later steps call
            // getDcmImg().getSopInstUid() without a check, so they assume every item has an image.
            if (null != dcmImg) {
                Viewport vp = loadAttach(bd.getStudy(), dcmImg, pane);
                item.setViewport(vp);
            }
        }
    }

    /**
     * [단계 2] AI 결과 로드 (정적 캐시 우선)
     * 캐시에 없는 SOP ID만 nMaxBatched 단위로 나누어 서버에 요청한다.
     * @param bd BUSData
     * @param nMaxBatched 배치 최대 크기
     * @param prgUpdater 진행률 갱신 콜백 (45~90 범위)
     * @return SOP ID를 키로 한 JsonObject 응답
     */
    private static JsonObject loadAIResults(BUSData bd, int nMaxBatched, Function<Integer, Void> prgUpdater) {
        // If the static batch is present it is returned as is. Items missing from it are not
        // fetched here and fall through as NO_EXIST.
        JsonObject allResponse = jsonAiResult; // 정적 캐시 사용
        if (allResponse != null) {
            return allResponse;
        }

        allResponse = new JsonObject();
        AIResultCache cache = AIResultCache.getInstance();

        // Phase 1: 캐시에서 먼저 로드, 미스인 SOP만 수집
        List<String> uncachedSopIds = new ArrayList<>();
        // Phase 1 splits the items into cache hits, which are copied straight into the result, and
        // misses, which keep their order for batching.
        for (int i = 0; i < bd.size(); i += 1) {
            BUSDataItem item = bd.getBUSData(i);
            String sopId = item.getDcmImg().getSopInstUid();
            JsonObject cachedResult = cache.get(sopId);
            if (cachedResult != null) {
                allResponse.add(sopId, cachedResult);
                log.trace("캐시에서 AI 결과 로드: {}", sopId);
            } else {
                uncachedSopIds.add(sopId);
            }
        }

        // Phase 2: 캐시 미스 항목만 서버 요청
        for (int n = 0; n < uncachedSopIds.size(); n += nMaxBatched) {
            int nS = n; //start
            int nE = Math.min(n + nMaxBatched, uncachedSopIds.size()); //end
            JsonObject jsoRequest = new JsonObject();
            JsonArray jsoArrays = new JsonArray();
            jsoRequest.add("SOPIds", jsoArrays);

            for (int i = nS; i < nE; i++) {
                String strSopInstUid = uncachedSopIds.get(i);
                JsonObject itemRequest = new JsonObject();
                itemRequest.addProperty("SOPId", strSopInstUid);
                jsoArrays.add(itemRequest);
            }

            // Timeouts are set on the shared messenger before every request, since the same
            // instance serves all batches.
            getPostAIResultsFind().setTimeout(5000,10000);
            APIResult apiResult = getPostAIResultsFind().requestPost(jsoRequest);
            if (!apiResult.isSuccess()) {
                log.error("loadAIResults failed: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());
                // A failed request stops all later batches. Earlier batches stay in the result and
                // in the cache.
                break;
            }
            JsonObject response = apiResult.getResultAsJsonObject();
            // An empty or null response also stops batching. Within a good response, only entries
            // that are JSON objects are kept; other entries are left out and later count as
            // NO_EXIST.
            if (response != null && response.size()!=0) {
                for (int i = nS; i < nE; i++) {
                    String sopId = uncachedSopIds.get(i);
                    JsonElement response_one_jse = response.get(sopId);
                    if (response_one_jse!=null&&response_one_jse.isJsonObject()) {
                        JsonObject response_one = response_one_jse.getAsJsonObject();
                        allResponse.add(sopId, response_one);
                        // Only object responses are cached, so a later load after a partial
                        // failure retries just the SOPs that are still missing.
                        cache.put(sopId, response_one); // 캐시에 저장
                    }
                }
            } else {
                break;
            }

            if (prgUpdater != null) {
                // 진행률 45~90 범위로 표시
                double progress = 45.0 * (1.0 + ((double)nE / uncachedSopIds.size()));
                prgUpdater.apply((int)progress);
            }
        }
        return allResponse;
    }

    /**
     * [단계 3] 각 항목별 결과 처리
     * 각 BUSDataItem에 대해 AI 결과를 처리하고 결과를 집계한다.
     *
     * @return AIResultSummary (resultcheck, defect 카운트, no_exist 카운트, totalSize)
     */
    private static AIResultSummary processAIResults(BUSData bd, JsonObject allResponse) {
        boolean resultcheck;
        int defect = 0;
        int no_exist = 0;

        for (int n = 0; n < bd.size(); n += 1) {
            BUSDataItem item = bd.getBUSData(n);
            String sopUid = item.getDcmImg().getSopInstUid();

            // 응답에 해당 SOP UID가 없으면 NO_EXIST로 처리
            if (!allResponse.has(sopUid)) {
                log.debug("[AI] item[{}] SOP={} 서버 응답 없음 (NO_EXIST)", n, sopUid);
                item.clear();
                no_exist++;
                continue;
            }

            // The crop rectangles come from the item's index n, so BUSData order must match the
            // order CropTools uses.
            List<Rectangle> listRc = CropTools.autoCrop(n);
            JsonObject response_one = allResponse.get(sopUid).getAsJsonObject();
            retAIResult result = getAIResult(item, response_one, listRc, true);
            log.debug("[AI] item[{}] SOP={} getAIResult={}", n, sopUid, result);

            // NO_RESPONSE aborts at once. OK and SKIP are counted in neither defect nor no_exist,
            // so they leave resultcheck true.
            if (result == retAIResult.NO_RESPONSE) {
                log.warn("[AI] NO_RESPONSE 발생 → 즉시 실패 반환");
                return new AIResultSummary(false, defect, no_exist, bd.size());
            } else if (result == retAIResult.NO_EXIST) {
                no_exist++;
            } else if (result == retAIResult.DEFECT) {
                defect++;
            }
        }

        resultcheck = (defect == 0) && (no_exist == 0);
        log.debug("[AI] 처리 집계: defect={}, no_exist={}, resultcheck={}", defect, no_exist, resultcheck);

        return new AIResultSummary(resultcheck, defect, no_exist, bd.size());
    }

    /**
     * [단계 4] 경고 표시
     * no_exist > 0 또는 defect > 0 시 경고 UI를 표시한다.
     */
    private static void displayWarningIfNeeded(Config cfg, AIResultSummary summary) {
        // Nothing is requested or shown when every item passed.
        if (summary.defect == 0 && summary.no_exist == 0) {
            return;
        }

        String res = String.format("get AI Result : %d/%d/%d (empty/defect/all)",
                                    summary.no_exist, summary.defect, summary.totalSize);
        log.trace(res);

        // A new messenger with one-second timeouts is built on each call. Failures and exceptions
        // are only logged, and the toast still appears without server info.
        HttpPostMessenger iInfo = new HttpPostMessenger(
                HttpPostMessenger.MethodType.POST,
                Config.getInstance().server().getLoginReportUrl(),
                "/info"
        );

        JsonObject jsonResp = null;
        try {
            iInfo.setTimeout(1000,1000);
            JsonObject emptyBody = new JsonObject();
            APIResult apiResult = iInfo.requestPost(emptyBody);
            if (!apiResult.isSuccess()) {
                log.error("displayWarningIfNeeded /info request failed: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());
            } else {
                jsonResp = apiResult.getResultAsJsonObject();
            }
        } catch (Exception ex) {
            log.error("displayWarningIfNeeded /info request exception", ex);
        }

        String infoString = "";
        // Only the fields that are present are added. The string stays empty when the /info call
        // fails or returns neither field.
        if (jsonResp != null) {
            if (jsonResp.has("version")) {
                infoString += "\"version\": \"" + jsonResp.get("version").getAsString() + "\", ";
            }
            if (jsonResp.has("last-date")) {
                infoString += "\"last-date\": \"" + jsonResp.get("last-date").getAsString() + "\"";
            }
        }
        final String finalInfoString = infoString;

        // The toast is shown only when diagnosis autorun is off. With autorun on, the incomplete
        // result is silent apart from the trace log.
        if (!cfg.getBoolean("bus/diagnosis/autorun", false)) {
            String toastMessage = String.format(
                "AI results are not good enough.\n%s\n%s\nPlease press the diagnosis button.",
                finalInfoString, res
            );

            // Platform.runLater puts the toast on the JavaFX application thread, so this works
            // whatever thread runs the check.
            Platform.runLater(() ->
                MyFxAlert.showToast(toastMessage, MyFxAlert.NORMAL_WAIT,
                                   Pos.BOTTOM_RIGHT, Alert.AlertType.WARNING)
            );

            log.warn("AI results incomplete: {}", res);
        }
    }

    /**
     * 항목별 처리 결과를 집계하는 데이터 클래스
     */
    private static class AIResultSummary {
        boolean resultcheck;
        int defect;
        int no_exist;
        int totalSize;

        AIResultSummary(boolean resultcheck, int defect, int no_exist, int totalSize) {
            this.resultcheck = resultcheck;
            this.defect = defect;
            this.no_exist = no_exist;
            this.totalSize = totalSize;
        }
    }

    /**
     * Fills the static batch with a fixed batch size, and stores results only in jsonAiResult, not
     * in AIResultCache.
     */
    public static void loadServerBatchedAIResult() {
        Config cfg = Config.getInstance();
        boolean enableairesult = cfg.getBoolean("bus/ai/breast/enableairesult", false);
        if(!enableairesult || Global.getInstance().isBusAiDisabled()) return;

        BUSData bd = BUSData.getInstance();
        List<DicomImage> dcmImgs = bd.getDicomImage();
        if( dcmImgs==null||dcmImgs.isEmpty() ) return;

        JsonObject allResponse = new JsonObject();
        // Example: 120 images give three requests of 50, 50 and 20 SOP IDs.
        int nMaxBatched = 50;

        for( int n=0; n<dcmImgs.size(); n+=nMaxBatched ) {
            int nS = n ; //start
            int nE = Math.min(n+nMaxBatched, dcmImgs.size()); //end
            JsonObject jsoRequest = new JsonObject();
            JsonArray jsoArrays = new JsonArray();
            jsoRequest.add("SOPIds", jsoArrays);
            for( int i=nS; i<nE; i++ )  {
                String strSopInstUid = dcmImgs.get(i).getSopInstUid();

                JsonObject itemRequest = new JsonObject();
                itemRequest.addProperty("SOPId",strSopInstUid);
                jsoArrays.add( itemRequest );
            }

            getPostAIResultsFind().setTimeout(5000,10000);
            APIResult apiResult = getPostAIResultsFind().requestPost(jsoRequest);
            if (!apiResult.isSuccess()) {
                log.error("loadServerBatchedAIResult failed: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());
                // Failure or a null response returns before jsonAiResult is assigned. The batches
                // already gathered are dropped and any earlier jsonAiResult stays.
                return;
            }
            JsonObject response = apiResult.getResultAsJsonObject();
            if( response==null ) return;

            for( int i=nS; i<nE; i++ )  {
                //TODO: 에러처리 전케이스 체크, saveAI 시점에 성공여부를 보고 Annt여부를 결정하도록한다
                String strSopInstUid = dcmImgs.get(i).getSopInstUid();
                // SOPs absent from the response, or mapped to a non-object, are skipped.
                // loadAIResults then treats them as NO_EXIST.
                if( !response.has(strSopInstUid) || !response.get(strSopInstUid).isJsonObject() ) continue;
                JsonObject response_one = response.get(strSopInstUid).getAsJsonObject();
                allResponse.add(strSopInstUid, response_one);
            }

        }
        // Assigned only after every batch succeeded, so a later loadAIResults uses this object and
        // never asks the server for items it lacks.
        jsonAiResult = allResponse;
    }

    private static boolean checkAIResultSub(BUSDataItem item, JsonObject response) {
        String sopUid = item.getDcmImg() != null ? item.getDcmImg().getSopInstUid() : "unknown";
        log.trace("[AI] SOP={} 서버 응답 원본: {}", sopUid, response.toString());
        // Both OCR keys must exist, even with a JSON null value. A missing key is a DEFECT before
        // anything is written to the item.
        if( !response.has("OcrLenResult") || !response.has("OcrPosResult") ) {
            log.info("[AI] SOP={} DEFECT: OcrLenResult 또는 OcrPosResult 필드 없음 (has OcrLen={}, has OcrPos={})",
                    sopUid, response.has("OcrLenResult"), response.has("OcrPosResult"));
            return false;
        }
        //0. OCR result
        JsonElement ocrLenElement = response.get("OcrLenResult");
        String OcrLenResult = "";
        // JSON null is turned into an empty string. Blank OCR text is only logged and does not
        // fail the check.
        if (ocrLenElement != null && !ocrLenElement.isJsonNull()) {
            OcrLenResult = ocrLenElement.getAsString();
            if (OcrLenResult == null) {
                OcrLenResult = "";
            }
        }
        if (OcrLenResult.isBlank()) {
            log.debug("[AI] SOP={}: OcrLenResult 비어있음 (계속 진행)", sopUid);
        }

        JsonElement ocrPosElement = response.get("OcrPosResult");
        String OcrPosResult = "";
        if (ocrPosElement != null && !ocrPosElement.isJsonNull()) {
            OcrPosResult = ocrPosElement.getAsString();
            if (OcrPosResult == null) {
                OcrPosResult = "";
            }
        }
        if (OcrPosResult.isBlank()) {
            log.debug("[AI] SOP={}: OcrPosResult 비어있음 (계속 진행)", sopUid);
        }

        // Selvas 오인식 보정: doNotNeedAI() 판단 전에 위치 문자열을 보정한다.
        String correctedPos = OCR_Selvas.fixSelvasMisread(OcrPosResult);
        if (!Objects.equals(correctedPos, OcrPosResult)) {
            log.info("[AI] Selvas misread 보정 (SOP={}): '{}' → '{}'", sopUid, OcrPosResult, correctedPos);
            OcrPosResult = correctedPos;
        }

        // The item must hold the OCR strings first, because the one-argument doNotNeedAI reads
        // them from the item.
        item.setSizeStr(OcrLenResult, false);
        item.setPositionStr(OcrPosResult, false);

        //1. OCR result 판단
        if( doNotNeedAI(item) ) {
            log.debug("[AI] SOP={} OK (doNotNeedAI=true): Position='{}', Size='{}'", sopUid, item.getPositionOCRStr(), item.getSizeStr());
            return true;
        }

        // 2. AI result (AiResult 단수/배열 정규화 포함)
        if( !response.has("AiResult") ) {
            log.info("[AI] SOP={} DEFECT: AiResult 필드 없음 (Position='{}', Size='{}')",
                    sopUid, item.getPositionOCRStr(), item.getSizeStr());
            return false;
        }
        // AiResult가 JsonArray로 들어올 수 있으므로 유틸리티 메서드 사용
        JsonObject jsoRect0 = getAiResultAsJsonObject(response, "AiResult");
        // An AiResult given as an array is reduced to its first object. It must contain "polygons"
        // to count as valid.
        if( jsoRect0==null || !jsoRect0.has("polygons") ) {
            log.info("[AI] SOP={} DEFECT: AiResult가 없거나 polygons 필드 없음", sopUid);
            return false;
        }
        log.debug("[AI] SOP={} OK: 모든 검증 통과", sopUid);
        return true;
    }

    /**
     * Validates AI response and updates UI for errors
     * @return null if validation continues, or enum if processing should stop
     */
    private static retAIResult validateResponse(BUSDataItem item, JsonObject response,
                                                 boolean bShowAlert) {
        String sopUid = item.getDcmImg() != null ? item.getDcmImg().getSopInstUid() : "unknown";
        // 서버 응답 없음 (null) → UI 갱신 후 즉시 중단
        if (response == null) {
            log.info("[AI] SOP={} NO_RESPONSE: response가 null", sopUid);
            if (bShowAlert) {
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setResizable(true);
                    alert.initOwner(GlobalBUS.getInstance().getStage());
                    alert.setTitle(I18nUtil.get("bus.error.server"));
                    alert.setHeaderText(I18nUtil.get("bus.error.aiResultFind"));
                    alert.setContentText(I18nUtil.get("bus.error.serverUnreachable"));
                    WindowPositionManager.getInstance().centerOnOwnerScreen((Dialog<?>) alert);
                    alert.showAndWait();
                });
            }
            return retAIResult.NO_RESPONSE;
        }

        // AI 결과 없음 (result=false)
        if (response.has("result") && !response.get("result").getAsBoolean()) {
            log.debug("[AI] SOP={} NO_EXIST: response.result=false (서버에 AI 결과 없음)", sopUid);
            return retAIResult.NO_EXIST;
        }

        // Clear existing data before processing
        item.clear();

        // 응답 유효성 검증
        if (!checkAIResultSub(item, response)) {
            return retAIResult.DEFECT;
        }

        // AI 동작이 필요없는 경우 → 데이터 정리 후 SKIP
        if (doNotNeedAI(item)) {
            log.trace("[AI] doNotNeedAI: Position={}, Size={}", item.getPositionStr(), item.getSizeStr());
            item.clear();
            return retAIResult.SKIP;
        }

        return null; // Continue processing
    }

    /**
     * Sets up ROI (Region of Interest) from crop rectangles
     * @return null if setup succeeded, or retAIResult enum if error occurred
     */
    private static retAIResult setupROI(BUSDataItem item, JsonObject response,
                                         List<Rectangle> ROIs) {
        String sopUid = item.getDcmImg() != null ? item.getDcmImg().getSopInstUid() : "unknown";
        //1. Rect의 개수 설정
        item.setRoiCount( Math.max(1, ROIs.size()) );

        for (int roi = 0; roi < ROIs.size(); roi += 1) {
            Rectangle rc = ROIs.get(roi);
            // Each rectangle is copied, so later changes to the item's crop do not touch the
            // caller's list.
            item.getBiRadsImage(roi).setCropRect(new Rectangle(rc));
        }

        // 클라이언트 ROI 개수와 서버 영역/결과 개수가 맞지 않으면 DEFECT
        int roi = item.getRoiCount();
        // The server counts are inferred only from which keys exist: 2 when the "2" key is
        // present, 1 when only the base key is present, else 0.
        int roi_area = response.has("AiArea2") ? 2 : (response.has("AiArea") ? 1 : 0);
        int roi_result = response.has("AiResult2") ? 2 : (response.has("AiResult") ? 1 : 0);

        // Since roi is at least 1, a response without AiArea or AiArea2 is always a DEFECT. A
        // missing AiResult is allowed (roi_result 0). Example: two client ROIs with only AiArea
        // gives roi 2 and roi_area 1, so DEFECT.
        if ((roi != roi_area) || (roi_result > 0 && roi != roi_result)) {
            log.info("[AI] SOP={} DEFECT: ROI 개수 불일치 (client roi={}, server roi_area={}, roi_result={})",
                    sopUid, roi, roi_area, roi_result);
            return retAIResult.DEFECT;
        }

        // 3. AI Area
        // AiArea가 JsonArray 형식으로 들어올 수 있으므로 타입을 확인하고 처리
        if( response.has("AiArea") ) {
            JsonElement aiAreaElement = response.get("AiArea");
            if (aiAreaElement == null || aiAreaElement.isJsonNull()) {
                log.warn("[AI] SOP={}: AiArea가 null", sopUid);
            } else if (!aiAreaElement.isJsonArray()) {
                log.warn("[AI] SOP={}: AiArea가 JsonArray가 아님", sopUid);
            } else {
                JsonArray AiArea = aiAreaElement.getAsJsonArray();
                if (AiArea.size() == 0) {
                    log.warn("[AI] SOP={}: AiArea가 비어있음", sopUid);
                } else {
                    // The array is read in groups of four corners, and trailing values that don't
                    // make a full group are ignored. Example: size 6 reads indices 0–3 only.
                    for (int i = 0; i < AiArea.size() && i + 3 < AiArea.size(); i += 4) { // safety bound
                        double x1 = AiArea.get(i).getAsDouble();
                        double y1 = AiArea.get(i + 1).getAsDouble();
                        double x2 = AiArea.get(i + 2).getAsDouble();
                        double y2 = AiArea.get(i + 3).getAsDouble();
                        Rectangle rcAI = OcrAreaRectCodec.parseServerCorners(x1, y1, x2, y2);
                        // Each group overwrites ROI 0's crop, so the last complete group wins.
                        // Null, non-array or empty AiArea only logs and keeps the client crop.
                        item.getBiRadsImage(0).setCropRect(rcAI);
                    }
                }
            }
        }

        // 3. AI Area2
        if( response.has("AiArea2") ) {
            JsonElement aiArea2Element = response.get("AiArea2");
            if (aiArea2Element == null || aiArea2Element.isJsonNull()) {
                log.warn("[AI] SOP={}: AiArea2가 null", sopUid);
            } else if (!aiArea2Element.isJsonArray()) {
                log.warn("[AI] SOP={}: AiArea2가 JsonArray가 아님", sopUid);
            } else {
                JsonArray AiArea2 = aiArea2Element.getAsJsonArray();
                if (AiArea2.size() == 0) {
                    log.warn("[AI] SOP={}: AiArea2가 비어있음", sopUid);
                } else {
                    // Same four-value grouping as AiArea, applied to the second ROI.
                    for (int i = 0; i < AiArea2.size() && i + 3 < AiArea2.size(); i += 4) { // safety bound
                        double x1 = AiArea2.get(i).getAsDouble();
                        double y1 = AiArea2.get(i + 1).getAsDouble();
                        double x2 = AiArea2.get(i + 2).getAsDouble();
                        double y2 = AiArea2.get(i + 3).getAsDouble();
                        Rectangle rcAI = OcrAreaRectCodec.parseServerCorners(x1, y1, x2, y2);
                        if( item.getRoiCount()<2 ) item.setRoiCount(2);
                        item.getBiRadsImage(1).setCropRect(rcAI);
                    }
                }
            }
        }

        return null; // ROI setup OK
    }

    /**
     * Parses and applies AI results to BiRadsImageModel
     * @return retAIResult indicating success
     */
    private static retAIResult parseAndApplyAIResults(BUSDataItem item,
                                                       JsonObject response) {
        //4. AI result 추출 (getAiResultAsJsonObject()로 배열 대응)
        List<JsonObject> AIResultSet   = new ArrayList<>(); // jsonAI results
        // The list keeps AiResult before AiResult2, so list index matches ROI index.
        JsonObject aiResult1 = getAiResultAsJsonObject(response, "AiResult");
        JsonObject aiResult2 = getAiResultAsJsonObject(response, "AiResult2");
        if (aiResult1 != null) AIResultSet.add(aiResult1);
        if (aiResult2 != null) AIResultSet.add(aiResult2);

        //5. AI parse
        BiRadsImageModel biRadsImgModel = item.getBiRadsImage();
        // With no AI result, the item is reported OK without parsing and without setting the
        // BI-RADS position string.
        if( AIResultSet.isEmpty() ) return retAIResult.OK;
        // Parsing stops when there are fewer results than ROIs. ROIs past the end keep no parsed
        // result but the outcome is still OK.
        for (int rcIdx = 0; rcIdx < item.getRoiCount(); rcIdx++) {
            if (rcIdx >= AIResultSet.size()) {
                log.warn("[AI] ROI 인덱스 {} 에 대한 AI 결과가 없음 (aiResultset.size={})", rcIdx, AIResultSet.size());
                break;
            }
            JsonObject jsoRect0 = AIResultSet.get(rcIdx);
            LegacyAiResponseParser.response(item, rcIdx, jsoRect0);
        }
        // The position string is copied into the item's default BiRadsImageModel once, after all
        // ROIs are parsed.
        biRadsImgModel.setPosStr(item.getPositionStr());

        return retAIResult.OK;
    }

    /**
     * Safely extracts AiResult from JsonObject, handling JsonArray format.
     * If AiResult is an array, takes the first element.
     * Used for safe handling of "AiResult" field in multiple locations.
     * @param parent Parent JsonObject containing the field
     * @param key Field name to extract (typically "AiResult")
     * @return JsonObject extracted from field, or null if invalid
     */
    private static JsonObject getAiResultAsJsonObject(JsonObject parent, String key) {
        // Returns null for a missing key, JSON null, an empty array, a first element that is not
        // an object, or a primitive. Callers treat null as no result.
        if (!parent.has(key)) {
            return null;
        }
        JsonElement elem = parent.get(key);
        if (elem == null || elem.isJsonNull()) {
            log.warn("[AI] '{}' 값이 null입니다", key);
            return null;
        }
        if (elem.isJsonObject()) {
            return elem.getAsJsonObject();
        }
        if (elem.isJsonArray()) {
            JsonArray arr = elem.getAsJsonArray();
            if (arr.isEmpty()) {
                log.warn("[AI] '{}' 배열이 비어있습니다", key);
                return null;
            }
            // Only the first array element is used. Other elements are ignored apart from the size
            // shown in the log.
            JsonElement first = arr.get(0);
            if (first.isJsonObject()) {
                log.info("[AI] '{}' 값이 배열로 수신됨 — 첫 번째 요소를 사용합니다 (size={})", key, arr.size());
                return first.getAsJsonObject();
            }
            log.warn("[AI] '{}' 배열의 첫 번째 요소가 JsonObject가 아닙니다: {}", key, first.getClass().getSimpleName());
            return null;
        }
        log.warn("[AI] '{}' 값이 예상 외 타입입니다: {}", key, elem.getClass().getSimpleName());
        return null;
    }

    /**
     * AI 결과 처리 메인 메서드
     * 1. 응답 유효성 검증
     * 2. ROI 구성
     * 3. 결과 파싱 및 적용
     */
    private static retAIResult getAIResult(BUSDataItem item, JsonObject response,
                                            List<Rectangle> ROIs, boolean bShowAlert) {
        // Step 1: 응답 유효성 검증
        retAIResult validationResult = validateResponse(item, response, bShowAlert);
        if (validationResult != null) {
            return validationResult;
        }

        // Step 2: ROI 구성 (crop 계산 결과로 ROI 설정)
        retAIResult roiResult = setupROI(item, response, ROIs);
        if (roiResult != null) {
            return roiResult;
        }

        // Step 3: 결과 파싱 및 적용
        return parseAndApplyAIResults(item, response);
    }

    /**
     * doNotNeedAI 2-arg 위임 (LegacyAiNeedChecker)
     */
    public static boolean doNotNeedAI(String strPosition, String strLength) {
        return LegacyAiNeedChecker.getInstance().doNotNeedAI(strPosition, strLength);
    }

    /**
     * doNotNeedAI 1-arg 위임 (LegacyAiNeedChecker)
     */
    public static boolean doNotNeedAI(BUSDataItem item) {
        return LegacyAiNeedChecker.getInstance().doNotNeedAI(item);
    }

    /**
     * 위치 문자열이 삭제 패턴이 아니고 파서로도 좌/우를 판단할 수 없는 경우 true를 반환한다.
     *
     * @param strPosition 서버 응답의 OcrPosResult 값
     * @return true면 위치 판독 불가
     */
    public static boolean isPositionInvalid(String strPosition) {
        // Null or empty returns false, so an empty position is not reported as unreadable here.
        if (strPosition == null || strPosition.isEmpty()) return false;  // 빈 값은 별도 처리

        // 삭제 패턴은 invalid 가 아님
        if (PositionParser.matchesDeletePattern(strPosition)) return false;

        // 1) parse() 성공 → valid
        PositionParser.ParseResult pr = PositionParser.parse(strPosition.toUpperCase());
        if (pr.isSuccess()) return false;

        // 2) parse() 실패 시 resolveLeftRight() → 신호 없으면 0 반환
        return PositionParser.resolveLeftRight(strPosition) == 0;
    }

    // 악성 점수와 설정된 임계값으로 최종 BI-RADS 카테고리를 결정한다.
    public static Enums.Category diagFinalCategory2(double dMalScore) {
        log.trace("[AI] Mal Score: {}", dMalScore);
        // The thresholds are read from Config on every call, so config changes take effect on the
        // next diagnosis.
        double C5Thold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C5"));
        double C4CThold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4C"));
        double C4BThold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4B"));
        double C4AThold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4A"));

        // The score and the four thresholds are passed in order from C5 down to C4A.
        return BiRadsCategoryResolver.resolve(dMalScore, C5Thold, C4CThold, C4BThold, C4AThold);
    }

    /**
     * The viewport takes the pane's width and height at the moment of the call, then loads the
     * image and fits it to that size.
     */
    public static Viewport loadAttach(StudyModel smo, DicomImage dcmImg, Pane pane){
        double w = pane.getWidth(); // ImageViewer가 있는 Pane의 크기
        double h = pane.getHeight();
        Viewport vp = new Viewport(smo, w, h);
        vp.setDcmImg(dcmImg, true);
        vp.fit(false); // fit한다
        return vp;
    }

    /**
     * The method returns true only when the server reports "result": true. Only then is the saveAI
     * operation written to EssentialLOG.
     */
    public static boolean AIResultAdd(String sopid, Rectangle OCRLengthArea, Rectangle OCRPositionArea, List<Rectangle> AIAreaSet, String OCRLength, String OCRPosition, List<JsonObject> AIResultSet ) {
        JsonObject jsoRequest = new JsonObject();
        if (sopid==null || sopid.isBlank()) return false;
        jsoRequest.addProperty("SOPId", sopid);

        // OCR area
        if (OCRLengthArea!=null) {
            // Rectangles are sent as rounded corner coordinates. Example: x=10.4, y=20.6, w=100,
            // h=50 becomes "(10, 21, 110, 71)".
            long len_area_x1 = Math.round(OCRLengthArea.x);
            long len_area_y1 = Math.round(OCRLengthArea.y);
            long len_area_x2 = Math.round(OCRLengthArea.x + OCRLengthArea.w);
            long len_area_y2 = Math.round(OCRLengthArea.y + OCRLengthArea.h);
            jsoRequest.addProperty("OcrLenArea", String.format("(%d, %d, %d, %d)", len_area_x1, len_area_y1, len_area_x2, len_area_y2));
        }
        if (OCRPositionArea!=null) {
            long pos_area_x1 = Math.round(OCRPositionArea.x);
            long pos_area_y1 = Math.round(OCRPositionArea.y);
            long pos_area_x2 = Math.round(OCRPositionArea.x + OCRPositionArea.w);
            long pos_area_y2 = Math.round(OCRPositionArea.y + OCRPositionArea.h);
            jsoRequest.addProperty("OcrPosArea", String.format("(%d, %d, %d, %d)", pos_area_x1, pos_area_y1, pos_area_x2, pos_area_y2));
        }

        // AI area
        for (int n=0; n<AIAreaSet.size(); n++) {
            Rectangle AIArea = AIAreaSet.get(n);
            if (AIArea != null) {
                String key = String.format("AiArea%d",n+1);
                if (n==0) key = "AiArea";
                jsoRequest.addProperty(key,
                        OcrAreaRectCodec.formatServerCorners(AIArea));
            }
        }
        // These are always added, even when null, so the server sees both OCR keys.
        // checkAIResultSub requires both keys when reading.
        jsoRequest.addProperty("OcrLenResult", OCRLength);
        jsoRequest.addProperty("OcrPosResult", OCRPosition);

        // result
        if( AIResultSet!=null ) {
            for (int n=0; n<AIResultSet.size(); n++) {
                JsonObject AIResult = AIResultSet.get(n);
                if (AIResult != null) {
                    // "imgData" is removed from the caller's own JsonObject before sending, so the
                    // caller's object no longer holds it afterwards.
                    if( AIResult.has("imgData") ) AIResult.remove("imgData");
                    JsonArray jsoAIAry = new JsonArray();
                    // Each result is wrapped in a one-element array. On reading,
                    // getAiResultAsJsonObject takes the first element of such an array.
                    jsoAIAry.add(AIResult);
                    String key = String.format("AiResult%d",n+1);
                    if (n==0) key = "AiResult";
                    jsoRequest.add(key, jsoAIAry);
                }
            }
        }else {
            // With no result list, AiResult is sent as an explicit JSON null. Reading treats a
            // null AiResult as absent.
            jsoRequest.add("AiResult", null);
        }

        APIResult apiResult = getPostAIResultAdd().requestPost(jsoRequest);
        if (!apiResult.isSuccess()) {
            log.error("AIResultAdd failed: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());
            return false;
        }

        JsonObject result = apiResult.getResultAsJsonObject();
        // Any other response, including a missing or false "result", gives false without a log
        // entry.
        if( result != null && result.has("result") && result.get("result").getAsBoolean()) {
            EssentialLOG.log(Global.getInstance().getLoginUsr(),
                    EssentialLOG.LOG_OP.saveAI,
                    BUSData.getInstance().getStudy()!=null? BUSData.getInstance().getStudy().toString():"",
                    "signgate");
            return true;
        } else {
            return false;
        }
    }

    /**
     * The per-image outcome of getAIResult. SKIP is for items needing no AI, and NO_RESPONSE only
     * for a null response. processAIResults counts NO_EXIST and DEFECT, and NO_RESPONSE aborts it.
     */
    enum retAIResult {
        OK,
        NO_EXIST,
        DEFECT,
        SKIP,  // AI 동작 불필요
        NO_RESPONSE
    }
}
