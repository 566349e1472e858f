package mview.plugin.ai.validation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mview.plugin.ai.exception.AiParsingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 응답 검증 유틸리티 클래스
 *
 * <p>AI 서버로부터 받은 응답이 유효한지 검증합니다.
 * 다양한 응답 형식(Legacy, 세그먼테이션, 분류)에 대한 검증을 지원합니다.</p>
 *
 * <h2>검증 대상 응답 형식</h2>
 * <ul>
 *   <li>Legacy 응답: {code, result, message}</li>
 *   <li>V1 세그먼테이션 응답: {status, segmentations, error}</li>
 *   <li>V1 분류 응답: {status, classifications, error}</li>
 * </ul>
 */
public class AiResponseValidator {

    private static final Logger log = LoggerFactory.getLogger(AiResponseValidator.class);

    /** 성공 code 값 (Legacy API) */
    public static final int SUCCESS_CODE = 0;

    /** 성공 status 문자열 (V1 API) */
    public static final String SUCCESS_STATUS = "success";


    /**
     * Legacy 응답 검증
     *
     * <p>Legacy 응답 형식:</p>
     * <pre>
     * {
     *   "code": 0,                        // 0=성공
     *   "result": {
     *     "rsts": [...]                   // 결과 배열
     *   },
     *   "message": "오류 메시지"          // 실패 시
     * }
     * </pre>
     *
     * @param response Legacy 응답 JSON
     * @return 검증 결과 (성공 시 result 객체 포함)
     */
    public ValidationResult validateLegacyResponse(JsonObject response) {
        if (response == null) {
            return ValidationResult.failure("응답이 null입니다");
        }

        // code 확인
        if (!response.has("code")) {
            return ValidationResult.failure("응답에 'code' 필드가 없습니다");
        }

        int code = response.get("code").getAsInt();
        if (code != SUCCESS_CODE) {
            // message is read only on failure and only shapes the error text.
            String message = response.has("message")
                    ? response.get("message").getAsString()
                    : "알 수 없는 오류";
            return ValidationResult.failure("서버 오류 (code=" + code + "): " + message);
        }

        // result 확인
        if (!response.has("result") || !response.get("result").isJsonObject()) {
            return ValidationResult.failure("응답에 'result' 객체가 없습니다");
        }

        JsonObject result = response.getAsJsonObject("result");

        // rsts 배열 확인
        if (!result.has("rsts") || !result.get("rsts").isJsonArray()) {
            return ValidationResult.failure("result에 'rsts' 배열이 없습니다");
        }

        log.trace("[AiResponseValidator] Legacy 응답 검증 성공");
        // Success here carries the inner result object, while the V1 validators carry the whole
        // response, so getData() has a different shape per method.
        return ValidationResult.success(result);
    }

    /**
     * V1 분류 API 응답 검증
     *
     * <p>V1 분류 응답 형식:</p>
     * <pre>
     * // 성공
     * {
     *   "status": "success",
     *   "classifications": [...]
     * }
     *
     * // 실패
     * {"status": "...", "error": "..."}
     * </pre>
     *
     * @param response V1 분류 응답 JSON
     * @return 검증 결과 (성공 시 응답 전체 포함)
     */
    public ValidationResult validateV1ClassificationResponse(JsonObject response) {
        if (response == null) {
            return ValidationResult.failure("응답이 null입니다");
        }

        // status 확인
        if (!response.has("status")) {
            return ValidationResult.failure("응답에 'status' 필드가 없습니다");
        }

        String status = response.get("status").getAsString();
        // The comparison ignores case, so "SUCCESS" passes. Any other status, including an empty
        // one, fails even when the result array is present.
        if (!SUCCESS_STATUS.equalsIgnoreCase(status)) {
            String error = response.has("error")
                    ? response.get("error").getAsString()
                    : "알 수 없는 오류";
            return ValidationResult.failure("서버 오류 (status=" + status + "): " + error);
        }

        // classifications 배열 확인
        if (!response.has("classifications") || !response.get("classifications").isJsonArray()) {
            return ValidationResult.failure("응답에 'classifications' 배열이 없습니다");
        }

        log.trace("[AiResponseValidator] V1 Classification 응답 검증 성공");
        return ValidationResult.success(response);
    }

    /**
     * V1 세그먼테이션 API 응답 검증
     *
     * <p>V1 세그먼테이션 응답 형식:</p>
     * <pre>
     * {
     *   "status": "success",
     *   "segmentations": [...]
     * }
     * </pre>
     *
     * @param response V1 세그먼테이션 응답 JSON
     * @return 검증 결과 (성공 시 응답 전체 포함)
     */
    public ValidationResult validateV1SegmentationResponse(JsonObject response) {
        if (response == null) {
            return ValidationResult.failure("응답이 null입니다");
        }

        // status 확인
        if (!response.has("status")) {
            return ValidationResult.failure("응답에 'status' 필드가 없습니다");
        }

        String status = response.get("status").getAsString();
        if (!SUCCESS_STATUS.equalsIgnoreCase(status)) {
            String error = response.has("error")
                    ? response.get("error").getAsString()
                    : "알 수 없는 오류";
            return ValidationResult.failure("서버 오류 (status=" + status + "): " + error);
        }

        // segmentations 배열 확인
        if (!response.has("segmentations") || !response.get("segmentations").isJsonArray()) {
            return ValidationResult.failure("응답에 'segmentations' 배열이 없습니다");
        }

        log.trace("[AiResponseValidator] V1 Segmentation 응답 검증 성공");
        return ValidationResult.success(response);
    }

