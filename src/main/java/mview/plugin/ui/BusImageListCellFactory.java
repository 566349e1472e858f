package mview.plugin.ui;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import mdcpk.cmn.Global;
import mdcpk.rpt.ShapeCategory;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BUS 플러그인용 이미지 리스트 셀 렌더러 팩토리
 * 
 * ListView의 셀을 커스터마이징하여 다음을 표시:
 * - 썸네일 이미지 (70px 너비)
 * - 크기, 위치 정보 (OCR 결과)
 * - 악성도 점수 및 시각화 (ShapeCategory)
 * - 선택용 체크박스
 * 
 * 주요 기능:
 * - 성능 최적화: 이미지 캐시로 중복 로딩 방지
 * - 리소스 관리: 체크박스 선택 상태 동기화
 * - 시각화: ShapeCategory로 악성도 표시
 * - 메모리 안전: 이미지 캐시 클리어 메서드 제공
 */
public class BusImageListCellFactory {
	
	private static final Logger log = LoggerFactory.getLogger(BusImageListCellFactory.class);
	private static final int THUMBNAIL_WIDTH = 70;
	
	private final List<Boolean> checkBoxSelectedList;
	private final Consumer<Integer> onCheckBoxChanged;
	
	/**
	 * row 인덱스별 썸네일 이미지 캐시
	 * 
	 * ConcurrentHashMap.computeIfAbsent()로 원자적으로 생성
	 */
	private final Map<Integer, Image> imageCache = new ConcurrentHashMap<>();
	
	/**
	 * 팩토리 생성자
	 * 
	 * @param checkBoxSelectedList 각 row의 선택 상태 리스트 (외부에서 관리)
	 * @param onCheckBoxChanged 체크박스 상태 변경 시 호출될 콜백 (rowIndex 전달)
	 */
	public BusImageListCellFactory(List<Boolean> checkBoxSelectedList, Consumer<Integer> onCheckBoxChanged) {
		this.checkBoxSelectedList = checkBoxSelectedList;
		this.onCheckBoxChanged = onCheckBoxChanged;
	}
	
	/**
	 * ListView에 셀 팩토리 적용
	 * 
	 * @param listView 적용할 ListView (String 타입 = 인덱스 문자열)
	 */
	public void applyTo(ListView<String> listView) {
		BUSData bd = BUSData.getInstance();
		
		listView.setCellFactory(view -> new ListCell<String>() {
			// There is one Tooltip per cell instance, and it is reused each time ListView recycles
			// the cell for another row.
			final Tooltip tooltip = new Tooltip();
			
			@Override
			public void updateItem(String name, boolean empty) {
				// super.updateItem must run first so the cell's item and empty state are current
				// before it is rendered.
				super.updateItem(name, empty);
				
				// Recycled cells that become empty must drop their text, graphic and tooltip, or
				// they would show a previous row.
				if (empty) {
					setText(null);
					setGraphic(null);
					setTooltip(null);
					return;
				}
				
				// 셀 렌더링 로직을 별도 메서드로 분리
				renderCell(this, name, bd, tooltip);
			}
		});
	}
	
	/**
	 * 셀 렌더링 로직 (ListCell에서 분리)
	 * 
	 * @param cell 렌더링할 ListCell
	 * @param indexStr ListView의 셀 값 (인덱스 문자열)
	 * @param bd BUSData 싱글톤 인스턴스
	 * @param tooltip 셀에 적용할 Tooltip
	 */
	private void renderCell(ListCell<String> cell, String indexStr, BUSData bd, Tooltip tooltip) {
		// Validation 및 파싱
		int index;
		try {
			// The cell value is the row index as a string. A non-numeric value clears the cell
			// instead of throwing.
			index = Integer.parseInt(indexStr);
		} catch (NumberFormatException e) {
			log.warn("Invalid index string: {}", indexStr);
			clearCell(cell);
			return;
		}
		
		if (index < 0) {
			log.warn("Negative index: {}", index);
			clearCell(cell);
			return;
		}
		
		if (bd == null) {
			log.warn("BUSData is null");
			clearCell(cell);
			return;
		}
		
		BUSDataItem item = bd.getBUSData(index);
		if (item == null) {
			log.warn("BUSDataItem at index {} is null", index);
			clearCell(cell);
			return;
		}
		
		if (item.getDcmImg() == null || item.getDcmImg().getBufferedImage() == null) {
			log.warn("DICOM image at index {} is null", index);
			clearCell(cell);
			return;
		}
		
		// ImageView 생성
		ImageView imageView = createImageView(item, index);
		
		// 데이터 추출
		String strLength = item.getSizeStr();
		String strPosition = item.getPositionStr();
		
		// CheckBox 생성
		CheckBox check = createCheckBox(indexStr, index);
		
		// ShapeCategory 생성
		BiRadsImageModel imgModel = item.getBiRadsImage();
		double malignancy = 0.0;
		if (imgModel != null) {
			malignancy = calculateMaxMalignancy(imgModel);
		}
		
		String strMal = formatMalignancyString(malignancy);
		// The shape reflects whether the cell is selected at render time. A later selection change
		// shows only after the cell is updated again.
		ShapeCategory shape = createShapeCategory(malignancy, cell.isSelected());
		HBox hbox = createGraphic(check, imageView, shape);
		
		// 셀 구성
		cell.setText(strLength + "\n" + strPosition + "\n" + strMal);
		cell.setGraphic(hbox);
		hbox.setFocusTraversable(true);
		
		// Tooltip 구성
		String tooltipText = buildTooltip(index, item, strMal);
		tooltip.setText(tooltipText);
		cell.setTooltip(tooltip);
	}
	
