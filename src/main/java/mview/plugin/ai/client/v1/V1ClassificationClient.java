package mview.plugin.ai.client.v1;

import java.util.Set;

import mview.plugin.ai.client.AbstractAiClient;
import mview.plugin.ai.core.AiApiVersion;
import mview.plugin.ai.core.AiOperation;

/**
 * V1 AI API Classification 전용 클라이언트
 *
 * <p>V1 Batch API의 Classification 작업만 수행합니다.</p>
 * <ul>
 *   <li>엔드포인트: POST /v1/breast/us/classification-batch</li>
 * </ul>
 */
public class V1ClassificationClient extends AbstractAiClient {

    /** 지원 작업 */
    private static final Set<AiOperation> SUPPORTED_OPERATIONS =
            Set.of(AiOperation.CLASSIFICATION);

    /**
     * 생성자
     *
     * @param serverUrl AI 서버 URL
     */
    public V1ClassificationClient(String serverUrl) {
        // The endpoint comes from AiOperation's table, here the V1 CLASSIFICATION path. If that
        // entry were missing, construction would throw IllegalArgumentException.
        super(serverUrl, AiOperation.CLASSIFICATION.getEndpoint(AiApiVersion.V1));
    }

    @Override
    public AiApiVersion getVersion() {
        return AiApiVersion.V1;
    }

    @Override
    public Set<AiOperation> getSupportedOperations() {
        return SUPPORTED_OPERATIONS;
    }
}
