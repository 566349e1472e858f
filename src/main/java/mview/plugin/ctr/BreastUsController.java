package mview.plugin.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.IBusReportEditorContext;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.AmRect;
import mview.plugin.mod.AmText;
import mdcpk.cmn.Config;
import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.cmn.Viewport;
import mdcpk.dcm.DcmDataSet;
import mdcpk.dcm.DcmVtkLib;
import mdcpk.etc.MemoryMonitorTask;
import mdcpk.etc.Pair;
import mdcpk.fx.FxEventHandlerBuilder;
import mdcpk.fx.MyFxAlert;
import mdcpk.fx.MyFxResizedTracker;
import mdcpk.geom.Rectangle;
import mdcpk.img.ImgProc;
import mdcpk.mod.UserModel;
import mdcpk.mview.plugin.IRmiStubPduPlugin;
import mdcpk.mview.plugin.PluginStubClt;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;
import mdcpk.net.ServerChecker;
import mdcpk.rpt.LoadedReport;
import mdcpk.stat.UsageStatistics;
import mdcpk.ui.manager.WindowPositionManager;
import mdcpk.util.MViewProcessChecker;
import mdcpk.util.core.NumberUtil;
import mdcpk.util.ui.JavaFXUtil;

import mview.plugin.ai.service.AiDiagnosisService;
import mview.plugin.alg.CropTools;
import mview.plugin.alg.RoiGeometry;
import mview.plugin.alg.SignaturePayloadSelector;
import mview.plugin.bus.BusReadOnly;
import mview.plugin.bus.BusSessionContext;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;
import mview.plugin.dat.LegacyAiResponseParser;
import mview.plugin.service.AiDataReceiver;
import mview.plugin.service.CustomSegmentationService;
import mview.plugin.service.ImageDisplayService;
import mview.plugin.service.MViewDataReceiver;
import mview.plugin.service.ReportService;
import mview.plugin.service.ocr.OCRProcessingService;
import mview.plugin.ui.BusImageListCellFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 유방 초음파 보조판독 시스템 메인 컨트롤러
 * 
 * <p>유방 초음파 이미지 분석, OCR 처리, AI 진단, 리포트 생성 등의
 * 전체 워크플로우를 관리하는 핵심 컨트롤러</p>
 * 
 * <p>주요 기능:</p>
 * <ul>
 * <li>DICOM 이미지 로딩 및 관리</li>
 * <li>OCR 기반 측정 정보 추출</li>
 * <li>AI 기반 BI-RADS 진단</li>
 * <li>관심영역(ROI) 설정 및 편집</li>
 * <li>분할(Segmentation) 마스크 처리</li>
 * <li>Grad-CAM 시각화</li>
 * <li>디지털 서명 리포트 검증</li>
 * <li>MView 플랫폼 연동</li>
 * </ul>
 * 
 * @see IBusReportEditorContext
 * @see AiDiagnosisService
 * @see ImageDisplayService
 */
public class BreastUsController implements Initializable,IBusReportEditorContext
{
	/**
	 * These keys store and restore the window position. Changing them makes the next start look
	 * like a first run, which maximizes the window.
	 */
	public static final String WINDOW_ID = "bus_main";
	public static final String GROUP_ID = "bus_plugin";
	
	/**
	 * 창 위치 관리 시스템 - 메인 창의 위치 저장 및 복원
	 */
	final WindowPositionManager positionManager = WindowPositionManager.getInstance();
	
	/**
	 * 판독의 빈값 경고를 세션당 첫 1회만 WARN 으로 출력하고 이후는 DEBUG 로 출력하기 위한 플래그
	 */
	private static final AtomicBoolean emptyPhysicianWarned = new AtomicBoolean(false);
	
	// === 시스템 모니터링 및 제어 ===
	/** 메모리 사용량 모니터링 타이머 - 1초마다 힙 메모리 상태 체크 */
	private final Timer tmHeapChk = new Timer(true);
	
	// === 이미지 리스트 관리 ===
	/** 이미지 리스트 체크박스 선택 상태 추적 - 분석 대상 이미지 선별용 */
	final List<Boolean> checkBoxSelectedList = new ArrayList<>();
	
	// === 이미지 디스플레이 ===
	/** 메인 초음파 이미지 표시 객체 */
	final ImageView iv = new ImageView();
	/** 분할(Segmentation) 결과 표시 이미지뷰 리스트 */
	private final java.util.List<ImageView> ivSegs = new java.util.ArrayList<>();
	/** 관심영역(ROI) 및 주석 그리기용 캔버스 */
	private final Canvas cv = new Canvas();
	
	// === 이벤트 처리 ===
	/** 리드로우 트리거 - 화면 업데이트를 위한 프로퍼티 기반 이벤트 */
	private final BooleanProperty redrawProp = new SimpleBooleanProperty(false);
	/** 코드에서 fxCBoxRoiCount 값을 설정할 때 리스너의 busResEndProc 재호출을 막는 플래그 */
	private boolean suppressRoiComboRender = false;
	
	// === 관심영역(ROI) 관리 ===
	/** 메인 관심영역 주석 사각형 리스트 */
	final java.util.List<AmRect> annotationRectangleList = new ArrayList<>();
	/** 진단 영역 표시용 사각형 - AI가 식별한 종양/병변 영역 */
	final java.util.List<AmRect> diseaseAreaRectangles = new ArrayList<>();
	
	// === OCR 영역 ===
	/** 길이 측정 OCR 영역 표시 - 초음파 화면의 측정값 읽기용 */
	private final AmRect ocrLengthAreaRectangle = new AmRect();
	/** 위치 정보 OCR 영역 표시 - 위치 텍스트 읽기용 */
	private final AmRect ocrPositionAreaRectangle = new AmRect();
	
	// === 진단 결과 표시 ===
	/** 진단 결과 텍스트 표시용 객체 */
	final AmText amResTx1 = new AmText();
	
	// === 로깅 ===
	/** 애플리케이션 로거 - 디버깅 및 오류 추적용 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	// === 서비스 클래스들 ===
	/** OCR 처리 서비스 */
	private final OCRProcessingService ocrProcessingService = new OCRProcessingService();
	/** 이미지 표시 서비스 - 캔버스 렌더링 및 화면 갱신 */
	private ImageDisplayService imageDisplayService;
	/** 리포트 서비스 */
	final ReportService reportService = new ReportService();
	/** 커스텀 분할 서비스 */
	final CustomSegmentationService customSegmentationService = new CustomSegmentationService();
	/** MView 데이터 수신기 - 상위 플랫폼과의 통신 처리 */
	private final MViewDataReceiver mViewDataReceiver = new MViewDataReceiver();
	
	/** AI 진단 서비스 */
	AiDiagnosisService aiDiagnosisService;

	// === FXML UI 컴포넌트들 ===
	// JavaFX 애플리케이션의 UI 요소들 - FXML에서 정의된 컴포넌트와 연결
	@FXML AnchorPane fxContApn;           // 메인 컨테이너 패널
	@FXML Button fxReloadBtn;             // 진단 재실행 버튼
	@FXML Button fxReloadOCRBtn;          // OCR 재실행 버튼
	@FXML Button fxSubmitBtn;             // 결과 제출 버튼
	@FXML Button fxApplyAllBtn;           // 일괄 적용 버튼
	@FXML Button fxExportSegmentationMaskBtn; // 분할 마스크 내보내기 버튼
	@FXML Button fxSetLenOCRBtn;          // 길이 OCR 영역 설정 버튼
	@FXML Button fxSetPosOCRBtn;          // 위치 OCR 영역 설정 버튼
	@FXML Label fxSttLbl1;                // 상태 표시 라벨
	@FXML ProgressBar fxPrgs;            // 진행률 표시 바
	@FXML Label fxPrgsLbl1;              // 진행률 라벨 1
	@FXML Label fxPrgsLbl2;              // 진행률 라벨 2
	@FXML ListView<String> listView;     // 이미지 파일 목록 뷰
	@FXML CheckBox fxChkShowDisArea;      // 진단 영역 표시 체크박스
	@FXML CheckBox fxChkShowGradCam;      // Grad-CAM 표시 체크박스
	@FXML CheckBox fxChkShowSegmentation; // 분할 결과 표시 체크박스
	@FXML Label fxLbRoiCount;            // ROI 개수 라벨
	@FXML ComboBox<Integer> fxCBoxRoiCount; // ROI 개수 선택 콤보박스
	@FXML CheckBox fxChkShowPosOcrArea;   // 위치 OCR 영역 표시 체크박스
	@FXML CheckBox fxChkShowLenOcrArea;   // 길이 OCR 영역 표시 체크박스
	@FXML Button autorunBtn;              // 자동 실행 설정 버튼
	@FXML AnchorPane breastUSPane;       // 전체 컨테이너
	@FXML VBox fxVboxShowAIResult;        // AI 결과 표시 컨테이너
	@FXML Menu menuNonAI;                 // 비-AI 메뉴
	@FXML Menu menuLaunch;                // 실행 메뉴
	@FXML MenuItem menuLaunchBUSReceiver; // BUS Receiver 실행 메뉴
	@FXML MenuItem menuLaunchPaddleOCR;   // PaddleOCR 실행 메뉴
	@FXML Label openedDirectoryLabel;    // 현재 디렉토리 경로
	@FXML ProgressBar fxPbMemory;        // 메모리 사용량 표시 바
	@FXML Label fxLbMemory;              // 메모리 사용량 라벨
	
	@FXML ToolBar fxMainToolBar;           // 메인 툴바
	@FXML Separator fxSeparator1;          // 첫 번째 구분선 (비-AI 모드에서 제거)
	@FXML Pane fxShowDiseaseAreaCheckBoxPane; // 진단 영역 체크박스 패널 (비-AI 모드에서 제거)
	@FXML Separator fxSeparator2;          // 두 번째 구분선 (비-AI 모드에서 제거)
	@FXML Pane fxRoiCountComboBoxPane;     // ROI 개수 콤보박스 패널 (비-AI 모드에서 제거)
	
	@FXML MenuBar fxMenuBar;               // 메인 메뉴바
	@FXML Menu fxSettingMenu;              // 환경 메뉴
	@FXML MenuItem menuUnifiedConfig;      // 통합 설정 메뉴 항목
	
	
	@FXML ToolBar fxRunToolBar;            // 실행 툴바
	@FXML CheckBox cbSelectAll;            // 전체 선택 체크박스
	
	@FXML MenuItem menuLog;               // 로그 보기 메뉴 항목
	@FXML Menu menuFile;                  // 파일 메뉴
	@FXML MenuItem menuFileOpen;          // 파일 열기 메뉴 항목
	@FXML MenuItem menuFolderOpen;        // 폴더 열기 메뉴 항목
	@FXML MenuItem menuReloadHost;        // 호스트로부터 다시 불러오기 메뉴 항목
	@FXML MenuItem menuClose;             // 종료 메뉴 항목
	@FXML Menu menuOthers;                // 기타 메뉴
	@FXML MenuItem menuLogin;             // 로그인 메뉴 항목
	@FXML Menu menuAbout;                 // 정보 메뉴
	@FXML MenuItem menuAboutItem;         // 정보 메뉴 항목
	@FXML MenuItem menuUserInfo;          // 사용자 정보 메뉴 항목

	// === 데이터 및 설정 관련 필드 ===
	/** 처리할 DICOM 파일 경로 리스트 */
	List<String> filePathList = null;
	/** 애플리케이션 설정 관리 객체 */
	Config cfg = Config.getInstance();
	/** 왼쪽 버튼 클릭 상태 추적 */
	boolean lbClick             = false;
	/** 마우스 클릭 X 좌표 */
	double lbclickX             = 0;
	/** 마우스 클릭 Y 좌표 */
	double lbclickY             = 0;
	/** OCR 길이 영역 임시 - 마우스 드래그 중 임시 사각형 */
	Rectangle tempLengthRectangle  = null;
	/** OCR 위치 영역 임시 - 마우스 드래그 중 임시 사각형 */
	Rectangle tempPositionRectangle  = null;
	
	
	/** MView 플랫폼과의 RMI 통신 객체 */
	IRmiStubPduPlugin ipdu = null;
	/** 컨테이너 크기 변경 추적기 - 반응형 UI 구현 */
	MyFxResizedTracker resizeTracker = null;
	/** 사용자가 보려는 기존 리포트 리스트 */
	List<LoadedReport> userReportsToShowList = null;
	
	// === 상태 추적 변수들 ===
	/** 현재 처리 중인 이미지 인덱스 */
	private int iCurrKey = -1;
	/** 이미지 업데이트 필요 상태 - redrawProp 리드로우 시 사용 */
	private boolean imageUpdatePending = false;
	/** 선택된 자르기 사각형 인덱스 */
	private int iSelectedCropRect = -1;
	/** 길이 OCR 영역 편집 모드 상태 */
	private boolean isEditingOcrLengthArea = false;
	/** 위치 OCR 영역 편집 모드 상태 */
	private boolean isEditingOcrPositionArea = false;
	
	// === 진단 사전 검증 상태 ===
	/** OCR 분석 영역 지정 상태 - false면 runDiag 진입 시 차단 */
	private boolean isOcrAreaConfigured = true;
	/** OCR 영역 미지정 경고 표시 여부 - 반복 방지용 */
	private boolean ocrAreaAlertShown = false;
	
	// === 진단 중복 실행 방지 ===
	/** 진단 실행 중 여부 - 중복 실행 방지 (AtomicBoolean for thread safety) */
	final AtomicBoolean diagnosisThreadRunning = new AtomicBoolean(false);
	
	/** 진단 소요시간 측정용 시작 시각 */
	private volatile long diagnosisStartTime = 0L;

	// === 스플래시 및 제어 ===
	/** 스플래시 스크린 컨트롤러 - 로딩 화면 표시 */
	private BreastUsSplashController splashCtr = null;
	/** 메인 스테이지 - JavaFX 창 관리 */
	Stage thisStage = null;
	
	/**
	 * afterInit 실행 결과 모드
	 */
	public enum RUN_MODE
	{
		/**
		 * preDiagnosis is returned when batched server AI results were applied to every item.
		 */
		preDiagnosis,
		/**
		 * loadDicom is returned on the DISABLE_AI feature path and after the OCR path.
		 */
		loadDicom,
		/**
		 * loadReport and loadSmartReport are returned when reports to show exist; surgical consent
		 * mode selects the latter.
		 */
		loadReport,
		loadSmartReport,
		/**
		 * failed is returned when the batched check succeeded but BUSData held no items.
		 */
		failed
	}
	
	public BreastUsController() 
	{
		
	}
	
	// =================== 메뉴 이벤트 처리 ===================
	// 아래의 @FXML 메소드들은 JavaFX 메뉴 항목과 자동 연결됨

	/**
	 * 애플리케이션 정보 표시 다이얼로그
	 */
	@FXML
	public void onAbout()
	{
		dialogHandler.onAbout();
	}

	/**
	 * 사용자 정보 표시
	 */
	@FXML
	void onUserInfo() {dialogHandler.onUserInfo();}

	/**
	 * DICOM 파일 열기 처리
	 * 
	 * <p>파일 선택 대화상자를 통해 사용자가 직접 DICOM 파일을 선택하여 분석을 시작</p>
	 * 
	 */
	@SuppressWarnings("unchecked")
	@FXML
	void onFileOpen() 
	{
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(I18nUtil.get("bus.dialog.selectDicomFile"));
        if(!Config.getInstance().getString("bus/lastpath/loadfile").isBlank())
        {
        	File f = new File(Config.getInstance().getString("bus/lastpath/loadfile"));
        	// A remembered folder that no longer exists is skipped, so the chooser opens at its
        	// default location.
        	if(f.exists())fileChooser.setInitialDirectory(f);
        }
        
        Stage stg = (Stage)fxContApn.getScene().getWindow();
        
        // 최적 owner 기준으로 파일 열기 창 표시 (없으면 현재 stage)
        Window owner = JavaFXUtil.getOptimalOwnerForCenteredDisplay();
        openFiles(fileChooser.showOpenMultipleDialog(owner != null ? owner : stg));
	}

