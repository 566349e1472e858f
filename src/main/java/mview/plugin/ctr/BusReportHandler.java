/*
 * Opens the SmartReport view in two ways and loads the report preview. afterInit_loadSmartReport
 * works once the plugin stub is connected: it loads the first stored user report into the shared
 * ReportDataSet and rebuilds the preview through a ReportMaker between beginPreviewRestore and
 * finishPreviewRestore. It then turns on surgical consent mode and navigates. normal checks the
 * BUS data, builds a fresh ReportData tied to the controller and optionally loads custom
 * segmentations. It then installs that data, navigates and fills the view. Both take the
 * controller from BusSmartReportCache, switch screens through GlobalBUS, and catch and log their
 * own exceptions.
 */
package mview.plugin.ctr;

import java.io.IOException;
import java.rmi.RemoteException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.ReportMaker;
import mdcpk.cmn.Global;
import mdcpk.mview.plugin.PluginStubClt;
import mdcpk.rpt.LoadedReport;
import mdcpk.stat.UsageStatistics;

import mview.plugin.bus.BusSessionContext;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.service.BusDataImageSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SmartReport 및 Preview 관련 로직 담당
 */
class BusReportHandler {
    private static final Logger log = LoggerFactory.getLogger(BusReportHandler.class);

    /**
     * Controller whose report service, PDU, user report list and configuration these methods read
     * and set.
     */
    private final BreastUsController ctrl;

    /**
     * SmartReport root/controller를 묶어 반환하는 내부 컨텍스트
     */
    static class SmartReportUIContext {
        Parent root;
        SmartReportController controller;

        SmartReportUIContext(Parent root, SmartReportController controller) {
            this.root = root;
            this.controller = controller;
        }
    }

    /**
     * loadReportPreviewFxml() 결과 반환 (정적 유틸리티)
     */
    static class PreviewUIContext {
        final Parent root;
        final ReportPreviewController controller;
        PreviewUIContext(Parent root, ReportPreviewController controller) {
            this.root = root;
            this.controller = controller;
        }
    }

    /**
     * FXMLLoader로 ReportPreview.fxml을 load하고 root/controller를 반환한다.
     * Stage 생성/표시는 calling side에서 담당
     */
    static PreviewUIContext loadReportPreviewFxml() throws IOException {
        // Resolves the FXML from the classpath root; load throws IOException when it cannot be
        // read or parsed, and the caller shows the result.
        FXMLLoader fxmlLoader = new FXMLLoader(BusReportHandler.class.getResource("/vw/ReportPreview.fxml"));
        Parent root = (Parent) fxmlLoader.load();
        // The controller is the one the FXML declares, cast to ReportPreviewController.
        ReportPreviewController controller = (ReportPreviewController) fxmlLoader.getController();
        return new PreviewUIContext(root, controller);
    }

    BusReportHandler(BreastUsController ctrl) {
        this.ctrl = ctrl;
    }

    /**
     * plugin에서 smartreport를 오픈했을 때 report를 로드하고 수술동의서 모드로 화면을 연다
     */
    public void afterInit_loadSmartReport() {
        // Usage Statistics 로깅 - BUS 플러그인 스마트 레포트 오픈
        UsageStatistics.trackUIInteraction(
            Global.getInstance().getLoginUsr(),
            "plugin_mvwbus",
            "smart_report_opened",
            null
        );

        PluginStubClt stub = PluginStubClt.getInstance();
        // Without a connection the method returns quietly, after the usage event has already been
        // recorded.
        if (!stub.isConnected())
            return;

        // Any failure below, including an empty user report list or a failed FXML load, is logged
        // and leaves the current screen in place.
        try {
            // PluginStub 초기화
            initializePluginStub(stub);

            // 데이터 로드
            String strStudyInstUid = ctrl.reportService.getStudyInstanceUid();
            loadReportData(strStudyInstUid);

            // SmartReport FXML 생성 및 설정
            SmartReportUIContext uiContext = createAndInitializeSmartReportUI();
            SmartReportController smartReportController = uiContext.controller;

            // Surgical Consent 모드 설정
            configureSurgicalConsentMode(smartReportController);

            // 최종 단계: 화면 전환
            GlobalBUS.getInstance().navigateTo(BusView.SMART_REPORT);

        } catch (Exception e) {
            log.error("load smart report : {}", e.getMessage(), e);
        }
    }

