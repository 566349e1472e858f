package mview.plugin.ai.core;

import mdcpk.cmn.Config;

/**
 * AI API 버전 열거 (bus/ai/breast/apiversion)
 *
 * <pre>
 *   LEGACY (0): 기존 방식
 *   V1     (1): v1 /classification-batch + /segmentation-batch API (동기 배치)
 *   V2     (2): v2 API
 * </pre>
 *
 * <p>
 * 각 버전은 설정값, 서버 URL config key와 HTTP 타임아웃 기본값을 함께 명시한다.
 */
public enum AiApiVersion {
    /** apiversion=0 (기존 방식) */
    LEGACY("0", 3000, "common/server/AI/connect"),

    /** v1 /classification-batch + /segmentation-batch API (동기 배치) */
    V1("1", 20000, "common/server/AI/connect"),

    /** apiversion=2 */
    V2("2", 30000, "common/server/AI/connect");

    private final String configValue;
    private final int defaultTimeout;
    private final String serverConfigKey;

    AiApiVersion(String configValue, int defaultTimeout, String serverConfigKey) {
        this.configValue = configValue;
        this.defaultTimeout = defaultTimeout;
        this.serverConfigKey = serverConfigKey;
    }

    /** bus/ai/breast/apiversion 설정값 ("0", "1", "2") */
    public String getConfigValue() {
        return configValue;
    }

    /**
     * 버전별 기본 HTTP 타임아웃(ms).
     */
    public int getDefaultTimeout() {
        return defaultTimeout;
    }

    /** 해당 버전의 AI 서버 URL config key */
    public String getServerConfigKey() {
        return serverConfigKey;
    }

    /**
     * config 값으로부터 enum 찾기
     */
    public static AiApiVersion fromConfig(String value) {
        // A null value falls back to V1. So does any unmatched value, so LEGACY is chosen only by
        // the exact string "0".
        if (value == null) {
            return V1; // default
        }
        // configValue(0/1/2)를 기준으로 매칭 — 새 버전 추가 시 enum 항목만 추가하면 자동 인식
        for (AiApiVersion v : values()) {
            if (v.configValue.equals(value)) {
                return v;
            }
        }
        // 알 수 없는 값 → 기본값(V1)으로 fallback
        return V1;
    }

    /**
     * 현재 설정된 API 버전 반환
     */
    public static AiApiVersion current() {
        // The default "1" is V1's config value, so a missing key gives the same version as a null
        // value.
        String configValue = Config.getInstance().getString("bus/ai/breast/apiversion", "1");
        return fromConfig(configValue);
    }

    /**
     * 현재 API 버전에 따른 서버 URL 반환
     */
    public String getServerUrl() {
        // All three versions share the same key. A missing key gives "" rather than null.
        return Config.getInstance().getString(serverConfigKey, "");
    }
}
