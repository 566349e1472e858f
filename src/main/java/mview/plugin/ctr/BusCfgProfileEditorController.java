package mview.plugin.ctr;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

import mview.plugin.dat.ReportDataSet;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.MyFxAlert;
import mdcpk.fx.PnCfgBaseController;
import mdcpk.ocr.OCRParsingConfig;
import mdcpk.rpt.ReportTemplate;
import mdcpk.rpt.ReportTemplateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BUS 병원 프로파일(소견·진단 설정) 편집기.
 * <p>
 * 병원별 배포 프로파일(report_templates)의 layout 값(Nature/Shape/권고/석회화 선택지, 기본 Nature/Shape,
 * 요약 소견, OCR preset, 모식도, 시각 정밀 표기)을 편집하고, [적용] 시 프로파일 파일에 즉시 저장한다.
 * </p>
 * <p>
 * 모든 필드/라벨/버튼은 {@code bus.profileEditor.*} i18n 키로 표시된다.
 * 리포트 인쇄 서식은 별도의 '리포트 출력 양식' 편집기가 다룬다.
 * </p>
 */
public class BusCfgProfileEditorController extends PnCfgBaseController {
	protected static Logger log = LoggerFactory.getLogger(BusCfgProfileEditorController.class);

	private static final String REPORT_TYPE = "BUS";

	/**
	 * ocr.preset 선택지. 빈 값은 "미지정" 을 의미한다.
	 */
	private static final String OCR_PRESET_UNSET = "";
	/**
	 * The first entry is the empty "unset" preset.
	 */
	private static final List<String> OCR_PRESETS = List.of(OCR_PRESET_UNSET, "medicalpark", "hour", "minute");

	/** 모식도 마커 크기(기본 24)의 하한/상한. */
	private static final float MASS_SCALE_MIN = 1f;
	/**
	 * Both bounds are inclusive.
	 */
	private static final float MASS_SCALE_MAX = 100f;

	@FXML private Label titleLabel;
	@FXML private Label boundaryLabel;

	@FXML private Label institutionLabel;
	@FXML private ComboBox<String> institutionCombo;

	// ── Nature ──────────────────────────────────────────────────────────────
	@FXML private Label defaultNatureLabel;
	@FXML private ComboBox<String> defaultNatureCombo;
	@FXML private Label natureOptionsLabel;
	@FXML private TextField natureOptionsField;

	// ── 액와 Nature ─────────────────────────────────────────────────────────
	@FXML private Label axillaDefaultNatureLabel;
	@FXML private ComboBox<String> axillaDefaultNatureCombo;

	// ── Shape ───────────────────────────────────────────────────────────────
	@FXML private Label defaultShapeLabel;
	@FXML private ComboBox<String> defaultShapeCombo;
	@FXML private Label shapeOptionsLabel;
	@FXML private TextField shapeOptionsField;

	// ── 권고/석회화 어휘 ────────────────────────────────────────────────────
	@FXML private Label recommendationOptionsLabel;
	@FXML private TextField recommendationOptionsField;
	@FXML private Label calcificationOptionsLabel;
	@FXML private TextField calcificationOptionsField;

	@FXML private CheckBox summaryFindingsCheck;

	// ── OCR preset ─────────────────────────────────────────────────────────
	@FXML private Label ocrPresetLabel;
	@FXML private ComboBox<String> ocrPresetCombo;

	// ── 모식도(diagram) ────────────────────────────────────────────────────
	@FXML private CheckBox legendCheck;
	@FXML private Label massScaleLabel;
	@FXML private TextField massScaleField;

	@FXML private CheckBox clockMinuteCheck;

	@FXML private Button resetBtn;
	@FXML private Label hintLabel;

	/** [적용] 시 즉시 저장됨을 알리는 안내. */
	@FXML private Label saveImmediateLabel;

	/** 현재 편집 중인 템플릿과 그 파일(저장/조회 한 쌍). */
	private ReportTemplate currentTemplate;
	private File currentFile;
	/** 프로그램에 의한 값 설정 중엔 changed 표시 억제. */
	private boolean loading = false;
	private boolean editable = false;

	public void initialize(URL location, ResourceBundle resources) {
	}

