/*
 * Sends a JSON request to an AI server endpoint over one HttpPostMessenger per client and returns
 * the parsed JSON reply. Subclasses supply the version and the supported operations. The public
 * request method adds timing and logging around doRequest. Any non-AiException is mapped to an
 * AiException subtype by wrapException, so callers only see the AiException hierarchy. Timeout
 * fields are copied into the messenger by applyTimeout, both at construction and on setTimeout.
 */
package mview.plugin.ai.client;

import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;

import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;

import mview.plugin.ai.core.AiApiClient;
import mview.plugin.ai.exception.AiConnectionException;
import mview.plugin.ai.exception.AiException;
import mview.plugin.ai.exception.AiTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI API 클라이언트 기본 추상 클래스
 *
 * <p>모든 버전별 클라이언트의 공통 기능을 구현합니다.</p>
 * <ul>
 *   <li>HTTP 통신 (HttpPostMessenger 사용)</li>
 *   <li>공통 예외 처리</li>
 *   <li>타임아웃 관리</li>
 *   <li>로깅</li>
 * </ul>
 *
 * <p>하위 클래스는 {@link #getVersion()}과 {@link #getSupportedOperations()}만
 * 구현하면 됩니다.</p>
 */
public abstract class AbstractAiClient implements AiApiClient {

    /**
     * Uses getClass(), so log lines are named after the concrete subclass, not this base class.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** AI 서버 URL */
    protected final String serverUrl;

    /** 엔드포인트 경로 */
    protected final String endpoint;

    /** HTTP 메신저 */
    protected final HttpPostMessenger httpMessenger;

    /** 연결 타임아웃 (ms) */
    protected int connectTimeout;

    /** 읽기 타임아웃 (ms) */
    protected int readTimeout;

    /**
     * 생성자
     *
     * @param serverUrl 서버 URL
     * @param endpoint  엔드포인트 경로
     */
    protected AbstractAiClient(String serverUrl, String endpoint) {
        this.serverUrl = serverUrl;
        this.endpoint = endpoint;
        this.httpMessenger = new HttpPostMessenger(
                HttpPostMessenger.MethodType.POST, serverUrl, endpoint);

        // 기본 타임아웃 설정
        this.connectTimeout = 3000;
        // getVersion() runs here, before the subclass constructor body, so it must return without
        // reading subclass instance fields. The read timeout starts at that version's default.
        this.readTimeout = getVersion().getDefaultTimeout();
        // Changing the fields alone does not reach the messenger. This call pushes the 3000 ms
        // connect timeout and the version's read timeout into it.
        this.applyTimeout();

        log.debug("[AI] {} 클라이언트 생성: {} {} (timeout={}ms)",
                getVersion(), serverUrl, endpoint, readTimeout);
    }

    @Override
    public JsonObject request(JsonObject request) throws AiException {
        long startTime = System.currentTimeMillis();

        try {
            log.info("[AI] {} 요청 시작: {}", getVersion(), endpoint);
            log.debug("[AI] 요청 내용: {}", truncateJson(request));

            // 요청 실행
            JsonObject response = doRequest(request);

            long elapsed = System.currentTimeMillis() - startTime;
            log.info("[AI] {} 요청 완료: {}ms", getVersion(), elapsed);
            log.debug("[AI] 응답 내용: {}", truncateJson(response));

            return response;

        } catch (AiException e) {
            log.error("[AI] {} 요청 실패: {} ({}ms)",
                    getVersion(), e.getMessage(), System.currentTimeMillis() - startTime);
            throw e;
        } catch (Exception e) {
            log.error("[AI] {} 요청 중 예외 발생 ({}ms)",
                    getVersion(), System.currentTimeMillis() - startTime, e);
            throw wrapException(e);
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            // Any exception from the connection check is reported as unavailable rather than
            // thrown.
            return httpMessenger.checkConnection();
        } catch (Exception e) {
            log.warn("[AI] 서버 연결 확인 실패: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public void setTimeout(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeout = connectTimeoutMs;
        this.readTimeout = readTimeoutMs;
        // New values take effect only for requests made after this call.
        this.applyTimeout();
        log.debug("[AI] 타임아웃 설정: connect={}ms, read={}ms",
                connectTimeoutMs, readTimeoutMs);
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    // =========================================================================
    // Protected Methods (for subclass customization)
    // =========================================================================

    /**
     * 실제 HTTP 요청을 수행합니다.
     * 하위 클래스에서 오버라이드하여 특수 처리를 추가할 수 있습니다.
     *
     * @param request 요청 JSON
     * @return 응답 JSON
     * @throws AiException 요청 실패 시
     */
    protected JsonObject doRequest(JsonObject request) throws AiException {
        try {
            APIResult result = httpMessenger.requestPost(request);

            // A null result and an unparseable body both become AiConnectionException carrying
            // serverUrl.
            if (result == null) {
                throw new AiConnectionException("서버 응답 없음", serverUrl);
            }

            JsonObject response = result.getResultAsJsonObject();
            if (response == null) {
                throw new AiConnectionException("응답 JSON 파싱 실패", serverUrl);
            }

            return response;

        } catch (AiException e) {
            // Rethrown here so the catch-all below does not wrap an AiException a second time.
            throw e;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    // =========================================================================
    // Private Methods
    // =========================================================================

    private void applyTimeout() {
        httpMessenger.setTimeout(connectTimeout, readTimeout);
    }

    /**
     * 일반 예외를 AI 예외로 래핑합니다.
     */
    private AiException wrapException(Exception e) {
        // 이미 AI 예외인 경우 그대로 반환
        if (e instanceof AiException) {
            // Checks run in order: the first match decides. For example, an IOException whose
            // direct cause is a SocketTimeoutException becomes an AiTimeoutException, not a
            // connection error.
            return (AiException) e;
        }

        // 타임아웃 예외
        if (e instanceof SocketTimeoutException ||
                (e.getCause() != null && e.getCause() instanceof SocketTimeoutException)) {
            // Only the exception itself and its immediate cause are checked; deeper causes fall
            // through. The current readTimeout is attached as the limit that was exceeded.
            return new AiTimeoutException("AI 서버 타임아웃", readTimeout, e);
        }

        // 연결 예외
        String message = e.getMessage();
        // Matching is by exact, case-sensitive substrings of the message. A null message skips
        // straight to the generic AiException.
        if (message != null && (message.contains("Connection refused") ||
                message.contains("Connection timed out") ||
                message.contains("Unknown host") ||
                message.contains("No route to host"))) {
            return new AiConnectionException("AI 서버 연결 실패: " + message, serverUrl, e);
        }

        // 기타 예외
        return new AiException("AI 요청 실패: " + e.getMessage(), e);
    }

    /**
     * JSON 문자열을 로그용으로 자릅니다.
     */
    private String truncateJson(JsonObject json) {
        if (json == null) {
            return "null";
        }
        String str = json.toString();
        // Keeps log lines bounded. An 800-character JSON string logs as its first 500 characters
        // plus "... (truncated)"; a 500-character one is logged whole.
        if (str.length() > 500) {
            return str.substring(0, 500) + "... (truncated)";
        }
        return str;
    }
}
