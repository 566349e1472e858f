package mview.plugin.service.ocr;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Rectangle;
import mdcpk.img.ImgProc;
import mdcpk.ocr.OCREngine;
import mdcpk.stat.UsageStatistics;
import mdcpk.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MVWBus OCR 처리 서비스 구현체
 * 
 * 책임:
 * - 배치 OCR 처리 조율 및 로깅
 * - 사용 통계 추적 (UsageStatistics 전송)
 * - OCR 영역 추출 (이미지 처리)
 * - Config 유연한 파싱
 */
public class OCRProcessingService implements IOCRProcessingService {
	
	private static final Logger log = LoggerFactory.getLogger(OCRProcessingService.class);
	private final Config cfg = Config.getInstance();
	
	@Override
	public void processBatchedOCR(
			List<BufferedImage> lenOCRImageList,
			List<BufferedImage> posOCRImageList,
			List<String> retLen,
			List<String> retPos) {
		
		// 0. 입력 검증
		if (lenOCRImageList == null) {
			throw new IllegalArgumentException("lenOCRImageList must not be null");
		}
		if (posOCRImageList == null) {
			throw new IllegalArgumentException("posOCRImageList must not be null");
		}
		if (retLen == null) {
			throw new IllegalArgumentException("retLen must not be null");
		}
		if (retPos == null) {
			throw new IllegalArgumentException("retPos must not be null");
		}
		if (lenOCRImageList.size() != posOCRImageList.size()) {
			throw new IllegalArgumentException("lenOCRImageList and posOCRImageList must have the same size");
		}
		
		// 1. 로깅 및 추적 전처리
		log.trace("[OCR] 배치 처리 시작");
		long startTime = System.currentTimeMillis();
		
		// 로그인 확인
		if (Global.getInstance().getLoginUsr() == null) {
			log.warn("No user is logged-in for OCR processing");
			// Without a logged-in user this returns before the output lists are cleared and before
			// metrics are sent, so retLen and retPos keep whatever they held before.
			return;
		}
		
		String userId = Global.getInstance().getLoginUsr().getId();
		
		// 2. 배치 처리 로직
		List<BufferedImage> lenBuf = new ArrayList<>();
		List<BufferedImage> posBuf = new ArrayList<>();
		
		// The output lists are emptied so the results replace earlier contents and line up index
		// for index with the input lists.
		retLen.clear();
		retPos.clear();
		
		final int batchSize = Math.max(1, getOcrBatchedCount());
		int cnt = 0;
		
		// set 패턴으로 누락 방지
		while (lenOCRImageList.size() > cnt) {
			lenBuf.clear();
			posBuf.clear();
			
			// This is the batch start index, captured before cnt advances. For example, with
			// batchSize 3 and 7 images, batches start at 0, 3 and 6, and the last batch holds one
			// image.
			int curidx = cnt;
			
			// 배치 크기만큼 이미지 채우기
			for (int i = 0; i < batchSize; i++) {
				if (lenOCRImageList.size() > cnt) {
					lenBuf.add(lenOCRImageList.get(cnt));
					posBuf.add(posOCRImageList.get(cnt));
					
					// 플레이스홀더 추가
					retLen.add("");
					retPos.add("");
				}
				// cnt moves forward on every pass of the inner loop, so a short final batch still
				// ends the outer loop.
				cnt++;
			}
			
			// OCR 수행
			List<String> retLenSub = OCREngine.doOCRBatched(userId, lenBuf);
			List<String> retPosSub = OCREngine.doOCRBatched(userId, posBuf);
			
			// 결과 매칭: 배치 시작 인덱스 기준으로 설정
			for (int n = 0; n < retLenSub.size(); n++) {
				retLen.set(curidx + n, retLenSub.get(n));
			}
			
			for (int n = 0; n < retPosSub.size(); n++) {
				retPos.set(curidx + n, retPosSub.get(n));
			}
		}
		
		assert lenOCRImageList.size() == retLen.size();
		assert posOCRImageList.size() == retPos.size();
		
		log.trace("[OCR] 배치 처리 완료");
		
		// 3. OCR 완료 후 메트릭 전송 (UsageStatistics)
		long duration = System.currentTimeMillis() - startTime;
		// This counts both lists, so 5 image pairs give 10.
		int totalImages = lenOCRImageList.size() + posOCRImageList.size();
		
		// detectedRegions = 성공적으로 OCR 처리된 영역 수 (비어있지 않은 결과)
		int detectedRegions = 0;
		for (String s : retLen) {
			if (s != null && !s.isEmpty()) {
				detectedRegions++;
			}
		}
		for (String s : retPos) {
			if (s != null && !s.isEmpty()) {
				detectedRegions++;
			}
		}
		
		// Global에서 로그인 사용자 정보 재조회
		UsageStatistics.trackOcrProcessing(
			Global.getInstance().getLoginUsr(),
			"plugin_mvwbus",
			totalImages,
			detectedRegions,
			duration,
			true
		);
	}
	