	/**
	 * 편집 허용 여부를 설정한다.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void firstShown() {
		setText(titleLabel, "bus.profileEditor.title", "소견·진단 설정");
		setText(boundaryLabel, "bus.profileEditor.boundary",
				"소견·진단 설정(Nature/요약소견/OCR/모식도)을 편집합니다. "
						+ "리포트 인쇄 서식은 '리포트 출력 양식' 편집기를 사용하세요.");
		setText(institutionLabel, "bus.profileEditor.institution", "대상 병원");
		setText(defaultNatureLabel, "bus.profileEditor.defaultNature", "기본 Nature");
		setText(natureOptionsLabel, "bus.profileEditor.natureOptions", "Nature 선택지(콤마 구분)");
		setText(axillaDefaultNatureLabel, "bus.profileEditor.axillaDefaultNature", "액와 기본 Nature");
		setText(defaultShapeLabel, "bus.profileEditor.defaultShape", "기본 Shape");
		setText(shapeOptionsLabel, "bus.profileEditor.shapeOptions", "Shape 선택지(콤마 구분)");
		setText(recommendationOptionsLabel, "bus.profileEditor.recommendationOptions", "권고 선택지(콤마 구분)");
		setText(calcificationOptionsLabel, "bus.profileEditor.calcificationOptions", "석회화 선택지(콤마 구분)");
		setText(summaryFindingsCheck, "bus.profileEditor.summaryFindings", "요약 소견 3종 출력");
		setText(ocrPresetLabel, "bus.profileEditor.ocrPreset", "OCR preset");
		setText(legendCheck, "bus.profileEditor.legend", "모식도 색상 범례 표시");
		setText(massScaleLabel, "bus.profileEditor.massScale", "모식도 마커 크기(기본 24, 공란=기본)");
		setText(clockMinuteCheck, "bus.profileEditor.clockMinute", "시각 30분 단위 정밀 표기");
		setText(resetBtn, "bus.profileEditor.reset", "배포 기본값으로 초기화");
		setText(saveImmediateLabel, "bus.profileEditor.saveImmediate", "※ [적용] 시 프로파일 파일에 즉시 저장됩니다.");
		// ocr.preset 공통 선택지.
		ocrPresetCombo.getItems().setAll(OCR_PRESETS);
		// 마커 크기 — 소수 허용(텍스트 filter), 파싱은 float.
		massScaleField.setTextFormatter(new TextFormatter<>(c ->
				(c.getControlNewText().isEmpty() || c.getControlNewText().matches("\\d*\\.?\\d*")) ? c : null));
		// BUS 프로파일을 가진 병원 목록.
		LinkedHashMap<String, String> profiles =
				ReportTemplateManager.listLocalInstitutionProfiles("BUS");
		// The combo's values are profile keys. The converter below only changes what is displayed.
		institutionCombo.getItems().setAll(new ArrayList<>(profiles.keySet()));
		// 드롭다운 표시 = 프로파일 표시명(없으면 키), 선택값(value) = 키.
		institutionCombo.setConverter(new StringConverter<String>() {
			@Override public String toString(String code) {
				if (code == null) return null;
				String display = profiles.get(code);
				return (display != null && !display.isBlank()) ? display : code;
			}
			@Override public String fromString(String text) {
				return text;
			}
		});
		// With no profiles, the method returns before any listener is registered, so the editor
		// stays inert.
		if (institutionCombo.getItems().isEmpty()) {
			hintLabel.setText(I18nUtil.get("bus.profileEditor.empty",
					"편집 가능한 배포 병원 설정이 없습니다. (report_templates 확인 필요)"));
			setEditorDisabled(true);
			return;
		}
		// The hint is chosen from editable at this point, so setEditable must be called before
		// firstShown.
		hintLabel.setText(I18nUtil.get(editable ? "bus.profileEditor.hint" : "bus.profileEditor.readOnly",
				editable ? "대상 병원을 선택하면 해당 소견·진단 설정을 편집할 수 있습니다."
						: "읽기 전용입니다. 조회만 가능하며, 편집은 관리자(admin)만 할 수 있습니다."));
		// Controls stay disabled until an institution is chosen, even for editors.
		setEditorDisabled(true);

		// 이벤트 바인딩 — 콤보 변경 시 템플릿 로드/바인딩/더티 초기화.
		institutionCombo.valueProperty().addListener((obs, ov, nv) -> onInstitutionSelected(nv));

		// 편집 변경 추적(더티).
		registerEditListeners();

		// 초기화 — 배포 원본 스냅샷으로 되돌림.
		resetBtn.setOnAction(e -> onReset());
	}

	/**
	 * 병원 선택 처리. 배포 정본(report_templates)에 있는 병원만 편집 대상.
	 */
	private void onInstitutionSelected(String institution) {
		// The target is cleared first, so a failed or blank selection leaves nothing for apply or
		// reset to write to.
		currentTemplate = null;
		currentFile = null;

		if (institution == null || institution.isBlank()) {
			setEditorDisabled(true);
			return;
		}

		// 조회는 편집 권한과 무관하게 가능하고, 편집 컨트롤은 editable 일 때만 활성.
		ReportTemplateManager.DeployedTemplate d =
				ReportTemplateManager.loadDeployedForEdit(institution.trim(), REPORT_TYPE);
		// Both the template and its file are required, because apply saves the one into the other.
		if (d == null || d.template == null || d.file == null) {
			hintLabel.setText(I18nUtil.get("bus.profileEditor.notEditable",
					"이 병원은 배포 정본(report_templates)에 없어 편집할 수 없습니다."));
			setEditorDisabled(true);
			return;
		}
		currentTemplate = d.template;
		currentFile = d.file;
		// Fields are bound even when read-only, so values can be viewed. Only the controls stay
		// disabled.
		setEditorDisabled(!editable);
		bindFields(currentTemplate);
		// This runs after bindFields. Binding happens under the loading guard, so a freshly loaded
		// profile starts clean.
		changed.set(false);
	}

