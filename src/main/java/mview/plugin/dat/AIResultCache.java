/*
 * Keeps JSON analysis results in memory, keyed by a string identifier, in one shared instance.
 * Each stored entry gets a fixed 30-minute expiry and records when it was last read. A read drops
 * an entry once it has expired, and a daemon thread started by the constructor sweeps out expired
 * entries every five minutes. When the map reaches 1000 entries, put first removes the least
 * recently accessed entries down to 80 percent, then inserts. shutdown stops the sweeper and
 * empties the map.
 */
package mview.plugin.dat;

import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 결과 캐시 관리 클래스
 * 싱글톤 패턴으로 구현하여 애플리케이션 전체에서 공유
 * 메모리 효율성과 성능을 위한 자동 만료 및 크기 제한 기능 포함
 */
public class AIResultCache {
    private static final Logger log = LoggerFactory.getLogger(AIResultCache.class);
    
    /**
     * Built during class initialization, which also starts the cleanup thread through the
     * constructor.
     */
    private static final AIResultCache INSTANCE = new AIResultCache();
    
    // 캐시 설정
    private static final long DEFAULT_TTL_MINUTES = 30; // 30분 TTL
    /**
     * Reaching this count triggers eviction in put; the periodic sweep removes only expired
     * entries and never enforces this limit.
     */
    private static final int MAX_CACHE_SIZE = 1000; // 최대 1000개 항목
    
    /**
     * A concurrent map, so get, remove and the sweeper's removeIf can run alongside the
     * synchronized put without further locking.
     */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * Set once by startCleanupTask during construction; shutdown reads it to interrupt the thread.
     */
    private Thread cleanupThread;
    
    private AIResultCache() {
        startCleanupTask();
    }
    
    public static AIResultCache getInstance() {
        return INSTANCE;
    }
    
    /**
     * AI 결과를 캐시에 저장
     * @param sopInstanceUID SOP Instance UID를 키로 사용
     * @param aiResult AI 분석 결과
     */
    public synchronized void put(String sopInstanceUID, JsonObject aiResult) {
        // Null keys or values are ignored here, because ConcurrentHashMap would reject them with a
        // NullPointerException.
        if (sopInstanceUID == null || aiResult == null) {
            return;
        }
        
        // 캐시 크기 제한 확인
        if (cache.size() >= MAX_CACHE_SIZE) {
            evictOldestEntries();
        }
        
        // Expiry is fixed at insertion: an entry stored at time t expires after t + 1,800,000 ms,
        // and later reads do not extend it.
        long expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(DEFAULT_TTL_MINUTES);
        cache.put(sopInstanceUID, new CacheEntry(aiResult, expiryTime));
        log.trace("AI 결과 캐시 저장: {}", sopInstanceUID);
    }
    
    /**
     * 캐시에서 AI 결과 조회
     * @param sopInstanceUID SOP Instance UID
     * @return AI 분석 결과 또는 null (캐시 미스 또는 만료)
     */
    public JsonObject get(String sopInstanceUID) {
        if (sopInstanceUID == null) {
            return null;
        }
        
        CacheEntry entry = cache.get(sopInstanceUID);
        if (entry == null) {
            return null;
        }
        
        // Expired entries are removed lazily here, so callers do not get stale results between
        // sweeps.
        if (entry.isExpired()) {
            cache.remove(sopInstanceUID);
            log.trace("만료된 캐시 항목 제거: {}", sopInstanceUID);
            return null;
        }
        
        // Refreshing the access time on every hit keeps frequently read entries out of
        // evictOldestEntries; the expiry itself is unchanged.
        entry.updateAccessTime();
        log.trace("AI 결과 캐시 히트: {}", sopInstanceUID);
        return entry.getResult();
    }
    
    /**
     * 캐시에서 특정 항목 제거
     * @param sopInstanceUID SOP Instance UID
     */
    public void remove(String sopInstanceUID) {
        cache.remove(sopInstanceUID);
        log.trace("AI 결과 캐시 삭제: {}", sopInstanceUID);
    }
    
    /**
     * 캐시 전체 클리어
     */
    public void clear() {
        int size = cache.size();
        cache.clear();
        log.info("[AI] AI 결과 캐시 전체 클리어: {} 항목", size);
    }
    
    /**
     * 현재 캐시 통계 반환
     * @return 캐시 크기와 최대 크기를 담은 통계 정보
     */
    public CacheStats getStats() {
        // The size may include expired entries that no read or sweep has removed yet.
        return new CacheStats(cache.size(), MAX_CACHE_SIZE);
    }
    
