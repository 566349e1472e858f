package mview.plugin.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;

import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.MassModel;
import mdcpk.cmn.Enums;
import mdcpk.etc.Pair;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.ocr.PositionParser;
import mdcpk.rpt.MassBaseModel;
import mdcpk.rpt.ReportStyle;

import mview.plugin.alg.SegmentationVolumeEstimator;
import mview.plugin.ui.TableMaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TableMaker 소견 행의 그룹화 조율.
 *
 * - autogroup: 같은 위치(정규화 키)의 행을 자동으로 그룹화
 * - group: 사용자가 체크한 행을 하나의 그룹으로 묶음
 * - group2: 주어진 모델 리스트를 하나의 그룹으로 병합
 * - ungroup: 선택된 그룹을 해제하고 체크 상태 복원
 */
public class MassGroupCoordinator {

	private static final Logger log = LoggerFactory.getLogger(MassGroupCoordinator.class);

	/** 다음에 부여할 그룹 번호 (기본값 1). */
	private int nextGroupNumber = 1;

	public int getNextGroupNumber() {
		return nextGroupNumber;
	}

	public void setNextGroupNumber(int nextGroupNumber) {
		this.nextGroupNumber = nextGroupNumber;
	}

	/**
	 * 자동 그룹화 — 같은 위치(정규화 키)를 가진 행들을 그룹으로 병합.
	 *
	 * 1. data(specialData)를 순회하며 고유한 위치 키를 순서대로 수집
	 * 2. 각 위치 키에 해당하는 모델들을 group2(checkedModel, tableMaker)로 병합
	 * 3. MassGroupingEngine.collapseGroups로 그룹 정리
	 * 4. tableMaker.updateChecked() 갱신
	 * 5. 위치 텍스트를 OCRParsingUtil.Position으로 다시 파싱해 위치·카테고리 갱신
	 *
	 * 부수효과: specialData 본문 변경 + updateChecked() 호출.
	 */
	public void autogroup(TableMaker tableMaker) {
		log.debug("자동 그룹핑 시작");
		List<MassModel> checkedModel = new ArrayList<MassModel>();		// 그룹핑할 행 특성 저장
		List<String> temp = new ArrayList<String>(); // 각각의 그룹명(위치 키)을 임시저장할 공간 - order-preserved

		// Every autogroup call rebuilds group elements from scratch. Elements from earlier groups
		// are dropped.
		ReportDataSet.getInstance().getGroupElements().clear();

		ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();

		// ReportStyle의 clockMinutePrecision 옵션을 위치 키 정규화에 사용
		ReportStyle groupStyle = ReportDataSet.getInstance().getReportStyle();
		// A null style falls back to non-minute precision.
		boolean clockMinutePrecision = (groupStyle != null && groupStyle.isClockMinutePrecision());

		// 1. 그룹화할 대상(고유한 위치 키)을 가져와서 배열에 저장.
		// 체크박스가 체크된 대상을 가져오는 것이 아니라 테이블의 모든 고유 위치 키를 가져옴
		for (MassModel tm : data) {
			// 그룹화할 수 없는 위치는 제외
			if (!MassGroupingEngine.isGroupablePosition((String) (tm.getPosition().get())))
				continue;

			// Keys are collected in first-seen table order, so earlier positions receive lower
			// group numbers.
			String tmKey = PositionParser.normalizePositionKey((String) (tm.getPosition().get()), clockMinutePrecision);

			boolean exist = false;
			for (String str : temp) {
				if (str.equals(tmKey)) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				temp.add(tmKey); // 일치하는 위치 키가 없으면 저장
			}
		}

		// 2. 그룹화할 대상별로 모델을 그룹화한다.
		for (String str : temp) {
			// The list is reused for each key; group2 reads it only during the call.
			checkedModel.clear(); // 임시로 그룹화할 대상을 저장할 공간
			// 해당 위치 키를 가진 모델을 전부 가져옴
			for (MassModel tm : data) {
				if (!MassGroupingEngine.isGroupablePosition((String) (tm.getPosition().get())))
					continue;

				String tmKey = PositionParser.normalizePositionKey((String) (tm.getPosition().get()), clockMinutePrecision);

				if (str.equals(tmKey)) {
					checkedModel.add(tm);
				}
			}
			// This is called even when only one row has the key, so such a row also gets a group
			// number and a group element.
			group2(checkedModel, tableMaker); // 같은 위치 키를 가진 행들을 그룹화
		}

		// 3. 같은 위치(정규화 키)의 그룹들을 MassGroupingEngine 헬퍼로 정리.
		MassGroupingEngine.collapseGroups(data,
				ReportDataSet.getInstance().getGroupElements(),
				clockMinutePrecision);

		// 4. TableMaker 행의 체크정보를 변경된 데이터 기준으로 갱신한다.
		tableMaker.updateChecked();

		// 5. 위치 텍스트를 OCRParsingUtil로 다시 파싱하여 위치와 카테고리를 갱신.
		for (int i = 0; i < data.size(); i++) {
			// 원본 OCR 인식 텍스트를 기준으로 파싱하고, 비어 있으면 테이블 표시값으로 fallback.
			String raw = (String) (data.get(i).getRawPosition().get());
			// Blank raw text falls back to the table value, e.g. a row whose OCR text is empty is
			// reparsed from its shown position.
			String strPosition = (raw == null || raw.isBlank())
					? (String) (data.get(i).getPosition().get())
					: raw;
			Pair<String, Enums.Category> result = OCRParsingUtil.Position(strPosition);
			// This replaces the property object instead of setting its value.
			data.get(i).setPosition(new SimpleStringProperty(result.getFirst()));

			// 파싱된 카테고리가 C0가 아니면 카테고리를 갱신
			if (result.getSecond() != Enums.Category.C0) {
				data.get(i).setModifiableCategory(result.getSecond());
			}
		}

		log.debug("자동 그룹핑 완료");
	}

