/*
 * Holds the state of the one breast ultrasound report being edited as a process-wide singleton,
 * and moves that state between memory, JSON and the report server. Loading goes through
 * LoadReport, which picks the flat legacy parser or the nested v1 parser by the runtime type of
 * the stored report. Either parser replaces the report fields, the three mass lists and the
 * additional texts together at its end. Saving tries saveReport_v1 first: it uploads the report,
 * downloads the stored copy, asks the connected host over RMI for a digital signature and uploads
 * again with it, falling back to the flat legacy upload if that fails. The static reportcollector
 * helpers build a printable ReportMaker or a StudyModel straight from a report string, using only
 * local variables. Every save path stops early with a false result when Global has no login user.
 */
package mview.plugin.dat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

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
import mdcpk.rpt.LoadedReport;
import mdcpk.rpt.ReportStyle;
import mdcpk.rpt.ReportTemplate;
import mdcpk.rpt.ReportTemplateManager;
import mdcpk.util.core.JsonUtil;
import mdcpk.util.core.NumberUtil;

import mview.plugin.ctr.BreastUsController;
import mview.plugin.mod.AmText;
import mview.plugin.mod.MassModel;
import mview.plugin.service.ReportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDataSet {
    protected static Logger log = LoggerFactory.getLogger(ReportDataSet.class);

    /**
     * Maps item name to additional text. The field is final, so the map returned by
     * getReportAdditional stays the same object for the singleton's lifetime, and
     * setReportAdditional refills it in place instead of replacing it.
     */
    private final HashMap<String, String> reportAdditional = new HashMap<>();
    /**
     * Starts as an empty model so getReportData has something to return before the first load.
     * setReportData copies the backstage and controller held by this model onto each model that
     * replaces it.
     */
    protected ReportData reportData = new ReportData();
    /**
     * Masses of the current report, written out as mass_list. setSpecialData swaps in a new list
     * object, so anything bound to the old list keeps watching the old one.
     */
    private ObservableList<MassModel> special_data = FXCollections.observableArrayList();
    /**
     * Written and read as default_list; the legacy save writes it through the list branch of
     * saveTable.
     */
    private List<MassModel> default_data = FXCollections.observableArrayList();
    /**
     * Written and read as group_element_list; a load replaces it with a fresh list rather than
     * clearing it.
     */
    private List<MassModel> group_elements = FXCollections.observableArrayList();
    /**
     * The cert pair is set from the caller on load and from the host on signing. It is reset to
     * empty on every failed signing or upload step, and updateReportCertificate treats a non-blank
     * value in either field as a signature being present.
     */
    private String certSignature = "";
    private String certPem = "";
    private String _id = "";
    /**
     * Stays null until a load sets it from the report's thresholds key, which gives an empty
     * string when the key is absent.
     */
    private String thresholds = null;
    /**
     * A style set from outside takes precedence over profileStyle, which only caches the
     * institution profile read by getReportStyle.
     */
    private ReportStyle reportStyle = null;
    private ReportStyle profileStyle = null;
    /**
     * Next segment id to hand out. offset_new_segment_id never lowers it, and make_new_segment_id
     * raises it by one on each call.
     */
    private int _last_segment_id = 0;

    //---------------------------
    // Singleton Instance
    //---------------------------
    private ReportDataSet() {}

    /**
     * Holder idiom: the instance is created when InnerInstance is first initialized, which happens
     * on the first getInstance call. JVM class initialization runs that creation exactly once,
     * even when several threads call getInstance at the same time.
     */
    public class InnerInstance {
        private static final ReportDataSet instance = new ReportDataSet();
    }

    public static ReportDataSet getInstance() {
        return InnerInstance.instance;
    }
    //---------------------------

    //---------------------------
    // Report 출력
    //---------------------------
    public static JsonArray saveTable(JsonArray jay, ObservableList<MassModel> table, List<MassModel> list) {
        // Appends one saveJson object per mass to jay. table wins when both collections are given,
        // list is read only when table is null, and with both null jay comes back unchanged. The
        // same array is returned so callers can assign it and add it to a parent in one step.
        if (table != null) {
            for (MassModel model : table) {
                JsonObject modelObj = new JsonObject();
                model.saveJson(modelObj);
                jay.add(modelObj);
            }
        } else if (list != null) {
            for (MassModel model : list) {
                JsonObject modelObj = new JsonObject();
                model.saveJson(modelObj);
                jay.add(modelObj);
            }
        }
        return jay;
    }

    /**
     * Reads the patient fields of a flat legacy report into a new StudyModel and pairs it with the
     * stored signature text. It returns null when the text does not parse, and also when it parses
     * to something other than an object, because the failed cast is caught by the same handler.
     */
    public static Pair<StudyModel, String> reportcollector_getStudyModelFromReport(String strJsonReport, String _strStdInstUid) {
        JsonObject jsonobject;
        try {
            jsonobject = (JsonObject) JsonParser.parseString(strJsonReport);
        } catch (Exception e) {
            log.trace("data string  is not JSON format : {}", e.getMessage(), e);
            return null;
        }

        List<MassModel> special_data = new ArrayList<>();

        String patientId, patientName, modality, bodyPart, studyDate, reportDate;
        String physician, signature;

        // Each missing or non-primitive key becomes an empty string through loadException, so the
        // setters below never receive null from this path.
        patientId = loadException(jsonobject, "patientId");
        patientName = loadException(jsonobject, "patientName");
        modality = loadException(jsonobject, "modality");
        bodyPart = loadException(jsonobject, "bodyPart");
        studyDate = loadException(jsonobject, "studyDate");
        reportDate = loadException(jsonobject, "reportDate");
        physician = loadException(jsonobject, "physician");
        // An empty or missing physician falls back to the sonographer key.
        if (physician.isBlank())
            physician = loadException(jsonobject, "sonographer");
        signature = loadException(jsonobject, "signature");

        StudyModel smo = new StudyModel();
        smo.setPatientId(patientId);
        smo.setPatientName(patientName);
        smo.setModality(modality);
        smo.setBodypart(bodyPart);

        // A value "A B" sets date A and time B. A value with no space, including an empty one,
        // sets only the date, and any tokens after the second are dropped.
        String[] studydates = studyDate.split(" ");
        if (studydates.length >= 2) {
            smo.setStudyDate(studydates[0]);
            smo.setStudyTime(studydates[1]);
        } else {
            smo.setStudyDate(studyDate);
        }
        smo.setRefPhysicianName(physician);
        // The UID comes from the caller, not from the report text.
        smo.setStudyInstanceUID(_strStdInstUid);

        return new Pair<>(smo, signature);
    }//reportcollector_getStudyModelFromReport

    /**
     * Parses a flat legacy report and renders it into a new ReportMaker that draws bounds but no
     * images. It returns null on unparsable input, on any failure while building, and, with
     * bWrongCategoryOnly, when no mass has a category value above 4.
     */
    public static ReportMaker reportcollector_loadReport(String strJsonReport,
                                                         StudyModel smo, String strSignature,
                                                         boolean bWrongCategoryOnly) {
        JsonObject jsonobject;
        try {
            jsonobject = (JsonObject) JsonParser.parseString(strJsonReport);
        } catch (Exception e) {
            log.trace("data string  is not JSON format : {}", e.getMessage(), e);
            return null;
        }

        List<MassModel> special_data = new ArrayList<>();

        String patientId, patientName, modality, bodyPart, studyDate, reportDate;
        String physician, rightBreast, leftBreast, rightAxilla, leftAxilla, comment, signature;
        int breastRadius;
        boolean diagnosisChkBtnValue = true;
        boolean showGradcamLegacy = true;
        boolean showSegmentation = true;

        patientId = loadException(jsonobject, "patientId");
        patientName = loadException(jsonobject, "patientName");
        modality = loadException(jsonobject, "modality");
        bodyPart = loadException(jsonobject, "bodyPart");
        studyDate = loadException(jsonobject, "studyDate");
        reportDate = loadException(jsonobject, "reportDate");
        // Plain string comparison against a fixed cutoff. It only orders correctly for zero-padded
        // year-month-day text, and an empty reportDate compares lower than any date, so a report
        // without a date is read with the legacy category layout.
        boolean bCategoryLegacy = reportDate.compareTo("2022-09-16") < 0;   // 2022-09-16 이전 리포트는 category의 값 범위 지정이 다름
        Enums.ProposeOfStudy purposeOfStudy = Enums.ProposeOfStudy.SCREENING;

        try {
            // JsonElement.toString keeps the quotes around a string, so stripping them accepts
            // both 2 and "2". A missing key makes get return null, and the resulting exception
            // leaves SCREENING in place.
            purposeOfStudy = Enums.ProposeOfStudy.getType(Integer.parseInt(jsonobject.get("purposeOfStudy").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("propose of study : " + ex.getMessage());
            ex.printStackTrace();
        }

        Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;

        try {
            // Unlike purposeOfStudy, the key is checked first, so a missing composition keeps the
            // default without raising an exception.
            if (jsonobject.has("breastComposition"))
                breastComposition = Enums.BreastComposition.getType(Integer.parseInt(jsonobject.get("breastComposition").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("read breast composition failed", ex);
        }

        Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;

        try {
            // Same pattern as breastComposition: a missing key keeps NONE, while a non-numeric
            // value is logged and also keeps NONE.
            if (jsonobject.has("ductDilatration"))
                ductDilatration = Enums.DuctDilatration.getType(Integer.parseInt(jsonobject.get("ductDilatration").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("read duct dilatration failed", ex);
        }

        physician = loadException(jsonobject, "physician");
        if (physician.isBlank())
            physician = loadException(jsonobject, "sonographer");

        rightBreast = loadException(jsonobject, "rightBreast");
        leftBreast = loadException(jsonobject, "leftBreast");
        rightAxilla = loadException(jsonobject, "rightAxilla");
        leftAxilla = loadException(jsonobject, "leftAxilla");
        comment = loadException(jsonobject, "comment");
        // The signature comes from the caller, not from the report's own signature key.
        signature = strSignature;
        breastRadius = NumberUtil.safeCastInt(loadException(jsonobject, "breastRadius"));

        // All three flags default to true. showGradCam and showSegmentation each fall back to
        // segmentDetailsChkBtnValue, so a report that has only that key sets both to the same
        // value. A value that cannot be read as a boolean throws and leaves the remaining flags at
        // their defaults.
        try {
            if (jsonobject.has("diagnosisChkBtnValue"))
                diagnosisChkBtnValue = jsonobject.get("diagnosisChkBtnValue").getAsBoolean();
            if (jsonobject.has("showGradCam"))
                showGradcamLegacy = jsonobject.get("showGradCam").getAsBoolean();
            else if (jsonobject.has("segmentDetailsChkBtnValue"))
                showGradcamLegacy = jsonobject.get("segmentDetailsChkBtnValue").getAsBoolean();

            if (jsonobject.has("showSegmentation"))
                showSegmentation = jsonobject.get("showSegmentation").getAsBoolean();
            else if (jsonobject.has("segmentDetailsChkBtnValue"))
                showSegmentation = jsonobject.get("segmentDetailsChkBtnValue").getAsBoolean();

        } catch (Exception ex) {
            log.trace("check : " + ex.getMessage());
            ex.printStackTrace();
        }

        try {
            // The writer argument is an empty string here; the study model used for rendering
            // comes from the caller.
            ReportData reportdata = new ReportData(
                    reportDate, purposeOfStudy, breastComposition, ductDilatration, rightBreast, leftBreast,
                    rightAxilla, leftAxilla, comment, signature, breastRadius, diagnosisChkBtnValue,
                    showGradcamLegacy, showSegmentation, "");

            ObservableList<MassModel> specialdata = FXCollections.observableArrayList();

            // A missing mass_list gives null, loadTableModel then throws, and the outer catch
            // returns null.
            JsonArray massList = (JsonArray) jsonobject.get("mass_list");
            loadTableModel(massList, specialdata, bCategoryLegacy);

            // Finds the highest category over all masses. For example, values 3, 5 and 0 give 5,
            // so the report is kept and the 0 is logged as illegal, while values 2 and 4 give 4
            // and the method returns null.
            if (bWrongCategoryOnly) {
                boolean bIllegalCategory = false;
                Enums.Category checkCategory = Enums.Category.C0;

                for (MassModel data : specialdata) {
                    if (data.getModifiableCategory().getValue() > checkCategory.getValue())
                        checkCategory = data.getModifiableCategory();

                    if (data.getModifiableCategory().getValue() == 0)
                        bIllegalCategory = true;
                }

                // Only logs: a zero category does not by itself cause the report to be skipped.
                if (bIllegalCategory)
                    log.info("Wrong modifiableCategory : ID,{},Name,{},StudyDate,{},ReportDate,{}", patientId, patientName, studyDate, reportDate);

                if (checkCategory.getValue() <= 4) {
                    log.trace("WrongCategory check - failed. Most high category is ={} skip...", checkCategory);
                    return null;
                } else {
                    log.trace("WrongCategory check - Most high category is ={}", checkCategory);
                }
            }

            HashMap<String, String> reportAdditional = new HashMap<>();
            try {
                // A missing key gives null and the loop is skipped. An entry that lacks either
                // field throws, which keeps the entries read before it and still builds the
                // report.
                JsonArray additionaltext_jay = (JsonArray) jsonobject.get("report_additional");
                if (additionaltext_jay != null) {
                    for (int i = 0; i < additionaltext_jay.size(); i++) {
                        JsonObject object = (JsonObject) additionaltext_jay.get(i);
                        String itemname = object.get("reportitemname").getAsString();
                        String additionaltext = object.get("additionaltext").getAsString();
                        reportAdditional.put(itemname, additionaltext);
                    }
                }
            } catch (Exception ex) {
                log.trace("reportAdditional read failed: ", ex);
            }

            //
            // Make report
            //
            ReportMaker rmaker = new ReportMaker();
            // Bounds are drawn and images are not. Empty strings are shown only for screening
            // reports.
            rmaker.showBound.set(true);
            rmaker.showImage.set(false);
            rmaker.showEmptystring.set(purposeOfStudy == Enums.ProposeOfStudy.SCREENING);
            // Make receives the locally parsed report data and masses together with the study
            // passed in by the caller.
            rmaker.Make(reportdata, specialdata, smo);
            rmaker.setAdditionalText(reportAdditional);

            return rmaker;

        } catch (Exception ex) {
            log.trace("load report : {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * 주어진 Json 형식의 리스트 데이터를 테블 모델로 변경하는 함수
     * @param massList  mass data in Json
     * @param dataList  mass model array
     * @param bLegacy   Load data of legacy type reports, old data layout.
     */
    public static void loadTableModel(JsonArray massList, List<MassModel> dataList, boolean bLegacy) {
        // Appends in array order without clearing dataList, so callers pass a fresh list. A null
        // massList throws on size and a non-object entry throws ClassCastException, and either way
        // the masses already added stay in dataList.
        for (int i = 0; i < massList.size(); i++) {

            JsonObject object = (JsonObject) massList.get(i);

            // Each entry gets its own MassModel, so masses loaded from one report share no state.
            MassModel tm = new MassModel();

            if (bLegacy)
                tm.loadJson_legacy(object);
            else
                tm.loadJson(object);

            dataList.add(tm);
        }
    }

    /**
     * key에 매핑되는 값을 받아오는 함수,
     * JsonObject에 key가 없거나, Null이거나, 값이 primitive가 아닌 경우 공백("")을 반환
     * @param jsonobject    Json data
     * @param loadVar       key
     * @return              json of key
     */
    protected static String loadException(JsonObject jsonobject, String loadVar) {
        String result = "";
        try {
            // This guard lets callers pass optional sections that may be null, as LoadReport_v1
            // does with the patient and comment objects.
            if (jsonobject == null)
                return result;

            if (!jsonobject.has(loadVar))
                return result;

            // Numbers and booleans come back as text, so 12 gives "12" and true gives "true".
            if (jsonobject.get(loadVar).isJsonPrimitive())
                result = jsonobject.get(loadVar).getAsString();

            return result;
        } catch (Exception ex) {
            log.trace("error: {} : {}", loadVar, ex.getMessage(), ex);
            return result;
        }
    }

    //---------------------------
    // getters & setters
    //---------------------------
    public ReportData getReportData() {
        return this.reportData;
    }

    /**
     * The current model's controller and backstage take precedence: when the current model holds
     * one, it is set onto the incoming model and replaces whatever that model carried. So the
     * setBreastUSCtr(con) done by the loaders only takes effect when no controller was held
     * before.
     */
    public void setReportData(ReportData model) {
        if (reportData != null && reportData.getBackStage() != null)
            model.setBackStage(reportData.getBackStage());
        if (reportData != null && reportData.getBreastUSCtr() != null)
            model.setBreastUSCtr(reportData.getBreastUSCtr());
        this.reportData = model;
    }

    public ObservableList<MassModel> getSpecialData() {
        return special_data;
    }

    /**
     * Replaces the list object itself; views bound to the previous list are not moved over.
     */
    public void setSpecialData(ObservableList<MassModel> data) {
        special_data = data;
    }

    public List<MassModel> getDefaultData() {
        return default_data;
    }

    /**
     * Same swapping as setSpecialData; the caller's list becomes the stored list.
     */
    public void setDefaultData(List<MassModel> default_data) {
        this.default_data = default_data;
    }

    public List<MassModel> getGroupElements() {
        return group_elements;
    }

    /**
     * The caller's list is stored as is and later written as group_element_list.
     */
    public void setGroupElements(List<MassModel> table) {
        group_elements = table;
    }

    public HashMap<String, String> getReportAdditional() {
        return reportAdditional;
    }

    public void setReportAdditional(HashMap<String, String> data) {
        // Copies the entries into the existing map, so holders of the map see the new entries.
        // Passing the map from getReportAdditional empties it, because clear runs before the copy.
        reportAdditional.clear();
        reportAdditional.putAll(data);
    }

    /**
     * The style the report is laid out with: the one set from the server, else the local profile
     * of the user's institution, read once until invalidateProfileCache. Never null.
     */
    public ReportStyle getReportStyle() {
        // A style set from outside wins without discarding the cached profile, so setting it back
        // to null returns to the cached profile.
        if (reportStyle != null)
            return reportStyle;
        if (profileStyle == null) {
            ReportTemplate template = null;
            try {
                // The institution name and the kind "BUS" select the deployed template. A read
                // failure is logged and handled as if no template were found.
                ReportTemplateManager.DeployedTemplate d =
                        ReportTemplateManager.loadDeployedForEdit(Global.getInstance().getInstitutionName(), "BUS");
                if (d != null)
                    template = d.template;
            } catch (Exception e) {
                log.warn("local report profile not readable : {}", e.getMessage());
            }
            // With no template, a default ReportTemplate is converted, so the result is never
            // null. Because profileStyle is set even after a failed read, the read is not tried
            // again until invalidateProfileCache.
            profileStyle = (template != null ? template : new ReportTemplate()).toReportStyle();
        }
        return profileStyle;
    }

    public void setReportStyle(ReportStyle style) {
        this.reportStyle = style;
    }

    /** Forgets the local profile style, so the next getReportStyle reads the profile file again. */
    public void invalidateProfileCache() {
        profileStyle = null;
    }

    public String getThresholds() {
        return thresholds;
    }

    public void setThresholds(String thresholds) {
        this.thresholds = thresholds;
    }

    public String getCertSignature() {
        return certSignature;
    }

    public void setCertSignature(String certSignature) {this.certSignature = certSignature;}

    public String getCertPem(){
        return certPem;
    }

    public void setCertPem(String certPem) {this.certPem = certPem;}

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * 주어진 값 이상이 되도록 다음 세그먼트 아이디를 증가
     * @param value       value
     */
    public void offset_new_segment_id(int value) {
        // Example: with the counter at 3, value 5 moves it to 6 and value 2 leaves it at 3.
        // Calling this with the largest existing id makes make_new_segment_id return ids above all
        // of them.
        if (_last_segment_id <= value) {
            _last_segment_id = value + 1;
        }
    }

    /**
     * 새 세그먼트 아이디를 반환하는 함수,
     * 현재 _last_segment_id 값을 반환하고 1 증가시킨다
     * @return          segmentation ID
     */
    public int make_new_segment_id() {
        // Post-increment: with the counter at 6 this returns 6 and leaves 7.
        int segID = _last_segment_id++;
        return segID;
    }

    /**
     * 표준 정보 지우는 함수
     */
    public void clearStandard() {
        // Detaches the segmentation of each mass that has one; the masses themselves stay in
        // special_data.
        for (MassModel tm : special_data) {
            if (tm.getSegmentation() != null)
                tm.getSegmentation().detachAll();
        }
    }

    /**
     * 유저 정보를 업데이트하는 함수
     * @return      true : 유저 정보 불러옴, false : 유저 정보 없음
     */
    public Boolean updateUserInfo() {
        // 1. check mode: Standalone
        if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.STANDALONE)) {
            // In standalone mode no host is asked, and the result is whether a login user is
            // already set.
            return ((Global.getInstance().getLoginUsr() != null));
        } else {
            // 2. check connected RMI
            PluginStubClt stub = PluginStubClt.getInstance();
            // When the host is not connected, the method falls through to false without changing
            // the login user.
            if (stub.isConnected()) {
                try {
                    IRmiStubPduPlugin ipdu = stub.getPduObj();
                    // The map is read key by key, and a missing key gives null. A null map also
                    // falls through to false.
                    Map<String, String> mapUserInfo = ipdu.plugin_getUserInfo();
                    if (mapUserInfo != null) {
                        String strSessionId = mapUserInfo.get("sessionId");
                        String strId = mapUserInfo.get("id");
                        String strPw = mapUserInfo.get("pw");
                        String strRole = mapUserInfo.get("role");
                        String strName = mapUserInfo.get("name");
                        String strGroup = mapUserInfo.get("group");
                        String strArchiveDNs = mapUserInfo.get("dns");
                        // A missing or non-numeric expiration goes through safeCastInt instead of
                        // Integer.parseInt.
                        int pw_expiration = NumberUtil.safeCastInt(mapUserInfo.get("expiration"));
                        // The login user is set before the check below, so a false result still
                        // leaves the fetched values in Global.
                        Global.getInstance().setLoginUsr(strSessionId, strId, strPw, strRole, strName,
                                strGroup, UserModel.str2dns(strArchiveDNs), pw_expiration);
                        // True only when both the session id and the user id are non-blank. A
                        // missing sessionId or id throws at isBlank, is caught and gives false.
                        return (!strSessionId.isBlank() && !strId.isBlank());
                    }
                } catch (Exception e) {
                    log.trace("updateUserInfo - plugin connect to mView failed", e);
                }
            }
        }
        return false;
    }


    /**
     * 리포트 저장하는 함수
     * 저장에 성공하였다면, 저장 로그를 남긴다.
     * @return          update Json style report
     */
    public Pair<Boolean, String> saveReport() {
        // Falls back to the legacy upload whenever v1 returns false, even after v1 has already
        // uploaded. The legacy result then replaces the v1 one, so the v1 failure text is not
        // returned.
        Pair<Boolean, String> result = saveReport_v1();
        if (result == null || !result.getK())
            result = saveReport_legacy();

        // The save is written to the essential log only on success, with empty study text when no
        // study is loaded.
        if (result.getK())
            EssentialLOG.log(Global.getInstance().getLoginUsr(), EssentialLOG.LOG_OP.saveReport, BUSData.getInstance().getStudy() != null ? BUSData.getInstance().getStudy().toString() : "", "");

        return result;
    }

    /**
     * 유저 섹션 항목 && 현재 리포트의 Json Style Data + Optional 리포트 작성하여 반환하는 함수
     * @return  Loaded Report
     */
    public LoadedReport toLoadedReport() {
        // Wraps the current report as a v1 record that the server has not stored: the certificate
        // fields are empty, the status is fixed, and the created time is the current time to the
        // second.
        JsonObject jsoReport = toJson();
        if (jsoReport == null)
            return null;

        // toJson has already checked the user, but the writer id needs the user object again here.
        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.trace("toLoadedReport: user is null");
            return null;
        }

        // 현재 시간으로 기록된 리포트 만들기 위해 시간 & 날짜 정보 취득
        // { "ReportData":<ReportData>, "writer":"<writer>", "status":"<status>", "created":"<yyyy-MM-dd HH:mm:ss"> }
        String strCreated = java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        HashMap<String, String> mapUserReport = new HashMap<>();
        mapUserReport.put("version", "v1");
        mapUserReport.put("writer", user.getId());
        mapUserReport.put("ReportData", jsoReport.toString());
        mapUserReport.put("status", "temporary and unsaved");
        mapUserReport.put("created", strCreated);
        // Both certificate fields are empty, since nothing has been signed for this unsaved copy.
        mapUserReport.put("certSignature", "");
        mapUserReport.put("certPem", "");

        return new LoadedReport(mapUserReport);
    }

    /**
     * 현재 리포트를 Json Style로 생성하여 반환
     * @return  Json report
     */
    protected JsonObject toJson() {
        // The user is checked before generation; the study may be null and is passed on as is.
        BUSData bd = BUSData.getInstance();
        StudyModel smo = bd.getStudy();
        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.trace("toJson user is null. cannot save");
            return null;
        }

        // 서버로 보내기위한 리포트 작성
        ReportService reportGen = new ReportService();
        // ReportService reads this dataset's fields, so the JSON reflects whatever was last loaded
        // or edited.
        return reportGen.generateReportJson(this, user, smo);
    }

    /**
     * 리포트 Version 최신본 저장
     * @return true : 저장 성공, false : 저장 실패
     */
    protected Pair<Boolean, String> saveReport_v1() {
        // The steps are: an optional overwrite of a report stored within the last hour, an
        // unsigned upload, a download of the stored copy, signing and re-upload, a worklist
        // refresh on the host, and finally return of the stored report_data as JSON text. The
        // certificate fields are reset to empty on every failing return.
        BUSData bd = BUSData.getInstance();
        StudyModel smo = bd.getStudy();
        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.trace("saveReport user is null. cannot save");
            return new Pair<>(false, "saveReport(v1) user is null. cannot save");
        }

        // Collects each failure text, so a false result can name several steps.
        StringJoiner sj = new StringJoiner(", ");
        JsonObject object = toJson();
        Gson gson = JsonUtil.createGson();

        // 1. 서버에 해당 스터디인스턴스UUID 의 리포트 업로드를 요청
        ReportArchiver reportJson = new ReportArchiver(user.getSessionId());
        String strStudyInstUid = smo.getStudyInstanceUID();
        log.trace("getStrStdInstUid(): " + strStudyInstUid);

        // 1시간 이내 작성된 리포트 확인
        // 2. 기존 리포트가 있고 덮어쓰기를 선택하면 삭제
        LoadedReport resultLast = reportJson.downloadLastReport_v1(strStudyInstUid);
        // The last created time is parsed with a minute-precision pattern and counts as recent
        // when it is after now minus one hour. For example, at 10:30 a report created at 9:45 is
        // after 9:30, so the prompt appears.
        if (resultLast != null && !resultLast.getCreated().isBlank()) {
            String strCreated = resultLast.getCreated();
            LocalDateTime dateCreated = LocalDateTime.parse(strCreated, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            LocalDateTime dateHourAgo = LocalDateTime.now().minusHours(1);
            if (dateCreated.isAfter(dateHourAgo)) {
                // Only a confirmed prompt deletes the earlier report; declining still uploads, so
                // both remain. A failed delete is recorded in the message but does not stop the
                // upload.
                if (MyFxAlert.showConfirmBox("Overwrite Report", "There are reports that have already been saved within the last hour.\r\n" +
                        "Do you want to overwrite latest report with current report?")) {
                    Pair<Boolean, String> result = reportJson.deleteReports_v1(strStudyInstUid, strCreated);
                    if (result == null || !result.getK()) {
                        sj.add("Failed to delete saved reports within the last hour");
                        sj.add(reportJson.getLastError());
                    }
                }
            }
        }

        // The first upload carries no signature or certificate; signing happens after the server
        // has stored the report.
        JsonObject result = reportJson.uploadReport(strStudyInstUid, object, "", "");

        if (result == null) {
            setCertSignature("");
            setCertPem("");
            sj.add("Login server response null");
            sj.add(reportJson.getLastError());
            return new Pair<>(false, sj.toString());
        }

        // 3. 저장된 리포트를 서버에 요청(다운로드)
        LoadedReport resultLast1 = reportJson.downloadLastReport_v1(strStudyInstUid);
        if (resultLast1 == null) {
            setCertSignature("");
            setCertPem("");
            sj.add("Saved report download failed");
            sj.add(reportJson.getLastError());
            return new Pair<>(false, sj.toString());
        }
        String strReportWriter = resultLast1.getReportWriter();
        String strJsonReport = resultLast1.getReport();
        String strCreated = resultLast1.getCreated();

        // 리포트 올린 후, 서명 생성 후 업데이트
        Pair<Boolean, String> certresult =
                updateReportCertificate(strReportWriter, JsonUtil.str2jsonobject(strJsonReport),
                        smo.getStudyInstanceUID(), strCreated, getReportData().getBreastUSCtr());
        // On signing success, a certification entry is added to the essential log.
        if (certresult != null && certresult.getK()) {
            String logDetail = String.format("study=%s", smo);
            EssentialLOG.log(user, EssentialLOG.LOG_OP.certReport, logDetail, "signgate");
        } else {
            // When the stored copy is no longer the last report, the unsigned report is uploaded again.
            LoadedReport resultCheck = reportJson.downloadLastReport_v1(strStudyInstUid);
            // If signing never reached its delete step, the created time still matches and nothing
            // is uploaded again. If the unsigned copy was deleted but the signed upload failed,
            // the times differ and the locally built object is uploaded once more.
            if (resultCheck == null || !Objects.equals(strCreated, resultCheck.getCreated())) {
                if (reportJson.uploadReport(strStudyInstUid, object, "", "") == null) {
                    sj.add("Login server response null");
                    sj.add(reportJson.getLastError());
                    return new Pair<>(false, sj.toString());
                }
            }
        }

        // refresh icon of report exist to worklist
        try {
            // A refresh failure is only logged and does not change the result.
            PluginStubClt stub = PluginStubClt.getInstance();
            if (stub.isConnected()) {
                IRmiStubPduPlugin ipdu = stub.getPduObj();
                ipdu.plugin_refrehWorklist(smo.getStudyInstanceUID());
            }
        } catch (RemoteException e) {
            log.trace("saveReport_v1 - refresh report icon failed.", e);
        }

        JsonObject jsoReport = JsonUtil.str2jsonobject(strJsonReport);
        // The returned text comes from the copy downloaded before signing, not from any later
        // upload.
        if (jsoReport == null || !jsoReport.has("report_data")) {
            setCertSignature("");
            setCertPem("");
            sj.add("No report_data exist.");
            sj.add(reportJson.getLastError());
            return new Pair<>(false, sj.toString());
        }

        // Listeners are notified only once the stored copy is known to contain report_data.
        Global.getInstance().notifyReportSaved("BUS");

        JsonObject jsaReport = jsoReport.get("report_data").getAsJsonObject();
        String jsonReport = gson.toJson(jsaReport);

        return new Pair<>(true, jsonReport);
    }//saveReport_v1

    /**
     * 리포트 Version 레거시본 저장
     * @return true : 저장 성공, false : 저장 실패
     */
    @Deprecated
    protected Pair<Boolean, String> saveReport_legacy() {
        // Builds the whole flat report in one object from reportData, the three mass lists,
        // per-image BI-RADS and diagnosis entries from BUSData, and the additional texts. It
        // uploads that object as one string, with no signing step.
        BUSData bd = BUSData.getInstance();
        StudyModel smo = bd.getStudy();
        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.trace("saveReport user is null. cannot save");
            return new Pair<>(false, "saveReport user is null. cannot save");
        }

        StringJoiner sj = new StringJoiner(", ");
        Gson gson = JsonUtil.createGson();
        JsonObject object = new JsonObject();
        object.addProperty("patientId", smo.getPatientId());
        object.addProperty("patientName", smo.getFullPatientName());
        object.addProperty("modality", smo.getModality());
        object.addProperty("bodyPart", smo.getBodypart());
        // The study date comes from reportData.studyDataFormat rather than from the study model.
        object.addProperty("studyDate", reportData.studyDataFormat());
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
        object.addProperty("signature", reportData.getSignatureText());
        object.addProperty("breastRadius", reportData.getBreastRadius());
        object.addProperty("diagnosisChkBtnValue", reportData.getDiagnosisChkBtnValue());
        object.addProperty("showGradCam", reportData.getShowGradcam());
        object.addProperty("showSegmentation", reportData.getShowSegmentation());
        object.addProperty("thresholds", thresholds);

        JsonArray jay, original_jay, default_jay, biradsdata_jay, diagdone_jay, additionaltext_jay;
        jay = new JsonArray();
        original_jay = new JsonArray();
        default_jay = new JsonArray();
        biradsdata_jay = new JsonArray();
        diagdone_jay = new JsonArray();
        additionaltext_jay = new JsonArray();

        // A snapshot copy of special_data is written, through the table branch of saveTable.
        ObservableList<MassModel> data2 = FXCollections.observableArrayList();

        for (MassModel tm : special_data)
            data2.add(tm);

        jay = saveTable(jay, data2, null);
        object.add("mass_list", jay);
        original_jay = saveTable(original_jay, null, group_elements);
        object.add("group_element_list", original_jay);
        default_jay = saveTable(default_jay, null, default_data);
        object.add("default_list", default_jay);

        // Adds one entry per image index from 0 to size minus 1. The segment list key carries the
        // index, so image 2 writes "segList2".
        for (int i = 0; i < bd.size(); i++) {
            BiRadsImageModel imgModel = bd.getBiRadsImage(i);
            List<BiRadsDataModel> listDataModel = imgModel.getBiRadsData();
            double diseaseScore = imgModel.getDisease();
            double malignantScore = imgModel.getMalignant();
            int dataModelCategory = imgModel.getCategory().ordinal();
            JsonObject modelObj = new JsonObject();
            JsonArray segList = new JsonArray();
            modelObj.addProperty("diseaseScore", Double.toString(diseaseScore));
            modelObj.addProperty("malignantScore", Double.toString(malignantScore));
            // The ordinal goes through Double.toString, so ordinal 4 is written as "4.0".
            modelObj.addProperty("dataModelCategory", Double.toString(dataModelCategory));
            modelObj.add("segList"+Integer.toString(i), segList);
            for (int j = 0; j < listDataModel.size(); j++) {
                BiRadsDataModel dataModel = listDataModel.get(j);
                Segmentation seg = dataModel.getSegmentation();
                JsonObject jsonObj = new JsonObject();
                if (seg != null)
                    seg.saveJson(jsonObj);

                // Size and position are written even when the data model has no segmentation.
                jsonObj.addProperty("breastUsSize", dataModel.getSizeAsMm_UserDefined());
                jsonObj.addProperty("breastUsPosition", dataModel.getPositionString());

                segList.add(jsonObj);
            }
            biradsdata_jay.add(modelObj);
        }
        object.add("biradsdata_list", biradsdata_jay);

        // A second pass over the same indices, so each diag_list entry lines up by position with
        // the matching biradsdata_list entry.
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
            try {
                // If getAmDiagText throws, the text is written as empty. On success the getter is
                // called a second time to read the text.
                amText = imgModel.getAmDiagText();
            } catch (Exception ex) {
                log.trace("amtext : " + ex.getMessage());
                ex.printStackTrace();
                amText = null;
            }

            if (amText != null)
                modelObj.addProperty("amDiagText", imgModel.getAmDiagText().getText());
            else
                modelObj.addProperty("amDiagText", "");

            diagdone_jay.add(modelObj);
        }
        object.add("diag_list", diagdone_jay);

        // HashMap iteration order is not defined, so the order of report_additional entries can
        // differ between saves.
        reportAdditional.forEach((strName, strAdditional)->{
            JsonObject additionallObj = new JsonObject();
            additionallObj.addProperty("reportitemname", strName);
            additionallObj.addProperty("additionaltext", strAdditional);
            additionaltext_jay.add(additionallObj);
        });
        object.add("report_additional", additionaltext_jay);

        String json = gson.toJson(object);

        // 서버로 보내기위한 리포트 작성
        ReportArchiver reportJson = new ReportArchiver(user.getSessionId());
        String strStudyInstUid = smo.getStudyInstanceUID();
        log.trace("getStrStdInstUid(): " + strStudyInstUid);
        JsonObject result = reportJson.uploadReport_legacy(strStudyInstUid, json);

        // Only a null response counts as failure; on success the message is an empty string.
        if (result == null) {
            setCertSignature("");
            setCertPem("");
            sj.add("Login server response null");
            sj.add(reportJson.getLastError());
            return new Pair<>(false, sj.toString());
        }

        return new Pair<>(true, sj.toString());
    }//saveReport_Legacy

    /**
     * 인증서 업데이트하는 함수
     * Report에 대한 서명을 생성하고, 서버에 저장한다.
     * @param strReportWriter 	리포트 작성자
     * @param jsoReport 	    업로드하기 위한 리포트 Json
     * @param _strStdInstUid 	study instance UID
     * @param _strCreated 		삭제할 기존 리포트의 생성 시각
     * @param con               current breast window
     * @return 해당 스터디에 대한 인증서 업데이트 결과
     */
    public Pair<Boolean, String> updateReportCertificate(
            String strReportWriter, JsonObject jsoReport, String _strStdInstUid,
            String _strCreated, BreastUsController con) {
        // Signs the report_data part of the report as serialized by createGson. That exact text is
        // kept as signedData and uploaded together with the signature and certificate.
        BUSData bd = BUSData.getInstance();
        StudyModel smo = bd.getStudy();
        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.trace("updateReportCertificate user is null. cannot save");
            return new Pair<>(false, "updateReportCertificate : user is null. cannot save");
        }

        // 서버로 보내기위한 리포트 작성
        ReportArchiver reportJson = new ReportArchiver(user.getSessionId());
        String strStudyInstUid = smo.getStudyInstanceUID();
        log.trace("getStrStdInstUid(): " + strStudyInstUid);
        StringJoiner sj = new StringJoiner(", ");

        // 서명할 리포트 데이터 추출
        setCertSignature("");
        setCertPem("");
        String signedData = null;  // 서명한 리포트 원본 데이터

        // Without report_data, or when the host is not connected, nothing is signed and the method
        // returns false with both fields empty.
        if (jsoReport != null && jsoReport.has("report_data")) {
            JsonObject jsaReport = jsoReport.get("report_data").getAsJsonObject();
            Gson gson = JsonUtil.createGson();
            String jsonReport = gson.toJson(jsaReport);
            signedData = jsonReport;  // 이 데이터가 서명에 사용됨

            PluginStubClt stub = PluginStubClt.getInstance();
            if (stub.isConnected()) {
                IRmiStubPduPlugin ipdu = stub.getPduObj();
                try {
                    // Loop rules: an empty map stops; retry true asks the host again with the same
                    // data; retry false stops; any other reply is read as signature and certPem.
                    // The loop has no count limit, so it repeats for as long as the host keeps
                    // answering retry true.
                    while (true) {
                        Map<String, Object> result = ipdu.plugin_GenerateDigitalSignature(_strStdInstUid, jsonReport);
                        // The message is read only when all three error keys are present.
                        // showerror true shows a message box, and false appends the message to the
                        // result text.
                        if (result.containsKey("errorcode") && result.containsKey("errormsg") && result.containsKey("showerror")) {
                            // The casts expect an Integer code and a Boolean flag; other types
                            // throw ClassCastException, which is caught below and clears the
                            // fields.
                            int errorCode = (Integer) result.get("errorcode");
                            String errorMsg = (String) result.get("errormsg");
                            if (result.containsKey("showerror") && (Boolean) result.get("showerror")) {
                                MyFxAlert.showMsgBoxUntilChecked(String.format("Digital signature failed.\n %s ( error code : %d )", errorMsg, errorCode));
                            } else {
                                sj.add(String.format("Digital signature failed.\n %s ( error code : %d )", errorMsg, errorCode));
                            }
                        }

                        if (result.isEmpty()) {
                            setCertSignature("");
                            setCertPem("");
                            break;
                        } else if (result.containsKey("retry") && (Boolean) result.get("retry")) {
                            setCertSignature("");
                            setCertPem("");
                            continue;
                        } else if (result.containsKey("retry") && !(Boolean) result.get("retry")) {
                            setCertSignature("");
                            setCertPem("");
                            break;
                        }

                        // A reply with error keys but no retry key also reaches here, so the
                        // fields take whatever signature and certPem it holds, possibly null.
                        String certSignature = (String) result.get("signature");
                        String certPem = (String) result.get("certPem");
                        setCertSignature(certSignature);
                        setCertPem(certPem);
                        break;
                    }
                } catch (Exception e) {
                    log.trace("saveReport certificate digital signature failed.", e);
                    sj.add(String.format("Digital signature failed. %s", e.getMessage()));
                    setCertSignature("");
                    setCertPem("");
                }
            }
        }

        // 서명 생성이 실패한 경우에는 인증서를 요청하지 않는다.
        if ((getCertSignature() != null && !getCertSignature().isBlank()) || (getCertPem() != null && !getCertPem().isBlank())) {

            // 기존에 업로드한 리포트를 삭제 (Last 리포트가 서명에 사용하기 위한 리포트인 것을 보장)
            Pair<Boolean, String> resultDelete = reportJson.deleteReports_v1(strStudyInstUid, _strCreated);
            // A failed delete is recorded, but the signed upload still goes ahead.
            if (resultDelete == null || !resultDelete.getK()) {
                sj.add("Failed to delete saved reports within the last hour");
                sj.add(reportJson.getLastError());
            }

            // 서명과 인증서를 포함한 리포트를 서버에 업로드
            JsonObject result = reportJson.uploadReport(strStudyInstUid, jsoReport, getCertSignature(), getCertPem(), signedData);

            // A null upload response clears both fields and returns false with the collected
            // messages.
            if (result == null) {
                setCertSignature("");
                setCertPem("");
                sj.add("Login server response null");
                sj.add(reportJson.getLastError());
                return new Pair<>(false, sj.toString());
            }

            // 서명 데이터 필드에 저장됨을 로깅
            log.info("[updateReportCertificate] 리포트 업로드 성공, signedData 저장: {}", signedData != null);

            // Refreshes the host worklist; an RMI failure is only logged.
            try {
                PluginStubClt stub = PluginStubClt.getInstance();
                if (stub.isConnected()) {
                    IRmiStubPduPlugin ipdu = stub.getPduObj();
                    if (ipdu != null)
                        ipdu.plugin_refrehWorklist(smo.getStudyInstanceUID());
                }
            } catch (RemoteException e) {
                log.trace("onDeleteReport - refresh report icon failed.", e);
            }

            // Notifies listeners only after the signed copy has been accepted.
            Global.getInstance().notifyReportSaved("BUS");

            // Success still returns any messages collected earlier, such as a failed delete.
            return new Pair<>(true, sj.toString());
        } else {
            return new Pair<>(false, sj.toString());
        }
    }//updateReportCertificate

    /**
     * 리포트 삭제하는 함수
     * @param strStudyInstUid   study instance uid
     * @param strCreated    리포트 생성 시각
     * @return 삭제 성공 : true, 실패 : false
     */
    public Pair<Boolean, String> DeleteReport(String strStudyInstUid, String strCreated, String sessionID) {
        // All three arguments are required. The given session is used for the delete, while the
        // log entry names the current login user.
        if (strStudyInstUid == null || strCreated == null || sessionID == null)
        	return new Pair<>(false, "parameter is null");

    	ReportArchiver reportJson = new ReportArchiver(sessionID);
    	Pair<Boolean, String> result = reportJson.deleteReports_v1(strStudyInstUid, strCreated);

        // Returns the archiver's result unchanged, which may be null; the deletion is logged only
        // on success.
        if (result != null && result.getK())
            EssentialLOG.log(Global.getInstance().getLoginUsr(), EssentialLOG.LOG_OP.deleteReport, BUSData.getInstance().getStudy() != null ? BUSData.getInstance().getStudy().toString(): "", "");

        return result;
    }

    /**
     * 주어진 Login User의 리포트를 가져오는 함수
     * @param strReportWriter   report writer 
     * @param objJsonReport     json report : legacy, v1 version
     * @param _strStdInstUid    study instance UID
     * @param _certSignature    collected signature in str from loaded report, but next update will be renewed to one.
     * @param _certPem          collected pem in str from loaded report, but next update will be renewed to one.
     * @param con               current breast window
     * @param sessionApplier    puts the stored BI-RADS results back onto the session's images
     * @return true, false
     */
    public Pair<Boolean, String> LoadReport(String strReportWriter, Object objJsonReport, String _strStdInstUid,
                                            String _certSignature, String _certPem, BreastUsController con,
                                            IReportSessionApplier sessionApplier) {
        // Dispatches on runtime type: a String goes to the flat legacy parser and a JsonObject to
        // the nested v1 parser. Anything else, including null, returns false with no state
        // changed.
        if (objJsonReport != null)
            log.trace("LoadReport object type : {}", objJsonReport.getClass());

        if (objJsonReport instanceof String)
            return LoadReport_legacy(strReportWriter, (String) objJsonReport, _strStdInstUid, _certSignature, _certPem, con, sessionApplier);
        else
            if (objJsonReport instanceof JsonObject)
                return LoadReport_v1(strReportWriter, (JsonObject) objJsonReport, _strStdInstUid, _certSignature, _certPem, con, sessionApplier);
            else
                // string, JsonObject가 아닌 경우는 에러
                return new Pair<>(false,"The report data is not a string or Json, something is wrong.");
    }

    /**
     * Parses the flat layout into the singleton. Once the text parses to an object it always
     * returns true, with the message listing each field or list that failed; it returns false only
     * for unparsable or non-object text.
     */
    protected Pair<Boolean, String> LoadReport_legacy(String strReportWriter, String strJsonReport, String _strStdInstUid,
                                            String _certSignature, String _certPem, BreastUsController con,
                                            IReportSessionApplier sessionApplier) {
        JsonObject jsonobject;
        try {
            jsonobject = (JsonObject) JsonParser.parseString(strJsonReport);
        } catch (Exception e) {
            log.trace("data string  is not JSON format : " + e.getMessage());
            e.printStackTrace();
            return new Pair<>(false,"data string  is not JSON format : " + e.getMessage());
        }

        StringJoiner sj = new StringJoiner(", ");
        // The certificate values from the caller are set before parsing, so they stay even if a
        // later step fails.
        setCertSignature(_certSignature);
        setCertPem(_certPem);

        List<MassModel> special_data = new ArrayList<>();

        String patientId, patientName, modality, bodyPart, studyDate, reportDate;
        String physician, rightBreast, leftBreast, rightAxilla, leftAxilla, comment, signature;
        int breastRadius;
        boolean diagnosisChkBtnValue = true;
        boolean showGradcamLegacy = true;
        boolean showSegmentation = true;

        patientId = loadException(jsonobject, "patientId");
        patientName = loadException(jsonobject, "patientName");
        modality = loadException(jsonobject, "modality");
        bodyPart = loadException(jsonobject, "bodyPart");
        studyDate = loadException(jsonobject, "studyDate");
        reportDate = loadException(jsonobject, "reportDate");
        // Same cutoff as in reportcollector_loadReport, so reports without a date are read with
        // the legacy category layout.
        boolean bCategoryLegacy = reportDate.compareTo("2022-09-16") < 0;   // 2022-09-16 이전 리포트는 category의 값 범위 지정이 다름
        Enums.ProposeOfStudy purposeOfStudy = Enums.ProposeOfStudy.SCREENING;

        try {
            purposeOfStudy = Enums.ProposeOfStudy.getType(Integer.parseInt(jsonobject.get("purposeOfStudy").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("propose of study : ", ex);
            sj.add("read 'propose of study' failed : " + ex.getMessage());
        }

        Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;

        try {
            // There is no has check here, so a missing composition adds a failure message and
            // keeps the default.
            breastComposition = Enums.BreastComposition.getType(Integer.parseInt(jsonobject.get("breastComposition").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("breast composition : ", ex);
            sj.add("read 'breast composition' failed : " + ex.getMessage());
        }

        Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;

        try {
            ductDilatration = Enums.DuctDilatration.getType(Integer.parseInt(jsonobject.get("ductDilatration").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("duct dilatration : ", ex);
            sj.add("read 'duct dilatration' failed : " + ex.getMessage());
        }

        physician = loadException(jsonobject, "physician");
        if (physician.isBlank()) {
            physician = loadException(jsonobject, "sonographer");
            // A note is added whenever the sonographer fallback is used.
            sj.add("read sonographer to physician");
        }

        rightBreast = loadException(jsonobject, "rightBreast");
        leftBreast = loadException(jsonobject, "leftBreast");
        rightAxilla = loadException(jsonobject, "rightAxilla");
        leftAxilla = loadException(jsonobject, "leftAxilla");
        comment = loadException(jsonobject, "comment");
        signature = loadException(jsonobject, "signature");
        breastRadius = NumberUtil.safeCastInt(loadException(jsonobject, "breastRadius"));
        // Thresholds are applied at once, as an empty string when missing, before the rest of the
        // report is known to load.
        String thresholds = loadException(jsonobject, "thresholds");
        setThresholds(thresholds);

        try {
            // diagnosisChkBtnValue is required here: a missing key throws, and the flags after it
            // keep their true defaults.
            diagnosisChkBtnValue = jsonobject.get("diagnosisChkBtnValue").getAsBoolean();
            if (jsonobject.has("showGradCam"))
                showGradcamLegacy = jsonobject.get("showGradCam").getAsBoolean();
            else if (jsonobject.has("segmentDetailsChkBtnValue"))
                showGradcamLegacy = jsonobject.get("segmentDetailsChkBtnValue").getAsBoolean();
            if (jsonobject.has("showSegmentation"))
                showSegmentation = jsonobject.get("showSegmentation").getAsBoolean();
            else if (jsonobject.has("segmentDetailsChkBtnValue"))
                showSegmentation = jsonobject.get("segmentDetailsChkBtnValue").getAsBoolean();

        } catch (Exception ex) {
            log.trace("check : ", ex);
            sj.add("read report option failed : " + ex.getMessage());
        }

        try {
            ReportData smtDataModel = new ReportData(reportDate, purposeOfStudy, breastComposition, ductDilatration, rightBreast, leftBreast, rightAxilla, leftAxilla, comment, signature, breastRadius, diagnosisChkBtnValue, showGradcamLegacy, showSegmentation, strReportWriter);
            // This controller may be replaced by the one already held, since setReportData keeps
            // the current model's controller.
            smtDataModel.setBreastUSCtr(con);

            List<MassModel> group_elements = new ArrayList<>();
            ObservableList<MassModel> data = FXCollections.observableArrayList();
            ObservableList<MassModel> default_data = FXCollections.observableArrayList();

            JsonArray massList = (JsonArray) jsonobject.get("mass_list");
            JsonArray groupElementList = massList;
            JsonArray defaultList = massList;

            // Lists load in the order mass, default, group, and the first failure ends the block.
            // For example, a missing default_list leaves the group elements empty too, while the
            // masses already read are kept.
            try {
                loadTableModel(massList, data, bCategoryLegacy);
                defaultList = (JsonArray) jsonobject.get("default_list");
                loadTableModel(defaultList, default_data, bCategoryLegacy);
                groupElementList = (JsonArray) jsonobject.get("group_element_list");
                loadTableModel(groupElementList, group_elements, bCategoryLegacy);
            } catch (Exception ex) {
                log.trace("load list : ", ex);
                sj.add("read list failed : " + ex.getMessage());
            }

            // BI-RADS results and diagnosis texts go back onto the images of the current session.
            sessionApplier.applyBiRadsDiag(jsonobject, sj);

            // A missing report_additional is recorded as a message, and the map stays empty.
            HashMap<String, String> reportAdditional = new HashMap<>();
            try {
                if (jsonobject.has("report_additional")) {
                    JsonArray additionaltext_jay = (JsonArray) jsonobject.get("report_additional");
                    for (int i = 0; i < additionaltext_jay.size(); i++) {

                        JsonObject object = (JsonObject) additionaltext_jay.get(i);
                        String itemname = object.get("reportitemname").getAsString();
                        String additionaltext = object.get("additionaltext").getAsString();
                        reportAdditional.put(itemname, additionaltext);
                    }
                } else {
                    sj.add("read additional comments failed : no 'report_additional'");
                }
            } catch (Exception ex) {
                log.trace("report : ", ex);
                sj.add("read additional comments failed : " + ex.getMessage());
            }

            // These five setters run together only if nothing above threw. Otherwise the previous
            // report data and lists stay in place, while the certificate fields and thresholds
            // have already been replaced.
            setReportData(smtDataModel);
            setSpecialData(data);
            setGroupElements(group_elements);
            setDefaultData(default_data);
            setReportAdditional(reportAdditional);

        } catch (Exception ex) {
            log.trace("load report : ", ex);
            sj.add("load report failed : " + ex.getMessage());
        }

        // Returns true even when messages were collected; callers read the text to see partial
        // failures.
        return new Pair<>(true, sj.toString());
    }

    /**
     * Parses the nested layout: report_data holds patient, comment, option and data objects.
     * Missing patient or comment objects give empty strings through loadException, while a missing
     * option or data object makes its try block fail.
     */
    protected Pair<Boolean, String> LoadReport_v1(String strReportWriter, JsonObject jsoReport, String _strStdInstUid,
                                                      String _certSignature, String _certPem, BreastUsController con,
                                                      IReportSessionApplier sessionApplier) {
        if (jsoReport == null)
            return new Pair<>(false, "report data is null");

        // report_data must be present and must be an object; any other shape returns false before
        // any state changes.
        if (!jsoReport.has("report_data") || !jsoReport.get("report_data").isJsonObject())
            return new Pair<>(false, "report data has no report_data key");

        JsonObject jsoReportData = jsoReport.get("report_data").getAsJsonObject();
        JsonObject jsoPatient = null;
        if (jsoReportData.has("patient") && jsoReportData.get("patient").isJsonObject())
            jsoPatient = jsoReportData.get("patient").getAsJsonObject();
        JsonObject jsoComment = null;
        if (jsoReportData.has("comment") && jsoReportData.get("comment").isJsonObject())
            jsoComment = jsoReportData.get("comment").getAsJsonObject();
        JsonObject jsoOption = null;
        if (jsoReportData.has("option") && jsoReportData.get("option").isJsonObject())
            jsoOption = jsoReportData.get("option").getAsJsonObject();
        JsonObject jsoData = null;
        if (jsoReportData.has("data") && jsoReportData.get("data").isJsonObject())
            jsoData = jsoReportData.get("data").getAsJsonObject();

        StringJoiner sj = new StringJoiner(", ");
        // As in the legacy parser, the certificate values are applied before any field is read.
        setCertSignature(_certSignature);
        setCertPem(_certPem);

        List<MassModel> special_data = new ArrayList<>();

        String patientId, patientName, modality, bodyPart, studyDate, reportDate;
        String physician, rightBreast, leftBreast, rightAxilla, leftAxilla, comment, signature;
        int breastRadius;
        boolean diagnosisChkBtnValue = true;
        boolean showGradcamLegacy = true;
        boolean showSegmentation = true;
        String thresholds;

        patientId = loadException(jsoPatient, "patientId");
        patientName = loadException(jsoPatient, "patientName");
        modality = loadException(jsoPatient, "modality");
        bodyPart = loadException(jsoPatient, "bodyPart");
        studyDate = loadException(jsoPatient, "studyDate");
        // reportDate is read from report_data, not from patient. There is no category cutoff here,
        // and masses are always read with the current layout.
        reportDate = loadException(jsoReportData, "reportDate");
        Enums.ProposeOfStudy purposeOfStudy = Enums.ProposeOfStudy.SCREENING;

        try {
            purposeOfStudy = Enums.ProposeOfStudy.getType(Integer.parseInt(jsoReportData.get("purposeOfStudy").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("propose of study : ", ex);
            sj.add("read 'propose of study' failed : " + ex.getMessage());
        }

        Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;

        try {
            breastComposition = Enums.BreastComposition.getType(Integer.parseInt(jsoReportData.get("breastComposition").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("breast composition : ", ex);
            sj.add("read 'breast composition' failed : " + ex.getMessage());
        }

        Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;

        try {
            ductDilatration = Enums.DuctDilatration.getType(Integer.parseInt(jsoReportData.get("ductDilatration").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("duct dilatration : ", ex);
            sj.add("read 'duct dilatration' failed : " + ex.getMessage());
        }

        // Unlike the legacy parser, there is no sonographer fallback here.
        physician = loadException(jsoPatient, "physician");
        rightBreast = loadException(jsoComment, "rightBreast");
        leftBreast = loadException(jsoComment, "leftBreast");
        rightAxilla = loadException(jsoComment, "rightAxilla");
        leftAxilla = loadException(jsoComment, "leftAxilla");
        comment = loadException(jsoComment, "comment");
        signature = loadException(jsoReportData, "signature");
        // breastRadius and thresholds sit directly in report_data, next to signature.
        breastRadius = NumberUtil.safeCastInt(loadException(jsoReportData, "breastRadius"));
        thresholds = loadException(jsoReportData, "thresholds");
        setThresholds(thresholds);

        try {
            // All three option keys are required and read in order; the first missing one leaves
            // it and the later flags at their true defaults.
            diagnosisChkBtnValue = jsoOption.get("diagnosisChkBtnValue").getAsBoolean();
            showGradcamLegacy = jsoOption.get("showGradCam").getAsBoolean();
            showSegmentation = jsoOption.get("showSegmentation").getAsBoolean();
        } catch (Exception ex) {
            log.trace("check : ", ex);
            sj.add("read report option failed : " + ex.getMessage());
        }

        try {
            ReportData smtDataModel = new ReportData(
                    reportDate, purposeOfStudy, breastComposition, ductDilatration, rightBreast, leftBreast,
                    rightAxilla, leftAxilla, comment, signature, breastRadius, diagnosisChkBtnValue,
                    showGradcamLegacy, showSegmentation, strReportWriter);
            smtDataModel.setBreastUSCtr(con);

            List<MassModel> group_elements = new ArrayList<>();
            ObservableList<MassModel> data = FXCollections.observableArrayList();
            ObservableList<MassModel> default_data = FXCollections.observableArrayList();

            // With no data object this line throws, the outer catch records it, and the previous
            // lists and report data stay in place.
            JsonArray massList = (JsonArray) jsoData.get("mass_list");
            JsonArray groupElementList = massList;
            JsonArray defaultList = massList;

            try {
                // The legacy flag is false for all three lists, so each mass goes through
                // loadJson.
                loadTableModel(massList, data, false);
                defaultList = (JsonArray) jsoData.get("default_list");
                loadTableModel(defaultList, default_data, false);
                groupElementList = (JsonArray) jsoData.get("group_element_list");
                loadTableModel(groupElementList, group_elements, false);
            } catch (Exception ex) {
                log.trace("load list : ", ex);
                sj.add("read list failed : " + ex.getMessage());
            }

            // biradsdata_list and diag_list sit in the data object.
            sessionApplier.applyBiRadsDiag(jsoData, sj);

            // Additional texts sit in report_data itself, not in the data object.
            HashMap<String, String> reportAdditional = new HashMap<>();
            try {
                if (jsoReportData.has("report_additional")) {
                    JsonArray additionaltext_jay = (JsonArray) jsoReportData.get("report_additional");
                    for (int i = 0; i < additionaltext_jay.size(); i++) {

                        JsonObject object = (JsonObject) additionaltext_jay.get(i);
                        String itemname = object.get("reportitemname").getAsString();
                        String additionaltext = object.get("additionaltext").getAsString();
                        reportAdditional.put(itemname, additionaltext);
                    }
                } else {
                    sj.add("read additional comments failed : no 'report_additional'");
                }
            } catch (Exception ex) {
                log.trace("report : ", ex);
                sj.add("read additional comments failed : " + ex.getMessage());
            }

            // As in the legacy parser, all five setters run together or not at all.
            setReportData(smtDataModel);
            setSpecialData(data);
            setGroupElements(group_elements);
            setDefaultData(default_data);
            setReportAdditional(reportAdditional);

        } catch (Exception ex) {
            log.trace("load report : ", ex);
            sj.add("load report failed : " + ex.getMessage());
        }

        // True even when messages were collected, so a report with missing parts still counts as
        // loaded.
        return new Pair<>(true, sj.toString());
    }
}