	/** 템플릿 값을 컨트롤에 바인딩한다(loading 가드로 changed 오표시 방지). */
	private void bindFields(ReportTemplate t) {
		loading = true;
		try {
			ReportTemplate.Layout L = t.getLayout();
			List<String> natureOpts = (L != null) ? L.getNatureOptions() : null;
			List<String> shapeOpts = (L != null) ? L.getShapeOptions() : null;

			// Nature — 빈값 선두
			populateChoiceCombo(defaultNatureCombo, natureOpts, (L != null) ? L.getDefaultNature() : null);
			populateChoiceCombo(axillaDefaultNatureCombo, natureOpts, (L != null) ? L.getAxillaDefaultNature() : null);
			natureOptionsField.setText(joinCsv(natureOpts));
			// Shape
			populateChoiceCombo(defaultShapeCombo, shapeOpts, (L != null) ? L.getDefaultShape() : null);
			shapeOptionsField.setText(joinCsv(shapeOpts));
			// 권고/석회화
			recommendationOptionsField.setText(joinCsv((L != null) ? L.getRecommendationOptions() : null));
			calcificationOptionsField.setText(joinCsv((L != null) ? L.getCalcificationOptions() : null));
			// 요약 소견 3종 / OCR preset
			summaryFindingsCheck.setSelected(L != null && Boolean.TRUE.equals(L.getSummaryFindings()));
			String preset = (L != null && L.getOcr() != null) ? L.getOcr().getPreset() : null;
			ocrPresetCombo.setValue(preset != null ? preset : OCR_PRESET_UNSET);
			// 모식도 — diagram/legend 부재 시 범례 표시로 간주, 명시적 false 만 OFF.
			ReportTemplate.Diagram dg = (L != null) ? L.getDiagram() : null;
			// A missing diagram or legend counts as shown. Only an explicit false clears the box.
			legendCheck.setSelected(dg == null || dg.getLegend() == null || Boolean.TRUE.equals(dg.getLegend()));
			massScaleField.setText((dg != null && dg.getMassScale() != null) ? stripTrailingZero(dg.getMassScale()) : "");
			clockMinuteCheck.setSelected(L != null && Boolean.TRUE.equals(L.getClockMinutePrecision()));
		} finally {
			loading = false;
		}
	}

