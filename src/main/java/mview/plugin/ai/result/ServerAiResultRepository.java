/*
 * Reads and writes AI results through HTTP POST calls to one server root URL, building a new
 * messenger for each call, so calls share no connection state. Every failure, whether a null
 * response, a missing field or an exception, comes back as an empty Optional, an empty or partial
 * map, or false, and nothing is thrown. Batch save repeats the single save, exists runs a full
 * lookup, and delete never contacts the server.
 */
package mview.plugin.ai.result;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mdcpk.cmn.Config;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 서버 기반 AI 결과 저장소
 *
 * <p>Login_Report 서버의 REST API를 통해 AI 결과를 조회/저장합니다.
 *
 * <p>API 엔드포인트:
 * <ul>
 *   <li>{@code POST /AIResultsFind2} - 단일 결과 조회</li>
 *   <li>{@code POST /AIResultsFind} - 다중 결과 조회</li>
 *   <li>{@code POST /AIResultAdd} - 결과 저장</li>
 * </ul>
 *
 * <p><strong>사용 예시:</strong>
 * <pre>
 * // 서버 연결 확인
 * AiResultRepository repo = new ServerAiResultRepository();
 * if (repo.isAvailable()) {
 *     Optional<JsonObject> result = repo.findBySopInstanceUid(sopUid);
 * }
 * </pre>
 */
public class ServerAiResultRepository implements AiResultRepository {

    private static final Logger log = LoggerFactory.getLogger(ServerAiResultRepository.class);

    /**
     * API 엔드포인트 경로 (상대 경로)
     */
    private static final String ENDPOINT_FIND_SINGLE = "/AIResultsFind2";
    private static final String ENDPOINT_FIND_BATCH = "/AIResultsFind";
    private static final String ENDPOINT_ADD = "/AIResultAdd";

    /** 서버 루트 URL */
    private final String serverUrl;

    /** 기본 타임아웃 */
    private final int timeout;

    /**
     * 기본 생성자 - Config에서 서버 URL 읽기
     */
    public ServerAiResultRepository() {
        // 서버 루트 URL 읽기 (엔드포인트 제외)
        String connectUrl = Config.getInstance().getString("common/server/LoginReport/connect", "");
        // The empty default leaves the object usable, but isAvailable then returns false.
        this.serverUrl = connectUrl;
        // Passed as the second argument of setTimeout; the first argument is a fixed 3000.
        this.timeout = 10000;  // 10초

        // Only a warning: the find and save methods do not check the URL themselves.
        if (serverUrl.isEmpty()) {
            log.warn("[AiResultRepository] Login_Report 서버 URL이 설정되지 않음");
        }
    }

    /**
     * 직접 URL 지정 생성자
     *
     * @param serverUrl 서버 루트 URL
     */
    public ServerAiResultRepository(String serverUrl) {
        // Null becomes empty so the isEmpty check in isAvailable cannot throw.
        this.serverUrl = serverUrl != null ? serverUrl : "";
        this.timeout = 10000;
    }

    @Override
    public Optional<JsonObject> findBySopInstanceUid(String sopInstanceUid) {
        // Null or empty UIDs return without any request.
        if (sopInstanceUid == null || sopInstanceUid.isEmpty()) {
            return Optional.empty();
        }

        try {
            HttpPostMessenger messenger = createMessenger(ENDPOINT_FIND_SINGLE);

            JsonObject request = new JsonObject();
            request.addProperty("sopinstuid", sopInstanceUid);

            APIResult response = messenger.requestPost(request);

            // A null response gives the same empty Optional as a real absence, so the caching
            // wrapper stores its no-result marker for it too.
            if (response == null) {
                log.debug("[AiResultRepository] 서버 응답 없음: {}", sopInstanceUid);
                return Optional.empty();
            }

            JsonObject result = response.getResultAsJsonObject();
            // The response body must carry a "result" key for anything to be returned.
            if (result == null || !result.has("result")) {
                return Optional.empty();
            }

            // 서버 응답의 "result" 항목에서 AI 결과 추출
            JsonElement resultElement = result.get("result");
            // Only an object is accepted: a JSON null, array or primitive under "result" gives
            // empty. The single lookup unwraps "result", while the batch lookup returns whole
            // items.
            if (resultElement.isJsonObject()) {
                return Optional.of(resultElement.getAsJsonObject());
            }

            return Optional.empty();

        } catch (Exception e) {
            // This also covers parse errors from getResultAsJsonObject.
            log.error("[AiResultRepository] 결과 조회 실패: {}", sopInstanceUid, e);
            return Optional.empty();
        }
    }

