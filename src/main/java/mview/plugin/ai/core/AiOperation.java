package mview.plugin.ai.core;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * AI 작업 유형 열거형
 *
 * <p>AI 서버에서 수행하는 분석 작업의 종류를 정의합니다.
 * 각 작업은 API 버전에 따라 다른 엔드포인트를 사용합니다.</p>
 *
 * <p><strong>API 버전별 엔드포인트:</strong></p>
 * <table border="1">
 *   <tr>
 *     <th>작업</th>
 *     <th>LEGACY</th>
 *     <th>V1</th>
 *     <th>V2</th>
 *   </tr>
 *   <tr>
 *     <td>CLASSIFICATION</td>
 *     <td>N/A</td>
 *     <td>/v1/breast/us/classification-batch</td>
 *     <td>N/A</td>
 *   </tr>
 *   <tr>
 *     <td>SEGMENTATION</td>
 *     <td>N/A</td>
 *     <td>/v1/breast/us/segmentation-batch</td>
 *     <td>N/A</td>
 *   </tr>
 *   <tr>
 *     <td>FULL_DIAGNOSIS</td>
 *     <td>/reqDiag</td>
 *     <td>N/A</td>
 *     <td>/v2/breast/us/diagnosis</td>
 *   </tr>
 * </table>
 */
public enum AiOperation {

    /**
     * 병변 분류
     */
    CLASSIFICATION,

    /**
     * 병변 분할 (세그멘테이션)
     */
    SEGMENTATION,

    /**
     * 통합 진단
     */
    FULL_DIAGNOSIS;

    // =========================================================================
    // Private Data Structures
    // =========================================================================

    /**
     * 버전별 엔드포인트 매핑
     */
    private static final Map<AiApiVersion, Map<AiOperation, String>> ENDPOINTS;

    // =========================================================================
    // Static Initializer
    // =========================================================================

    static {
        // This runs after all enum constants exist, so the constants can serve as map keys here.
        ENDPOINTS = initializeEndpoints();
    }

    /**
     * 버전별 엔드포인트를 초기화합니다.
     *
     * @return 버전-작업-엔드포인트 매핑
     */
    private static Map<AiApiVersion, Map<AiOperation, String>> initializeEndpoints() {
        // A version with no entry in this map makes getEndpoint throw "Unsupported version" and
        // makes getSupportedOperations return an empty set.
        Map<AiApiVersion, Map<AiOperation, String>> endpoints =
                new EnumMap<>(AiApiVersion.class);

        // LEGACY - 단일 엔드포인트
        Map<AiOperation, String> legacyEndpoints = new EnumMap<>(AiOperation.class);
        legacyEndpoints.put(FULL_DIAGNOSIS, "/reqDiag");
        endpoints.put(AiApiVersion.LEGACY, Collections.unmodifiableMap(legacyEndpoints));

        // V1 - 분리된 엔드포인트
        Map<AiOperation, String> v1Endpoints = new EnumMap<>(AiOperation.class);
        v1Endpoints.put(CLASSIFICATION, "/v1/breast/us/classification-batch");
        v1Endpoints.put(SEGMENTATION, "/v1/breast/us/segmentation-batch");
        // V1에서는 FULL_DIAGNOSIS 미지원
        endpoints.put(AiApiVersion.V1, Collections.unmodifiableMap(v1Endpoints));

        // V2 - 통합 엔드포인트
        Map<AiOperation, String> v2Endpoints = new EnumMap<>(AiOperation.class);
        v2Endpoints.put(FULL_DIAGNOSIS, "/v2/breast/us/diagnosis");
        endpoints.put(AiApiVersion.V2, Collections.unmodifiableMap(v2Endpoints));

        // Both levels are wrapped read-only, so the table cannot change after class
        // initialization.
        return Collections.unmodifiableMap(endpoints);
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * 지정된 API 버전에서 해당 작업의 엔드포인트를 반환합니다.
     *
     * <p>예시:</p>
     * <pre>{@code
     * // Legacy API의 통합 엔드포인트
     * String endpoint = AiOperation.FULL_DIAGNOSIS.getEndpoint(AiApiVersion.LEGACY);
     * // 결과: "/reqDiag"
     *
     * // V1 API의 분리된 엔드포인트
     * String endpoint = AiOperation.CLASSIFICATION.getEndpoint(AiApiVersion.V1);
     * // 결과: "/v1/breast/us/classification-batch"
     * }</pre>
     *
     * @param version API 버전
     * @return 엔드포인트 경로 문자열
     * @throws IllegalArgumentException version이 null이거나
     *         해당 버전에서 지원하지 않는 작업인 경우
     */
    public String getEndpoint(AiApiVersion version) {
        if (version == null) {
            throw new IllegalArgumentException("version cannot be null");
        }

        Map<AiOperation, String> versionEndpoints = ENDPOINTS.get(version);
        if (versionEndpoints == null) {
            throw new IllegalArgumentException("Unsupported version: " + version);
        }

        // A null here means the version is known but lacks this operation. For example,
        // FULL_DIAGNOSIS with V1 throws, and any client constructor requesting that pair fails the
        // same way.
        String endpoint = versionEndpoints.get(this);
        if (endpoint == null) {
            throw new IllegalArgumentException(
                "Operation " + this + " is not supported for version " + version);
        }

        return endpoint;
    }

    /**
     * 해당 작업이 지정된 API 버전에서 지원되는지 확인합니다.
     *
     * @param version API 버전
     * @return 지원 여부
     */
    public boolean isSupportedBy(AiApiVersion version) {
        if (version == null) {
            return false;
        }

        Map<AiOperation, String> versionEndpoints = ENDPOINTS.get(version);
        // This is the same lookup as getEndpoint, but null or unknown versions and unsupported
        // operations give false instead of an exception.
        return versionEndpoints != null && versionEndpoints.containsKey(this);
    }

    /**
     * 지정된 API 버전에서 지원하는 작업 목록을 반환합니다.
     *
     * @param version API 버전
     * @return 지원 작업 집합 (불변)
     */
    public static Set<AiOperation> getSupportedOperations(AiApiVersion version) {
        if (version == null) {
            return Collections.emptySet();
        }

        Map<AiOperation, String> versionEndpoints = ENDPOINTS.get(version);
        if (versionEndpoints == null) {
            return Collections.emptySet();
        }

        // This is a read-only view of the EnumMap keys, iterated in declaration order. For V1 it
        // yields CLASSIFICATION, then SEGMENTATION.
        return Collections.unmodifiableSet(versionEndpoints.keySet());
    }
}
