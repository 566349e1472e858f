// Replacement for the absent mdcpk library: usage events as one JSON line each on the "usage" logger.
package mdcpk.stat;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mdcpk.mod.UserModel;

public final class UsageStatistics
{
	private static final Logger usage = LoggerFactory.getLogger("usage");
	private static final Gson gson = new Gson();
	private static volatile long startMillis;

	private UsageStatistics()
	{
	}

	/** Starts the usage session; later events carry the seconds since this call. */
	public static void start()
	{
		startMillis = System.currentTimeMillis();
		usage.info("{\"event\":\"usage_session_start\",\"time\":\"{}\"}", now());
	}

	public static void trackPluginLifecycle(UserModel user, String plugin, String event, Map<String, Object> data)
	{
		emit(user, plugin, "lifecycle", event, toJson(data));
	}

	public static void trackUIInteraction(UserModel user, String plugin, String event, Map<String, Object> data)
	{
		emit(user, plugin, "ui", event, toJson(data));
	}

	public static void trackReportAction(UserModel user, String plugin, String action, String target)
	{
		JsonObject d = new JsonObject();
		d.addProperty("target", target);
		emit(user, plugin, "report", action, d);
	}

	public static void trackAIDiagnosis(UserModel user, String plugin, String event, Map<String, Object> data)
	{
		emit(user, plugin, "ai", event, toJson(data));
	}

	public static void trackOcrProcessing(UserModel user, String plugin, int totalImages, int detectedRegions,
			long durationMs, boolean success)
	{
		JsonObject d = new JsonObject();
		d.addProperty("total_images", totalImages);
		d.addProperty("detected_regions", detectedRegions);
		d.addProperty("duration_ms", durationMs);
		d.addProperty("success", success);
		emit(user, plugin, "ocr", "ocr_processing", d);
	}

	private static void emit(UserModel user, String plugin, String category, String event, JsonObject data)
	{
		JsonObject o = new JsonObject();
		o.addProperty("time", now());
		if (startMillis > 0)
			o.addProperty("session_s", (System.currentTimeMillis() - startMillis) / 1000);
		o.addProperty("plugin", plugin);
		o.addProperty("category", category);
		o.addProperty("event", event);
		o.addProperty("user", user != null ? user.getId() : null);
		o.add("data", data);
		usage.info(o.toString());
	}

	private static JsonObject toJson(Map<String, Object> data)
	{
		JsonObject o = new JsonObject();
		if (data != null)
			data.forEach((k, v) -> {
				try {
					o.add(k, gson.toJsonTree(v));
				} catch (RuntimeException ex) {
					o.addProperty(k, String.valueOf(v));
				}
			});
		return o;
	}

	private static String now()
	{
		return LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}
}
