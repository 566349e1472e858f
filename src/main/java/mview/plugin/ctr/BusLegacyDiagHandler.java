/*
 * Runs a diagnosis pass over the BUS data items on an AsyncTaskManager background task, guarded by
 * the controller's diagnosisThreadRunning flag. Checked items are diagnosed through the controller
 * if not yet done, and are then selected in the list on the FX thread. Unchecked items are reset
 * to their viewport's first image. When the enableairesult setting is on, their size and position
 * results are also sent to AiDataReceiver. Afterwards the FX thread re-enables the controls,
 * records completion and runs the callback.
 */
package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;

import mview.plugin.util.AsyncTaskManager;
import mdcpk.cmn.Config;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Rectangle;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;
import mview.plugin.service.AiDataReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 레거시/폴백 진단 런루프 담당 — AsyncTaskManager 백그라운드 스레드 사용.
 */
class BusLegacyDiagHandler {
    private static final Logger log = LoggerFactory.getLogger(BusLegacyDiagHandler.class);

    private final BreastUsController ctrl;

    BusLegacyDiagHandler(BreastUsController ctrl) {
        this.ctrl = ctrl;
    }

    void runDiagThread_legacy(Function<Void, Void> runAfterThreadEnd) {
        // compareAndSet starts a run only for a caller that finds the flag false, setting it true
        // in the same step; a call made while it is true does nothing.
        if (ctrl.diagnosisThreadRunning.compareAndSet(false, true)) {
            ctrl.dispatch();
            AsyncTaskManager.getInstance().executeAsync(() -> {
                try {
                    BUSData bd = BUSData.getInstance();
                    // Stays empty if the study or physician lookup throws, so the pass still runs.
                    String physician = "";
                    try {
                        physician = bd.getStudy().getRefPhysicianName();
                    } catch (Exception e) {
                        log.debug("[AI] 판독의 정보 조회 실패: {}", e.getMessage());
                    }
                    // Loops over the checkbox list's length and reads the data item at the same
                    // index, so index i of both lists refers to one image.
                    for (int i = 0; i < ctrl.checkBoxSelectedList.size(); ++i) {
                        BUSDataItem item = bd.getBUSData(i);
                        BiRadsImageModel imgModel = item.getBiRadsImage();
                        // Read before an unchecked item's image is replaced below, so AIResultAdd
                        // gets the UID of the image the item held at this point.
                        String strSopInstUid = item.getDcmImg().getSopInstUid();

                        if (ctrl.checkBoxSelectedList.get(i)) {
                            if (!imgModel.isDiagnosisDone()) {
                                try {
                                    ctrl.runDiagOne(i);
                                } catch (Exception ex) {
                                    log.warn("[AI] 단일 이미지 진단 실패 (index={}): {}", i, ex.getMessage(), ex);
                                    // A failed diagnosis skips the list selection for that item
                                    // only; later items are still processed.
                                    continue;
                                }
                            }
                            // The lambda needs an effectively final copy of the loop index.
                            int tempIdx = i;
                            Platform.runLater(() -> {
                                ctrl.listView.setMouseTransparent(false);
                                ctrl.listView.setFocusTraversable(true);
                                ctrl.scrollCenter(ctrl.listView, tempIdx);
                                ctrl.listView.getSelectionModel().select(tempIdx);
                            });
                        } else {
                            Viewport vp = item.getViewport();
                            if (vp != null) {
                                item.setDcmImg(vp.getFirstImage());
                                item.makeDummy(null);
                                if (Config.getInstance().getBoolean("bus/ai/breast/enableairesult", false)) {
                                    List<Rectangle> areaList = new ArrayList<>();
                                    for (int n = 0; n < item.getRoiCount(); ++n)
                                        areaList.add(item.getBiRadsImage(n).getCropRect());
                                    AiDataReceiver.AIResultAdd(strSopInstUid, item.getSizeAreaOnImageScale(physician),
                                        item.getPositionAreaOnImageScale(physician), areaList,
                                        item.getSizeOCRStr(), item.getPositionOCRStr(), null);
                                }
                            }
                        }
                    }
                } finally {
                    // Sits in finally, so controls come back and the callback runs even if the
                    // loop throws; these UI calls are posted to the FX thread.
                    Platform.runLater(() -> {
                        ctrl.controlControls(true);
                        ctrl.recordDiagnosisComplete();

                        if (runAfterThreadEnd != null)
                            runAfterThreadEnd.apply(null);
                    });
                }
            }, null);
        }
    }
}