	/**
	 * 적용 — 편집 값을 템플릿에 반영하고 프로파일 파일에 즉시 저장한다.
	 */
	@Override
	public void onApply() {
		// Read-only mode never writes, even if apply is triggered.
		if (!editable) {
			return; // 읽기 전용 — 기록 차단.
		}
		if (currentTemplate == null || currentFile == null) {
			return;
		}
		ReportTemplate.Layout L = currentTemplate.getLayout();
		// Without a layout nothing is written, and changed stays set.
		if (L == null) {
			log.warn("[Report] 프로파일 편집 저장 실패 — layout null");
			return;
		}
		// 마커 크기 — 기록 전 [MASS_SCALE_MIN, MASS_SCALE_MAX] 로 clamp 후 UI 반영.
		Float massScale = parseMassScaleClamped(massScaleField.getText());
		if (massScale != null) {
			// The field is rewritten under the loading guard, so this programmatic setText does
			// not mark the editor as changed.
			loading = true;
			massScaleField.setText(stripTrailingZero(massScale));
			loading = false;
		}
		// UI → 모델(템플릿) 커밋.
		List<String> natureOpts = parseCsv(natureOptionsField.getText());
		List<String> shapeOpts = parseCsv(shapeOptionsField.getText());
		List<String> recoOpts = parseCsv(recommendationOptionsField.getText());
		List<String> calcOpts = parseCsv(calcificationOptionsField.getText());

		// Empty option lists are stored as null rather than as an empty list.
		L.setNatureOptions(natureOpts.isEmpty() ? null : natureOpts);
		L.setDefaultNature(blankToNull(defaultNatureCombo.getValue()));
		L.setAxillaDefaultNature(blankToNull(axillaDefaultNatureCombo.getValue()));
		L.setShapeOptions(shapeOpts.isEmpty() ? null : shapeOpts);
		L.setDefaultShape(blankToNull(defaultShapeCombo.getValue()));
		L.setRecommendationOptions(recoOpts.isEmpty() ? null : recoOpts);
		L.setCalcificationOptions(calcOpts.isEmpty() ? null : calcOpts);

		L.setSummaryFindings(summaryFindingsCheck.isSelected());
		L.setClockMinutePrecision(clockMinuteCheck.isSelected());

		String ocrPreset = ocrPresetCombo.getValue();
		// A blank preset clears only the preset and keeps any existing Ocr object. An Ocr object
		// is created only when a preset has to be stored.
		if (ocrPreset == null || ocrPreset.isBlank()) {
			if (L.getOcr() != null) {
				L.getOcr().setPreset(null);
			}
		} else {
			if (L.getOcr() == null) {
				L.setOcr(new ReportTemplate.Ocr());
			}
			L.getOcr().setPreset(ocrPreset);
		}

		// 모식도 — 없으면 생성 후 기록. massScale null = 기본 크기.
		if (L.getDiagram() == null) {
			L.setDiagram(new ReportTemplate.Diagram());
		}
		L.getDiagram().setLegend(legendCheck.isSelected());
		L.getDiagram().setMassScale(massScale);

		// On failure, changed stays set and the caches are left alone, so the edit can be retried.
		boolean ok = ReportTemplateManager.saveToDeployed(currentTemplate, currentFile);
		if (!ok) {
			MyFxAlert.showWarningBox(I18nUtil.get("bus.profileEditor.writeFail",
					"프로파일 파일 저장에 실패했습니다. (쓰기 권한 확인 필요)"), MyFxAlert.NORMAL_WAIT);
			return;
		}
		// 저장 성공 → 프로파일 캐시 무효화.
		invalidateProfileCaches();
		log.info("[Report] 병원 프로파일 편집 저장: institution='{}', file='{}'",
				currentTemplate.getInstitutionName(), currentFile.getName());
		changed.set(false);
	}

