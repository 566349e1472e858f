// Replacement for the absent mdcpk library: outcome of one HTTP JSON request (reply body or error).
package mdcpk.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class APIResult
{
	public enum ErrorType { NONE, URL, CONNECT, TIMEOUT, HTTP, IO, INTERRUPTED }

	private final boolean success;
	private final String body;
	private final ErrorType errorType;
	private final String error;
	private JsonObject json;
	private boolean parsed;

	private APIResult(boolean success, String body, ErrorType errorType, String error)
	{
		this.success = success;
		this.body = body;
		this.errorType = errorType;
		this.error = error;
	}

	static APIResult ok(String body)
	{
		return new APIResult(true, body, ErrorType.NONE, "");
	}

	static APIResult fail(ErrorType type, String error, String body)
	{
		return new APIResult(false, body, type, error == null ? type.name() : error);
	}

	/** True when the server answered with a 2xx status. */
	public boolean isSuccess()
	{
		return success;
	}

	/** The reply body as a JSON object, or null when it is empty or not a JSON object. */
	public synchronized JsonObject getResultAsJsonObject()
	{
		if (!parsed) {
			parsed = true;
			try {
				if (body != null && !body.isBlank()) {
					JsonElement e = JsonParser.parseString(body);
					if (e.isJsonObject())
						json = e.getAsJsonObject();
				}
			} catch (RuntimeException ex) {
				json = null;
			}
		}
		return json;
	}

	public String getErrorAsString()
	{
		return error;
	}

	public ErrorType getErrorType()
	{
		return errorType;
	}
}