	/**
	 * 사용자가 TableMaker에서 체크한 행을 1개의 그룹으로 묶음.
	 * checkedRows에서 true 행만 추출 → group2().
	 */
	public boolean group(TableMaker tableMaker) {
		log.trace("group start");
		List<MassModel> checkedModel = new ArrayList<MassModel>();// 그룹핑할 모델 저장

		// 선택된 행(모델) 정보 가져옴
		for (Map.Entry<MassModel, BooleanProperty> entry : tableMaker.getCheckedRows().entrySet()) {
			if (entry.getValue().get()) {
				checkedModel.add(entry.getKey());
			}
		}

		return group2(checkedModel, tableMaker);
	}

	/**
	 * 모델 리스트를 1개 그룹으로 병합.
	 *
	 * 1. 리스트를 순회하며 group_number 부여 + 복사본 MassModel tm을 그룹 요소로 저장
	 *    (CopySegmentations + 10개 체크 항목 + segmentComment + malignancy)
	 * 2. temp.findMax(model)로 그룹의 최대 카테고리 정보 산출
	 * 3. MassGroupingEngine.representativePriority로 각 영상의 대표 우선순위 산출
	 * 4. data에서 가장 앞에 있는 모델을 대표 행으로 두고 Segmentation 부피 추정
	 * 5. 체크 목록 중 대표 행이 아니면서 같은 group_number인 행을 specialData에서 제거
	 * 6. MassGroupingEngine.resolveGroupImageNumbers로 대표 영상 선택 → setImage_number + addImage_number_list
	 * 7. nextGroupNumber++ + tableMaker.updateChecked()
	 *
	 * @return 병합했으면 true, 리스트의 모델이 data에 하나도 없으면 false
	 */
	public boolean group2(List<MassModel> list, TableMaker tableMaker) {
		log.trace("group2 start");

		// 테이블에 있는 데이터
		ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();

		MassModel firstModel = null;// 그룹핑된 정보를 병합할 때 첫번째 행
		MassModel temp = new MassModel();// 새롭게 만들 MassModel

		int minNumber = Integer.MAX_VALUE;// 그룹핑된 행중에서 가장 앞 행 번호 찾기위한 변수
		List<Segmentation> temp3 = new ArrayList<>();// 그룹핑된 행들의 Segmentation 정보를 저장할 임시 공간

		// 대표 영상 선정용 우선순위 목록 (list와 인덱스 1:1 대응).
		// 카테고리 가중치·영상 번호·Segmentation 유무로 평가해 가장 적절한 한 장을 고른다.
		List<Integer> priorityList = new ArrayList<>();

		// 선택한 모델을 그룹화해서 그룹 요소에 추가.
		for (MassModel model : list) {
			// 그룹핑할 모델중에서 가장 빠른 행 찾기
			if (data.indexOf(model) < minNumber && data.contains(model)) {
				minNumber = data.indexOf(model);
			}

			// 그룹으로 할당
			MassModel tm = new MassModel(model);
			tm.setGroup_number(nextGroupNumber); // 그룹 번호 설정
			tm.CopySegmentations(model);
			tm.setEcho_pattern_B(model.getEcho_pattern_B());
			tm.setShape_B(model.getShape_B());
			tm.setOrientation_B(model.getOrientation_B());
			tm.setMargin_B(model.getMargin_B());
			tm.setLesion_boundary_B(model.getLesion_boundary_B());
			tm.setAcoustic_posterior_B(model.getAcoustic_posterior_B());
			tm.setSurrounding_tissue_B(model.getSurrounding_tissue_B());
			tm.setCalcifications_B(model.getCalcifications_B());
			tm.setLymph_nodes_B(model.getLymph_nodes_B());
			tm.setVascularity_B(model.getVascularity_B());
			tm.setSegmentComment(model.getSegmentComment());
			tm.setMalignancy(model.getMalignancy());
			ReportDataSet.getInstance().getGroupElements().add(tm);

			// The live row gets the group number so the removal loop below can find the
			// non-representative rows.
			model.setGroup_number(nextGroupNumber);

			// temp accumulates the maximum over all rows and overwrites the representative row
			// after the loop.
			temp.findMax(model);// 나중에 그룹으로 할당할 모델의 카테고리 정보를 구하기 위해 최대값을 갱신하면서 저장

			// 대표 영상 선정용 가중치 계산 (테이블 표시값 기준).
			int categoryWeight = MassGroupingEngine.categoryWeight(tm.getModifiableCategory().toString());
			boolean hasSegmentation = (model.getSegmentation() != null);

			// Segmentation 부피 계산에 사용할 Segmentation 객체를 리스트에 담기
			if (hasSegmentation) {
				temp3.add(model.getSegmentation());
			}

			// 가중치와 영상 번호·Segmentation 유무로 이 영상이 대표가 될 우선순위 산출
			priorityList.add(MassGroupingEngine.representativePriority(
					categoryWeight, model.getImage_number(), hasSegmentation));
		}

		// minNumber stays at Integer.MAX_VALUE for an empty list or when no model is in data. It
		// then returns false without calling updateChecked or advancing nextGroupNumber.
		if (minNumber > data.size() - 1) {
			// 병합 대상이 data 에 없으면 즉시 실패
			log.warn("group2: 병합 대상이 data 에 없어 그룹 실패 (minNumber={}, data.size={}, list.size={})",
					minNumber, data.size(), list.size());
			return false;
		} else {
			firstModel = data.get(minNumber);// 그룹핑할 모델 중에 가장 빠른 행 선택
			firstModel.set(temp);// 그룹 모델 할당

			// Segmentation의 깊이, 길이, 너비를 추정하여 부피 설정
			if (firstModel.getSegmentation() != null) {
				// The volume is estimated from the segmentations of all grouped rows, the
				// representative's included. This happens only if the representative row has a
				// segmentation after set(temp).
				firstModel.getSegmentation().setVolume(SegmentationVolumeEstimator.estimateDepthLengthWidth(temp3));
			}

			// 대표 행이 아닌 같은 그룹 번호의 행 제거
			for (Map.Entry<MassModel, BooleanProperty> Listentry : tableMaker.getCheckedRows().entrySet()) {
				if (firstModel != Listentry.getKey() // 병합 대상(대표 행)이 아닌 것
						&& Listentry.getKey().getGroup_number() == nextGroupNumber) {
					data.remove(Listentry.getKey());
				}
			}

			// 우선순위에 따라 대표 영상 번호를 선정.
			// 첫 번째(대표) 영상은 image_number에, 나머지 영상은 image_number_list에 보관한다.
			List<Integer> imageNumbers = MassGroupingEngine.resolveGroupImageNumbers(priorityList);
			// Index 0 becomes the representative image and the rest are appended, e.g. [5, 2, 9]
			// sets 5 and adds 2 and 9.
			if (!imageNumbers.isEmpty()) {
				firstModel.setImage_number(imageNumbers.get(0));
			}
			for (int n = 1; n < imageNumbers.size(); n++) {
				firstModel.addImage_number_list(imageNumbers.get(n));
			}

			nextGroupNumber++;
		}

		// 변경된 데이터를 기준으로 테이블 체크 정보 갱신
		tableMaker.updateChecked();

		log.trace("group2 end");

		return true;
	}

