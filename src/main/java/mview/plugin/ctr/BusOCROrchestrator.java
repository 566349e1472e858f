package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;

import mview.plugin.util.AsyncTaskManager;
import mdcpk.cmn.Global;
import mdcpk.fx.MyFxAlert;
import mdcpk.ocr.OCREngine;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR 처리 및 UI 업데이트 담당
 */
class BusOCROrchestrator {
    private static final Logger log = LoggerFactory.getLogger(BusOCROrchestrator.class);

    private final BreastUsController ctrl;

    BusOCROrchestrator(BreastUsController ctrl) {
        this.ctrl = ctrl;
    }

    /**
     * AI 비활성 여부에 따라 OCR 경로를 선택한다
     */
    void onOCRdetect() {
        // 비AI 모드면 AI 진단 경로를 우회하고 OCR만 수행한다.
        if (Global.getInstance().isBusAiDisabled()) {
            nonAIModeOcr();
        } else {
            ocrDefault();
        }
    }

    /** AI 기반 흐름: 화면을 정리한 뒤 prepareDiag로 다시 로드한다. */
    void ocrDefault() {
        // 1. OCR 서버 연결 체크
        if (!OCREngine.checkConnection4bus()) {
            MyFxAlert.showWarningBox("Unable to connect to the OCR server : " + OCREngine.getURL4bus(), MyFxAlert.NORMAL_WAIT);
            // Returns before controls are disabled, so nothing needs restoring.
            return;
        }

        // 2. Progress Bar 표시
        ctrl.updateProgressLater(0.5, "Reloading... Please wait.");

        // 3. 컨트롤 비활성화 (OCR 진행 중)
        ctrl.controlControls(false);

        // 4. 빠른 화면 정리
        ctrl.busResEndProc(0, true);

        // 5. 리소스 정리 + ROI 리셋 (체크박스 초기화)
        ctrl.release();
        // Deferred to the FX queue so prepareDiag runs after release and screen cleanup. Controls
        // are re-enabled only after the reload.
        Platform.runLater(() -> {
            // 6. prepareDiag 호출
            ctrl.prepareDiag(null);

            ctrl.resizeTracker.refresh();

            // 7. 컨트롤 재활성화 및 완료 표시
            ctrl.controlControls(true);
            ctrl.updateProgressLater(1.0, "Reload complete.");
        });
    }

    /**
     * 비AI 모드 전용 OCR 처리: AI 진단을 거치지 않고 OCR만 실행한다.
     */
    void nonAIModeOcr() {
        BUSData bd = BUSData.getInstance();
        doOCR(bd);
    }

    /**
     * OCR 컨텍스트 데이터
     */
    private static class OCRProcessContext {
        /**
         * Filled by ocrProcessBatched. Entry n belongs to data item n.
         */
        List<String> listStrLengthOrigin = new ArrayList<>();
        List<String> listStrPositionOrigin = new ArrayList<>();
        /**
         * Item count taken when OCR starts, and passed with the final count to the progress
         * update.
         */
        int originalSize;

        OCRProcessContext(int size) {
            this.originalSize = size;
        }
    }

    /**
     * OCR 초기화: context 생성 및 로그
     */
    private OCRProcessContext initializeOCRProcess(BUSData bd) {
        int sz = bd.size();
        log.info("[OCR] OCR 처리 시작: {} 건", sz);
        return new OCRProcessContext(sz);
    }

    void doOCR(BUSData bd) {
        // 1. OCR 시작 로깅 및 context 초기화
        OCRProcessContext context = initializeOCRProcess(bd);

        // 2. 별도 스레드에서 OCR 처리
        AsyncTaskManager.getInstance().executeAsync(() -> {
            try {
                // 3. OCR 배치 처리 실행
                performOCRBatchProcessing(bd, context);
            } finally {
                // In finally so the UI is refreshed even if the batch OCR throws.
                Platform.runLater(() -> {
                    updateUIAfterOCR(bd, context);
                });
            }
        }, null);
    }

    /**
     * OCR 배치 처리 및 결과 저장
     */
    private void performOCRBatchProcessing(BUSData bd, OCRProcessContext context) {
        // 배치 OCR 호출 - 전체 아이템을 1회 호출로 처리
        ctrl.ocrProcessBatched(context.listStrLengthOrigin, context.listStrPositionOrigin, ctrl.getOcrBatchedCount());

        // OCR 결과를 각 아이템에 저장
        for (int n = 0; n < bd.size(); ++n) {
            BUSDataItem item = bd.getBUSData(n);
            // The result lists can be shorter than the data. Items past their end keep their
            // previous size and position strings.
            if (n < context.listStrLengthOrigin.size()) {
                item.setSizeStr(context.listStrLengthOrigin.get(n), false);
            }
            if (n < context.listStrPositionOrigin.size()) {
                item.setPositionStr(context.listStrPositionOrigin.get(n), false);
            }
        }
    }

    /**
     * OCR 완료 후 UI 업데이트 메인 메서드
     */
    private void updateUIAfterOCR(BUSData bd, OCRProcessContext context) {
        // 1. Progress bar 업데이트
        ctrl.UpdatePrgc_run(bd.size(), context.originalSize);

        // 2. Selection 초기화
        ctrl.checkBoxSelectedList.clear();

        // 3. 각 아이템별 ROI 설정
        for (int diagIdx = 0; diagIdx < bd.size(); ++diagIdx) {
            ctrl.setupROIForDiagnosis(diagIdx, bd.getBUSData(diagIdx));
        }

        log.info("[OCR] OCR 처리 완료: {} 건", bd.size());

        // 4. OCR 결과 검증 — 크기(size) 인식 실패 항목 로그 기록
        notifyOCRFailures(bd);

        // 5. 최종 UI 상태 업데이트
        ctrl.finalizeOCRUIUpdate();
    }

    /**
     * OCR 결과 검증 — 크기(size) 인식 실패 항목을 로그로 기록
     */
    private void notifyOCRFailures(BUSData bd) {
        int total = bd.size();
        List<Integer> failedIndices = new ArrayList<>();

        for (int i = 0; i < total; i++) {
            String sizeStr = bd.getBUSData(i).getSizeStr();
            if (sizeStr == null || sizeStr.isBlank()) {
                // Numbers are 1-based for display. For example, if indices 0 and 3 of 5 fail, the
                // message is "3/5 인식 완료. #1, #4 수동 입력 필요".
                failedIndices.add(i + 1);  // 1-based display number
            }
        }

        if (failedIndices.isEmpty()) {
            log.info("[OCR] OCR 인식 완료: 전체 {} 건 모두 성공", total);
            return;
        }

        int successCount = total - failedIndices.size();
        String failedNumbers = failedIndices.stream()
                .map(n -> "#" + n)
                .collect(Collectors.joining(", "));

        // OCR 실패 알림은 로그로만 기록
        String message = String.format("%d/%d 인식 완료. %s 수동 입력 필요",
                successCount, total, failedNumbers);
        log.warn("[OCR] OCR 인식 실패 항목 존재: {}", message);
    }

}
