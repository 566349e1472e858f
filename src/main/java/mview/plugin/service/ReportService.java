/*
 * Turns the breast ultrasound session into report data and back. It takes stored reports into the
 * ReportDataSet singleton, checks mass rows and rebuilds their area flags, and copies editor
 * values onto ReportData. It passes saving and conversion to a new BusReportSaveService each time
 * and keeps an in-memory list of loaded reports with the newest first. generateReportJson builds
 * one JSON object with report_data, reference_information and os sections, reading from the
 * ReportDataSet argument and from the BUSData singleton. The values written by
 * prepareReportForSave are the ones buildReportSection, buildCommentSection and buildOptionSection
 * later read back from the same ReportData.
 */
package mview.plugin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.MassModel;
import mview.plugin.mod.AmText;
import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.etc.Pair;
import mdcpk.mod.StudyModel;
import mdcpk.mod.UserModel;
import mdcpk.net.NetUtil;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.rpt.BaseReportData;
import mdcpk.rpt.LoadedReport;
import mdcpk.util.core.JsonUtil;

import mview.plugin.ctr.BreastUsController;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state apart from the static logger and category set. Session data is reached
 * through the BUSData and ReportDataSet singletons, so separate instances all see the same data.
 */
public class ReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportService.class);

    /**
     * Any exception is swallowed and logged at trace level, so callers get "" rather than an
     * error. For example, a NullPointerException from getStudy() returning null ends with the
     * empty string.
     */
    public String getStudyInstanceUid() {
        String strStudyInstUid = "";
        try {
            strStudyInstUid = BUSData.getInstance().getStudy().getStudyInstanceUID();
        } catch(Exception e1) {
            log.trace("get study instance uid : {}", e1.getMessage());
        }
        return strStudyInstUid;
    }

    /**
     * strVersion must be non-null. Only "v1", in any letter case, has its JSON text parsed into a
     * JsonObject before loading. Every other version hands the raw string to the other LoadReport
     * overload. Both paths pass a new BusDataSessionApplier.
     */
    public void loadReportIntoDataSet(
            String strVersion,
            String strReportWriter,
            String strJsonReport,
            String strStudyInstUid,
            String strCertSignature,
            String strCertPem,
            BreastUsController controller
    ) {
        ReportDataSet rd = ReportDataSet.getInstance();

        if(strVersion.equalsIgnoreCase("v1")) {
            rd.LoadReport(
                    strReportWriter,
                    JsonUtil.str2jsonobject(strJsonReport),
                    strStudyInstUid,
                    strCertSignature,
                    strCertPem,
                    controller,
                    new BusDataSessionApplier()
            );
        } else {
            rd.LoadReport(
                    strReportWriter,
                    strJsonReport,
                    strStudyInstUid,
                    strCertSignature,
                    strCertPem,
                    controller,
                    new BusDataSessionApplier()
            );
        }
    }

    public void setReportIdIfPresent(LoadedReport loadedReport) {
        // A null report or an empty id leaves the data set's current id unchanged. get_id() must
        // not return null here, because isEmpty() is called on it.
        if (loadedReport != null && !loadedReport.get_id().isEmpty()) {
            ReportDataSet.getInstance().set_id(loadedReport.get_id());
            log.trace("loading report with _id: {}", loadedReport.get_id());
        }
    }

    /**
     * 리포트 데이터 유효성 검증
     *
     * <p>유효하지 않은 Mass 와 size 미입력 Mass 의 인덱스를 검출한다.
     * 목록은 뒤에서부터 순회하므로 인덱스는 내림차순으로 담긴다.</p>
     *
     * @param specialData Mass 데이터 목록
     * @return ValidationResult 유효하지 않은 인덱스 & size 미입력 목록
     */
    public ValidationResult validateReportData(ObservableList<MassModel> specialData) {
        log.debug("리포트 데이터 검증 시작: {} 개 Mass", specialData.size());

        List<Integer> invalidIndices = new ArrayList<>();
        List<Integer> sizeEmptyIndices = new ArrayList<>();

        // The loop walks backwards, so each list comes out in descending order. A caller can
        // remove rows by these indices without shifting the ones still waiting. For example, with
        // three masses where index 2 fails the required checks and index 0 has size "(Empty)", the
        // result is invalidIndices [2] and sizeEmptyIndices [0].
        for (int i = specialData.size() - 1; i >= 0; i--) {
            MassModel mass = specialData.get(i);

            // 1. 필수 항목 검증
            if (isHardInvalid(mass)) {
                invalidIndices.add(i);
                // A hard-invalid mass is never also counted in sizeEmptyIndices. Skipping it is
                // also what lets the size read below call get() without a check, because
                // isHardInvalid has already rejected a null size property.
                continue;
            }

            // 2. size 미입력 체크 (보조 확인 대상)
            String size = mass.getSizeAsMm_UserDefined().get();
            // Only null, "" or the "(Empty)" placeholder count as missing. A size made only of
            // spaces passes, unlike position, which isHardInvalid checks with spaces stripped.
            boolean hasValidSize = size != null
                    && !size.equals("(Empty)")
                    && !size.isEmpty();

            if (!hasValidSize) {
                log.debug("size 미입력 Mass 발견 (Soft CONFIRMATION): index={}", i);
                sizeEmptyIndices.add(i);
            }
        }

        // Info level is used only when at least one problem was found. A clean run logs at debug
        // level.
        if (!invalidIndices.isEmpty() || !sizeEmptyIndices.isEmpty()) {
            log.info("리포트 데이터 검증 완료: 유효하지 않은 {} / size 미입력 {}",
                    invalidIndices.size(), sizeEmptyIndices.size());
        } else {
            log.debug("리포트 데이터 검증 완료: 모든 데이터 유효");
        }

        return new ValidationResult(invalidIndices, sizeEmptyIndices);
    }

    /**
     * Area 플래그 재설정
     *
     * <p>OCR 재파싱 없이, 저장된 position 문자열만으로
     * SA_Area_B / AX_Area_B 플래그를 재계산한다.
     * 플래그 Property 가 없으면 새로 생성한다.</p>
     *
     * @param specialData Mass 데이터 목록
     */
    public void refreshAreaFlags(ObservableList<MassModel> specialData) {
        // Each mass must have a non-null position property, since it is read without a check. SA
        // and AX are worked out separately from the same text, so a mass can end with both flags
        // true, both false, or one of each.
        for (MassModel mass : specialData) {
            String positionText = mass.getPosition().get();

            boolean positionSAChk = OCRParsingUtil.IsPositionSA(positionText);
            boolean positionAXChk = OCRParsingUtil.IsPositionAX(positionText);

            // SA Area 플래그 갱신
            if (mass.getSAArea_B() != null) {
                // An existing property is updated in place rather than replaced, so listeners and
                // bindings already attached to it stay connected. JavaFX notifies them when the
                // value changes.
                mass.getSAArea_B().set(positionSAChk);
            } else {
                // This branch runs only for a mass that has no flag property yet. The new property
                // starts at the computed value.
                mass.setSAArea_B(new SimpleBooleanProperty(positionSAChk));
            }

            // AX Area 플래그 갱신
            if (mass.getAXArea_B() != null) {
                mass.getAXArea_B().set(positionAXChk);
            } else {
                mass.setAXArea_B(new SimpleBooleanProperty(positionAXChk));
            }
        }
    }

    /**
     * 리포트 데이터 유효성 검증 결과
     * <p>
     * {@code invalidIndices} — 필수 항목 검증에 실패한 Mass 인덱스;<br>
     * {@code sizeEmptyIndices} — 보조 경고, size 미입력 Mass 인덱스
     */
    public static class ValidationResult {
        /** 필수 항목 검증에 실패한 Mass 인덱스 목록 */
        public final List<Integer> invalidIndices;

        /** size 미입력 Mass 인덱스 목록 */
        public final List<Integer> sizeEmptyIndices;

        public ValidationResult(List<Integer> invalidIndices, List<Integer> sizeEmptyIndices) {
            // Collections.unmodifiableList wraps the given lists without copying them. Callers can
            // read the indices but cannot change them through this result.
            this.invalidIndices = Collections.unmodifiableList(invalidIndices);
            this.sizeEmptyIndices = Collections.unmodifiableList(sizeEmptyIndices);
        }
    }

    /** Enums.Category 유효 값 Set (대문자) */
    private static final Set<String> VALID_CATEGORIES =
            Arrays.stream(Enums.Category.getStrings())
                    .map(String::toUpperCase)
                    .collect(Collectors.toSet());

    /**
     * 필수 항목 검증
     *
     * <p>판단 기준:</p>
     * <ul>
     *     <li>position / image_number_list / size / category Property 존재 여부</li>
     *     <li>image_number_list 값 존재 여부</li>
     *     <li>position 값 존재 여부</li>
     *     <li>category가 {@link Enums.Category} 유효 값과 일치하는지 검증</li>
     * </ul>
     */
    public static boolean isHardInvalid(MassModel mass) {
        // Static so it can be used without a service instance. A null mass counts as invalid
        // rather than throwing.
        if (mass == null) {
            return true;
        }

        // A missing property makes the mass invalid before any value is read, which keeps the
        // get() calls below from failing.
        if (mass.getPosition() == null
                || mass.getImage_number_list_P() == null
                || mass.getSizeAsMm_UserDefined() == null
                || mass.getModifiableCategory() == null) {
            return true;
        }

        String positionText = mass.getPosition().get();
        String imageNumberList = mass.getImage_number_list_P().get();
        // The text compared is whatever toString() of the returned category object produces. It is
        // upper-cased before the lookup, and VALID_CATEGORIES is upper-cased too, so the match
        // ignores case.
        String modCat = mass.getModifiableCategory().toString();

        // Null, "" and the "(Empty)" placeholder all mean no image number was entered.
        boolean imageNumberInvalid =
                imageNumberList == null
                        || imageNumberList.isEmpty()
                        || "(Empty)".equals(imageNumberList);

        // Only plain spaces are removed before the emptiness test, so "   " counts as blank while
        // a tab or newline does not.
        boolean positionBlank =
                positionText == null || positionText.replace(" ", "").isEmpty();

        boolean categoryInvalid =
                modCat == null || !VALID_CATEGORIES.contains(modCat.toUpperCase());

        // Any one of the three failures is enough to mark the mass hard-invalid.
        return imageNumberInvalid || positionBlank || categoryInvalid;
    }


    /**
     * 리포트 저장을 위한 사전 준비 작업
     *
     * @param reportData 리포트 데이터
     * @param breastRadius 유방 반지름
     * @param rightBreast 오른쪽 유방 텍스트
     * @param rightAxilla 오른쪽 액와 텍스트
     * @param leftBreast 왼쪽 유방 텍스트
     * @param leftAxilla 왼쪽 액와 텍스트
     * @param comment 코멘트
     * @param signature 서명
     * @param diagnosisChkBtnValue 진단 체크 버튼 값
     * @param showGradCam GradCam 표시 여부
     * @param showSegmentation Segmentation 표시 여부
     */
    public void prepareReportForSave(
            ReportData reportData,
            int breastRadius,
            String rightBreast,
            String rightAxilla,
            String leftBreast,
            String leftAxilla,
            String comment,
            String signature,
            boolean diagnosisChkBtnValue,
            boolean showGradCam,
            boolean showSegmentation
    ) {
        log.debug("리포트 저장 준비 시작");

        // Copies the values as given, with no checks and no conversion. The radius later becomes
        // breastRadius in report_data, and the text areas feed the comment section. The flags feed
        // the option section.
        reportData.setBreastRadius(breastRadius);
        reportData.setRightBreastTextArea(rightBreast);
        reportData.setRightAxillaTextArea(rightAxilla);
        reportData.setLeftBreastTextArea(leftBreast);
        reportData.setLeftAxillaTextArea(leftAxilla);
        reportData.setComment(comment);
        reportData.setSignatureText(signature);
        reportData.setDiagnosisChkBtnValue(diagnosisChkBtnValue);
        reportData.setShowGradcam(showGradCam);
        reportData.setShowSegmentation(showSegmentation);

        log.debug("리포트 저장 준비 완료");
    }

    /**
     * 서버 저장 실행
     *
     * <p>ReportDataSet 을 서버에 저장 요청한다. 예외는 여기서 처리하지 않는다.</p>
     *
     * @param reportDataSet 리포트 데이터셋
     * @return 저장 성공 여부와 메시지
     */
    public Pair<Boolean, String> saveReportToServer(ReportDataSet reportDataSet) {
        log.debug("서버에 리포트 저장 시작");

        // The first element of the pair is the success flag and the second is the message. The
        // message is logged only when saving fails.
        Pair<Boolean, String> result = new BusReportSaveService().saveReport(reportDataSet);

        if (result.getFirst()) {
            log.info("서버에 리포트 저장 성공");
        } else {
            log.error("서버에 리포트 저장 실패: {}", result.getSecond());
        }
        return result;
    }

    /**
     * LoadedReport로 변환
     *
     * @param reportDataSet 리포트 데이터셋
     * @return LoadedReport 객체 (실패 시 null)
     */
    public LoadedReport convertToLoadedReport(ReportDataSet reportDataSet) {
        log.debug("LoadedReport 변환 시작");

        // A null return means conversion failed, so callers must check for null before using the
        // result.
        LoadedReport loadedReport = new BusReportSaveService().toLoadedReport(reportDataSet);

        if (loadedReport != null) {
            log.debug("LoadedReport 변환 완료");
        } else {
            log.error("LoadedReport 변환 실패");
        }

        return loadedReport;
    }

    /**
     * 임시 리포트 제거
     * 목록의 맨 앞에 있는 "temporary and unsaved" 상태 리포트들을 제거
     *
     * @param loadedReports 리포트 목록
     * @return 제거된 리포트 개수
     */
    public int removeTemporaryReports(List<LoadedReport> loadedReports) {
        log.debug("임시 리포트 제거 시작");

        // Returns 0 for a null or empty list, so callers need not check first.
        if (loadedReports == null || loadedReports.isEmpty()) {
            return 0;
        }

        int removedCount = 0;
        // Only the leading run of temporary reports is removed, and the list is changed in place.
        // For example, [temp, temp, saved, temp] loses its first two entries and returns 2,
        // leaving [saved, temp]. Every status reached must be non-null.
        while (!loadedReports.isEmpty() &&
                loadedReports.get(0).getStatus().equalsIgnoreCase("temporary and unsaved")) {
            loadedReports.remove(0);
            removedCount++;
        }

        log.debug("임시 리포트 제거 완료: {} 개 제거", removedCount);
        return removedCount;
    }

    /**
     * 새 리포트 추가 (중복 체크 포함)
     * 동일한 리포트가 이미 존재하지 않는 경우에만 추가
     *
     * @param loadedReports 리포트 목록
     * @param newReport 추가할 리포트
     * @return 추가 성공 여부 (중복으로 인한 추가 거부 시 false)
     */
    public boolean addReportIfNew(List<LoadedReport> loadedReports, LoadedReport newReport) {
        log.debug("새 리포트 추가 시도");

        if (newReport == null) {
            log.warn("addReportIfNew: newReport is null");
            return false;
        }

        if (loadedReports == null) {
            log.warn("addReportIfNew: loadedReports is null");
            return false;
        }

        // 중복 체크
        for (LoadedReport existingReport : loadedReports) {
            // Duplicates are found with isSameReport, not equals, by scanning the whole list. The
            // first match rejects the new report and leaves the list unchanged.
            if (existingReport.isSameReport(newReport)) {
                log.debug("동일한 리포트가 이미 존재하여 추가하지 않음");
                return false;
            }
        }

        // 맨 앞에 추가
        loadedReports.add(0, newReport);
        log.debug("새 리포트 추가 완료");
        // Inserting at index 0 keeps the newest report first, the same end that
        // removeTemporaryReports looks at.
        return true;
    }

    /**
     * 리포트 JSON 데이터 생성
     *
     * @param reportDataSet 리포트 데이터셋
     * @param user 사용자 정보
     * @param study 스터디 정보
     * @return 리포트 JSON 객체 (user가 null인 경우 null 반환)
     */
    public JsonObject generateReportJson(
            ReportDataSet reportDataSet,
            UserModel user,
            StudyModel study
    ) {
        // Only user is checked. A null reportDataSet or study would fail inside the section
        // builders.
        if(user == null) {
            log.trace("generateReportJson: user is null. cannot generate");
            return null;
        }

        // The result has three top-level keys: report_data, reference_information and os.
        JsonObject object = new JsonObject();

        JsonObject jsaReport = buildReportSection(reportDataSet, user, study);
        object.add("report_data", jsaReport);

        JsonObject jsaRefInfo = buildReferenceInformation(study);
        object.add("reference_information", jsaRefInfo);

        JsonObject jsaOs = buildOsInformation();
        object.add("os", jsaOs);

        return object;
    }

    /**
     * 리포트 섹션 JSON 생성
     */
    private JsonObject buildReportSection(
            ReportDataSet reportDataSet,
            UserModel user,
            StudyModel study
    ) {
        // Purpose, composition and duct dilatation are written through getValue(), so they come
        // from properties. The overall category is written as its toString() text.
        JsonObject jsaReport = new JsonObject();

        // 리포트 기본 정보
        ReportData reportData = reportDataSet.getReportData();
        jsaReport.addProperty("reportDate", reportData.getReportDate());

        jsaReport.addProperty("purposeOfStudy",
                reportData.getProposeOfStudy().getValue());
        jsaReport.addProperty("breastComposition",
                reportData.getBreastComposition().getValue());
        jsaReport.addProperty("ductDilatration",
                reportData.getDuctDilatration().getValue());

        // 추가 코멘트
        JsonArray additionaltext_jay = buildAdditionalComments(reportDataSet);
        jsaReport.add("report_additional", additionaltext_jay);

        // 서명 및 메소드
        jsaReport.addProperty("signature", reportData.getSignatureText());
        jsaReport.addProperty("signature_image_b64", reportData.getSignatureImageB64());
        jsaReport.addProperty("methodSentence", reportData.getMethodSentence());
        jsaReport.addProperty("recommendation", reportData.getRecommendation());

        // 요약 정보
        jsaReport.addProperty("overallCategory",
                reportData.getOverallCategory().toString());
        jsaReport.addProperty("summaryMicrocalcification",
                reportData.getSummaryMicrocalcification());
        jsaReport.addProperty("summaryDuctDilatation",
                reportData.getSummaryDuctDilatation());
        jsaReport.addProperty("summaryAbnormalLymphNode",
                reportData.getSummaryAbnormalLymphNode());

        // 숨김 플래그
        jsaReport.addProperty("hideSummaryMicrocalcification",
                reportData.isHideSummaryMicrocalcification());
        jsaReport.addProperty("hideSummaryDuctDilatation",
                reportData.isHideSummaryDuctDilatation());
        jsaReport.addProperty("hideSummaryAbnormalLymphNode",
                reportData.isHideSummaryAbnormalLymphNode());

        // 기타 메타데이터
        jsaReport.addProperty("breastRadius", reportData.getBreastRadius());
        jsaReport.addProperty("thresholds", reportDataSet.getThresholds());
        // The writer is taken from the logged-in user's id, not from anything stored on
        // ReportData.
        jsaReport.addProperty("writer", user.getId());

        // 환자 정보
        JsonObject jsaPatient = buildPatientSection(reportData, study);
        jsaReport.add("patient", jsaPatient);

        // 코멘트
        JsonObject jsaComment = buildCommentSection(reportData);
        jsaReport.add("comment", jsaComment);

        // 옵션
        JsonObject jsaOption = buildOptionSection(reportData);
        jsaReport.add("option", jsaOption);

        // 데이터 (Mass, Diagnosis, BI-RADS 등)
        JsonObject jsaData = buildDataSection(reportDataSet);
        jsaReport.add("data", jsaData);

        return jsaReport;
    }

    /**
     * 추가 코멘트 JSON 생성
     */
    private JsonArray buildAdditionalComments(ReportDataSet reportDataSet) {
        JsonArray additionaltext_jay = new JsonArray();

        // One object is made per map entry, holding the entry's key as reportitemname and its
        // value as additionaltext. The array follows the map's own iteration order.
        reportDataSet.getReportAdditional().forEach((strName, strAdditional) -> {
            JsonObject additionallObj = new JsonObject();
            additionallObj.addProperty("reportitemname", strName);
            additionallObj.addProperty("additionaltext", strAdditional);
            additionaltext_jay.add(additionallObj);
        });

        return additionaltext_jay;
    }

    /**
     * 환자 섹션 JSON 생성
     */
    private JsonObject buildPatientSection(ReportData reportData, StudyModel study) {
        JsonObject jsaPatient = new JsonObject();
        jsaPatient.addProperty("patientId", study.getPatientId());
        jsaPatient.addProperty("patientName", study.getFullPatientName());
        jsaPatient.addProperty("modality", study.getModality());
        jsaPatient.addProperty("bodyPart", study.getBodypart());
        // The study date goes through BaseReportData.studyDataFormat rather than being written
        // raw.
        jsaPatient.addProperty("studyDate",
                BaseReportData.studyDataFormat(study.getStudyDate()));
        // The physician comes from ReportData while the other patient fields come from the study.
        jsaPatient.addProperty("physician", reportData.getPhysicianName());
        return jsaPatient;
    }

    /**
     * 코멘트 섹션 JSON 생성
     */
    private JsonObject buildCommentSection(ReportData reportData) {
        JsonObject jsaComment = new JsonObject();
        jsaComment.addProperty("rightBreast", reportData.getRightBreastTextArea());
        jsaComment.addProperty("leftBreast", reportData.getLeftBreastTextArea());
        jsaComment.addProperty("rightAxilla", reportData.getRightAxillaTextArea());
        jsaComment.addProperty("leftAxilla", reportData.getLeftAxillaTextArea());
        jsaComment.addProperty("comment", reportData.getComment());
        jsaComment.addProperty("impression", reportData.getImpression());
        return jsaComment;
    }

    /**
     * 옵션 섹션 JSON 생성
     */
    private JsonObject buildOptionSection(ReportData reportData) {
        JsonObject jsaOption = new JsonObject();
        jsaOption.addProperty("diagnosisChkBtnValue",
                reportData.getDiagnosisChkBtnValue());
        jsaOption.addProperty("showGradCam", reportData.getShowGradcam());
        jsaOption.addProperty("showSegmentation", reportData.getShowSegmentation());
        // schemaVersion is written only when it is greater than 1. A version of 1 or lower leaves
        // the key out entirely.
        if(reportData.getSchemaVersion() > 1) {
            jsaOption.addProperty("schemaVersion", reportData.getSchemaVersion());
        }
        return jsaOption;
    }

    /**
     * 데이터 섹션 JSON 생성 (Mass, Diagnosis, BI-RADS 등)
     */
    private JsonObject buildDataSection(ReportDataSet reportDataSet) {
        JsonObject jsaData = new JsonObject();

        // biradsdata_list and diag_list are filled from this singleton, not from reportDataSet.
        // Both loops run over the same index range, so entry i in each list describes the same
        // image.
        BUSData bd = BUSData.getInstance();

        // Mass 테이블
        JsonArray jay = new JsonArray();
        // Copying specialData into an ObservableList sends it through saveTable's table branch.
        // The two lists after it go through the list branch with table set to null. Output order
        // matches specialData.
        ObservableList<MassModel> data2 = FXCollections.observableArrayList();
        for (MassModel tm : reportDataSet.getSpecialData()) {
            data2.add(tm);
        }
        // saveTable adds to the array it is given and returns that same array, so assigning the
        // result back changes nothing.
        jay = saveTable(jay, data2, null);
        jsaData.add("mass_list", jay);

        // Group Element 테이블
        JsonArray original_jay = new JsonArray();
        original_jay = saveTable(original_jay,
                null, reportDataSet.getGroupElements());
        jsaData.add("group_element_list", original_jay);

        // Default 테이블
        JsonArray default_jay = new JsonArray();
        default_jay = saveTable(default_jay,
                null, reportDataSet.getDefaultData());
        jsaData.add("default_list", default_jay);

        // BI-RADS 데이터
        JsonArray biradsdata_jay = buildBiRadsDataList(bd);
        jsaData.add("biradsdata_list", biradsdata_jay);

        // 진단 완료 정보
        JsonArray diagdone_jay = buildDiagnosisList(bd);
        jsaData.add("diag_list", diagdone_jay);

        return jsaData;
    }

    /**
     * BI-RADS 데이터 리스트 JSON 생성
     */
    private JsonArray buildBiRadsDataList(BUSData bd) {
        JsonArray biradsdata_jay = new JsonArray();

        for (int i = 0; i < bd.size(); i++) {
            BiRadsImageModel imgModel = bd.getBiRadsImage(i);
            List<BiRadsDataModel> listDataModel = imgModel.getBiRadsData();

            double diseaseScore = imgModel.getDisease();
            double malignantScore = imgModel.getMalignant();
            // The category is stored by its enum ordinal. Reordering the enum constants would
            // change the numbers in saved reports.
            int dataModelCategory = imgModel.getCategory().ordinal();

            JsonObject modelObj = new JsonObject();
            JsonArray segList = new JsonArray();

            modelObj.addProperty("diseaseScore", Double.toString(diseaseScore));
            modelObj.addProperty("malignantScore", Double.toString(malignantScore));
            // Writing the ordinal with Double.toString turns, for example, ordinal 3 into the
            // string "3.0". The scores are also written as strings, so 0.5 becomes "0.5".
            modelObj.addProperty("dataModelCategory",
                    Double.toString(dataModelCategory));
            // The key includes the image index: image 0 gets "segList0" and image 2 gets
            // "segList2". The array is added before it is filled, and the items added afterwards
            // still appear because the object holds this same array.
            modelObj.add("segList" + i, segList);

            for (int j = 0; j < listDataModel.size(); j++) {
                BiRadsDataModel dataModel = listDataModel.get(j);
                Segmentation seg = dataModel.getSegmentation();

                JsonObject jsonObj = new JsonObject();
                // When there is no segmentation, the entry holds only the size and position keys.
                if (seg != null) {
                    seg.saveJson(jsonObj);
                }

                // These two keys are written after any segmentation fields, so every entry has
                // them whether or not a segmentation exists.
                jsonObj.addProperty("breastUsSize", dataModel.getSizeAsMm_UserDefined());
                jsonObj.addProperty("breastUsPosition", dataModel.getPositionString());

                segList.add(jsonObj);
            }

            biradsdata_jay.add(modelObj);
        }

        return biradsdata_jay;
    }

    /**
     * 진단 완료 정보 리스트 JSON 생성
     */
    private JsonArray buildDiagnosisList(BUSData bd) {
        JsonArray diagdone_jay = new JsonArray();

        // Produces one entry per image, pairing the BUSDataItem and BiRadsImageModel at the same
        // index.
        for (int i = 0; i < bd.size(); i++) {
            JsonObject modelObj = new JsonObject();
            BUSDataItem item = bd.getBUSData(i);
            BiRadsImageModel imgModel = bd.getBiRadsImage(i);

            modelObj.addProperty("diagdone", imgModel.isDiagnosisDone());
            modelObj.addProperty("ocrSize", item.getSizeOCRStr());
            modelObj.addProperty("ocrPosition", item.getPositionOCRStr());
            modelObj.addProperty("size", item.getSizeStr());
            modelObj.addProperty("position", item.getPositionStr());
            // A failure to read the AM diagnosis text is logged at trace level and treated as
            // having no text, so building the report continues.
            AmText amText = null;
            try {
                amText = imgModel.getAmDiagText();
            } catch(Exception ex) {
                log.trace("[Report] amDiagText 조회 실패: {}", ex.getMessage());
                amText = null;
            }


            // When the text is null or could not be read, an empty string is written. The
            // amDiagText key is therefore always present.
            if(amText != null)
                modelObj.addProperty("amDiagText", imgModel.getAmDiagText().getText());
            else
                modelObj.addProperty("amDiagText", "");

            diagdone_jay.add(modelObj);
        }

        return diagdone_jay;
    }

    /**
     * 참조 정보 JSON 생성
     */
    private JsonObject buildReferenceInformation(StudyModel study) {
        JsonObject jsaRefInfo = new JsonObject();
        jsaRefInfo.addProperty("operator", study.getOperatorName());
        jsaRefInfo.addProperty("manufacturer", study.getManufacturer());
        jsaRefInfo.addProperty("manufacturerModelname",
                study.getManufacturerModelName());
        jsaRefInfo.addProperty("institutionName", study.getInstitutionName());
        return jsaRefInfo;
    }

    /**
     * OS 정보 JSON 생성
     */
    private JsonObject buildOsInformation() {
        JsonObject jsaOs = new JsonObject();
        // The client's IP and MAC address come from NetUtil. The OS name and architecture come
        // from the standard os.name and os.arch system properties.
        jsaOs.addProperty("clientIP", NetUtil.getlocalHost());
        jsaOs.addProperty("clientMacAddress", NetUtil.getLocalMacAddress());
        jsaOs.addProperty("os", System.getProperty("os.name"));
        jsaOs.addProperty("osArchitecture", System.getProperty("os.arch"));

        // Version and patch are combined as "version (patch)". For example, "2.1" with patch "3"
        // becomes "2.1 (3)".
        String version = String.format("%s (%s)",
                Config.getInstance().getVersion(),
                Config.getInstance().getVersionPatch());
        jsaOs.addProperty("clientVersion", version);
        jsaOs.addProperty("clientBuildDate",
                Config.getInstance().getBuildDateString());
        return jsaOs;
    }

    /**
     * 테이블 데이터를 배열로 변환 (table 이 null 이면 list 사용)
     */
    private JsonArray saveTable(JsonArray array,
                                ObservableList<MassModel> table,
                                List<MassModel> list) {
        // When both inputs are given, table wins and list is ignored. When both are null, the
        // array comes back unchanged.
        if (table != null) {
            for (MassModel model : table) {
                JsonObject modelObj = new JsonObject();
                model.saveJson(modelObj);
                array.add(modelObj);
            }
        } else if (list != null) {
            // Each model writes itself into its own new JsonObject through saveJson, one array
            // element per model, in list order.
            for (MassModel model : list) {
                JsonObject modelObj = new JsonObject();
                model.saveJson(modelObj);
                array.add(modelObj);
            }
        }
        return array;
    }
}
