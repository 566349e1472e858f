package mview.plugin.ai.exception;

/**
 * AI 서버 연결 실패 시 발생하는 예외
 * 
 * 네트워크 연결 문제, DNS 해석 실패, 소켓 오류 등 발생 시 사용됩니다.
 * 
 */
public class AiConnectionException extends AiException {
	private static final long serialVersionUID = 1L;

	/**
	 * Null whenever a constructor without a serverUrl argument was used, so callers must handle a
	 * missing URL.
	 */
	private final String serverUrl;

	public AiConnectionException(String message) {
		super(message);
		this.serverUrl = null;
	}

	public AiConnectionException(String message, String serverUrl) {
		super(message);
		this.serverUrl = serverUrl;
	}

	public AiConnectionException(String message, Throwable cause) {
		super(message, cause);
		this.serverUrl = null;
	}

	public AiConnectionException(String message, String serverUrl, Throwable cause) {
		super(message, cause);
		this.serverUrl = serverUrl;
	}

	/**
	 * 연결 시도한 서버 URL 반환
	 * 
	 * @return 연결 시도한 서버 URL (없으면 null)
	 */
	public String getServerUrl() {
		// May be null; see the constructors without a URL.
		return serverUrl;
	}
}
