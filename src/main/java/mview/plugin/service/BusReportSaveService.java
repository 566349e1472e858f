/*
 * Saves a breast-ultrasound report to the login server through ReportArchiver, with an optional
 * digital-signature pass that goes through the mView plugin's RMI stub. saveReport may first stamp
 * a schema version from the collected position strings, then runs saveReport_v1. That method
 * builds the report JSON, offers to overwrite a report saved within the last hour, uploads an
 * unsigned copy, re-downloads it and passes it to updateReportCertificate, which signs it, deletes
 * the unsigned copy and uploads the signed one. State is shared through singletons: BUSData holds
 * the study and images, Global holds the login user that every save path requires (updateUserInfo
 * sets it in plugin mode), and BusSessionContext holds the report list. toLoadedReport builds a
 * local-only report, and the two delete methods remove stored reports and log the deletion.
 */
package mview.plugin.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import mview.plugin.bus.BusSessionContext;
import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.MassModel;
import mview.plugin.mod.AmText;
import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.etc.Pair;
import mdcpk.fx.MyFxAlert;
import mdcpk.mod.ReportArchiver;
import mdcpk.mod.StudyModel;
import mdcpk.mod.UserModel;
import mdcpk.mview.plugin.IRmiStubPduPlugin;
import mdcpk.mview.plugin.PluginStubClt;
import mdcpk.net.EssentialLOG;
import mdcpk.rpt.BaseReportData;
import mdcpk.rpt.LoadedReport;
import mdcpk.rpt.PositionSchema;
import mdcpk.util.core.JsonUtil;
import mdcpk.util.core.NumberUtil;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusReportSaveService {
    protected static Logger log = LoggerFactory.getLogger(BusReportSaveService.class);

    /**
     * 리포트 저장 시 유저 정보 업데이트
     * - MedicalImageViewer 단독 실행(standalone): UserModel 업데이트 없이 로그인 여부만 반환
     * - mView에서 plugin 실행: 유저 정보 업데이트
     * 
     * @return true: 로그인된 상태, false: 로그인 안 된 상태
     */
    public Boolean updateUserInfo(ReportDataSet reportDataSet) {
        // standalone 모드: 유저 정보 업데이트 없이 로그인 여부만 반환
        if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.STANDALONE)) {
            // In standalone mode no RMI call is made; the result only says whether Global already
            // has a login user.
            return (Global.getInstance().getLoginUsr() != null);
        }

        // plugin 실행 모드: mView에서 유저 정보 가져와서 업데이트
        PluginStubClt stub = PluginStubClt.getInstance();
        // When the stub is not connected, Global is left untouched and the method returns false.
        if (stub.isConnected()) {
            try {
                IRmiStubPduPlugin ipdu = stub.getPduObj();
                // Any exception from here on, RMI failures included, is caught below and turns the
                // result into false.
                Map<String, String> mapUserInfo = ipdu.plugin_getUserInfo();

                if (mapUserInfo != null) {
                    String strSessionId = mapUserInfo.get("sessionId");
                    String strId = mapUserInfo.get("id");
                    String strPw = mapUserInfo.get("pw");
                    String strRole = mapUserInfo.get("role");
                    String strName = mapUserInfo.get("name");
                    String strGroup = mapUserInfo.get("group");
                    String strArchiveDNs = mapUserInfo.get("dns");
                    int pw_expiration = NumberUtil.safeCastInt(mapUserInfo.get("expiration"));

                    // UserModel 업데이트
                    Global.getInstance().setLoginUsr(strSessionId, strId, strPw, strRole, strName,
                            strGroup, UserModel.str2dns(strArchiveDNs), pw_expiration);

                    // Global is updated before this check, so a map with a blank session id still
                    // replaces the login user while the method reports false.
                    return (!strSessionId.isBlank() && !strId.isBlank());
                }
            } catch (Exception e) {
                // The failure is only logged at trace level; the caller sees just the false
                // result.
                log.trace("updateUserInfo - plugin connect to mView failed", e);
            }
        }
        return false;
    }

    /**
     * 리포트 저장 수행
     *
     * @param reportDataSet 저장할 리포트 데이터
     * @return Pair<성공여부, 메시지 또는 JSON>
     */
    public Pair<Boolean, String> saveReport(ReportDataSet reportDataSet) {
        // flag on 일 때만 position 상태로 v1/v2 schema 자동 stamp.
        if (Config.getInstance().getBoolean("bus/report/stampPositionSchema", false)) {
            // Stamping runs only when the config flag bus/report/stampPositionSchema is true
            // (default false); otherwise the report's schemaVersion is left as it is.
            try {
                java.util.List<String> positions = collectPositionsForStamp(reportDataSet);
                // One verdict over the whole collected list decides the schema: true from
                // PositionSchema.allMassesNormalized gives 2, false gives 1.
                int schema = PositionSchema.allMassesNormalized(positions) ? 2 : 1;
                reportDataSet.getReportData().setSchemaVersion(schema);
            } catch (Exception e) {
                // stamp 실패가 리포트 저장 자체를 막지 않도록 fallback (v1)
                log.warn("schemaVersion stamp 실패 - LEGACY 유지: {}", e.getMessage());
                // Any exception, including one raised while collecting positions, forces schema 1,
                // and the save still goes ahead.
                reportDataSet.getReportData().setSchemaVersion(1);
            }
        }

        // All server work, including the overwrite dialog and signing, happens inside
        // saveReport_v1.
        Pair<Boolean, String> result = saveReport_v1(reportDataSet);
        // 방어적으로 null 결과를 실패로 대체
        if (result == null) {
            result = new Pair<>(false, "saveReport(v1) returned null");
        }
        // The external save log is written only when saveReport_v1 reports success; the study
        // string is empty when no study is loaded.
        if (Boolean.TRUE.equals(result.getFirst())) {
            // 외부 로그 서버 저장 로깅 (서비스가 단독으로 로그 수행)
            long tSaveLog = System.currentTimeMillis();
            EssentialLOG.logAsync(Global.getInstance().getLoginUsr(),
                    EssentialLOG.LOG_OP.saveReport,
                    BUSData.getInstance().getStudy() != null ? BUSData.getInstance().getStudy().toString() : "",
                    "");
            // The measured time covers only submitting the asynchronous log call, not its
            // completion.
            log.info("[Report][Perf] saveReport saveLogSubmit={}ms", System.currentTimeMillis() - tSaveLog);
        }


        return result;
    }

    /**
     * reportData + 별도 list + BUSData 컬렉션에서 position 문자열을 수집한다.
     * 데이터 변경 없이 raw 값을 그대로 반환.
     */
    private java.util.List<String> collectPositionsForStamp(ReportDataSet reportDataSet) {
        // Position strings are collected in a fixed order: special data, group elements, default
        // data, then for each image the BUS item's position followed by its BI-RADS model
        // positions. The values are added as returned, without any change.
        java.util.List<String> positions = new java.util.ArrayList<>();
        addMassPositions(positions, reportDataSet.getSpecialData());
        addMassPositions(positions, reportDataSet.getGroupElements());
        addMassPositions(positions, reportDataSet.getDefaultData());

        // BUS 이미지 측 (BUSDataItem + BiRadsDataModel)
        mview.plugin.dat.BUSData bd = mview.plugin.dat.BUSData.getInstance();
        // The image count is read once, and the same index is used for both the BUS item and the
        // BI-RADS image.
        int n = bd.size();
        for (int i = 0; i < n; i++) {
            mview.plugin.dat.BUSDataItem item = bd.getBUSData(i);
            if (item != null) {
                positions.add(item.getPositionStr());
            }
            // The BI-RADS image is handled independently of the item, so a null item at index i
            // does not skip that image's model positions.
            BiRadsImageModel img = bd.getBiRadsImage(i);
            if (img != null && img.getBiRadsData() != null) {
                for (BiRadsDataModel m : img.getBiRadsData()) {
                    if (m != null) {
                        positions.add(m.getPositionString());
                    }
                }
            }
        }
        return positions;
    }

    /**
     * Appends the position value of each mass. A null list leaves out unchanged, and null masses
     * or masses without a position object are skipped.
     */
    private static void addMassPositions(java.util.List<String> out, java.util.List<mview.plugin.mod.MassModel> masses) {
        if (masses == null) {
            return;
        }
        for (mview.plugin.mod.MassModel m : masses) {
            if (m != null && m.getPosition() != null) {
                out.add(m.getPosition().get());
            }
        }
    }

    /**
     * 로컬 저장용 LoadedReport 생성 (로그인 서버에 업로드하지 않음)
     *
     * @param reportDataSet 리포트 데이터셋
     * @return LoadedReport 객체 또는 실패 시 null
     */
    public LoadedReport toLoadedReport(ReportDataSet reportDataSet) {
        // ReportData 구성 (서버 업로드 없이)
        JsonObject jsoReport = toJson(reportDataSet);
        // toJson returns null when no user is logged in, and that null is passed straight on.
        if (jsoReport == null) {
            return null;
        }

        // The user is needed again here because its id becomes the report's writer field.
        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.trace("toLoadedReport: user is null");
            return null;
        }

        // 현재 시간
        String strCreated = java.time.LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // LoadedReport 객체 생성 (로컬 저장용)
        java.util.HashMap<String, String> mapUserReport = new java.util.HashMap<>();
        // These keys form the LoadedReport map. The status marks the report as local and unsaved,
        // and the certificate fields are empty because nothing has been signed.
        mapUserReport.put("version", "v1");
        mapUserReport.put("writer", user.getId());
        mapUserReport.put("ReportData", jsoReport.toString());
        mapUserReport.put("status", "temporary and unsaved");  // 로컬 저장 상태 표시
        mapUserReport.put("created", strCreated);
        mapUserReport.put("certSignature", "");
        mapUserReport.put("certPem", "");

        return new LoadedReport(mapUserReport);
    }

    /**
     * reportDataSet의 데이터로 ReportData 구성
     *
     * @param reportDataSet 리포트 데이터셋
     * @return ReportData JSON 객체, 실패 시 null
     */
    private JsonObject toJson(ReportDataSet reportDataSet) {
        // The study comes from the BUSData singleton and is handed to ReportService together with
        // the user.
        BUSData bd = BUSData.getInstance();
        StudyModel smo = bd.getStudy();
        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.trace("toJson user is null. cannot save");
            return null;
        }

        // A new ReportService is created on each call, and it builds the whole report JSON.
        ReportService reportGen = new ReportService();
        return reportGen.generateReportJson(reportDataSet, user, smo);
    }

    /**
     * 리포트 저장 workflow:
     * 1. login server에서 기존 report 조회 (연결 확인)
     * 2. 1시간 이내 report 존재시 overwrite 확인
     * 3. mView plugin에 signing 요청
     * 4. mView에서 signing 결과 전달 (CertSignature, CertPem)
     * 5. mViewer가 signing 결과를 ReportData에 set
     * 6. signing 결과 포함해서 login server에 전송
     */
    private Pair<Boolean, String> saveReport_v1(ReportDataSet reportDataSet) {
        BUSData bd = BUSData.getInstance();
        StudyModel smo = bd.getStudy();
        UserModel user = Global.getInstance().getLoginUsr();
        // Without a login user nothing is built or sent, and the failure message is returned.
        if (user == null) {
            log.trace("saveReport user is null. cannot save");
            return new Pair<>(false, "saveReport(v1) user is null. cannot save");
        }
        // tPerf0 and perf collect the timing of each server step into a single log line, written
        // on every exit that logs.
        long tPerf0 = System.currentTimeMillis();
        java.util.StringJoiner perf = new java.util.StringJoiner(" ");
        // sj gathers error texts joined by ", ". Some of them, such as a failed overwrite delete,
        // do not stop the save and only appear if a later step fails.
        StringJoiner sj = new StringJoiner(", ");

        // 1. ReportData 구성
        JsonObject object = toJson(reportDataSet);
        // This Gson instance is used only at the end, to serialise the stored report_data.
        Gson gson = JsonUtil.createGson();

        // Every server call in this method goes through one archiver bound to the user's session
        // id.
        ReportArchiver reportJson = new ReportArchiver(user.getSessionId());
        String strStudyInstUid = smo.getStudyInstanceUID();

        // 2. 최근 보고서 조회 (연결 확인 및 overwrite 확인용)
        long tDl1 = System.currentTimeMillis();
        // The first download fetches the last stored report for the study, which is used only to
        // detect a recent save.
        LoadedReport resultLast = reportJson.downloadLastReport_v1(strStudyInstUid);
        perf.add("dl1=" + (System.currentTimeMillis()-tDl1) + "ms");
        // When there is no stored report, or its created string is blank, the overwrite check is
        // skipped.
        if (resultLast != null && !resultLast.getCreated().isBlank()) {
            String strCreated = resultLast.getCreated();
            // created has to match this minute-precision pattern for the parse to succeed.
            LocalDateTime dateCreated = LocalDateTime.parse(strCreated, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            LocalDateTime dateHourAgo = LocalDateTime.now().minusHours(1);

            // A report created 30 minutes ago lies after now minus 1 hour and triggers the dialog.
            // One created 90 minutes ago does not, so there is no dialog and no deletion.
            if (dateCreated.isAfter(dateHourAgo)) {
                String writer = resultLast.getReportWriter();
                String writerInfo = (writer == null || writer.isBlank()) ? "unknown" : writer;

                String confirmMsg = String.format(
                        "There are reports that have already been saved within the last hour.\r\n" +
                        "Writer: %s, Date: %s\r\n" +
                        "Do you want to overwrite latest report with current report?",
                        writerInfo, strCreated);

                // signing 전에 overwrite 여부 확인
                long tOverwriteDlg = System.currentTimeMillis();
                // The question is asked before any upload or signing. Declining keeps the old
                // report, and the upload below still goes ahead.
                boolean overwriteConfirmed = MyFxAlert.showConfirmBox("Overwrite Report", confirmMsg);
                perf.add("overwriteDlg=" + (System.currentTimeMillis()-tOverwriteDlg) + "ms");
                if (overwriteConfirmed) {
                    // 기존 1시간 이내 보고서 삭제
                    long tOverwriteDel = System.currentTimeMillis();
                    // The old report is identified by study UID and its exact created string.
                    Pair<Boolean, String> result = reportJson.deleteReports_v1(strStudyInstUid, strCreated);
                    perf.add("overwriteDel=" + (System.currentTimeMillis()-tOverwriteDel) + "ms");
                    // A failed delete is only recorded in sj. When the delete succeeds, entries
                    // with the same created string are removed from the session's report list.
                    if (result == null || !Boolean.TRUE.equals(result.getFirst())) {
                        sj.add("Failed to delete saved reports within the last hour");
                        sj.add(reportJson.getLastError());
                    } else {
                        // The deleted reports leave the study's report list too.
                        BusSessionContext.getInstance().getMapUserReportToShow().removeIf(r -> strCreated.equals(r.getCreated()));
                    }
                }
            }
        }

        // 3. signing 없이 먼저 서버 전송 (연결 확인 + 기본 저장)
        long tUp1 = System.currentTimeMillis();
        // The first upload carries an empty signature and certificate, so an unsigned copy exists
        // on the server even if signing fails later.
        JsonObject result = reportJson.uploadReport(strStudyInstUid, object, "", "");
        perf.add("up1=" + (System.currentTimeMillis()-tUp1) + "ms");
        // A null response means nothing was stored. The certificate fields are cleared and the
        // collected errors are returned.
        if (result == null) {
            reportDataSet.setCertSignature("");
            reportDataSet.setCertPem("");
            sj.add("Login server response null");
            sj.add(reportJson.getLastError());
            log.info("[Report][Perf] saveReport_v1 fail(up1 null) total={}ms | {}", System.currentTimeMillis()-tPerf0, perf);
            return new Pair<>(false, sj.toString());
        }

        // 4. 업로드된 report 정보 조회
        long tDl2 = System.currentTimeMillis();
        // The second download re-reads what the server stored, which gives the writer, the stored
        // JSON and the server's created timestamp.
        LoadedReport resultLast1 = reportJson.downloadLastReport_v1(strStudyInstUid);
        perf.add("dl2=" + (System.currentTimeMillis()-tDl2) + "ms");
        // Here the upload worked but the re-fetch did not, so the method reports failure even
        // though the unsigned copy remains on the server.
        if (resultLast1 == null) {
            reportDataSet.setCertSignature("");
            reportDataSet.setCertPem("");
            sj.add("downloadLastReport(v1) response null (uploaded but re-fetch failed)");
            sj.add(reportJson.getLastError());
            log.info("[Report][Perf] saveReport_v1 fail(dl2 null) total={}ms | {}", System.currentTimeMillis()-tPerf0, perf);
            return new Pair<>(false, sj.toString());
        }

        String strReportWriter = resultLast1.getReportWriter();
        String strJsonReport = resultLast1.getReport();
        String strCreated = resultLast1.getCreated();

        // 5. signing 수행 및 인증서 업데이트 (Pair<성공/실패, 메시지> 반환)
        long tCert = System.currentTimeMillis();
        // The stored copy is signed rather than the locally built object, and strCreated tells
        // updateReportCertificate which unsigned copy to delete.
        Pair<Boolean, String> certresult = updateReportCertificate(reportDataSet, strReportWriter,
                JsonUtil.str2jsonobject(strJsonReport), smo.getStudyInstanceUID(), strCreated);
        perf.add("cert=" + (System.currentTimeMillis()-tCert) + "ms");
        // Success means a signed copy replaced the unsigned one, so a certReport log entry is
        // submitted.
        if (certresult != null && Boolean.TRUE.equals(certresult.getFirst())) {
            //Certreport 로그
            String logDetail = String.format("study=%s", smo);
            long tCertLog = System.currentTimeMillis();
            EssentialLOG.logAsync(user,
                    EssentialLOG.LOG_OP.certReport,
                    logDetail, "signgate");
            perf.add("certLogSubmit=" + (System.currentTimeMillis()-tCertLog) + "ms");
        } else {
            // When the stored copy is no longer the last report, the unsigned report is uploaded again.
            LoadedReport resultCheck = reportJson.downloadLastReport_v1(strStudyInstUid);
            // When updateReportCertificate deleted the unsigned copy but its signed upload
            // returned null, the last report is missing or has another created value, so the
            // unsigned object is uploaded again. When signing simply did not happen, the copy is
            // still the last report and nothing is re-sent.
            if (resultCheck == null || !java.util.Objects.equals(strCreated, resultCheck.getCreated())) {
                // A failed re-upload returns the errors gathered so far, including any signing
                // messages.
                if (reportJson.uploadReport(strStudyInstUid, object, "", "") == null) {
                    sj.add("Login server response null");
                    sj.add(reportJson.getLastError());
                    return new Pair<>(false, sj.toString());
                }
            }
        }

        try {
            // The mView study list is refreshed when the stub is connected; only RemoteException
            // is caught here.
            PluginStubClt stub = PluginStubClt.getInstance();
            if (stub.isConnected()) {
                IRmiStubPduPlugin ipdu = stub.getPduObj();
                ipdu.plugin_refreshStudyList(smo.getStudyInstanceUID());
            }
        } catch (RemoteException e) {
            log.trace("saveReport_v1 - refresh report icon failed.", e);
        }


        // The returned JSON comes from the copy fetched in the second download, not from any
        // signed re-upload.
        JsonObject jsoReport = JsonUtil.str2jsonobject(strJsonReport);
        // Stored JSON without report_data counts as failure even though the server holds the
        // report.
        if (jsoReport == null || !jsoReport.has("report_data")) {
            reportDataSet.setCertSignature("");
            reportDataSet.setCertPem("");
            sj.add("No report_data exist.");
            sj.add(reportJson.getLastError());
            log.info("[Report][Perf] saveReport_v1 fail(no report_data) total={}ms | {}", System.currentTimeMillis()-tPerf0, perf);
            return new Pair<>(false, sj.toString());
        }

        // 리포트 저장 이벤트 발생
        Global.getInstance().notifyReportSaved(mdcpk.cmn.Enums.ReportSaveType.BUS);

        // The report-saved event fires only on this success path, and the report_data object is
        // returned serialised as the message.
        JsonObject jsaReport = jsoReport.get("report_data").getAsJsonObject();
        String jsonReport = gson.toJson(jsaReport);
        log.info("[Report][Perf] saveReport_v1 success total={}ms | {}", System.currentTimeMillis()-tPerf0, perf);
        return new Pair<>(true, jsonReport);
    }

    /**
     * (LEGACY) 최초 report 생성 로직 (v0)
     */
    @Deprecated
    private Pair<Boolean, String> saveReport_legacy(ReportDataSet reportDataSet) {
        // Builds the report JSON field by field and uploads it once, without signing.
        BUSData bd = BUSData.getInstance();
        StudyModel smo = bd.getStudy();
        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.trace("saveReport user is null. cannot save");
            return new Pair<>(false, "saveReport user is null. cannot save");
        }

        StringJoiner sj = new StringJoiner(", ");
        // The text fields and choices come from ReportData; the study fields come from the
        // StudyModel.
        ReportData reportData = reportDataSet.getReportData();

        JsonObject object = new JsonObject();
        object.addProperty("patientId", smo.getPatientId());
        object.addProperty("patientName", smo.getFullPatientName());
        object.addProperty("modality", smo.getModality());
        object.addProperty("bodyPart", smo.getBodypart());
        object.addProperty("studyDate", BaseReportData.studyDataFormat(smo.getStudyDate()));

        object.addProperty("reportDate", reportData.getReportDate());
        object.addProperty("purposeOfStudy", reportData.getProposeOfStudy().getValue());
        object.addProperty("breastComposition", reportData.getBreastComposition().getValue());
        object.addProperty("ductDilatration", reportData.getDuctDilatration().getValue());
        object.addProperty("physician", reportData.getPhysicianName());
        object.addProperty("rightBreast", reportData.getRightBreastTextArea());
        object.addProperty("leftBreast", reportData.getLeftBreastTextArea());
        object.addProperty("rightAxilla", reportData.getRightAxillaTextArea());
        object.addProperty("leftAxilla", reportData.getLeftAxillaTextArea());
        object.addProperty("comment", reportData.getComment());
        object.addProperty("impression", reportData.getImpression());
        object.addProperty("signature", reportData.getSignatureText());
        object.addProperty("breastRadius", reportData.getBreastRadius());
        object.addProperty("diagnosisChkBtnValue", reportData.getDiagnosisChkBtnValue());
        object.addProperty("showGradCam", reportData.getShowGradcam());
        object.addProperty("showSegmentation", reportData.getShowSegmentation());
        // thresholds is read from the data set itself rather than from ReportData.
        object.addProperty("thresholds", reportDataSet.getThresholds());

        JsonArray jay = new JsonArray();
        JsonArray original_jay = new JsonArray();
        JsonArray default_jay = new JsonArray();
        JsonArray biradsdata_jay = new JsonArray();
        JsonArray diagdone_jay = new JsonArray();
        JsonArray additionaltext_jay = new JsonArray();

        // Special data is copied into an observable list because saveTable takes that list as its
        // second argument; group and default lists go in as the third argument.
        ObservableList<MassModel> data2 = FXCollections.observableArrayList();
        for (MassModel tm : reportDataSet.getSpecialData())
            data2.add(tm);
        jay = ReportDataSet.saveTable(jay, data2, null);
        object.add("mass_list", jay);

        original_jay = ReportDataSet.saveTable(original_jay, null, reportDataSet.getGroupElements());
        object.add("group_element_list", original_jay);

        default_jay = ReportDataSet.saveTable(default_jay, null, reportDataSet.getDefaultData());
        object.add("default_list", default_jay);

        // One object per image with its scores and category. The category ordinal is written
        // through Double.toString, so ordinal 2 becomes "2.0".
        for (int i = 0 ; i< bd.size(); i++) {
            BiRadsImageModel imgModel = bd.getBiRadsImage(i);
            List<BiRadsDataModel> listDataModel = imgModel.getBiRadsData();
            double diseaseScore = imgModel.getDisease();
            double malignantScore = imgModel.getMalignant();
            int dataModelCategory = imgModel.getCategory().ordinal();

            JsonObject modelObj = new JsonObject();
            JsonArray segList = new JsonArray();
            modelObj.addProperty("diseaseScore", Double.toString(diseaseScore));
            modelObj.addProperty("malignantScore", Double.toString(malignantScore));
            modelObj.addProperty("dataModelCategory", Double.toString(dataModelCategory));
            // The key carries the image index, such as segList0 and segList1. The array is filled
            // after it is attached, and Gson keeps the same array object, so those later entries
            // are included.
            modelObj.add("segList"+i, segList);


            for (int j =0 ; j< listDataModel.size(); j++){
                BiRadsDataModel dataModel = listDataModel.get(j);
                Segmentation seg = dataModel.getSegmentation();
                JsonObject jsonObj = new JsonObject();

                // Segmentation fields are written only when a segmentation exists; size and
                // position are always written.
                if(seg != null)
                    seg.saveJson(jsonObj);
                jsonObj.addProperty("breastUsSize", dataModel.getSizeAsMm_UserDefined());
                jsonObj.addProperty("breastUsPosition", dataModel.getPositionString());  //userDefined 추가 필요
                segList.add(jsonObj);
            }
            biradsdata_jay.add(modelObj);
        }
        object.add("biradsdata_list", biradsdata_jay);

        // A second pass over the same indices builds diag_list from each image's diagnosis state
        // and the OCR and user-entered size and position of its item.
        for (int i = 0; i < bd.size(); i++) {
            JsonObject modelObj = new JsonObject();
            BUSDataItem item = bd.getBUSData(i);
            BiRadsImageModel imgModel = bd.getBiRadsImage(i);
            modelObj.addProperty("diagdone", imgModel.isDiagnosisDone());
            modelObj.addProperty("ocrSize", item.getSizeOCRStr());
            modelObj.addProperty("ocrPosition", item.getPositionOCRStr());
            modelObj.addProperty("size", item.getSizeStr());
            modelObj.addProperty("position", item.getPositionStr());

            AmText amText = new AmText();
            // If reading the AmText throws, amText becomes null and an empty text is stored.
            // Otherwise getAmDiagText is called a second time to read the text.
            try {
                amText = imgModel.getAmDiagText();
            } catch (Exception ex) {
                log.trace("amtext 조회 실패: {}", ex.getMessage());
                amText = null;
            }
            if (amText != null) {
                modelObj.addProperty("amDiagText", imgModel.getAmDiagText().getText());
            } else {
                modelObj.addProperty("amDiagText", "");
            }

            diagdone_jay.add(modelObj);
        }
        object.add("diag_list", diagdone_jay);

        // Each additional entry becomes a name and text pair.
        reportDataSet.getReportAdditional().forEach((strName, strAdditional)->{
            JsonObject additionallObj = new JsonObject();
            additionallObj.addProperty("reportitemname", strName);
            additionallObj.addProperty("additionaltext", strAdditional);
            additionaltext_jay.add(additionallObj);
        });
        object.add("report_additional", additionaltext_jay);

        // The data is wrapped under report_data, the same key that saveReport_v1 reads back.
        JsonObject joReport = new JsonObject();
        joReport.add("report_data", object);

        ReportArchiver reportJson = new ReportArchiver(user.getSessionId());
        String strStudyInstUid = smo.getStudyInstanceUID();
        // On success the message is whatever sj holds, which is empty on this path.
        JsonObject result = reportJson.uploadReport(strStudyInstUid, joReport, "", "");
        if (result == null) {
            reportDataSet.setCertSignature("");
            reportDataSet.setCertPem("");
            sj.add("Login server response null");
            sj.add(reportJson.getLastError());
            return new Pair<>(false, sj.toString());
        } else {
            return new Pair<>(true, sj.toString());
        }
    }

    /**
     * ReportArchiver로 report를 전송하면서,
     * 인증서(전자 서명) 정보도 함께 서버에 저장하는 메서드
     *
     * @param reportDataSet
     * @param strReportWriter
     * @param jsoReport
     * @param _strStdInstUid
     * @param _strCreated
     * @return 성공 여부
     */
    public Pair<Boolean, String> updateReportCertificate(ReportDataSet reportDataSet, String strReportWriter,
            JsonObject jsoReport, String _strStdInstUid, String _strCreated) {
        BUSData bd = BUSData.getInstance();
        StudyModel smo = bd.getStudy();
        UserModel user = Global.getInstance().getLoginUsr();
        // Without a login user there is no archiver session, so the method fails at once.
        if (user == null) {
            log.trace("updateReportCertificate user is null. cannot save");
            return new Pair<>(false, "updateReportCertificate : user is null. cannot save");
        }
        long tPerf0 = System.currentTimeMillis();
        java.util.StringJoiner perf = new java.util.StringJoiner(" ");

        ReportArchiver reportJson = new ReportArchiver(user.getSessionId());
        String strStudyInstUid = smo.getStudyInstanceUID();
        StringJoiner sj = new StringJoiner(", ");

        String signedData = null;
        // The certificate fields are cleared first, so after the call they hold only what this
        // call produced.
        reportDataSet.setCertSignature("");
        reportDataSet.setCertPem("");
        // A null report, or one without report_data, skips signing and ends in the noSign false
        // return.
        if (jsoReport != null && jsoReport.has("report_data")) {
            JsonObject jsaReport = jsoReport.get("report_data").getAsJsonObject();
            Gson gson = JsonUtil.createGson();
            // signedData is the exact string sent to the plugin, and it is uploaded along with the
            // signature.
            String jsonReport = gson.toJson(jsaReport);
            signedData = jsonReport;

            PluginStubClt stub = PluginStubClt.getInstance();
            // When the stub is not connected, no signing takes place and the method returns false.
            if (stub.isConnected()) {
                IRmiStubPduPlugin ipdu = stub.getPduObj();
                long tSign = System.currentTimeMillis();
                try {
                    // 서명 시도 최대 횟수 (plugin_GenerateDigitalSignature 호출 최대 3회)
                    final int MAX_SIGNATURE_RETRIES = 3;
                    int retryCount = 0;

                    // With retry=true the counter goes 0 to 1 to 2, and at 2 the loop stops, so
                    // the plugin is called at most 3 times.
                    while (retryCount < MAX_SIGNATURE_RETRIES) {
                        // plugin에서는 (strStdInst, jsonReport) 형태만 받도록 사전 정의됨.
                        Map<String, Object> result = ipdu.plugin_GenerateDigitalSignature(_strStdInstUid, jsonReport);

                        // 1. 에러코드 및 메시지 확인
                        if (result.containsKey("errorcode") && result.containsKey("errormsg") && result.containsKey("showerror")) {
                            // The error keys only produce a message, shown in a blocking box or
                            // added to sj; the branches below decide whether to stop. The casts
                            // expect int, String and boolean values.
                            int errorCode = (int) result.get("errorcode");
                            String errorMsg = (String) result.get("errormsg");
                            if (result.containsKey("showerror") && (boolean) result.get("showerror")) {
                                MyFxAlert.showMsgBoxUntilChecked(String.format("Digital signature failed.\n %s ( error code : %d )", errorMsg, errorCode));
                            } else {
                                sj.add(String.format("Digital signature failed.\n %s ( error code : %d )", errorMsg, errorCode));
                            }
                        }

                        // 2. 결과에 따라 처리 (플러그인 구현에 따라 가변적이므로 유연하게 처리)
                        if (result.isEmpty()) {
                            // 결과 없음 => 서명 업데이트 없이 진행
                            reportDataSet.setCertSignature("");
                            reportDataSet.setCertPem("");
                            break;
                        } else if (result.containsKey("retry") && (boolean) result.get("retry")) {
                            // 서명 실패, 재시도 가능
                            reportDataSet.setCertSignature("");
                            reportDataSet.setCertPem("");
                            // Retrying happens only while another attempt remains.
                            if (retryCount < MAX_SIGNATURE_RETRIES - 1) {
                                // 재시도 가능 횟수 남음
                                retryCount++;
                                continue;
                            } else {
                                // 최대 재시도 횟수에 도달
                                log.warn("Digital signature retry limit ({}) exceeded.", MAX_SIGNATURE_RETRIES);
                                break;
                            }
                        } else if (result.containsKey("retry") && !((boolean) result.get("retry"))) {
                            // 서명 실패, 재시도하지 않음
                            reportDataSet.setCertSignature("");
                            reportDataSet.setCertPem("");
                            break;
                        } else {
                            // 정상적으로 서명 결과를 받은 경우
                            String certSignature = (String) result.get("signature");
                            String certPem = (String) result.get("certPem");

                            reportDataSet.setCertSignature(certSignature);
                            reportDataSet.setCertPem(certPem);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the loop, from RMI or a cast, clears both certificate
                    // fields and adds its message to sj.
                    log.trace("saveReport certificate digital signature failed.", e);
                    sj.add(String.format("Digital signature failed. %s", e.getMessage()));
                    reportDataSet.setCertSignature("");
                    reportDataSet.setCertPem("");
                }
                perf.add("sign=" + (System.currentTimeMillis()-tSign) + "ms");
            }
        }

        // signing이 성공한 경우 report 재업로드
        if ((reportDataSet.getCertSignature() != null && !reportDataSet.getCertSignature().isBlank()) ||
           (reportDataSet.getCertPem() != null && !reportDataSet.getCertPem().isBlank())) {
            // 기존 보고서 삭제
            long tCertDel = System.currentTimeMillis();
            // A non-blank signature or certificate triggers replacement. The unsigned copy, found
            // by _strCreated, is deleted first; a failed delete is only recorded, so both copies
            // may remain.
            Pair<Boolean, String> resultDelete = reportJson.deleteReports_v1(strStudyInstUid, _strCreated);
            perf.add("del=" + (System.currentTimeMillis()-tCertDel) + "ms");
            if (resultDelete == null || !Boolean.TRUE.equals(resultDelete.getFirst())) {
                sj.add("Failed to delete saved reports within the last hour");
                sj.add(reportJson.getLastError());
            }

            long tCertReup = System.currentTimeMillis();
            // The stored JSON is uploaded again with the signature, the certificate and the signed
            // string.
            JsonObject result = reportJson.uploadReport(strStudyInstUid, jsoReport, reportDataSet.getCertSignature(), reportDataSet.getCertPem(), signedData);
            perf.add("reup=" + (System.currentTimeMillis()-tCertReup) + "ms");
            // At this point the unsigned copy may already be deleted; saveReport_v1 checks for
            // that and uploads it again.
            if (result == null) {
                reportDataSet.setCertSignature("");
                reportDataSet.setCertPem("");
                sj.add("Login server response null");
                sj.add(reportJson.getLastError());
                log.info("[Report][Perf] updateReportCertificate fail(reup null) total={}ms | {}", System.currentTimeMillis()-tPerf0, perf);
                return new Pair<>(false, sj.toString());
            }
            log.info("[Report] 리포트 업로드 성공(전자서명 포함), signedData 포함: {}", signedData != null);

            // 스터디 목록 갱신
            try {
                PluginStubClt stub = PluginStubClt.getInstance();
                if (stub.isConnected()) {
                    IRmiStubPduPlugin ipdu = stub.getPduObj();
                    // Unlike the refresh in saveReport_v1, a null plugin object is checked before
                    // the call.
                    if (ipdu != null)
                        ipdu.plugin_refreshStudyList(smo.getStudyInstanceUID());
                }
            } catch (RemoteException e) {
                log.trace("onDeleteReport - refresh report icon failed.", e);
            }
            // 리포트 저장 이벤트 발생
            Global.getInstance().notifyReportSaved(mdcpk.cmn.Enums.ReportSaveType.BUS);

            log.info("[Report][Perf] updateReportCertificate success total={}ms | {}", System.currentTimeMillis()-tPerf0, perf);
            // Success may still carry warnings in the message, such as a failed delete.
            return new Pair<>(true, sj.toString());
        }

        log.info("[Report][Perf] updateReportCertificate noSign total={}ms | {}", System.currentTimeMillis()-tPerf0, perf);
        // false means no signature was obtained, and saveReport_v1 then checks whether its
        // unsigned copy is still stored.
        return new Pair<>(false, sj.toString());
    }

    /**
     * login server에서 report 삭제 (v1 API 사용)
     *
     * @param reportDataSet ReportDataSet
     * @param strStudyInstUid Study Instance UID
     * @param strCreated 삭제할 리포트의 생성일시
     * @param sessionID 세션 ID
     * @return 성공 여부
     */
    public Pair<Boolean, String> DeleteReport(ReportDataSet reportDataSet, String strStudyInstUid, String strCreated, String sessionID) {
        // A blank study UID, or a null created string or session id, is rejected; an empty created
        // string passes.
        if (strStudyInstUid == null || strStudyInstUid.isBlank() ||
                strCreated == null || sessionID == null) {
            return new Pair<>(false,"parameter is null");
        }
        ReportArchiver reportJson = new ReportArchiver(sessionID);
        //Delete Report Log
        Pair<Boolean, String> result = reportJson.deleteReports_v1(strStudyInstUid, strCreated);
        // Only a successful delete is logged, and the log call is synchronous here.
        if (result != null && result.getFirst()) {
            EssentialLOG.log(Global.getInstance().getLoginUsr(),
                    EssentialLOG.LOG_OP.deleteReport,
                    BUSData.getInstance().getStudy() != null ? BUSData.getInstance().getStudy().toString() : "", "");
        }
        return result;
    }

    /**
     * login server에서 report 삭제 (기존 API 사용)
     *
     * @param reportDataSet  ReportDataSet
     * @param strStudyInstUid Study Instance UID
     * @param strCreated     삭제할 리포트의 생성일시
     * @param sessionID      세션 ID
     * @return 성공 여부
     */
    public Pair<Boolean, String> DeleteLegacyReport(ReportDataSet reportDataSet, String strStudyInstUid, String strCreated, String sessionID) {
        // strCreated is not checked here and is passed to deleteLegacyReport as given.
        if (strStudyInstUid == null || strStudyInstUid.isBlank() ||
                sessionID == null) {
            return new Pair<>(false,"parameter is null");
        }
        ReportArchiver reportJson = new ReportArchiver(sessionID);
        //Delete Report Log
        Pair<Boolean, String> result = reportJson.deleteLegacyReport(strStudyInstUid, strCreated);
        // As in DeleteReport, only a successful delete is logged, with the current study or an
        // empty string.
        if (result != null && result.getFirst()) {
            EssentialLOG.log(Global.getInstance().getLoginUsr(),
                    EssentialLOG.LOG_OP.deleteReport,
                    BUSData.getInstance().getStudy() != null ? BUSData.getInstance().getStudy().toString() : "", "");
        }
        return result;
    }


}
