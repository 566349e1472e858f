package mview.plugin.ai.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 이미지 목록 일괄 진단 결과
 *
 * <p>
 * {@code AiDiagnosisService.diagnoseBatchByIndices(List, BUSData)} 동기 배치
 * 경로(v1)가 반환하는 결과를 모은다.
 *
 */
public class BatchDiagnosisResult {

    /** SOP Instance UID -> DiagnosisResult */
    private final Map<String, DiagnosisResult> results;

    /** 스킵된 SOP Instance UID 목록 */
    private final List<String> skippedSopIds;

    /** 스킵 사유 (SOP Instance UID -> 사유) */
    private final Map<String, String> skipReasons;

    /** 처리 시작 시간 */
    private long startTimeMs;

    /** 처리 종료 시간 */
    private long endTimeMs;

    /** 처리 완료 여부 */
    private boolean complete;

    public BatchDiagnosisResult() {
        // Insertion order is kept so getResults iterates in the order results were added. A
        // repeated UID replaces the value but keeps its first position.
        this.results = new LinkedHashMap<>();
        this.skippedSopIds = new ArrayList<>();
        this.skipReasons = new HashMap<>();
        // Timing starts at construction, so total time includes any work done before the first
        // result is added.
        this.startTimeMs = System.currentTimeMillis();
    }

    /**
     * 결과 추가
     */
    public void addResult(String sopInstanceUid, DiagnosisResult result) {
        // A null UID or result is dropped silently and not counted anywhere.
        if (sopInstanceUid != null && result != null) {
            results.put(sopInstanceUid, result);
        }
    }

    /**
     * 스킵 추가
     *
     * @param sopInstanceUid SOP Instance UID
     * @param reason         스킵 사유
     */
    public void addSkipped(String sopInstanceUid, String reason) {
        if (sopInstanceUid != null) {
            // Duplicates are kept in the list but the reason map holds only the last reason. A UID
            // skipped twice therefore counts 2 here and has 1 reason.
            skippedSopIds.add(sopInstanceUid);
            skipReasons.put(sopInstanceUid, reason);
        }
    }

    /**
     * 처리 완료 마크 (종료 시간 기록)
     */
    public void markComplete() {
        this.endTimeMs = System.currentTimeMillis();
        this.complete = true;
    }

    /**
     * 처리 완료 여부
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * 전체 개수 (결과 수 + 스킵 수)
     */
    public int getTotalCount() {
        // Results and list skips are counted separately. A UID present in both counts twice.
        return results.size() + skippedSopIds.size();
    }

    /**
     * 성공 개수
     */
    public int getSuccessCount() {
        return (int) results.values().stream().filter(DiagnosisResult::isSuccess).count();
    }

    /**
     * 실패 개수
     */
    public int getFailedCount() {
        return (int) results.values().stream().filter(DiagnosisResult::isFailed).count();
    }

    /**
     * 스킵 개수
     */
    public int getSkippedCount() {
        // Skips come from two sources: the addSkipped list and results whose status is SKIPPED.
        return skippedSopIds.size() + (int) results.values().stream().filter(DiagnosisResult::isSkipped).count();
    }

    /**
     * NO_RESULT 개수 (서버에 결과 없음)
     */
    public int getNoResultCount() {
        // NO_RESULT entries fall in none of the success, failed or skipped counts. Those three can
        // therefore sum to less than getTotalCount.
        return (int) results.values().stream().filter(r -> r.getStatus() == DiagnosisResult.Status.NO_RESULT).count();
    }

    /**
     * AI 결과 1건 이상 성공 여부
     */
    public boolean hasAnySuccess() {
        return getSuccessCount() > 0;
    }

    /**
     * 전체 처리 시간 (ms)
     */
    public long getTotalProcessingTimeMs() {
        // Before markComplete this is elapsed time up to now. After it, the value is fixed.
        long end = endTimeMs > 0 ? endTimeMs : System.currentTimeMillis();
        return end - startTimeMs;
    }

    /**
     * 평균 처리 시간 (ms) - 성공한 이미지만
     */
    public double getAverageProcessingTimeMs() {
        // Results built without a time count as 0 ms. With no successes the average is 0.0.
        return results.values().stream().filter(DiagnosisResult::isSuccess).mapToLong(DiagnosisResult::getProcessingTimeMs)
                .average().orElse(0.0);
    }

    /**
     * 특정 이미지 결과 조회
     */
    public DiagnosisResult getResult(String sopInstanceUid) {
        return results.get(sopInstanceUid);
    }

    /**
     * 전체 결과 Map 조회 (읽기 전용)
     */
    public Map<String, DiagnosisResult> getResults() {
        // A read-only view, so later additions show through it.
        return Collections.unmodifiableMap(results);
    }

    /**
     * 스킵된 SOP UID 목록
     */
    public List<String> getSkippedSopIds() {
        return Collections.unmodifiableList(skippedSopIds);
    }

    /**
     * 스킵 사유 조회
     */
    public String getSkipReason(String sopInstanceUid) {
        return skipReasons.get(sopInstanceUid);
    }

    /**
     * 성공한 결과만 필터링
     */
    public List<DiagnosisResult> getSuccessResults() {
        return results.values().stream()
                .filter(DiagnosisResult::isSuccess)
                .toList();
    }

    /**
     * 실패한 결과만 필터링
     */
    public List<DiagnosisResult> getFailedResults() {
        return results.values().stream()
                .filter(DiagnosisResult::isFailed)
                .toList();
    }

    @Override
    public String toString() {
        return "BatchDiagnosisResult{total=" + getTotalCount() + ", success=" + getSuccessCount() + ", failed="
                + getFailedCount() + ", skipped=" + getSkippedCount() + ", processingTimeMs="
                + getTotalProcessingTimeMs() + "}";
    }
}