	/**
	 * 초기화 — 이 프로파일 파일을 배포 원본 스냅샷으로 되돌리고 편집 UI를 재바인딩한다.
	 */
	private void onReset() {
		if (currentFile == null) {
			return;
		}
		boolean y = MyFxAlert.showConfirmBox(I18nUtil.get("bus.profileEditor.reset", "배포 기본값으로 초기화"),
				I18nUtil.get("bus.profileEditor.resetConfirm",
						"이 프로파일을 배포 기본값으로 되돌립니다. 편집 내용은 사라집니다. 계속할까요?"));
		if (!y) {
			return;
		}
		// false means no deployed snapshot exists for this file. The file is then left untouched.
		boolean ok = ReportTemplateManager.restoreDeployed(currentFile);
		if (!ok) {
			MyFxAlert.showWarningBox(I18nUtil.get("bus.profileEditor.resetNoSnapshot",
					"되돌릴 배포 원본 스냅샷이 없습니다. (편집 이력 없음)"), MyFxAlert.NORMAL_WAIT);
			return;
		}
		// 파일 교체 후 재로딩+재바인딩, 프로파일 캐시 무효화.
		ReportTemplateManager.DeployedTemplate d =
				ReportTemplateManager.loadDeployedForEdit(currentTemplate.getInstitutionName(), REPORT_TYPE);
		if (d != null && d.template != null) {
			currentTemplate = d.template;
			currentFile = d.file;
			bindFields(currentTemplate);
		}
		invalidateProfileCaches();
		changed.set(false);
		// currentFile may have been replaced by the reload above.
		log.info("[Report] 병원 프로파일 배포 기본값 복원: file='{}'", currentFile.getName());
	}

	/** 프로파일 캐시(OCR 파싱 설정 + 리포트 데이터셋) 무효화 — 저장/초기화 직후 호출. */
	static void invalidateProfileCaches() {
		// Both the OCR parsing settings and the report data set cache profile data, so both are
		// invalidated.
		OCRParsingConfig.invalidateCache();
		ReportDataSet.getInstance().invalidateProfileCache();
	}

	/**
	 * 편집 변경 추적 — 로드 중(loading)이 아닐 때 changed 만 세팅.
	 */
	private void registerEditListeners() {
		Runnable mark = () -> {
			if (!loading) {
				changed.set(true);
			}
		};
		defaultNatureCombo.valueProperty().addListener((obs, o, n) -> mark.run());
		natureOptionsField.textProperty().addListener((obs, o, n) -> mark.run());
		axillaDefaultNatureCombo.valueProperty().addListener((obs, o, n) -> mark.run());
		defaultShapeCombo.valueProperty().addListener((obs, o, n) -> mark.run());
		shapeOptionsField.textProperty().addListener((obs, o, n) -> mark.run());
		recommendationOptionsField.textProperty().addListener((obs, o, n) -> mark.run());
		calcificationOptionsField.textProperty().addListener((obs, o, n) -> mark.run());
		summaryFindingsCheck.selectedProperty().addListener((obs, o, n) -> mark.run());
		ocrPresetCombo.valueProperty().addListener((obs, o, n) -> mark.run());
		legendCheck.selectedProperty().addListener((obs, o, n) -> mark.run());
		massScaleField.textProperty().addListener((obs, o, n) -> mark.run());
		clockMinuteCheck.selectedProperty().addListener((obs, o, n) -> mark.run());

		// 선택지를 편집하면 기본 Nature/Shape 콤보 항목을 동기화한다. 기본 Nature 와 액와 기본 Nature 는
		// 같은 natureOptionsField 를 참조하므로 둘 다 갱신. 현재 선택값은 선택지에 남아 있으면 유지한다.
		natureOptionsField.textProperty().addListener((obs, o, n) -> {
			refreshChoiceCombo(defaultNatureCombo, natureOptionsField.getText());
			refreshChoiceCombo(axillaDefaultNatureCombo, natureOptionsField.getText());
		});
		shapeOptionsField.textProperty().addListener(
				(obs, o, n) -> refreshChoiceCombo(defaultShapeCombo, shapeOptionsField.getText()));
	}

	/**
	 * 콤보를 현재 선택지(빈값 선두)로 재구성한다. 이전 선택값이 여전히 선택지에 있으면 유지한다.
	 * loading 중엔 갱신하지 않는다(로드 시점엔 bindFields 가 콤보를 채운다).
	 */
	private void refreshChoiceCombo(ComboBox<String> combo, String csv) {
		// During bindFields, setting the options text fires this listener. Skipping it here keeps
		// the items that populateChoiceCombo just built, including an out-of-list current value.
		if (loading) {
			return;
		}
		String prev = combo.getValue();
		List<String> items = new ArrayList<>();
		// The leading empty item stands for "unset". blankToNull turns it into null on apply.
		items.add("");
		items.addAll(parseCsv(csv));
		// The previous selection is restored only if it is still among the parsed options.
		boolean keep = (prev != null) && items.contains(prev);
		combo.getItems().setAll(items);
		if (keep) {
			combo.setValue(prev);
		}
	}

