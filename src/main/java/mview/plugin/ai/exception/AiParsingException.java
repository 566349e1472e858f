package mview.plugin.ai.exception;

/**
 * AI 응답 파싱 실패 시 발생하는 예외
 * 
 * JSON 파싱 오류, 필드 누락, 데이터 형식 오류 발생 시 사용됩니다.
 * 
 */
public class AiParsingException extends AiException {
	private static final long serialVersionUID = 1L;

	/**
	 * Null whenever a constructor without a rawResponse argument was used. The text is kept as
	 * given, for debugging the failed parse.
	 */
	private final String rawResponse;

	public AiParsingException(String message) {
		super(message);
		this.rawResponse = null;
	}

	public AiParsingException(String message, String rawResponse) {
		super(message);
		this.rawResponse = rawResponse;
	}

	public AiParsingException(String message, Throwable cause) {
		super(message, cause);
		this.rawResponse = null;
	}

	public AiParsingException(String message, String rawResponse, Throwable cause) {
		super(message, cause);
		this.rawResponse = rawResponse;
	}

	/**
	 * 파싱 실패 원본 응답 반환 (디버깅용)
	 * 
	 * @return 원본 응답 (없으면 null)
	 */
	public String getRawResponse() {
		// May be null; see the constructors without a raw response.
		return rawResponse;
	}
}