    /**
     * PluginStub 초기화 및 PDU 획득
     */
    void initializePluginStub(PluginStubClt stub) throws RemoteException {
        // Checks OCR areas, then takes the PDU object from the stub and clears its user report to
        // show; the remote calls can throw RemoteException.
        ctrl.checkOcrAreaExist();
        ctrl.ipdu = stub.getPduObj();
        ctrl.ipdu.plugin_clearUserReportToShow();
    }

    /**
     * 데이터 로드 및 ReportDataSet 설정
     */
    LoadedReport loadReportData(String strStudyInstUid) {
        // Null and empty lists both throw, which afterInit_loadSmartReport catches and logs.
        if (ctrl.userReportsToShowList == null || ctrl.userReportsToShowList.isEmpty()) {
            throw new IllegalStateException("userReportsToShowList is null or empty");
        }

        // Only the first stored report is loaded; its writer, JSON, signature, PEM and version are
        // passed on as read.
        LoadedReport loadedReport = ctrl.userReportsToShowList.getFirst();
        String strReportWriter = loadedReport.getReportWriter();
        String strJsonReport = loadedReport.getReport();
        String strCertSignature = loadedReport.getSignature();
        String strCertPem = loadedReport.getPem();
        String strVersion = loadedReport.getVersion();

        // Report ID 설정
        ctrl.reportService.setReportIdIfPresent(loadedReport);

        // ReportDataSet에 로드
        ctrl.reportService.loadReportIntoDataSet(strVersion, strReportWriter, strJsonReport, strStudyInstUid, strCertSignature, strCertPem,ctrl);

        return loadedReport;
    }

    /**
     * SmartReport FXML 생성 및 초기화
     */
    SmartReportUIContext createAndInitializeSmartReportUI() throws IOException {
        // SmartReportController 생성
        SmartReportController smartReportController = BusSmartReportCache.getInstance().ensureSmartReportLoaded();
        // A null controller from the cache is turned into an IOException, so callers stop before
        // touching the view.
        if(smartReportController == null) {
            throw new IOException("SmartReport FXML 로드 실패");
        }

        Parent root = BusSmartReportCache.getInstance().getFxml_SmartReport();
        // beginPreviewRestore is called before the ReportMaker is built, and finishPreviewRestore
        // receives the finished maker afterwards.
        smartReportController.beginPreviewRestore();

        // ReportMaker 설정
        ReportDataSet rd = ReportDataSet.getInstance();
        ReportMaker rmaker = new ReportMaker();
        // The maker is made editable and cleared before the image source is set and Make fills it
        // from the shared report data, special data and study; the additional text is set last.
        rmaker.editable.set(true);
        rmaker.Clear();
        rmaker.setImageSource(new BusDataImageSource());
        rmaker.Make(rd.getReportData(), rd.getSpecialData(), BUSData.getInstance().getStudy());
        rmaker.setAdditionalText(rd.getReportAdditional());

        smartReportController.finishPreviewRestore(rmaker);

        return new SmartReportUIContext(root, smartReportController);
    }

    /**
     * Surgical Consent 모드 설정
     */
    void configureSurgicalConsentMode(SmartReportController smartReportController) {
        // Sets the mode flag first, then disables the inputs.
        smartReportController.setIsSurgicalConsentMode(true);
        smartReportController.disableInputsForSurgicalConsentMode();
    }

    /**
     * ReportData에 BUS 컨트롤러 레퍼런스 설정
     */
    void closeCurrentStageAndSetReportData() {
        // Only attaches this controller to the current ReportData of the shared set.
        ReportDataSet rd = ReportDataSet.getInstance();
        rd.getReportData().setBreastUSCtr(ctrl);
    }

    /**
     * Preview를 등록하고 Preview 화면으로 이동한다
     */
    void showReportPreviewStage(Parent root1, ReportPreviewController precon) {
        // Registers the preview root and controller before navigating to the PREVIEW view.
        GlobalBUS.getInstance().registerPreview(root1, precon);
        GlobalBUS.getInstance().navigateTo(BusView.PREVIEW);
    }