	@Override
	public BufferedImage extractOCRSubImage(Viewport vp, Rectangle rcOcr) {
		// Null 검증
		if (vp == null || vp.getFirstImage() == null) {
			log.warn("extractOCRSubImage: viewport 또는 이미지가 null");
			// 최소 크기 BufferedImage 반환
			return new BufferedImage(
				Math.max(1, (int)(rcOcr != null ? rcOcr.w : 1)),
				Math.max(1, (int)(rcOcr != null ? rcOcr.h : 1)),
				BufferedImage.TYPE_INT_RGB
			);
		}
		
		BufferedImage bi = vp.getFirstImage().getBufferedImage();
		BufferedImage biPos = null;
		
		// 서브 이미지 추출
		if (rcOcr != null) {
			// 크기가 0인 영역을 보정한 사각형
			Rectangle newRcOcr = new Rectangle(rcOcr.x, rcOcr.y, rcOcr.w, rcOcr.h);
			// A zero width or height is widened to 10 because getSubimage rejects sizes that are
			// not positive.
			if (newRcOcr.w == 0) newRcOcr.w = 10;
			if (newRcOcr.h == 0) newRcOcr.h = 10;
			try {
				biPos = ImgProc.copyImage(
					bi.getSubimage((int)newRcOcr.x, (int)newRcOcr.y, (int)newRcOcr.w, (int)newRcOcr.h)
				);
			} catch (Exception e) {
				// Any copy failure, such as a region outside the image, is logged at trace level
				// only and falls through to the blank fallback image.
				log.trace("OCRProcessingService.extractOCRSubImage() : {}", e.getMessage(), e);
			}
		}
		
		// 실패 시 fallback: 최소 크기 BufferedImage 생성
		if (biPos == null) {
			// The fallback is a blank RGB image of the requested size, never smaller than 1x1.
			biPos = new BufferedImage(Math.max(1, (int)(rcOcr != null ? rcOcr.w : 1)),
					Math.max(1, (int)(rcOcr != null ? rcOcr.h : 1)), BufferedImage.TYPE_INT_RGB);
		}
		
		return biPos;
	}
	
	@Override
	public int getOcrBatchedCount() {
		int cnt = 1; // 기본값
		
		try {
			// NumberUtil의 safeCastInt를 통한 파싱
			cnt = NumberUtil.safeCastInt(cfg.getString("bus/ocr/batchedcount", "1"));
		}
		catch (Exception e) {
			// 모든 예외 처리
			log.trace("[OCR] batchedcount 파싱 실패, 기본값 1 사용: {}", e.getMessage());
			cnt = 1;
		}
		
		return cnt;
	}
	
	public boolean checkOCRConnection() {
		return OCREngine.checkConnection4bus();
	}
	
	public String getOCRServerURL() {
		return OCREngine.getURL4bus();
	}
}