	/** Loads the chosen DICOM files; null or empty (chooser cancelled) disables the controls. */
	void openFiles(List<File> files)
	{
        if(files!=null && !files.isEmpty())
        {
        	// Only the first file's folder is remembered, and the config is written only when that
        	// folder changed.
        	File f = files.getFirst();
        	if(!Objects.equals(cfg.getString("bus/lastpath/loadfile"), f.getParentFile().getPath()))
        	{
        		cfg.setString("bus/lastpath/loadfile", f.getParentFile().getPath());
        		cfg.Save(null);
        		// 마지막 폴더 라벨 업데이트
        		openedDirectoryLabel.setText("Opened Directory : " + f.getParentFile().getPath());
        	}
        	// dispatch must run while BUSData still holds the old items, because it walks them to
        	// remove their overlays. release then drops viewports and resets the current index.
        	dispatch();
        	release();
        	listView.getItems().clear();
        	controlControls(false);
        	DcmVtkLib vtklib = new DcmVtkLib();
        	List<DicomImage> dcmImgs = new ArrayList<>();
        	for(File f1:files)
        	{
        		// Directories in a file selection are skipped, not scanned; onFolderOpen is the
        		// recursive path.
        		if(f1.isDirectory())continue;
        		vtklib.setFile(f1);
        		// One non-DICOM file only raises a toast. The remaining files still load.
        		if(!vtklib.isValid())
                {
                	MyFxAlert.showToast(String.format("File '%s' is not a dicom", f1.getName()), MyFxAlert.NORMAL_WAIT, Pos.BOTTOM_CENTER, Alert.AlertType.WARNING);
                	continue;
                }
        		// Only the first image of each file is kept, so a multi-image file adds one entry.
        		List<DicomImage> bis = vtklib.loadImgs(null);
        		if(bis==null || bis.isEmpty())continue;
        		dcmImgs.add(bis.getFirst());
        	}
        	if(dcmImgs.isEmpty())
            {
            	MyFxAlert.showWarningBox("No data found", MyFxAlert.NORMAL_WAIT);
            }
        	else
        	{
        		// Study header data comes from the first loaded image, and the count is the number
        		// of files kept.
        		updateStudyModel(dcmImgs.getFirst(), dcmImgs.size());
        	}
        	if(Global.getInstance().isBusAiDisabled())
        	{
        		prepare_nonAI(dcmImgs);
        	}
        	else
        	{
        		prepareDiag(dcmImgs);
            	resizeTracker.refresh();
            	updateShowAIResultControls();
        	}
        	// Controls are re-enabled even when no image was found.
        	controlControls(true);
        }
        else
        {
        	controlControls(false);
        }
	}
	
	/**
	 * 폴더 열기 처리
	 * 
	 * <p>사용자가 선택한 폴더를 하위 폴더까지 모두 스캔하여 DICOM 파일을 일괄 로드</p>
	 * 
	 */
	@SuppressWarnings("unchecked")
	@FXML
	void onFolderOpen() 
	{
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle(I18nUtil.get("bus.dialog.selectDicomFolder"));
        if(!Config.getInstance().getString("bus/lastpath/loadfile").isBlank())
        {
        	File f = new File(Config.getInstance().getString("bus/lastpath/loadfile"));
        	if(f.exists())dirChooser.setInitialDirectory(f);
        }
        Stage stg = (Stage)fxContApn.getScene().getWindow();
        openFolder(dirChooser.showDialog(stg));
	}

	/** Loads every DICOM file under the chosen folder; null (chooser cancelled) does nothing. */
	void openFolder(File fDir)
	{
        if(fDir!=null)
        {
        	if(!Objects.equals(cfg.getString("bus/lastpath/loadfile"), fDir.getPath()))
        	{
        		cfg.setString("bus/lastpath/loadfile", fDir.getPath());
        		cfg.Save(null);
        		// 마지막 폴더 라벨 업데이트
        		openedDirectoryLabel.setText("Opened Directory : " + fDir.getPath());
        	}
        	dispatch();
        	release();
        	listView.getItems().clear();
        	controlControls(false);
        	// The scan is posted with runLater so the cleared list and disabled controls show
        	// first. The scan itself still runs on the FX thread.
        	Platform.runLater(()->
        	{
        		List<DicomImage> dcmImgs = new ArrayList<>();
        		DcmVtkLib vtklib = new DcmVtkLib();
        		File[] dirFiles = fDir.listFiles();
        		// listFiles returns null when the folder cannot be listed. Nothing is loaded then,
        		// and the controls stay disabled.
        		if(dirFiles == null) {
        			log.warn("[BUS] 디렉토리 목록 조회 실패: {}", fDir.getPath());
        			return;
        		}
        		for(File fileEntry : dirFiles)
        		{
        			recursiveLoadDicoms(fileEntry, vtklib, dcmImgs);
        		}
        		if(dcmImgs.isEmpty())
                {
                	MyFxAlert.showWarningBox("No data found", MyFxAlert.NORMAL_WAIT);
                }
        		else
        		{
        			updateStudyModel(dcmImgs.getFirst(), dcmImgs.size());
        		}
        		Platform.runLater(()->
                {
        			// An empty scan leaves -1, meaning no current image.
        			iCurrKey = dcmImgs.isEmpty()?-1:0;
        			if(Global.getInstance().isBusAiDisabled())
                	{
                		prepare_nonAI(dcmImgs);
                	}
                    else
                    {
	                	prepareDiag(dcmImgs);
	                	resizeTracker.refresh();
	                	updateShowAIResultControls();
                    }
                });
        	});
        }
	}
	
	/**
     * 재귀적으로 폴더 내의 DICOM 파일을 로드하는 메소드
     * @param fileEntry 검사할 파일 또는 디렉토리
     * @param vtklib DICOM 로더
     * @param dcmImgs 로드된 이미지를 담을 리스트
     */
	protected void recursiveLoadDicoms(File fileEntry, DcmVtkLib vtklib, List<DicomImage> dcmImgs) {
	    // The walk is depth-first in listFiles order. The JDK does not guarantee that order, so
	    // image order follows the file system.
	    if (fileEntry.isDirectory()) {
	        File[] files = fileEntry.listFiles();
	        if(files!=null) {
	            for(File f : files) {
	                recursiveLoadDicoms(f, vtklib, dcmImgs);
	            }
	        } else {
	        	// 권한, I/O 장애 가시화
	            log.warn("[BUS] 디렉토리 목록 조회 실패: {}", fileEntry.getPath());
	        }
	    } else {
	        vtklib.setFile(fileEntry);
	        if (vtklib.isValid()) {
	            List<DicomImage> bis = vtklib.loadImgs(null);
	            if (bis != null && !bis.isEmpty()) {
	                dcmImgs.add(bis.getFirst());
	                // 로드된 이미지 수만큼 체크 박스 상태 리스트에 추가
	                for(int n=0;n<bis.size();n++) {
	                	checkBoxSelectedList.add(true); }
	                // The select-all state is recomputed after each file, so it stays correct
	                // during a long scan.
	                updateImageListCheckboxState();
	            }
	        } else {
	            MyFxAlert.showToast(String.format("File '%s' is not a dicom", fileEntry.getName()), MyFxAlert.NORMAL_WAIT, Pos.BOTTOM_CENTER, Alert.AlertType.WARNING);
	        }
	    }
	}
	
	/**
     * DICOM 헤더 정보로 검사(Study) 모델 갱신
     *
     * <p>환자 기본 정보, 검사 정보, 장비 정보 등을 데이터 모델에 저장합니다.</p>
     * 
     * @param di 헤더 정보를 읽을 DICOM 이미지
     * @param imgSize 이미지 개수
     */
	void updateStudyModel(DicomImage di, int imgSize)
	{
		// With no dataset the previous study values are kept.
		if(di==null || di.getDataSet()==null)return;
		DcmDataSet ds = di.getDataSet();
		// Missing AccessionNumber and PatientAge default to "0", other tags to "". An empty
		// ReferringPhysicianName later selects the empty-physician OCR area key.
		BUSData.getInstance().setStudy(ds.findValue("AccessionNumber", "0"),
				di.getSopInstUid(),
				ds.findValue("StudyDate", ""),
				ds.findValue("StudyTime", ""),
				ds.findValue("PatientID", ""),
				ds.findValue("PatientName", ""),
				ds.findValue("PatientSex", ""),
				ds.findValue("PatientBirthDate", ""),
				ds.findValue("PatientAge", "0"),
				ds.findValue("Modality", ""),
				ds.findValue("BodyPartExamined", ""),
				imgSize,
				"",
				ds.findValue("ReferringPhysicianName", ""), // 판독의 (Referring Physician Name)
				ds.findValue("OperatorsName", ""),
				ds.findValue("StudyDescription", ""),
				ds.findValue("SeriesDescription", ""),
				EnumSet.noneOf(Enums.ContentType.class),
				ds.findValue("InstitutionName", ""),
				ds.findValue("Manufacturer", ""),
				ds.findValue("ManufacturerModelName", ""));
	}
	
	/**
	 * MView 호스트로부터 DICOM 파일 재로드
	 * 
	 * <p>연동된 MView 플랫폼에서 현재 환자의 DICOM 파일을 다시 로드</p>
	 * 
	 */
	@FXML
	void onReloadHostFile() 
	{
	    if(!BUSData.getInstance().isEmpty()) 
	    {
	        if(!MyFxAlert.showConfirmBox("Confirm", "Do you want to erase existing data and import new data from MP VIEW?")) return;
	    }
	    dispatch();
	    release();
	    BUSData.getInstance().clearBufferedImage();
	    // The batched AI result cache is cleared so afterInit cannot reapply server results from
	    // the previous study.
	    AiDataReceiver.clearBatchedAIResultCache();

	    // 현재 창 위치 저장
	    positionManager.saveWindowPosition(thisStage, WINDOW_ID, GROUP_ID);

	    // afterInit 에서 이미 OCR 을 수행한 경우(AI 모드 + loadDicom) 아래 OCR 을 중복 실행하지 않는다.
	    RUN_MODE mode = afterInit();
	    boolean disableAi = Global.getInstance().isBusAiDisabled();
	    boolean afterInitAlreadyRanOcr = !disableAi && (mode == RUN_MODE.loadDicom);
	    if(!afterInitAlreadyRanOcr)
	    {
	        Platform.runLater(()->onOCRdetect());
	    }
	    updateShowAIResultControls();
	}

	/**
	 * 광학 문자 인식(OCR) 실행
	 * 
	 * <p>초음파 이미지에서 측정 정보와 위치 정보를 추출</p>
	 */
	@FXML
	void onOCRdetect() 
	{
		ocrOrchestrator.onOCRdetect();
	}
	
	/**
	 * 기본 OCR 처리 실행
	 */
	private void ocrDefault() { ocrOrchestrator.ocrDefault(); }
	
	/** 비-AI 모드일 때 OCR 수행 */
	private void nonAIModeOcr(){ ocrOrchestrator.nonAIModeOcr(); }

