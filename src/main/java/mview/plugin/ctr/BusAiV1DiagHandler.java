package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;

import mdcpk.cmn.Viewport;
import mdcpk.geom.Rectangle;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * v1(batch) AI 진단 비동기 흐름.
 *
 * 책임:
 *  - 체크된 아이템만 골라 AI 진단 서비스의 배치 진단 호출
 *  - 체크 안 된 아이템의 dcm 설정 + dummy 생성
 *  - UI 결과 새로고침 + 컨트롤 활성화 (Platform.runLater 일괄)
 *
 * 가드: {@link BreastUsController#diagnosisThreadRunning} CAS — 진입 시 set(true),
 *  진단 대상이 없거나 실패 시 set(false).
 */
class BusAiV1DiagHandler {

    private static final Logger log = LoggerFactory.getLogger(BusAiV1DiagHandler.class);

    private final BreastUsController ctrl;

    BusAiV1DiagHandler(BreastUsController ctrl) {
        this.ctrl = ctrl;
    }

    /**
     * AI 진단 스레드 실행 (v1 배치 호출).
     * runAfterThreadEnd: 성공 시 또는 진단 대상이 없을 때 실행, 실패 시 미실행.
     */
    void runDiagThread_v1(Function<Void, Void> runAfterThreadEnd) {
        // 재진입 가드
        if (!ctrl.diagnosisThreadRunning.compareAndSet(false, true)) {
            log.warn("[AI] runDiagThread_v1: 진단이 이미 실행 중 (diagnosisThreadRunning=true), 진입 거부");
            return;
        }

        ctrl.dispatch();

        // 현재 선택된 이미지 인덱스 저장 (리사이즈 대응용)
        int curDiagIdx = ctrl.listView.getSelectionModel().getSelectedIndex();
        BUSData bd = BUSData.getInstance();

        // 체크된 아이템만 수집
        List<Integer> indices = collectDiagnosisTargetIndices(bd);
        // With no targets there is no async completion to clear the flag, so it is cleared here.
        // The callback still runs, on the FX thread.
        if (indices.isEmpty()) {
            log.debug("[AI] AI 진단 대상 없음");
            ctrl.diagnosisThreadRunning.set(false);
            Platform.runLater(() -> {
                if (runAfterThreadEnd != null) runAfterThreadEnd.apply(null);
            });
            return;
        }

        ctrl.updateProgressLater(0, "AI diagnosis starting...");

        // 비동기 배치 진단 시작
        ctrl.aiDiagnosisService.diagnoseBatchByIndicesAsync(indices, bd).thenAccept(result -> {
            log.debug("[AI] AI 진단 완료: {}", result);
            processUnselectedItems(bd);
            finalizeAndUpdateUI(curDiagIdx, runAfterThreadEnd);
        }).exceptionally(ex -> {
            log.error("[AI] AI 진단 실패", ex);
            // The failure handler runs off the FX thread, so the flag reset and the alert are
            // queued together onto it.
            Platform.runLater(() -> {
                ctrl.diagnosisThreadRunning.set(false);
                ctrl.updateProgressLater(1.0, "AI diagnosis failed: " + ex.getMessage());
                // 실패 시에도 진단 완료 플래그 기록
                ctrl.recordDiagnosisComplete();
                ctrl.showAIServerErrorAlert(ex.getMessage());
            });
            return null;
        });
    }

    /**
     * 진단 대상 인덱스 수집 (체크된 아이템, 미진단 상태).
     */
    private List<Integer> collectDiagnosisTargetIndices(BUSData bd) {
        List<Integer> indices = new ArrayList<>();
        // The bound is checkBoxSelectedList, so bd must hold at least that many items. Checked
        // items that are already diagnosed are skipped and keep their results.
        for (int i = 0; i < ctrl.checkBoxSelectedList.size(); i++) {
            BUSDataItem item = bd.getBUSData(i);
            BiRadsImageModel imgModel = item.getBiRadsImage();

            // 체크 여부와 진단 여부 확인
            if(ctrl.checkBoxSelectedList.get(i) == true && !imgModel.isDiagnosisDone()) {
                indices.add(i);  // 인덱스만 추가
                // 이전 진단 데이터 초기화
                item.clear();
            }
        }
        return indices;
    }

    /**
     * 체크 안 된 아이템 처리 (dcm 설정 + dummy 생성)
     */
    private void processUnselectedItems(BUSData bd) {
        // When the key is missing, the default is false and unchecked items are left untouched.
        if (!ctrl.cfg.getBoolean("bus/ai/breast/enableairesult", false)) {
            // AI 결과 사용 설정이 꺼져 있으면 처리하지 않음
            return;
        }

        for (int i = 0; i < ctrl.checkBoxSelectedList.size(); i++) {
            BUSDataItem item = bd.getBUSData(i);
            BiRadsImageModel imgModel = item.getBiRadsImage();

            // Only unchecked items that have a viewport are given a dcm image and a dummy result.
            // Items without a viewport are skipped.
            if (ctrl.checkBoxSelectedList.get(i) == false) {
                Viewport vp = item.getViewport();
                if (vp != null) {
                    item.setDcmImg(vp.getFirstImage());

                    item.makeDummy(null);

                    // ROI 별 크롭 영역 수집
                    List<Rectangle> areaList = new ArrayList<>();


                    for (int n = 0; n < item.getRoiCount(); n++) {
                        Rectangle ractangle = item.getBiRadsImage(n).getCropRect();
                        areaList.add(ractangle);
                    }
                }
            }

        }
    }

    /**
     * 결과 반영 + UI 업데이트 (진단 스레드 종료 후 메인 스레드에서 실행)
     */
    private void finalizeAndUpdateUI(int curDiagIdx, Function<Void, Void> runAfterThreadEnd) {
        // Everything here touches JavaFX controls, so it runs as one task on the FX thread.
        // runAfterThreadEnd runs last, after the controls are re-enabled.
        Platform.runLater(() -> {

            // 리사이즈를 한번해주고
            ctrl.onContApnResized(ctrl.iv.getFitWidth(), ctrl.iv.getFitHeight(), curDiagIdx);

            // 표시 반영 (현재 리스트 선택된 아이템에 맞춰서)
            ctrl.busResEndProc(curDiagIdx, true);

            // 리스트 표시 갱신
            ctrl.listView.refresh();

            // 컨트롤 활성화
            ctrl.controlControls(true);

            // 성공 경로에서만 진단 완료 플래그 기록 (실패 경로는 exceptionally에서 호출)
            ctrl.recordDiagnosisComplete();

            if (runAfterThreadEnd != null) runAfterThreadEnd.apply(null);
        });
    }
}
