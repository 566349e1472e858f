/*
 * Keeps OCR rectangles in original-image coordinates, keyed by physician plus the rounded original
 * image size, for one named area type. A flag read in the constructor picks Config storage or two
 * server POST endpoints, and loadData and saveData dispatch on it. addOcrArea maps a screen
 * rectangle into image coordinates, clamps it to the image, stores it and then saves the whole
 * map. getOcrArea maps a stored rectangle back to the current view, and getOcrAreaOnImageScale
 * returns it unchanged.
 */
package mview.plugin.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import mdcpk.cmn.Config;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Rectangle;
import mdcpk.geom.Size;
import mdcpk.net.HttpPostMessenger;

import mview.plugin.alg.OcrAreaRectCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCRArea
{
	/**
	 * Config keys are built as ROOT + typeName + "/" + size key.
	 */
	private final String ROOT = "bus/ocr/area/";
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	protected type storeType = type.local;
	private Map<String, Rectangle> rectangleMap = new HashMap<>();
	private String typeName = "";
	private HttpPostMessenger httpGetArea = null;
	private HttpPostMessenger httpSetArea = null;

	public OCRArea(String strTypeName) 
	{
		// 초음파 AI기능에서 사용할 시 사용자의 의료원 정보 기준, OCR 영역을 위해 local이 아니라 server 저장이어야 함.
		boolean bLocalStore = !Config.getInstance().getBoolean("bus/ai/breast/enableairesult", false);
		String strUrlMain = Config.getInstance().server().getLoginReportUrl();
		storeType = (bLocalStore) ? type.local : type.server;
		typeName = strTypeName;
		httpGetArea = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrlMain, "/getOcrAreaList");
		httpSetArea = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrlMain , "/setOcrAreaList");
	}

	/**
	 * The copy holds the same Rectangle objects, since putAll copies references, but gets new
	 * messengers built from rhs's URLs.
	 */
	public OCRArea(OCRArea rhs){
		storeType = rhs.storeType;
		typeName = rhs.typeName;
		rectangleMap.clear();
		rectangleMap.putAll(rhs.rectangleMap);
		httpGetArea = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, rhs.httpGetArea.getUrlMain(), rhs.httpGetArea.getUrlSub());
		httpSetArea = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, rhs.httpSetArea.getUrlMain(), rhs.httpSetArea.getUrlSub());
	}

	/**
	 * Width and height are rounded, e.g. phy "A" with 800.4 x 600.6 gives "A_800_601".
	 */
	public static String getKeyFromSize(String phy, Size size)
	{
		int w = (int)Math.round(size.w);
		int h = (int)Math.round(size.h);
		String strKey = phy + "_" + w + "_" + h;
		return strKey;
	}

	/**
	 * A rectangle dragged right-to-left or bottom-to-top is normalized, e.g. x=100, w=-40 becomes
	 * x=60, w=40.
	 */
	private static Rectangle getRcCorrection(Rectangle rc)
	{
		double dX = rc.x, dY = rc.y, dW = rc.w, dH = rc.h;
		// w, h 음수값 검사 로직
		// left-top, right-left 또는 left-bottom, right-top 잡을시 w와 h가 음수 발생하여 원본 이미지와 비율 계산이 틀어짐.
		if(dW < 0.0)
		{
			dX += dW;
			dW *= -1.0;
		}
		if(dH < 0.0)
		{
			dY += dH;
			dH *= -1.0;
		}
		return new Rectangle(dX, dY, dW, dH);
	}

	/**
	 * OCR 영역 저장 처리
	 * @param phy 의사명
	 * @param vp viewport
	 * @param rcOcrArea OCR 영역 - 화면 상의 좌표
	 */
	public void addOcrArea(String phy, Viewport vp, Rectangle rcOcrArea)
	{
		rcOcrArea = getRcCorrection(rcOcrArea);

		Rectangle rcStore = new Rectangle(0.0, 0.0, 0.0, 0.0);
		// Screen to image: divide by zoom and add the viewport offset; e.g. zoom 2, viewportX 10,
		// screen x 100 gives 60.
		rcStore.x = rcOcrArea.x / vp.getZoomRate() + vp.getViewportX();
		rcStore.y = rcOcrArea.y / vp.getZoomRate() + vp.getViewportY();
		rcStore.w = rcOcrArea.w / vp.getZoomRate();
		rcStore.h = rcOcrArea.h / vp.getZoomRate();

		// x and y are clamped at 0 first, so the width and height trims use the clamped origin;
		// e.g. x 60, w 800 on a 640-wide image gives w 580.
		rcStore.x = (int)Math.round((rcStore.x < 0) ? 0 : rcStore.x);
		rcStore.y = (int)Math.round((rcStore.y < 0) ? 0 : rcStore.y);
        rcStore.w = (int)Math.round((rcStore.x + rcStore.w > vp.getOriginalWidth()) ? vp.getOriginalWidth() - rcStore.x : rcStore.w);
        rcStore.h = (int)Math.round((rcStore.y + rcStore.h > vp.getOriginalHeight()) ? vp.getOriginalHeight() - rcStore.y : rcStore.h);
		
		String strKey = getKeyFromSize(phy, vp.getOriginalSize());
		// One rectangle per key; a new one replaces the earlier one before the whole map is saved.
		rectangleMap.put(strKey, rcStore);
		saveData(phy);
	}

	/**
	 * viewport로 얻어온 OCR영역의 Rect를 원본 이미지 좌표계로 반환
	 * @param phy 의사명
	 * @param vp viewport
	 * @return 원본 이미지 좌표계의 저장된 Rect 좌표 반환
	 */
	public Rectangle getOcrAreaOnImageScale(String phy, Viewport vp)
	{
		Rectangle rcResult = null;

		// A null viewport is logged and gives null; a missing key also gives null.
		if(vp == null) {
			log.warn("getOcrAreaOnImageScale viewport is null");
			return null;
		}
		
		String strKey = getKeyFromSize(phy, vp.getOriginalSize());
		if(checkContainImgSize(strKey))
			rcResult = rectangleMap.get(strKey);
 		return rcResult;
	}


    /**
	 * viewport로 얻어온 OCR영역의 Rect 반환 (view좌표계)
     * @param phy 의사명
     * @param vp viewport
     * @return viewport 현재 scale에 맞춰 변환된 Rect 좌표 반환
     */
    public Rectangle getOcrArea(String phy, Viewport vp) 
    {
		Rectangle rcResult = null;
        String strKey = getKeyFromSize(phy, vp.getOriginalSize());
        if(checkContainImgSize(strKey))
        {
			rcResult = new Rectangle(0.0, 0.0, 0.0, 0.0);
            Rectangle rcStored = rectangleMap.get(strKey);
			// Inverse of the mapping in addOcrArea; e.g. stored x 60, viewportX 10, zoom 2 gives
			// 100.
			rcResult.x = (rcStored.x - vp.getViewportX()) * vp.getZoomRate();
            rcResult.y = (rcStored.y - vp.getViewportY()) * vp.getZoomRate();
            rcResult.w = rcStored.w * vp.getZoomRate();
            rcResult.h = rcStored.h * vp.getZoomRate();
        }
        return rcResult;
    }

	public boolean checkContainImgSize(String strImgSizeKey) 
	{
		return rectangleMap.containsKey(strImgSizeKey);
	}

	public void loadData(String physician)
	{
		switch (storeType)
		{
			case server:
				loadDataFromServer(physician);
				break;
				
			// Any value other than server falls through to local.
			default:
			case local:
				loadDataFromConfig();
				break;
		}
	}

	protected void saveData(String physician)
	{
		switch (storeType)
		{
			case server:
				saveDataToServer();
				break;
			
			default:
			case local:
				saveDataToConfig();
				break;
		}
	}

	private void loadDataFromServer(String physician)
	{
		// The map is replaced before the request, so a failed load leaves it empty.
		rectangleMap = new HashMap<>();
		JsonObject jsoRequest = new JsonObject();
		jsoRequest.addProperty("StrTypeName", this.typeName);
		jsoRequest.addProperty("AreaUid", physician + "_");
		JsonArray arr = null;
		JsonArray arr2 = null;
		
		httpGetArea.setTimeout(1000, 1000);
		JsonObject result = httpGetArea.requestPost(jsoRequest).getResultAsJsonObject();

		if(result == null){
			log.warn("[OCR] OCR 영역 서버 로드 실패: 응답 없음 (typeName={})", typeName);
			return;
		}

		// LengthTextArea reads OcrLenAreaList, every other type reads OcrPosAreaList; AreaUidList
		// is taken only when that list key is present.
		if(typeName.equals("LengthTextArea"))
		{
			if(result.has("OcrLenAreaList")){
				arr = result.getAsJsonArray("AreaUidList");
				arr2 = result.getAsJsonArray("OcrLenAreaList");
			}
		}
		else{
			if(result.has("OcrPosAreaList")){
				arr = result.getAsJsonArray("AreaUidList");
				arr2 = result.getAsJsonArray("OcrPosAreaList");
			}
		}
		if(arr == null || arr2 == null){
			log.warn("[OCR] OCR 영역 서버 로드 실패: 응답 키 없음 (typeName={})", typeName);
			return;
		}

		// The j-th AreaUidList key pairs with the j-th rectangle string.
		for(int j = 0; j < arr.size(); j++) {
			String key = arr.get(j).getAsString();
			Rectangle rc = OcrAreaRectCodec.parseServerCorners(arr2.get(j).getAsString());
			rectangleMap.put(key, rc);
		}
	}

	private void saveDataToServer()
	{
		JsonObject jsoRequest = new JsonObject();
		JsonArray arr = new JsonArray();
		JsonArray arr2 = new JsonArray();
		
		// The whole map, including entries for other physicians, is sent in one request.
		rectangleMap.forEach((key, value) -> {
			arr.add(key);
			arr2.add(OcrAreaRectCodec.formatServerCorners(value));
		});
		jsoRequest.addProperty("StrTypeName", this.typeName);
		jsoRequest.add("AreaUidList", arr);
		// LengthTextArea 인 경우 측정 OCR 영역, 이외는 측정값 OCR 영역 임.
		if(typeName.equals("LengthTextArea"))
			jsoRequest.add("OcrLenAreaList", arr2);
		else
			jsoRequest.add("OcrPosAreaList", arr2);
		
		httpSetArea.setTimeout(1000, 1000);
		JsonObject result = httpSetArea.requestPost(jsoRequest).getResultAsJsonObject();
		// A false result or no response is only logged; the map is not rolled back.
		if(result != null && result.has("result") && !result.get("result").getAsBoolean()){
			log.warn("[OCR] OCR 영역 서버 저장 실패: result=false (typeName={})", typeName);
		}
		if(result == null){
			log.warn("[OCR] OCR 영역 서버 저장 실패: 응답 없음 (typeName={})", typeName);
		}
	}

	private void loadDataFromConfig()
	{
		// The map is rebuilt from the Config sub-map of this typeName.
		rectangleMap = new HashMap<String, Rectangle>();
		Map<String, String> mapConfig = Config.getInstance().getStringMap( ROOT + this.typeName);
		mapConfig.forEach((key, value) -> {
			Rectangle rc = OcrAreaRectCodec.parseConfigExtent(value);
			rectangleMap.put(key, rc);
		});
	}

	private void saveDataToConfig()
	{
		// An empty map writes nothing and does not call Save.
		if(rectangleMap.isEmpty()) return;

		Config cfg = Config.getInstance();
		rectangleMap.forEach((key, value) -> cfg.setString(ROOT + this.typeName + "/" + key,
				OcrAreaRectCodec.formatConfigExtent(value)));
		cfg.Save(null);
	}

	protected enum type 
	{
		local, server
	}
}