    /**
     * 소견서(SmartReport)를 open한다
     */
    public void normal() {
        try {
            log.debug("[Report] SmartReport 열기 시작");

            // 검증
            BUSData bd = validateBUSData();
            // Null means the data set was empty and a warning was already shown.
            if (bd == null) return;

            // FXML 로드
            SmartReportUIContext fxmlContext = loadOrCreateSmartReportFXML();
            SmartReportController smtCon = fxmlContext.controller;

            // ReportDataModel 초기화
            ReportData smtDataModel = initializeReportDataModel(bd, smtCon);

            // 병변 로드 (선택사항)
            loadCustomSegmentationsIfEnabled(bd);

            // 로드 설정 및 ReportData 등록
            prepareStageTransition(smtDataModel, smtCon);

            // SmartReport 화면 표시
            showSmartReportStageNormal(smtCon);

            log.debug("[Report] SmartReport 열기 완료");
        } catch(Exception ex) {
            log.error("Smart report open error : {}", ex.getMessage(), ex);
        }
    }

    /**
     * 데이터 검증
     */
    BUSData validateBUSData() {
        BUSData bd = BUSData.getInstance();
        // An empty data set shows a warning owned by the controller's alert stage and returns
        // null.
        if(bd.isEmpty()) {
            BusAlerts.warning(ctrl.getAlertOwnerStage(), null, null, "Data is empty.");
            return null;
        }

        ctrl.checkOcrAreaExist();
        return bd;
    }

    /**
     * SmartReportController 로드 또는 캐시된 것 사용
     */
    SmartReportUIContext loadOrCreateSmartReportFXML() throws IOException {
        SmartReportController smtCon = BusSmartReportCache.getInstance().ensureSmartReportLoaded();
        if(smtCon == null) {
            throw new IOException("SmartReport FXML 로드 실패");
        }

        // external_init runs on each call before the context is built.
        smtCon.external_init();
        return new SmartReportUIContext(BusSmartReportCache.getInstance().getFxml_SmartReport(), smtCon);
    }

    /**
     * ReportData 모델 초기화
     */
    ReportData initializeReportDataModel(BUSData bd, SmartReportController smtCon) {
        ReportData smtDataModel = new ReportData();
        smtDataModel.setBreastUSCtr(ctrl);

        // The writer id is set only when a user is logged in; otherwise it stays unset.
        if(Global.getInstance().getLoginUsr() != null)
            smtDataModel.setReportWriter(Global.getInstance().getLoginUsr().getId());

        smtDataModel.setPhysicianName(bd.getStudy().getRefPhysicianName());

        return smtDataModel;
    }

    /**
     * 병변 로드 (선택사항 - 설정에서 활성화된 경우)
     */
    void loadCustomSegmentationsIfEnabled(BUSData bd) {
        // Off unless the setting is true; then each item's custom segmentation is loaded by its
        // SOP instance UID into that item's image model.
        if (ctrl.cfg.getBoolean("bus/customsegmentation/enable", false)) {
            for (int n = 0; n < bd.size(); n++) {
                String sopInstUid = bd.getBUSData(n).getDcmImg().getSopInstUid();
                ctrl.loadCustomSegmentationFromServer(sopInstUid, bd.getBiRadsImage(n));
            }
        }
    }

    /**
     * 로드 설정 적용 및 ReportData 등록
     */
    void prepareStageTransition(ReportData smtDataModel, SmartReportController smtCon) {
        // setLoadConfig runs before the new ReportData replaces the one in the shared set.
        smtCon.setLoadConfig();
        ReportDataSet.getInstance().setReportData(smtDataModel);
    }

    /**
     * Smart Report 화면 표시
     */
    void showSmartReportStageNormal(SmartReportController smtCon) {
        // Navigation comes first, then labels and data are filled from the BUS side; surgical
        // consent mode, read from the session context, additionally disables the inputs.
        GlobalBUS.getInstance().navigateTo(BusView.SMART_REPORT);
        smtCon.setLabelData();
        smtCon.fromBreastUstoSmartReport();
        // 수술 동의서 모드인 경우 입력 필드 비활성화
        boolean isSurgicalMode = BusSessionContext.getInstance().getIsSurgicalConsentMode();
        if (isSurgicalMode) {
            smtCon.disableInputsForSurgicalConsentMode();
        }
    }
}