    /**
     * 응답 항목 필수 필드 검증
     *
     * @param item 검사할 JSON 객체
     * @param requiredFields 필수 필드 이름들
     * @return 검증 결과
     */
    public ValidationResult validateRequiredFields(JsonObject item, String... requiredFields) {
        if (item == null) {
            return ValidationResult.failure("항목이 null입니다");
        }

        // With no field names given, the item always passes. has() is true for a field set to JSON
        // null, so such a field counts as present.
        for (String field : requiredFields) {
            if (!item.has(field)) {
                return ValidationResult.failure("필수 필드 누락: " + field);
            }
        }

        return ValidationResult.success(item);
    }

    /**
     * 점수 값 검증 (0.0 ~ 1.0 범위)
     *
     * @param score 검증할 점수
     * @param fieldName 필드 이름 (오류 메시지용)
     * @return true이면 유효
     */
    public boolean isValidScore(double score, String fieldName) {
        // Both bounds are inclusive: 0.0 and 1.0 are valid, 1.0001 is not. fieldName is used only
        // in the log.
        if (score < 0.0 || score > 1.0) {
            log.warn("[AiResponseValidator] 유효하지 않은 {} 값: {} (범위: 0.0~1.0)", fieldName, score);
            return false;
        }
        return true;
    }

    /**
     * 안전한 JSON 배열 요소 접근
     *
     * @param array JSON 배열
     * @param index 인덱스
     * @return 요소 또는 null
     */
    public JsonObject safeGetJsonObject(JsonArray array, int index) {
        // An out-of-range index returns null instead of letting the array throw.
        if (array == null || index < 0 || index >= array.size()) {
            return null;
        }

        JsonElement element = array.get(index);
        // A JSON null, primitive or array at the index also gives null, so callers cannot tell a
        // missing slot from a wrong type.
        if (element == null || !element.isJsonObject()) {
            return null;
        }

        return element.getAsJsonObject();
    }

    /**
     * 안전한 문자열 필드 접근
     *
     * @param obj JSON 객체
     * @param key 필드 이름
     * @param defaultValue 기본값
     * @return 문자열 값
     */
    public String safeGetString(JsonObject obj, String key, String defaultValue) {
        // An absent field and an explicit JSON null both give the default.
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return defaultValue;
        }
        return obj.get(key).getAsString();
    }

    /**
     * 안전한 숫자 필드 접근
     *
     * @param obj JSON 객체
     * @param key 필드 이름
     * @param defaultValue 기본값
     * @return 숫자 값
     */
    public double safeGetDouble(JsonObject obj, String key, double defaultValue) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return defaultValue;
        }
        // A string value that is not a number, such as "n/a", returns the default instead of
        // throwing.
        try {
            return obj.get(key).getAsDouble();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 안전한 정수 필드 접근
     *
     * @param obj JSON 객체
     * @param key 필드 이름
     * @param defaultValue 기본값
     * @return 정수 값
     */
    public int safeGetInt(JsonObject obj, String key, int defaultValue) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return defaultValue;
        }
        // A string value that is not an integer, such as "12a", returns the default instead of
        // throwing.
        try {
            return obj.get(key).getAsInt();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 검증 결과를 담는 데이터 클래스
     */
    public static class ValidationResult {
        private final boolean valid;
        private final String errorMessage;
        private final JsonObject data;

        private ValidationResult(boolean valid, String errorMessage, JsonObject data) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.data = data;
        }

        public static ValidationResult success(JsonObject data) {
            return new ValidationResult(true, null, data);
        }

        /**
         * A failure always has null data and a success has null errorMessage, so check isValid()
         * before using getData().
         */
        public static ValidationResult failure(String errorMessage) {
            return new ValidationResult(false, errorMessage, null);
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public JsonObject getData() {
            return data;
        }

        /**
         * 유효하지 않은 경우 예외 발생
         *
         * @throws AiParsingException 검증 실패 시
         */
        public void throwIfInvalid() throws AiParsingException {
            // The exception carries the same text as getErrorMessage(); a valid result never
            // throws.
            if (!valid) {
                throw new AiParsingException(errorMessage);
            }
        }

        @Override
        public String toString() {
            return valid
                    ? "ValidationResult{valid=true}"
                    : "ValidationResult{valid=false, error='" + errorMessage + "'}";
        }
    }
}