	/**
	 * 애플리케이션 종료
	 * 
	 * <p>창 닫기 요청 이벤트를 발생시켜 종료 처리를 시작</p>
	 * 
	 */
	@FXML 
	void onClose() 
	{
		Stage stg = (Stage)fxContApn.getScene().getWindow();
		stg.fireEvent(new WindowEvent(stg, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	/**
	 * 자동 실행 설정 다이얼로그 표시
	 */
	@FXML
	public void autoRunSetting()
	{
		dialogHandler.autoRunSetting();
	}

	/**
	 * 통합 설정 다이얼로그 표시
	 */
	@FXML
	public void onUnifiedConfig()
	{
		dialogHandler.onUnifiedConfig();
	}

	/**
	 * 로그인 다이얼로그 표시
	 */
	@FXML
	void onLogin() {dialogHandler.onLogin();}

	/**
	 * 로그 뷰어 창 열기
	 */
	@FXML
	void onLogViewer()
	{
		dialogHandler.onLogViewer();
	}

	/**
	 * BUS Receiver 애플리케이션 실행
	 */
	@FXML
	void onLaunchBUSReceiver() {dialogHandler.onLaunchBUSReceiver();}

	/**
	 * PaddleOCR 애플리케이션 실행
	 */
	@FXML
	void onLaunchPaddleOCR() {dialogHandler.onLaunchPaddleOCR();}

	/**
	 * 애플리케이션 초기화 (JavaFX Initializable 구현)
	 * 
	 * <p>FXML 로딩 완료 후 자동 호출되는 초기화 메소드</p>
	 * 
	 * @param location FXML 파일 위치 (자동 제공)
	 * @param resources 리소스 번들 (자동 제공)
	 */
	@Override public void initialize(URL location, ResourceBundle resources) 
	{
		// 사용 통계 수집 시작
		try
		{
			// Statistics failures are logged and never stop initialization.
			UsageStatistics.start();
		} catch (Exception e) {
			log.warn("[BUS] UsageStatistics 시작 실패: {}", e.getMessage());
		}
		
		// 플러그인 시작 시점을 사용자별 통계에 기록
		try
		{
			UserModel user = Global.getInstance().getLoginUsr();
			if(user != null)
			{
				Map<String, Object> metadata = new HashMap<>();
				metadata.put("plugin_name", "plugin_mvwbus");
				
				UsageStatistics.trackPluginLifecycle(
					user, 
					"plugin_mvwbus", 
					"plugin_start", 
					metadata
				);
			}
		} catch (Exception e) {
			// 통계 수집 실패는 plugin 동작에 영향 없음
		}

		// 1. 서비스 초기화
		initializeServices();
		
		// 2. 분리된 핸들러 초기화
		dialogHandler = new BusDialogHandler(this);
		// The handlers must exist before the listeners below can fire, since those listeners call
		// busResEndProc and the OCR paths.
		legacyDiagHandler = new BusLegacyDiagHandler(this);
		v1DiagHandler = new BusAiV1DiagHandler(this);
		ocrOrchestrator = new BusOCROrchestrator(this);
		reportHandler = new BusReportHandler(this);
		renderingPipeline = new BusRenderingPipeline(this);
		
		// 3. UI 및 설정 초기화
		initializeUITexts();
		initializeConfiguration();
		initializeMenus();
		
		// 4. ListView 및 캔버스 설정
		initializeListView();
		// The image view is added before the canvas, so drawings sit above the image.
		initializeCanvas();
		
		// 5. 이벤트 리스너 등록
		registerEventListeners();
		
		// 6. OCR 및 주석 영역 초기화
		initializeOCRAreaControls();
		// The ROI rectangles attach to the container, so this must follow initializeCanvas.
		initializeAmRects();
		
		// 7. ListView 셀 렌더링 팩토리 초기화
		initializeListViewCellFactory();
		
		// 8. 메모리 모니터링 시작
		initializeHeapMonitor();
		
		// 9. 최종 단계
		finalizeInitialization();
		
	}
	
	/**
	 * 서비스 클래스 초기화
	 */
	private void initializeServices()
	{
		// AI 진단 서비스 초기화
		if(this.aiDiagnosisService == null) 
		{
			this.aiDiagnosisService = AiDiagnosisService.getInstance();
			log.debug("[BUS] AiDiagnosisService 초기화 완료");
		}
		
		// 이미지 표시 서비스 초기화
		if(this.imageDisplayService == null) 
		{
			this.imageDisplayService = new ImageDisplayService(
				fxContApn, iv, ivSegs, annotationRectangleList, 
				diseaseAreaRectangles, ocrLengthAreaRectangle, 
				ocrPositionAreaRectangle, amResTx1);
			log.debug("[BUS] ImageDisplayService 초기화 완료");
		}
	    
	}
	
	/**
	 * UI 텍스트 초기화
	 */
	private void initializeUITexts()
	{
		// I18nUtil을 사용한 UI 텍스트 변경 (국제화 지원)
		if(fxReloadBtn != null) fxReloadBtn.setText(I18nUtil.get("bus.button.reload"));
		if(fxReloadOCRBtn != null) fxReloadOCRBtn.setText(I18nUtil.get("bus.button.ocr"));
		if(fxSubmitBtn != null) fxSubmitBtn.setText(I18nUtil.get("bus.button.skip"));
		if(fxSetLenOCRBtn != null) fxSetLenOCRBtn.setText(I18nUtil.get("bus.button.setAreaLength"));
		if(fxSetPosOCRBtn != null) fxSetPosOCRBtn.setText(I18nUtil.get("bus.button.setAreaPosition"));
		if(fxExportSegmentationMaskBtn != null) fxExportSegmentationMaskBtn.setText(I18nUtil.get("bus.button.exportSeg"));
		if(cbSelectAll != null)cbSelectAll.setText(I18nUtil.get("bus.checkbox.selectAll"));
		if(fxChkShowDisArea != null) fxChkShowDisArea.setText(I18nUtil.get("bus.checkbox.showDiseaseArea"));
		if(fxChkShowGradCam != null) fxChkShowGradCam.setText(I18nUtil.get("bus.checkbox.showGradCam"));
		if(fxChkShowSegmentation != null) fxChkShowSegmentation.setText(I18nUtil.get("bus.checkbox.showSegmentation"));
		if(fxChkShowLenOcrArea != null) fxChkShowLenOcrArea.setText(I18nUtil.get("bus.checkbox.showLenOcrArea"));
		if(fxChkShowPosOcrArea != null) fxChkShowPosOcrArea.setText(I18nUtil.get("bus.checkbox.showPosOcrArea"));
		if(fxLbRoiCount != null) fxLbRoiCount.setText(I18nUtil.get("bus.label.roiCount"));
		if(fxSttLbl1 != null) fxSttLbl1.setText(I18nUtil.get("bus.label.noAction"));
		
		// 메뉴 텍스트 변경
		if(menuFile != null) menuFile.setText(I18nUtil.get("bus.menu.file"));
		if(menuFileOpen != null) menuFileOpen.setText(I18nUtil.get("bus.menu.fileOpen"));
		if(menuFolderOpen != null) menuFolderOpen.setText(I18nUtil.get("bus.menu.folderOpen"));
		if(menuReloadHost != null) menuReloadHost.setText(I18nUtil.get("bus.menu.reloadHost"));
		if(menuClose != null) menuClose.setText(I18nUtil.get("bus.menu.close"));

		if(fxSettingMenu != null) fxSettingMenu.setText(I18nUtil.get("bus.menu.setting"));
		if(menuUnifiedConfig != null) menuUnifiedConfig.setText(I18nUtil.get("bus.dialog.unifiedConfig"));

		if(menuNonAI != null) menuNonAI.setText(I18nUtil.get("bus.menu.busReport"));
		if(menuLaunch != null) menuLaunch.setText(I18nUtil.get("bus.menu.launch"));
		if(menuLaunchBUSReceiver != null) menuLaunchBUSReceiver.setText(I18nUtil.get("bus.menu.busReceiver"));
		if(menuLaunchPaddleOCR != null) menuLaunchPaddleOCR.setText(I18nUtil.get("bus.menu.paddleOcr"));
		if(menuOthers != null) menuOthers.setText(I18nUtil.get("bus.menu.others"));
		if(menuLogin != null) menuLogin.setText(I18nUtil.get("bus.menu.login"));
		if(menuLog != null) menuLog.setText(I18nUtil.get("bus.menu.logViewer"));
		if(menuAbout != null) menuAbout.setText(I18nUtil.get("bus.menu.about"));
		if(menuAboutItem != null) menuAboutItem.setText(I18nUtil.get("bus.menu.aboutItem"));
		if(menuUserInfo != null) menuUserInfo.setText(I18nUtil.get("bus.menu.userInfo"));
	}
	
	/**
	 * 설정값 기반 초기화
	 */
	private void initializeConfiguration()
	{
		// 자동 실행 설정 버튼 텍스트 변경
		if(cfg.getBoolean("bus/diagnosis/autorun", false))
		{
			autorunBtn.setText(I18nUtil.get("bus.button.autoOn"));
		}
		
		// Export Masking 버튼 표시 설정
		fxExportSegmentationMaskBtn.setVisible(cfg.getBoolean("bus/exportsegmentation/enable", false));
		
		// The non-AI report menu is shown only when AI is disabled.
		menuNonAI.setVisible(Global.getInstance().isBusAiDisabled());
	}
	
	/**
	 * 메뉴 항목 초기화
	 */
	private void initializeMenus()
	{
		// 실행(launch) 서브메뉴가 열릴 때마다 각 앱이 실행 중인지 체크
		menuLaunch.setOnShowing(e ->
		{
			// This is checked each time the menu opens, so an app that is already running cannot
			// be launched again from here.
			boolean busReceiverRunning = MViewProcessChecker.isWindowRunning("BUS Receiver");
			menuLaunchBUSReceiver.setDisable(busReceiverRunning);
			
			// PaddleOCR 는 프로세스 목록에서 PaddleOCR.exe 실행 여부로 확인
			boolean paddleOcrRunning = MViewProcessChecker.isProcessRunning("PaddleOCR.exe");
			menuLaunchPaddleOCR.setDisable(paddleOcrRunning);
		});
		
		// 앱 모드 기능에 따라 메뉴 표시
		menuLaunchBUSReceiver.setVisible(Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.USE_BUS_RECEIVER));
		menuLaunchPaddleOCR.setVisible(Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER));
		// Decided again once afterInit has the host's user, and at each login.
		menuLog.setVisible(Global.getInstance().getLoginUsr() != null && Global.getInstance().getLoginUsr().getRole() == UserModel.Role.admin);
	}
	
	/**
	 * ListView 초기화
	 */
	private void initializeListView()
	{
		BUSData bd = BUSData.getInstance();
		listView.setMouseTransparent(false);
		listView.setFocusTraversable(true);
		listView.getSelectionModel().getSelectedItems()
		.addListener((ListChangeListener<String>) c ->
		{
			while (c.next())
			{
				if (c.wasAdded())
				{
					c.getAddedSubList().forEach(itemstr ->
					{
						// List items are index strings. Reselecting the current index is skipped,
						// so code that selects the item already shown does not trigger a second
						// render.
						if (!Integer.toString(iCurrKey).equals(itemstr))
						{
							// 선택된 아이템의 인덱스(itemstr)를 현재 키(iCurrKey)로 설정하고 화면 갱신
							log.trace("선택된 아이템: {}", itemstr);
							iCurrKey = NumberUtil.safeCastInt(itemstr);
							BUSDataItem item = bd.getBUSData(iCurrKey);
							// 코드에서 setValue 할 때 fxCBoxRoiCount 리스너가 busResEndProc 를
							//   다시 호출하지 않도록 차단하여 1회만 호출.
							suppressRoiComboRender = true;
							try { fxCBoxRoiCount.setValue(item.getRoiCount()); }
							finally { suppressRoiComboRender = false; }
							busResEndProc(iCurrKey, true);
						}
					});
				}
				if (c.wasRemoved())
				{
					c.getRemoved().forEach(item -> log.trace("제거된 아이템: {}", item));
				}
			}
		});
	}
	
	/**
	 * 캔버스 및 이미지뷰 초기화
	 */
	private void initializeCanvas()
	{
		// 1. 컨테이너 설정
		fxContApn.setStyle("-fx-background-color:#000000;");
		fxContApn.getChildren().add(iv);
		fxContApn.getChildren().add(cv);
		
		// 2. 리사이즈 추적기 초기화
		resizeTracker = new MyFxResizedTracker(fxContApn);
		// The lambda reads iCurrKey at call time, so a resize always redraws the current image.
		resizeTracker.tracking((w, h) -> onContApnResized(w, h, iCurrKey));
	}
	
	/**
	 * 이벤트 리스너 등록
	 */
	private void registerEventListeners()
	{
		// 1. 체크박스 이벤트
		FxEventHandlerBuilder.bindCheckBoxes(
			() -> busResEndProc(iCurrKey, false),
			fxChkShowDisArea, fxChkShowGradCam, fxChkShowSegmentation);
		// This must run before finalizeInitialization, whose updateShowAIResultControls reads the
		// showairesulttype value this may rewrite.
		hideGradCamCheckBox();
		
		// 2. OCR 영역 체크박스 이벤트
		registerOcrAreaCheckboxListeners();
		
		// 3. ROI 개수 콤보박스 이벤트
		registerRoiCountComboBoxListener();
		
		// 4. 마우스 이벤트 (콜백 포함)
		FxEventHandlerBuilder.bindPrimaryMouseEventsWithCallback(
			fxContApn,
			this::onContApnMouseClick,
			this::onContApnMouseDrag,
			this::onContApnMouseRelease,
			() -> busResEndProc(iCurrKey, false));
		fxContApn.setOnScroll(e -> onContApnMouseWheel(e.getDeltaY(), e.getX(), e.getY()));
		
		// 5. 리드로우 프로퍼티 리스너
		registerRedrawPropertyListener();
		
		// 6. Submit 버튼 이벤트
		registerSubmitButtonListener();
	}
	
	/**
	 * OCR 영역 체크박스 이벤트 리스너 등록
	 */
	private void registerOcrAreaCheckboxListeners()
	{
		fxChkShowLenOcrArea.setOnAction(e ->
	    {
	        if(fxChkShowLenOcrArea.isSelected()) { ocrLengthAreaRectangle.show(); }
	        else { ocrLengthAreaRectangle.hide(); }
	    });
		
		fxChkShowPosOcrArea.setOnAction(e ->
	    {
	        if(fxChkShowPosOcrArea.isSelected()) { ocrPositionAreaRectangle.show(); }
	        else {  ocrPositionAreaRectangle.hide(); }
	    });
	}
	
	/**
	 * ROI 개수 콤보박스 이벤트 리스너 등록
	 */
	private void registerRoiCountComboBoxListener()
	{
		BUSData bd = BUSData.getInstance();
		// Only 1 or 2 ROIs are offered, matching the two annotation rectangles created in
		// initializeAmRects.
		fxCBoxRoiCount.setItems(FXCollections.observableArrayList(1,2));
		fxCBoxRoiCount.getSelectionModel().selectedItemProperty().addListener((observ, oldVal, newVal) ->
		{
			BUSDataItem item = bd.getBUSData(iCurrKey);
			item.setRoiCount(newVal);
			log.trace("ROI 개수 콤보박스 변경 - 이전값: {}, 새값: {}", oldVal, item.getRoiCount());
			List<Rectangle> listRc = CropTools.autoCrop(iCurrKey);
			// autoCrop is expected to return at least one rectangle. getFirst on an empty list
			// throws NoSuchElementException.
			Rectangle defaultRc = listRc.getFirst(); //어차피 첫녀석이 default값이니
			for(int roi=0;roi<item.getRoiCount();roi++)
			{
				Rectangle cropRC = item.getBiRadsImage(roi).getCropRect();
				// A crop narrower or shorter than 10 px counts as unset. It is replaced by the
				// auto-crop rectangle with the same index, or by the first one when auto-crop
				// returned fewer. For example, with ROI count 2 and one auto-crop result, ROI 1
				// gets a copy of rectangle 0.
				if(cropRC.w<10 || cropRC.h<10)
				{
					if(roi < listRc.size()) 
					{
						Rectangle rc = listRc.get(roi);
						// Crop and visible rectangles get separate copies, so later edits to one
						// never move the other or another ROI.
						item.getBiRadsImage(roi).setCropRect(new Rectangle(rc));
						item.getBiRadsImage(roi).setVisibleRect(new Rectangle(rc));
					}
					else 
					{
						item.getBiRadsImage(roi).setCropRect(new Rectangle(defaultRc));
						item.getBiRadsImage(roi).setVisibleRect(new Rectangle(defaultRc));
					}
				}
			}
			// 코드에서 setValue 한 경우에는 화면 갱신을 호출하지 않음
			if(!suppressRoiComboRender)
				busResEndProc(iCurrKey, false);
		});
	}
	
	/**
	 * 리드로우 프로퍼티 리스너 등록
	 */
	private void registerRedrawPropertyListener()
	{
		redrawProp.addListener((observable, oldValue, newValue) ->
		{
			if (newValue)
			{
				GraphicsContext gc = cv.getGraphicsContext2D();
				double cw = cv.getWidth();
				double ch = cv.getHeight();
				gc.clearRect(0, 0, cw, ch);
				onDraw(gc, cw, ch);
			}
			// The trigger resets itself so the next set(true) is a real change and fires again.
			// The nested set(false) re-enters the listener with newValue false, which only resets
			// and draws nothing.
			redrawProp.set(false);
		});
	}
	
	/**
	 * Submit 버튼 이벤트 리스너 등록
	 */
	private void registerSubmitButtonListener()
	{
		BUSData bd = BUSData.getInstance();
		fxSubmitBtn.setOnAction(e ->
		{
			// makeDummyBiRads runs before normal(), and the result controls are refreshed
			// afterwards.
			bd.makeDummyBiRads();
			normal();
			updateShowAIResultControls();
		});
	}
	
	/**
	 * OCR 영역 컨트롤 초기화
	 */
	private void initializeOCRAreaControls()
	{
		BUSData bd = BUSData.getInstance();
		// OCR 영역 기본 속성 설정 (크기, 색상, 투명도)
		initializeOCRArea(ocrLengthAreaRectangle, "length area", Color.rgb(0,255,0,1.0));
		initializeOCRArea(ocrPositionAreaRectangle, "position area", Color.rgb(255,0,255,1.0));
		
		// 길이 OCR 영역 설정 버튼
		setupOCRButton(fxSetLenOCRBtn, fxChkShowLenOcrArea, ocrLengthAreaRectangle,
				"길이 OCR 버튼 클릭",
				"Draw a rectangle to specify the length OCR area.",
				() ->
				{
					// The two editing flags are mutually exclusive, so one drag edits exactly one
					// area.
					isEditingOcrLengthArea = true;
					isEditingOcrPositionArea = false;
				});
		
		// 위치 OCR 영역 설정 버튼
		setupOCRButton(fxSetPosOCRBtn, fxChkShowPosOcrArea, ocrPositionAreaRectangle,
				"BreastUsController.fxSetPosOCRBtn click",
				"Draw a rectangle to specify the position OCR area.",
				() ->
				{
					isEditingOcrPositionArea = true;
					isEditingOcrLengthArea = false;
				});

		// 우클릭 콘텍스트 메뉴 설정 (OCR 영역 미리보기)
		setupOCRContextMenu(fxSetLenOCRBtn, "의료진 정보 조회 실패(길이 OCR)",
				 item -> 
				 {
					 // If the physician lookup fails, the preview uses the area stored under the
					 // empty physician.
					 String physician = "";
					 try {
						 physician = bd.getStudy().getRefPhysicianName();
					 } catch (Exception ex) {
						 log.trace("의료진 정보 조회 실패(길이 OCR): {}", ex.getMessage());
					 }
					 return item.getSizeAreaOnImageScale(physician);
				 });
		setupOCRContextMenu(fxSetPosOCRBtn, "의료진 정보 조회 실패(위치 OCR)",
				 item -> 
				 {
					 String physician = "";
					 try {
						 physician = bd.getStudy().getRefPhysicianName();
					 } catch (Exception ex) {
						 log.trace("의료진 정보 조회 실패(위치 OCR): {}", ex.getMessage());
					 }
					 return item.getPositionAreaOnImageScale(physician);
				 });
		

		// 진단 결과 표시 Text 설정
		amResTx1.setColor(Color.AQUA);
		amResTx1.setFontFamily("Arial");
		amResTx1.setFontWeight(FontWeight.BOLD);
		amResTx1.setTextSize(13);
	}
	
	/**
	 * OCR 영역 기본 속성 설정
	 * 
	 * @param amRect OCR AmRect 객체
	 * @param infoText 표시할 정보 텍스트
	 * @param color 표시 색상
	 */
	private void initializeOCRArea(AmRect amRect, String infoText, Color color) {
		Rectangle rc = new Rectangle(0, 0, 200, 300);
		amRect.setRectangle(rc);
		amRect.setShowHandlePoints(false);
		amRect.setColor(color);
		// Fully transparent fill keeps the image under the area visible.
		amRect.setFill(new Color(1, 0, 0, 0.0));
		amRect.setInfoText(infoText);
		amRect.setShowInfo(true);
		amRect.reattach(fxContApn);
	}
	
	/**
	 * OCR 버튼 이벤트 설정
	 * 
	 * @param button OCR 설정 버튼
	 * @param checkBox OCR 영역 표시 체크박스
	 * @param amRect OCR AmRect 객체
	 * @param logMessage 로그 메시지
	 * @param progressMsg 진행 메시지
	 * @param flagSetter 편집 모드 플래그 설정자
	 */
	private void setupOCRButton(Button button, CheckBox checkBox, AmRect amRect, String logMessage, String progressMsg, Runnable flagSetter)
	{
		button.setOnAction(e -> {
			log.trace(logMessage);
			flagSetter.run();
			amRect.show();
			checkBox.setSelected(true);
			updateProgressLater(0.0, progressMsg);
			// All controls are disabled, then only the area-setting controls are re-enabled.
			// Reload and OCR come back through onContApnMouseRelease once an area changes.
			controlControls(false);
			// 전체 컨트롤 중 OCR 영역 관련 컨트롤만 활성화
			fxSetLenOCRBtn.setDisable(false);
			fxSetPosOCRBtn.setDisable(false);
			fxChkShowPosOcrArea.setDisable(false);
			fxChkShowLenOcrArea.setDisable(false);
		});
	}
	
	/**
	 * OCR 콘텍스트 메뉴 설정
	 * 
	 * @param button OCR 설정 버튼
	 * @param errorMessage 오류 메시지
	 * @param rectangleGetter 영역 추출자
	 */
	private void setupOCRContextMenu(Button button, String errorMessage, Function<BUSDataItem, Rectangle> rectangleGetter)
	{
		BUSData bd = BUSData.getInstance();
		ContextMenu contextMenu = new ContextMenu();
		button.setContextMenu(contextMenu);
		button.setOnContextMenuRequested(e -> // OCR 영역 미리보기 콘텍스트 메뉴
		{
			// The menu is rebuilt on every request, so the preview shows the current area and
			// image.
			contextMenu.getItems().clear();
			int nSel = listView.getSelectionModel().getSelectedIndex();
			if(nSel>=0 && bd.getDicomImage().size()>nSel)
			{
				BUSDataItem item = bd.getBUSData(nSel);
				Rectangle rcOcr = rectangleGetter.apply(item);
				if(item.getViewport()!=null)
				{
					BufferedImage bi = getOCRSubImage(item.getViewport(), rcOcr);
					if(bi != null)
					{
						ImageView iv = new ImageView();
						iv.setImage(SwingFXUtils.toFXImage(bi, null));
						iv.setFitWidth(bi.getWidth());
						iv.setFitHeight(bi.getHeight());
						MenuItem itemPreview = new MenuItem("", iv); 
						contextMenu.getItems().add(itemPreview);
					}
				}
			}
			if(contextMenu.getItems().isEmpty())
			{
				MenuItem itemPreview = new MenuItem("No preview enabled"); 
				contextMenu.getItems().add(itemPreview);
			}
			contextMenu.show(button, e.getScreenX(), e.getScreenY());
			// Consuming the event keeps the control's default handling from showing the assigned
			// menu a second time.
			e.consume();
		});
	}
	
	/**
	 * AmRect 객체 초기화
	 */
	private void initializeAmRects()
	{
		// amRc 초기화 - 메인 관심 영역
		AmRect amRc = new AmRect();
		amRc.setShowHandlePoints(true);
		amRc.attach(fxContApn, 0, 0, -400, -300);
		amRc.setInfoText("roi 1");
		amRc.setShowInfo(true);
		// Entry 0 serves ROI 0 and entry 1 serves ROI 1 in setupROIForDiagnosis. The list must
		// hold as many entries as the largest ROI count.
		annotationRectangleList.add(amRc);
		// amRc1 초기화 - 보조 관심 영역
		AmRect amRc1 = new AmRect();
		amRc1.setShowHandlePoints(true);
		amRc1.attach(fxContApn, 0, 0, -400, -300);
		amRc1.setInfoText("roi 2");
		amRc1.setShowInfo(true);
		annotationRectangleList.add(amRc1);
		
		updateProgressLater(0,"");
	}
	
	/** ListView 셀 렌더링 팩토리 필드 */
	private BusImageListCellFactory listCellFactory;
	
	/** 분리된 컨트롤러들 */
	private BusDialogHandler dialogHandler;
	/**
	 * These are created in initialize(). The delegating methods throw NullPointerException if
	 * called before it.
	 */
	private BusLegacyDiagHandler legacyDiagHandler;
	private BusAiV1DiagHandler v1DiagHandler;
	private BusOCROrchestrator ocrOrchestrator;
	private BusReportHandler reportHandler;
	private BusRenderingPipeline renderingPipeline;
	
	/**
	 * ListView 셀 팩토리 초기화
	 */
	private void initializeListViewCellFactory()
	{
		listCellFactory = new BusImageListCellFactory(
			checkBoxSelectedList,
			this::handleCheckBoxChanged
		);
		listCellFactory.applyTo(listView);
	}
	
	/**
	 * 체크박스 상태 변경 콜백
	 * @param index 변경된 체크박스 인덱스
	 */
	private void handleCheckBoxChanged(int index)
	{
		// The index is not used; the whole list is recounted.
		updateImageListCheckboxState();
	}
	
	/**
	 * 메모리 모니터 초기화
	 */
	private void initializeHeapMonitor()
	{
		// 1024*1024*1024 is 1,073,741,824 = 2^30, which still fits an int. A factor one larger
		// (2^31) would overflow before widening to long.
		final long GiB = 1024*1024*1024;
		MemoryMonitorTask heapchk = new MemoryMonitorTask();
		heapchk.setListener((heap, usage, free) ->
		{
			final String s = String.format("heap:%.02f, usage:%.02f, free:%.02f (GB)", (float)heap/GiB, (float)usage/GiB, (float)free/GiB);

			Platform.runLater(() ->
			{
				// Zero usage shows an empty bar. Otherwise the fraction is used/heap, e.g. 0.5 GiB
				// of 1 GiB gives 0.5.
				if(usage!=0)
				{
					fxPbMemory.setProgress((double)usage/heap);
				}
				else
				{
					fxPbMemory.setProgress(0);
				}
				fxLbMemory.setText(s);
			});
		});
		// The timer was created as a daemon, so it never keeps the JVM alive. The task starts at
		// once and repeats every 1000 ms.
		tmHeapChk.scheduleAtFixedRate(heapchk, 0, 1000);
	}
	
	/**
	 * 최종 초기화 단계
	 */
	private void finalizeInitialization()
	{
		// 진단 제어 컨트롤 업데이트
		updateShowAIResultControls();
		
		// 컨트롤 활성화
		controlControls(true);
	}
	
	/**
	 * 스플래시 컨트롤러 설정
	 * @param ctr 스플래시 컨트롤러 객체
	 */
	public void setSplashController(BreastUsSplashController ctr) {this.splashCtr = ctr;}
	
	/**
	 * 초기화 후 처리 작업
	 * 
	 * @return 실행 모드 (RUN_MODE enum)
	 *         - preDiagnosis: 진단 준비 모드
	 *         - loadDicom: DICOM 모드 실행
	 *         - loadReport: 일반 보고서 모드
	 *         - loadSmartReport: 수술 동의서 모드
	 *         - failed: 실패
	 */
	public RUN_MODE afterInit() 
	{
		initializeCanvasAndProgress();
		// This maps a 0–100 percentage to the 0.0–1.0 splash range, e.g. 45 gives 0.45.
		Function<Integer, Void> prgWork = (v) -> 
		{
			UpdatePrgb_run((double)v/100.0);
			return null;
		};
		
		// 1. 비-AI 모드 확인
		RUN_MODE nonAIResult = handleNonAIMode();
		// When the app mode has DISABLE_AI, afterInit returns loadDicom here without receiving
		// images or running OCR.
		if (nonAIResult != null) return nonAIResult;
		
		// 2. 비AI 모드 UI 변경
		if(Global.getInstance().isBusAiDisabled()) 
		{
			Platform.runLater(() -> this.nonAIModeChangeUI());
		}
		
		// 3. MView로부터 이미지 수신
		receiveImagesFromMView();
		// The host's user is known only now, so the menus (the admin-only log viewer) are decided again.
		initializeMenus();
		// Viewports are loaded for every item before any result is applied, because busResEndProc
		// stops on items with no viewport.
		loadViewportsForAllItems(BUSData.getInstance());
		
		// 4. 서버 AI 결과 또는 OCR 처리
		return processServerAIResultsOrOCR(prgWork);
	}
	
	/**
	 * 캔버스와 진행 표시줄 초기화
	 * UI 컴포넌트들의 크기와 위치를 설정
	 */
	private void initializeCanvasAndProgress()
	{
		// 스플래시 진행 표시 갱신
		UpdatePrgb_run(0.2);
		
		// 1. 컨테이너 크기 조정 및 가져오기
		fxContApn.autosize();
		double aw = fxContApn.getWidth();
		double ah = fxContApn.getHeight();
		
		// 2. 캔버스 초기 설정
		cv.setLayoutX(0);
		cv.setLayoutY(0);
		cv.setWidth(aw);
		cv.setHeight(ah);
	}
	
	/**
	 * 비-AI 모드 처리
	 * @return 비-AI 모드인 경우 실행 모드, 아니면 null
	 */
	private RUN_MODE handleNonAIMode() 
	{
		if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.DISABLE_AI)) 
		{
			Platform.runLater(() -> 
			{
				UpdatePrgb_run(0.5);
				positionManager.restoreWindowPosition(thisStage, WINDOW_ID, GROUP_ID, null);
				nonAIModeChangeUI();
				thisStage.show();
				// progressBar 끝까지 채우기
				UpdatePrgb_run(1.0);
			});
			return RUN_MODE.loadDicom;
		}
		return null;
	}
	
	/**
	 * 서버 AI 결과 처리 또는 OCR 수행
	 * @param prgWork 진행률 콜백 함수
	 * @return 실행 모드
	 */
	private RUN_MODE processServerAIResultsOrOCR(Function<Integer, Void> prgWork)
	{
		UpdatePrgb_run(0.45);
		if (userReportsToShowList != null && userReportsToShowList.size() > 0) 
		{
			if (BusSessionContext.getInstance().getIsSurgicalConsentMode()) 
			{
				return RUN_MODE.loadSmartReport;
			} 
			else 
			{
				return RUN_MODE.loadReport;
			}
		}
		
		BUSData bd = BUSData.getInstance();
		bd.makeDummyBiRads();
		
		// 서버 AI 배치 결과 확인
		Config cfg = Config.getInstance();
		// Default batch size is 20 when the config key is absent. prgWork receives the percentage,
		// e.g. 45 becomes 0.45 on the splash.
		if (AiDataReceiver.checkServerBatchedAIResult(fxContApn, cfg.getInt("bus/ai/breast/airesultbatchedcount", 20), prgWork))
		{
			UpdatePrgb_run(0.9);
			checkOcrAreaExist(); // OCR 영역 설정값 로드 및 검증
			// The list is rebuilt from scratch in item order, one entry per item, so checkbox n
			// stays aligned with image n.
			checkBoxSelectedList.clear();
			for (int n = 0; n < bd.size(); n++) 
			{
				busResEndProc(n, true);
				try
				{
					BUSDataItem item = bd.getBUSData(n);
					// AI 처리가 필요없는 이미지는 체크박스 해제
					if (AiDataReceiver.doNotNeedAI(item)) 
					{
						checkBoxSelectedList.add(false);
					} 
					else 
					{
						checkBoxSelectedList.add(true);
					}
				} 
				catch (Exception e) 
				{
					log.debug("[BUS] BUSDataItem 조회 실패: {}", e.getMessage());
					// If the item lookup fails, the image stays selected for AI.
					checkBoxSelectedList.add(true);
				}
				// The return sits inside the loop, on the last item. When bd is empty the loop
				// never runs, and the method falls through to RUN_MODE.failed even though the
				// batched check succeeded.
				if (n == bd.size()-1) 
				{
					UpdatePrgb_run(1.0);
					updateImageListCheckboxState();
					updateShowAIResultControls();
					// As after OCR, the last image set up becomes the current one: fitted to the image area,
					// with the loaded OCR areas, and shown.
					iCurrKey = n;
					resizeTracker.refresh();
					draw(true);
					return RUN_MODE.preDiagnosis;
				}
			}
			updateImageListCheckboxState();
		} 
		else 
		{
			// OCR 처리
			UpdatePrgb_run(0.5);
			// Existing viewports are released before prepareDiag(null), which receives the images
			// from the host again.
			release();
			Platform.runLater((() ->
					{
						positionManager.restoreWindowPosition(thisStage, WINDOW_ID, GROUP_ID, null);
						thisStage.show();
					}));
			prepareDiag(null);
			UpdatePrgb_run(1.0);
			return RUN_MODE.loadDicom;
		}
		
		return RUN_MODE.failed;
	}
	
	/**
	 * 스플래시 화면의 진행 표시 값 변경 (AI 결과 사용 설정 시)
	 */
	private void UpdatePrgb_run(double n)
	{
		Platform.runLater(() ->
		{
			// Splash progress is shown only when AI result use is enabled and a splash controller
			// is set. Both are checked on the FX thread at each update.
			if (!cfg.getBoolean("bus/ai/breast/enableairesult", false) || splashCtr == null)
				return;
			splashCtr.setProgress(n);
		});
	}
	
	/**
	 * OCR 진행 상태를 진행 표시줄과 상태 라벨에 반영
	 */
	void UpdatePrgc_run(int n, int total)
	{
		// A non-positive total is ignored, which also avoids dividing by zero.
		if (total<=0) return;
		// -100 means "one more done" and is only logged; the bar and label are not touched.
		if(n==-100)
		{
			log.trace("OCR progress: +1/{}", total);
		}
		else
		{
			log.trace("OCR progress: {}/{}", n, total);
			
			double progress;
			// For example, n 3 of total 12 shows 0.25 and "OCR 3/12".
			progress=(double)n / total;
			Platform.runLater(() ->
			{
				fxPrgs.setProgress(progress);
				fxSttLbl1.setText(String.format("OCR %d/%d", n, total));
			});
		}
	}
	
    /**
     * 초기화 후 실행 (리포트 로드)
     * 기존 리포트 데이터를 로드하고 디지털 서명 검증을 수행
     */
	public void afterinit_loadReport()
	{
		PluginStubClt stub = PluginStubClt.getInstance();
		if(!stub.isConnected()) {
			// not connected
		}
		else
		{
			try
			{
				// OCR areas are loaded and validated before the report data is applied.
				checkOcrAreaExist();
				ipdu = stub.getPduObj();
				String strStudyInstUid = reportService.getStudyInstanceUid();
				// The host's pending report list is cleared before loading, and only the first
				// report is shown.
				ipdu.plugin_clearUserReportToShow();
				LoadedReport loadedReport = userReportsToShowList.get(0);
				String strReportWriter = loadedReport.getReportWriter();
				String strJsonReport = loadedReport.getReport();
				String strOriginalReport = loadedReport.getOriginalReportData(); // 원본 리포트 데이터
				String strCertSignature = loadedReport.getSignature();
				String strCertPem = loadedReport.getPem();
				String strVersion = loadedReport.getVersion();

				reportService.loadReportIntoDataSet(
					strVersion, strReportWriter, strJsonReport,
					strStudyInstUid, strCertSignature, strCertPem, this);

				Parent root1 = null;
				ReportPreviewController precon = null;
				try
				{
					BusReportHandler.PreviewUIContext pv = BusReportHandler.loadReportPreviewFxml();
					root1 = pv.root;
					precon = pv.controller;
				} 
				catch (IOException e)
				{
					log.error("[Report] ReportPreview.fxml 로드 실패: {}", e.getMessage(), e);
				}
				String strSignedData = loadedReport.getSignedData(); // 서명된 원본 데이터
				// Verification runs before masses are added and before the current stage is
				// replaced by the preview.
				verifyReportSignature(precon, strVersion, strOriginalReport, strCertSignature, strCertPem, strSignedData);
				precon.addMass();
				reportHandler.closeCurrentStageAndSetReportData();
				reportHandler.showReportPreviewStage(root1, precon);
			} 
			catch (Exception e) 
			{
				log.error("[Report] 리포트 로드 실패: {}", e.getMessage(), e);
			}
		}
	}

	/**
	 * 리포트 서명 검증 분기
	 *
	 * <p>{@link SignaturePayloadSelector} 가 결정한 source 별로 ReportPreviewController 의
	 * {@code checkSignature} 호출. source 가 선정되지 않으면 검증을 시도하지 않는다.
	 */
	private void verifyReportSignature(ReportPreviewController precon, String strVersion, String strOriginalReport,
			String strCertSignature, String strCertPem, String strSignedData)
	{
		// Preview nodes are disabled before the signature is checked.
		precon.setDisableNode();
		switch (SignaturePayloadSelector.selectSource(strSignedData, strVersion))
		{
			case SIGNED_DATA:
				// Each case gives checkSignature a different payload with the same signature and
				// certificate. The payload must match exactly what was signed, or verification
				// fails.
				log.debug("[Report] signedData 사용하여 서명 검증, 길이: {}", strSignedData.length());
				precon.checkSignature(strSignedData, strCertSignature, strCertPem);
				break;
			case CONVERTED_ORIGINAL:
				log.debug("[Report] signedData 없음, 기존 변환 방식으로 서명 검증");
				// The original report is passed through convertReportDateForSignature before
				// checking.
				precon.checkSignature(precon.convertReportDateForSignature(strOriginalReport), strCertSignature, strCertPem);
				break;
			case ORIGINAL:
				precon.checkSignature(strOriginalReport, strCertSignature, strCertPem);
				break;
			default:
				// 검증 대상 source 없음 - 검증하지 않음
				break;
		}
	}

	/**
	 * 초기화 후 실행 (스마트 리포트 로드)
	 */
	public void afterInit_loadSmartReport() {reportHandler.afterInit_loadSmartReport();}

	/**
	 * 자동 실행 모드 처리
	 * 자동 분석 설정이 활성화된 경우 진단을 자동으로 실행
	 */
	void autoRun()
	{
		if(cfg.getBoolean("bus/diagnosis/autorun", false))
		{
			controlControls(false);
			BUSData bd = BUSData.getInstance();
			// With no images loaded, they are received from the host first. normal() then runs
			// only if images exist after diagnosis.
			if(bd.isEmpty())prepareDiag(null);
			Function<Void, Void> afterWork = (v) -> {if(!bd.isEmpty())normal(); return v;};
			runDiagnosis(afterWork);
			controlControls(true);
		}
	}
	
	/**
	 * 후속 스케줄링으로 진행표시 영역 업데이트
	 * UI 스레드에서 안전하게 진행 상태 업데이트
	 * 
	 * @param d 진행률 (0.0 ~ 1.0)
	 * @param s 상태 메시지
	 */
	void updateProgressLater(double d, String s)
	{
		// This posts to the FX thread, so worker threads may call it.
		Platform.runLater(() -> 
		{
			fxPrgs.setProgress(d);
			fxSttLbl1.setText(s);
		});
	}
	
	/**
	 * 리소스 해제
	 * 메모리 사용량 줄이고 이미지 상태 초기화
	 */
	public void release()
	{
		// 이미지 초기화
		iv.setImage(null);
		
		// 데이터 아이템 초기화
		for (int n=0;n<BUSData.getInstance().size();n++)
		{
			BUSDataItem item = BUSData.getInstance().getBUSData(n);
			Viewport vp = item.getViewport();
			if(vp!=null)vp.release();
			item.setViewport(null);
			
			// Each ROI's BI-RADS image is cleared, but the items stay in BUSData.
			for(int roi=0; roi<item.getRoiCount(); roi++)
			{
				item.getBiRadsImage(roi).clear();
			}
		}
		
		// 인덱스 초기화
		iCurrKey = -1;
		
		// 질병 영역 초기화
		for (AmRect amRcDis:diseaseAreaRectangles)
		{
			amRcDis.detach();
		}
		diseaseAreaRectangles.clear();
		
		// UI 컴포넌트 초기화
		listView.getItems().clear();
		// Thumbnails are cached by row, so the rows refilled next must not show this study's images.
		listCellFactory.clearImageCache();
		// The checkbox list is cleared together with the list items so both keep the same length.
		checkBoxSelectedList.clear();
		updateImageListCheckboxState();
		amResTx1.detach();
	}
	
	/**
	 * 애플리케이션 종료 처리
	 * 종료 통계 기록 및 윈도우 위치 저장
	 */
	public void closeApp() 
	{
		log.info("[BUS] 앱 종료");
		
		try
		{
			UserModel user = Global.getInstance().getLoginUsr();
			if(user != null)
			{
				Map<String, Object> metadata = new HashMap<>();
				metadata.put("plugin_name", "plugin_mvwbus");
				
				// 처리 이미지 수 추가
				BUSData bd = BUSData.getInstance();
				// images_processed is the item count still in BUSData at close.
				metadata.put("images_processed", bd.size());
				
				UsageStatistics.trackPluginLifecycle(
					user, 
					"plugin_mvwbus", 
					"plugin_close", 
					metadata
				);
			}
		} catch (Exception e) {
			// 통계 수집 실패는 plugin 동작에 영향 없음
		}
		positionManager.saveWindowPosition(thisStage, WINDOW_ID, GROUP_ID);
	}
	
	// === 이벤트 핸들러 메소드들 (ImageDisplayService로 위임) ===
	
	/**
	 * 컨테이너 크기 변경 처리
	 * @param w 새로운 너비
	 * @param h 새로운 높이
	 * @param iIndex 현재 이미지 인덱스
	 */
	public void onContApnResized(double w, double h, int iIndex)
	{
		if(imageDisplayService != null) 
		{
			// ImageDisplayService에 현재 설정 전달
			imageDisplayService.setShowDiseaseArea(fxChkShowDisArea.isSelected());
			imageDisplayService.setShowGradCam(fxChkShowGradCam.isSelected());
			
			imageDisplayService.handleContainerResized(w, h, iIndex);
			// The canvas follows the container, so overlays cover the whole image area.
			cv.setWidth(w);
			cv.setHeight(h);
			listView.setPrefHeight(h);
			draw(false);
		}
	}
	
	/**
	 * 마우스 클릭 처리
	 * @param x 클릭된 X 좌표
	 * @param y 클릭된 Y 좌표
	 */
	public void onContApnMouseClick(double x, double y) 
	{
		if(imageDisplayService != null) 
		{
			// ImageDisplayService에 OCR 편집 상태 전달
			imageDisplayService.setEditingOcrLengthArea(isEditingOcrLengthArea);
			imageDisplayService.setEditingOcrPositionArea(isEditingOcrPositionArea);
			
			imageDisplayService.handleMouseClick(x, y, iCurrKey);
			// 동기화가 필요한 상태 정보 업데이트
			iSelectedCropRect = imageDisplayService.getSelectedCropRect();
			draw(false);
		}
	}
	
	/**
	 * 마우스 드래그 처리
	 * @param x 현재 X 좌표
	 * @param y 현재 Y 좌표
	 */
	public void onContApnMouseDrag(double x, double y) 
	{
		if(imageDisplayService != null) 
		{
			imageDisplayService.handleMouseDrag(x, y, iCurrKey);
			draw(false);
		}
	}
	
	/**
	 * 마우스 릴리즈 처리
	 */
	public void onContApnMouseRelease() 
	{
		if(imageDisplayService != null) 
		{
			// 반환값으로 OCR 영역 변경 여부 확인
			ImageDisplayService.OcrReleaseResult result = imageDisplayService.handleMouseRelease(iCurrKey);
			
			// OCR 영역 변경 시 버튼 상태 업데이트
			if (result.lengthChanged || result.positionChanged) 
			{
				fxReloadBtn.setDisable(false);
				fxReloadOCRBtn.setDisable(false);
				updateProgressLater(0, "Press Reload / OCR button.");
			}
			
			// 동기화가 필요한 상태 정보 업데이트
			isEditingOcrLengthArea = imageDisplayService.isEditingOcrLengthArea();
			isEditingOcrPositionArea = imageDisplayService.isEditingOcrPositionArea();
			tempLengthRectangle = imageDisplayService.getTempLengthRectangle();
			tempPositionRectangle = imageDisplayService.getTempPositionRectangle();
			iSelectedCropRect = imageDisplayService.getSelectedCropRect();
		}
	}
	
    /**
     * 마우스 휠 처리
     * @param delta 휠 회전 방향
     * @param x 마우스 X 좌표
     * @param y 마우스 Y 좌표
     */
	public void onContApnMouseWheel(double delta, double x, double y) 
	{
		if(imageDisplayService != null) 
		{
			// 현재 설정 동기화
			imageDisplayService.setShowDiseaseArea(fxChkShowDisArea.isSelected());
			imageDisplayService.setShowGradCam(fxChkShowGradCam.isSelected());
			
			imageDisplayService.handleMouseWheel(delta, x, y, iCurrKey);
			draw(false);
		}
	}
	
	/**
	 * 화면 다시 그리기 요청
	 * @param imgUpdate 이미지 업데이트 여부
	 */
	public void draw(boolean imgUpdate)
	{
		// onDraw reads this flag from inside the redrawProp listener. JavaFX property listeners
		// run synchronously within set(true), so the flag always belongs to this call.
		imageUpdatePending = imgUpdate;
		redrawProp.set(true);
	}
	
	/**
	 * 실제 화면 그리기 수행
	 * @param gc 그래픽 컨텍스트
	 * @param cw 캔버스 너비
	 * @param ch 캔버스 높이
	 */
	public void onDraw(GraphicsContext gc, double cw, double ch)
	{
		if(imageDisplayService != null) 
		{
			// ImageDisplayService의 updateViewportDisplay 호출
			imageDisplayService.updateViewportDisplay(iCurrKey, imageUpdatePending);
		}
	}
	
	// === 이미지 처리 메소드들 ===

	/**
	 * MView 시스템으로부터 이미지 데이터 수신 (MViewDataReceiver 위임)
	 * @return DICOM 이미지 리스트 (null이면 실패)
	 */
	private List<DicomImage> receiveImagesFromMView()
	{
		MViewDataReceiver.ReceiveResult result =
			mViewDataReceiver.receiveFromMView(GlobalBUS.getInstance().getStage(), positionManager);
		// A null result leaves ipdu, filePathList and the report list unchanged.
		if (result == null) return null;
		this.ipdu = result.ipdu();
		this.filePathList = result.filePathList();
		List<LoadedReport> mapUserReportToShow = BusSessionContext.getInstance().getMapUserReportToShow();
		if (mapUserReportToShow != null)
		{
			this.userReportsToShowList = mapUserReportToShow;
		}
		return result.dcmImgs();
	}

	/**
	 * OCR 영역 추출
	 * @param vp 원본 뷰포트 이미지
	 * @param rcOcr OCR 영역 사각형
	 * @return 추출된 영역 이미지
	 */
	BufferedImage getOCRSubImage(Viewport vp, Rectangle rcOcr)
	{
		// ocrProcessingService로 위임
		return ocrProcessingService.extractOCRSubImage(vp, rcOcr);
	}
	
	/**
	 * 메인 스테이지 설정 및 창 위치 복원
	 */
	public void setThisStage(Stage stg)
	{
		this.thisStage = stg;
		
		// 창 위치 복원 (JavaFX 렌더링 완료 후)
		Platform.runLater(() ->
		{
			// 첫 실행 시 (저장된 위치 없음) 창 최대화
			boolean firstRun = !positionManager.hasSavedPosition(WINDOW_ID, GROUP_ID);
			positionManager.restoreWindowPosition(thisStage, WINDOW_ID, GROUP_ID, null);
			if (firstRun)
			{
				thisStage.setMaximized(true);
			}
		});
	}
	
	/**
	 * 정상 처리 진행 (BusReportHandler 위임)
	 */
	public void normal() {reportHandler.normal();}
	
	/**
	 * UI 컨트롤 활성/비활성 제어
	 * 
	 * <p>재실행, OCR, 제출, 일괄 적용, 분할 마스크 내보내기, ROI 개수, OCR 영역 설정 관련 컨트롤과
	 * 자동 실행 버튼을 함께 제어한다.</p>
	 *
	 * @param bEnable true면 컨트롤 활성화, false면 비활성화
	 */
	void controlControls(boolean bEnable)
	{
		fxReloadBtn.setDisable(!bEnable);
		fxReloadOCRBtn.setDisable(!bEnable);
		fxSubmitBtn.setDisable(!bEnable);
		fxApplyAllBtn.setDisable(!bEnable);
		fxExportSegmentationMaskBtn.setDisable(!bEnable);
		fxLbRoiCount.setDisable(!bEnable);
		fxCBoxRoiCount.setDisable(!bEnable);
        fxSetLenOCRBtn.setDisable(!bEnable);
        fxSetPosOCRBtn.setDisable(!bEnable);
        fxChkShowPosOcrArea.setDisable(!bEnable);
        fxChkShowLenOcrArea.setDisable(!bEnable); 
        
		autorunBtn.setDisable(!bEnable);
		
		if(bEnable) 
		{
			// 진단 상태 초기화
			diagnosisThreadRunning.set(false);
			
			// AI 결과 표시 컨트롤 업데이트
			updateShowAIResultControls();
		}
	}
	
	/**
	 * 진단상태 변경시 버튼 show/hide 제어메소드
	 */
	private void updateShowAIResultControls()
	{
		// 진단상태값으로 보여줄 컨트롤 처리
		BUSData bd = BUSData.getInstance();
		// Result checkboxes are usable only after a diagnosis is done.
		fxChkShowDisArea.setDisable(!bd.isDiagDone());
		fxChkShowGradCam.setDisable(!bd.isDiagDone());
		fxChkShowSegmentation.setDisable(!bd.isDiagDone());

		// API 버전 "0"일 때만 진단 영역 체크박스 표시
		boolean bShowDisArea = "0".equals(Config.getInstance().getString("bus/ai/breast/apiversion"));
		if(fxChkShowDisArea.getParent() != null) 
		{
			fxChkShowDisArea.getParent().setVisible(bShowDisArea);
			fxChkShowDisArea.getParent().setManaged(bShowDisArea);
		}
		fxChkShowDisArea.setVisible(bShowDisArea);
		fxChkShowDisArea.setManaged(bShowDisArea);
		
		// AI 결과 표시 타입 설정 읽기
		String showAIResultTypeStr = Config.getInstance().getString("bus/diagnosis/showairesulttype", 
				Enums.ShowAIResultType.showBoth.name());
		
		// An unknown config value falls back to showBoth instead of failing.
		Enums.ShowAIResultType showAIResultType;
		try {
			showAIResultType = Enums.ShowAIResultType.valueOf(showAIResultTypeStr);
		} catch (IllegalArgumentException e) {
			// 알 수 없는 값인 경우 기본값으로 설정
			log.warn("[BUS] 알 수 없는 showairesulttype 값: '{}', 기본값 showBoth 사용", showAIResultTypeStr);
			showAIResultType = Enums.ShowAIResultType.showBoth;
		}
		
		// VBox 표시/숨김 설정
		fxVboxShowAIResult.setVisible(showAIResultType != Enums.ShowAIResultType.showNone);
		fxVboxShowAIResult.setManaged(showAIResultType != Enums.ShowAIResultType.showNone);
		
		// VBox의 부모 컨테이너도 관리 상태 설정 (공간 차지 방지)
		if(fxVboxShowAIResult.getParent() != null) 
		{
			Parent parent = fxVboxShowAIResult.getParent();
			parent.setManaged(showAIResultType != Enums.ShowAIResultType.showNone);
		}
		
		// GradCam 체크박스 설정
		if(showAIResultType == Enums.ShowAIResultType.showNone || showAIResultType == Enums.ShowAIResultType.showSegmentation) 
		{
			// Selection is reset to the mode's default on every call, so a manual toggle does not
			// survive the next call.
			fxChkShowGradCam.setSelected(false);
			fxChkShowGradCam.setVisible(false);
			fxChkShowGradCam.setManaged(false);
		} 
		else 
		{
			fxChkShowGradCam.setSelected(true);
			fxChkShowGradCam.setVisible(true);
			fxChkShowGradCam.setManaged(true);
		}
		
		// Segmentation 체크박스 설정
		if(showAIResultType == Enums.ShowAIResultType.showNone || showAIResultType == Enums.ShowAIResultType.showGradCam) 
		{
			fxChkShowSegmentation.setSelected(false);
			fxChkShowSegmentation.setVisible(false);
			fxChkShowSegmentation.setManaged(false);
		} 
		else 
		{
			fxChkShowSegmentation.setSelected(true);
			fxChkShowSegmentation.setVisible(true);
			fxChkShowSegmentation.setManaged(true);
		}
	}
	
	/**
	 * 비AI 모드 시 DICOM 처리
	 * 뷰포트를 준비한 뒤 OCR만 진행
	 * 
	 * @param imgs 로드된 DICOM 이미지 리스트
	 */
	private void prepare_nonAI(List<DicomImage> imgs) 
	{
		BUSData bd = BUSData.getInstance();
		bd.setDicomImage(imgs);
		for (int n = 0; n < bd.size(); n++) 
		{
			BUSDataItem item = bd.getBUSData(n);
			DicomImage dcmImg = item.getDcmImg();
			if (dcmImg != null && dcmImg.isValid()) 
			{
				if (item.getViewport() == null) 
				{
					Viewport vp = AiDataReceiver.loadAttach(bd.getStudy(), dcmImg, this.fxContApn);
					item.setViewport(vp);
				}				
			}
		}
		// OCR areas are validated before OCR, so a missing area is reported first.
		checkOcrAreaExist(); // OCR 영역 설정값 로드 및 검증
		doOCR(bd);
	}
	
	/**
	 * 진단 준비 실행
	 * OCR 처리와 초기 설정을 수행한 후 진단 시작 조건 정비
	 * 
	 * @param imgs DICOM 이미지 리스트 (null일 경우 MView에서 수신)
	 */
	void prepareDiag(List<DicomImage> imgs)
	{
		// 1. DICOM 이미지 로드 및 검증 (imgs 가 없으면 MView 에서 수신)
		List<DicomImage> dcmImgs = loadAndValidateImages(imgs);
		// A failed load returns before any BI-RADS data is cleared.
		if(dcmImgs == null)
			return;
		
		// 2. BiRads 데이터 초기화 후 OCR 처리 및 화면 업데이트
		initializeBiRadsData();
		performOCRAndRefresh();
	}
	
	/**
	 * DICOM 이미지 로드 및 검증
	 * 
	 * @param imgs 로드할 DICOM 이미지 리스트
	 * @return 검증된 DICOM 이미지 리스트 (null일 경우 로드 실패)
	 */
	private List<DicomImage> loadAndValidateImages(List<DicomImage> imgs)
	{
		BUSData bd = BUSData.getInstance();
		List<DicomImage> dcmImgs = null;
		
		// 1. 전달된 이미지가 있는 경우
		if(imgs != null)
		{
			// setDicomImage returns how many images it accepted. Zero makes this method return
			// null.
			if(bd.setDicomImage(imgs) > 0) dcmImgs = imgs;
		}
		else
		{
			// MView에서 수신
			dcmImgs = receiveImagesFromMView();
		}
		
		// 2. 이미지 유효성 검사
		if(dcmImgs == null || dcmImgs.isEmpty()) return null;
		return dcmImgs;
	}
	
	/**
	 * BiRads 데이터 초기화
	 * 각 이미지 아이템의 진단 관련 데이터 리셋
	 */
	private void initializeBiRadsData()
	{
		BUSData bd = BUSData.getInstance();
		checkOcrAreaExist(); // OCR 영역 설정값 로드 및 검증
		for(int n = 0; n < bd.size(); n++)
		{
			BUSDataItem item = bd.getBUSData(n);
			for(int roi = 0; roi < item.getRoiCount(); roi++)
			{
				BiRadsImageModel imgModel = item.getBiRadsImage(roi);
				// 이전 AI Grad-Cam 모두 제거
				if(imgModel.getGradCam() != null)
				{
					fxContApn.getChildren().remove(imgModel.getGradCam());
				}
				
				// 이전 AI & Custom Segmentation 모두 제거
				for(BiRadsDataModel biRadDataModel : imgModel.getBiRadsData())
				{
					Segmentation aiOld = biRadDataModel.getSegmentation(Enums.SegType.AI);
					Segmentation customOld = biRadDataModel.getSegmentation(Enums.SegType.CUSTOM);
					
					// 화면에서의 제거는 UI 스레드에서 나중에 수행
					Platform.runLater(()->
					{
						if(aiOld != null) aiOld.detach(fxContApn);
						if(customOld != null) customOld.detach(fxContApn);
					});
					
					// The custom segmentation is dropped rather than kept, so a new diagnosis
					// starts without user edits.
					biRadDataModel.setSegmentation(Enums.SegType.CUSTOM, null);
					
					// 새 ID 를 가진 빈 AI Segmentation 설정
					Segmentation seg = new Segmentation();
					// Each reset gets a fresh segment id from ReportDataSet, so new AI results
					// never reuse an id from the previous run.
					seg.setId(ReportDataSet.getInstance().make_new_segment_id());
					biRadDataModel.setSegmentation(Enums.SegType.AI, seg);
				}
				imgModel.makedummy();
			}
		}
		
		// 분할 결과 ImageView 제거
		for(ImageView ivSeg : ivSegs) 
		{
			fxContApn.getChildren().remove(ivSeg);
		}
	}
	
	/**
	 * OCR 처리 및 UI 새로고침
	 */
	private void performOCRAndRefresh()
	{
		BUSData bd = BUSData.getInstance();
		// OCR 실행 (BusOCROrchestrator 위임)
		doOCR(bd);
		// UI 새로고침
		Platform.runLater(() -> {
			listView.refresh();
			redrawProp.set(true);
		});
	}
	
	/**
	 * OCR 처리 수행 (BusOCROrchestrator 위임)
	 * @param bd BUS 데이터
	 */
	private void doOCR(BUSData bd) {
		ocrOrchestrator.doOCR(bd);
	}
	
	/**
	 * 진단을 위한 ROI 설정
	 * 
	 * @param diagIdx 진단할 아이템 인덱스
	 * @param item BUS 데이터 아이템
	 */
	void setupROIForDiagnosis(int diagIdx, BUSDataItem item)
	{
		Viewport vp = item.getViewport();
		// This must be set before fxCBoxRoiCount.setValue below, because that combo's listener
		// reads iCurrKey to choose the item it updates.
		iCurrKey = diagIdx;
		
		boolean needAI = !AiDataReceiver.doNotNeedAI(item);
		// This appends instead of writing by index. Callers must clear checkBoxSelectedList first
		// and call this in item order, so that entry n matches list item n.
		checkBoxSelectedList.add(needAI);
		
		List<Rectangle> listRc = CropTools.autoCrop(diagIdx);
		item.setRoiCount(listRc.size());
		// The suppress flag is not set here, so a changed value runs the combo listener, including
		// its busResEndProc call. Setting the value it already holds fires nothing.
		fxCBoxRoiCount.setValue(listRc.size());
		
		int i = 0;
		for(Rectangle rc : listRc)
		{
			// Setup stops at the number of annotation rectangles, even when auto-crop returned
			// more.
			if(i >= item.getRoiCount() || annotationRectangleList.isEmpty()) break;
			
			AmRect amRc = annotationRectangleList.get(i);
			// Source data is given as corners in image space. A rect (10,20,100,50) becomes
			// (10,20)-(110,70).
			amRc.setSourceData(rc.x, rc.y, rc.x + rc.w, rc.y + rc.h);
			amRc.resetDestCoordinates(vp);
			
			// 각 ROI 인덱스의 CropRect를 listRc의 순서대로 설정 (ROI 순서 일치 보장)
			item.getBiRadsImage(i).setCropRect(new Rectangle(rc));
			item.getBiRadsImage(i).setVisibleRect(new Rectangle(rc));
			item.getBiRadsImage(i).setDiagnosisDone(false);
			item.getBiRadsImage(i).setDisease(-1);
			item.getBiRadsImage(i).setMalignant(0.0);
			
			i++;
		}
		busResEndProc(diagIdx, true);
	}
	
	/**
	 * OCR 처리 후 UI 업데이트 마무리
	 */
	void finalizeOCRUIUpdate()
	{
		updateImageListCheckboxState();
		// Fits the current image (the last one set up) to the image area and draws the loaded OCR areas over it.
		resizeTracker.refresh();
		listView.requestFocus();
		// Controls are enabled before autoRun, which disables and re-enables them itself.
		controlControls(true);
		autoRun();
		listView.refresh();
	}
	
	/**
	 * 일괄 OCR 처리
	 * 여러 이미지의 OCR 영역 이미지를 준비하여 일괄 처리
	 * 
	 * @param retLen 길이 측정값 결과 저장
	 * @param retPos 위치 측정값 결과 저장
	 * @param size 처리할 이미지 개수
	 */
	public void ocrProcessBatched(List<String> retLen, List<String> retPos, int size)
	{
		// The outputs are cleared first. When the connection or login check in
		// ocrProcessBatched_imp fails, the caller gets empty lists.
		retLen.clear();
		retPos.clear();
		
		BUSData bd = BUSData.getInstance();
		
		// 1. physician 정보 가져오기
		String physician = "";
		try {
			physician = bd.getStudy().getRefPhysicianName();
		} catch (Exception e) {
			log.debug("[OCR] 판독의 정보 조회 실패: {}", e.getMessage());
		}
		
		// 2. OCR 이미지 준비
		List<BufferedImage> lenOCRImageList = new ArrayList<>();
		List<BufferedImage> posOCRImageList = new ArrayList<>();
		
		for(int i = 0; i < bd.size(); i++) {
			BUSDataItem item = bd.getBUSData(i);
			DicomImage dcmImg = item.getDcmImg();
			
			// Items without a valid image add no entry, so the OCR lists can be shorter than
			// bd.size().
			if(dcmImg != null && dcmImg.isValid()) {
				// Every valid item gets a newly loaded viewport, replacing any existing one.
				Viewport oldVp = item.getViewport();
				Viewport vp = AiDataReceiver.loadAttach(bd.getStudy(), dcmImg, fxContApn);
				item.setViewport(vp);
				if(oldVp != null && oldVp != vp) oldVp.release();
				
				Rectangle rcOcrLen = item.getSizeAreaOnImageScale(physician);
				Rectangle rcOcrPos = item.getPositionAreaOnImageScale(physician);
				
				// A missing area still adds 10×10 placeholders so both image lists keep one entry
				// per processed item. Only the area-setting controls are left enabled.
				if(rcOcrLen == null || rcOcrPos == null) {
					updateProgressLater(0, "You must specify area of text to be recognized as OCR.");
					lenOCRImageList.add(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
					posOCRImageList.add(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
					controlControls(false);
					fxSetLenOCRBtn.setDisable(false);
					fxSetPosOCRBtn.setDisable(false);
					fxChkShowPosOcrArea.setDisable(false);
					fxChkShowLenOcrArea.setDisable(false);
				} else {
					controlControls(false);
					lenOCRImageList.add(getOCRSubImage(vp, rcOcrLen));
					posOCRImageList.add(getOCRSubImage(vp, rcOcrPos));
				}
			}
		}
		
		// 3. 실제 OCR 처리
		long startTime3 = System.currentTimeMillis();
		ocrProcessBatched_imp(lenOCRImageList, posOCRImageList, retLen, retPos, size);
		long estimatedTime3 = System.currentTimeMillis()-startTime3;
		log.debug("[OCR] 배치 OCR 처리 완료: {}ms", estimatedTime3);
	}
	
	/**
	 * 배치 OCR 처리 실행
	 * 
	 * @param lenOCRImageList 길이 OCR 영역 이미지 리스트
	 * @param posOCRImageList 위치 OCR 영역 이미지 리스트
	 * @param retLen 길이 측정값 결과 저장
	 * @param retPos 위치 측정값 결과 저장
	 * @param size 처리할 이미지 개수
	 */
	public void ocrProcessBatched_imp(List<BufferedImage> lenOCRImageList, 
			List<BufferedImage> posOCRImageList, List<String> retLen, List<String> retPos, int size) 
	{
		// OCR 서버 연결 상태 확인
		if (!ocrProcessingService.checkOCRConnection()) 
		{
			Platform.runLater(() -> MyFxAlert.showWarningBox(
					"Unable to connect to the OCR server : " + ocrProcessingService.getOCRServerURL(), 
					MyFxAlert.NORMAL_WAIT));
			return;
		}
		
		// 로그인 상태 확인
		if(Global.getInstance().getLoginUsr() == null) 
		{
			Platform.runLater(() -> MyFxAlert.showWarningBox("No user is logged-in", MyFxAlert.NORMAL_WAIT));
			return;
		}
		
		// OCR 처리 실행 (OCRProcessingService로 위임)
		ocrProcessingService.processBatchedOCR(lenOCRImageList, posOCRImageList, retLen, retPos);
	}

	/**
	 * 단일 이미지 진단 실행 (레거시 API)
	 *
	 * @param diagIndex 진단할 아이템 인덱스
	 */
	void runDiagOne(int diagIndex) throws Exception
	{
		DiagnosisContext context = prepareDiagnosisContext(diagIndex);
		if(context == null) return;
		processAllROIs(context);
		saveAIResultsToServer(context);
		updateUIAfterDiagnosis(diagIndex);
	}

	/**
	 * 진단 컨텍스트 준비
	 *
	 * @param diagIndex 진단할 아이템 인덱스
	 * @return 진단 컨텍스트 (뷰포트가 없으면 null)
	 */
	private DiagnosisContext prepareDiagnosisContext(int diagIndex)
	{
		BUSData bd = BUSData.getInstance();
		String physician = bd.getStudy().getRefPhysicianName();
		BUSDataItem item = bd.getBUSData(diagIndex);
		// The item is cleared before the viewport check. An item without a viewport still loses
		// its previous results, and nothing is diagnosed.
		item.clear();
		Viewport vp = item.getViewport();
		if(vp == null) return null;
		iCurrKey = diagIndex;
		// The diagnosed image is always the viewport's first image, replacing whatever the item
		// held.
		item.setDcmImg(vp.getFirstImage());
		BufferedImage bi = item.getDcmImg().getBufferedImage();
		String strSopInstUid = item.getDcmImg().getSopInstUid();
		return new DiagnosisContext(bd, item, bi, strSopInstUid, physician, diagIndex);
	}

	/**
	 * 모든 ROI 에 대해 AI 진단 요청 및 응답 반영
	 *
	 * @param context 진단 컨텍스트
	 */
	private void processAllROIs(DiagnosisContext context) throws Exception
	{
		int roicount = context.item.getRoiCount();
		for(int rcIdx = 0; rcIdx < roicount; rcIdx++)
		{
			Rectangle amRc = validateAndGetROI(context.item, rcIdx);
			if(amRc != null)
			{
				updateProgressLater(0.0, "running start...");
				diagnosisThreadRunning.set(true);
				BufferedImage biEdit = processROIImage(context.bi, amRc, context.item, rcIdx);
				JsonObject jsoRect0 = requestAIDiagnosis(biEdit);
				// A failed request ends the loop for this item, so later ROIs are not diagnosed.
				// runDiagOne still continues to save and redraw with what was collected.
				if(jsoRect0 == null)
				{
					diagnosisThreadRunning.set(false);
					return;
				}
				// AI 결과 저장 설정 시 서버 저장용으로 보관
				if(cfg.getBoolean("bus/ai/breast/enableairesult", false))
				{
					// amRcSet and AIResultSet grow together, so entry i of one pairs with entry i
					// of the other when saved.
					context.amRcSet.add(amRc);
					context.AIResultSet.add(jsoRect0);
				}
				LegacyAiResponseParser.response(context.item, rcIdx, jsoRect0);
				updateProgressLater(0.9, "result gui showing...");
				updateProgressLater(1.0, "complete...");
				diagnosisThreadRunning.set(false);
			}
		}
	}

	/**
	 * 분석할 ROI 영역 검증 및 반환
	 *
	 * @param item BUS 데이터 아이템
	 * @param rcIdx ROI 인덱스
	 * @return 분석 ROI (유효하지 않으면 null)
	 */
	private Rectangle validateAndGetROI(BUSDataItem item, int rcIdx)
	{
		Rectangle amRc = item.getBiRadsImage(rcIdx).getCropRect();
		// With no image, the resolver gets 0×0 and a false flag.
		BufferedImage img = item.getDcmImg() != null ? item.getDcmImg().getBufferedImage() : null;
		return RoiGeometry.resolveAnalysisRoi(amRc, img != null ? img.getWidth() : 0, img != null ? img.getHeight() : 0,
				img != null);
	}

	/**
	 * ROI 영역을 잘라 높이 384 기준으로 비율 유지 리사이즈
	 *
	 * @return 리사이즈된 ROI 이미지
	 */
	private BufferedImage processROIImage(BufferedImage bi, Rectangle amRc, BUSDataItem item, int rcIdx)
	{
		// The ROI is scaled to a height of 384 with the aspect kept. A 200×100 crop gives ratio
		// 3.84 and a 768×384 input. The ratio is stored per ROI to map results back.
		double sizeRatio = 384.0 / amRc.h;
		double newWidth = amRc.w * sizeRatio;
		item.getBiRadsImage(rcIdx).setSizeRatio(sizeRatio);
		// Coordinates are rounded to whole pixels. getSubimage throws RasterFormatException when
		// the rounded rectangle reaches outside the image.
		BufferedImage biEdit = bi.getSubimage((int)Math.round(amRc.x), (int)Math.round(amRc.y),
				(int)Math.round(amRc.w), (int)Math.round(amRc.h));
		return ImgProc.resize_Bicubic(biEdit, (int)Math.round(newWidth), (int)Math.round(384.0));
	}

	/**
	 * AI 서버에 진단 요청
	 *
	 * @param biEdit 진단할 ROI 이미지
	 * @return 응답의 첫 번째 rect 객체 (실패 시 null)
	 */
	private JsonObject requestAIDiagnosis(BufferedImage biEdit)
	{
		updateProgressLater(0.1, "base64 source encoding...");
		updateProgressLater(0.2, "json source encoding...");
		String strUserId = "unknown";
		if(Global.getInstance().getLoginUsr() != null)
		{
			strUserId = Global.getInstance().getLoginUsr().getId();
		}
		JsonObject jsoRequest = LegacyAiResponseParser.request(biEdit, strUserId);
		HttpPostMessenger aiPostMessenger = new HttpPostMessenger(HttpPostMessenger.MethodType.POST,
				cfg.getString("common/server/AI/connect"), "/reqDiag");
		// Both timeouts are 10000 ms.
		aiPostMessenger.setTimeout(10000, 10000);
		if(!aiPostMessenger.checkConnection())
		{
			log.warn("[AI] 서버 연결 실패: {}", cfg.getString("common/server/AI/connect"));
			return null;
		}
		APIResult apiResult = aiPostMessenger.requestPost(jsoRequest);
		if(!apiResult.isSuccess())
		{
			log.error("[AI] 진단 요청 실패: {} (ErrorType: {})", apiResult.getErrorAsString(),
					apiResult.getErrorType());
			return null;
		}
		JsonObject jsoResponse = apiResult.getResultAsJsonObject();
		if(jsoResponse == null)
		{
			log.warn("[AI] 진단 응답이 null");
			return null;
		}
		// Only the first entry of the "rect" array is used.
		JsonArray jsoa = jsoResponse.get("rect").getAsJsonArray();
		JsonObject jsoRect0 = jsoa.get(0).getAsJsonObject();
		return jsoRect0;
	}

	/**
	 * AI 결과 저장 설정 시 진단 결과를 서버에 추가
	 *
	 * @param context 진단 컨텍스트
	 */
	private void saveAIResultsToServer(DiagnosisContext context)
	{
		if(cfg.getBoolean("bus/ai/breast/enableairesult", false))
		{
			AiDataReceiver.AIResultAdd(context.strSopInstUid, context.item.getSizeAreaOnImageScale(context.physician),
					context.item.getPositionAreaOnImageScale(context.physician), context.amRcSet,
					context.item.getSizeOCRStr(), context.item.getPositionOCRStr(), context.AIResultSet);
		}
	}

	/**
	 * 진단 후 화면 갱신
	 *
	 * @param diagIndex 진단한 아이템 인덱스
	 */
	private void updateUIAfterDiagnosis(int diagIndex)
	{
		Platform.runLater(() ->
		{
			// The image view's fit size stands in for the container size when relaying out.
			onContApnResized(iv.getFitWidth(), iv.getFitHeight(), diagIndex);
			busResEndProc(diagIndex, true);
		});
	}

	/**
	 * 진단 스레드 실행 (API 버전별 분기)
	 */
	private void runDiagThread(Function<Void, Void> runAfterThreadEnd)
	{
		// 1. 비AI 모드 확인
		if(Global.getInstance().isBusAiDisabled()) return;
		
		// 2. 로그인 상태 확인
		if(Global.getInstance().getLoginUsr() == null) 
		{
			Platform.runLater(() -> MyFxAlert.showWarningBox("No user is logged-in", MyFxAlert.NORMAL_WAIT));
			return;
		}
		
		// 3. OCR 영역 설정 확인
		if(!isOcrAreaConfigured)
		{
			showOCRAreaErrorAlert();
			// The callback still runs when the OCR area is missing, so callers' after-work (such
			// as normal()) happens. A failed AI server check below returns without calling it.
			if(runAfterThreadEnd != null) 
			{
				Function<Void, Void> cb = runAfterThreadEnd;
				Platform.runLater(() -> cb.apply(null));
			}
			return;
		}

        // 4. AI 서버 상태 확인
        Pair<Boolean, String> checkAlive = ServerChecker.checAIServerAlive();
        if(!checkAlive.getFirst()) 
        {
        	showAIServerErrorAlert(checkAlive.getSecond());
        	return;
        }
        
        // apiVersion 분기 - "0" 이면 레거시 경로, 그 외는 v1 경로
        String aiApiVer = Config.getInstance().getString("bus/ai/breast/apiversion", "");
        // Only the exact string "0" selects the legacy path. An empty or absent value goes to v1.
        if("0".equals(aiApiVer)) {
            runDiagThread_legacy(runAfterThreadEnd);
        } else {
            v1DiagHandler.runDiagThread_v1(runAfterThreadEnd);
        }
    }
	
	/**
	 * OCR 영역 미지정 알림 표시
	 * 사용자에게 OCR 설정 방법 안내
	 */
	private void showOCRAreaErrorAlert() 
	{
		Platform.runLater(() ->
		{
			// Controls are re-enabled because runDiagnosis disabled them. This also clears the
			// in-progress guard.
			controlControls(true);
			BusAlerts.information(getAlertOwnerStage(),
					I18nUtil.get("bus.error.ocrArea"),
					"OCR area is not set.",
					"Please press [" + "Set area length" + "] or [" + "Set area position" + "].");
		});
	}
	
	/**
	 * AI 서버 연결 실패 알림 표시
	 */
	void showAIServerErrorAlert(String errorRMsg) 
	{
		Platform.runLater(() ->
		{
			controlControls(true);
			BusAlerts.information(getAlertOwnerStage(),
					I18nUtil.get("bus.error.aiServer"),
					"Connect to AI Server failed.",
					errorRMsg);
		});
	}
	
	/**
	 * ListView 스크롤 영역 정보 조회
	 * 현재 보이는 첫 번째와 마지막 인덱스 반환
	 * 
	 * @param t ListView 컴포넌트
	 * @return 첫 번째, 마지막 가시 인덱스 페어
	 */
	private Pair<Integer, Integer> getFirstAndLast(ListView<?> t) 
	{
		try 
		{
			@SuppressWarnings("unchecked")
			ListViewSkin<?> ts = (ListViewSkin<?>) t.getSkin();
			// This relies on the ListView skin's first child being its VirtualFlow. A missing skin
			// or visible cell lands in the catch, and the caller falls back to plain scrollTo.
			VirtualFlow<?> vf = (VirtualFlow<?>) ts.getChildren().get(0);
			int first = vf.getFirstVisibleCell().getIndex();
			int last = vf.getLastVisibleCell().getIndex();
			log.debug("[BUS] ListView 스크롤 범위: first={}, last={}", first, last);
			return new Pair<>(first, last);
		} 
		catch (Exception ex) 
		{
			log.debug("[BUS] ListView 스크롤 범위 조회 실패: {}", ex.getMessage());
			return null;
		}	
	}
	
	/**
	 * 지정된 인덱스를 ListView 중앙에 스크롤
	 * 
	 * @param t ListView 컴포넌트
	 * @param index 중앙에 표시할 인덱스
	 */
	void scrollCenter(ListView<?> t, int index) 
	{
		if(t == null) return;
		
		int sz = t.getItems().size();
		if (index < 0) 
		{
			t.scrollTo(0);
			return;
		}
		
		if (index >= sz) 
		{
			t.scrollTo(sz - 1);
			return;
		}

		Pair<Integer, Integer> firstlast = getFirstAndLast(t);
		if (firstlast==null) 
		{
			t.scrollTo(index);
			return;
		}
		
		// 중앙 위치 계산
		int calcIdx = index - (firstlast.getSecond()-firstlast.getFirst())/2;
		// The result is clamped to 0..size-1 so short lists never scroll past either end.
		calcIdx = Math.min(sz-1, Math.max(0, calcIdx));
		t.scrollTo(calcIdx);
	}
	
	/**
	 * 레거시 진단 실행 (BusLegacyDiagHandler 위임)
	 *
	 * apiVersion 0 전용 경로. v1 경로는 runDiagThread_v1 사용.
	 */
	@Deprecated
	private void runDiagThread_legacy(Function<Void, Void> runAfterThreadEnd) {
		legacyDiagHandler.runDiagThread_legacy(runAfterThreadEnd);
	}
	

	
	/**
	 * 판독의 이름 조회
	 * 
	 * @param bd BUS 데이터 모델
	 * @return 판독의 이름 또는 빈 문자열
	 */
	@SuppressWarnings("unused")
	private String getPhysicianName(BUSData bd) 
	{
		String physician = "";
		try
		{
			physician = bd.getStudy().getRefPhysicianName();
		} 
		catch (Exception e)
		{
			log.trace("get physician : {}", e.getMessage(),e);
		}
		
		return physician;
	}
	
    /**
     * 특정 SOP ID에 해당하는 세그멘테이션 결과 획득
     *
     * @param sop_id 세그멘테이션 결과를 가져올 이미지의 SOP ID
     * @return 세그멘테이션 데이터를 담은 JsonObject
     */
	public JsonObject getSegmentWithSopId(String sop_id)
	{
		// customSegmentationService로 위임
		return customSegmentationService.getSegmentWithSopId(sop_id);
	}
	
	/**
	 * 디스패치 - 화면 요소들 정리
	 * 새로운 데이터 로드 전 기존 시각적 요소들 제거
	 */
	void dispatch()
	{
		BUSData bd = BUSData.getInstance();
		
		// 개별 ROI 이미지의 Grad-Cam, Segmentation 제거
		for(int n = 0; n < bd.size(); n++)
		{
			BUSDataItem itemone = bd.getBUSData(n);
			
			for(int roi=0; roi < itemone.getRoiCount(); roi++)
			{
				// Grad-CAM nodes are removed for every ROI of every item still in BUSData.
				fxContApn.getChildren().remove(itemone.getBiRadsImage(roi).getGradCam());
			}
			
			// 세그멘테이션 Drawing 제거
			for(Segmentation seg:itemone.getAllSegmentation(Enums.SegType._ALL_))
				if(seg!=null) seg.detach(fxContApn);
		}
		
		for(ImageView ivSeg : ivSegs) {fxContApn.getChildren().remove(ivSeg);}
		// The segmentation image views are cleared here. initializeBiRadsData only removes them
		// from the container.
		ivSegs.clear();
		
		// 관심 영역 제거
		for(AmRect amRcAll:annotationRectangleList){amRcAll.detach();}
		for(AmRect amRcDis:diseaseAreaRectangles){amRcDis.detach();}
		diseaseAreaRectangles.clear();
		
		// Polygon 노드 제거
		fxContApn.getChildren().removeIf((Node n)->(n instanceof Polygon));
	}
	
	/**
	 * BUS 결과 처리 종료 작업
	 * 진단 결과를 화면에 표시하고 관련 UI 요소 업데이트
	 * 
	 * @param iIndex 처리할 아이템 인덱스
	 * @param bFit 이미지를 화면에 맞출지 여부
	 */
	public void busResEndProc(int iIndex, boolean bFit)
	{
		// 1. 유효성 검사
		BUSDataItem item = renderingPipeline.validateAndGetItem(iIndex);
		// Rendering stops on an invalid index or an item with no viewport. Nothing is drawn then.
		if (item == null) return;

		// 2. ListView 업데이트
		renderingPipeline.updateListView(iIndex);

		// 3. Viewport 초기화
		Viewport vp = renderingPipeline.initializeViewport(item, bFit);
		if (vp == null) return;

		// 4. ROI 처리 및 세그멘테이션 렌더링
		int iRcShowCount = renderingPipeline.getROIShowCount(item);
		renderingPipeline.renderROIAndSegmentation(item, vp, iRcShowCount);

		// 5. 질병 영역 및 진단 결과 텍스트 렌더링
		String diagText = renderingPipeline.renderDiseaseAreasAndDiagnosisText(item, iRcShowCount);

		// 6. 결과 텍스트 표시
		amResTx1.setSourceData(diagText, 150, 55);
		amResTx1.reattach(fxContApn);
		// Coordinates are reset after reattaching, so the text is placed in the current viewport
		// mapping.
		amResTx1.resetDestCoordinates(vp);

		// 7. 화면 업데이트
		draw(true);
	}
	
	/**
	 * 뒤로 가기 처리 - 기존 리포트 유무에 따라 화면 복원
	 */
	public void backBtn() 
	{
		// The smart report put viewports sized to its own panes on the items it showed: every item
		// gets one fitted to this image area again.
		BUSData bd = BUSData.getInstance();
		for(int i = 0; i < bd.size(); i++)
		{
			Viewport oldVp = bd.getBUSData(i).getViewport();
			if(oldVp != null) oldVp.release();
			bd.getBUSData(i).setViewport(null);
		}
		loadViewportsForAllItems(bd);
		if(userReportsToShowList != null && !userReportsToShowList.isEmpty())
		{
			handleBackWithUserReports();
		}
		else 
		{
			handleBackWithoutUserReports();
		}
		updateShowAIResultControls();
	}

	private void handleBackWithUserReports()
	{
		BUSData bd = BUSData.getInstance();
		checkOcrAreaExist();
		// The list is rebuilt by setupRoiAndCheckboxesForAllItems in item order, one entry per
		// item.
		checkBoxSelectedList.clear();
		loadViewportsForAllItems(bd);
		setupRoiAndCheckboxesForAllItems(bd);
		updateImageListCheckboxState();
		listView.requestFocus();
	}

	private void loadViewportsForAllItems(BUSData bd)
	{
		for(int i = 0; i < bd.size(); i++)
		{
			BUSDataItem item = bd.getBUSData(i);
			if(item.getViewport() != null) continue;
			DicomImage dcmImg = item.getDcmImg();
			if(dcmImg != null && dcmImg.isValid())
			{
				Viewport vp = AiDataReceiver.loadAttach(bd.getStudy(), dcmImg, this.fxContApn);
				item.setViewport(vp);
			}
		}
	}

	private void setupRoiAndCheckboxesForAllItems(BUSData bd)
	{
		for(int n = 0; n < bd.size(); n++)
		{
			BUSDataItem item = bd.getBUSData(n);
			// Auto-crop replaces every item's crop and visible rectangles, so manual ROI edits are
			// reset on this path.
			List<Rectangle> listRc = CropTools.autoCrop(n);
			item.setRoiCount(listRc.size());

			int roi = 0;
			for(Rectangle rc : listRc)
			{
				if(roi >= item.getRoiCount()) break;
				item.getBiRadsImage(roi).setCropRect(new Rectangle(rc));
				item.getBiRadsImage(roi).setVisibleRect(new Rectangle(rc));
				roi++;
			}

			if(item.getViewport() == null)
			{
				Viewport vp = AiDataReceiver.loadAttach(bd.getStudy(), item.getDcmImg(), this.fxContApn);
				item.setViewport(vp);
			}

			this.busResEndProc(n, true);

			if(AiDataReceiver.doNotNeedAI(item))
				checkBoxSelectedList.add(false);
			else
				checkBoxSelectedList.add(true);
		}
	}

	private void handleBackWithoutUserReports()
	{
        // 데이터가 비어 있으면 MView 에서 다시 수신
        if(BUSData.getInstance().isEmpty()) receiveImagesFromMView();
		checkOcrAreaExist(); // OCR 영역 설정값 로드 및 검증
		if(BUSData.getInstance().isBufferedImage())
		{
			int idx = listView.getSelectionModel().getSelectedIndex();
			// With no selection, the first image is shown.
			if(idx<0)idx=0;
			busResEndProc(idx, true);
			listView.requestFocus();
		}
	}
	
	/**
	 * OCR 배치 처리 개수 반환
	 * @return OCR 배치 처리 개수
	 */
	int getOcrBatchedCount()
	{
		return ocrProcessingService.getOcrBatchedCount();
	}
	
	/**
	 * 커스텀 세그멘테이션 서버 POST 요청
	 * 
	 * @param input 요청 데이터
	 * @return 세그멘테이션 결과 데이터
	 */
	public JsonObject requestCustomSegResultPost(JsonObject input)
	{
		return customSegmentationService.requestCustomSegResultPost(input);
	}
	
	/**
	 * 서버에서 단일 세그멘테이션 결과 로드
	 * 
	 * @param sop_id 대상 이미지의 SOP ID
	 * @param readImageFlag 이미지 읽기 여부
	 * @return 응답 결과 JsonObject
	 */
	public JsonObject load_one_seg_server(String sop_id, boolean readImageFlag)
	{
		// customSegmentationService로 위임
		return customSegmentationService.load_one_seg_server(sop_id, readImageFlag);
	}
	
	/**
	 * Custom Segmentation 결과를 서버에서 로드
	 * 
	 * @param sop_id 로드할 세그멘테이션의 SOP_ID
	 * @param model 결과를 저장할 BI-RADS 이미지 모델
	 */
	public void loadCustomSegmentationFromServer(String sop_id, BiRadsImageModel model)
	{
		// customSegmentationService로 위임
		customSegmentationService.loadCustomSegmentationFromServer(sop_id, model);
	}

	/**
	 * OCR 영역 설정값을 로드하고 모든 이미지에 대해 유효한지 검증
	 */
	void checkOcrAreaExist()
	{
		BUSData bd = BUSData.getInstance();
		
		// 1. OCR 영역 설정 로드
		String physician = loadOcrAreaData(bd);
		
		// 2. 각 이미지 아이템에 대한 OCR 영역 검증
		boolean good_flag = validateOcrAreasForAllItems(bd, physician);
		
		// 3. 검증 실패 시 사용자 알림 (첫 회만)
		if(!good_flag) 
		{
			// The alert is shown once per run of failing checks. A later successful validation
			// clears the flag, so the next failure alerts again.
			if(!ocrAreaAlertShown) 
			{
				showOcrAreaErrorAlert();
				ocrAreaAlertShown = true;
			}
		} 
		else 
		{
			ocrAreaAlertShown = false;
		}
		
		// 상태 업데이트
		isOcrAreaConfigured = good_flag;
	}
	
	/**
	 * OCR 영역 설정 데이터 로드
	 * 
	 * @param bd BUS 데이터 모델
	 * @return 판독의 이름 또는 빈 문자열
	 */
	private String loadOcrAreaData(BUSData bd) 
	{
		// 판독의별 길이/위치 OCR 영역 설정값 로드
		String physician = "";
		try 
		{
			physician = bd.getStudy().getRefPhysicianName();
		} 
		catch (Exception e)
		{
			log.warn("[BUS] 판독의 이름 조회 실패: {}", e.getMessage(), e);
		}
		if(physician.isEmpty())
		{
			// 세션당 첫 1회만 WARN, 이후는 DEBUG
			if (emptyPhysicianWarned.compareAndSet(false, true))
			{
				log.warn("[BUS] 판독의(physician)가 비어 있어 OCR crop 영역 키가 '_WxH'(빈 판독의)로 조회됩니다. 판독의별 crop 영역을 사용하는 환경이라면 인식 영역이 어긋날 수 있습니다. (이 경고는 세션당 1회만 표시)");
			}
			else
			{
				log.debug("[BUS] 판독의(physician) 빈값 — OCR crop 키 '_WxH' 조회 (세션 내 반복, 최초 1회만 WARN)");
			}
		}
		
		// OCR areas are stored per physician. An empty name loads the entry keyed by the empty
		// physician.
		bd.getSizeArea().loadData(physician);
		bd.getPositionArea().loadData(physician);
		return physician;
	}
	
	/**
	 * 모든 이미지 아이템에 대한 OCR 영역 검증
	 * 
	 * @param bd BUS 데이터 모델
	 * @param physician 판독의 이름
	 * @return 모든 아이템이 유효하면 true
	 */
	private boolean validateOcrAreasForAllItems(BUSData bd, String physician)
	{
		for(int i = 0; i < bd.size(); i++)
		{
			BUSDataItem item = bd.getBUSData(i);
			DicomImage dcmImg = item.getDcmImg();

			// Items without a valid image are skipped. A set with no valid image therefore
			// validates as true.
			if(dcmImg != null && dcmImg.isValid()) 
			{
				// 좌표 변환을 위한 Viewport 준비
				if(item.getViewport() == null) 
				{
					Viewport vp = AiDataReceiver.loadAttach(bd.getStudy(), dcmImg, this.fxContApn);
					item.setViewport(vp);
				}
				
				Rectangle rcOcrLen = item.getSizeAreaOnImageScale(physician);
				Rectangle rcOcrPos = item.getPositionAreaOnImageScale(physician);
				
				// 길이 영역과 위치 영역 모두 유효해야 함
				if(!isOcrAreaValid(rcOcrLen) || !isOcrAreaValid(rcOcrPos)) 
				{
					// The first invalid item stops the scan, and the whole set counts as
					// unconfigured.
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 개별 OCR 영역이 유효한지 확인
	 * 
	 * @param ocrArea 확인할 OCR 영역
	 * @return 영역이 유효하면 true
	 */
	private boolean isOcrAreaValid(Rectangle ocrArea)
	{
		if(ocrArea == null) return false;
		if(ocrArea.x < 0 || ocrArea.y < 0) return false;
		// This uses the same 10 px minimum as the ROI crop check. A 9×40 area fails, and so does
		// any area with a negative origin.
		if(ocrArea.w < 10 || ocrArea.h < 10) return false;
		return true;
	}
	
	/**
	 * 알림 대화상자에 사용할 상위창 스테이지 반환
	 * @return 알림 대화상자 표시에 사용할 상위창 스테이지
	 */
	public Stage getAlertOwnerStage() { return BusStages.alertOwner(); }
	
	/**
	 * OCR 영역 미설정 에러 알림 표시
	 */
	private void showOcrAreaErrorAlert() 
	{
		Platform.runLater(() ->
		{
			BusAlerts.information(getAlertOwnerStage(),
					I18nUtil.get("bus.error.ocrArea"), // OCR 영역 미설정 오류
					"OCR area is not set.",
					"Please press [" + "Set area length" + "] or [" + "Set area position" + "]."); 
		});
	}
	
    /**
     * 진단 실행 액션 핸들러
     * 
     * <p>수행 작업:</p>
     * <ul>
     * <li>읽기 전용 모드 확인</li>
     * <li>중복 진단 실행 여부 확인</li>
     * <li>AI 서버 연결 확인</li>
     * <li>이전 진단 결과 처리</li>
     * <li>실제 진단 실행</li>
     * </ul>
     */
	@FXML 
	protected void runDiagnosisBtnAction() 
	{
		// 읽기 전용 모드면 진단 차단
		if(BusReadOnly.denyIfReadOnly()) return;
		if(diagnosisThreadRunning.get())
		{
			MyFxAlert.showWarningBox("Diagnosis is in progress. Hold on a second",MyFxAlert.NORMAL_WAIT);
			return;
		}
		
		// AI 서버 연결 확인
		HttpPostMessenger aiPostMessenger = new HttpPostMessenger
			(HttpPostMessenger.MethodType.POST, cfg.getString("common/server/AI/connect"), "");
		if(!aiPostMessenger.checkConnection())
		{
			MyFxAlert.showWarningBox("Unable to connect to the AI server : " + cfg.getString("common/server/AI/connect"),MyFxAlert.NORMAL_WAIT);
			return;
		}
	
		// 이전 진단 결과가 이미 존재한다면 다시 진단할 지 여부를 물어보고 진행
		BUSData bd = BUSData.getInstance();
		boolean bExistPrevDiagnosis = bd.isDiagDone();
		if(bExistPrevDiagnosis)
		{
			// The default buttons are replaced by YES and CANCEL. YES resets previous results
			// before re-running.
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Would you like to erase the results of the previous diagnosis and re-diagnose them all?", new ButtonType[0]);
			JavaFXUtil.setupAlertForCenteredDisplay(alert); // 화면 중앙에 alert 이 표시되도록 설정
			alert.setResizable(true);
			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.CANCEL);
	
			positionManager.centerOnOwnerScreen(alert);
	
			Optional<ButtonType> choose = alert.showAndWait();
		
			if (choose.get() == ButtonType.YES) {
				bd.resetDiagDone(false);
			}
		
			if (choose.get() == ButtonType.CANCEL) {
				return;
			}
		}
		Function<Void, Void> afterWork = (v)-> 
		{
			if(!bd.isEmpty())this.normal();
			updateShowAIResultControls();
			return v;
		};
		
		runDiagnosis(afterWork);
	}
    
    /**
     * 진단 실행 처리
     * 
     * @param runAfterThreadEnd 스레드 완료 콜백
     */
    protected void runDiagnosis(Function<Void, Void> runAfterThreadEnd)
	{
		// 읽기 전용 모드면 알림 없이 반환
    	if(BusReadOnly.denySilentIfReadOnly()) return;
        // 비AI 모드
        if(Global.getInstance().isBusAiDisabled()) return;
        
        // Controls are disabled before prepareDiag, which may receive and OCR a whole study.
        controlControls(false);
        BUSData bd = BUSData.getInstance();
        // 이미지가 아직 로드되지 않았으면 진단 전에 수신/적재
        if(bd.isEmpty()) this.prepareDiag(null);

        // 진단 소요시간 측정 시작
        diagnosisStartTime = System.currentTimeMillis();

        // 분석 시작 통계 기록
        try 
        {
            UserModel user = Global.getInstance().getLoginUsr();
        	if(user != null) 
            {
                Map<String, Object> metadata = new HashMap<>();
                metadata.put("plugin_name", "plugin_mvwbus");
                metadata.put("images_count", bd.size());
                metadata.put("ai_mode", Global.getInstance().isBusAiDisabled() ? "non-AI" : "AI");
                
                UsageStatistics.trackAIDiagnosis(
                    user, 
                    "plugin_mvwbus", 
                    "ai_diagnosis_start", 
                    metadata
                );
            }
        } catch (Exception e) {
            // 통계 수집 실패는 plugin 동작에 영향 없음
        }
        
        // Controls are re-enabled as soon as runDiagThread returns. That also clears
        // diagnosisThreadRunning through controlControls.
        runDiagThread(runAfterThreadEnd);
        controlControls(true);
	}

	/**
	 * 진단 완료 통계 기록 (소요시간 포함)
	 * 실패는 진단 동작에 영향 없음
	 */
	void recordDiagnosisComplete() {
		try {
			// Zero means no start was recorded or it was already reported. The finally block
			// resets it, so a second call records nothing.
			if(diagnosisStartTime == 0L) return;
			UserModel user = Global.getInstance().getLoginUsr();
			if(user != null) {
				long elapsed = System.currentTimeMillis() - diagnosisStartTime;
				BUSData bd = BUSData.getInstance();

				Map<String, Object> metadata = new HashMap<>();
				metadata.put("plugin_name", "plugin_mvwbus");
				metadata.put("images_count", bd.size());
				metadata.put("duration_ms", elapsed);
				metadata.put("diagnosis_done", bd.isDiagDone());

				UsageStatistics.trackAIDiagnosis(
					user,
					"plugin_mvwbus",
					"ai_diagnosis_complete",
					metadata
				);
			}
		} catch (Exception e) {
			// 통계 수집 실패는 plugin 동작에 영향 없음 (시작 추적과 대칭)
		} finally {
			diagnosisStartTime = 0L;
		}
	}
    
    /**
     * Segmentation 마스크 내보내기 실행 핸들러
     * 
     * <p>수행 작업:</p>
     * <ul>
     * <li>이전 진단 실행 여부 확인 (없으면 자동으로 진단 실행)</li>
     * <li>진단 완료 후 Segmentation 마스크 내보내기</li>
     * </ul>
     */
	@FXML protected void exportSegmentationMaskAction()
	{
		BUSData bd = BUSData.getInstance();
		boolean bExistPrevDiagnosis = bd.isDiagDone();
		
		// 진단 결과가 있으면 바로 내보내고, 없으면 진단 후 내보내기
		if(bExistPrevDiagnosis) 
		{
			exportSegmentationMask();
		}
		else
		{
			Function<Void, Void> afterWork = (v)->
			{
				// 진단 작업이 종료된 후 내보내기 시작
				exportSegmentationMask();
				return v;
			};
			
			// The export runs as the after-work callback, once the diagnosis thread ends.
			runDiagnosis(afterWork);	// 진단 실행
		}
	}
    
    /**
     * Segmentation 마스크 내보내기
     * 
     * <p>segmentation 마스크를 지정 폴더에 저장하고 폴더 열기 여부를 묻는다</p>
     */
	protected void exportSegmentationMask()
	{
		String exportPath = new File(cfg.getString("mView/file/cache/dir", "c:\\pacsdata"), "segmentation").getPath();
		File theDir = new File(exportPath);

		if (!theDir.exists())
		{
			theDir.mkdirs();
		}

		BUSData bd = BUSData.getInstance();
		if (bd.exportSegmentationMask(exportPath))
		{
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.initOwner(this.getAlertOwnerStage());
			alert.setResizable(true);
			alert.setTitle(I18nUtil.get("bus.export.done"));
			alert.setContentText("If you want to open the exported folder, please select 'YES'.");
			alert.setHeaderText("Export has been successful");

			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

			Button yesButton = (Button)alert.getDialogPane().lookupButton(ButtonType.YES);
			// NO is the default button, so Enter does not open a file manager window.
			yesButton.setDefaultButton(false);
			Button noButton = (Button)alert.getDialogPane().lookupButton(ButtonType.NO);
			noButton.setDefaultButton(true);
			
			positionManager.centerOnOwnerScreen(alert);
			
			Optional<ButtonType> result = alert.showAndWait();
			
			if (result.isPresent() && result.get() == ButtonType.YES) 
			{
				try 
				{
					// explorer.exe /select opens the parent folder with the export folder
					// highlighted.
					new ProcessBuilder("explorer.exe", "/select,"+exportPath).start();
				} 
				catch (IOException e) 
				{
					log.warn("[BUS] 내보내기 폴더 열기 실패: {}", e.getMessage(), e);
				}
			}
		}
		else
		{
			BusAlerts.error(getAlertOwnerStage(),I18nUtil.get("bus.export.error"),"Export Segmentation Error","Export Segmentation Operation Failed");
		}
	}
	
	/**
	 * GradCam 체크박스 표시/숨김 처리
	 * 설정에서 GradCam을 비활성화한 경우 UI에서 제거
	 */
	private void hideGradCamCheckBox()
	{
		// 액션 박스 내 그레드캠 숨기기
		boolean isGradCamVisible = Config.getInstance().getBoolean("bus/diagnosis/gradCamVisibility", true);
		if(!isGradCamVisible)
		{
			// 박스에서 gradCam 파트 없애고
			ObservableList<Node> vBoxChildrenList = fxVboxShowAIResult.getChildren();
			// This assumes the Grad-CAM control is the first child of the result VBox. Whatever is
			// first is removed.
			vBoxChildrenList.removeFirst();
			
			// 설정이 showBoth 면 showSegmentation 으로, showGradCam 이면 showNone 으로 변경
			String showAIResultTypeStr = Config.getInstance().getString("bus/diagnosis/showairesulttype", 
					Enums.ShowAIResultType.showBoth.name());
			
			Enums.ShowAIResultType showAIResultType;
			try {
				showAIResultType = Enums.ShowAIResultType.valueOf(showAIResultTypeStr);
			} catch (IllegalArgumentException e) {
				// 알 수 없는 값인 경우 기본값으로 설정
				log.warn("[BUS] 알 수 없는 showairesulttype 값: '{}', 기본값 showBoth 사용", showAIResultTypeStr);
				showAIResultType = Enums.ShowAIResultType.showBoth;
			}
			
			// The config value is rewritten, not saved here, so later reads of showairesulttype in
			// this run no longer include Grad-CAM.
			if(showAIResultType == Enums.ShowAIResultType.showBoth)
			{
				// 현재 옵션 세그멘테이션으로 바꾸기
				Config.getInstance().setString(
						"bus/diagnosis/showairesulttype",
						Enums.ShowAIResultType.showSegmentation.toString()
				);
			}
			else if(showAIResultType == Enums.ShowAIResultType.showGradCam)
			{
				// 현재 옵션 아무것도 안보이게 설정
				Config.getInstance().setString(
						"bus/diagnosis/showairesulttype",
						Enums.ShowAIResultType.showNone.toString()
				);
			}
		}
	}
	
	/**
	 * 비-AI 모드에서 UI 요소 제거
	 * AI 관련 컨트롤들을 숨김
	 */
	private void nonAIModeChangeUI() 
	{
		// toolbar에서 AI 관련 요소들 제거
		List<Node> nodeList = fxMainToolBar.getItems();
		
		// AI 관련 UI 요소들 제거
		nodeList.remove(fxSeparator1);
		nodeList.remove(fxShowDiseaseAreaCheckBoxPane);
		nodeList.remove(fxVboxShowAIResult);
		nodeList.remove(fxSeparator2);
		nodeList.remove(fxRoiCountComboBoxPane);
		
		// AI 전용 버튼들 제거
		fxRunToolBar.getItems().remove(autorunBtn);
		fxRunToolBar.getItems().remove(fxApplyAllBtn);
		
		// Submit 버튼 텍스트 변경
		fxSubmitBtn.setText("Make Report");
		fxSubmitBtn.setWrapText(true);
	}

	/**
	 * 이미지 목록 체크박스 상태 업데이트
	 * 현재 선택 상태에 따라 Select All 체크박스 상태 조정
	 */
	protected void updateImageListCheckboxState() 
	{
		int checked = 0;
        int unchecked = 0;
        for (Boolean aBoolean : checkBoxSelectedList) 
        {
                if (aBoolean) checked++;
                else unchecked++;
        }

        // A mix of checked and unchecked gives the indeterminate state, e.g. 3 checked and 1
        // unchecked. An empty list shows unselected "Select All".
        if (checked > 0 && unchecked > 0) 
        {
            cbSelectAll.setIndeterminate(true);  // 부분 선택(하이픈 표시)
            cbSelectAll.setText("Select All");
        } 
        else 
        {
            cbSelectAll.setIndeterminate(false); // 부분 선택 해제
            cbSelectAll.setSelected(checked > 0);  // 모두 선택 시 체크, 모두 해제 시 해제
            cbSelectAll.setText(cbSelectAll.isSelected() ? "Deselect All" : "Select All");
        }
	}
	
	/**
	 * "Select All" 체크박스 선택 이벤트 처리
	 * 모든 이미지 항목을 선택 또는 해제
	 */
	@FXML void onImageListSelectAll() 
	{
		// 부분 선택 상태에서 이 체크 박스 선택 했을때 전체선택으로 바로 가도록
		// (a click has already cleared the box's indeterminate flag, so the list tells the partial state)
		if(checkBoxSelectedList.contains(true) && checkBoxSelectedList.contains(false))
		{
			cbSelectAll.setIndeterminate(false);
			Collections.fill(checkBoxSelectedList, true);
			listView.refresh();
			updateImageListCheckboxState();
			return;
		}
		// 다 끄거나, 켜는 경우
		cbSelectAll.setText(cbSelectAll.isSelected()?"Deselect All":"Select All");
		// replaceAll keeps the list size, so it stays aligned with the image list.
		checkBoxSelectedList.replaceAll(ignored -> cbSelectAll.isSelected());
        listView.refresh();
        updateImageListCheckboxState();
	}
	
	/**
	 * 단일 이미지 진단에 필요한 데이터 묶음
	 */
	private static class DiagnosisContext
	{
		BUSData bd;
		BUSDataItem item;
		BufferedImage bi;
		String strSopInstUid;
		String physician;
		int diagIndex;
		/**
		 * These two lists are parallel: rectangle i produced result i.
		 */
		List<Rectangle> amRcSet = new ArrayList<>();
		List<JsonObject> AIResultSet = new ArrayList<>();

		DiagnosisContext(BUSData bd, BUSDataItem item, BufferedImage bi, String sopId, String physician, int diagIndex)
		{
			this.bd = bd;
			this.item = item;
			this.bi = bi;
			strSopInstUid = sopId;
			this.physician = physician;
			this.diagIndex = diagIndex;
		}
	}
    
}
