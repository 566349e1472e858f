package mview.plugin.ai.validation;

import java.util.ArrayList;
import java.util.List;

import mdcpk.cmn.Config;
import mdcpk.dcm.NonBmodeDetector;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.ocr.PositionParser;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 레거시 AI 필요 여부 판단 로직
 * OCRParsingUtil과 PositionParser를 활용한 데이터 기반 판단
 */
public class LegacyAiNeedChecker {
    private static final Logger log = LoggerFactory.getLogger(LegacyAiNeedChecker.class);

    /**
     * Volatile is needed for the double-checked locking in getInstance; without it another thread
     * could see the reference before the constructor has finished.
     */
    private static volatile LegacyAiNeedChecker instance = null;
    private final Config config = Config.getInstance();

    /**
     * ROI 이미지 짝 상태 판단
     * 같은 Position을 가진 이미지들 간의 Length 유무를 분석
     */
    public enum CheckPair {
        NoImage,         // ROI 이미지가 아직 없음
        NoCaliperOnly,   // Length가 없다 (Caliper 없는 이미지만 있다)
        CaliperOnly,     // 이미지가 짝이 없고 Length가 있다 (Pair 이미지 누락)
        CaliperPair,     // 이미지가 짝이 있고 Length가 있다
        CaliperOverPair  // 이미지 짝 수가 맞지 않다
    }

    private LegacyAiNeedChecker() {
        log.debug("[AI] LegacyAiNeedChecker 초기화 완료");
    }

    /**
     * 싱글톤 인스턴스 반환
     */
    public static LegacyAiNeedChecker getInstance() {
        // The unlocked check skips synchronization once the instance exists, and the second check
        // inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (LegacyAiNeedChecker.class) {
                if (instance == null) {
                    instance = new LegacyAiNeedChecker();
                }
            }
        }
        return instance;
    }

    /**
     * 레거시 AI 판단 로직을 구현한 메서드
     * @param item BUSDataItem 객체
     * @return true: AI 불필요, false: AI 필요
     */
    public boolean doNotNeedAI(BUSDataItem item) {
        if (item == null) {
            return true; // null이면 AI 불필요
        }
        // 비-B-mode (도플러/elastography) 감지 → AI 불필요
        if (NonBmodeDetector.isNonBmode(item.getDcmImg())) {
            log.info("[AI] 비-B-mode (도플러/elastography) → AI 불필요");
            return true;
        }

        // Null OCR or size strings are handled by the string overload, which turns them into empty
        // strings.
        return doNotNeedAI(item.getPositionOCRStr(), item.getSizeStr());
    }

    /**
     * 레거시 AI 판단 로직을 구현한 메서드 (String 기반)
     * @param strPosition Position OCR 문자열
     * @param strLength Length OCR 문자열
     * @return true: AI 불필요, false: AI 필요
     */
    public boolean doNotNeedAI(String strPosition, String strLength) {
        if (strPosition == null) {
            strPosition = "";
        }
        if (strLength == null) {
            strLength = "";
        }

        // Position DELETE 패턴 매칭
        if (PositionParser.matchesDeletePattern(strPosition)) {
            log.trace("[AI] 제외 패턴 매칭: position={}", strPosition);
            return true; // AI 불필요
        }

        // Position이 비어있으면 AI 불필요
        if (strPosition.isEmpty()) {
            log.trace("[AI] 빈 Position → AI 불필요");
            return true;
        }

        // medicalpark 모드: Length가 있으면 AI 불필요
        String aiImageSelectionMethod = config.getString("bus/diagnosis/aiImageSelectionMethod");
        // In medicalpark mode the pair analysis is skipped and only the presence of a length
        // decides.
        if ("medicalpark".equalsIgnoreCase(aiImageSelectionMethod)) {
            boolean result = !strLength.isEmpty();
            log.trace("[AI] medicalpark 모드: length={}, 불필요={}", strLength, result);
            return result;
        }

        CheckPair checkPair = checkPair(strPosition);

        log.trace("[AI] Pair 판단: position={}, length={}, pair={}", strPosition, strLength, checkPair);

        switch (checkPair) {
            case NoImage:
                log.trace("[AI] NoImage 상태 발생 (position={})", strPosition);
                return true;
            case NoCaliperOnly:
                // Length가 있으면 AI 불필요
                return !strLength.isEmpty();
            // This case is inverted: a length here means AI is needed (false), and no length means
            // it is not needed.
            case CaliperOnly:
                // Pair 이미지가 누락된 상태에서는 Length가 없으면 AI 불필요
                return strLength.isEmpty();
            case CaliperPair:
            case CaliperOverPair:
                // 정상적인 페어 상태에서는 Length 유무로 판단
                return !strLength.isEmpty();
            default:
                return true; // 기본적으로 AI 불필요
        }
    }

    /**
     * ROI 리스트의 짝 상태를 판단
     * OCRParsingUtil을 사용하여 같은 Position을 가진 이미지들 간의 Length 유무 분석
     * @param positionStr Position OCR 문자열
     * @return CheckPair 상태
     */
    public CheckPair checkPair(String positionStr) {
        // Position에서 위치 코드 파싱
        final String parsedPositionStr = OCRParsingUtil.Position(positionStr).getFirst();
        // If parsing fails, the result is NoImage without scanning BUSData, so doNotNeedAI returns
        // true.
        if (parsedPositionStr.isEmpty()) {
            return CheckPair.NoImage; // Position 파싱 실패
        }

        // BUSData에서 전체 데이터 확인
        BUSData bd = BUSData.getInstance();
        List<String> withCaliper = new ArrayList<>();
        List<String> withoutCaliper = new ArrayList<>();

        // BUSData의 모든 아이템을 확인하여 같은 Position 매칭
        for (int n = 0; n < bd.size(); n++) {
            BUSDataItem item = bd.getBUSData(n);
            final String itemParsedPos = OCRParsingUtil.Position(item.getPositionStr()).getFirst();

            // 같은 Position 코드인지 확인
            if (itemParsedPos.equalsIgnoreCase(parsedPositionStr)) {
                // A size made only of whitespace counts as having no caliper here.
                if (item.getSizeStr() == null || item.getSizeStr().isBlank()) {
                    withoutCaliper.add(item.getSizeStr()); // 빈 size
                } else {
                    withCaliper.add(item.getSizeStr()); // 유효한 size
                }
            }
        }

        // 이미지가 로드되지 않음
        if (withCaliper.isEmpty() && withoutCaliper.isEmpty()) {
            return CheckPair.NoImage;
        }

        // Caliper가 없는 이미지만 존재
        if (withCaliper.isEmpty()) {
            return CheckPair.NoCaliperOnly;
        }

        // Pair 이미지가 없음
        if (withoutCaliper.isEmpty()) {
            return CheckPair.CaliperOnly;
        }
        // Unequal counts in either direction give CaliperOverPair: 2 with caliper and 1 without
        // does, and so does 1 and 2. Equal counts such as 2 and 2 give CaliperPair.
        if (withCaliper.size() != withoutCaliper.size()) {
            return CheckPair.CaliperOverPair;
        }

        // 모든 이미지가 정상적으로 페어링됨
        return CheckPair.CaliperPair;
    }
}
