package mview.plugin.ai.result;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 캐시 적용된 AI 결과 저장소
 *
 * <p>다른 AiResultRepository 구현체를 감싸서 LRU 캐시를 추가합니다.
 *
 * <p>조회 시 캐시를 먼저 확인하고, 캐시 미스 시에만 실제 저장소에서 조회합니다.
 *
 * <p><strong>사용 예시:</strong>
 * <pre>
 * // ServerAiResultRepository에 캐시 적용
 * AiResultRepository baseRepo = new ServerAiResultRepository(serverUrl);
 * AiResultRepository cachedRepo = new CachedAiResultRepository(baseRepo, 500);
 *
 * // 이후 동일 인터페이스로 사용
 * Optional<JsonObject> result = cachedRepo.findBySopInstanceUid(sopUid);
 * </pre>
 *
 * @see ServerAiResultRepository
 */
public class CachedAiResultRepository implements AiResultRepository {

    private static final Logger log = LoggerFactory.getLogger(CachedAiResultRepository.class);

    /** 기본 최대 캐시 크기 */
    private static final int DEFAULT_MAX_SIZE = 500;

    /** 실제 저장소 (위임 대상) */
    private final AiResultRepository delegate;

    /** 결과 캐시 (JsonObject 자체가 캐시) */
    private final Map<String, JsonObject> cache;

    /** LRU 순서 관리 */
    private final LinkedList<String> accessOrder;

    /** 최대 캐시 크기 */
    private final int maxSize;

    /** 캐시 히트 카운터 */
    private long cacheHits;

    /** 캐시 미스 카운터 */
    private long cacheMisses;

    /** 결과 없음을 표시하는 마커 (캐시에 null 저장 구분용) */
    private static final JsonObject NO_RESULT_MARKER = new JsonObject();

    /**
     * 캐시 래퍼 생성
     *
     * @param delegate 실제 저장소
     */
    public CachedAiResultRepository(AiResultRepository delegate) {
        this(delegate, DEFAULT_MAX_SIZE);
    }