	/**
	 * 셀 초기화 (에러 상태)
	 * 
	 * @param cell 초기화할 ListCell
	 */
	private void clearCell(ListCell<String> cell) {
		cell.setText(null);
		cell.setGraphic(null);
		cell.setTooltip(null);
	}
	
	/**
	 * ImageView 생성 및 이미지 캐싱
	 * 
	 * computeIfAbsent()로 인덱스별 이미지를 한 번만 생성
	 * 
	 * @param item BUSDataItem
	 * @param index 캐시 키로 사용될 인덱스
	 * @return 생성된 ImageView
	 */
	private ImageView createImageView(BUSDataItem item, int index) {
		// The cache key is the row index, not the item. If the data behind an index changes, the
		// old thumbnail is still shown until clearImageCache is called.
		Image imgDcm = imageCache.computeIfAbsent(index, key -> {
			log.trace("Creating new Image for index {}", key);
			return SwingFXUtils.toFXImage(item.getDcmImg().getBufferedImage(), null);
		});
		
		ImageView imageView = new ImageView();
		imageView.setImage(imgDcm);
		imageView.setPreserveRatio(true);
		imageView.setFitWidth(THUMBNAIL_WIDTH);
		
		return imageView;
	}
	
	/**
	 * 선택 체크박스 생성
	 * 
	 * @param name 체크박스 ID
	 * @param index 인덱스 위치
	 * @return 생성된 CheckBox (또는 null)
	 */
	private CheckBox createCheckBox(String name, int index) {
		CheckBox check = null;
		
		if (!isAIMode()) {
			return null; // AI 모드가 아니면 체크박스 미생성
		}
		
		// A checkbox is created only when the selection list covers this index. Otherwise null is
		// returned and createGraphic leaves the checkbox out.
		if (checkBoxSelectedList != null && checkBoxSelectedList.size() > index) {
			check = new CheckBox();
			check.setId(name);
			check.setSelected(checkBoxSelectedList.get(index));
			
			// 체크박스 상태 동기화
			check.setOnAction(actionEvent -> {
				CheckBox chBox = (CheckBox) actionEvent.getSource();
				// The row index is read back from the checkbox id, which is the cell's index
				// string. The shared selection list is updated at that position before the
				// callback runs.
				int id = Integer.parseInt(chBox.getId());
				
				if (chBox.isSelected()) {
					checkBoxSelectedList.set(id, true);
					log.trace("CheckBox {} Checked.", id);
				} else {
					checkBoxSelectedList.set(id, false);
					log.trace("CheckBox {} Unchecked", id);
				}
				
				// 외부 콜백 호출 (상태 변경 알림)
				if (onCheckBoxChanged != null) {
					onCheckBoxChanged.accept(id);
				}
			});
		}
		
		return check;
	}
	
	/**
	 * AI 모드 여부 확인
	 * 
	 * @return AI 모드이면 true
	 */
	private boolean isAIMode() {
		return !Global.getInstance().isBusAiDisabled();
	}
	
