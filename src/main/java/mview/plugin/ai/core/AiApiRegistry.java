package mview.plugin.ai.core;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import mdcpk.cmn.Config;

import mview.plugin.ai.client.legacy.LegacyAiClient;
import mview.plugin.ai.client.v1.V1ClassificationClient;
import mview.plugin.ai.client.v1.V1SegmentationClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI API 클라이언트 레지스트리
 *
 * <p>버전과 작업 유형에 따라 적절한 AiApiClient를 제공하는 Factory + Registry 패턴입니다.</p>
 *
 * <p>싱글톤 패턴으로 전역 관리됩니다.</p>
 *
 * <p><strong>사용 예시:</strong></p>
 * <pre>{@code
 * AiApiRegistry registry = AiApiRegistry.getInstance();
 *
 * // Legacy API 클라이언트 획득
 * AiApiClient client = registry.getClient(LEGACY, FULL_DIAGNOSIS);
 *
 * // V1 Classification 클라이언트 획득
 * AiApiClient v1Client = registry.getClient(V1, CLASSIFICATION);
 *
 * // 현재 설정 기반 자동 선택
 * AiApiClient autoClient = registry.getClientForCurrentConfig(CLASSIFICATION);
 * }</pre>
 */
public class AiApiRegistry {

    // =========================================================================
    // Singleton
    // =========================================================================

    private static final Logger log = LoggerFactory.getLogger(AiApiRegistry.class);

    /**
     * The instance is created on the first getInstance() call. Class initialization makes that
     * creation thread-safe without an explicit lock.
     */
    private static class Holder {
        private static final AiApiRegistry INSTANCE = new AiApiRegistry();
    }

    // =========================================================================
    // Fields
    // =========================================================================

    /** 클라이언트 공급자 매핑 (버전+작업 → 공급자) */
    private final Map<RegistryKey, Supplier<AiApiClient>> clientSuppliers;

    /** 초기화 완료 여부 */
    private volatile boolean initialized = false;

    // =========================================================================
    // Constructor & Getter
    // =========================================================================

    private AiApiRegistry() {
        // A concurrent map lets register and the lookups run without the lock that initialize and
        // clear hold.
        this.clientSuppliers = new ConcurrentHashMap<>();
    }

    /**
     * 싱글톤 인스턴스를 반환합니다.
     *
     * @return AiApiRegistry 인스턴스
     */
    public static AiApiRegistry getInstance() {
        return Holder.INSTANCE;
    }

    // =========================================================================
    // Initialization
    // =========================================================================

    /**
     * 기본 클라이언트들을 등록합니다.
     *
     * <p>이미 초기화된 경우 아무 작업도 하지 않습니다.
     * 조회 메서드 호출 시 자동으로 호출됩니다.</p>
     */
    public synchronized void initialize() {
        // The flag is rechecked under the lock, so two threads racing through ensureInitialized
        // register the defaults only once.
        if (initialized) {
            return;
        }

        log.info("[AiApiRegistry] 기본 클라이언트 등록 시작");

        registerDefaults();

        // The flag is set only after registerDefaults finishes, so a thread that reads the
        // volatile flag as true also sees the default suppliers in the map.
        initialized = true;
        log.info("[AiApiRegistry] 기본 클라이언트 등록 완료: {} 개", clientSuppliers.size());
    }

    /**
     * 새로운 클라이언트를 등록합니다.
     *
     * @param version API 버전
     * @param operation AI 작업 유형
     * @param supplier 클라이언트 공급자
     */
    public void register(AiApiVersion version, AiOperation operation,
                         Supplier<AiApiClient> supplier) {
        if (version == null || operation == null || supplier == null) {
            throw new IllegalArgumentException("All parameters must be non-null");
        }

        RegistryKey key = new RegistryKey(version, operation);
        // put replaces any supplier already under the key. register does not trigger
        // initialization; defaults are added only for keys without a supplier, so a custom
        // supplier added before the first lookup is kept.
        clientSuppliers.put(key, supplier);

        log.debug("[AiApiRegistry] 클라이언트 등록: {} / {}", version, operation);
    }

    // =========================================================================
    // Client Retrieval
    // =========================================================================

    /**
     * 지정된 버전과 작업에 맞는 클라이언트를 반환합니다.
     *
     * @param version API 버전
     * @param operation AI 작업 유형
     * @return AiApiClient 인스턴스
     * @throws IllegalArgumentException 등록되지 않은 조합
     */
    public AiApiClient getClient(AiApiVersion version, AiOperation operation) {
        ensureInitialized();

        // A null version or operation fails here with IllegalArgumentException from RegistryKey's
        // constructor.
        RegistryKey key = new RegistryKey(version, operation);
        Supplier<AiApiClient> supplier = clientSuppliers.get(key);

        if (supplier == null) {
            throw new IllegalArgumentException(
                "No client registered for " + version + " / " + operation +
                ". Available: " + getAvailableKeys());
        }

        // The default suppliers build a new client on every call, so timeouts set on one returned
        // client do not carry over to the next.
        return supplier.get();
    }

    /**
     * 현재 설정된 버전으로 클라이언트를 반환합니다.
     *
     * <p>AiApiVersion.current()를 사용하여 현재 버전을 판단합니다.</p>
     *
     * @param operation AI 작업 유형
     * @return AiApiClient 인스턴스
     * @throws IllegalArgumentException 등록되지 않은 작업
     */
    public AiApiClient getClientForCurrentConfig(AiOperation operation) {
        AiApiVersion currentVersion = AiApiVersion.current();
        return getClient(currentVersion, operation);
    }

