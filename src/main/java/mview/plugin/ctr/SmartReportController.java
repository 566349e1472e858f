/*
 * Drives the breast-ultrasound smart-report screen. It shows two ultrasound images with AI
 * overlays, a mass table bound directly to the ReportDataSet special-data list, a breast diagram,
 * and free-text and conclusion fields. JavaFX calls initialize first, and external_init then runs
 * its setup once; fromBreastUstoSmartReport, or beginPreviewRestore followed by
 * finishPreviewRestore, loads report data into the controls, groups the masses and redraws. Radio
 * buttons, the mass table and the comment dialogs write into the shared ReportDataSet and BUSData
 * singletons, and syncReportDataFromUI copies the remaining controls back before preview or save.
 * Save and save-and-close both pass through preSaveCheck, which validates the masses first.
 * Profile gating shows or hides the non-classic controls according to the report style, which is
 * loaded asynchronously on entry.
 */
package mview.plugin.ctr;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;
import javafx.stage.Stage;
import javafx.stage.Window;

import mview.plugin.util.AsyncTaskManager;
import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.ReportMaker;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.MassModel;
import mview.plugin.mod.diagram.BreastDiagramVectorRenderer;
import mview.plugin.mod.AmRect;
import mview.plugin.mod.AmText;
import mview.plugin.mod.BreastImagePane;
import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.cmn.Viewport;
import mdcpk.ctr.CommentWriteController;
import mdcpk.etc.Pair;
import mdcpk.fx.MyFxAlert;
import mdcpk.fx.MyFxResizedTracker;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;
import mdcpk.mod.StudyModel;
import mdcpk.mod.UserModel;
import mdcpk.ocr.OCRParsingConfig;
import mdcpk.rpt.BaseReportData;
import mdcpk.rpt.BaseReportMaker;
import mdcpk.rpt.EditableArea;
import mdcpk.rpt.LoadedReport;
import mdcpk.rpt.ReportStyle;
import mdcpk.rpt.ReportTemplateManager;
import mdcpk.shortcut.ShortcutItem;
import mdcpk.shortcut.Shortcuts;
import mdcpk.stat.UsageStatistics;
import mdcpk.ui.manager.WindowPositionManager;
import mdcpk.util.BreastImageExporter;
import mdcpk.util.core.NumberUtil;
import mdcpk.util.ui.EventHandlerUtils;
import mdcpk.util.ui.JavaFXUtil;

import mview.plugin.bus.BusCommentTableRow;
import mview.plugin.bus.BusEditableLabel;
import mview.plugin.bus.BusReadOnly;
import mview.plugin.bus.BusSessionContext;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;
import mview.plugin.service.AiDataReceiver;
import mview.plugin.service.BusReportSaveService;
import mview.plugin.service.DiagnosisManager;
import mview.plugin.service.ReportDataTransformer;
import mview.plugin.service.ReportLayoutManager;
import mview.plugin.service.ReportService;
import mview.plugin.service.SegmentationDrawingManager;
import mview.plugin.service.UIManager;
import mview.plugin.ui.TableMaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most report state lives in the ReportDataSet and BUSData singletons rather than in this
 * instance. The fields here hold FXML nodes, overlay shapes for the two image panes and the table
 * helper. A few guards, such as initialized and saveAndCloseInProgress, stop one-time setup and
 * the close path from running twice.
 */
public class SmartReportController implements Initializable {
	protected static Logger log = LoggerFactory.getLogger(SmartReportController.class);
	
	/**
	 * 윈도우 위치 관리자 - 종료 시 보류 중인 위치 저장을 반영
	 */
	private final WindowPositionManager positionManager = WindowPositionManager.getInstance();

	/** Save & Close 중복 실행 방지 플래그. */
	private boolean saveAndCloseInProgress = false;

	/**
	 * Report Layout Manager - 레이블 데이터 준비 (환자 정보, 검사 정보 등)
	 */
	private final ReportLayoutManager layoutManager = new ReportLayoutManager();

	/**
	 * Diagnosis Manager - Mass 추가/삭제, 그룹 관리, 라디오 버튼 설정
	 */
	private final DiagnosisManager diagnosisManager = new DiagnosisManager();

	/**
	 * Report Service - 리포트 데이터 검증 및 면적 플래그 갱신
	 */
	private final ReportService reportService = new ReportService();

	/** 리포트 저장/사용자 정보 갱신/LoadedReport 변환 서비스. */
	private final BusReportSaveService busReportSaveService = new BusReportSaveService();

	/**
	 * UI Manager - ImageListView 셀 팩토리 생성 및 리포트 데이터 기반 UI 복원
	 */
	private final UIManager uiManager = new UIManager();

	/** 결과화면 데이터 → 리포트 데이터 변환 서비스. */
	private final ReportDataTransformer dataTransformer = new ReportDataTransformer();

	/**
	 * Segmentation Drawing Manager - 세그멘테이션 그리기 모드 설정
	 */
	private final SegmentationDrawingManager drawingManager = new SegmentationDrawingManager();

	/**
	 * Objects ending in 1 belong to the first image pane and those ending in 2 to the second.
	 * amResTx shows the diagnosis text and amNum the one-based image number. srResEndProc detaches
	 * and reattaches them on every redraw, so one instance serves each pane for the screen's whole
	 * life.
	 */
	private final AmText amResTx1 = new AmText();
	private final AmText amResTx2 = new AmText();
	private final AmText amNum1 = new AmText();
	private final AmText amNum2 = new AmText();
	/**
	 * Receives every table column in initializeGuardAndComponents before its init, init2 and init3
	 * calls run. It also owns the checked-row map and the per-column check-all flags that the
	 * group, delete, save and preview actions read.
	 */
	private final TableMaker tableMaker = new TableMaker(this, true);
	/**
	 * selectSpecialTable sets this true while it selects matching rows. specialTableItemSelected
	 * then refreshes only the diagram and returns early, so a selection made from the image list
	 * does not drive the image list back to another image.
	 */
	private final BooleanProperty selectedFromImagelist = new SimpleBooleanProperty(false);

	/**
	 * The Len rectangles mark the size-reading area and the Pos rectangles the position-reading
	 * area. Unsuffixed ones go on the first pane and the 2 ones on the second.
	 * initializeOCRAndResizeTracker gives all four a 200 x 300 rectangle at the origin, green for
	 * Len and magenta for Pos.
	 */
	private final AmRect _amRcAreaLenOCR = new AmRect();
	private final AmRect _amRcAreaPosOCR = new AmRect();
	private final AmRect _amRcAreaLenOCR2 = new AmRect();
	private final AmRect _amRcAreaPosOCR2 = new AmRect();

	/**
	 * Both image views are created in initializeGuardAndComponents, so the slots stay null until
	 * external_init has run. Index 0 lives in fxContApn1 and index 1 in fxContApn2.
	 */
	public ImageView[] fxDisplayImg = new ImageView[2];

	/**
	 * The data items shown in the two panes. Slot 0 is the selected image, and slot 1 is either
	 * the next image or the second image number of the selected mass. A null slot makes
	 * processDisplayItem clear that pane's image.
	 */
	public BUSDataItem[] itemDisplay = new BUSDataItem[2];
	public Config cfg = Config.getInstance();
	
	/**
	 * Segmentation Sync Handler - 커스텀 Segmentation 서버 추가/삭제
	 */
	private final SmartReportSegSyncHandler segSyncHandler = new SmartReportSegSyncHandler();

	/**
	 * Signature Dialog Handler - 서명/Method Sentence 다이얼로그
	 */
	private final SmartReportSignatureDialogHandler signatureDialogHandler = new SmartReportSignatureDialogHandler();

	@FXML
	ScrollPane scrollInfos;
	@FXML
	AnchorPane fxContApn1;
	@FXML
	AnchorPane fxContApn2;
	@FXML
	AnchorPane fxPaneImages;
	@FXML
	ToolBar fxTbImages;
	@FXML
	VBox fxVBoxImage;

	@FXML
	Label labelDummy;
	/**
	 * registerRadioButtonListeners turns a toggle's position inside its group into the index
	 * passed to the enum's getType. The order of the toggles in the layout therefore decides which
	 * enum value is stored.
	 */
	@FXML
	ToggleGroup fxTgPurpose;
	@FXML
	ToggleGroup fxTgBreastcomposition;
	@FXML
	ToggleGroup fxTgDuctdilatration;

	@FXML
    private AnchorPane smartReportPane;

    @FXML
    private Button fxSubmitBtn;

    @FXML
    private Button fxSaveCloseBtn;

    @FXML
    private ListView<String> ImageListView;
	@FXML
	private Pane breast_container;
	@FXML
	private StackPane breast_stack;
	/**
	 * Its items are the ReportDataSet special-data list itself, so additions, removals and edits
	 * made through the table land directly in the shared report data.
	 */
	@FXML
	private TableView<MassModel> specialTable;
	@FXML
	private TableColumn<MassModel, String> tableIndexColumn;
	@FXML
	private TableColumn<MassModel, Boolean> lineColumnCheck;
	@FXML
	private TableColumn<MassModel, String> lineComment;
	@FXML
	private TableColumn<MassModel, String> imageNumberColumn;
	@FXML
	private TableColumn<MassModel, String> anatomicalPlaneColumn;
	@FXML
	private TableColumn<MassModel, String> natureColumn;
	@FXML
	private TableColumn<MassModel, String> positionColumn;
	@FXML
	private TableColumn<MassModel, String> sizeColumn;
	@FXML
	private TableColumn<MassModel, String> modifiableCategoryColumn;
	@FXML
	private TableColumn<MassModel, String> categoryColumn;
	@FXML
	private TableColumn<MassModel, String> echopatternColumn;
	@FXML
	private TableColumn<MassModel, String> shapeColumn;
	@FXML
	private TableColumn<MassModel, String> orientationColumn;
	@FXML
	private TableColumn<MassModel, String> marginColumn;
	@FXML
	private TableColumn<MassModel, String> lesionBoundaryColumn;
	@FXML
	private TableColumn<MassModel, String> acousticPosteriorColumn;
	@FXML
	private TableColumn<MassModel, String> surroundingTissueColumn;
	@FXML
	private TableColumn<MassModel, String> calcificationsColumn;
	@FXML
	private TableColumn<MassModel, String> lymphNodesColumn;
	@FXML
	private TableColumn<MassModel, String> vascularityColumn;
	@FXML
	private TableColumn<MassModel, String> associatedFeatureColumn;
	/**
	 * Per-attribute include columns. setLoadConfig and the check-all flags in tableMaker decide
	 * their initial state for every mass.
	 */
	@FXML
	private TableColumn<MassModel, Boolean> modifiableCategoryColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> echopatternColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> shapeColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> orientationColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> marginColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> lesionBoundaryColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> acousticPosteriorColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> surroundingTissueColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> associatedFeatureColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> calcificationsColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> lymphNodesColumnCheck;
	@FXML
	private TableColumn<MassModel, Boolean> vascularityColumnCheck;

	@FXML
	private Button signatureBtn;
	/** Method Sentence 에디터 열기 버튼 — 비클래식 프로파일에서만 노출. */
	@FXML
	private Button methodSentenceBtn;
	@FXML
	private Button defaultButton;
	/**
	 * 소견 / Comment / Impression TextArea.
	 */
	@FXML
	private TextArea rightBreastTextArea;
	@FXML
	private TextArea leftBreastTextArea;
	@FXML
	private TextArea rightAxillaTextArea;
	@FXML
	private TextArea leftAxillaTextArea;
	@FXML
	private TextArea impressionTextArea;
	/** 결론 섹션 ① — overall BI-RADS 콤보. 비클래식 프로파일에서만 노출. */
	@FXML
	private ComboBox<String> overallBiradsCombo;
	/** 결론 섹션 ② — follow-up recommendation 콤보. */
	@FXML
	private ComboBox<String> recommendationCombo;
	/** 결론 섹션 ② — recommendation 행 컨테이너. */
	@FXML
	private HBox recommendationRow;
	/** (1)~(3) 소견요약 행 컨테이너 — 리포트 스타일의 요약 소견 설정 시에만 노출. */
	@FXML
	private VBox summaryFindingsBox;
	/** (1)~(3) 소견요약 값 레이블 — "항목 : 값" 형식. */
	@FXML
	private Label summaryMicrocalcValueLabel;
	@FXML
	private Label summaryDuctValueLabel;
	@FXML
	private Label summaryLymphValueLabel;
	/** (1)~(3) 항목별 숨김 체크. */
	@FXML
	private CheckBox summaryMicrocalcHideChk;
	@FXML
	private CheckBox summaryDuctHideChk;
	@FXML
	private CheckBox summaryLymphHideChk;
	@FXML
	private TextArea commentTextArea;
	/** Comment↔Impression 토글. selected=impression 모드. */
	@FXML
	private ToggleButton conclusionToggleBtn;
	/** 결론 콤보 복원 중 자동채움/선호 저장 억제 가드. */
	private boolean isRestoringConclusion = false;
	/** 결론 토글 기본값 적용 중 선호 재저장 억제 가드. */
	private boolean isApplyingConclusionDefault = false;

	@FXML
	private Button loadButton;
	@FXML
	private Button groupButton;
	@FXML
	private Button ungroupButton;
	@FXML
	private Button rowPlusButton;
	@FXML
	private Button rowMinusButton;
	/**
	 * 유효하지 않은 Mass 일괄 삭제 버튼 — 무효 Mass가 있을 때만 노출.
	 */
	@FXML
	private Button deleteInvalidButton;
	/** 약참조로 등록한 specialData listener가 수거되지 않도록 보관하는 강한 참조. */
	private javafx.collections.ListChangeListener<MassModel> deleteInvalidListListenerRef;
	@FXML
	private Button expandButton;
	@FXML
	private RadioButton target_radio_button;
	@FXML
	private RadioButton screening_radio_button;
	@FXML
	private RadioButton homogeneous_fat_radio_button;
	@FXML
	private RadioButton homogeneous_fibroglandular_radio_button;
	@FXML
	private RadioButton heterogeneous_radio_button;
	@FXML
	private RadioButton duct_left_radio_button;
	@FXML
	private RadioButton duct_right_radio_button;
	@FXML
	private RadioButton duct_bilateral_radio_button;
	@FXML
	private RadioButton duct_none_radio_button;
	@FXML
	private Label patient_label;
	@FXML
	private Label modality_label;
	@FXML
	private Label body_part_label;
	@FXML
	private Label study_date_label;
	@FXML
	private Label report_date_label;
	@FXML
	private TextField breast_radius_value;
	@FXML
	private Label physician_label;
	@FXML
	private CheckBox diagnosisChkBtn;
	@FXML
	private CheckBox fxChkShowGradCam;
	@FXML
	private CheckBox fxChkShowSegmentation;
	@FXML
	private CheckBox cbModifyAxis;
	@FXML
	private Button saveCloseButton;
	@FXML
	private Button backBtn;
	@FXML
	private HBox fxMassControlButtonGroup;
	@FXML
	private Button fxSurgicalConsentButton;
	@FXML
	private Button fxSetDefaultBtn;

	/**
	 * breast_pane is created in initializeGuardAndComponents and stays null until then. The
	 * clipboard copy and file save paths check for that before taking a snapshot.
	 */
	private boolean is_drawing = false;
	private BreastImagePane breast_pane = null;
	private MyFxResizedTracker resizeTracker = null;
	/**
	 * Kept in step with DiagnosisManager: group and autogroup push it in and read it back, and
	 * defaultBtnAction resets it to 1. registerBreastRadiusInputAndFinalizers raises it to one
	 * more than the largest loaded group number.
	 */
	private int next_group_number = 1; ///< 다음에 부여할 그룹 번호
	/**
	 * Starts at 6 and is reloaded from config in loadConfigurationsAndDefaults. refreshBreastPane
	 * copies it into the report data on every redraw, so a new value only reaches the diagram on
	 * the next refresh.
	 */
	private int breast_radius = 6; ///< 유방 모식도 반경
	/**
	 * Scene coordinates of the most recent right-click on an image pane. The context-menu handler
	 * overwrites them before converting them into image pixels.
	 */
	private double xOffset = 0.0;
	private double yOffset = 0.0;
	
	/**
	 * 초기 셀 색상 설정 여부 플래그
	 */
	private boolean isOnlyInitialCellColorSetting = false;
	
	/**
	 * Set to true only when the user confirms the empty-values warning in previewAlert.
	 */
	private boolean alertchk = false;
	/**
	 * Makes external_init run its setup only once, even though beginPreviewRestore calls it on
	 * every return from the preview.
	 */
	private boolean initialized = false;
	
	/**
	 * 수술 동의서 모드 플래그
	 */
	private boolean isSurgicalConsentMode = false;

	/**
	 * 모식도 캡처 배율 — 원본 대비 3배 해상도로 snapshot.
	 */
	private static final double BREAST_SNAPSHOT_SCALE = 3.0;
	
	/** 리포트 스타일에 권장사항 옵션이 없을 때 쓰는 기본 콤보 옵션. */
	private static final List<String> DEFAULT_RECOMMENDATION_OPTIONS =
			List.of("6-month follow-up", "1-year follow-up",
					"Annual screening", "Routine screening", "Tissue diagnosis");

	/** (1)~(3) 소견요약 행 — 라벨, 고정 서술, 숨김 체크와 플래그 getter/setter 연결. */
	private List<SummaryField> summaryFields;

	/** 유효한 카테고리 문자열(대문자) 집합. */
	private static final Set<String> VALID_CATEGORIES = Arrays.stream(Enums.Category.getStrings())
			.map(String::toUpperCase).collect(Collectors.toSet());

	/** 소견요약 한 행의 바인딩. */
	private record SummaryField(Label valueLabel, String itemLabel, String fixedText,
	                           CheckBox hideChk,
	                           java.util.function.BiConsumer<ReportData, Boolean> hideSetter,
	                           java.util.function.Function<ReportData, Boolean> hideGetter) {}

