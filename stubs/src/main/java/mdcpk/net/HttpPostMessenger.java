// Replacement for the absent mdcpk library: posts a JSON body to urlMain + urlSub and reads the JSON reply.
package mdcpk.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostMessenger
{
	public enum MethodType { POST }

	private static final Logger log = LoggerFactory.getLogger(HttpPostMessenger.class);
	private static final Map<Integer, HttpClient> clients = new ConcurrentHashMap<>();

	private final MethodType method;
	private final String urlMain;
	private final String urlSub;
	private volatile int connectMs = 5000;
	private volatile int readMs = 30000;

	public HttpPostMessenger(MethodType method, String urlMain, String urlSub)
	{
		this.method = method;
		this.urlMain = urlMain == null ? "" : urlMain.trim();
		this.urlSub = urlSub == null ? "" : urlSub.trim();
	}

	public String getUrlMain()
	{
		return urlMain;
	}

	public String getUrlSub()
	{
		return urlSub;
	}

	public void setTimeout(int connectMs, int readMs)
	{
		this.connectMs = Math.max(1, connectMs);
		this.readMs = Math.max(1, readMs);
	}

	/** Whether a TCP connection to the host and port of urlMain opens within the connect timeout. */
	public boolean checkConnection()
	{
		try {
			URI uri = baseUri();
			int port = uri.getPort() >= 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
			if (uri.getHost() == null)
				return false;
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(uri.getHost(), port), connectMs);
				return true;
			}
		} catch (IOException | IllegalArgumentException ex) {
			log.debug("checkConnection {} failed: {}", urlMain, ex.getMessage());
			return false;
		}
	}

	/** Posts the body as JSON; never returns null. */
	public APIResult requestPost(JsonObject body)
	{
		String url = withScheme(urlMain) + urlSub;
		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofMillis(readMs))
					.header("Content-Type", "application/json; charset=utf-8")
					.header("Accept", "application/json")
					.method(method.name(), HttpRequest.BodyPublishers.ofString(
							body == null ? "{}" : body.toString(), StandardCharsets.UTF_8))
					.build();
		} catch (IllegalArgumentException ex) {
			return APIResult.fail(APIResult.ErrorType.URL, "Invalid URL '" + url + "': " + ex.getMessage(), null);
		}
		try {
			HttpResponse<String> resp = client(connectMs).send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			int status = resp.statusCode();
			if (status / 100 == 2)
				return APIResult.ok(resp.body());
			String text = resp.body() == null ? "" : resp.body();
			if (text.length() > 300)
				text = text.substring(0, 300);
			return APIResult.fail(APIResult.ErrorType.HTTP, "HTTP " + status + " from " + url + ": " + text, resp.body());
		} catch (HttpConnectTimeoutException | ConnectException ex) {
			return APIResult.fail(APIResult.ErrorType.CONNECT, "Cannot connect to " + url + ": " + reason(ex), null);
		} catch (HttpTimeoutException ex) {
			return APIResult.fail(APIResult.ErrorType.TIMEOUT, "Timeout from " + url + ": " + reason(ex), null);
		} catch (IOException ex) {
			return APIResult.fail(APIResult.ErrorType.IO, "I/O error with " + url + ": " + ex, null);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return APIResult.fail(APIResult.ErrorType.INTERRUPTED, "Interrupted: " + url, null);
		}
	}

	private static String reason(Exception ex)
	{
		return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
	}

	private URI baseUri()
	{
		return URI.create(withScheme(urlMain));
	}

	private static String withScheme(String url)
	{
		return url.contains("://") ? url : "http://" + url;
	}

	private static HttpClient client(int connectMs)
	{
		return clients.computeIfAbsent(connectMs, ms -> HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(Duration.ofMillis(ms))
				.build());
	}
}