    @Override
    public Map<String, JsonObject> findBySopInstanceUids(List<String> sopInstanceUids) {
        // Created first so every exit returns a mutable map. An empty map here can mean failure,
        // and the caching wrapper caches nothing for it.
        Map<String, JsonObject> results = new HashMap<>();

        if (sopInstanceUids == null || sopInstanceUids.isEmpty()) {
            return results;
        }

        try {
            HttpPostMessenger messenger = createMessenger(ENDPOINT_FIND_BATCH);

            JsonObject request = new JsonObject();
            JsonArray uidsArray = new JsonArray();
            // All UIDs go out in one request, in list order, duplicates included.
            for (String uid : sopInstanceUids) {
                uidsArray.add(uid);
            }
            request.add("sopinstuids", uidsArray);

            APIResult response = messenger.requestPost(request);

            if (response == null) {
                log.debug("[AiResultRepository] Batch 조회 응답 없음");
                return results;
            }

            JsonObject responseJson = response.getResultAsJsonObject();
            if (responseJson == null || !responseJson.has("results")) {
                return results;
            }

            // 응답에서 결과 추출
            JsonArray resultsArray = responseJson.getAsJsonArray("results");
            if (resultsArray != null) {
                for (JsonElement element : resultsArray) {
                    if (element.isJsonObject()) {
                        JsonObject item = element.getAsJsonObject();
                        // Items are keyed by their own "sopinstuid" field, not by request order.
                        // Items without it are dropped, and a repeated UID keeps the later item.
                        if (item.has("sopinstuid")) {
                            String uid = item.get("sopinstuid").getAsString();
                            results.put(uid, item);
                        }
                    }
                }
            }

            log.debug("[AiResultRepository] Batch 조회 완료: {}/{} 건",
                      results.size(), sopInstanceUids.size());

        } catch (Exception e) {
            // If an item fails midway, for example getAsString on a non-primitive UID, the entries
            // already added are still returned.
            log.error("[AiResultRepository] Batch 조회 실패", e);
        }

        return results;
    }

    @Override
    public boolean save(String sopInstanceUid, JsonObject result) {
        if (sopInstanceUid == null || result == null) {
            return false;
        }

        try {
            HttpPostMessenger messenger = createMessenger(ENDPOINT_ADD);

            JsonObject request = new JsonObject();
            request.addProperty("sopinstuid", sopInstanceUid);
            // The caller's JSON is nested unchanged under "result" next to the UID.
            request.add("result", result);

            APIResult response = messenger.requestPost(request);

            if (response == null) {
                log.warn("[AiResultRepository] 저장 응답 없음: {}", sopInstanceUid);
                return false;
            }

            JsonObject responseJson = response.getResultAsJsonObject();
            // Success needs "code" equal to 0. A missing code or any other value gives false, and
            // a non-numeric code throws into the catch.
            if (responseJson != null && responseJson.has("code")) {
                int code = responseJson.get("code").getAsInt();
                if (code == 0) {
                    log.debug("[AiResultRepository] 결과 저장 성공: {}", sopInstanceUid);
                    return true;
                }
            }

            log.warn("[AiResultRepository] 결과 저장 실패: {}", sopInstanceUid);
            return false;

        } catch (Exception e) {
            log.error("[AiResultRepository] 결과 저장 중 오류: {}", sopInstanceUid, e);
            return false;
        }
    }

    @Override
    public int saveBatch(Map<String, JsonObject> results) {
        if (results == null || results.isEmpty()) {
            return 0;
        }

        // Batch 저장은 단일 저장 반복으로 구현
        int successCount = 0;
        // Sends one request per entry, in sequence, and keeps going after failures. For example,
        // with 3 entries where the second fails, the result is 2, and the caching wrapper then
        // evicts all 3 keys.
        for (Map.Entry<String, JsonObject> entry : results.entrySet()) {
            if (save(entry.getKey(), entry.getValue())) {
                successCount++;
            }
        }

        log.debug("[AiResultRepository] Batch 저장 완료: {}/{} 건", successCount, results.size());
        return successCount;
    }

    @Override
    public boolean delete(String sopInstanceUid) {
        // 삭제 미지원
        log.warn("[AiResultRepository] 삭제 기능 미지원: {}", sopInstanceUid);
        // Always false without a request, though the caching wrapper has already removed its entry
        // by then.
        return false;
    }

    @Override
    public boolean exists(String sopInstanceUid) {
        // Costs a full single lookup, so any network or parse failure reads as false.
        return findBySopInstanceUid(sopInstanceUid).isPresent();
    }

    @Override
    public boolean isAvailable() {
        // Skips building a messenger when no URL is configured.
        if (serverUrl.isEmpty()) {
            return false;
        }

        try {
            // Uses the single-find endpoint only to probe the connection, and returns
            // checkConnection's answer directly.
            HttpPostMessenger messenger = createMessenger(ENDPOINT_FIND_SINGLE);
            return messenger.checkConnection();
        } catch (Exception e) {
            log.debug("[AiResultRepository] 서버 연결 확인 실패: {}", e.getMessage());
            return false;
        }
    }

    /**
     * PostMessenger 생성
     */
    private HttpPostMessenger createMessenger(String endpoint) {
        HttpPostMessenger messenger = new HttpPostMessenger(
            HttpPostMessenger.MethodType.POST,
            serverUrl,
            endpoint
        );
        // The first value is the fixed 3000 and the second is the stored timeout of 10000.
        messenger.setTimeout(3000, timeout);
        return messenger;
    }
}
