/*
 * Builds a JSON snapshot of one image's BI-RADS findings and posts it to the AI server's
 * segmentAdd endpoint. For each finding, the snapshot holds its AI outline and its custom outline
 * as integer x/y arrays. The entry method calls the private builder first, then the synchronized
 * post method, and only logs whether the server accepted the request; nothing is returned to
 * callers. No request is sent when the image or its parent item is missing, or when its SOP
 * instance UID is blank. One HTTP client is created per handler instance, and posts through that
 * instance go out one at a time.
 */
package mview.plugin.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Smart Report 의 segmentation 서버 동기화.
 *
 * <ul>
 *   <li><b>{@link #addCustomSegmentationFromServer(BiRadsImageModel)}</b> —
 *       AI segmentation 과 custom segmentation 을 함께 AI 서버의 {@code segmentAdd} 로 POST.</li>
 *   <li><b>{@link #removeCustomSegmentationFromServer(BiRadsImageModel)}</b> —
 *       {@code addCustomSegmentationFromServer} 와 동일한 요청을 보낸다.</li>
 * </ul>
 * <p>HTTP post client ({@code _iPostCustomSegAdd}) 와 동시성 제어 ({@code
 * requestCustomSegAddPost} 의 synchronized) 는 본 클래스가 단독 소유.</p>
 */
class SmartReportSegSyncHandler {
	private static final Logger log = LoggerFactory.getLogger(SmartReportSegSyncHandler.class);

	// REST POST client (segmentAdd) — 인스턴스 생성 시 1회 생성하여 재사용.
	private final HttpPostMessenger _iPostCustomSegAdd = new HttpPostMessenger(
			HttpPostMessenger.MethodType.POST,
			Config.getInstance().getString("common/server/AI/connect", "http://192.168.10.227:3000"),
			"/segmentAdd");

	// AI segmentation + custom segmentation 을 서버에 등록.
	void addCustomSegmentationFromServer(BiRadsImageModel biRadsImageModel) {
		// A null request means the guard in the builder rejected the image, so nothing is posted
		// and nothing is logged.
		JsonObject jsoRequest = add_BiRadsImageModel_server(biRadsImageModel);
		if (jsoRequest == null) {
			return;
		}

		JsonObject jsoResult = requestCustomSegAddPost(jsoRequest);
		// A null reply means the post itself failed. A reply counts as rejected only when it has a
		// "result" field that is false, so a reply without "result" is logged as success.
		if (jsoResult == null || (jsoResult.has("result") && !jsoResult.get("result").getAsBoolean()))
			log.debug("[SEG] 커스텀 세그멘테이션 서버 전송 실패");
		else
			log.debug("[SEG] 커스텀 세그멘테이션 서버 전송 성공");
	}

	// add 와 동일한 endpoint 로 현재 상태를 전송.
	void removeCustomSegmentationFromServer(BiRadsImageModel biRadsImageModel) {
		addCustomSegmentationFromServer(biRadsImageModel);
	}

	/**
	 * Synchronizing on the handler means callers sharing this instance post through the shared
	 * client one after another. The method returns null on any unsuccessful API result and
	 * otherwise returns the parsed JSON body.
	 */
	private synchronized JsonObject requestCustomSegAddPost(JsonObject jsoObject) {
		APIResult apiResult = _iPostCustomSegAdd.requestPost(jsoObject);

		// 실패 시 로그만 남기고 null 리턴.
		if (!apiResult.isSuccess()) {
			log.error("[SEG] 커스텀 세그멘테이션 POST 실패: {} (ErrorType: {})",
					apiResult.getErrorAsString(), apiResult.getErrorType());
			return null;
		}

		return apiResult.getResultAsJsonObject();
	}

	private JsonObject add_BiRadsImageModel_server(BiRadsImageModel biradsimg) {
		if (biradsimg == null || biradsimg.getParentItem() == null || biradsimg.getParentItem().getDcmImg().getSopInstUid().isBlank()) {
			return null;
		}

		JsonObject json = new JsonObject();
		JsonArray jay1 = new JsonArray();
		JsonArray jay2 = new JsonArray();
		json.addProperty("SOPId", biradsimg.getParentItem().getDcmImg().getSopInstUid());
		json.addProperty("from", "BreastUS");
		// The loop index n is sent as birads_id in both lists, so the i-th auto entry and the i-th
		// custom entry describe the same finding, in getBiRadsData order.
		for (int n=0; n<biradsimg.getBiRadsData().size(); n++) {
			BiRadsDataModel biradsmodel = biradsimg.getBiRadsData().get(n);
			Segmentation segAI = biradsmodel.getSegmentation(Enums.SegType.AI);
			// A finding without an AI outline still gets an entry. The placeholder uses a single
			// (0,0) vertex, so the server receives x:[0], y:[0]. Building it draws a new id from
			// the shared ReportDataSet generator, even though only the vertices are serialized.
			if (segAI == null) {
				List<Point> list_pt = new ArrayList<Point>();
				list_pt.add(new Point(0.0, 0.0));
				segAI = new Segmentation();
				segAI.setId(ReportDataSet.getInstance().make_new_segment_id());
				segAI.setVertices(list_pt);
				segAI.setPt2(1.0, 1.0);
			}
			JsonObject vtx_list = new JsonObject();
			JsonArray vtx_x_list = new JsonArray();
			JsonArray vtx_y_list = new JsonArray();
			for (int l=0; l<segAI.getVertices().size(); l++) {
				// The cast truncates toward zero, so a vertex at (12.9, -0.5) is sent as (12, 0).
				vtx_x_list.add( (int)segAI.getVertices().get(l).x);
				vtx_y_list.add( (int)segAI.getVertices().get(l).y);
			}
			vtx_list.add("x", vtx_x_list);
			vtx_list.add("y", vtx_y_list);
			vtx_list.addProperty("birads_id", n);
			jay1.add(vtx_list);

			Segmentation segCustom = biradsmodel.getSegmentation(Enums.SegType.CUSTOM);
			// Same placeholder as for a missing AI outline, so both lists always have one entry
			// per finding.
			if (segCustom == null) {
				List<Point> list_pt = new ArrayList<Point>();
				list_pt.add(new Point(0.0, 0.0));
				segCustom = new Segmentation();
				segCustom.setId(ReportDataSet.getInstance().make_new_segment_id());
				segCustom.setVertices(list_pt);
				segCustom.setPt2(1.0, 1.0);
			}
			JsonObject vtx_list2 = new JsonObject();
			JsonArray vtx_x_list2 = new JsonArray();
			JsonArray vtx_y_list2 = new JsonArray();
			for (int l=0; l<segCustom.getVertices().size(); l++) {
				vtx_x_list2.add( (int)segCustom.getVertices().get(l).x);
				vtx_y_list2.add( (int)segCustom.getVertices().get(l).y);
			}
			vtx_list2.add("x", vtx_x_list2);
			vtx_list2.add("y", vtx_y_list2);
			vtx_list2.addProperty("birads_id", n);
			jay2.add(vtx_list2);
		}
		// Final shape is {SOPId, from, auto_seg_list, custom_seg_list}. Both arrays have equal
		// length, which is zero when the image has no findings.
		json.add("auto_seg_list", jay1);
		json.add("custom_seg_list", jay2);
		return json;
	}
}
