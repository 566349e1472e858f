package mview.plugin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mview.plugin.alg.AITools;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.Segmentation;
import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.geom.Point;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;

import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSegmentationService {

	private static final Logger log = LoggerFactory.getLogger(CustomSegmentationService.class);
	private final Config cfg = Config.getInstance();

	// 설명: segmentation 결과 받아오는 api.
	public synchronized JsonObject requestCustomSegResultPost(JsonObject input) {
		
		// synchronized allows only one segment request per instance at a time. Returns null on
		// failure, so callers must check.
		HttpPostMessenger customSegmentationResultMessenger = new HttpPostMessenger(
				HttpPostMessenger.MethodType.POST, cfg.getString("common/server/AI/connect"), "/segmentResult");

		APIResult apiResult = customSegmentationResultMessenger.requestPost(input);
		if (!apiResult.isSuccess()) {
			log.error("requestCustomSegResultPost failed: {} (ErrorType: {})", apiResult.getErrorAsString(),
					apiResult.getErrorType());
			return null;
		}

		return apiResult.getResultAsJsonObject();
	}

	/**
	 * 지정된 SOPId에 대한 커스텀 세그먼테이션 정보를 서버에서 로딩합니다.
	 * 
	 * @param sop_id 대상 SOP Instance UID
	 * @param readImageFlag 이미지 반환 여부
	 * @return 커스텀 세그먼테이션 정보를 담은 JsonObject, 실패 시 null
	 */
	public JsonObject load_one_seg_server(String sop_id, boolean readImageFlag) {
		JsonObject jsoRequest = new JsonObject();
		jsoRequest.addProperty("SOPId", sop_id);
		jsoRequest.addProperty("readImageFlag", Boolean.valueOf(readImageFlag));

		return requestCustomSegResultPost(jsoRequest);
	}

	/**
	 * 서버에서 자동/커스텀 세그먼테이션을 읽어 모델에 적용합니다.
	 * 
	 * @param sop_id 대상 SOP Instance UID
	 * @param model  세그먼테이션을 적용할 대상 모델
	 */
	public void loadCustomSegmentationFromServer(String sop_id, BiRadsImageModel model) {
		if(model == null) {
			return;
		}
		JsonObject response = load_one_seg_server(sop_id, false);

		if (response == null) {
			return;
		}

		// The model is left untouched unless result is true and both lists are present. If one
		// list is missing, neither is applied.
		if (!response.has("result") || !response.get("result").getAsBoolean()) {
			return;
		}

		if (!response.has("auto_seg_list") || !response.has("custom_seg_list")) {
			return;
		}

		// AI segments are applied before custom ones. Each goes into its own slot by SegType.
		parseAndApplySegmentations(response.getAsJsonArray("auto_seg_list"), model, Enums.SegType.AI);
		parseAndApplySegmentations(response.getAsJsonArray("custom_seg_list"), model, Enums.SegType.CUSTOM);
		
	}

	/**
	 * 서버 응답의 세그먼테이션 배열을 파싱하여 BiRadsImageModel에 적용합니다.
	 * 
	 * @param segArray 파싱할 세그먼테이션 JsonArray (auto_seg_list 또는 custom_seg_list)
	 * @param model    세그먼테이션을 적용할 대상 모델
	 * @param segType  세그먼테이션 타입 (AI 자동 또는 CUSTOM 수동)
	 */
	private void parseAndApplySegmentations(JsonArray segArray, BiRadsImageModel model, Enums.SegType segType) {
		for (int i = 0; i < segArray.size(); i++) {
			JsonObject segObj = segArray.get(i).getAsJsonObject();
			JsonArray seg_x = segObj.getAsJsonArray("x");
			JsonArray seg_y = segObj.getAsJsonArray("y");

			// x, y 중 짧은 쪽 길이만큼 점을 모으고, 2개 이상일 때만 seg 생성
			int ptCount = Math.min(seg_x.size(), seg_y.size());
			List<Point> list_pt = new ArrayList<Point>();
			for(int j = 0; j < ptCount; j++) {
				list_pt.add(new Point(seg_x.get(j).getAsFloat(), seg_y.get(j).getAsFloat()));
			}

			if (list_pt.size() >= 2) {
				// seg 인스턴트 생성
				Segmentation seg = new Segmentation();
				seg.setId(ReportDataSet.getInstance().make_new_segment_id());
				seg.setVertices(list_pt); // 점들을 모아서 경계점 생성(소프트웨어에서 각 좌표를 이어서 경계면 생성)
				AITools.calcAreaAndAxis(seg);
				seg.setPixelSpacing(BUSData.getInstance().getPixelSpacingX(), BUSData.getInstance().getPixelSpacingY());

				int birads_id = i; // 경계면 리스트의 순서 기본 값을 i값으로 설정해놓고, 만약 서버로 부터 birads_id가 넘어왔다면 그 birads_id 값으로 변경
				if (segObj.has("birads_id")) {
					// The cap of 10 limits padding to 11 entries. A negative id fails the range
					// check below, and the segment is dropped.
					birads_id = Math.min(10, segObj.get("birads_id").getAsInt()); // 이상치 값 제거
				}

				// biRadsData 추가
				while (model.getBiRadsData().size() <= birads_id) {
					// 값 복사
					BiRadsDataModel dataModel = new BiRadsDataModel();
					if (model.getParentItem() != null) {
						dataModel.setSizeAsMm_UserDefined(model.getParentItem().getSizeStr());
					}

					model.getBiRadsData().add(dataModel);
				}

				// seg 적용(AI - 자동생성 / CUSTOM - 수동생성)
				if (birads_id >= 0 && birads_id < model.getBiRadsData().size()) {
					model.getBiRadsData().get(birads_id).setSegmentation(segType, seg);
				}
			}
		}
	}

	// SOP Id 기반 segment 데이터 load
	public JsonObject getSegmentWithSopId(final String sopId) {
		// Uses a fixed endpoint rather than the configured AI server.
		final String URL_PATH = "http://localhost:7393";
		final String APP_PATH = "/getSegment";

		HttpPostMessenger api_getSegment = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, URL_PATH, APP_PATH);
		JsonObject sopIdJsonObject = new JsonObject();
		sopIdJsonObject.addProperty("SOPId", sopId);
		APIResult apiResult = api_getSegment.requestPost(sopIdJsonObject);
		if (!apiResult.isSuccess()) {
			log.warn("getSegmentWithSopId failed for sopId={}: {}", sopId, apiResult.getErrorAsString());
			return null;
		}
		return apiResult.getResultAsJsonObject();
	}

}