	/**
	 * Scans every entry and collects the keys whose value equals the given one, using
	 * Objects.equals so a null value matches entries mapped to null. It returns an empty set when
	 * nothing matches. For example, {a=1, b=2, c=1} with value 1 yields {a, c}.
	 */
	public static <T, E> Set<T> getKeysByValue(Map<T, E> map, E value) {
		Set<T> keys = new HashSet<> ();
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if(Objects.equals(value, entry.getValue())) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	public AnchorPane getSmartReportPane() {
		return smartReportPane;
	}

	/**
	 * Rebuilds both image panes from the two itemDisplay slots. It reads the diagnosis checkbox
	 * once and hands the same value to both panes. When BUSData holds no items, the checkbox is
	 * also unticked and disabled so it cannot be turned back on.
	 */
	public void srResEndProc() {
		BUSData bd = BUSData.getInstance();
		// The referring physician's name is the key used to look up the stored size and position
		// areas in processDisplayItem.
		String strRefPhysicianName = bd.getStudy().getRefPhysicianName();

		// Clearing all children removes the segmentation, Grad-CAM and text nodes from the
		// previous pass, so each call redraws from scratch and nodes do not pile up.
		initializeDisplayPanes();
		boolean diagnosisChk = diagnosisChkBtn.isSelected();
		if (bd.size() <= 0) {
			diagnosisChkBtn.setSelected(false);
			diagnosisChkBtn.setDisable(true);
		}
		
		// Handlers are removed first because processDisplayItem reinstalls one only when the pane
		// has an item and custom segmentation is enabled in config.
		clearContextMenus();
		processDisplayItem(0, fxContApn1, fxDisplayImg[0], amResTx1, amNum1, _amRcAreaLenOCR, _amRcAreaPosOCR, bd, strRefPhysicianName,
				diagnosisChk);
		processDisplayItem(1, fxContApn2, fxDisplayImg[1], amResTx2, amNum2, _amRcAreaLenOCR2, _amRcAreaPosOCR2, bd, strRefPhysicianName,
				diagnosisChk);
	}

	/**
	 * Leaves each pane holding only its image view. It needs fxDisplayImg to be filled, which
	 * happens in external_init.
	 */
	private void initializeDisplayPanes() {
		fxContApn1.getChildren().clear();
		fxContApn1.getChildren().add(fxDisplayImg[0]);
		fxContApn2.getChildren().clear();
		fxContApn2.getChildren().add(fxDisplayImg[1]);
	}

	private void clearContextMenus() {
		fxContApn1.setOnContextMenuRequested(null);
		fxContApn2.setOnContextMenuRequested(null);
	}

	/**
	 * For a filled slot, it converts the DICOM buffered image to an FX image and obtains a
	 * viewport that fits the source into the pane. It then draws the overlays, places the
	 * diagnosis and number labels, optionally installs the segmentation context menu and, with
	 * diagnosis shown, reattaches the area rectangles.
	 */
	private void processDisplayItem(int index, AnchorPane pane, ImageView imageView, AmText amResTx, AmText amNum, 
			AmRect amRcAreaLen, AmRect amRcAreaPos, BUSData bd, String strRefPhysicianName, boolean diagnosisChk) {
		if (itemDisplay[index] != null) {
			Image imgDcm = SwingFXUtils.toFXImage(itemDisplay[index].getDcmImg().getBufferedImage(), null);
			imageView.setImage(imgDcm);
			// The returned viewport maps source pixels to pane coordinates. The image view's fit
			// size comes from it, and later overlays use it for the same mapping.
			Viewport vp = AiDataReceiver.loadAttach(bd.getStudy(), itemDisplay[index].getDcmImg(), pane);
			imageView.setFitWidth(vp.getDestWidth());
			imageView.setFitHeight(vp.getDestHeight());
			vp.setVp(imageView);
			drawSegmentationsAndGradCams(itemDisplay[index], pane, vp);

			amNum.setColor(Color.rgb(0, 255, 0, 0.7));
			amNum.setTextSize(25);
			BiRadsImageModel imgModel = itemDisplay[index].getBiRadsImage();
			AmText amDiag = (imgModel != null) ? imgModel.getAmDiagText() : null;
			// The diagnosis text is shown only when the image model exists, has a diagnosis text
			// object and reports its diagnosis as done; otherwise an empty string is drawn.
			String temp = (amDiag != null && imgModel.isDiagnosisDone()) ? amDiag.getText() : "";
			// The label shows only when BUSData is not empty and the diagnosis box is ticked. (0,
			// 55) is a position in source coordinates near the top-left of the image.
			textOnImage(amResTx, temp, pane, vp, !bd.isEmpty() && diagnosisChk, 0, 55);
			// Takes the point 40 pixels in from the pane's bottom-right corner and converts it to
			// source coordinates, because textOnImage expects source coordinates and maps them
			// back itself. The number label therefore stays near that corner whatever the zoom.
			Point ptBR = vp.dst2src(pane.getWidth() - 40, pane.getHeight() - 40, 0);
			double dRight = ptBR.x;
			double dBottom = ptBR.y;
			// getIndex is zero-based, so the first item is labelled 1.
			textOnImage(amNum, String.format("%d", itemDisplay[index].getIndex() + 1), pane, vp, true, dRight, dBottom);

			if (cfg.getBoolean("bus/customsegmentation/enable", false)) {
				setContextmenu(pane, vp, itemDisplay[index], diagnosisChk);
			}
	
			// The viewport is stored on the item so the axis-drag handler can later map
			// segmentation edits through item.getViewport(). When no area is stored for the
			// physician, the rectangle keeps whatever rectangle it had before.
			if (diagnosisChk) {
				itemDisplay[index].setViewport(vp);

				Rectangle rcStored = itemDisplay[index].getSizeArea(strRefPhysicianName);
				if (rcStored != null) {
					amRcAreaLen.setRectangle(rcStored);
				}
				// Detaching first moves the shape from the other pane, or from the previous pass,
				// rather than adding it a second time.
				amRcAreaLen.detach();
				amRcAreaLen.reattach(pane);
				Rectangle rcStored2 = itemDisplay[index].getPositionArea(strRefPhysicianName);
				if (rcStored2 != null) {
					amRcAreaPos.setRectangle(rcStored2);
				}
				amRcAreaPos.detach();
				amRcAreaPos.reattach(pane);
			}
		} else {
			// Only the image is cleared here; the overlays were already removed by
			// initializeDisplayPanes.
			imageView.setImage(null);
		}
	}

	/**
	 * Walks every ROI of the item. ROIs without an image model are skipped, so a partly filled
	 * item still draws the ROIs it has.
	 */
	private void drawSegmentationsAndGradCams(BUSDataItem item, AnchorPane pane, Viewport vp) {
		for (int roi = 0; roi < item.getRoiCount(); roi++) {
			BiRadsImageModel imgModel = item.getBiRadsImage(roi);
			if (imgModel != null) {
				drawSegmentations(imgModel, pane, vp);
				drawGradCam(imgModel, pane, vp);
			}
		}
	}

	/**
	 * Draws nothing unless the segmentation box is ticked. Every data model that has a
	 * segmentation attaches it to the pane through the viewport, together with its segmentation
	 * type and the long-axis display setting from config.
	 */
	private void drawSegmentations(BiRadsImageModel imgModel, AnchorPane pane, Viewport vp) {
		if (fxChkShowSegmentation.isSelected()) {
			for (BiRadsDataModel dataModel : imgModel.getBiRadsData()) {
				if (dataModel.getSegmentation() != null) {
					dataModel.getSegmentation().attachPane(pane, vp, Config.getInstance().getBoolean("bus/diagnosis/showlongaxis", true),
							Config.getInstance().getBoolean("bus/diagnosis/showlongaxis", true), dataModel.getSegType());
				}
			}
		}
	}

	/**
	 * Adds the heat map only for categories 4A, 4B, 4C, 5 and 6, and only when the Grad-CAM box is
	 * ticked. The crop rectangle's two corners are mapped to pane coordinates, and the image is
	 * stretched between them at 30% opacity.
	 */
	private void drawGradCam(BiRadsImageModel imgModel, AnchorPane pane, Viewport vp) {
		if (fxChkShowGradCam.isSelected()) {
			Enums.Category curCat = imgModel.getCategory();
			ImageView ivGradCam = imgModel.getGradCam();
			if (ivGradCam != null && (curCat == Enums.Category.C4A || curCat == Enums.Category.C4B || curCat == Enums.Category.C4C ||
					curCat == Enums.Category.C5 || curCat == Enums.Category.C6)) {
				Rectangle rc = imgModel.getCropRect();
				Point d1 = vp.src2dst(rc.x, rc.y, 0);
				Point d2 = vp.src2dst(rc.x + rc.w, rc.y + rc.h, 0);
				ivGradCam.setX(d1.x);
				ivGradCam.setY(d1.y);
				ivGradCam.setFitWidth(d2.x - d1.x);
				ivGradCam.setFitHeight(d2.y - d1.y);
				ivGradCam.setOpacity(0.3);
				// 중복 노드 추가 방지
				if (!pane.getChildren().contains(ivGradCam)) {
					pane.getChildren().add(ivGradCam);
				}
			}
		}
	}

	/**
	 * Always detaches first, so passing bDisplay false removes text left from the last pass. x and
	 * y are source coordinates, and resetDestCoordinates converts them with the viewport after the
	 * node is back in the pane.
	 */
	public void textOnImage(AmText at, String st, AnchorPane anchor, Viewport vp, boolean bDisplay, double x, double y) {
		
		at.detach();
		if (bDisplay) {
			at.setSourceData(st, x, y);
			at.reattach(anchor);
			at.resetDestCoordinates(vp);
		}
	}

	// 이미지 리스트의 선택 항목과 그 다음 항목을 두 뷰에 표시
	public void setViewerImage() {
		// Adds list keys for new items, then fills both display slots from the current selection,
		// or from the first item when nothing is selected, and redraws. For example, with three
		// items and the third selected, slot 0 gets item 2 and slot 1 stays null.
		BUSData bd = BUSData.getInstance();
		List<String> listItems = ImageListView.getItems();
		MultipleSelectionModel<String> selectModel = ImageListView.getSelectionModel();

		// Keys are index strings from "0" to size-1. A key is added only when missing, so repeated
		// calls do not duplicate entries, and no entries are ever removed here.
		for(int i = 0; i < bd.size(); i++){
			String strKeyName = Integer.toString(i);
			if (!listItems.contains(strKeyName)) {
				listItems.add(strKeyName);
			}
		}

		if(selectModel != null && !selectModel.isEmpty()){
			ImageListView.setSelectionModel(selectModel);
			int nSel = selectModel.getSelectedIndex();
			try {
				if (0 <= nSel && nSel < bd.size()) {
					itemDisplay[0] = bd.getBUSData(nSel);
				}
				else {
					itemDisplay[0] = null;
				}

				// The second pane shows the item after the selection, and stays empty when the
				// last image is selected.
				if (0 <= nSel+1 && nSel+1 < bd.size()) {
					itemDisplay[1] = bd.getBUSData(nSel+1);
				}
				else {
					itemDisplay[1] = null;
				}
			}
			catch (Exception e) {
				log.error("[BUS] 아이템 가져오기 실패: {}", e.getMessage(), e);
			}
		} else {
			// With no selection, the first row is selected and items 0 and 1 are shown, when they
			// exist.
			ImageListView.getSelectionModel().select(0);
			try {
				if (!bd.isEmpty()) {
					itemDisplay[0] = bd.getBUSData(0);
				}
				else {
					itemDisplay[0] = null;
				}
				
				if (1 < bd.size()) {
					itemDisplay[1] = bd.getBUSData(1);
				} else {
					itemDisplay[1] = null;
				}
			}
			catch (Exception e) {
				log.error("[BUS] 아이템 가져오기 실패: {}", e.getMessage(), e);
			}
		}

		// The list is refreshed after the redraw so its cell factory repaints the rows with the
		// new state.
		srResEndProc();
		ImageListView.refresh();
	}

	/**
	 * 환자 라벨 데이터 설정
	 *
	 * 리포트 라벨 데이터를 ReportLayoutManager를 사용하여 설정합니다.
	 */
	public void setLabelData() {
		// Reads the study from BUSData, and a lookup failure is only logged. With no study, the
		// method returns without touching the labels.
		StudyModel smo = null;

		try {
			smo =  BUSData.getInstance().getStudy();
		} catch (Exception e) {
			log.error("[BUS] 환자 정보 가져오기 실패: {}", e.getMessage(), e);
		}

		assert smo != null;
		if(smo == null){
			log.debug("[BUS] setLabelData: studymodel 없음");
			return;
		}

		ReportDataSet rd = ReportDataSet.getInstance();

		// ReportLayoutManager를 사용하여 레이블 데이터 준비
		Map<String, String> labelData = layoutManager.prepareLabelData(smo, rd);

		// UI 업데이트
		patient_label.setText(labelData.get("patient"));
		modality_label.setText(labelData.get("modality"));
		body_part_label.setText(labelData.get("body_part"));
		study_date_label.setText(labelData.get("study_date"));
		report_date_label.setText(labelData.get("report_date"));
		physician_label.setText(labelData.get("physician"));
		// Also stores the physician's display name in the report data, which later save and
		// preview steps read from there.
		rd.getReportData().setPhysicianName(smo.getRefPhysicianNameDisplay());
	}
	
	public void emptyImageView() {
		// Both slots are cleared, but setViewerImage then refills them from the current list
		// selection, or from the first item, so the panes end up showing the selection unless
		// BUSData is empty.
		itemDisplay[0] = null;
		itemDisplay[1] = null;
		setViewerImage();
	}

	/**
	 * 이미지 뷰 변경
	 *
	 * 주어진 인덱스로 이미지 표시를 변경합니다.
	 */
	public void changeImageView(int index, int index2) {
		// Each slot is filled only when its index lies inside BUSData, and a lookup failure is
		// logged at trace level and leaves that slot null. For example, index 4 and index2 5 with
		// five items show item 4 and leave the second pane empty.
		BUSData bd = BUSData.getInstance();

		itemDisplay[0] = null;
		try {
			if (0 <= index && index < bd.size()) {
				itemDisplay[0] = bd.getBUSData(index);
			}
		} catch (Exception e) {
			log.trace("[BUS] 이미지 아이템 조회 실패: {}", e.getMessage(), e);
		}

		itemDisplay[1] = null;
		try {
			if (0 <= index2 && index2 < bd.size()) {
				itemDisplay[1] = bd.getBUSData(index2);
			}
		} catch (Exception e) {
			log.trace("[BUS] 이미지 아이템 조회 실패: {}", e.getMessage(), e);
		}

		srResEndProc();
		// The diagram is refreshed together with the images so the selected-mass highlight follows
		// the newly shown pair.
		refreshBreastPane();
	}

	/**
	 * Context Menu 설정
	 * 
	 * 이미지 영역에서 우클릭 시 Segmentation 추가/재설정 메뉴를 제공합니다.
	 * 
	 * [구현 상세]
	 * - 좌표 변환: 씬 좌표 → 이미지 좌표 (확대/축소 비율 고려)
	 * - Segmentation 선택: Threshold(15px) 내의 꼭짓점으로 Segmentation 검출
	 * - DrawablePane 호출하여 그리기 모드 활성화
	 * 
	 * [메뉴 구조]
	 * - Segmentation 미선택: "Add new segmentation"
	 * - Segmentation 선택: "Redraw segmentation", "Reset segmentation"
	 * 
	 * @param pane       이미지를 표시하는 AnchorPane
	 * @param vp         Viewport (좌표 변환용)
	 * @param item       BUSDataItem (이미지 데이터)
	 * @param bBoundaryCheck 경계선 체크 활성화 여부
	 */
	private void setContextmenu(AnchorPane pane, Viewport vp, BUSDataItem item, boolean bBoundaryCheck) {
		// Handles a right-click on an image pane. It converts the click into image pixels and
		// looks for a segmentation vertex near the click. With no hit it offers to add a
		// segmentation, and with a hit it offers to redraw or reset that segmentation.
		pane.setOnContextMenuRequested(e -> {
			xOffset = e.getSceneX();
			yOffset = e.getSceneY();

			// [구현 상세] 좌표 변환: 씬 좌표 → 이미지 좌표
			double ratio_W = vp.getDestWidth() / vp.getOriginalWidth();
			double ratio_H = vp.getDestHeight() / vp.getOriginalHeight();

			Bounds boundsInScreen = pane.localToScene(pane.getBoundsInLocal());
			double pt_x = (xOffset - boundsInScreen.getMinX()) / ratio_W;
			double pt_y = (yOffset - boundsInScreen.getMinY()) / ratio_H;
			// Clamps the point into the range 0 to the original size so that clicks in the margin
			// around the image still map to an edge pixel.
			if (pt_x < 0) pt_x = 0;
			if (pt_y < 0) pt_y = 0;
			if (pt_x > vp.getOriginalWidth()) pt_x = vp.getOriginalWidth();
			if (pt_y > vp.getOriginalHeight()) pt_y = vp.getOriginalHeight();
			
			BiRadsDataModel curBiRads = null;
			BiRadsImageModel curImgModel = null;

			// The gap is compared against pt_x and pt_y, which are image pixels, so the on-screen
			// tolerance shrinks or grows with zoom.
			int GAP = 15; // [구현 상세] Threshold 거리 (선 선택 판단)

			// The labelled break stops at the first vertex found within the gap on both axes,
			// searching ROI by ROI. When bBoundaryCheck is false every model is skipped, and the
			// menu always offers Add.
			outer: for (int roi = 0; roi < item.getRoiCount(); roi++) {
				BiRadsImageModel imgModel = item.getBiRadsImage(roi);
				for (BiRadsDataModel listDataModel : imgModel.getBiRadsData()) {
					if (listDataModel.getSegmentation() == null || bBoundaryCheck == false) continue;
					List<Point> pts = listDataModel.getSegmentation().getVertices();
					for (Point pt : pts) {
						if (Math.abs(pt.x - pt_x) < GAP) {
							if (Math.abs(pt.y - pt_y) < GAP) {
								curImgModel = imgModel;
								curBiRads = listDataModel;
								break outer;
							}
						}
					}
				}
			}
			ContextMenu menu = new ContextMenu();
			menu.setAutoFix(true);
			menu.setAutoHide(true);
			// With no vertex hit, the target is the first ROI whose crop rectangle contains the
			// point, falling back to the item's default image model.
			if (curBiRads == null) {
				curImgModel = item.getBiRadsImage();
				for (int roi = 0; roi < item.getRoiCount(); roi++) {
					if (item.getBiRadsImage(roi).getCropRect().ptInRc(pt_x, pt_y)) {
						curImgModel = item.getBiRadsImage(roi);
						break;
					}
				}
				// Effectively final copies so the menu-action lambdas can capture the chosen
				// models.
				BiRadsImageModel imgModel = curImgModel;
				MenuItem menuAdd = new MenuItem("Add new segmentation");
				// Appends an empty data model to the chosen ROI and gives it a CUSTOM segmentation
				// with a fresh id and the study's pixel spacing. It copies the parent item's size
				// string as the user-defined size, when a parent exists, and then enters drawing
				// mode on this pane.
				menuAdd.setOnAction(e2 -> {
					BiRadsDataModel emptyData = new BiRadsDataModel();
					imgModel.getBiRadsData().add(emptyData);
					Segmentation seg = new Segmentation();
					seg.setId(ReportDataSet.getInstance().make_new_segment_id());
					seg.setPixelSpacing(BUSData.getInstance().getPixelSpacingX(), BUSData.getInstance().getPixelSpacingY());
					emptyData.setSegmentation(Enums.SegType.CUSTOM, seg);
					if (imgModel.getParentItem() != null)
						emptyData.setSizeAsMm_UserDefined(imgModel.getParentItem().getSizeStr());
					setDrawablePane(pane, vp, emptyData, imgModel);
				});
				menu.getItems().addAll(menuAdd, new SeparatorMenuItem());
			} else {
				BiRadsDataModel listDataModel = curBiRads;
				BiRadsImageModel imgModel = curImgModel;
				MenuItem menuRedraw = new MenuItem("Redraw segmentation");
				// The old shape is removed from the pane before resetCustomSeg so no stale outline
				// remains while the new one is drawn.
				menuRedraw.setOnAction(e2 -> {
					if (listDataModel.getSegmentation() != null)
						listDataModel.getSegmentation().detach(pane);
					listDataModel.resetCustomSeg();
					setDrawablePane(pane, vp, listDataModel, imgModel);
				});
				MenuItem menuReset = new MenuItem("Reset segmentation");
				// Clears the CUSTOM segmentation. If the model then reports no segmentation at
				// all, it is removed from the ROI. The server copy is removed next, and
				// srResEndProc redraws both panes without it.
				menuReset.setOnAction(e2 -> {
					if (listDataModel.getSegmentation() != null)
						listDataModel.getSegmentation().detach(pane);
					listDataModel.setSegmentation(Enums.SegType.CUSTOM, null);
					if (listDataModel.getSegmentation() == null)
						imgModel.getBiRadsData().remove(listDataModel);
					//server data delete
					removeCustomSegmentationFromServer(imgModel);

					srResEndProc();
				});
				menu.getItems().addAll(menuRedraw, menuReset, new SeparatorMenuItem());
			}
			// The menu is owned by the pane's window and opens at the click's screen position.
			menu.show(pane.getScene().getWindow(), e.getScreenX(), e.getScreenY());
		});
	}

	/**
	 * DrawablePane 호출 메서드
	 *
	 * SegmentationDrawingManager를 사용하여 그리기 모드를 설정합니다.
	 */
	private void setDrawablePane(AnchorPane pane, Viewport vp, BiRadsDataModel biRadDataModel, BiRadsImageModel biRadImageModel) {
		// Passes this controller along so the drawing manager can call back into it.
		drawingManager.setupDrawablePane(pane, vp, biRadDataModel, biRadImageModel, this);
	}

	public void diagnosisChkBtn_handler() {
		// Redraws both panes so the overlay labels follow the diagnosis checkbox.
		srResEndProc();
	}

	public void segmentBoundariesChkBtn_handler() {
		// When Grad-CAM is switched on, it scans the displayed items for a category in the same 4A
		// to 6 set that drawGradCam uses, and shows a notice when none qualifies. The panes are
		// redrawn in every case.
		if (fxChkShowGradCam.isSelected()) {
			// 4A/4B/4C/5/6 노드가 1개라도 있는지 확인
			boolean hasQualifyingCategory = false;
			
			for (BUSDataItem item : itemDisplay) {
				if (item == null) continue;
				
				for (int roi = 0; roi < item.getRoiCount(); roi++) {
					BiRadsImageModel imgModel = item.getBiRadsImage(roi);
					if (imgModel == null) continue;
					
					Enums.Category cat = imgModel.getCategory();
					if (cat == Enums.Category.C4A || 
							cat == Enums.Category.C4B || 
							cat == Enums.Category.C4C || 
							cat == Enums.Category.C5 || 
							cat == Enums.Category.C6) {
						hasQualifyingCategory = true;
						break;
					}
				}
				if (hasQualifyingCategory) break;
			}
			
			if (!hasQualifyingCategory) {
				MyFxAlert.showToast(I18nUtil.get("smartReport.showGradCam.notAvailable"),
						MyFxAlert.NORMAL_WAIT, Pos.BOTTOM_CENTER, Alert.AlertType.INFORMATION);
			}
		}
		srResEndProc();
	}

	public void segmentDetailsChkBtn_handler() {
		srResEndProc();
	}

	@FXML
	public void modifyAxisChkBtn_handler() {
	}

	public void preSaveCheck(boolean isClose) {
		// The order matters here. Area flags are refreshed before validation, validation runs
		// before the UI is copied into the report data, and nothing is saved when any mass is
		// invalid. Any exception along the way ends in the save-failed alert.
		try {
			ReportDataSet rd = ReportDataSet.getInstance();

			// 면적 플래그 갱신
			reportService.refreshAreaFlags(rd.getSpecialData());

			// 데이터 검증 (외부 Service로 검증 위임)
			ReportService.ValidationResult vr = reportService.validateReportData(rd.getSpecialData());

			if (!vr.invalidIndices.isEmpty()) {
				// invalid 항목 발견 → 경고 + 테이블 갱신
				previewAlert();
				// The refresh runs after the alert so invalid rows are restyled.
				specialTable_refresh();
				return;
			}

			// 리포트 데이터 동기화
			syncReportDataFromUI(rd);

			if (isClose) {
				saveAndCloseWithMinimize();
			} else {
				// 저장 실행 (Service 사용)
				Pair<Boolean, String> result = saveBtnAction();

				if (Boolean.TRUE.equals(result.getFirst())) {
					showSaveSuccessAlertIfEnabled();
				} else {
					showSaveFailedAlert(result.getSecond());
				}
			}

		} catch (Exception ex) {
			log.warn("[Report] 리포트 저장 중 오류가 발생했습니다: {}", ex.getMessage(), ex);
			showSaveFailedAlert(I18nUtil.get("bus.report.saveError"));
		}
	}

	/**
	 * Save & Close 경로: BUS stage를 최소화한 뒤 저장하고, 성공하면 (알림 후) BUS를 종료한다.
	 * 실패하면 창을 복원하고 실패 알림을 띄운다.
	 */
	private void saveAndCloseWithMinimize() {
		// The flag is reset only on failure. On success the application exits, so a second Save &
		// Close during the save is dropped.
		if (saveAndCloseInProgress) {
			return;
		}
		saveAndCloseInProgress = true;
		Stage shellStage = GlobalBUS.getInstance().getStage();
		if (shellStage != null) {
			// The save is queued with runLater, so it runs on a later FX pulse after the minimize
			// request has been issued.
			shellStage.setIconified(true);
		}
		Platform.runLater(() -> {
			// 저장 중 표시되는 모달에 한해 최소화된 owner 복원 플래그 설정
			JavaFXUtil.restoreMinimizedOwnerBeforeModal = true;
			Pair<Boolean, String> result;
			try {
				result = saveBtnAction();
			} catch (Exception ex) {
				log.warn("[Report] Save & Close 저장 중 오류: {}", ex.getMessage(), ex);
				result = new Pair<>(false, I18nUtil.get("bus.report.saveError"));
			} finally {
				JavaFXUtil.restoreMinimizedOwnerBeforeModal = false;
			}
			// On success the window is restored only if the success alert will show; otherwise the
			// app closes while still minimized.
			if (Boolean.TRUE.equals(result.getFirst())) {
				if (MyFxAlert.isSaveSuccessAlertEnabled()) {
					// 성공 알림 표시를 위해 창 복원
					if (shellStage != null) {
						shellStage.setIconified(false);
					}
					showSaveSuccessAlertIfEnabled();
				}
				closeBusAfterSave();
			} else {
				// 실패 알림 전 창 복원
				if (shellStage != null) {
					shellStage.setIconified(false);
				}
				// Reset before showing the alert so the user can try Save & Close again.
				saveAndCloseInProgress = false;
				showSaveFailedAlert(result.getSecond());
			}
		});
	}

	/**
	 * 저장 성공 후 BUS를 종료하는 루틴.
	 * 순서: closeApp → flushPendingSaves → Platform.exit
	 */
	private void closeBusAfterSave() {
		// Usage tracking runs first and pending window-position writes are flushed next, because
		// Platform.exit ends the JavaFX application.
		closeApp();
		positionManager.flushPendingSaves();
		Platform.exit();
	}

	/** "보고서 저장" 성공 다이얼로그 — 설정이 켜져 있을 때만 표시하며 1초 뒤 자동으로 닫힘. */
	private void showSaveSuccessAlertIfEnabled() {
		// The close timer runs on the async task manager, and the actual close is posted back to
		// the FX thread. showAndWait blocks the caller until the timer or the OK button closes the
		// dialog.
		if (!MyFxAlert.isSaveSuccessAlertEnabled()) return;
		// 1초 뒤 창을 닫아줌
		Dialog<ButtonType> successdialog = new Dialog<>();
		successdialog.setTitle(I18nUtil.get("bus.alert.saveReport.title"));
		successdialog.setContentText(I18nUtil.get("bus.alert.saveReport.success"));
		ButtonType type = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		successdialog.getDialogPane().getButtonTypes().add(type);
		AsyncTaskManager.getInstance().scheduleDelayed(() -> {
			if (successdialog.isShowing())
				Platform.runLater(() -> successdialog.close());
		}, 1000, TimeUnit.MILLISECONDS);

		JavaFXUtil.setupAlertForCenteredDisplay_Dialog(successdialog);
		successdialog.showAndWait();
	}

	/** "보고서 저장" 실패 알림. */
	private void showSaveFailedAlert(String reason) {
		// The reason string from the save result is the alert's detail text.
		BusAlerts.error(getAlertOwnerStage(), I18nUtil.get("bus.alert.saveReport.title"),
				I18nUtil.get("bus.alert.saveReport.failed"), reason);
	}

	/**
	 * Each shortcut is checked on its own, so an event that matches two configured shortcuts
	 * triggers both actions. Shortcuts that are not configured are skipped.
	 */
	public void autoReportShortCutKeys(KeyEvent event) {
		// 저장 단축키
		ShortcutItem shortcut = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Save");
		if (shortcut != null && shortcut.isEqual(event)) {
			preSaveCheck(false);
		}

		// 저장 후 닫기 단축키
		shortcut = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Save Close");
		if (shortcut != null && shortcut.isEqual(event)) {
			preSaveCheck(true);
		}

		// 뒤로 가기 단축키
		shortcut = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Back");
		if (shortcut != null && shortcut.isEqual(event)) {
			backBtnAction();
		}

		// 미리보기 단축키
		shortcut = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Forward");
		if (shortcut != null && shortcut.isEqual(event)) {
			previewBtnAction();
		}

		// 모식도 클립보드 복사 단축키
		shortcut = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Copy Breast Image");
		if (shortcut != null && shortcut.isEqual(event)) {
			onBreastCopyClicked();
		}

		// 모식도 파일 저장 단축키
		shortcut = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Save Breast Image");
		if (shortcut != null && shortcut.isEqual(event)) {
			onBreastSaveClicked();
		}
	}

	// ============ 모식도 복사/저장 ============

	private WritableImage snapshotBreastAtHighRes() {
		// The viewport is measured after the scale transform, so the 1203 x 465 output pixels
		// cover the first 401 x 155 units of the pane at three times their size. 155 is the
		// container height that applyDiagramConfigToBreastPane uses at display scale 1.
		SnapshotParameters params = new SnapshotParameters();
		// 흰 배경으로 캡처
		params.setFill(Color.WHITE);
		params.setTransform(Transform.scale(BREAST_SNAPSHOT_SCALE, BREAST_SNAPSHOT_SCALE));
		// 고정된 모식도 영역만 캡처
		params.setViewport(new Rectangle2D(0, 0, 1203, 465));
		return breast_pane.snapshot(params, null);
	}

	/**
	 * breast_pane exists only after external_init, so a shortcut or menu action that arrives
	 * earlier just logs. Success and failure are both reported with a toast.
	 */
	private void onBreastCopyClicked() {
		if (breast_pane == null) {
			log.warn("[BUS] 모식도 클립보드 복사 무시: breast_pane 미초기화");
			return;
		}
		try {
			WritableImage img = snapshotBreastAtHighRes();
			BreastImageExporter.copyToClipboard(img);
			MyFxAlert.showToast(I18nUtil.get("bus.breastImage.info.copied"),
					MyFxAlert.SHORT_WAIT, Pos.BOTTOM_CENTER, Alert.AlertType.INFORMATION);
		} catch (Exception ex) {
			log.error("[BUS] 모식도 클립보드 복사 실패", ex);
			MyFxAlert.showToast(I18nUtil.get("bus.breastImage.error.copyFailed"),
					MyFxAlert.NORMAL_WAIT, Pos.BOTTOM_CENTER, Alert.AlertType.ERROR);
		}
	}

	/**
	 * Converts the snapshot to a BufferedImage for the exporter. The default file name is built
	 * from the patient id and study date, and either may be null when the study lookup failed.
	 */
	private void onBreastSaveClicked() {
		if (breast_pane == null) {
			log.warn("[BUS] 모식도 파일 저장 무시: breast_pane 미초기화");
			return;
		}
		try {
			WritableImage fxImg = snapshotBreastAtHighRes();
			BufferedImage bi = SwingFXUtils.fromFXImage(fxImg, null);
			StudyModel study = currentStudyOrNull();
			String pid = study != null ? study.getPatientId() : null;
			String sdate = study != null ? study.getStudyDate() : null;
			String base = BreastImageExporter.buildDefaultFileName(pid, sdate);
			// 저장 다이얼로그 owner — breast_stack 의 scene window, 없으면 null
			Window owner = (breast_stack != null && breast_stack.getScene() != null)
					? breast_stack.getScene().getWindow() : null;
			BreastImageExporter.saveToFile(owner, bi, base);
		} catch (Exception ex) {
			log.error("[BUS] 모식도 파일 저장 실패", ex);
			MyFxAlert.showToast(I18nUtil.get("bus.breastImage.error.saveFailed"),
					MyFxAlert.NORMAL_WAIT, Pos.BOTTOM_CENTER, Alert.AlertType.ERROR);
		}
	}

	private StudyModel currentStudyOrNull() {
		// Used by the export path, where a missing study must only weaken the file name and not
		// stop the save.
		try {
			return BUSData.getInstance().getStudy();
		} catch (Exception ex) {
			log.warn("[BUS] Study 정보 조회 실패", ex);
			return null;
		}
	}

	public void tempDataClear() {
		// The folder is built with Windows separators under the working directory and created when
		// missing. File.delete removes files and empty folders only, and its result is not
		// checked.
		String sourceDir = System.getProperty("user.dir") + "\\data\\temp";	// data/temp 경로
		
		File isExistedFolder = new File(sourceDir);
		if (isExistedFolder.exists() == false)
			isExistedFolder.mkdirs();

		File dir = new File(sourceDir);
		File[] sourceFiles = dir.listFiles(); // 디렉토리의 파일들

		// 이미지 temp 데이터 삭제
		if (sourceFiles != null) {
			for (File curImgFile : sourceFiles) {
				curImgFile.delete();
			}
		}
	}

	public void defaultSetting() {
		// The temp folder is cleared and the diagnosis box is restored from the report data. Both
		// overlay boxes are ticked, after which updateShowAIResultControls may untick and hide
		// them again according to config.
		tempDataClear();
		ReportDataSet rd = ReportDataSet.getInstance();
		diagnosisChkBtn.setSelected(rd.getReportData().getDiagnosisChkBtnValue());
		fxChkShowGradCam.setSelected(true);
		fxChkShowSegmentation.setSelected(true);
		updateShowAIResultControls();

		//TableView 정렬 스타일 설정
		String style = "-fx-alignment: TOP-CENTER;";
		tableMaker.setStyle(style);
	}

	public void onContApnResized(AnchorPane fxContApn, ImageView iv) {
		// Locks the aspect ratio; the fit size itself is set by processDisplayItem from the
		// viewport.
		iv.setPreserveRatio(true);
		double iw = fxContApn.getWidth();
		double ih = fxContApn.getHeight();

		iw = iw < 0 ? 0.0 : iw;
		ih = ih < 0 ? 0.0 : ih;
	}

	public void backBtnAction() {
		// Switches to the main view first. The results controller is then reached on a later FX
		// pulse through the report data, and the first image is selected when its list has items
		// but no selection.
		javafx.stage.Stage shellStage = GlobalBUS.getInstance().getStage();
		if (shellStage != null) shellStage.requestFocus();
		ReportDataSet rd = ReportDataSet.getInstance();
		GlobalBUS.getInstance().navigateTo(BusView.BUS_MAIN);

		// 결과화면 복귀 처리는 FX 스레드에서 후속 실행
		Platform.runLater(() -> {
			BreastUsController breastUsController = (BreastUsController) rd.getReportData().getBreastUSCtr();
			if (breastUsController != null) {
				breastUsController.backBtn();
				if (!breastUsController.listView.getItems().isEmpty()
						&& breastUsController.listView.getSelectionModel().getSelectedIndex() == -1) {
					breastUsController.listView.getSelectionModel().select(0);
				}
			}
		});
	}

	public void moveableFalse(TableView tableView) {
		// 열 순서 변경 방지 "Moveable" 기능
		final List<TableColumn<?, ?>> columns = new ArrayList<>(tableView.getColumns());
		tableView.getColumns().addListener(new ListChangeListener() {
			public boolean suspended;

			@Override
			public void onChanged(ListChangeListener.Change change) {
				change.next();
				// 열 순서가 바뀌면 원래 순서로 되돌림
				if (change.wasReplaced() && !suspended) {
					suspended = true;
					tableView.getColumns().setAll(columns);
					tableView.refresh();
					suspended = false;
				}
			}
		});
	}
	
	/**
	 * TableView 코멘트 행 추가
	 *
	 * 각 테이블 행에 코멘트 Label을 추가하여 사용자가 코멘트를 입력/편집할 수 있습니다.
	 * 포커스를 잃으면 코멘트가 모델에 저장됩니다.
	 */
	protected void AppendCommentRow(TableView<MassModel> tableview) {
		// Every row gets a hidden comment box with a template button and an editable label. When
		// the label loses focus its text is written to the mass, and an empty text also refreshes
		// the table so the box collapses.
		tableview.setRowFactory(tv -> {
			BusEditableLabel tmp = new BusEditableLabel(0, 0);
			tmp.setId("labelComment");
			// The listener's second argument is the old value, so lostFocus true means the label
			// has just lost focus.
			tmp.focusedProperty().addListener((ov, lostFocus, gainFocus) -> {
						if (lostFocus) {
							if (tmp.getCurModel() != null){
								tmp.getCurModel().setSegmentComment(tmp.getText());
								if (tmp.getText().isEmpty()) {
									tmp.getCurModel().setSegmentComment("");
									tableview.refresh();
								}
							}
							tmp.setEditable(false);
						}
					}
			);
			javafx.scene.control.Button templateBtn = new javafx.scene.control.Button("...");
			templateBtn.setId("commentTemplateBtn");
			templateBtn.setFocusTraversable(false);
			templateBtn.setTooltip(new javafx.scene.control.Tooltip(I18nUtil.get("bus.mass.comment")));
			// Focus moves to the label first, and the template dialog opens on a later pulse so it
			// acts on that label.
			templateBtn.setOnAction(e -> {
				tmp.requestFocus();
				javafx.application.Platform.runLater(() ->
						tmp.commentBtnAction(MassListCommentController.Target.massListComment));
			});
			javafx.scene.layout.HBox commentBox = new javafx.scene.layout.HBox(4, templateBtn, tmp);
			commentBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
			javafx.scene.layout.HBox.setHgrow(tmp, javafx.scene.layout.Priority.ALWAYS);
			// Hidden and unmanaged until updateItem finds a comment, so rows without comments keep
			// their normal height.
			commentBox.setVisible(false);
			commentBox.setManaged(false);

			TableRow<MassModel> row = new BusCommentTableRow<>(commentBox) {
				@Override
				protected void updateItem(MassModel tm, boolean empty) {
					super.updateItem(tm, empty);

					// 코멘트가 있으면 보여주고 그렇지않으면 가리기
					boolean hasComment = !(tm == null || tm.getSegmentComment().isEmpty());
					commentBox.setVisible(hasComment);
					commentBox.setManaged(hasComment);

					if (tm != null) {
						tmp.setCurModel(tm);
						tmp.setText(tm.getSegmentComment());
					}

					// 위치 파싱 실패 감지 → 행 배경색 변경
					javafx.application.Platform.runLater(() -> {
						if (tm != null) {
							String position = tm.getPosition().get();
							boolean invalid = AiDataReceiver.isPositionInvalid(position);
							// 해당 행의 데이터를 직접 업데이트
							tm.setPositionInvalid(invalid);
							if (invalid) {
								setStyle("-fx-background-color: #ffe0b3;");
							} else {
								setStyle("");
							}
						} else {
							setStyle("");
						}
					});
				}
			};

			return row;
		});
	}

	/**
	 * Called by FXMLLoader once the fields are injected. A usage-tracking failure is swallowed so
	 * it cannot block the screen, and the rest of setup runs in a fixed order ending with the
	 * conclusion and summary sections.
	 */
	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		log.info("[BUS] 스마트 리포트 초기화 - 수술 동의서 모드: {}",
				BusSessionContext.getInstance().getIsSurgicalConsentMode());

		// 스마트리포트 화면 오픈 추적
		try {
			UserModel user = Global.getInstance().getLoginUsr();
			if (user != null) {
				java.util.Map<String, Object> metadata = new java.util.HashMap<>();
				metadata.put("plugin_name", "plugin_mvwbus");
				metadata.put("screen_name", "SmartReport");
				metadata.put("surgical_consent_mode", BusSessionContext.getInstance().getIsSurgicalConsentMode());
				UsageStatistics.trackUIInteraction(user, "plugin_mvwbus", "report_screen_opened", metadata);
			}
		} catch (Exception ignored) {
			// 추적 실패는 무시
		}

		initializeUITexts();
		initializeScrollListener();
		updateShowAIResultControls();
		initializeShortcuts();
		registerAxisModificationHandlers();
		initializeConclusionToggle();
		initializeRecommendationRow();
		initializeSummaryFindingsRows();
	}
	