    /**
     * 만료된 항목들을 정리
     */
    private void cleanupExpiredEntries() {
        // One timestamp is taken for the whole sweep, so every entry is judged against the same
        // instant.
        long currentTime = System.currentTimeMillis();
        // An AtomicInteger is used as a mutable counter because the lambda can only capture
        // effectively final locals.
        AtomicInteger removedCount = new AtomicInteger();
        
        cache.entrySet().removeIf(entry -> {
            if (entry.getValue().isExpired(currentTime)) {
                removedCount.getAndIncrement();
                return true;
            }
            return false;
        });
        
        if (removedCount.get() > 0) {
            log.trace("만료된 캐시 항목 {} 개 정리 완료", removedCount);
        }
    }
    
    /**
     * 오래된 항목들 제거 (LRU 방식)
     */
    private void evictOldestEntries() {
        // With the limit of 1000 the target is 800, so a call at size 1000 removes the 200 entries
        // touched longest ago.
        int targetSize = (int)(MAX_CACHE_SIZE * 0.8); // 80% 수준으로 줄임
        int toRemove = cache.size() - targetSize;
        
        // This guard covers a map that has already dropped to or below the target, for example
        // after a concurrent remove or sweep.
        if (toRemove <= 0) {
            return;
        }
        
        // Sorting by lastAccessTime in ascending order puts the least recently used entries first.
        // sorted consumes the whole stream before forEach runs, so removing from the map during
        // forEach does not disturb the ordering.
        cache.entrySet().stream()
            .sorted((e1, e2) -> Long.compare(e1.getValue().getLastAccessTime(), e2.getValue().getLastAccessTime()))
            .limit(toRemove)
            .forEach(entry -> cache.remove(entry.getKey()));
            
        log.trace("LRU 기반 캐시 항목 {} 개 제거", toRemove);
    }
    
    /**
     * 캐시 통계 정보
     */
    public static class CacheStats {
        private final int currentSize;
        private final int maxSize;
        
        public CacheStats(int currentSize, int maxSize) {
            this.currentSize = currentSize;
            this.maxSize = maxSize;
        }
        
        public int getCurrentSize() { return currentSize; }
        public int getMaxSize() { return maxSize; }
        /**
         * Gives the percentage of the limit in use: 250 of 1000 gives 25.0. A zero maximum yields
         * 0 instead of dividing by zero.
         */
        public double getUsagePercentage() { return maxSize > 0 ? (double)currentSize / maxSize * 100 : 0; }
        
        @Override
        public String toString() {
            return String.format("Cache Stats: %d/%d (%.1f%%)", currentSize, maxSize, getUsagePercentage());
        }
    }
    
    /**
     * 캐시 엔트리 클래스
     */
    private static class CacheEntry {
        private final JsonObject result;
        private final long expiryTime;
        /**
         * Volatile because get updates this value from caller threads while eviction reads it
         * inside put.
         */
        private volatile long lastAccessTime;
        
        public CacheEntry(JsonObject result, long expiryTime) {
            this.result = result;
            this.expiryTime = expiryTime;
            // Starts at creation time, so an entry that is never read ranks by its insert time
            // during eviction.
            this.lastAccessTime = System.currentTimeMillis();
        }
        
        public JsonObject getResult() {
            return result;
        }
        
        public boolean isExpired() {
            return System.currentTimeMillis() > expiryTime;
        }
        
        /**
         * Overload used by the sweep so that every entry is compared against one shared timestamp.
         */
        public boolean isExpired(long currentTime) {
            return currentTime > expiryTime;
        }
        
        public void updateAccessTime() {
            this.lastAccessTime = System.currentTimeMillis();
        }
        
        public long getLastAccessTime() {
            return lastAccessTime;
        }
    }
    
    /**
     * 애플리케이션 종료 시 리소스 정리
     */
    public void shutdown() {
        // The thread leaves its loop on interrupt, whether it is sleeping or between sweeps. The
        // map is cleared either way, and no new cleanup thread is ever started afterwards.
        if (cleanupThread != null && cleanupThread.isAlive()) {
            cleanupThread.interrupt();
            log.info("[AI] AIResultCache cleanup 스레드 종료 요청");
        }
        cache.clear();
    }
    
    /**
     * 백그라운드 정리 작업 시작
     */
    private void startCleanupTask() {
        // The thread sleeps first, so the first sweep runs five minutes after construction.
        cleanupThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(TimeUnit.MINUTES.toMillis(5)); // 5분마다 정리
                    cleanupExpiredEntries();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the exception cleared, then leaves the
                    // loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
        // A daemon thread, so the sweeper does not keep the JVM alive.
        cleanupThread.setDaemon(true);
        cleanupThread.setName("AIResultCache-Cleanup");
        cleanupThread.start();
    }
}
