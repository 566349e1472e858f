package mview.plugin.ai.service;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import mdcpk.cmn.Config;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;

import mview.plugin.ai.core.AiApiVersion;
import mview.plugin.ai.model.BatchDiagnosisResult;
import mview.plugin.ai.model.DiagnosisResult;
import mview.plugin.alg.AiBatchResponseUtil;
import mview.plugin.dat.AiV1BatchCodec;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 유방초음파 진단 서비스 - 오케스트레이션 전용
 *
 * <ul>
 * <li>{@link #diagnoseBatchByIndices} 가 API 버전 분기를 담당한다
 * (LEGACY → 예외, 그 외 V1/V2 → 동기 배치 v1 경로 실행).</li>
 * </ul>
 */
public class AiDiagnosisService {

    private static final Logger log = LoggerFactory.getLogger(AiDiagnosisService.class);

    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile AiDiagnosisService instance;

    private final ExecutorService executor;

    private AiDiagnosisService() {
        // 워커 스레드: 데몬으로 생성하여 JVM 종료를 막지 않음
        this.executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "AiDiagnosis-Worker");
            t.setDaemon(true);
            return t;
        });

        // Shutdown hook 등록
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "AiDiagnosis-Shutdown"));

        log.info("[AI] 초기화 완료");
    }

    /**
     * 싱글톤 인스턴스 반환
     */
    public static AiDiagnosisService getInstance() {
        // The second null check inside the lock makes sure the constructor, with its pool and
        // shutdown hook, runs only once.
        if (instance == null) {
            synchronized (AiDiagnosisService.class) {
                if (instance == null) {
                    instance = new AiDiagnosisService();
                }
            }
        }
        return instance;
    }

    /**
     * BUSDataItem에서 SOP Instance UID 추출 (결과 Map 키)
     */
    private String getSopInstanceUid(BUSDataItem item) {
        if (item != null && item.getDcmImg() != null) {
            return item.getDcmImg().getSopInstUid();
        }
        // Every item without an image maps to "". Such items overwrite one another in the result
        // map, and only the last is kept.
        return "";
    }

    // ============================================================
    // 이미지 목록 일괄 진단 (인덱스 기반)
    // ============================================================

    /**
     * 이미지 인덱스 목록을 받아서 일괄 진단
     *
     * @param indices 일괄 진단할 이미지 인덱스 목록
     * @param busData BUSData 참조
     * @return 일괄 처리 결과
     */
    public BatchDiagnosisResult diagnoseBatchByIndices(final List<Integer> indices, BUSData busData) {
        // Null or empty input returns a completed empty result without reading config or
        // contacting the server.
        if (indices == null || indices.isEmpty()) {
            BatchDiagnosisResult result = new BatchDiagnosisResult();
            result.markComplete();
            return result;
        }

        // The version is read on every call, so a config change applies from the next batch.
        AiApiVersion version = AiApiVersion.current();
        log.debug("[AI] 진단 시작: API={}, count={}", version, indices.size());

        // The LEGACY throw is inside this try. It therefore comes back as a result with every item
        // FAILED, not as an exception.
        try {
            // apiversion=0(Legacy) 는 이 메서드(V1 동기 배치 경로)가 아니라
            // BusLegacyDiagHandler 경로로 처리되어야 하므로, 호출되면 명시적으로 실패시킨다.
            if (version == AiApiVersion.LEGACY) {
                throw new IllegalStateException("Legacy(apiversion=0) 진단은 BusLegacyDiagHandler 경로로 처리해야 한다 - " +
                        "diagnoseBatchByIndices 는 V1 전용 경로이므로 LEGACY 로 도달할 수 없다");
            }
            // LEGACY 외의 버전(V1/V2)은 모두 v1 동기 배치 경로로 처리한다.
            BatchDiagnosisResult diagResult = diagnoseV1Batch(indices, busData);

            // Each item's outcome is logged. Applied results stay on the items (they were cleared
            // before the run); failed items are not marked done, so the next run retries them.
            if (diagResult != null) {
                Map<String, DiagnosisResult> resultMap = diagResult.getResults();
                for (Integer index : indices) {
                    // Indices with no item produce no result.
                    BUSDataItem item = busData.getBUSData(index);
                    if (item == null) {
                        continue;
                    }

                    String sopUid = getSopInstanceUid(item);
                    DiagnosisResult itemResult = resultMap.get(sopUid);

                    if (itemResult != null && itemResult.isSuccess()) {
                        log.debug("[AI] 진단 성공 항목: index={}, sopUid={}", index, sopUid);
                    } else if (itemResult == null) {
                        // 결과가 없는 경우
                        log.debug("[AI] 진단 결과 없음 항목 보존: index={}, sopUid={}", index, sopUid);
                    } else {
                        // 실패/스킵/NO_RESULT - 보존
                        log.debug("[AI] 진단 실패/스킵 항목 보존: index={}, sopUid={}, status={}", index, sopUid,
                                itemResult.getStatus());
                    }
                }
            }

            return diagResult;
        } catch (Exception e) {
            // 예외 발생 시 모든 항목 실패 처리 후 보존 (재시도 가능)
            log.error("[AI] 진단 실패", e);
            // On any exception no item is cleared. Every existing item becomes FAILED with the
            // exception message.
            BatchDiagnosisResult result = new BatchDiagnosisResult();
            for (Integer index : indices) {
                BUSDataItem item = busData.getBUSData(index);
                if (item != null) {
                    result.addResult(getSopInstanceUid(item),
                            DiagnosisResult.failed(item, "진단 실패: " + e.getMessage()));
                }
            }
            result.markComplete();
            return result;
        }
    }

    /**
     * v1 동기 배치 진단
     * <p>
     * 설정값({@code bus/ai/breast/aimethod}, 기본 both)에 따라 classification 및/또는
     * segmentation 배치를 수행하고, 이미지별 성공/실패를 기록한다.
     */
    private BatchDiagnosisResult diagnoseV1Batch(List<Integer> indices, BUSData busData) throws Exception {
        BatchDiagnosisResult result = new BatchDiagnosisResult();

        // Matching is case-insensitive. Any other value runs neither operation, so every item ends
        // as FAILED "AI 진단 미성공".
        String aiMethod = Config.getInstance().getString("bus/ai/breast/aimethod", "both");

        // 성공한 인덱스 추적 (부분 성공 케이스 지원)
        java.util.Set<Integer> succeededIndices = new java.util.HashSet<>();

        // Classification 수행 (aimethod=classification 또는 both)
        if (aiMethod.equalsIgnoreCase("classification") || aiMethod.equalsIgnoreCase("both")) {
            // Each operation catches its own exception, so a classification failure does not stop
            // segmentation.
            try {
                java.util.Set<Integer> classificationSucceeded = performV1Classification(indices);
                succeededIndices.addAll(classificationSucceeded);
            } catch (Exception e) {
                log.error("[AI] Classification 실패", e);
            }
        }

        // Segmentation 수행 (aimethod=segmentation 또는 both)
        if (aiMethod.equalsIgnoreCase("segmentation") || aiMethod.equalsIgnoreCase("both")) {
            try {
                java.util.Set<Integer> segmentationSucceeded = performV1Segmentation(indices);
                // Success is the union of both operations. For example, classification {0,1} plus
                // segmentation {1,2} gives {0,1,2} as SUCCESS, and index 3 becomes FAILED.
                succeededIndices.addAll(segmentationSucceeded);
            } catch (Exception e) {
                log.error("[AI] Segmentation 실패", e);
            }
        }

        // 이미지별 성공/실패 기록
        for (Integer index : indices) {
            BUSDataItem item = busData.getBUSData(index);
            if (item == null) {
                continue;
            }

            String sopUid = getSopInstanceUid(item);
            // Only SUCCESS or FAILED is produced on this path, never SKIPPED or NO_RESULT.
            if (succeededIndices.contains(index)) {
                result.addResult(sopUid, DiagnosisResult.success(item));
            } else {
                result.addResult(sopUid, DiagnosisResult.failed(item, "AI 진단 미성공"));
            }
        }

        result.markComplete();
        return result;
    }

    /**
     * v1 배치 진단 공통 실행 로직
     *
     * <p>Classification/Segmentation 배치의 공통 패턴(배치 구성 → 서버 연결 확인
     * → 요청/응답 처리 → 성공 인덱스 수집)을 추상화한다. 각 배치별 고유 차이점은
     * 함수 파라미터로 주입받는다.
     *
     * @param indices         배치 대상 이미지 인덱스 목록
     * @param endpoint        서버 엔드포인트 경로 (예: /v1/breast/us/classification-batch)
     * @param readTimeoutMs   read 타임아웃 (connect 타임아웃은 3000ms)
     * @param requestBuilder  인덱스 목록으로부터 요청 body 목록을 생성하는 함수
     * @param responseHandler 응답 처리 함수. true 반환 시 개별 항목 결과를 파싱
     * @param operationName   로그 메시지용 작업명 (예: "Classification")
     * @return 성공한 이미지 인덱스 집합
     */
    private java.util.Set<Integer> performV1BatchOperation(
            List<Integer> indices,
            String endpoint,
            int readTimeoutMs,
            Function<List<Integer>, List<JsonObject>> requestBuilder,
            Function<JsonObject, Boolean> responseHandler,
            String operationName) throws Exception {
        java.util.Set<Integer> succeededIndices = new java.util.HashSet<>();

        // request json 배열 생성
        List<JsonObject> requestset = requestBuilder.apply(indices);

        // 선언 및 설정
        HttpPostMessenger messenger = new HttpPostMessenger(HttpPostMessenger.MethodType.POST,
                Config.getInstance().getString("common/server/AI/connect"), endpoint);
        // The connect timeout is fixed at 3000 ms. Only the read timeout varies by operation.
        messenger.setTimeout(3000, readTimeoutMs);

        // 우선 접속이 가능한지 확인
        if (!messenger.checkConnection()) {
            log.error("[AI] AI 서버 연결 실패 ({}): {}",
                    operationName, Config.getInstance().getString("common/server/AI/connect"));
            // An unreachable server returns an empty set, so every item of this operation counts
            // as not succeeded.
            return succeededIndices;
        }

        // Requests are sent one after another. A failed request is logged and skipped, and the
        // remaining requests still run.
        for (JsonObject jsoRequest : requestset) {
            APIResult apiResult = messenger.requestPost(jsoRequest);

            if (!apiResult.isSuccess()) {
                log.error("[AI] {} 요청 실패: {}", operationName, apiResult.getErrorAsString());
                continue;
            }

            JsonObject jsoResponse = apiResult.getResultAsJsonObject();

            // 응답 처리 → true 면 개별 항목 결과 파싱
            boolean responseOk = responseHandler.apply(jsoResponse);

            // If the handler returns false, none of that response's items are added to the success
            // set.
            if (responseOk) {
                // 개별 항목 성공/실패 파싱
                AiBatchResponseUtil.BatchIndexResult parsed =
                        AiBatchResponseUtil.parseSucceededIndices(jsoResponse);

                // 실패한 항목 로깅
                for (AiBatchResponseUtil.FailedItem failed : parsed.getFailedItems()) {
                    log.debug("[AI] {} 개별 항목 실패: index={}, error={}",
                            operationName, failed.getIndex(), failed.getError());
                }

                succeededIndices.addAll(parsed.getSucceededIndices());
            }
        }

        log.debug("[AI] {} 완료: 성공={}/{}", operationName, succeededIndices.size(), indices.size());
        return succeededIndices;
    }

    /**
     * Classification 배치 진단
     *
     * <p>요청 구성과 응답 처리는 {@link AiV1BatchCodec} 를 사용한다.
     */
    private java.util.Set<Integer> performV1Classification(List<Integer> indices) throws Exception {
        // Classification allows a 20000 ms read.
        return performV1BatchOperation(
                indices,
                "/v1/breast/us/classification-batch",
                20000,
                AiV1BatchCodec::classification_request,
                AiV1BatchCodec::classification_response,
                "Classification");
    }

    /**
     * Segmentation 배치 진단
     *
     * <p>응답 처리 로직은 {@code AiV1BatchCodec.segmentation_response} 가 담당하며,
     * {@link #performV1BatchOperation}을 재사용한다.
     */
    private java.util.Set<Integer> performV1Segmentation(List<Integer> indices) throws Exception {
        // Segmentation allows a 120000 ms read, six times classification's limit.
        return performV1BatchOperation(
                indices,
                "/v1/breast/us/segmentation-batch",
                120000,
                AiV1BatchCodec::segmentation_request,
                AiV1BatchCodec::segmentation_response,
                "Segmentation");
    }

    /**
     * 비동기 일괄 진단
     */
    public CompletableFuture<BatchDiagnosisResult> diagnoseBatchByIndicesAsync(List<Integer> indices,
                                                               BUSData busData) {
        // Runs on the two-thread pool. Because diagnoseBatchByIndices turns its own exceptions
        // into FAILED results, the future usually completes normally. Once shutdown has run, new
        // calls are rejected by the pool.
        return CompletableFuture.supplyAsync(() -> diagnoseBatchByIndices(indices, busData), executor);
    }

    /**
     * 서비스 종료
     */
    public void shutdown() {
        // Also run by the shutdown hook. Running it twice is harmless, as a second shutdown does
        // nothing new.
        executor.shutdown();
        try {
            // Shutdown 시 미종료 스레드 대기 최소화 (애플리케이션 종료 지연 방지)
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("[AI] 종료됨");
    }
}