	/**
	 * UI 텍스트 국제화 초기화
	 *
	 * 모든 버튼, 라벨, 체크박스의 텍스트를 i18n 시스템에서 가져옵니다.
	 */
	private void initializeUITexts() {
		// CheckBox
		if (fxChkShowGradCam != null) {
			// Every control is null-checked, so a layout without one of these nodes still loads
			// and keeps its default text.
			fxChkShowGradCam.setText(I18nUtil.get("smartReport.showGradCam"));
		}
		if (fxChkShowSegmentation != null) {
			fxChkShowSegmentation.setText(I18nUtil.get("smartReport.showSegmentation"));
		}
		if (diagnosisChkBtn != null) {
			diagnosisChkBtn.setText(I18nUtil.get("smartReport.diagnosisText"));
		}
		if (cbModifyAxis != null) {
			cbModifyAxis.setText(I18nUtil.get("smartReport.modifyAxis"));
		}
		
		// RadioButton
		if (homogeneous_fat_radio_button != null) {
			homogeneous_fat_radio_button.setText(I18nUtil.get("smartReport.homogeneousFat"));
		}
		if (homogeneous_fibroglandular_radio_button != null) {
			homogeneous_fibroglandular_radio_button.setText(I18nUtil.get("smartReport.homogeneousFibroglandular"));
		}
		if (heterogeneous_radio_button != null) {
			heterogeneous_radio_button.setText(I18nUtil.get("smartReport.heterogeneous"));
		}
		if (target_radio_button != null) {
			target_radio_button.setText(I18nUtil.get("smartReport.target"));
		}
		if (screening_radio_button != null) {
			screening_radio_button.setText(I18nUtil.get("smartReport.screening"));
		}
		if (duct_left_radio_button != null) {
			duct_left_radio_button.setText(I18nUtil.get("smartReport.ductLeft"));
		}
		if (duct_right_radio_button != null) {
			duct_right_radio_button.setText(I18nUtil.get("smartReport.ductRight"));
		}
		if (duct_bilateral_radio_button != null) {
			duct_bilateral_radio_button.setText(I18nUtil.get("smartReport.ductBilateral"));
		}
		if (duct_none_radio_button != null) {
			duct_none_radio_button.setText(I18nUtil.get("smartReport.ductNone"));
		}
		
		// Button
		if (groupButton != null) {
			groupButton.setText(I18nUtil.get("smartReport.button.group"));
		}
		if (ungroupButton != null) {
			ungroupButton.setText(I18nUtil.get("smartReport.button.ungroup"));
		}
		if (rowPlusButton != null) {
			rowPlusButton.setText(I18nUtil.get("smartReport.button.add"));
		}
		if (rowMinusButton != null) {
			rowMinusButton.setText(I18nUtil.get("smartReport.button.delete"));
		}
		if (deleteInvalidButton != null) {
			deleteInvalidButton.setText(I18nUtil.get("smartReport.button.deleteInvalid"));
		}
		if (fxSurgicalConsentButton != null) {
			fxSurgicalConsentButton.setText(I18nUtil.get("smartReport.button.surgicalConsent"));
		}
		if (expandButton != null) {
			expandButton.setText(I18nUtil.get("smartReport.button.expand"));
		}
		if (defaultButton != null) {
			defaultButton.setText(I18nUtil.get("smartReport.button.default"));
		}
		if (signatureBtn != null) {
			signatureBtn.setText(I18nUtil.get("smartReport.button.signature"));
		}
		if (fxSetDefaultBtn != null) {
			fxSetDefaultBtn.setText(I18nUtil.get("smartReport.setAsDefault"));
		}
		
		// TableColumn
		if (tableIndexColumn != null) {
			tableIndexColumn.setText(I18nUtil.get("smartReport.column.index"));
		}
		if (lineComment != null) {
			lineComment.setText(I18nUtil.get("smartReport.column.comment"));
		}
		if (imageNumberColumn != null) {
			imageNumberColumn.setText(I18nUtil.get("smartReport.column.imageNumber"));
		}
		if (sizeColumn != null) {
			sizeColumn.setText(I18nUtil.get("smartReport.column.size"));
		}
		if (natureColumn != null) {
			natureColumn.setText(I18nUtil.get("smartReport.column.nature"));
		}
		if (positionColumn != null) {
			positionColumn.setText(I18nUtil.get("smartReport.column.position"));
		}
		if (modifiableCategoryColumn != null) {
			modifiableCategoryColumn.setText(I18nUtil.get("smartReport.column.category"));
		}
		if (categoryColumn != null) {
			categoryColumn.setText(I18nUtil.get("smartReport.column.categoryAi"));
		}
		if (echopatternColumn != null) {
			echopatternColumn.setText(I18nUtil.get("smartReport.column.echoPattern"));
		}
		if (shapeColumn != null) {
			shapeColumn.setText(I18nUtil.get("smartReport.column.shape"));
		}
		if (orientationColumn != null) {
			orientationColumn.setText(I18nUtil.get("smartReport.column.orientation"));
		}
		if (marginColumn != null) {
			marginColumn.setText(I18nUtil.get("smartReport.column.margin"));
		}
		if (lesionBoundaryColumn != null) {
			lesionBoundaryColumn.setText(I18nUtil.get("smartReport.column.lesionBoundary"));
		}
		if (calcificationsColumn != null) {
			calcificationsColumn.setText(I18nUtil.get("smartReport.column.calcifications"));
		}
		if (acousticPosteriorColumn != null) {
			acousticPosteriorColumn.setText(I18nUtil.get("smartReport.column.acousticPosterior"));
		}
		if (surroundingTissueColumn != null) {
			surroundingTissueColumn.setText(I18nUtil.get("smartReport.column.surroundingTissue"));
		}
		if (lymphNodesColumn != null) {
			lymphNodesColumn.setText(I18nUtil.get("smartReport.column.lymphNodes"));
		}
		if (vascularityColumn != null) {
			vascularityColumn.setText(I18nUtil.get("smartReport.column.vascularity"));
		}
	}

