package mview.plugin.alg;

/**
 * SignaturePayloadSelector - 서명 페이로드 소스 선정기.
 */
public final class SignaturePayloadSelector {

    private SignaturePayloadSelector() {}

    /**
     * 페이로드 소스 종류
     */
    public enum PayloadSource {
        /** signed_data — 최우선 (v1/v2 모두) */
        SIGNED_DATA,
        /** converted original — v1에서 signed_data 없을 때 분기용 */
        CONVERTED_ORIGINAL,
        /** original — v2에서 signed_data 없을 때 */
        ORIGINAL
    }

    /**
     * 페이로드 소스 결정.
     *
     * - signedData 가 비어있지 않음 → SIGNED_DATA
     * - signedData 가 null/blank && version == "v1" → CONVERTED_ORIGINAL
     * - signedData 가 null/blank && version != "v1" → ORIGINAL
     *
     * @param signedData 서버 반환 signed_data (null/empty → fallback)
     * @param version    서명 버전 (예: "v1", "v2")
     * @return 페이로드 소스 타입
     */
    public static PayloadSource selectSource(String signedData, String version) {
        // Signed data wins regardless of version.
        if (signedData != null && !signedData.isBlank()) {
            return PayloadSource.SIGNED_DATA;
        }
        // fallback: version별 분기
        if (version.equalsIgnoreCase("v1")) {
            return PayloadSource.CONVERTED_ORIGINAL;
        }
        return PayloadSource.ORIGINAL;
    }
}
