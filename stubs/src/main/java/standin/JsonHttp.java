// Stand-in support: a loopback HTTP server whose POST routes take and answer JSON objects.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class JsonHttp
{
	private static final Logger log = LoggerFactory.getLogger(JsonHttp.class);

	protected final HttpServer server;

	/** Binds the loopback address only (port 0 picks a free port); requests are handled one at a time. */
	JsonHttp(int port)
	{
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** {"result":false,"message":msg} */
	static JsonObject refusal(String msg)
	{
		JsonObject o = new JsonObject();
		o.addProperty("result", false);
		o.addProperty("message", msg);
		return o;
	}

	/** Serves POST on exactly this path; a body that is not a JSON object or a handler failure gives HTTP 400. */
	void route(String path, Function<JsonObject, JsonObject> handler)
	{
		server.createContext(path, ex -> {
			try (ex) {
				int status = 200;
				JsonObject reply;
				if (!path.equals(ex.getRequestURI().getPath())) {
					status = 404;
					reply = refusal("Unknown path " + ex.getRequestURI().getPath());
				} else if (!"POST".equals(ex.getRequestMethod())) {
					status = 405;
					reply = refusal("Only POST is served.");
				} else {
					try {
						JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
						if (!body.isJsonObject())
							throw new IllegalArgumentException("the body is not a JSON object");
						reply = handler.apply(body.getAsJsonObject());
					} catch (RuntimeException e) {
						log.warn("{} bad request: {}", path, e.toString());
						status = 400;
						reply = refusal("Bad request: " + e.getMessage());
					}
				}
				send(ex, status, "application/json", reply.toString());
			}
		});
	}

	/** Answers with the status and the body as UTF-8 text of the content type. */
	static void send(HttpExchange ex, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