	private void initializeScrollListener() {
		scrollInfos.widthProperty().addListener((observable, oldValue, newValue) -> {
		});
	}
	private void initializeShortcuts() {
		Shortcuts SC = Shortcuts.getInstance();
		ShortcutItem shortcut = SC.getShortcut(Shortcuts.Group.SMARTREPORT, "Back");
		// The hard-coded "(F3)", "(F4)" and "(F5)" hints are stripped from the translated text,
		// and the configured shortcut label is appended instead. For example, "Back (F3)" becomes
		// "Back" before addShortcut runs.
		String btnText = I18nUtil.get("smartReport.button.back").replace("(F3)", "").trim();
		if (shortcut != null){
			btnText = shortcut.addShortcut(btnText);
		}
		backBtn.setText(btnText);

		shortcut = SC.getShortcut(Shortcuts.Group.SMARTREPORT, "Forward");
		btnText = I18nUtil.get("smartReport.button.preview").replace("(F4)", "").trim();
		if (shortcut != null){
			btnText = shortcut.addShortcut(btnText);
		}
		fxSubmitBtn.setText(btnText);

		shortcut = SC.getShortcut(Shortcuts.Group.SMARTREPORT, "Save Close");
		btnText = I18nUtil.get("smartReport.button.saveClose").replace("(F5)", "").trim();
		if (shortcut != null){
			btnText = shortcut.addShortcut(btnText);
		}
		if (fxSaveCloseBtn != null){
			fxSaveCloseBtn.setText(btnText);
		}
	}

	@FXML
	public void saveCloseBtnAction() {
		// Same path as the Save Close shortcut: validation first, then minimize, save and exit.
		preSaveCheck(true);
	}

	/**
	 * Segmentation 축 수정 핸들러 등록
	 *
	 * AnchorPane에 마우스 이벤트를 등록하여 Segmentation 축(경계선)을 선택하고 위치를 변경할 수 있습니다.
	 */
	private void registerAxisModificationHandlers() {
		// Index 0 and 1 tie each pane to its itemDisplay slot, so the handlers always act on
		// whatever item is currently shown there.
		registerAxisHandlerForPane(fxContApn1, 0);
		registerAxisHandlerForPane(fxContApn2, 1);
	}