	/**
	 * 그룹 해체 — 선택된 그룹 행을 그룹 요소(원본 모델)로 복원. 10개 체크 항목 컬럼 복원 포함.
	 *
	 * 1. 체크된 행에서 해제 대상 그룹 번호 + segmentComment 수집 (ungroupNumList + ungroupCommentList)
	 *    그룹 번호가 0인 체크된 행은 체크 복원용으로 checkSource에 등록
	 * 2. 해제 대상 그룹의 행을 specialData에서 제거
	 * 3. 그룹의 모든 비고가 비어있는지 판단 (allSegmentCommentsBlank) → 비어 있으면 그룹 비고로 복구
	 * 4. 그룹 요소(groupElements)를 그룹번호 0의 MassModel(tm)로 복원하여 specialData에 재추가
	 * 5. specialData 재정렬 + updateChecked + checkSource 행 체크 복원
	 * 6. 체크 항목 컬럼 복원 (restoreCheckboxColumns)
	 *
	 * @return 해제할 그룹이 있었으면 true
	 */
	@SuppressWarnings("ForLoopReplaceableByForEach")
	public boolean ungroup(TableMaker tableMaker) {
		log.trace("ungroup start");
		// ungroupNumList and ungroupCommentList share indices. The comment is from the first
		// checked row found for that group.
		List<Integer> ungroupNumList = new ArrayList<Integer>();// 그룹 해제할 그룹 번호 모음
		List<String> ungroupCommentList = new ArrayList<String>();// 그룹 해제할 비고 정보 모음
		List<MassModel> temp = new ArrayList<MassModel>();// 그룹 해제할 때 groupElements 에서 삭제할 MassModel 리스트

		// 그룹 해체 후 체크 복원을 위해 (새 모델 → 원본 모델) 매핑을 임시 저장
		Map<MassModel, MassModel> checkSource = new HashMap<MassModel, MassModel>();// 체크된 항목

		// TableMaker 에 표시되는 MassModel 리스트
		ObservableList<MassModel> data = ReportDataSet.getInstance().getSpecialData();
		// 그룹 요소 MassModel 리스트
		List<MassModel> groupElements = ReportDataSet.getInstance().getGroupElements();

		// 1. 그룹 해제할 그룹 번호 가져오기
		for (Map.Entry<MassModel, BooleanProperty> entry : tableMaker.getCheckedRows().entrySet()) {
			if (entry.getValue().get()) { // 체크된 행만
				Boolean find = false;
				for (int i = 0; i < ungroupNumList.size(); i++) {
					if (ungroupNumList.get(i) == entry.getKey().getGroup_number()) {
						find = true;
						break;
					}
				}
				if (!find && entry.getKey().getGroup_number() != 0) { // 그룹 번호가 있는 행만 처리
					ungroupNumList.add(entry.getKey().getGroup_number());
					ungroupCommentList.add(entry.getKey().getSegmentComment());// 복구시키기위해 비고 정보 저장
				}

				// 그룹이 아닌 체크된 행은 체크 복원 대상으로 저장
				if (entry.getKey().getGroup_number() == 0)
					checkSource.put(entry.getKey(), entry.getKey());
			}
		}

		if (ungroupNumList.isEmpty()) { // 그룹해체할 대상이 없을때
			return false;
		}

		// 2. 해제할 그룹의 행을 data(TableMaker)에서 제거
		for (int i = 0; i < ungroupNumList.size(); i++) {
			// Every row of the group is removed, including rows of that group that were not
			// checked.
			for (Map.Entry<MassModel, BooleanProperty> entry : tableMaker.getCheckedRows().entrySet()) {
				if (entry.getKey().getGroup_number() == ungroupNumList.get(i)) {
					data.remove(entry.getKey());
				}
			}
		}

		for (int i = 0; i < ungroupNumList.size(); i++) {
			// This is evaluated before the loop resets group numbers to 0, after which the
			// elements would no longer match.
			boolean bAllCommentEmpty = MassGroupingEngine.allSegmentCommentsBlank(groupElements, ungroupNumList.get(i));
			for (int j = 0; j < groupElements.size(); j++) {
				// 해당하는 그룹 번호일때 그룹 번호를 0으로 설정하여 복원
				if (groupElements.get(j).getGroup_number() == ungroupNumList.get(i)) {
					// The element is reset to 0 before copying, so the restored row is ungrouped.
					groupElements.get(j).setGroup_number(0);
					MassModel tm = new MassModel(groupElements.get(j));

					// 그룹 요소에 비고정보가 모두 없는 경우 그룹의 비고정보를 설정
					if (bAllCommentEmpty)
						tm.setSegmentComment(ungroupCommentList.get(i));

					data.add(tm);
					// Maps the new row to its element, whose _B values drive
					// restoreCheckboxColumns.
					checkSource.put(tm, groupElements.get(j));
					temp.add(groupElements.get(j));// 그룹 요소 삭제용 temp 에 값을 넣어준다
				}
			}

			for (int k = 0; k < temp.size(); k++) { // 그룹 요소 삭제
				// Removal happens after the index loop, so groupElements does not shrink while it
				// is being indexed.
				groupElements.remove(temp.get(k));
			}

			temp.clear();
		}

		// 다시 테이블 정렬
		data.sort(Comparator.naturalOrder());

		// 3. 데이터 최신화
		tableMaker.updateChecked();

		// 4. 선택 목록 복원
		for (Map.Entry<MassModel, BooleanProperty> entry : tableMaker.getCheckedRows().entrySet()) {
			// Restored rows and rows that were checked and ungrouped become checked again.
			if (checkSource.containsKey(entry.getKey())) {
				entry.getValue().set(true);
			}
		}

		for (Map.Entry<MassModel, BooleanProperty> entry : tableMaker.getCheckedRows().entrySet()) {
			log.trace("[BUS] image_number={}, segID={}, checked={}",
					entry.getKey().getImage_number(), entry.getKey().getSegment_ID(), entry.getValue().get());
		}

		// 5. 항목별 체크 목록 복원
		restoreCheckboxColumns(tableMaker, checkSource);
		log.trace("ungroup end");

		return true;
	}

