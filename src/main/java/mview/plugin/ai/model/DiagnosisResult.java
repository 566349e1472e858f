package mview.plugin.ai.model;

import mview.plugin.dat.BUSDataItem;

/**
 * 개별 이미지의 AI 진단 결과
 *
 * <p>
 * {@code BatchDiagnosisResult} 의 성공/실패/스킵/없음 결과 항목 단위를 표현한다.
 *
 */
public class DiagnosisResult {

    /**
     * 진단 상태 열거
     */
    public enum Status {
        /** 성공 - AI 분석 완료 */
        SUCCESS,

        /** 스킵됨 */
        SKIPPED,

        /** 실패 */
        FAILED,

        /** 서버에 결과 없음 */
        NO_RESULT
    }

    /** 진단 상태 */
    private final Status status;

    /** 원본 BUSDataItem (참조용) */
    private final BUSDataItem item;

    /** 상태 메시지 (스킵 사유 또는 실패 사유) */
    private final String message;

    /** 처리 시간 (ms) - 성공 시에만 유효 */
    private final long processingTimeMs;

    /** 악성 점수 - 성공 시에만 유효 */
    private final double malignancyScore;

    /**
     * Only the factory methods call this. Outside success(..., time, score) the time and score
     * stay 0.
     */
    private DiagnosisResult(Status status, BUSDataItem item, String message, long processingTimeMs,
            double malignancyScore) {
        this.status = status;
        this.item = item;
        this.message = message;
        this.processingTimeMs = processingTimeMs;
        this.malignancyScore = malignancyScore;
    }

    // ========== Factory Methods ==========

    /**
     * 성공 결과 생성 (악성 점수 없음)
     */
    public static DiagnosisResult success(BUSDataItem item) {
        // Time and score are both 0 here. The averages in BatchDiagnosisResult include this 0 ms.
        return new DiagnosisResult(Status.SUCCESS, item, null, 0, 0.0);
    }

    /**
     * 성공 결과 생성 (처리 시간 포함)
     */
    public static DiagnosisResult success(BUSDataItem item, long processingTimeMs) {
        return new DiagnosisResult(Status.SUCCESS, item, null, processingTimeMs, 0.0);
    }

    /**
     * 성공 결과 생성 (처리 시간 + 악성 점수 포함)
     */
    public static DiagnosisResult success(BUSDataItem item, long processingTimeMs, double malignancyScore) {
        return new DiagnosisResult(Status.SUCCESS, item, null, processingTimeMs, malignancyScore);
    }

    /**
     * 스킵 결과 생성
     *
     * @param item   원본 아이템
     * @param reason 스킵 사유
     */
    public static DiagnosisResult skipped(BUSDataItem item, String reason) {
        return new DiagnosisResult(Status.SKIPPED, item, reason, 0, 0.0);
    }

    /**
     * 실패 결과 생성
     *
     * @param item  원본 아이템
     * @param error 실패 사유
     */
    public static DiagnosisResult failed(BUSDataItem item, String error) {
        return new DiagnosisResult(Status.FAILED, item, error, 0, 0.0);
    }

    /**
     * 서버 미제공 결과 생성 (결과 없음)
     */
    public static DiagnosisResult noResult(BUSDataItem item) {
        // The message is fixed, so callers cannot tell NO_RESULT entries apart by message.
        return new DiagnosisResult(Status.NO_RESULT, item, "서버에 결과 없음", 0, 0.0);
    }

    // ========== Getters ==========

    /** 진단 상태 */
    public Status getStatus() {
        return status;
    }

    /** 원본 BUSDataItem */
    public BUSDataItem getItem() {
        return item;
    }

    /** 상태 메시지 (스킵/실패 사유) */
    public String getMessage() {
        return message;
    }

    /** 처리 시간 (ms) */
    public long getProcessingTimeMs() {
        return processingTimeMs;
    }

    /** 악성 점수 */
    public double getMalignancyScore() {
        return malignancyScore;
    }

    // ========== Status Check Methods ==========

    /** 성공 여부 */
    public boolean isSuccess() {
        // NO_RESULT has no is-method. Check it with getStatus(), as getNoResultCount does.
        return status == Status.SUCCESS;
    }

    /** 스킵 여부 */
    public boolean isSkipped() {
        return status == Status.SKIPPED;
    }

    /** 실패 여부 */
    public boolean isFailed() {
        return status == Status.FAILED;
    }

    @Override
    public String toString() {
        // The item is left out, so this string identifies no image.
        return "DiagnosisResult{" + "status=" + status + ", message='" + message + '\'' + ", processingTimeMs="
                + processingTimeMs + ", malignancyScore=" + malignancyScore + '}';
    }
}