    /**
     * 지정된 버전과 작업의 클라이언트가 등록되어 있는지 확인합니다.
     *
     * @param version API 버전
     * @param operation AI 작업 유형
     * @return 등록 여부
     */
    public boolean isRegistered(AiApiVersion version, AiOperation operation) {
        ensureInitialized();

        // Null arguments return false here, unlike getClient, which throws.
        if (version == null || operation == null) {
            return false;
        }

        RegistryKey key = new RegistryKey(version, operation);
        return clientSuppliers.containsKey(key);
    }

    // =========================================================================
    // Registry Info
    // =========================================================================

    /**
     * 등록된 모든 버전을 반환합니다.
     *
     * @return 등록된 버전 집합
     */
    public Set<AiApiVersion> getAvailableVersions() {
        ensureInitialized();

        // EnumSet gives enum declaration order regardless of map iteration order. The result is a
        // copy, not a view.
        Set<AiApiVersion> versions = EnumSet.noneOf(AiApiVersion.class);
        for (RegistryKey key : clientSuppliers.keySet()) {
            versions.add(key.version());
        }
        return Collections.unmodifiableSet(versions);
    }

    /**
     * 지정된 버전에서 지원하는 작업을 반환합니다.
     *
     * @param version API 버전
     * @return 지원 작업 집합
     */
    public Set<AiOperation> getAvailableOperations(AiApiVersion version) {
        ensureInitialized();

        Set<AiOperation> operations = EnumSet.noneOf(AiOperation.class);
        for (RegistryKey key : clientSuppliers.keySet()) {
            if (key.version() == version) {
                operations.add(key.operation());
            }
        }
        return Collections.unmodifiableSet(operations);
    }

    /**
     * 등록된 모든 키를 반환합니다.
     *
     * @return 등록된 키 집합
     */
    public Set<RegistryKey> getAvailableKeys() {
        ensureInitialized();
        // This is a live read-only view of the map's keys, so it reflects later register and clear
        // calls.
        return Collections.unmodifiableSet(clientSuppliers.keySet());
    }

    /**
     * 등록된 클라이언트 수를 반환합니다.
     *
     * @return 등록된 클라이언트 수
     */
    public int size() {
        ensureInitialized();
        return clientSuppliers.size();
    }

    /**
     * 레지스트리를 초기화합니다.
     *
     * <p>모든 등록을 해제하며, 다음 조회 시 기본 클라이언트가 다시 등록됩니다.</p>
     */
    public synchronized void clear() {
        // Custom registrations are dropped too. Only the defaults return on the next lookup.
        clientSuppliers.clear();
        initialized = false;
        log.debug("[AiApiRegistry] 모든 클라이언트 등록 해제");
    }

    // =========================================================================
    // Private Methods
    // =========================================================================

    private void ensureInitialized() {
        // The fast path reads the volatile flag without locking, and initialize() rechecks it
        // under the lock.
        if (!initialized) {
            initialize();
        }
    }

    /**
     * 기본 클라이언트들을 등록합니다.
     *
     * <p>설정에서 AI 서버 URL을 읽어와 클라이언트를 생성합니다.</p>
     */
    private void registerDefaults() {
        // 설정에서 서버 URL 읽기
        String aiServerUrl = Config.getInstance()
            .getString("common/server/AI/connect", "");

        // The URL is read once per initialization and captured by the suppliers below, so a
        // changed setting applies only after clear(). An empty value is only logged: the clients
        // are still registered and built with it.
        if (aiServerUrl.isEmpty()) {
            log.warn("[AiApiRegistry] AI 서버 URL이 설정되지 않음 (common/server/AI/connect)");
        }

        log.debug("[AiApiRegistry] AI 서버 URL: {}", aiServerUrl);

        // Legacy API
        registerDefault(AiApiVersion.LEGACY, AiOperation.FULL_DIAGNOSIS,
                 () -> new LegacyAiClient(aiServerUrl));

        // V1 Batch API
        registerDefault(AiApiVersion.V1, AiOperation.CLASSIFICATION,
                 () -> new V1ClassificationClient(aiServerUrl));
        registerDefault(AiApiVersion.V1, AiOperation.SEGMENTATION,
                 () -> new V1SegmentationClient(aiServerUrl));
    }

    private void registerDefault(AiApiVersion version, AiOperation operation,
                                 Supplier<AiApiClient> supplier) {
        if (clientSuppliers.putIfAbsent(new RegistryKey(version, operation), supplier) == null) {
            log.debug("[AiApiRegistry] 클라이언트 등록: {} / {}", version, operation);
        }
    }

    // =========================================================================
    // Registry Key
    // =========================================================================

    /**
     * 레지스트리 키 (버전 + 작업 유형)
     */
    public record RegistryKey(AiApiVersion version, AiOperation operation) {

        /**
         * Rejecting nulls guarantees every stored key has both parts. Record equality on both
         * components lets a freshly built key match a stored one.
         */
        public RegistryKey {
            if (version == null) {
                throw new IllegalArgumentException("version cannot be null");
            }
            if (operation == null) {
                throw new IllegalArgumentException("operation cannot be null");
            }
        }
    }
}