	/**
	 * 최대 악성도 계산
	 * 
	 * BiRadsImageModel의 모든 ROI에서 최대 악성도 값을 추출.
	 * 여러 ROI가 있을 경우 가장 악성도가 높은 ROI의 값을 반환.
	 * 
	 * @param imgModel BiRadsImageModel
	 * @return 최대 악성도
	 */
	public static double calculateMaxMalignancy(BiRadsImageModel imgModel) {
		if (imgModel == null || imgModel.getParentItem() == null) {
			return 0.0;
		}
		
		double malignancy = 0.0;
		// This scans every ROI of the parent item, not only imgModel itself, so every image of the
		// same item shows the same maximum.
		int roiCount = imgModel.getParentItem().getRoiCount();
		
		for (int roi = 0; roi < roiCount; roi++) {
			BiRadsImageModel roiModel = imgModel.getParentItem().getBiRadsImage(roi);
			if (roiModel == null) continue;
			
			double newMalignancy = roiModel.getMalignant();
			// The maximum starts at 0.0, so a value of 0 or below never lowers the result.
			if (malignancy < newMalignancy) {
				malignancy = newMalignancy;
			}
		}
		
		return malignancy;
	}
	
	/**
	 * 악성도 값을 문자열로 포맷
	 * 
	 * @param malignancy 악성도 값
	 * @return 포맷된 문자열 (예: "M:80.0%" 또는 "")
	 */
	public static String formatMalignancyString(double malignancy) {
		String strMal = "";
		// For example, 0.8 gives "M:80.0%" and 0.1234 gives "M:12.3%". A value of 0 or below gives
		// "", which also drops the score from the tooltip.
		if (malignancy > 0.0) {
			strMal = "M:" + String.format("%.1f%%", malignancy * 100);
		}
		return strMal;
	}
	
	/**
	 * ShapeCategory 생성 (악성도 시각화)
	 * 
	 * @param malignancy 악성도 값
	 * @param isSelected 선택 상태
	 * @return 생성된 ShapeCategory
	 */
	private ShapeCategory createShapeCategory(double malignancy, boolean isSelected) {
		ShapeCategory shape = new ShapeCategory(malignancy, false);
		shape.setIsSelected(isSelected);
		shape.textAlignment.set(Pos.CENTER);
		return shape;
	}
	
	/**
	 * HBox 컨테이너 생성 (체크박스 + 이미지 + 도형)
	 * 
	 * @param check CheckBox (AI 모드일 때만 표시)
	 * @param imageView 썸네일 ImageView
	 * @param shape ShapeCategory 도형
	 * @return 생성된 HBox
	 */
	private HBox createGraphic(CheckBox check, ImageView imageView, ShapeCategory shape) {
		HBox hbox;
		
		if (isAIMode() && check != null) {
			hbox = new HBox(check, imageView, shape);
		} else {
			hbox = new HBox(imageView, shape);
		}
		
		hbox.setSpacing(10);
		hbox.setPadding(new Insets(0, 10, 0, 0));
		hbox.setAlignment(Pos.CENTER_LEFT);
		
		return hbox;
	}
	
	/**
	 * Tooltip 텍스트 구성
	 * 
	 * @param index 선택된 인덱스
	 * @param item BUSDataItem
	 * @param strMal 악성도 문자열
	 * @return Tooltip에 표시될 텍스트
	 */
	public static String buildTooltip(int index, BUSDataItem item, String strMal) {
		// The display number is 1-based, so index 0 shows as "No 1".
		StringBuilder sb = new StringBuilder("No " + (index + 1));
		
		if (item == null) {
			return sb.toString();
		}
		
		String sizeOCR = item.getSizeOCRStr();
		String posOCR = item.getPositionOCRStr();
		
		if (sizeOCR != null && !sizeOCR.isBlank()) {
			sb.append(", Size : ").append(sizeOCR);
		}
		
		if (posOCR != null && !posOCR.isBlank()) {
			sb.append(", Position : ").append(posOCR);
		}
		
		if (strMal != null && !strMal.isBlank()) {
			sb.append(", Score : ").append(strMal);
		}
		
		return sb.toString();
	}
	
	/**
	 * 이미지 캐시 전체 클리어
	 * 
	 * 메모리 관리를 위해 필요할 때 외부에서 호출 가능
	 */
	public void clearImageCache() {
		// The size is read before clearing so the log line can report how many entries were
		// removed.
		int sizeBefore = imageCache.size();
		imageCache.clear();
		log.debug("Image cache cleared. {} entries removed.", sizeBefore);
	}
}
