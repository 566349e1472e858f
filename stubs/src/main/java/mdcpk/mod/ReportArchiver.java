// Replacement for the absent mdcpk library: client of the report archive on the login/report server.
package mdcpk.mod;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mdcpk.cmn.Config;
import mdcpk.etc.Pair;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;
import mdcpk.rpt.LoadedReport;

/**
 * Every call is a JSON POST to the login/report server carrying "sessionId" and "studyInstanceUid";
 * the server answers {"result":true,...} or {"result":false,"message":...}. A null (or false) return
 * means failure, and {@link #getLastError()} tells why.
 */
public class ReportArchiver
{
	private static final Logger log = LoggerFactory.getLogger(ReportArchiver.class);

	private final String sessionId;
	private String lastError = "";

	public ReportArchiver(String sessionId)
	{
		this.sessionId = sessionId == null ? "" : sessionId;
	}

	public String getLastError()
	{
		return lastError;
	}

	/** The newest v1 report of the study, or null when there is none or the call failed. */
	public LoadedReport downloadLastReport_v1(String stdInstUid)
	{
		JsonObject req = request(stdInstUid, "v1");
		JsonObject reply = post("/downloadLastReport", req);
		if (reply == null)
			return null;
		if (!reply.has("report") || !reply.get("report").isJsonObject()) {
			lastError = "No report stored for this study.";
			return null;
		}
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, JsonElement> e : reply.getAsJsonObject("report").entrySet()) {
			JsonElement v = e.getValue();
			map.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
		}
		return new LoadedReport(map);
	}

	public JsonObject uploadReport(String stdInstUid, JsonObject report, String certSignature, String certPem)
	{
		return uploadReport(stdInstUid, report, certSignature, certPem, null);
	}

	/** Stores a v1 report; signedData is the exact text that was signed, if any. */
	public JsonObject uploadReport(String stdInstUid, JsonObject report, String certSignature, String certPem,
			String signedData)
	{
		if (report == null) {
			lastError = "No report to upload.";
			return null;
		}
		JsonObject req = request(stdInstUid, "v1");
		req.add("report", report);
		req.addProperty("certSignature", certSignature == null ? "" : certSignature);
		req.addProperty("certPem", certPem == null ? "" : certPem);
		if (signedData != null)
			req.addProperty("signedData", signedData);
		return post("/uploadReport", req);
	}

	/** Stores a report of the first format: the report JSON as one string. */
	public JsonObject uploadReport_legacy(String stdInstUid, String reportJson)
	{
		JsonObject req = request(stdInstUid, "legacy");
		req.addProperty("report", reportJson == null ? "" : reportJson);
		req.addProperty("certSignature", "");
		req.addProperty("certPem", "");
		return post("/uploadReport", req);
	}

	/** Deletes the v1 reports of the study created at that minute ("yyyy-MM-dd HH:mm"). */
	public Pair<Boolean, String> deleteReports_v1(String stdInstUid, String created)
	{
		return delete(stdInstUid, "v1", created);
	}

	/** Deletes the legacy reports of the study created at that minute, or all of them when created is null. */
	public Pair<Boolean, String> deleteLegacyReport(String stdInstUid, String created)
	{
		return delete(stdInstUid, "legacy", created);
	}

	private Pair<Boolean, String> delete(String stdInstUid, String version, String created)
	{
		JsonObject req = request(stdInstUid, version);
		if (created != null && !created.isBlank())
			req.addProperty("created", created.length() > 16 ? created.substring(0, 16) : created);
		JsonObject reply = post("/deleteReports", req);
		if (reply == null)
			return new Pair<>(false, lastError);
		int n = reply.has("deleted") ? reply.get("deleted").getAsInt() : 0;
		if (n <= 0) {
			lastError = "No report matched for deletion.";
			return new Pair<>(false, lastError);
		}
		return new Pair<>(true, "deleted " + n);
	}

	private JsonObject request(String stdInstUid, String version)
	{
		JsonObject req = new JsonObject();
		req.addProperty("sessionId", sessionId);
		req.addProperty("studyInstanceUid", stdInstUid == null ? "" : stdInstUid);
		req.addProperty("version", version);
		return req;
	}

	private JsonObject post(String path, JsonObject req)
	{
		lastError = "";
		HttpPostMessenger m = new HttpPostMessenger(HttpPostMessenger.MethodType.POST,
				Config.getInstance().server().getLoginReportUrl(), path);
		m.setTimeout(3000, 15000);
		APIResult res = m.requestPost(req);
		if (!res.isSuccess()) {
			lastError = res.getErrorAsString();
			log.warn("[Report] {} failed: {}", path, lastError);
			return null;
		}
		JsonObject reply = res.getResultAsJsonObject();
		if (reply == null) {
			lastError = "Invalid reply from the report server (" + path + ").";
			return null;
		}
		if (!reply.has("result") || !reply.get("result").getAsBoolean()) {
			lastError = reply.has("message") && !reply.get("message").isJsonNull()
					? reply.get("message").getAsString() : "The report server refused " + path + ".";
			log.warn("[Report] {} refused: {}", path, lastError);
			return null;
		}
		return reply;
	}
}