	/**
	 * 10개 체크 항목 컬럼 복원 헬퍼. checkSource(ungroup 시 저장된 원본 모델 매핑)를 통해 체크 상태 재기록.
	 */
	private void restoreCheckboxColumns(TableMaker tableMaker, Map<MassModel, MassModel> checkSource) {
		restoreOneColumn(tableMaker.getEchoPatternColumnsCheckedRows(),     checkSource, MassBaseModel::getEcho_pattern_B);
		restoreOneColumn(tableMaker.getShapeColumnCheckedRows(),            checkSource, MassBaseModel::getShape_B);
		restoreOneColumn(tableMaker.getOrientationColumnCheckedRows(),      checkSource, MassBaseModel::getOrientation_B);
		restoreOneColumn(tableMaker.getMarginColumnCheckedRows(),           checkSource, MassBaseModel::getMargin_B);
		restoreOneColumn(tableMaker.getLesionBoundaryColumnCheckedRows(),   checkSource, MassBaseModel::getLesion_boundary_B);
		restoreOneColumn(tableMaker.getAcousticPosteriorColumnCheckedRows(),checkSource, MassBaseModel::getAcoustic_posterior_B);
		restoreOneColumn(tableMaker.getSurroundingTissueColumnCheckedRows(),checkSource, MassBaseModel::getSurrounding_tissue_B);
		restoreOneColumn(tableMaker.getCalcificationsColumnCheckedRows(),   checkSource, MassBaseModel::getCalcifications_B);
		restoreOneColumn(tableMaker.getLymphNodesColumnCheckedRows(),       checkSource, MassBaseModel::getLymph_nodes_B);
		restoreOneColumn(tableMaker.getVascularityColumnCheckedRows(),      checkSource, MassBaseModel::getVascularity_B);
	}

	/**
	 * 단일 체크 항목 컬럼 복원 헬퍼.
	 *
	 * @param colMap 해당 항목 컬럼의 체크 행 Map (TableMaker 컬럼 getter 결과)
	 * @param checkSource ungroup 시 저장된 (현재 모델 → 원본 모델) 매핑
	 * @param bGetter 항목별 BooleanProperty getter (예: MassBaseModel::getShape_B)
	 */
	private void restoreOneColumn(Map<MassModel, BooleanProperty> colMap,
	                              Map<MassModel, MassModel> checkSource,
	                              Function<MassModel, BooleanProperty> bGetter) {
		for (Map.Entry<MassModel, BooleanProperty> entry : colMap.entrySet()) {
			MassModel src = checkSource.get(entry.getKey());
			// Rows with no mapping keep whatever state updateChecked left.
			if (src != null) entry.getValue().set(bGetter.apply(src).get());
		}
	}
}
