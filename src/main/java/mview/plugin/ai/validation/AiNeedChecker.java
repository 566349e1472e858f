package mview.plugin.ai.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import mview.plugin.dat.BUSDataItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 진단 필요 여부를 판별하는 체커 클래스
 *
 * <p>Position 패턴 매칭을 통해 AI 진단 대상 항목을 선별하며,
 * 제외 패턴에 매칭되는 항목을 걸러냅니다.</p>
 *
 * <h2>포함 패턴</h2>
 * <p>Builder로 포함 패턴을 설정하면 해당 패턴에 매칭되는 항목만 AI 진단 대상으로 처리합니다.
 * 포함 패턴이 설정되지 않으면 defaultInclude 설정에 따라 판정합니다.</p>
 */
public class AiNeedChecker {

    private static final Logger log = LoggerFactory.getLogger(AiNeedChecker.class);

    private final List<Pattern> includePatterns;
    private final List<Pattern> excludePatterns;
    private final boolean defaultInclude;

    /**
     * Builder 생성자
     */
    private AiNeedChecker(Builder builder) {
        // These are read-only views over the builder's lists, and the getters return the same
        // views, so callers cannot add or remove patterns through them.
        this.includePatterns = Collections.unmodifiableList(builder.includePatterns);
        this.excludePatterns = Collections.unmodifiableList(builder.excludePatterns);
        this.defaultInclude = builder.defaultInclude;
        
        log.debug("[AiNeedChecker] 초기화: includePatterns={}, excludePatterns={}, defaultInclude={}",
                includePatterns.size(), excludePatterns.size(), defaultInclude);
    }

    /**
     * Builder 생성
     *
     * @return AiNeedChecker.Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 기본 체커 생성 (모든 항목 대상)
     *
     * @return AiNeedChecker (기본 설정)
     */
    public static AiNeedChecker acceptAll() {
        // Every position passes, including a blank one; only a null item is rejected.
        return builder()
                .defaultInclude(true)
                .build();
    }

    /**
     * 아이템이 AI 진단 대상인지 확인
     *
     * <p>판정 규칙:</p>
     * <ol>
     *   <li>Position이 null이거나 빈 문자열이면 defaultInclude 반환</li>
     *   <li>제외 패턴에 매칭되면 false 반환</li>
     *   <li>포함 패턴이 없으면 defaultInclude 반환</li>
     *   <li>포함 패턴에 매칭되면 true 반환</li>
     *   <li>그 외에는 false 반환</li>
     * </ol>
     *
     * @param item BUSDataItem
     * @return AI 진단 대상이면 true, 아니면 false (item이 null이면 false)
     */
    public boolean needsAiDiagnosis(BUSDataItem item) {
        // A null item is always rejected, whatever defaultInclude is, unlike a null position.
        if (item == null) {
            return false;
        }
        String position = item.getPositionStr();
        return needsAiDiagnosis(position);
    }

    /**
     * Position 문자열이 AI 진단 대상인지 확인
     *
     * @param position Position 문자열
     * @return AI 진단 대상이면 true, 아니면 false
     */
    public boolean needsAiDiagnosis(String position) {
        // 1. Position이 없으면 기본 판정 따름
        if (position == null || position.trim().isEmpty()) {
            // A blank position skips both pattern lists, so no exclude pattern can reject it; only
            // defaultInclude decides.
            log.trace("[AiNeedChecker] Position 없음 → defaultInclude={}", defaultInclude);
            return defaultInclude;
        }

        // matches() needs the whole string to match, so trimming matters: " AB " would fail the
        // pattern "AB". The patterns are also compiled case-insensitive.
        String normalizedPosition = position.toUpperCase().trim();

        // 2. 제외 패턴 확인 (우선)
        for (Pattern excludePattern : excludePatterns) {
            // Exclusion is checked first, so a position that matches both an exclude and an
            // include pattern is rejected.
            if (excludePattern.matcher(normalizedPosition).matches()) {
                log.trace("[AiNeedChecker] 제외 패턴 매칭: {} (pattern={})", position, excludePattern.pattern());
                return false;
            }
        }

        // 3. 포함 패턴이 없으면 기본 판정
        if (includePatterns.isEmpty()) {
            // defaultInclude applies only while the include list is empty. Once one include
            // pattern exists, every position it does not match is rejected.
            return defaultInclude;
        }

        // 4. 포함 패턴 확인
        for (Pattern includePattern : includePatterns) {
            if (includePattern.matcher(normalizedPosition).matches()) {
                log.trace("[AiNeedChecker] 포함 패턴 매칭: {} (pattern={})", position, includePattern.pattern());
                return true;
            }
        }

        log.trace("[AiNeedChecker] 패턴 매칭 없음: {} → false", position);
        return false;
    }

