package mview.plugin.ai.core;

import com.google.gson.JsonObject;

import java.util.Set;

import mview.plugin.ai.exception.AiException;

/**
 * AI API 클라이언트 인터페이스
 *
 * <p>모든 AI 서버 통신 클라이언트가 구현해야 하는 공통 인터페이스입니다.</p>
 *
 * <p>주요 책임:</p>
 * <ul>
 *   <li>AI 서버로 JSON 요청 전송</li>
 *   <li>응답 수신 및 반환</li>
 *   <li>연결 상태 확인</li>
 *   <li>예외 처리 (AiException 계층)</li>
 * </ul>
 */
public interface AiApiClient {

    /**
     * AI 서버로 요청을 전송하고 응답을 반환합니다.
     *
     * <p>동기(Synchronous) 방식으로 요청을 전송하고 결과를 기다립니다.</p>
     *
     * @param request AI 서버로 전송할 JSON 요청
     * @return AI 서버 응답 JSON
     * @throws AiException 서버 연결 실패, 타임아웃 또는 기타 AI 서버 오류
     */
    JsonObject request(JsonObject request) throws AiException;

    /**
     * AI 서버 연결 가능 여부를 확인합니다.
     *
     * <p>실제 분석 요청 전에 호출하여 서버 가용성을 미리 파악할 수 있습니다.</p>
     *
     * @return 서버 연결 가능 여부 (true: 사용 가능, false: 연결 불가)
     */
    boolean isAvailable();

    /**
     * 클라이언트의 API 버전을 반환합니다.
     *
     * @return LEGACY, V1, 또는 V2
     */
    AiApiVersion getVersion();

    /**
     * 클라이언트가 지원하는 AI 작업 유형을 반환합니다.
     *
     * <p>예를 들어, V1 Classification 클라이언트는 {@code Set.of(CLASSIFICATION)}을
     * 반환하고, Legacy 클라이언트는 {@code Set.of(FULL_DIAGNOSIS)}를 반환합니다.</p>
     *
     * @return 지원 작업 유형 집합
     */
    Set<AiOperation> getSupportedOperations();

    /**
     * 클라이언트가 특정 작업을 지원하는지 확인합니다.
     *
     * @param operation 확인할 작업 유형
     * @return 지원 여부
     */
    default boolean supports(AiOperation operation) {
        // For sets built with Set.of, as the shown clients return, contains(null) throws
        // NullPointerException instead of returning false. Callers should not pass null.
        return getSupportedOperations().contains(operation);
    }

    /**
     * 클라이언트가 사용하는 엔드포인트 경로를 반환합니다.
     *
     * <p>예: "/reqDiag", "/v1/breast/us/classification-batch"</p>
     *
     * @return 엔드포인트 경로
     */
    String getEndpoint();

    /**
     * AI 서버 URL을 반환합니다.
     *
     * @return 서버 URL (예: "http://ai-server.example:3902")
     */
    String getServerUrl();

    /**
     * 요청 타임아웃을 설정합니다.
     *
     * <p>read 타임아웃은 HTTP 응답 대기 시간을 의미합니다.</p>
     *
     * @param connectTimeoutMs 연결 타임아웃 (밀리초)
     * @param readTimeoutMs 응답 대기 타임아웃 (밀리초)
     */
    void setTimeout(int connectTimeoutMs, int readTimeoutMs);

    /**
     * 현재 연결 타임아웃 값을 반환합니다.
     *
     * @return 연결 타임아웃 (밀리초)
     */
    int getConnectTimeout();

    /**
     * 현재 응답 대기 타임아웃 값을 반환합니다.
     *
     * @return 응답 대기 타임아웃 (밀리초)
     */
    int getReadTimeout();
}
