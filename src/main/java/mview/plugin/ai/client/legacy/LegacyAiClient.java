package mview.plugin.ai.client.legacy;

import java.util.Set;

import mview.plugin.ai.client.AbstractAiClient;
import mview.plugin.ai.core.AiApiVersion;
import mview.plugin.ai.core.AiOperation;

/**
 * Legacy AI API 클라이언트 (통합 API)
 *
 * <p>기존 단일 엔드포인트(/reqDiag)를 통해 통합 진단을 수행합니다.</p>
 * <ul>
 *   <li>엔드포인트: POST /reqDiag</li>
 * </ul>
 */
public class LegacyAiClient extends AbstractAiClient {

    /** 지원 작업 */
    private static final Set<AiOperation> SUPPORTED_OPERATIONS =
            Set.of(AiOperation.FULL_DIAGNOSIS);

    /**
     * 생성자
     *
     * @param serverUrl AI 서버 URL
     */
    public LegacyAiClient(String serverUrl) {
        // The endpoint comes from AiOperation's table, here the LEGACY FULL_DIAGNOSIS path. If
        // that entry were missing, construction would throw IllegalArgumentException.
        super(serverUrl, AiOperation.FULL_DIAGNOSIS.getEndpoint(AiApiVersion.LEGACY));
    }

    @Override
    public AiApiVersion getVersion() {
        return AiApiVersion.LEGACY;
    }

    @Override
    public Set<AiOperation> getSupportedOperations() {
        return SUPPORTED_OPERATIONS;
    }
}