    /**
     * 아이템 목록에서 AI 진단 대상만 필터링
     *
     * @param items BUSDataItem 목록
     * @return AI 진단 대상 아이템 목록
     */
    public List<BUSDataItem> filterNeedingDiagnosis(List<BUSDataItem> items) {
        if (items == null || items.isEmpty()) {
            // This returns a shared immutable empty list; otherwise the result is a new mutable
            // list.
            return Collections.emptyList();
        }

        List<BUSDataItem> result = new ArrayList<>();
        int skippedCount = 0;

        for (BUSDataItem item : items) {
            if (needsAiDiagnosis(item)) {
                result.add(item);
            } else {
                skippedCount++;
            }
        }

        // skippedCount plus result size always equals items.size(); null elements count as
        // skipped.
        log.debug("[AiNeedChecker] 필터링 완료: 대상={}, 제외={}, 전체={}",
                result.size(), skippedCount, items.size());

        return result;
    }

    /**
     * 진단 제외 이유 문자열 반환 (디버깅용)
     *
     * @param position Position 문자열
     * @return 판별 이유 (예: "제외 패턴 매칭: ...", "기본 제외"), 진단 대상이면 null
     */
    public String getSkipReason(String position) {
        // The checks below repeat the order of needsAiDiagnosis so the reason names the rule that
        // rejected the position. Change both together.
        if (needsAiDiagnosis(position)) {
            return null; // 대상임
        }

        if (position == null || position.trim().isEmpty()) {
            return "Position 없음";
        }

        String normalizedPosition = position.toUpperCase().trim();

        // 제외 패턴 확인
        for (Pattern excludePattern : excludePatterns) {
            if (excludePattern.matcher(normalizedPosition).matches()) {
                return "제외 패턴 매칭: " + excludePattern.pattern();
            }
        }

        // 포함 패턴 미매칭
        if (!includePatterns.isEmpty()) {
            // The final default reason is reached only when there are no include patterns and
            // defaultInclude is false.
            return "포함 패턴 미매칭";
        }

        return "기본 제외";
    }

    /**
     * 아이템의 진단 제외 이유 (디버깅용)
     *
     * @param item BUSDataItem
     * @return 판별 이유 문자열
     */
    public String getSkipReason(BUSDataItem item) {
        if (item == null) {
            return "아이템이 null";
        }
        return getSkipReason(item.getPositionStr());
    }

    /**
     * 포함 패턴 목록 반환
     *
     * @return 포함 패턴 목록 (불변)
     */
    public List<Pattern> getIncludePatterns() {
        return includePatterns;
    }

    /**
     * 제외 패턴 목록 반환
     *
     * @return 제외 패턴 목록 (불변)
     */
    public List<Pattern> getExcludePatterns() {
        return excludePatterns;
    }

    /**
     * 기본 포함 여부 반환
     *
     * @return 기본적으로 포함이면 true
     */
    public boolean isDefaultInclude() {
        return defaultInclude;
    }

    /**
     * AiNeedChecker Builder
     */
    public static class Builder {
        private final List<Pattern> includePatterns = new ArrayList<>();
        private final List<Pattern> excludePatterns = new ArrayList<>();
        private boolean defaultInclude = false;

        /**
         * 포함 패턴 추가
         *
         * @param regex 정규식 패턴
         * @return Builder
         */
        public Builder addIncludePattern(String regex) {
            // A null or empty regex is ignored, so it cannot make the include list non-empty. An
            // invalid regex throws PatternSyntaxException here, not at check time.
            if (regex != null && !regex.isEmpty()) {
                includePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
            }
            return this;
        }

        /**
         * 제외 패턴 추가
         *
         * @param regex 정규식 패턴
         * @return Builder
         */
        public Builder addExcludePattern(String regex) {
            if (regex != null && !regex.isEmpty()) {
                excludePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
            }
            return this;
        }

        /**
         * 기본 포함 여부 설정
         *
         * @param defaultInclude 포함 패턴이 없을 때 기본 판정
         * @return Builder
         */
        public Builder defaultInclude(boolean defaultInclude) {
            this.defaultInclude = defaultInclude;
            return this;
        }

        /**
         * AiNeedChecker 생성
         *
         * @return AiNeedChecker 인스턴스
         */
        public AiNeedChecker build() {
            return new AiNeedChecker(this);
        }
    }
}
