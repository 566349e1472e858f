package mview.plugin.alg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * batch 응답({@code result[]}) 파싱 유틸.
 * 각 result 항목은 {@code index} 로 원본 배열 위치를 가리킨다.
 * {@code error} 값이 있으면 해당 index 서버 측 처리 실패로 간주한다.
 */
public final class AiBatchResponseUtil {

    private AiBatchResponseUtil() {}

    /** 서버가 특정 index에서 명시적 error 필드를 돌려준 경우. */
    public static final class FailedItem {
        private final int index;
        private final String error;

        FailedItem(int index, String error) {
            this.index = index;
            this.error = error;
        }

        public int getIndex() { return index; }
        public String getError() { return error; }
    }

    /**
     * 응답 1회분에서 "성공" 과 "에러" index 를 한 번 순회로 뽑아낸 결과.
     */
    public static final class BatchIndexResult {
        private final Set<Integer> succeededIndices;
        private final List<FailedItem> failedItems;

        BatchIndexResult(Set<Integer> succeededIndices, List<FailedItem> failedItems) {
            this.succeededIndices = succeededIndices;
            this.failedItems = failedItems;
        }

        /**
         * These views cannot be modified by the caller but still reflect the backing collections.
         */
        public Set<Integer> getSucceededIndices() { return Collections.unmodifiableSet(succeededIndices); }
        public List<FailedItem> getFailedItems() { return Collections.unmodifiableList(failedItems); }
    }

    /**
     * 응답 JSON 에서 per-item {@code index}/{@code error} 를 바탕으로 성공/실패 분류.
     * jsoResponse null, result 배열 없음 등의 경우는 빈 결과.
     */
    public static BatchIndexResult parseSucceededIndices(JsonObject jsoResponse) {
        Set<Integer> succeededIndices = new HashSet<>();
        List<FailedItem> failedItems = new ArrayList<>();
        // A null response or a missing or non-array result gives empty results, so it looks the
        // same as a response where nothing succeeded.
        if (jsoResponse == null) return new BatchIndexResult(succeededIndices, failedItems);

        JsonElement resultElement = jsoResponse.get("result");
        if (resultElement == null || !resultElement.isJsonArray()) {
            return new BatchIndexResult(succeededIndices, failedItems);
        }

        JsonArray jsaResults = resultElement.getAsJsonArray();
        for (int n = 0; n < jsaResults.size(); n++) {
            JsonElement elem = jsaResults.get(n);
            if (!elem.isJsonObject()) continue;
            JsonObject jsoItem = elem.getAsJsonObject();
            // An item without an index is counted neither as a success nor as a failure.
            if (!jsoItem.has("index")) continue;
            try {
                int index = jsoItem.get("index").getAsInt();
                // An error that is null or blank means the item counts as a success.
                if (jsoItem.has("error") && !jsoItem.get("error").isJsonNull()) {
                    String error = jsoItem.get("error").getAsString();
                    if (!error.isBlank()) {
                        failedItems.add(new FailedItem(index, error));
                        continue;
                    }
                }
                // Repeated success indices collapse in the set. The same index can still appear
                // both here and in failedItems.
                succeededIndices.add(index);
            } catch (UnsupportedOperationException | NumberFormatException ignore) {
                // 개별 항목 파싱 실패는 skip
            }
        }
        return new BatchIndexResult(succeededIndices, failedItems);
    }

}
