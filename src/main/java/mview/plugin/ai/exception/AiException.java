package mview.plugin.ai.exception;

/**
 * AI 서버 요청 실패 시 발생하는 예외의 공통 상위 클래스
 * 
 * 연결, 타임아웃, 파싱 오류는 하위 클래스로 구분됩니다.
 * 
 */
public class AiException extends Exception {
	private static final long serialVersionUID = 1L;

	public AiException(String message) {
		super(message);
	}

	public AiException(String message, Throwable cause) {
		super(message, cause);
	}
}