	/**
	 * 특정 AnchorPane에 축 수정 핸들러 등록
	 *
	 * @param pane        이벤트를 등록할 AnchorPane
	 * @param itemIndex   itemDisplay 배열의 인덱스 (0 또는 1)
	 */
	private void registerAxisHandlerForPane(AnchorPane pane, int itemIndex) {
		// 마우스 클릭 핸들러 - Segmentation 축 선택
		pane.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			// cbModifyAxis가 체크되지 않으면 리턴
			if(!cbModifyAxis.isSelected()) return;
			// Only primary-button presses count, and only while the modify-axis box is ticked.
			if(e.getButton() != MouseButton.PRIMARY) return;

			// itemDisplay의 BiRadsImageModel에서 Segmentation 찾기
			BUSDataItem item = itemDisplay[itemIndex];
			if (item == null) return;

			// select is called on every segmentation of every ROI of the shown item with the press
			// position in pane coordinates.
			List<BiRadsImageModel> imgModels = item.getBiRadsImageModelList();
			for (BiRadsImageModel model : imgModels) {
				List<BiRadsDataModel> datas = model.getBiRadsData();
				for (BiRadsDataModel data : datas) {
					Segmentation seg = data.getSegmentation();
					// 클릭한 위치의 축 선택
					if (seg != null && seg.select(e.getX(), e.getY())) {
					}
				}
			}
		});

		// 마우스 드래그 핸들러 - Segmentation 축 이동
		pane.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			if(!cbModifyAxis.isSelected()) return;
			if(e.getButton() != MouseButton.PRIMARY) return;

			BUSDataItem item = itemDisplay[itemIndex];
			if (item == null) return;

			List<BiRadsImageModel> imgModels = item.getBiRadsImageModelList();
			for (BiRadsImageModel model : imgModels) {
				List<BiRadsDataModel> datas = model.getBiRadsData();
				for (BiRadsDataModel data : datas) {
					Segmentation seg = data.getSegmentation();
					// Only a segmentation that reports itself selected is moved, and the break
					// ends the inner loop, so at most one segmentation per ROI moves for each drag
					// event.
					if (seg == null || !seg.isSelect()) continue;

					seg.move(e.getX(), e.getY());
					// The axis is redrawn through the viewport stored on the item in
					// processDisplayItem.
					seg.updateAxis(pane, item.getViewport());
					break;
				}
			}
		});
	}

	public void external_init() {
		// beginPreviewRestore calls this on every return from the preview, so the flag keeps
		// listeners from being registered twice. The steps run in a fixed order, with components
		// first and listeners last.
		if (initialized) return;
		initialized = true;

		initializeGuardAndComponents();
		initializeOCRAndResizeTracker();
		loadConfigurationsAndDefaults();
		registerRadioButtonListeners();
		registerTextAreaListeners();
		registerTableAndListListeners();
		registerBreastRadiusInputAndFinalizers();
	}

	private void initializeGuardAndComponents() {
		// Touching the singleton makes sure ReportDataSet exists before the table and diagram read
		// from it.
		ReportDataSet.getInstance(); // lazy init

		// 특수 테이블 초기화
		tableMaker.setSpecialTable(specialTable);

		breast_pane = new BreastImagePane();
		// ReportStyle의 모식도 표시 옵션 주입
		applyDiagramConfigToBreastPane();
		breast_pane.Clear();
		breast_container.getChildren().add(breast_pane);
		// 비클래식 프로파일일 때만 Method Sentence 버튼 노출
		updateMethodSentenceBtnVisibility();


		if (breast_stack != null) {
			// 모식도 클립보드 복사/파일 저장 우클릭 메뉴
			ContextMenu breastMenu = new ContextMenu();
			MenuItem miCopy = new MenuItem(I18nUtil.get("bus.breastImage.menu.copy"));
			MenuItem miSave = new MenuItem(I18nUtil.get("bus.breastImage.menu.save"));
			miCopy.setOnAction(e -> onBreastCopyClicked());
			miSave.setOnAction(e -> onBreastSaveClicked());
			breastMenu.getItems().addAll(miCopy, miSave);

			// Picking on bounds lets a right-click on empty parts of the stack still open the
			// menu.
			breast_stack.setPickOnBounds(true);
			breast_stack.setOnContextMenuRequested(e -> breastMenu.show(breast_stack, e.getScreenX(), e.getScreenY()));
		}

		tableMaker.setImageListView(ImageListView);
		/**테이블 index-column **/
		tableMaker.setTableIndexColumn(tableIndexColumn);
		tableMaker.setLineColumnCheck(lineColumnCheck);
		tableMaker.setLineComment(lineComment);
		tableMaker.setImageNumberColumn(imageNumberColumn);
		tableMaker.setAnatomicalPlaneColumn(anatomicalPlaneColumn);
		tableMaker.setNatureColumn(natureColumn);
		tableMaker.setPositionColumn(positionColumn);
		tableMaker.setSizeColumn(sizeColumn);
		tableMaker.setModifiableCategoryColumn(modifiableCategoryColumn);
		tableMaker.setCategoryColumn(categoryColumn);
		tableMaker.setEchopatternColumn(echopatternColumn);
		tableMaker.setShapeColumn(shapeColumn);
		tableMaker.setOrientationColumn(orientationColumn);
		tableMaker.setMarginColumn(marginColumn);
		tableMaker.setLesionBoundaryColumn(lesionBoundaryColumn);
		tableMaker.setAcousticPosteriorColumn(acousticPosteriorColumn);
		tableMaker.setSurroundingTissueColumn(surroundingTissueColumn);
		tableMaker.setAssociatedFeatureColumn(associatedFeatureColumn);
		tableMaker.setCalcificationsColumn(calcificationsColumn);
		tableMaker.setLymphNodesColumn(lymphNodesColumn);
		tableMaker.setVascularityColumn(vascularityColumn);
		tableMaker.setModifiableCategoryColumnCheck(modifiableCategoryColumnCheck);
		tableMaker.setEchopatternColumnCheck(echopatternColumnCheck);
		tableMaker.setShapeColumnCheck(shapeColumnCheck);
		tableMaker.setOrientationColumnCheck(orientationColumnCheck);
		tableMaker.setMarginColumnCheck(marginColumnCheck);
		tableMaker.setLesionBoundaryColumnCheck(lesionBoundaryColumnCheck);
		tableMaker.setAcousticPosteriorColumnCheck(acousticPosteriorColumnCheck);
		tableMaker.setSurroundingTissueColumnCheck(surroundingTissueColumnCheck);
		tableMaker.setAssociatedFeatureColumnCheck(associatedFeatureColumnCheck);
		tableMaker.setCalcificationsColumnCheck(calcificationsColumnCheck);
		tableMaker.setLymphNodesColumnCheck(lymphNodesColumnCheck);
		tableMaker.setVascularityColumnCheck(vascularityColumnCheck);
		// All column setters must run before these three init calls, which use the columns set
		// above.
		tableMaker.init();
		tableMaker.init2();
		tableMaker.init3();

		fxDisplayImg[0] = new ImageView();
		fxDisplayImg[1] = new ImageView();
		fxDisplayImg[0].setPreserveRatio(true);
		fxDisplayImg[1].setPreserveRatio(true);
		// Dark background so the letterboxing around the preserved-ratio image stands out.
		fxContApn1.setStyle("-fx-background-color:#333333;");
		fxContApn1.getChildren().add(fxDisplayImg[0]);
		fxContApn2.setStyle("-fx-background-color:#333333;");
		fxContApn2.getChildren().add(fxDisplayImg[1]);
	}

	private void initializeOCRAndResizeTracker() {
		//OCR Area Rectangle 설정
		for (int j = 0; j < 4; j++) {
			AmRect amRc = null;

			if (j == 0) {
				amRc = _amRcAreaLenOCR;
			} else if (j == 1) {
				amRc = _amRcAreaLenOCR2;
			} else if (j == 2) {
				amRc = _amRcAreaPosOCR;
			} else {
				amRc = _amRcAreaPosOCR2;
			}

			Rectangle rc = new Rectangle(0, 0, 200, 300);
			amRc.setRectangle(rc);
			amRc.setShowHandlePoints(false);

			if (j < 2) {
				amRc.setColor(new Color(0, 1, 0, 1));
			} else {
				amRc.setColor(new Color(1, 0, 1, 1));
			}

			amRc.setFill(new Color(1, 0, 0, 0));
			amRc.setShowInfo(true);
		}

		// Image Resize Listener
		resizeTracker = new MyFxResizedTracker(fxPaneImages);
		// Any size change of the image area reruns srResEndProc so the viewports, overlays and
		// labels are recomputed for the new pane size.
		resizeTracker.tracking(new MyFxResizedTracker.IResizedTracker() {
			@Override
			public void onResized(double w, double h) {
				onContApnResized(fxContApn1, fxDisplayImg[0]);
				onContApnResized(fxContApn2, fxDisplayImg[1]);
				srResEndProc();
			}
		});
	}

	private void loadConfigurationsAndDefaults() {
		// The text field is filled from config with a default of 6. If it does not parse, the
		// radius falls back to 6 and that value is written back to config.
		breast_radius_value.setText(Integer.toString(cfg.getInt("bus/diagnosis/breastradius", 6)));
		try {
			breast_radius = Integer.parseInt(breast_radius_value.getText());
		}catch (NumberFormatException nex){
			log.trace("[BUS] 유방 반경 파싱 오류: {}", nex.getMessage(), nex);
			breast_radius = 6;
			cfg.setInt("bus/diagnosis/breastradius", 6, 6);
		}
		// The back button is wired here as well as to its shortcut; both reach backBtnAction.
		backBtn.setOnAction(e -> {
			backBtnAction();
		});

		defaultSetting();

		Dialog<ButtonType> successdialog = new Dialog<>();
		successdialog.setTitle(I18nUtil.get("bus.alert.saveReport.title"));
		successdialog.setContentText(I18nUtil.get("bus.alert.saveReport.success"));
		ButtonType type = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		successdialog.getDialogPane().getButtonTypes().add(type);
	}

	private void registerRadioButtonListeners() {
		ReportDataSet rd = ReportDataSet.getInstance();
		// 라디오버튼 그룹 선택 변경 시 리포트 데이터 반영
		fxTgPurpose.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			// A null selection reselects the default button, which fires this listener again with
			// a real toggle and stores that value.
			if(newValue == null){
				screening_radio_button.setSelected(true);
			}else{
				// The toggle's position within the group is the number passed to getType. If
				// getType throws, the enum keeps the default set just before the try block.
				int selectedIndexValue = fxTgPurpose.getToggles().indexOf(newValue);
				Enums.ProposeOfStudy propose = Enums.ProposeOfStudy.SCREENING;
				try{
					propose = Enums.ProposeOfStudy.getType(selectedIndexValue);
				}catch (Exception e){
					log.trace("[BUS] 검사 목적 파싱 오류: {}", e.getMessage(), e);
				}

				rd.getReportData().setProposeOfStudy(propose);
			}
		});

		fxTgBreastcomposition.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue == null){
				heterogeneous_radio_button.setSelected(true);
			}else{
				int selectedIndexValue = fxTgBreastcomposition.getToggles().indexOf(newValue);
				Enums.BreastComposition breastcomposition = Enums.BreastComposition.HEREROGENEOUS;
				try{
					breastcomposition = Enums.BreastComposition.getType(selectedIndexValue);
				}catch (Exception e){
					log.trace("[BUS] 유방 구성 파싱 오류: {}", e.getMessage(), e);
				}

				rd.getReportData().setBreastComposition(breastcomposition);
			}
		});
		fxTgDuctdilatration.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			// Clearing the other three before selecting None leaves exactly one duct button
			// selected.
			if(newValue == null){
				duct_left_radio_button.setSelected(false);
				duct_right_radio_button.setSelected(false);
				duct_bilateral_radio_button.setSelected(false);
				duct_none_radio_button.setSelected(true);
			}else{
				int selectedIndexValue = fxTgDuctdilatration.getToggles().indexOf(newValue);
				Enums.DuctDilatration ductdilatration = Enums.DuctDilatration.NONE;
				try{
					ductdilatration = Enums.DuctDilatration.getType(selectedIndexValue);
				}catch(Exception e){
					log.trace("[BUS] 유관 확장 파싱 오류: {}", e.getMessage(), e);
				}
				rd.getReportData().setDuctDilatration(ductdilatration);
			}
		});
	}

	private void registerTextAreaListeners() {
		ReportDataSet rd = ReportDataSet.getInstance();
		// 앱 모드에 따라 마우스 클릭 또는 포커스 이벤트로 코멘트 템플릿 활성화
		CommentWriteControllerBus cwc = new CommentWriteControllerBus();

		// In normal and modify-axis modes the template opens when a text area gains focus; in
		// every other mode it opens on a mouse click. Either way the area's current text is copied
		// into the report data first.
		Enums.APP_MODE appMode = Global.getInstance().getAppMode();
		if(appMode != Enums.APP_MODE.normal && appMode != Enums.APP_MODE.modifyAxis){
			rightBreastTextArea.setOnMouseClicked(event -> {
				String setText = rightBreastTextArea.getText();
				rd.getReportData().setRightBreastTextArea(setText);
				cwc.activateTemplate(CommentWriteController.Target.right, rightBreastTextArea,  this);
			});

			leftBreastTextArea.setOnMouseClicked(event -> {
				String setText = leftBreastTextArea.getText();
				rd.getReportData().setLeftBreastTextArea(setText);
				cwc.activateTemplate(CommentWriteController.Target.left, leftBreastTextArea,  this);
			});

			rightAxillaTextArea.setOnMouseClicked(event -> {
				String setText = rightAxillaTextArea.getText();
				rd.getReportData().setRightAxillaTextArea(setText);
				cwc.activateTemplate(CommentWriteController.Target.right, rightAxillaTextArea,  this);
			});

			leftAxillaTextArea.setOnMouseClicked(event -> {
				String setText = leftAxillaTextArea.getText();
				rd.getReportData().setLeftAxillaTextArea(setText);
				cwc.activateTemplate(CommentWriteController.Target.left, leftAxillaTextArea,  this);
			});

			commentTextArea.setOnMouseClicked(event -> {
				String setText = commentTextArea.getText();
				rd.getReportData().setComment(setText);
				cwc.activateTemplate(CommentWriteController.Target.comment, commentTextArea,  this);
			});
			impressionTextArea.setOnMouseClicked(even -> {
				String setText = impressionTextArea.getText();
				rd.getReportData().setImpression(setText);
				cwc.activateTemplate(CommentWriteController.Target.impression, impressionTextArea,  this);
			});
		}else {
			// Only a gain of focus (new value true) opens the template; losing focus does nothing
			// here.
			rightBreastTextArea.focusedProperty().addListener((ov, onHidden, onShown) -> {
				if (onShown) {
					String setText = rightBreastTextArea.getText();
					rd.getReportData().setRightBreastTextArea(setText);
					cwc.activateTemplate(CommentWriteController.Target.right, rightBreastTextArea, this);
				}
			});

			leftBreastTextArea.focusedProperty().addListener((ov, onHidden, onShown) -> {
				if (onShown) {
					String setText = leftBreastTextArea.getText();
					rd.getReportData().setLeftBreastTextArea(setText);
					cwc.activateTemplate(CommentWriteController.Target.left, leftBreastTextArea, this);
				}
			});

			rightAxillaTextArea.focusedProperty().addListener((ov, onHidden, onShown) -> {
				if (onShown) {
					String setText = rightAxillaTextArea.getText();
					rd.getReportData().setRightAxillaTextArea(setText);
					cwc.activateTemplate(CommentWriteController.Target.right, rightAxillaTextArea, this);
				}
			});

			leftAxillaTextArea.focusedProperty().addListener((ov, onHidden, onShown) -> {
				if (onShown) {
					String setText = leftAxillaTextArea.getText();
					rd.getReportData().setLeftAxillaTextArea(setText);
					cwc.activateTemplate(CommentWriteController.Target.left, leftAxillaTextArea, this);
				}
			});

			commentTextArea.focusedProperty().addListener((ov, onHidden, onShown) -> {
				if (onShown) {
					String setText = commentTextArea.getText();
					rd.getReportData().setComment(setText);
					cwc.activateTemplate(CommentWriteController.Target.comment, commentTextArea, this);
				}
			});

			impressionTextArea.focusedProperty().addListener((ov, onHidden, onShown) -> {
				if (onShown) {
					String setText = impressionTextArea.getText();
					rd.getReportData().setImpression(setText);
					cwc.activateTemplate(CommentWriteController.Target.impression, impressionTextArea, this);
				}
			});
		}
	}
	private void registerTableAndListListeners() {
		ReportDataSet rd = ReportDataSet.getInstance();
		// 테이블 리스너/ 리스트 리스너들
		ImageListView.setCellFactory(uiManager.createImageListCellFactory(this));
		// Arrow keys select the table rows for the current image and show that image with the next
		// one. Enter moves focus to the table and adds a mass when the current image has none.
		ImageListView.setOnKeyPressed(event -> {
			int listIdx = (ImageListView.getSelectionModel() != null) ? ImageListView.getSelectionModel().getSelectedIndex() : -1;
			if(event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
				selectSpecialTable(listIdx);
				changeImageView(listIdx, listIdx+1);
			} else if(event.getCode() == KeyCode.ENTER) {
				specialTable.requestFocus();
				// 해당 이미지의 Mass가 없으면 추가
				if(ImageListView.focusedProperty().get()) {
					if(!IsMasslistExist(listIdx))
						rowPlusBtnAction();
				}
			}
		});

		// Needs at least one checked row. The checked rows are ungrouped before grouping so they
		// leave their old groups, and the diagram is refreshed whatever the result.
		groupButton.setOnAction(e -> {
			if (!tableMaker.IsCheckedRows()) {
				BusAlerts.warning(getAlertOwnerStage(), null, null, I18nUtil.get("bus.alert.checkMassList"));
				return;
			}

			ungroup();
			boolean grouped = group();
			if (!grouped) {
				MyFxAlert.showToast(
						"그룹 실패: 선택한 항목을 병합할 수 없습니다. 목록에 있는 항목을 선택하세요.",
						MyFxAlert.NORMAL_WAIT,
						Pos.BASELINE_CENTER,
						Alert.AlertType.WARNING
				);
			}
			refreshBreastPane();
		});

		ungroupButton.setOnAction(e -> {
			if (!tableMaker.IsCheckedRows()) {
				BusAlerts.warning(getAlertOwnerStage(), null, null, I18nUtil.get("bus.alert.checkMassListUngroup"));
				return;
			}
			// Ungroup also needs checked rows; a toast reports when none of them were grouped.
			boolean ungrouped = ungroup();
			if (!ungrouped) {
				MyFxAlert.showToast(
						"언그룹할 그룹이 없습니다. 그룹된 항목을 선택하세요.",
						MyFxAlert.NORMAL_WAIT,
						Pos.BASELINE_CENTER,
						Alert.AlertType.WARNING
				);
			}
			refreshBreastPane();
		});

		//테이블 코멘트 행 설정
		AppendCommentRow(specialTable);

		//테이블을 데이터 리스트(specialData) 자체와 연결
		specialTable.setItems(rd.getSpecialData());
		// specialData 변경 시 무효 Mass 삭제 버튼 노출 재평가
		javafx.collections.ListChangeListener<MassModel> deleteInvalidListListener = c -> updateDeleteInvalidVisibility();
		// 약참조로 등록하고 강한 참조는 필드에 보관
		rd.getSpecialData().addListener(
				new javafx.collections.WeakListChangeListener<>(deleteInvalidListListener));
		// The list holds the listener only through a weak reference, so this field keeps it from
		// being collected while the controller lives.
		deleteInvalidListListenerRef = deleteInvalidListListener;
		// Evaluated once here so the button starts in the right state before the list first
		// changes.
		updateDeleteInvalidVisibility();

		// A click and a selection change both call the same handler, so a click that also changes
		// the selection runs it twice.
		specialTable.setOnMouseClicked(e -> specialTableItemSelected());

		specialTable.getSelectionModel().selectedItemProperty()
				.addListener((obs, oldVal, newVal) -> specialTableItemSelected());
		// refreshBreastPane highlights the selected mass only while the table has focus, so losing
		// focus redraws the diagram without the highlight.
		specialTable.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
			if(isFocused == false) {
				refreshBreastPane();
			}
		});

		moveableFalse(specialTable);
	}

	private void registerBreastRadiusInputAndFinalizers() {
		// Enter moves focus to the report pane, which fires the focus-lost listener below and so
		// applies the typed radius.
		breast_radius_value.setOnKeyPressed(EventHandlerUtils.onKeyPressed(KeyCode.ENTER, smartReportPane::requestFocus));
		breast_radius_value.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
			if (!isNowFocused) {
				// A value that does not parse keeps the previous radius and puts it back in the
				// text field; a valid value is applied on the diagram refresh.
				int temp = breast_radius;
				try {
					breast_radius = Integer.parseInt(breast_radius_value.getText());
				}catch (NumberFormatException e) {
					log.trace("[BUS] 유방 반경 파싱 오류: {}", e.getMessage(), e);
					breast_radius = temp;
					breast_radius_value.setText(Integer.toString(breast_radius));
				}
				refreshBreastPane();
			}
		});

		// 기존 테이블이 로딩된 경우 다음 group number는 최대 그룹 번호보다 1 더 큰 수로 설정
		ObservableList<MassModel> masses = ReportDataSet.getInstance().getSpecialData();
		// For example, loaded group numbers 0, 2 and 3 leave next_group_number at 4.
		for(MassModel mass : masses) {
			next_group_number = Math.max(next_group_number, mass.getGroup_number()+1);
		}
	}
	
	public void commentWindowPoint(String value) {
		// The value is stored under the comment-dialog position key and written asynchronously; a
		// failure is only logged.
		try {
			// 팝업 위치 저장
			Config.getInstance().setString("bus/position/commentdialogposition", value);
			Config.getInstance().SaveAsync();
		} catch (Exception e) {
			log.trace("[BUS] 코멘트 창 위치 저장 오류: {}", e.getMessage(), e);
		}
	}

	public void setLoadConfig() {
		// The first four columns default to checked and the rest to unchecked when config has no
		// value.
		tableMaker.setCategoryColumnsCheckAll(Config.getInstance().getBoolean("bus/reportdata/categorycolumnscheckall",true));
		tableMaker.setEchoPatternColumnsCheckAll( Config.getInstance().getBoolean("bus/reportdata/echopatterncolumnscheckall",true));
		tableMaker.setShapeColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/shapecolumnscheckall",true));
		tableMaker.setOrientationColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/orientationcolumnscheckall",true));
		tableMaker.setMarginColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/margincolumnscheckall",false));
		tableMaker.setLesionBoundaryColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/lesionboundarycolumnscheckall",false));
		tableMaker.setAcousticPosteriorColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/acousticposteriorcolumnscheckall",false));
		tableMaker.setSurroundingTissueColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/surroundingtissuecolumnscheckall",false));
		tableMaker.setAssociatedFeatureColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/associatedfeaturecolumnscheckall",false));
		tableMaker.setCalcificationsColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/calcificationscolumnscheckall",false));
		tableMaker.setLymphNodesColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/lymphNodescolumnscheckall",false));
		tableMaker.setVascularityColumnCheckedAll(Config.getInstance().getBoolean("bus/reportdata/vascularitycolumnscheckall",false));

		ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();

		// 열 전부 체크가 false일 때 데이터에도 false를 설정
		applyColumnCheckAllToData(data, tableMaker.getCategoryColumnsCheckAll(),
				tm -> tm.setModifiable_category_B(new SimpleBooleanProperty(false)));
		// Every column whose check-all flag is false gets a fresh false include property on every
		// mass, so the data matches the unticked header.
		applyColumnCheckAllToData(data, tableMaker.getEchoPatternColumnsCheckAll(),
				tm -> tm.setEcho_pattern_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getShapeColumnCheckedAll(),
				tm -> tm.setShape_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getOrientationColumnCheckedAll(),
				tm -> tm.setOrientation_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getMarginColumnCheckedAll(),
				tm -> tm.setMargin_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getLesionBoundaryColumnCheckedAll(),
				tm -> tm.setLesion_boundary_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getAcousticPosteriorColumnCheckedAll(),
				tm -> tm.setAcoustic_posterior_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getSurroundingTissueColumnCheckedAll(),
				tm -> tm.setSurrounding_tissue_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getAssociatedFeatureColumnCheckedAll(),
				tm -> tm.setAssociatedFeature_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getCalcificationsColumnCheckedAll(),
				tm -> tm.setCalcifications_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getLymphNodesColumnCheckedAll(),
				tm -> tm.setLymph_nodes_B(new SimpleBooleanProperty(false)));
		applyColumnCheckAllToData(data, tableMaker.getVascularityColumnCheckedAll(),
				tm -> tm.setVascularity_B(new SimpleBooleanProperty(false)));
	}

	/** 열 전체 체크가 false일 때 각 MassModel에 setter 적용. */
	private void applyColumnCheckAllToData(ObservableList<MassModel> data, boolean checkAll,
										   java.util.function.Consumer<MassModel> setter) {
		// A true flag leaves the masses untouched, so per-row choices survive when the column is
		// fully checked.
		if (!checkAll) {
			for (MassModel tm : data) {
				setter.accept(tm);
			}
		}
	}

	/**
	 * Method Sentence 버튼 노출 — 비클래식 프로파일에서만 표시.
	 */
	private void updateMethodSentenceBtnVisibility() {
		// The profile is re-evaluated on every call, so the answer follows the report style
		// currently in ReportDataSet.
		updateMethodSentenceBtnVisibility(isNonClassicProfile());
	}

	private void updateMethodSentenceBtnVisibility(boolean nonClassic) {
		// Hidden buttons are also unmanaged so they take no space in the layout.
		if (methodSentenceBtn == null) return;
		methodSentenceBtn.setVisible(nonClassic);
		methodSentenceBtn.setManaged(nonClassic);
	}

	/**
	 * 현재 리포트 스타일의 카테고리 모드와 활성 OCR 프리셋으로 비클래식 프로파일 여부를 판정합니다.
	 * 결론 콤보, 권장사항 행, Method Sentence 노출 판정에 공통으로 사용합니다.
	 */
	private boolean isNonClassicProfile() {
		// Reads the style and the active OCR preset on each call, so the answer changes once the
		// asynchronously loaded style has replaced the local one.
		return ProfileGating.isNonClassic(
				ReportDataSet.getInstance().getReportStyle().getCategoryMode(),
				OCRParsingConfig.getActivePreset());
	}

	/**
	 * Method Sentence(검사기법 문장) 에디터 열기.
	 */
	public void methodSentenceBtnAction() {
		// Both dialogs are handled by signatureDialogHandler; this controller only forwards the
		// button actions.
		signatureDialogHandler.methodSentenceBtnAction();
	}

	public void signatureBtnAction() {
		signatureDialogHandler.signatureBtnAction();
	}

	/** 결론 섹션 초기화 — Comment↔Impression 토글 + overall BI-RADS 콤보 → Impression 자동채움 + gating. */
	private void initializeConclusionToggle() {
		// Without the toggle or either text area, the section is left as laid out and a warning is
		// logged.
		if (conclusionToggleBtn == null || commentTextArea == null || impressionTextArea == null) {
			log.warn("[UI] Impression 토글 초기화 건너뜀 - FXML 주입 누락 (conclusionToggleBtn/commentTextArea/impressionTextArea)");
			return;
		}
		// Comment and Impression are bound to opposite states of the toggle, so exactly one of
		// them is shown and laid out at a time.
		commentTextArea.visibleProperty().bind(conclusionToggleBtn.selectedProperty().not());
		commentTextArea.managedProperty().bind(conclusionToggleBtn.selectedProperty().not());
		impressionTextArea.visibleProperty().bind(conclusionToggleBtn.selectedProperty());
		impressionTextArea.managedProperty().bind(conclusionToggleBtn.selectedProperty());
		// overall BI-RADS 콤보 선택 → Impression 자동채움 (복원 중에는 억제)
		if (overallBiradsCombo != null) {
			overallBiradsCombo.getItems().setAll(BaseReportMaker.OVERALL_BIRADS_OPTIONS);
			overallBiradsCombo.valueProperty().addListener((ov, oldV, newV) -> {
				if (isRestoringConclusion) return;
				// An empty or unparseable choice falls back to C0, and the Impression area is
				// filled with the matching text for that category. For example, choosing a value
				// that getType cannot read writes the C0 text.
				Enums.Category c = Enums.Category.C0;
				if (newV != null && !newV.isBlank()) {
					try { c = Enums.Category.getType(newV.trim()); } catch (Exception e) { c = Enums.Category.C0; }
				}
				impressionTextArea.setText(BaseReportMaker.overallBiradsText(c));
			});
		}
		conclusionToggleBtn.selectedProperty().addListener((ov, wasSelected, isSelected) -> {
			// The label names the area now shown, and the user's choice is saved as the default
			// only when it comes from a click rather than from restore or default selection.
			conclusionToggleBtn.setText(isSelected ? "⟲ Impression" : "⟲ Comment");
			// 사용자 선호 저장 (기본값 적용/복원 중이 아닐 때만)
			if (!isApplyingConclusionDefault && !isRestoringConclusion) {
				Config.getInstance().setString("bus/report/defaultConclusionType",
						isSelected ? "impression" : "comment");
				Config.getInstance().SaveAsync();
			}
		});
		// Gating runs last so the combo's visibility follows the toggle bindings made above.
		applyConclusionGating();
	}

	/** overall BI-RADS 콤보 gating: 비클래식 프로파일에서는 토글에 맞춰 노출, 클래식은 숨기고 선택을 비움. */
	private void applyConclusionGating() {
		// Runs the profile check and applies the result.
		applyConclusionGating(isNonClassicProfile());
	}

	private void applyConclusionGating(boolean nonClassic) {
		if (conclusionToggleBtn == null || overallBiradsCombo == null) return;
		if (nonClassic) {
			overallBiradsCombo.visibleProperty().bind(conclusionToggleBtn.selectedProperty());
			overallBiradsCombo.managedProperty().bind(conclusionToggleBtn.selectedProperty());
		} else {
			// Bound properties cannot be set directly, so the bindings are removed before hiding.
			// The value is cleared with the restore guard on, so the combo listener does not
			// overwrite the Impression text.
			overallBiradsCombo.visibleProperty().unbind();
			overallBiradsCombo.managedProperty().unbind();
			overallBiradsCombo.setVisible(false);
			overallBiradsCombo.setManaged(false);
			isRestoringConclusion = true;
			try { overallBiradsCombo.setValue(null); } finally { isRestoringConclusion = false; }
		}
	}

	/** 결론 섹션 ② 권장사항 행 초기화 — profile gating 적용. */
	private void initializeRecommendationRow() {
		// Without the row or its combo, nothing is gated and a warning is logged.
		if (recommendationRow == null || recommendationCombo == null) {
			log.warn("[UI] Recommendation 행 초기화 건너뜀 - FXML 주입 누락 (recommendationRow/recommendationCombo)");
			return;
		}
		applyRecommendationGating();
	}

	/** 권장사항 행 gating — 비클래식 프로파일에서만 노출. */
	private void applyRecommendationGating() {
		// Runs the profile check and applies the result.
		applyRecommendationGating(isNonClassicProfile());
	}

	private void applyRecommendationGating(boolean nonClassic) {
		if (recommendationRow == null || recommendationCombo == null) return;
		if (nonClassic) {
			// 리포트 스타일의 권장사항 옵션, 없으면 기본 옵션 사용
			List<String> options = ReportDataSet.getInstance().getReportStyle().getRecommendationOptions();
			// A missing or empty option list from the style falls back to the five built-in
			// follow-up options.
			if (options == null || options.isEmpty()) {
				options = DEFAULT_RECOMMENDATION_OPTIONS;
			}
			// Items are replaced only when they differ, and a non-blank previous choice is put
			// back afterwards, so reapplying the gating keeps the user's selection.
			if (!recommendationCombo.getItems().equals(options)) {
				String prev = recommendationCombo.getValue();
				recommendationCombo.getItems().setAll(options);
				// 옵션 교체 전 선택값 유지
				if (prev != null && !prev.isBlank()) {
					recommendationCombo.setValue(prev);
				}
			}
		}
		// In classic profiles the row is hidden and its options are left as they were.
		recommendationRow.setVisible(nonClassic);
		recommendationRow.setManaged(nonClassic);
	}

	/** (1)~(3) 소견요약 행 초기화 — 라벨 초기 렌더 + 항목별 숨김 체크 변경 시 즉시 반영. */
	private void initializeSummaryFindingsRows() {
		// Without the container, the rows are not built and summaryFields stays null, which
		// syncReportDataFromUI and the restore code check for.
		if (summaryFindingsBox == null) {
			log.warn("[UI] 요약 소견 행 초기화 건너뜀 - FXML 주입 누락 (summaryFindingsBox)");
			return;
		}
		// Each row pairs a fixed finding text with a hide checkbox and the report-data setter and
		// getter for that row's hide flag.
		summaryFields = List.of(
				new SummaryField(summaryMicrocalcValueLabel, "Microcalcification",
						"None but limited evaluation by ultrasound", summaryMicrocalcHideChk,
						BaseReportData::setHideSummaryMicrocalcification, BaseReportData::isHideSummaryMicrocalcification),
				new SummaryField(summaryDuctValueLabel, "Duct Dilatation",
						"None", summaryDuctHideChk,
						BaseReportData::setHideSummaryDuctDilatation, BaseReportData::isHideSummaryDuctDilatation),
				new SummaryField(summaryLymphValueLabel, "Abnormal enlarged lymph node",
						"None", summaryLymphHideChk,
						BaseReportData::setHideSummaryAbnormalLymphNode, BaseReportData::isHideSummaryAbnormalLymphNode));
		// Each label is drawn once and then redrawn whenever its hide box changes.
		for (SummaryField f : summaryFields) {
			renderSummaryLabel(f);
			if (f.hideChk() != null) {
				f.hideChk().selectedProperty().addListener((obs, oldV, newV) -> renderSummaryLabel(f));
			}
		}
		applySummaryFindingsGating();
	}

	/** "항목 : 값" 렌더 (숨김 체크 시 취소선 + 회색 표시). */
	private void renderSummaryLabel(SummaryField f) {
		// For example, the duct row renders "Duct Dilatation : None", struck through and grey
		// while its hide box is ticked.
		if (f.valueLabel() == null) return;
		String full = f.itemLabel() + " : " + f.fixedText();
		boolean hidden = f.hideChk() != null && f.hideChk().isSelected();
		f.valueLabel().setText(hidden ? EditableArea.strikeThrough(full) : full);
		f.valueLabel().setStyle(hidden ? "-fx-text-fill: #a0a0a0;" : "");
	}

	/** (1)~(3) 소견요약 섹션 gating — ReportStyle.isSummaryFindings() 가 true일 때만 노출. */
	private void applySummaryFindingsGating() {
		// The container is shown only when the current report style asks for summary findings.
		if (summaryFindingsBox == null) return;
		boolean show = ReportDataSet.getInstance().getReportStyle().isSummaryFindings();
		summaryFindingsBox.setVisible(show);
		summaryFindingsBox.setManaged(show);
	}

	/** 프로파일 gating 일괄 재적용. */
	private void applyProfileGating() {
		// The profile is computed once and passed to every step, so all controls agree on one
		// answer.
		boolean nonClassic = isNonClassicProfile();
		applyConclusionGating(nonClassic);
		applyRecommendationGating(nonClassic);
		updateMethodSentenceBtnVisibility(nonClassic);
		applyDuctInputGating();
		applySummaryFindingsGating();
		tableMaker.applyAssociatedFeatureColumnExposure();
	}

	/** 유관 확장 입력 gating — 수술 동의서 모드이거나 associated-feature aggregate를 쓰는 스타일이면 비활성화. */
	private void applyDuctInputGating() {
		// Duct input is disabled in surgical-consent mode or when the style builds its report from
		// associated features.
		boolean suppress = isSurgicalConsentMode
				|| BaseReportMaker.usesAssociatedFeatureAggregate(ReportDataSet.getInstance().getReportStyle());
		if (duct_left_radio_button != null) duct_left_radio_button.setDisable(suppress);
		if (duct_right_radio_button != null) duct_right_radio_button.setDisable(suppress);
		if (duct_bilateral_radio_button != null) duct_bilateral_radio_button.setDisable(suppress);
		if (duct_none_radio_button != null) duct_none_radio_button.setDisable(suppress);
	}

	/** 결론 섹션 기본 선택 뷰 — 데이터가 있는 쪽으로 진입, 둘 다 없으면 저장된 사용자 선호 복원. */
	public void selectConclusionDefaultView() {
		// Comment wins whenever it has text. Impression is chosen only when the comment is empty
		// and a conclusion is present. When both are empty, the saved preference is used, and an
		// unknown preference value counts as comment.
		if (conclusionToggleBtn == null || commentTextArea == null || impressionTextArea == null) return;
		boolean commentEmpty = commentTextArea.getText() == null || commentTextArea.getText().isBlank();
		boolean conclusionPresent;
		// In a non-classic profile a conclusion means an overall category other than C0; otherwise
		// it means non-blank Impression text.
		if (isNonClassicProfile() && overallBiradsCombo != null) {
			// 비클래식: overall 카테고리 설정 여부로 판정
			Enums.Category oc = ReportDataSet.getInstance().getReportData().getOverallCategory();
			conclusionPresent = oc != null && oc != Enums.Category.C0;
		} else {
			// 클래식: Impression 텍스트 유무로 판정
			conclusionPresent = impressionTextArea.getText() != null && !impressionTextArea.getText().isBlank();
		}
		// The guard keeps the toggle listener from saving these programmatic changes as the user's
		// preference.
		isApplyingConclusionDefault = true;
		try {
			if (commentEmpty && !conclusionPresent) {
				// 양쪽 모두 비어 있으면 사용자 선호(기본 comment) 복원
				String defaultType = Config.getInstance().getString("bus/report/defaultConclusionType", "comment");
				conclusionToggleBtn.setSelected("impression".equalsIgnoreCase(defaultType));
			} else {
				conclusionToggleBtn.setSelected(commentEmpty && conclusionPresent);
			}
		} finally {
			isApplyingConclusionDefault = false;
		}
	}

	public void defaultBtnAction() {
		try {
			// Replaces the table contents with copies of the default masses sorted in natural
			// order. Groups are cleared, numbering restarts at 1, and autogroup regroups the fresh
			// list. Any exception is logged at trace level only.
			ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();
			data.clear();
			for(MassModel m : ReportDataSet.getInstance().getDefaultData()) {
				// The copy does not carry the include flags; they come back from the column defaults.
				MassModel copy = new MassModel(m);
				// The copy constructor does not carry the include flags, so they are reapplied
				// here from the column check-all defaults.
				ReportDataTransformer.applyCheckAllDefaultsToNewMass(copy);
				data.add(copy);
			}
			data.sort(Comparator.naturalOrder());

			// 이전 그룹 삭제
			ReportDataSet.getInstance().getGroupElements().clear();
			next_group_number = 1;

			specialTable_refresh();
			tableMaker.updateChecked();
			autogroup();
			refreshBreastPane();
		} catch(Exception e) {
			log.trace("[BUS] 기본값 복원 오류: {}", e.getMessage(), e);
		}
	}

	public Pair<Boolean, String> saveBtnAction() {
		// Read-only sessions and a blank signature stop the save before any server call. The
		// result pair holds success first and a user-facing reason second.
		if (BusReadOnly.denySilentIfReadOnly()) {
			return new Pair<>(false, I18nUtil.get("bus.report.notAuthorized"));
		}
		String strSignature = Config.getInstance().getString("bus/reportdata/signature");
		if (strSignature == null || strSignature.isBlank()) {
			return new Pair<>(false, I18nUtil.get("bus.report.signatureEmpty"));
		}

		long startTime = System.currentTimeMillis();

		// Service 호출
		if (!busReportSaveService.updateUserInfo(ReportDataSet.getInstance())) {
			// A failed user-info update is treated as an expired session and counted as a failed
			// save.
			UsageStatistics.trackReportAction(Global.getInstance().getLoginUsr(), "plugin_mvwbus",
					"save_failed", "smart_report");
			return new Pair<>(false, I18nUtil.get("login.sessionExpired.saveFailed"));
		}

		// Timing covers only the user-info update and the save call, for the log line below.
		Pair<Boolean, String> result = busReportSaveService.saveReport(ReportDataSet.getInstance());
		long duration = System.currentTimeMillis() - startTime;

		if (result.getFirst()) {
			UsageStatistics.trackReportAction(Global.getInstance().getLoginUsr(), "plugin_mvwbus", "saved", "smart_report");
			log.info("[Report] 리포트 저장 성공 (소요: {}ms)", duration);
		} else {
			UsageStatistics.trackReportAction(Global.getInstance().getLoginUsr(), "plugin_mvwbus",
					"save_failed", "smart_report");
			log.warn("[Report] 리포트 저장 실패 (소요: {}ms): {}", duration, result.getSecond());
		}

		return result;
	}

	/**
	 * DiagnosisManager turns the three stored integers into named choices, and the buttons are set
	 * from them. Any purpose other than target selects screening, any unmatched composition
	 * selects heterogeneous, and any unmatched duct value selects None.
	 */
	public void radioButtonSet(int purposeOfStudy, int breastComposition, int ductdilatration){
		// DiagnosisManager를 사용하여 라디오버튼 설정 결정
		DiagnosisManager.RadioButtonSettings settings = diagnosisManager.getRadioButtonSettings(
				purposeOfStudy, breastComposition, ductdilatration
		);

		// Purpose of study 설정
		if (settings.purposeOfStudy.equals("target")) {
			// Selecting a button fires the group listeners, which store the enum in the report
			// data again.
			target_radio_button.setSelected(true);
		} else {
			screening_radio_button.setSelected(true);
		}

		// 유방 구성 설정
		switch (settings.breastComposition) {
			case "homogeneous_fat":
				homogeneous_fat_radio_button.setSelected(true);
				break;
			case "homogeneous_fibroglandular":
				homogeneous_fibroglandular_radio_button.setSelected(true);
				break;
			default:
				heterogeneous_radio_button.setSelected(true);
				break;
		}

		// 유관 확장 설정
		switch (settings.ductDilatration) {
			case "left":
				fxTgDuctdilatration.selectToggle(duct_left_radio_button);
				break;
			case "right":
				fxTgDuctdilatration.selectToggle(duct_right_radio_button);
				break;
			case "bilateral":
				fxTgDuctdilatration.selectToggle(duct_bilateral_radio_button);
				break;
			default:
				fxTgDuctdilatration.selectToggle(duct_none_radio_button);
				break;
		}
	}
	
	public String loadException(JsonObject jsonObject, String loadVar) {
		// 필드가 없거나 읽을 수 없으면 빈 문자열 반환
		try {
			String result = jsonObject.get(loadVar).getAsString();
			return result;
		}catch(Exception ex){
			log.trace("[BUS] 필드 로드 오류: {} (미저장 가능성): {}",
					new Object[]{loadVar, ex.getMessage(), ex});
			return "";
		}
	}

	public void fxSetDefaultBtnAction() {
		try {
			// An unparseable radius falls back to 6, and that value, not the typed text, is saved
			// as the config default.
			breast_radius = Integer.parseInt(breast_radius_value.getText());
		} catch(Exception ex) {
			log.trace("[BUS] 유방 반경 파싱 오류: {}", ex.getMessage(), ex);
			breast_radius = 6;
		}

		// 유방 반경 기본값 저장
		Config.getInstance().setInt("bus/diagnosis/breastradius", breast_radius);

		Config.getInstance().SaveAsync();
	}

	public boolean IsMasslistExist(int listIdx) {
		// The list index is zero-based while stored image numbers start at 1. For example, listIdx
		// 2 looks for "3", and a mass listing "1, 3" becomes "1,3", splits into "1" and "3", and
		// matches. A negative index returns false.
		int imageNumber = listIdx + 1;
		if(imageNumber < 1) return false;

		ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();
		List<String> keyList = new ArrayList<> ();

		for (MassModel table : data) {
			String s = table.getImage_number_list_S();
			// 공백 제거 후 번호 목록 분리
			s = s.trim().replace(" ", "");
			// Numbers from all masses are pooled, so a match in any mass counts.
			String[] addStringList = s.split(",");

			Collections.addAll(keyList, addStringList);
		}
		return keyList.contains(Integer.toString(imageNumber));
	}

	public void rowPlusBtnAction() {
		ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();
		List<MassModel> default_tm = ReportDataSet.getInstance().getDefaultData();
		// A row must be selected in the image list. A mass already present for that image is
		// rejected, and the new mass is built from the default data for it.
		int selectedId = ImageListView.getSelectionModel().getSelectedIndex();

		// selectedId가 음수일 때 처리
		if (selectedId < 0) {
			BusAlerts.error(getAlertOwnerStage(), null, I18nUtil.get("bus.alert.selectFromImageList.title"),
					I18nUtil.get("bus.alert.selectFromImageList.content"));
			return;
		}

		try {
			// 중복 확인
			if (diagnosisManager.isMassExists(selectedId, data)) {
				BusAlerts.error(getAlertOwnerStage(), null,
						I18nUtil.get("alert.error.title"), I18nUtil.get("bus.mass.alreadyExists"));
				return;
			}

			// DiagnosisManager를 통해 Mass 생성
			MassModel newMass = diagnosisManager.createMassData(selectedId, default_tm);
			if (newMass == null) {
				log.error("[BUS] Mass 생성 실패: selectedId={}", selectedId);
				return;
			}

			// 데이터 추가
			if (diagnosisManager.addMass(newMass, data)) {
				// The items are set again although they are already the same list; then the checks
				// and row styles are refreshed.
				specialTable.setItems(data);
				tableMaker.updateChecked();
				specialTable_refresh();
			} else {
				log.error("[BUS] Mass 추가 실패");
			}
		} catch (Exception e) {
			log.error("[BUS] Mass 추가 중 오류 발생: {}", e.getMessage(), e);

			// 기본값만이라도 설정
			try {
				MassModel tm = new MassModel();
				// Fallback after an exception: the mass is built straight from the default entry
				// at the selected index, which throws again if that index is outside the default
				// list.
				tm.setImage_number(selectedId + 1);
				tm.CopySegmentations(default_tm.get(selectedId));
				ReportDataTransformer.applyCheckAllDefaultsToNewMass(tm);
				data.add(tm);
				specialTable.setItems(data);
				tableMaker.updateChecked();
				specialTable_refresh();
			} catch (Exception ex) {
				log.error("[BUS] 기본 Mass 생성도 실패: {}", ex.getMessage(), ex);
			}
		}
	}

	public void rowMinusBtnAction() {
		try {
			// 체크된 항목만 수집
			List<MassModel> massesToRemove = new ArrayList<>();
			// Only entries whose check property is currently true are collected.
			for (Map.Entry<MassModel, BooleanProperty> entry : tableMaker.getCheckedRows().entrySet()) {
				if (entry.getValue().get()) {
					massesToRemove.add(entry.getKey());
				}
			}

			if(massesToRemove.isEmpty()) {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setResizable(true);
				alert.initOwner(getAlertOwnerStage());
				alert.setContentText(I18nUtil.get("bus.alert.checkMassListDelete"));
				alert.showAndWait();
				return;
			}

			// 확인 다이얼로그
			Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
			confirm.setResizable(true);
			confirm.initOwner(getAlertOwnerStage());
			confirm.setHeaderText(I18nUtil.get("bus.alert.confirmDeleteMass"));
			confirm.setContentText(I18nUtil.get("bus.alert.confirmDeleteMassDetail", massesToRemove.size()));

			Optional<ButtonType> result = confirm.showAndWait();
			// Closing the dialog without OK cancels the delete.
			if(result.isEmpty() || result.get() != ButtonType.OK) return;

			// DiagnosisManager를 통한 일괄 삭제
			diagnosisManager.removeMasses(
					massesToRemove,
					ReportDataSet.getInstance().getSpecialData(),
					ReportDataSet.getInstance().getGroupElements()
			);

			// UI 갱신
			tableMaker.updateChecked();
			refreshBreastPane();
			specialTable_refresh();
		} catch(Exception e) {
			log.trace("[BUS] Mass 삭제 오류: {}", e.getMessage(), e);
		}
	}

	/**
	 * 유효하지 않은 Mass(이미지 번호/위치/카테고리/크기 누락 또는 위치 형식 오류) 일괄 삭제 —
	 * 확인 다이얼로그에서 OK를 누르면 삭제합니다.
	 */
	public void deleteInvalidBtnAction() {
		// An empty result also re-evaluates the button so it hides; otherwise the user confirms
		// and the invalid masses are removed together with their group entries.
		try {
			List<MassModel> invalidMasses = collectInvalidMasses();
			if (invalidMasses.isEmpty()) {
				updateDeleteInvalidVisibility();
				return;
			}
			Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
			confirm.setResizable(true);
			confirm.initOwner(getAlertOwnerStage());
			confirm.setHeaderText(I18nUtil.get("bus.alert.confirmDeleteInvalid"));
			confirm.setContentText(
					I18nUtil.get("bus.alert.confirmDeleteInvalidDetail", invalidMasses.size()));
			Optional<ButtonType> result = confirm.showAndWait();
			if (result.isEmpty() || result.get() != ButtonType.OK) {
				return;
			}
			diagnosisManager.removeMasses(
					invalidMasses,
					ReportDataSet.getInstance().getSpecialData(),
					ReportDataSet.getInstance().getGroupElements());
			tableMaker.updateChecked();
			refreshBreastPane();
			specialTable_refresh();
		} catch (Exception e) {
			log.trace("[BUS] invalid Mass 삭제 오류: {}", e.getMessage(), e);
		}
	}

	private List<MassModel> collectInvalidMasses() {
		// Walks the whole list in table order; an empty list gives an empty result.
		List<MassModel> invalid = new ArrayList<>();
		for (MassModel mass : ReportDataSet.getInstance().getSpecialData()) {
			if (isMassInvalid(mass)) {
				invalid.add(mass);
			}
		}
		return invalid;
	}

	private boolean isMassInvalid(MassModel mass) {
		// A mass is invalid when any of five checks fails. Its image numbers or size are empty or
		// "(Empty)", its position is blank after removing spaces, its category is not a known
		// category name, or its row marked the position as unparseable.
		String positionText = mass.getPosition().get();
		String size = mass.getSizeAsMm_UserDefined().get();
		String imageNumberList = mass.getImage_number_list_P().get();
		String modCat = mass.getModifiableCategory().toString();
		boolean imageNumberInvalid = (imageNumberList == null || imageNumberList.isEmpty() || "(Empty)".equals(imageNumberList));
		boolean positionBlank = (positionText == null || positionText.replace(" ", "").isEmpty());
		// The comparison ignores case because VALID_CATEGORIES holds upper-case names.
		boolean categoryInvalid = !VALID_CATEGORIES.contains(modCat.toUpperCase());
		boolean sizeInvalid = (size == null || size.isEmpty() || "(Empty)".equals(size));
		boolean positionFormatInvalid = mass.isPositionInvalid();
		return imageNumberInvalid || positionBlank || categoryInvalid || sizeInvalid || positionFormatInvalid;
	}

	/** 무효 Mass가 있을 때만 삭제 버튼 노출. */
	private void updateDeleteInvalidVisibility() {
		// The button is hidden and unmanaged when no mass is invalid.
		if (deleteInvalidButton == null) {
			return;
		}
		boolean anyInvalid = !collectInvalidMasses().isEmpty();
		deleteInvalidButton.setVisible(anyInvalid);
		deleteInvalidButton.setManaged(anyInvalid);
	}

	public void fxSurgicalConsentBtnAction(){
		// One pair of surrounding double quotes is removed from the report id. Only checked rows
		// are sent, and each becomes a DTO with image numbers, position, size and merged category.
		String reportID = ReportDataSet.getInstance().get_id();
		//reportID가 큰따옴표로 감싸져 있는 경우 처리
		if (reportID.startsWith("\"") && reportID.endsWith("\"")) {
			// 큰따옴표 제거
			reportID = reportID.substring(1, reportID.length() - 1);
		}
		List<MassModel> listMassModel = specialTable.getItems();
		List<MassModelDto> sendList = new ArrayList<>();
		for(MassModel massModel : listMassModel){
			if (massModel.getChecked().getValue()) {
				sendList.add(new MassModelDto(
						massModel.getImage_number_list_S(),
						massModel.getPosition().getValue(),
						massModel.getSizeAsMm_UserDefined().getValue(),
						massModel.getMergedCategory().toString()
				));
			}
		}

		// 체크된 Mass 목록을 JSON으로 직렬화하여 URL 인코딩
		String user = Global.getInstance().getLoginUsr().getId();
		// Gson serializes the DTO fields by name, so the JSON keys are imageNumber, position, size
		// and mergedCategory.
		Gson gson = new Gson();
		String json = gson.toJson(sendList);
		// The JSON array is URL-encoded as UTF-8 so it can travel as one query parameter.
		String encoded = URLEncoder.encode(json, StandardCharsets.UTF_8);
		String url = "";

		try {
			String ip = Config.getInstance().getString("common/server/WEB/connect");
			// The server base comes from config. A browser failure is logged with the URL that was
			// built.
			url = ip + "/report?id=" + user + "&reportId=" + reportID + "&massList=" + encoded;
			log.debug("[BUS] 수술동의서 URL 오픈: {}", url);
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception ex) {
			log.error("[BUS] 브라우저 열기 실패: {}", url, ex);
		}
	}

	private Stage getAlertOwnerStage() {
		// Every alert in this controller uses the same owner stage.
		return BusStages.alertOwner();
	}

	// 필수값이 비어 있는 항목이 있을 때 경고 표시
	public Optional<ButtonType> previewAlert() {
		// Only the OK button records the confirmation in alertchk; the button result is returned
		// either way.
		Optional<ButtonType> result = BusAlerts.warning(getAlertOwnerStage(),
				I18nUtil.get("bus.alert.emptyValues.title"),
				I18nUtil.get("bus.alert.emptyValues.header"),
				I18nUtil.get("bus.alert.emptyValues.content"));
		if (result.isPresent() && result.get() == ButtonType.OK) {
			setAlertChk(true);
		}
		return result;
	}

	/**
	 * Mirrors preSaveCheck: area flags are refreshed, masses validated and invalid data stops the
	 * preview. Unparseable positions and missing sizes only ask for confirmation before the
	 * preview screen is built and shown.
	 */
	public void previewBtnAction() {
		javafx.stage.Stage shellStage = GlobalBUS.getInstance().getStage();
		if (shellStage != null) shellStage.requestFocus();
		ReportDataSet rd = ReportDataSet.getInstance();
		ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();

		// 면적 플래그 갱신
		reportService.refreshAreaFlags(data);

		// 데이터 검증 (외부 Service로 검증 위임)
		ReportService.ValidationResult vr = reportService.validateReportData(data);

		if (!vr.invalidIndices.isEmpty()) {
			// invalid 항목 발견 → 경고 + 테이블 갱신
			previewAlert();
			specialTable_refresh();
		} else {
			// Counts masses whose position the table rows marked as unparseable; the size-empty
			// count comes from the validation result.
			long invalidCount = data.stream().filter(MassModel::isPositionInvalid).count();
			// 크기가 비어 있는 Mass 수
			int sizeEmptyCount = vr.sizeEmptyIndices.size();
			if (invalidCount > 0 || sizeEmptyCount > 0) {
				// 위치 파싱 실패/크기 누락 항목이 있으면 진행 여부 확인
				Optional<ButtonType> invalidResult = BusAlerts.confirm(getAlertOwnerStage(),
						I18nUtil.get("bus.report.invalidPosition.title"),
						I18nUtil.get("bus.report.invalidPosition.header"),
						I18nUtil.get("bus.report.invalidPosition.confirm", invalidCount, sizeEmptyCount));
				// Closing the dialog without OK keeps the user on this screen.
				if (invalidResult.isEmpty() || invalidResult.get() != ButtonType.OK) {
					return;
				}
			}

			try {
				// 미리보기 컨트롤러로 체크된 열 목록 전달
				ArrayList<Boolean> checkAllList = buildCheckAllList();

				// The preview layout and its controller are loaded before any data is handed over,
				// so a load failure leaves the report data untouched.
				BusReportHandler.PreviewUIContext pv = BusReportHandler.loadReportPreviewFxml();
				Parent root1 = pv.root;
				ReportPreviewController precon = pv.controller;

				// Copies the controls into the report data before the preview reads it.
				syncReportDataFromUI(rd);

				// 데이터 동기화
				precon.setCheckedAllList(checkAllList);
				rd.setSpecialData(data);
				specialTable.setItems(rd.getSpecialData());

				// Shows the current unsaved state as a temporary entry in the preview's report
				// list.
				boolean bAdd = handleTemporaryReportCreation(rd);
				precon.setDisableNode();
				precon.fillReportsCombobox();

				if (bAdd)
					// 새로 만든 임시 리포트는 리스트의 가장 앞에 있으므로 선택
					precon.selectLastestReport();

				try {
					precon.addMass();
				} catch (Exception ex) {
					log.trace("[BUS] 미리보기 Mass 추가 오류: {}", ex.getMessage(), ex);
				}
				GlobalBUS.getInstance().registerPreview(root1, precon);
				GlobalBUS.getInstance().navigateTo(BusView.PREVIEW);
			} catch (Exception ex) {
				log.error("[Report] 미리보기 열기 실패: {}", ex.getMessage(), ex);
				MyFxAlert.showWarningBox(
						I18nUtil.get("bus.report.previewOpenFailed"),
						MyFxAlert.NORMAL_WAIT);
			}
		}
	}

	/** 미리보기로 전달할 열별 전체 체크 상태 목록. */
	private ArrayList<Boolean> buildCheckAllList() {
		// The order here is the contract with setCheckAllList, indices 0 to 10. The category
		// column is not part of the list.
		ArrayList<Boolean> checkAllList = new ArrayList<>();
		checkAllList.add(tableMaker.getEchoPatternColumnsCheckAll());
		checkAllList.add(tableMaker.getShapeColumnCheckedAll());
		checkAllList.add(tableMaker.getOrientationColumnCheckedAll());
		checkAllList.add(tableMaker.getMarginColumnCheckedAll());
		checkAllList.add(tableMaker.getLesionBoundaryColumnCheckedAll());
		checkAllList.add(tableMaker.getAcousticPosteriorColumnCheckedAll());
		checkAllList.add(tableMaker.getSurroundingTissueColumnCheckedAll());
		checkAllList.add(tableMaker.getCalcificationsColumnCheckedAll());
		checkAllList.add(tableMaker.getLymphNodesColumnCheckedAll());
		checkAllList.add(tableMaker.getVascularityColumnCheckedAll());
		checkAllList.add(tableMaker.getAssociatedFeatureColumnCheckedAll());
		return checkAllList;
	}

	/** UI 컨트롤 값을 리포트 데이터로 동기화 — 저장/미리보기 공용. */
	private void syncReportDataFromUI(ReportDataSet rd) {
		// A radius that cannot be converted is handled by NumberUtil.safeCastInt.
		rd.getReportData().setBreastRadius(NumberUtil.safeCastInt(breast_radius_value.getText()));
		rd.getReportData().setRightBreastTextArea(rightBreastTextArea.getText());
		rd.getReportData().setRightAxillaTextArea(rightAxillaTextArea.getText());
		rd.getReportData().setLeftBreastTextArea(leftBreastTextArea.getText());
		rd.getReportData().setLeftAxillaTextArea(leftAxillaTextArea.getText());
		if (impressionTextArea != null) {
			rd.getReportData().setImpression(impressionTextArea.getText());
		}
		// 비클래식 프로파일: overall 카테고리 반영 (미선택/파싱 실패 시 C0)
		if (isNonClassicProfile() && overallBiradsCombo != null) {
			// A missing or unparseable overall choice is stored as C0.
			String sel = overallBiradsCombo.getValue();
			Enums.Category oc = Enums.Category.C0;
			if (sel != null && !sel.isBlank()) {
				try { oc = Enums.Category.getType(sel.trim()); } catch (Exception e) { oc = Enums.Category.C0; }
			}
			rd.getReportData().setOverallCategory(oc);
		}
		// 비클래식 프로파일: 권장사항 반영
		if (isNonClassicProfile() && recommendationCombo != null) {
			String rec = recommendationCombo.getValue();
			// When the combo is editable and has no committed value, the text still in its editor
			// is used, so typed but uncommitted input is not lost.
			if ((rec == null || rec.isBlank()) && recommendationCombo.isEditable()
					&& recommendationCombo.getEditor() != null) {
				rec = recommendationCombo.getEditor().getText(); // 커밋 전 입력값 회수
			}
			// A blank recommendation is stored as an empty string, never null.
			rd.getReportData().setRecommendation(rec != null && !rec.isBlank() ? rec : "");
		}
		// 소견요약 노출 스타일일 때만 항목별 숨김 플래그 반영
		if (summaryFields != null && ReportDataSet.getInstance().getReportStyle().isSummaryFindings()) {
			// Hide flags are written only when the style shows summary findings; otherwise the
			// stored flags are left alone.
			for (SummaryField f : summaryFields) {
				if (f.hideSetter() != null) {
					f.hideSetter().accept(rd.getReportData(), f.hideChk() != null && f.hideChk().isSelected());
				}
			}
		}
		rd.getReportData().setComment(commentTextArea.getText());
		// The signature text comes from config, and the image is re-encoded from its file on each
		// sync.
		rd.getReportData().setSignatureText(Config.getInstance().getString("bus/reportdata/signature"));
		rd.getReportData().setSignatureImageB64(encodeSignatureImageBase64());
		// Classic profiles always store an empty method sentence.
		rd.getReportData().setMethodSentence(isNonClassicProfile()
				? Config.getInstance().getString("bus/reportdata/methodSentence") : ""); // 클래식은 빈 값
		rd.getReportData().setDiagnosisChkBtnValue(diagnosisChkBtn.isSelected());
		// The diagnosis box is set from the value just stored. The two overlay boxes take the
		// report data's stored values, and updateShowAIResultControls may untick and hide them
		// again according to config.
		diagnosisChkBtn.setSelected(rd.getReportData().getDiagnosisChkBtnValue());
		fxChkShowGradCam.setSelected(rd.getReportData().getShowGradcam());
		fxChkShowSegmentation.setSelected(rd.getReportData().getShowSegmentation());
		updateShowAIResultControls();
	}

	/** 미리보기용 임시 리포트 생성. @return 새 임시 리포트를 추가했으면 true. */
	private boolean handleTemporaryReportCreation(ReportDataSet rd) {
		// Returns true when a new temporary entry was added at the front. If the session list is
		// missing or empty, it returns false and nothing is changed.
		boolean bAdd = false;
		List<LoadedReport> loadedReports = BusSessionContext.getInstance().getMapUserReportToShow();
		if (loadedReports == null || loadedReports.isEmpty()) return bAdd;
		// 기존 임시 리포트 제거
		while (loadedReports.get(0).getStatus().equalsIgnoreCase("temporary and unsaved"))
			loadedReports.remove(0);

		// Set before the conversion, so a null conversion still returns true.
		bAdd = true;
		// 현재 리포트 데이터를 임시 리포트로 변환
		LoadedReport curReport = busReportSaveService.toLoadedReport(rd);
		if (curReport == null) return bAdd;

		// This status string is the one the loop above recognizes, so the next preview removes
		// this entry again before adding a fresh one.
		curReport.setStatus("temporary and unsaved");

		// If any loaded report matches the current one, nothing is added and the method returns
		// false.
		for (LoadedReport loaded : loadedReports) {
			if (loaded.isSameReport(curReport)) {
				bAdd = false;
				break;
			}
		}
		if (bAdd) {
			loadedReports.add(0, curReport);
			BusSessionContext.getInstance().setMapUserReportToShow(loadedReports);
		}

		return bAdd;
	}

	private void autogroup() {
		// The counter is pushed into DiagnosisManager and read back, so new groups continue
		// numbering from here.
		diagnosisManager.setNextGroupNumber(next_group_number);
		diagnosisManager.autogroup(tableMaker);
		next_group_number = diagnosisManager.getNextGroupNumber();
		specialTable_refresh();
	}

	private boolean group() {
		// Same counter handoff as autogroup; returns whether any rows were merged into a group.
		diagnosisManager.setNextGroupNumber(next_group_number);
		boolean ok = diagnosisManager.group(tableMaker);
		next_group_number = diagnosisManager.getNextGroupNumber();
		specialTable_refresh();
		return ok;
	}

	private boolean ungroup() {
		// Ungrouping assigns no new numbers, so the counter is left as it is.
		boolean ok = diagnosisManager.ungroup(tableMaker);
		specialTable_refresh();
		refreshBreastPane();
		return ok;
	}

	public void ClearBreastPane() {
		// Requires breast_pane, which exists only after external_init.
		breast_pane.Clear();
	}

	public void refreshBreastPane() {
		// Pushes the radius and style options, then draws the whole special-data list. The
		// selected mass is highlighted only while the table has focus.
		log.trace("[BUS] 모식도 갱신");
		// UI "반경" 값을 리포트 데이터에 반영
		ReportDataSet.getInstance().getReportData().setBreastRadius(breast_radius);
		// ReportStyle 모식도 표시 옵션 재적용
		applyDiagramConfigToBreastPane();
		MassModel selected = specialTable.isFocused() ? specialTable.getSelectionModel().getSelectedItem() : null;
		breast_pane.setSelectedMass(selected);
		breast_pane.Update(ReportDataSet.getInstance().getReportData(), ReportDataSet.getInstance().getSpecialData());
	}

	/**
	 * 서버의 기본 ReportStyle을 비동기로 로드한 뒤 프로파일 gating과 모식도를 갱신합니다.
	 * 정밀도(clockMinutePrecision)가 진입 시점과 다르고 사용자가 그룹을 바꾸지 않았으면 재그룹합니다.
	 */
	private void loadReportStyleThenRefreshDiagram(boolean initialPrecision, String groupingSigAtEntry) {
		// Without a logged-in user the style stays local and only the diagram is redrawn.
		// Otherwise the default style is fetched in the background; a failure there yields null,
		// and the result handler applies it.
		UserModel user = Global.getInstance().getLoginUsr();
		if (user == null) {
			refreshBreastPane();
			return;
		}
		String institutionName = Global.getInstance().getInstitutionName();
		String sessionId = user.getSessionId();
		AsyncTaskManager.getInstance().executeAsync(
				() -> {
					try {
						// The request is made with the user's session id for this institution's
						// BUS template.
						return new ReportTemplateManager(sessionId).loadDefault(institutionName, "BUS");
					} catch (Exception e) {
						log.warn("[Report] SmartReport 진입 ReportStyle 로드 실패 - 기본 스타일 유지", e);
						return null;
					}
				},
				loaded -> {
					try {
						if (loaded != null) {
							// When the server style's minute precision differs from the one used
							// for the initial grouping, the masses are regrouped, but only if the
							// grouping still matches the snapshot taken at entry.
							ReportDataSet.getInstance().setReportStyle(loaded.toReportStyle());
							boolean serverPrecision = ReportDataSet.getInstance()
									.getReportStyle().isClockMinutePrecision();
							if (serverPrecision != initialPrecision) {
								// 진입 이후 그룹이 바뀌지 않았으면 재그룹, 바뀌었으면 사용자 편집 보존
								if (currentGroupingSignature().equals(groupingSigAtEntry)) {
									log.info("[Report] 프로파일 async 확정 - 초기 그룹핑 정밀도(local={}) != 서버({}), 재그룹",
											initialPrecision, serverPrecision);
									// defaultBtnAction rebuilds the masses from the defaults and
									// regroups them under the new precision.
									defaultBtnAction();
								} else {
									log.info("[Report] 프로파일 async 확정 - 정밀도 불일치(local={} vs 서버={})이나 사용자 그룹 변경 감지 → 재그룹 생략(사용자 편집 보존)",
											initialPrecision, serverPrecision);
								}
							}
						} else {
							// A style an earlier entry took from the server gives way to the local profile.
							ReportDataSet.getInstance().setReportStyle(null);
							log.warn("[Report] SmartReport 진입 ReportStyle 서버 로드 실패(null) — 초기 로컬 프로파일 정밀도(clockMinutePrecision={}) 기준 그룹핑 유지, 서버 기준 교정 불가", initialPrecision);
						}
						// Gating and the redraw run whether or not the load succeeded, so the
						// controls always match the style now in ReportDataSet.
						applyProfileGating();
						if (ReportDataSet.getInstance().getReportData() != null)
							refreshBreastPane();
					} catch (Exception e) {
						log.warn("[BUS] SmartReport 진입 모식도 갱신 실패", e);
					}
				});
	}

	/** 사용자 편집 감지용 그룹 번호 스냅샷 — 전후 비교로 그룹 변경 여부를 판정한다. */
	private String currentGroupingSignature() {
		// The group numbers in list order, each followed by a comma. For example, groups 1, 1 and
		// 2 give "1,1,2,". Any regrouping or reordering changes the string.
		StringBuilder sb = new StringBuilder();
		for (MassModel m : ReportDataSet.getInstance().getSpecialData()) {
			sb.append(m.getGroup_number()).append(',');
		}
		return sb.toString();
	}

	/**
	 * 서명 이미지 파일 → base64. 경로가 비었거나 파일이 없거나 실패하면 빈 문자열.
	 */
	private String encodeSignatureImageBase64() {
		// Returns an empty string when the config path is blank, points to something other than a
		// file, or cannot be read.
		String path = Config.getInstance().getString("bus/reportdata/signature_image", "");
		if (path == null || path.isBlank()) return "";
		try {
			File f = new File(path);
			if (!f.isFile()) return "";
			byte[] bytes = Files.readAllBytes(f.toPath());
			return Base64.getEncoder().encodeToString(bytes);
		} catch (Exception e) {
			log.warn("[Report] 서명 이미지 base64 인코딩 실패 - config 경로 폴백 유지: {}", e.getMessage());
			return "";
		}
	}

	/**
	 * ReportStyle의 모식도 표시 옵션(Mass 배율, 범례)을 BreastImagePane에 주입하고
	 * 범례가 없으면 표시 배율에 맞춰 컨테이너 높이를 줄입니다.
	 */
	private void applyDiagramConfigToBreastPane() {
		// With a legend the diagram draws at scale 1; without one it shrinks to 401 units over the
		// legend-free canvas width. Both containers get 155 units times that scale as their
		// height. For example, if canvasWidth(false) were 802, the scale would be 0.5 and the
		// height 77.5.
		if (breast_pane == null) return;
		ReportStyle style = ReportDataSet.getInstance().getReportStyle();
		breast_pane.setMassScale(style.getDiagramMassScale());
		boolean legend = style.isDiagramLegend();
		breast_pane.setDiagramConfig(legend);
		double displayScale = legend ? 1.0 : 401.0 / BreastDiagramVectorRenderer.canvasWidth(false);
		breast_pane.setDisplayScale(displayScale);
		// 표시 배율에 비례해 컨테이너 높이 조정
		double containerH = 155 * displayScale;
		if (breast_container != null) breast_container.setPrefHeight(containerH);
		if (breast_stack != null) breast_stack.setPrefHeight(containerH);
	}

	public void fromBreastUstoSmartReport() {
		// 결과화면 데이터 → 리포트 데이터 변환
		dataTransformer.transformBUSDataToReportData();

        // Checks are refreshed right after the transform so the include flags match the converted
        // masses.
        tableMaker.updateChecked();
		// The precision is captured before autogroup so the asynchronous style load can tell
		// whether this grouping used a different setting.
		boolean initialPrecision = ReportDataSet.getInstance().getReportStyle().isClockMinutePrecision();
		autogroup();
		restoreReportUiFromModel();
		// The signature is taken after autogroup, so any grouping the user changes while the style
		// loads is detected and left alone.
		loadReportStyleThenRefreshDiagram(initialPrecision, currentGroupingSignature());

		// JavaFX 스레드에서 이미지 뷰 초기화 처리
		Platform.runLater(() -> {
			// 이미지 리스트 데이터 설정
			setViewerImage();
			// 첫 번째 항목으로 스크롤
			ImageListView.scrollTo(0);
		});
	}

	/**
	 * 미리보기 복귀 1단계: external_init + 모식도 클리어 + 그룹 요소 반영 + 라벨 갱신.
	 */
	public void beginPreviewRestore() {
		// external_init returns early after the first call. The diagram is cleared, the table's
		// groups are copied into the report data and the header labels are refreshed.
		external_init();

		ClearBreastPane();
		ReportDataSet.getInstance().getReportData().setGroup_elements(ReportDataSet.getInstance().getGroupElements());
		setLabelData();
	}

	/**
	 * 미리보기 복귀 마무리: ReportMaker의 추가 텍스트 반영 후 UI 복원 + 표/모식도 갱신.
	 */
	public void finishPreviewRestore(ReportMaker rmaker) {
		// The preview's additional text is stored first so the restored UI and the redraw both see
		// it.
		ReportDataSet.getInstance().setReportAdditional(rmaker.getAdditionalText());
		fromPreviewtoSmartReport();
		specialTable_refresh();
		refreshBreastPane();
	}

	public void fromPreviewtoSmartReport() {
		// Restores the controls from the model before gating, so gating can hide controls that
		// already hold their restored values.
		restoreReportUiFromModel();
		applyProfileGating();
		// 이미지 리스트 데이터 설정
        setViewerImage();

        // 테이블 체크상태 갱신
        tableMaker.updateChecked();

        specialTable_refresh();
    }

	/** 모델 → UI 컨트롤 일괄 복원. */
	private void restoreReportUiFromModel() {
		// UIManager fills the text areas, radius field and checkboxes; the conclusion combos and
		// summary checks are restored here.
		uiManager.restoreUIFromReportData(this,
				breast_radius_value, rightBreastTextArea, rightAxillaTextArea,
				leftBreastTextArea, leftAxillaTextArea, impressionTextArea, commentTextArea,
				diagnosisChkBtn, fxChkShowGradCam, fxChkShowSegmentation);
		restoreConclusionCombosFromModel();
	}

	/** 결론 콤보/소견요약 체크 복원 — overall은 C0/없음이면 null, recommendation은 그대로. */
	private void restoreConclusionCombosFromModel() {
		// The guard keeps the combo listener from overwriting the restored Impression text; C0 or
		// no category shows as no selection.
		if (overallBiradsCombo != null) {
			// 복원 중 Impression 자동채움 억제
			isRestoringConclusion = true;
			try {
				Enums.Category oc = ReportDataSet.getInstance().getReportData().getOverallCategory();
				overallBiradsCombo.setValue((oc == null || oc == Enums.Category.C0) ? null : oc.toString());
			} finally {
				isRestoringConclusion = false;
			}
		}
		if (recommendationCombo != null) {
			String rec = ReportDataSet.getInstance().getReportData().getRecommendation();
			recommendationCombo.setValue((rec == null || rec.isBlank()) ? null : rec);
		}
		// 소견요약 숨김 플래그 → 체크 + 취소선 렌더 복원
		ReportData rdm = ReportDataSet.getInstance().getReportData();
		if (summaryFields != null) {
			for (SummaryField f : summaryFields) {
				if (f.hideChk() != null && f.hideGetter() != null) {
					// A missing flag counts as not hidden. Each label is redrawn even when its
					// checkbox did not change.
					f.hideChk().setSelected(Boolean.TRUE.equals(f.hideGetter().apply(rdm)));
				}
				renderSummaryLabel(f);
			}
		}
	}

	public void setCheckAllList(ArrayList<Boolean> checkAllList){
		try {
			// Indices follow buildCheckAllList. A shorter list throws partway, keeps the flags
			// already applied and is logged at trace level.
			tableMaker.setEchoPatternColumnsCheckAll(checkAllList.get(0));
			tableMaker.setShapeColumnCheckedAll(checkAllList.get(1));
			tableMaker.setOrientationColumnCheckedAll(checkAllList.get(2));
			tableMaker.setMarginColumnCheckedAll(checkAllList.get(3));
			tableMaker.setLesionBoundaryColumnCheckedAll(checkAllList.get(4));
			tableMaker.setAcousticPosteriorColumnCheckedAll(checkAllList.get(5));
			tableMaker.setSurroundingTissueColumnCheckedAll(checkAllList.get(6));
			tableMaker.setCalcificationsColumnCheckedAll(checkAllList.get(7));
			tableMaker.setLymphNodesColumnCheckedAll(checkAllList.get(8));
			tableMaker.setVascularityColumnCheckedAll(checkAllList.get(9));
			tableMaker.setAssociatedFeatureColumnCheckedAll(checkAllList.get(10));
		} catch (Exception ex) {
			log.trace("[BUS] setCheckAllList 오류: {}", ex);
		}
	}

	public void setAlertChk(boolean value){
		// Set by previewAlert when the user confirms the warning.
		alertchk = value;
	}

	// specialTable 강제 refresh
	public void specialTable_refresh(){
		// FX 스레드에서 refresh 실행
		Platform.runLater(() -> {
			// The refresh and the delete-invalid check run on a later FX pulse, so calls from
			// inside listeners or other threads apply after the current change has finished.
			log.trace("[BUS] specialTable 갱신");
			specialTable.refresh();
			updateDeleteInvalidVisibility();
		});
	}

	/**
	 * 커스텀 Segmentation 서버 추가
	 * 
	 * @param model BiRadsImageModel (Segmentation 데이터)
	 */
	public void addCustomSegmentationFromServer(BiRadsImageModel model) {
		// The server sync itself is handled by segSyncHandler.
		segSyncHandler.addCustomSegmentationFromServer(model);
	}

	/**
	 * 커스텀 Segmentation 서버 삭제
	 * 
	 * @param model BiRadsImageModel (삭제 대상 Segmentation)
	 */
	public void removeCustomSegmentationFromServer(BiRadsImageModel model) {
		// Called from the Reset segmentation menu after the local model has dropped the
		// segmentation.
		segSyncHandler.removeCustomSegmentationFromServer(model);
	}

	/**
	 * ImageList 선택과 연동된 SpecialTable Row 선택
	 *
	 * 이미지 리스트에서 선택된 이미지와 매칭되는 Mass 항목을
	 * SpecialTable에서 자동으로 선택합니다.
	 *
	 * @param index 이미지 리스트의 선택된 인덱스
	 */
	public void selectSpecialTable(int index) {
		// Image numbers start at 1, so index 2 matches rows listing "3".
		int imageNum = index + 1;
		try {
			for (int i = 0; i < specialTable.getItems().size(); i++) {
				String number_group = (specialTable.getItems().get(i)).getImage_number_list_S();

				number_group = number_group.replace(" ", "");
				String[] number_list = number_group.split(",");
				// The flag is raised around each row's matching so the table's selection handler
				// only redraws the diagram.
				selectedFromImagelist.set(true);
				for (String s : number_list) {
					// Every matching row is passed to select in turn. A non-numeric entry such as
					// "(Empty)" throws, which clears the selection and shows the numbering
					// warning.
					if (Integer.parseInt(s) == imageNum) {
						log.trace("[BUS] 테이블 항목 선택: index={}, number={}, imageNum={}", new Object[]{i, s, imageNum});
						specialTable.getSelectionModel().select(i);
					}
				}
				selectedFromImagelist.set(false);
			}
		}catch (Exception ex){
			log.trace("[BUS] 번호 목록 파싱 오류: {}", ex.getMessage(), ex);
			selectedFromImagelist.set(false);
			specialTable.getSelectionModel().select(null);
			BusAlerts.warning(getAlertOwnerStage(), null, null, I18nUtil.get("bus.mass.numberingError"));
		}
	}
	
	// specialTable에서 선택 시 호출
	private void specialTableItemSelected() {
		try {
			// 선택 안 된 상태 방어
			if (specialTable.getSelectionModel().getSelectedItem() == null) return;

			// The diagram is redrawn before the early return, so a selection made from the image
			// list still moves the highlight.
			refreshBreastPane();
			if(selectedFromImagelist.get())
				return;

			// The first listed image goes to the left pane. A second number, when present, goes to
			// the right pane; otherwise the next image does. For example, "3,5" shows images 3 and
			// 5, and "3" shows images 3 and 4.
			String strIndex = ((MassModel)specialTable.getSelectionModel().getSelectedItem()).getImage_number_list_P().get();

			// 이미지 번호가 빈 데이터일 경우 빈 뷰 표시
			if(strIndex == null || strIndex.equals("(Empty)") || strIndex.equals("")) {
				// A mass without image numbers leaves the panes on the current list selection.
				emptyImageView();
				return;
			}

			String[] strlistIndex = strIndex.split(",");

			// 첫 번째 이미지 번호를 인덱스로 변환
			int index = Integer.parseInt(strlistIndex[0]) - 1;

			ImageListView.getSelectionModel().select(index);
			ImageListView.getFocusModel().focus(index);
			ImageListView.scrollTo(index);

			// 두 번째 이미지 번호가 있으면 함께 표시, 없으면 다음 이미지 표시
			if(strlistIndex.length > 1) {
				int index2 = Integer.parseInt(strlistIndex[1].replace(" ", "")) - 1;
				changeImageView(index, index2);
			}
			else {
				changeImageView(index, index+1);
			}
		}catch (Exception ex) {
			log.trace("[BUS] 테이블 항목 선택 오류: {}", ex.getMessage(), ex);
			// Any parse or lookup failure falls back to the list selection.
			emptyImageView();
		}
	}

	public void closeApp() {
		// Tracking failures are ignored, so closing never stops on them.
		try {
			UserModel user = Global.getInstance().getLoginUsr();
			if (user != null) {
				java.util.Map<String, Object> metadata = new java.util.HashMap<>();
				metadata.put("plugin_name", "plugin_mvwbus");
				metadata.put("screen_name", "SmartReport");
				UsageStatistics.trackUIInteraction(user, "plugin_mvwbus", "report_screen_closed", metadata);
			}
		} catch (Exception ignored) {}

		log.debug("[BUS] SmartReport view 종료");
	}

	/**
	 * 텍스트 영역 조회 메서드
	 * 
	 * Target(comment/impression/right/left)과 focusedNode(breast/axilla)에 따라 해당 텍스트 영역의 내용을 반환합니다.
	 * - Target.impression: Impression TextArea
	 * - Target.right + "breast": Right Breast TextArea
	 * - Target.right + "axilla": Right Axilla TextArea
	 * - Target.left + "breast": Left Breast TextArea
	 * - Target.left + "axilla": Left Axilla TextArea
	 * - 그 외: Comment TextArea
	 * 
	 * @param type 텍스트 영역 타입
	 * @param focusedNode 포커스된 노드 (breast/axilla)
	 * @return 텍스트 영역의 내용
	 */
	public String getAllTypeOfTextArea(CommentWriteController.Target type, String focusedNode)
	{
		// right and left pick the breast or axilla area by the focused node name. Any other node
		// name, and every target except impression, falls back to the comment area.
		if(type == CommentWriteController.Target.right)
		{
			if(focusedNode.equals("breast"))
				return rightBreastTextArea.getText();
			else if(focusedNode.equals("axilla"))
				return rightAxillaTextArea.getText();
		}
		else if(type == CommentWriteController.Target.left)
		{
			if(focusedNode.equals("breast"))
				return leftBreastTextArea.getText();
			else if(focusedNode.equals("axilla"))
				return leftAxillaTextArea.getText();
		}
		if(type == CommentWriteController.Target.impression) {
			return impressionTextArea.getText();
		}

		return commentTextArea.getText();
	}

	/**
	 * 텍스트 영역 설정 메서드
	 * 
	 * Target(comment/impression/right/left)과 focusedNode(breast/axilla)에 따라 해당 텍스트 영역에 내용을 설정합니다.
	 * - Target.impression: Impression TextArea
	 * - Target.right + "breast": Right Breast TextArea
	 * - Target.right + "axilla": Right Axilla TextArea
	 * - Target.left + "breast": Left Breast TextArea
	 * - Target.left + "axilla": Left Axilla TextArea
	 * - 그 외: Comment TextArea
	 * 
	 * @param type 텍스트 영역 타입
	 * @param focusedNode 포커스된 노드 (breast/axilla)
	 * @param result 설정할 텍스트 내용
	 */
	public void setCommentAllType(CommentWriteController.Target type, String focusedNode, String result)
	{
		// Uses the same mapping as getAllTypeOfTextArea, so text read for a target is written back
		// to the same area.
		if(type == CommentWriteController.Target.right &&focusedNode.equals("breast"))
		{
			rightBreastTextArea.setText(result);
		}
		else if(type == CommentWriteController.Target.right &&focusedNode.equals("axilla"))
		{
			rightAxillaTextArea.setText(result);
		}
		else if(type == CommentWriteController.Target.left &&focusedNode.equals("breast"))
		{
			leftBreastTextArea.setText(result);
		}
		else if(type == CommentWriteController.Target.left &&focusedNode.equals("axilla"))
		{
			leftAxillaTextArea.setText(result);
		}
		else if(type == CommentWriteController.Target.impression) {
			impressionTextArea.setText(result);
		}
		else
		{
			commentTextArea.setText(result);
		}
	}

	public void updateShowAIResultControls(){
		BUSData bd = BUSData.getInstance();
		// Both overlay boxes stay disabled until BUSData reports the diagnosis as done.
		fxChkShowGradCam.setDisable(!bd.isDiagDone());
		fxChkShowSegmentation.setDisable(!bd.isDiagDone());

		// The config value must name an enum constant. showNone hides both boxes, showSegmentation
		// hides Grad-CAM and showGradCam hides segmentation; hidden boxes are also unticked so
		// nothing is drawn for them.
		Enums.ShowAIResultType showAIResultType = Enums.ShowAIResultType.valueOf(
				Config.getInstance().getString("bus/diagnosis/showairesulttype"));
		if(showAIResultType == Enums.ShowAIResultType.showNone || showAIResultType == Enums.ShowAIResultType.showSegmentation) {
			fxChkShowGradCam.setSelected(false);
			fxChkShowGradCam.setVisible(false);
			fxChkShowGradCam.setManaged(false);
		}else {
			fxChkShowGradCam.setVisible(true);
			fxChkShowGradCam.setManaged(true);
		}

		if(showAIResultType == Enums.ShowAIResultType.showNone || showAIResultType == Enums.ShowAIResultType.showGradCam) {
			fxChkShowSegmentation.setSelected(false);
			fxChkShowSegmentation.setVisible(false);
			fxChkShowSegmentation.setManaged(false);
		}else {
			fxChkShowSegmentation.setVisible(true);
			fxChkShowSegmentation.setManaged(true);
		}
	}
	
	/**
	 * 수술 동의서 모드 설정
	 * 
	 * @param isSurgicalConsentMode 수술 동의서 모드 여부
	 */
	public void setIsSurgicalConsentMode(boolean isSurgicalConsentMode) {
		// Only stored here; applyDuctInputGating reads it the next time profile gating runs.
		this.isSurgicalConsentMode = isSurgicalConsentMode;
	}
	
	/**
	 * 수술 동의서 모드 입력 비활성화
	 * 
	 * 수술 동의서 모드 진입 시 진단 리포트 데이터 수정을 막기 위해 입력 컨트롤을 비활성화합니다.
	 */
	public void disableInputsForSurgicalConsentMode() {
		// 수술동의서 버튼 표시
		fxSurgicalConsentButton.setVisible(true);

		// 수술 동의서 모드에서는 Group/Ungroup/행추가/행삭제 버튼 제거
		fxMassControlButtonGroup.getChildren().removeAll(groupButton, ungroupButton, rowPlusButton, rowMinusButton);

		// 수정 불가 컨트롤 비활성화
		disableTextAreas();
		// The four mass buttons removed from their container above are not put back anywhere in
		// this class, so the mode lasts for the life of this screen. The remaining editors are
		// disabled by the helpers below.
		disableButtons();
		disableRadioButtons();
		disableBreastRadiusInputs();
		disableTableColumns();
	}
	
	/**
	 * 텍스트 영역 비활성화
	 */
	private void disableTextAreas() {
		// The Impression area is not part of this list.
		rightBreastTextArea.setDisable(true);
		leftBreastTextArea.setDisable(true);
		rightAxillaTextArea.setDisable(true);
		leftAxillaTextArea.setDisable(true);
		commentTextArea.setDisable(true);
	}
	
	/**
	 * 버튼 비활성화
	 */
	private void disableButtons() {
		backBtn.setDisable(true);
		signatureBtn.setDisable(true);
		defaultButton.setDisable(true);
		fxSubmitBtn.setDisable(true);
	}
	
	/**
	 * 라디오 버튼 비활성화
	 */
	private void disableRadioButtons() {
		homogeneous_fat_radio_button.setDisable(true);
		homogeneous_fibroglandular_radio_button.setDisable(true);
		heterogeneous_radio_button.setDisable(true);
		target_radio_button.setDisable(true);
		screening_radio_button.setDisable(true);
		duct_left_radio_button.setDisable(true);
		duct_right_radio_button.setDisable(true);
		duct_bilateral_radio_button.setDisable(true);
		duct_none_radio_button.setDisable(true);
	}
	
	/**
	 * 유방 반경 입력 비활성화
	 */
	private void disableBreastRadiusInputs() {
		breast_radius_value.setDisable(true);
		fxSetDefaultBtn.setDisable(true);
	}
	
	/**
	 * 테이블 컬럼 편집 비활성화
	 */
	private void disableTableColumns() {
		// The anatomical-plane and associated-feature columns are null-checked because the layout
		// may leave them out.
		tableIndexColumn.setEditable(false);
		imageNumberColumn.setEditable(false);
		if (anatomicalPlaneColumn != null) anatomicalPlaneColumn.setEditable(false);
		natureColumn.setEditable(false);
		positionColumn.setEditable(false);
		sizeColumn.setEditable(false);
		modifiableCategoryColumn.setEditable(false);
		categoryColumn.setEditable(false);
		echopatternColumn.setEditable(false);
		shapeColumn.setEditable(false);
		orientationColumn.setEditable(false);
		marginColumn.setEditable(false);
		lesionBoundaryColumn.setEditable(false);
		acousticPosteriorColumn.setEditable(false);
		surroundingTissueColumn.setEditable(false);
		if (associatedFeatureColumn != null) associatedFeatureColumn.setEditable(false);
		calcificationsColumn.setEditable(false);
		lymphNodesColumn.setEditable(false);
		vascularityColumn.setEditable(false);
		echopatternColumnCheck.setEditable(false);
		shapeColumnCheck.setEditable(false);
		orientationColumnCheck.setEditable(false);
		marginColumnCheck.setEditable(false);
		lesionBoundaryColumnCheck.setEditable(false);
		acousticPosteriorColumnCheck.setEditable(false);
		surroundingTissueColumnCheck.setEditable(false);
		if (associatedFeatureColumnCheck != null) associatedFeatureColumnCheck.setEditable(false);
		calcificationsColumnCheck.setEditable(false);
		lymphNodesColumnCheck.setEditable(false);
		vascularityColumnCheck.setEditable(false);
	}
	
	/**
	 * ImageListView 반환
	 * 
	 * @return ImageListView (ListView<String>)
	 */
	public ListView<String> getImageListView() {
		return ImageListView;
	}
	
	/**
	 * SpecialTable 반환
	 * 
	 * @return SpecialTable (TableView<MassModel>)
	 */
	public TableView<MassModel> getSpecialTable() {
		return specialTable;
	}

	/**
	 * 초기 셀 색상 설정 여부 반환
	 * 
	 * @return 초기 셀 색상 설정 여부
	 */
	public boolean getIsOnlyInitialCellColorSetting() {
		return isOnlyInitialCellColorSetting;
	}

	/**
	 * 초기 셀 색상 설정 여부 설정
	 * 
	 * @param value 초기 셀 색상 설정 여부
	 */
	public void setIsOnlyInitialCellColorSetting(boolean value) {
		isOnlyInitialCellColorSetting = value;
	}
	
	/**
	 * 수술 동의서 모드 여부 반환
	 * 
	 * @return 수술 동의서 모드 여부
	 */
	public boolean getIsSurgicalConsentMode() {
		return isSurgicalConsentMode;
	}

	/**
	 * 유방 반경 설정
	 * 
	 * @param radius 유방 반경
	 */
	public void setBreastRadius(int radius) {
		// Changes only the field; the text box keeps its old text, and the new radius reaches the
		// report data on the next refreshBreastPane.
		breast_radius = radius;
	}

	/**
	 * 수술 동의서 전송용 MassModel 데이터 전송 객체
	 * 
	 * Fields:
	 * - imageNumber: 이미지 번호 (쉼표 구분 문자열)
	 * - position: 병변 위치
	 * - size: 병변 크기
	 * - mergedCategory: 카테고리
	 */
	public class MassModelDto{
		/**
		 * Holds the values sent for one checked mass. The field names become the JSON keys written
		 * by fxSurgicalConsentBtnAction.
		 */
		private final String imageNumber;
		private final String position;
		private final String size;
		private final String mergedCategory;

		public MassModelDto(String imageNumber, String position, String size, String mergedCategory){
			this.imageNumber = imageNumber;
			this.position = position;
			this.size = size;
			this.mergedCategory = mergedCategory;
		}
	}
}
