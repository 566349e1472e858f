package mview.plugin.ai.exception;

/**
 * AI 분석 타임아웃 시 발생하는 예외
 * 
 * 지정된 시간 내에 AI 분석이 완료되지 않았을 때 사용됩니다.
 * 
 */
public class AiTimeoutException extends AiException {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero when built with the message-only constructor, so zero cannot be told apart from an
	 * explicit zero timeout.
	 */
	private final int timeoutMs;

	public AiTimeoutException(String message) {
		super(message);
		this.timeoutMs = 0;
	}

	public AiTimeoutException(String message, int timeoutMs) {
		super(message);
		this.timeoutMs = timeoutMs;
	}

	public AiTimeoutException(String message, int timeoutMs, Throwable cause) {
		super(message, cause);
		this.timeoutMs = timeoutMs;
	}

	/**
	 * 설정된 타임아웃 시간 반환
	 * 
	 * @return 타임아웃 시간 (밀리초)
	 */
	public int getTimeoutMs() {
		return timeoutMs;
	}
}