	// ------------------------------------------------------------------
	// 컨트롤 상태 / 변환 유틸
	// ------------------------------------------------------------------

	/** 편집 컨트롤 활성/비활성. */
	private void setEditorDisabled(boolean disabled) {
		defaultNatureCombo.setDisable(disabled);
		natureOptionsField.setDisable(disabled);
		axillaDefaultNatureCombo.setDisable(disabled);
		defaultShapeCombo.setDisable(disabled);
		shapeOptionsField.setDisable(disabled);
		recommendationOptionsField.setDisable(disabled);
		calcificationOptionsField.setDisable(disabled);
		summaryFindingsCheck.setDisable(disabled);
		ocrPresetCombo.setDisable(disabled);
		legendCheck.setDisable(disabled);
		massScaleField.setDisable(disabled);
		clockMinuteCheck.setDisable(disabled);
		// The reset button is disabled together with the fields, so read-only users cannot restore
		// a snapshot.
		resetBtn.setDisable(disabled);
	}

	/** 콤보를 선택지로 채운다. 빈 항목을 선두에 둬 미지정을 선택할 수 있게 한다. */
	private static void populateChoiceCombo(ComboBox<String> combo, List<String> items, String value) {
		List<String> all = new ArrayList<>();
		all.add("");
		if (items != null) {
			all.addAll(items);
		}
		// A stored default that is not among the options is appended so it is shown and saved back
		// unchanged. For example options [A, B] with value C give ["", A, B, C].
		if (value != null && !value.isBlank() && !all.contains(value)) {
			all.add(value); // 선택지에 없는 현재값 보존
		}
		combo.getItems().setAll(all);
		combo.setValue((value != null && !value.isBlank()) ? value : "");
	}

	/** 빈/공백 콤보값 → null(=미지정), 그 외는 trim. */
	private static String blankToNull(String v) {
		return (v == null || v.isBlank()) ? null : v.trim();
	}

	private static String joinCsv(List<String> items) {
		// This joins with ", ". parseCsv splits on "," and trims, so a bind-then-apply round trip
		// keeps the list unchanged.
		return (items == null || items.isEmpty()) ? "" : String.join(", ", items);
	}

	/**
	 * 마커 크기 파싱 + clamp([MASS_SCALE_MIN, MASS_SCALE_MAX]). 빈 값, "." 또는 숫자가 아닌 입력은
	 * null(기본 크기)을 돌려준다.
	 */
	private static Float parseMassScaleClamped(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		// The text filter lets "" and "." through while typing. Float.parseFloat accepts "12." and
		// ".5" but not a lone ".".
		if (t.isEmpty() || t.equals(".")) {
			return null; // 빈/부분 입력 — 기본
		}
		try {
			float s = Float.parseFloat(t);
			if (s < MASS_SCALE_MIN) {
				log.info("[Report] massScale {} < {} — 하한으로 clamp", s, MASS_SCALE_MIN);
				s = MASS_SCALE_MIN;
			} else if (s > MASS_SCALE_MAX) {
				log.info("[Report] massScale {} > {} — 상한으로 clamp", s, MASS_SCALE_MAX);
				s = MASS_SCALE_MAX;
			}
			return s;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 24.0 → "24", 24.5 → "24.5" (정수는 소수점 없이 표시). */
	private static String stripTrailingZero(float v) {
		// Whole values drop the fraction. The int cast is exact for values in the clamped range of
		// 1 to 100.
		return (v == Math.rint(v)) ? String.valueOf((int) v) : String.valueOf(v);
	}

	private static List<String> parseCsv(String text) {
		List<String> out = new ArrayList<>();
		if (text == null || text.isBlank()) {
			return out;
		}
		for (String part : text.split(",")) {
			String v = part.trim();
			// Entries are trimmed, blanks are dropped and duplicates are removed, keeping
			// first-seen order. For example "a, b, a, ," gives [a, b].
			if (!v.isEmpty() && !out.contains(v)) {
				out.add(v);
			}
		}
		return out;
	}
}