    /**
     * 캐시 래퍼 생성
     *
     * @param delegate 실제 저장소
     * @param maxSize 최대 캐시 크기
     */
    public CachedAiResultRepository(AiResultRepository delegate, int maxSize) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate는 null일 수 없음");
        }
        // At least 1, so the eviction loop in putCache can always make room for a new entry.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize는 1 이상이어야 함: " + maxSize);
        }

        this.delegate = delegate;
        this.maxSize = maxSize;
        // Lookups read this concurrent map without a lock. accessOrder is a plain LinkedList and
        // is changed only inside the synchronized helpers below.
        this.cache = new ConcurrentHashMap<>();
        this.accessOrder = new LinkedList<>();
        this.cacheHits = 0;
        this.cacheMisses = 0;

        log.debug("[CachedAiResultRepository] 초기화 완료: maxSize={}", maxSize);
    }

    @Override
    public Optional<JsonObject> findBySopInstanceUid(String sopInstanceUid) {
        if (sopInstanceUid == null || sopInstanceUid.isEmpty()) {
            return Optional.empty();
        }

        // 1. 캐시 확인
        JsonObject cached = cache.get(sopInstanceUid);
        if (cached != null) {
            // Hits include cached no-result answers.
            synchronized (this) { cacheHits++; }
            // LRU 업데이트 (접근 순서 갱신)
            updateAccessOrder(sopInstanceUid);

            // Compared by identity, not equals. An empty JsonObject returned by the delegate is a
            // different instance, so it is still treated as a real result.
            if (cached == NO_RESULT_MARKER) {
                log.trace("[CachedAiResultRepository] 캐시 히트 (결과 없음): {}", sopInstanceUid);
                return Optional.empty();
            }

            log.trace("[CachedAiResultRepository] 캐시 히트: {}", sopInstanceUid);
            // The cached instance itself is returned, so changes made by the caller also change
            // the cached entry.
            return Optional.of(cached);
        }

        // 2. 캐시 미스 - 위임 저장소에서 조회
        synchronized (this) { cacheMisses++; }
        Optional<JsonObject> result = delegate.findBySopInstanceUid(sopInstanceUid);

        // 3. 결과 캐시 저장
        if (result.isPresent()) {
            putCache(sopInstanceUid, result.get());
            log.trace("[CachedAiResultRepository] 캐시 미스 (저장): {}", sopInstanceUid);
        } else {
            // ConcurrentHashMap rejects null values, so an absent result is cached as the shared
            // marker. This UID then skips the delegate until it is evicted, overwritten by save,
            // or deleted.
            putMarkerIfAbsent(sopInstanceUid);
            log.trace("[CachedAiResultRepository] 캐시 미스 (결과 없음 저장): {}", sopInstanceUid);
        }

        return result;
    }

    @Override
    public Map<String, JsonObject> findBySopInstanceUids(List<String> sopInstanceUids) {
        // This path returns an immutable empty map, while the normal path returns a mutable
        // HashMap.
        if (sopInstanceUids == null || sopInstanceUids.isEmpty()) {
            return Collections.emptyMap();
        }

        // UIDs without a result are left out, so an absent key means no result, not an error.
        Map<String, JsonObject> results = new HashMap<>();
        List<String> missingUids = new ArrayList<>();

        // 1. 캐시에서 조회
        for (String uid : sopInstanceUids) {
            JsonObject cached = cache.get(uid);
            if (cached != null) {
                synchronized (this) { cacheHits++; }
                updateAccessOrder(uid);
                // Marker hits count as hits but add nothing to the returned map.
                if (cached != NO_RESULT_MARKER) {
                    results.put(uid, cached);
                }
            } else {
                missingUids.add(uid);
            }
        }

        // 2. 캐시 미스된 항목만 위임 저장소에서 조회
        if (!missingUids.isEmpty()) {
            // Each UID sent to the delegate counts as one miss. For example, 10 requested with 7
            // cached gives 7 hits and 3 misses. An uncached UID listed twice is sent and counted
            // twice.
            synchronized (this) { cacheMisses += missingUids.size(); }

            Map<String, JsonObject> delegateResults = delegate.findBySopInstanceUids(missingUids);

            // 3. 결과 캐시 저장
            for (String uid : missingUids) {
                // Any UID missing from a non-empty delegate map is cached as having no result. An
                // empty map caches nothing, since it may come from a failed request.
                JsonObject result = delegateResults.get(uid);
                if (result != null) {
                    putCache(uid, result);
                    results.put(uid, result);
                } else if (!delegateResults.isEmpty()) {
                    putCache(uid, NO_RESULT_MARKER);
                }
            }

            log.debug("[CachedAiResultRepository] Batch 조회: 캐시={}, 서버={}, 총={}",
                      sopInstanceUids.size() - missingUids.size(),
                      missingUids.size(),
                      sopInstanceUids.size());
        }

        return results;
    }

    @Override
    public boolean save(String sopInstanceUid, JsonObject result) {
        if (sopInstanceUid == null || result == null) {
            return false;
        }

        // 1. 위임 저장소에 저장
        boolean success = delegate.save(sopInstanceUid, result);

        // 2. 성공 시 캐시 업데이트
        if (success) {
            // The cache changes only after the delegate reports success. A failed save leaves any
            // earlier entry in place, including a no-result marker.
            putCache(sopInstanceUid, result);
            log.trace("[CachedAiResultRepository] 저장 성공 (캐시 업데이트): {}", sopInstanceUid);
        }

        return success;
    }

    @Override
    public int saveBatch(Map<String, JsonObject> results) {
        if (results == null || results.isEmpty()) {
            return 0;
        }

        // 1. 위임 저장소에 저장
        int successCount = delegate.saveBatch(results);

        // 2. 성공 시 캐시 업데이트
        if (successCount == results.size()) {
            for (Map.Entry<String, JsonObject> entry : results.entrySet()) {
                putCache(entry.getKey(), entry.getValue());
            }
            log.debug("[CachedAiResultRepository] Batch 저장: {}/{} 건 캐시 업데이트",
                      successCount, results.size());
        } else if (successCount > 0) {
            for (String key : results.keySet()) {
                removeFromCache(key);
            }
        }

        return successCount;
    }

    @Override
    public boolean delete(String sopInstanceUid) {
        // Null is rejected. Otherwise the cache entry is dropped before the delegate is asked,
        // whatever the delegate returns, so the next lookup goes to the delegate again.
        if (sopInstanceUid == null) {
            return false;
        }

        // 1. 캐시에서 제거
        removeFromCache(sopInstanceUid);

        // 2. 위임 저장소에서 삭제
        return delegate.delete(sopInstanceUid);
    }

    @Override
    public boolean exists(String sopInstanceUid) {
        if (sopInstanceUid == null || sopInstanceUid.isEmpty()) {
            return false;
        }

        // 캐시 확인 먼저
        JsonObject cached = cache.get(sopInstanceUid);
        // Answered from the cache when possible: a stored result gives true and the marker gives
        // false. Only uncached UIDs reach the delegate, and that answer is neither cached nor
        // counted in the statistics.
        if (cached != null && cached != NO_RESULT_MARKER) {
            return true;
        }
        if (cached == NO_RESULT_MARKER) {
            return false;
        }

        // 캐시 미스 시 위임 저장소 확인
        return delegate.exists(sopInstanceUid);
    }

    @Override
    public boolean isAvailable() {
        return delegate.isAvailable();
    }

    /**
     * 캐시에 저장 (LRU 관리 포함)
     */
    private synchronized void putCache(String key, JsonObject value) {
        // 이미 존재하는 키면 값 교체 후 순서 업데이트
        if (cache.containsKey(key)) {
            // An existing key leaves the size unchanged, so nothing is evicted; only its value and
            // recency change.
            cache.put(key, value);
            updateAccessOrder(key);
            return;
        }

        // 용량 초과 시 가장 오래된 항목 제거
        while (cache.size() >= maxSize && !accessOrder.isEmpty()) {
            // The head of accessOrder is the least recently used key. Because of >=, the loop
            // stops one below maxSize, so after the put below the cache holds at most maxSize. For
            // example, with maxSize 500 and 500 entries, one entry is evicted.
            String oldest = accessOrder.removeFirst();
            cache.remove(oldest);
            log.trace("[CachedAiResultRepository] LRU 제거: {}", oldest);
        }

        // 새 항목 추가
        cache.put(key, value);
        accessOrder.addLast(key);
    }

    /**
     * 항목이 없을 때만 결과 없음 마커 저장
     */
    private synchronized void putMarkerIfAbsent(String key) {
        if (!cache.containsKey(key)) {
            putCache(key, NO_RESULT_MARKER);
        }
    }

    /**
     * 캐시에서 제거
     */
    private synchronized void removeFromCache(String key) {
        cache.remove(key);
        // LinkedList.remove scans the list, so each call costs time proportional to the cache
        // size, up to maxSize.
        accessOrder.remove(key);
    }

    /**
     * LRU 순서 업데이트 (최근 접근으로 이동)
     */
    private synchronized void updateAccessOrder(String key) {
        accessOrder.remove(key);
        accessOrder.addLast(key);
    }

    /**
     * 캐시 초기화
     */
    public synchronized void clearCache() {
        // Hit and miss counters are kept; resetStatistics clears them separately.
        cache.clear();
        accessOrder.clear();
        log.debug("[CachedAiResultRepository] 캐시 전체 삭제");
    }

    /**
     * 캐시 크기 조회
     *
     * @return 현재 캐시 크기
     */
    public int getCacheSize() {
        return cache.size();
    }

    /**
     * 최대 캐시 크기 조회
     *
     * @return 최대 캐시 크기
     */
    public int getMaxCacheSize() {
        return maxSize;
    }

    /**
     * 캐시 히트 수 조회
     *
     * @return 캐시 히트 횟수
     */
    public long getCacheHits() {
        return cacheHits;
    }

    /**
     * 캐시 미스 수 조회
     *
     * @return 캐시 미스 횟수
     */
    public long getCacheMisses() {
        return cacheMisses;
    }

    /**
     * 캐시 히트율 조회
     *
     * @return 히트율 (0.0 ~ 1.0)
     */
    public double getCacheHitRate() {
        long total = cacheHits + cacheMisses;
        // Zero lookups give 0.0 instead of dividing by zero. For example, 3 hits and 1 miss give
        // 0.75.
        return total > 0 ? (double) cacheHits / total : 0.0;
    }

    /**
     * 통계 초기화
     */
    public synchronized void resetStatistics() {
        cacheHits = 0;
        cacheMisses = 0;
    }

    @Override
    public String toString() {
        // The rate is shown as a percentage with two decimals, so 0.75 becomes 75.00%.
        return "CachedAiResultRepository{" +
               "size=" + cache.size() +
               ", maxSize=" + maxSize +
               ", hits=" + cacheHits +
               ", misses=" + cacheMisses +
               ", hitRate=" + String.format("%.2f", getCacheHitRate() * 100) + "%" +
               '}';
    }
}
