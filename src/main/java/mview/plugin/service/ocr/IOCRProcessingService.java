package mview.plugin.service.ocr;

import java.awt.image.BufferedImage;
import java.util.List;

import mdcpk.cmn.Viewport;
import mdcpk.geom.Rectangle;

/**
 * MVWBus OCR 처리 서비스 인터페이스
 * 
 * MVWBus 플러그인에서 OCR 처리 로직을 담당하는 서비스.
 */
public interface IOCRProcessingService {
	
	/**
	 * 배치 처리용 OCR 수행
	 * 
	 * 로그인 확인, 배치 분할(getOcrBatchedCount), 누락 방지(set 패턴),
	 * UsageStatistics 메트릭 전송을 일괄 처리.
	 * 
	 * @param lenOCRImageList 길이 OCR 이미지 목록
	 * @param posOCRImageList 위치 OCR 이미지 목록 (lenOCRImageList와 동일 크기)
	 * @param retLen OCR 결과 길이 (출력, 인덱스 매칭 유지)
	 * @param retPos OCR 결과 위치 (출력, 인덱스 매칭 유지)
	 * @throws IllegalArgumentException 인자가 null이거나 크기가 다른 경우
	 */
	void processBatchedOCR(
		List<BufferedImage> lenOCRImageList,
		List<BufferedImage> posOCRImageList,
		List<String> retLen,
		List<String> retPos
	);
	
	/**
	 * OCR 영역 추출
	 * 
	 * Viewport에서 주어진 사각형 영역을 추출하여 BufferedImage로 반환.
	 * 좌표 기반 복사 로직을 캡슐화.
	 * 
	 * @param vp 원본 Viewport
	 * @param rcOcr OCR 영역 사각형 (추출 기준)
	 * @return 추출된 BufferedImage (최소 1x1 크기 보장)
	 */
	BufferedImage extractOCRSubImage(Viewport vp, Rectangle rcOcr);
	
	/**
	 * OCR 배치 카운트 조회
	 * 
	 * Config의 bus/ocr/batchedcount 설정값을 파싱.
	 * 기본값 1 제공, 파싱 예외 시 안전한 처리.
	 * 
	 * @return 배치 카운트 (기본값 1)
	 */
	int getOcrBatchedCount();
}
