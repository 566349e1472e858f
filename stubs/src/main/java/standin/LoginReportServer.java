// Stand-in for the login/report server: users and sessions, the report archive, report profiles, OCR areas and stored AI results;
// also the web server of the surgical-consent form.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON POST endpoints on loopback. Data folder: users.json (id → name, role, group, dns, salt, hash,
 * pwChanged), reports/&lt;study uid&gt;.json (the study's records), templates/&lt;reportType&gt;/&lt;institution&gt;.json,
 * ocr-areas.json (type name → area uid → "(x1, y1, x2, y2)") and ai-results.json (SOP uid → stored result).
 * Sessions live in memory. Requests are handled one at a time. GET /report is the surgical-consent form's page.
 */
public final class LoginReportServer extends JsonHttp
{
	private static final Logger log = LoggerFactory.getLogger(LoginReportServer.class);
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final List<String> ROLES = List.of("admin", "user", "reader");
	/** Days a password stays valid after it was set. */
	private static final int PASSWORD_DAYS = 90;
	private static final String USERS = "users.json";
	private static final String OCR_AREAS = "ocr-areas.json";
	private static final String AI_RESULTS = "ai-results.json";

	private final File dataDir;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> sessions = new HashMap<>();
	private final JsonObject users;
	private final JsonObject ocrAreas;
	private final JsonObject aiResults;

	private LoginReportServer(int port, File dataDir)
	{
		super(port);
		this.dataDir = dataDir;
		users = load(USERS);
		if (!new File(dataDir, USERS).exists()) {
			users.add("admin", newUser("Administrator", "admin", System.getProperty("standin.admin.password", "admin")));
			users.add("doctor", newUser("Doctor", "user", System.getProperty("standin.doctor.password", "doctor")));
			write(new File(dataDir, USERS), users);
		}
		ocrAreas = load(OCR_AREAS);
		aiResults = load(AI_RESULTS);
		Map<String, Function<JsonObject, JsonObject>> routes = Map.ofEntries(
				Map.entry("/login", this::login), Map.entry("/checkSession", this::checkSession),
				Map.entry("/userList", guarded(this::userList, "admin")),
				Map.entry("/userAdd", guarded(this::userAdd, "admin")),
				Map.entry("/userUpdate", guarded(this::userUpdate, "admin")),
				Map.entry("/userDelete", guarded(this::userDelete, "admin")),
				Map.entry("/uploadReport", guarded(this::uploadReport, "admin", "user")),
				Map.entry("/downloadLastReport", guarded(this::downloadLastReport)),
				Map.entry("/deleteReports", guarded(this::deleteReports, "admin", "user")),
				Map.entry("/getReportTemplate", guarded(this::getReportTemplate)),
				Map.entry("/getOcrAreaList", this::getOcrAreaList), Map.entry("/setOcrAreaList", this::setOcrAreaList),
				Map.entry("/AIResultsFind2", this::aiResultsFind), Map.entry("/AIResultAdd", this::aiResultAdd),
				Map.entry("/info", this::info));
		routes.forEach(this::route);
		server.createContext("/report", this::consentForm);
		server.start();
		log.info("Login/report server on {} with data in {}", server.getAddress(), dataDir);
	}

	/** Serves on 127.0.0.1:port (0 picks a free port) with its data kept under dataDir. */
	public static LoginReportServer start(int port, File dataDir)
	{
		return new LoginReportServer(port, dataDir);
	}

	// --- users and sessions

	private JsonObject login(JsonObject req)
	{
		String id = str(req, "id");
		JsonObject u = users.has(id) ? users.getAsJsonObject(id) : null;
		if (u == null || !MessageDigest.isEqual(hash(str(u, "salt"), str(req, "pw")).getBytes(StandardCharsets.UTF_8),
				str(u, "hash").getBytes(StandardCharsets.UTF_8)))
			return refusal("Wrong ID or password.");
		byte[] b = new byte[16];
		random.nextBytes(b);
		String sessionId = HexFormat.of().formatHex(b);
		sessions.put(sessionId, id);
		JsonObject o = ok();
		o.addProperty("sessionId", sessionId);
		o.addProperty("id", id);
		for (String k : List.of("role", "name", "group", "dns"))
			o.addProperty(k, str(u, k));
		long age = ChronoUnit.DAYS.between(LocalDate.parse(str(u, "pwChanged")), LocalDate.now());
		o.addProperty("expiration", Math.max(0, PASSWORD_DAYS - age));
		return o;
	}

	private JsonObject checkSession(JsonObject req)
	{
		String id = userOf(req);
		String claimed = str(req, "userId");
		return id != null && (claimed.isEmpty() || claimed.equals(id)) ? ok() : refusal("The session has expired.");
	}

	private JsonObject userList(JsonObject req)
	{
		JsonArray list = new JsonArray();
		users.entrySet().forEach(e -> {
			JsonObject o = new JsonObject();
			o.addProperty("id", e.getKey());
			for (String k : List.of("name", "role", "group"))
				o.addProperty(k, str(e.getValue().getAsJsonObject(), k));
			list.add(o);
		});
		JsonObject o = ok();
		o.add("users", list);
		return o;
	}

	private JsonObject userAdd(JsonObject req)
	{
		String id = str(req, "id").trim();
		if (id.isEmpty() || str(req, "pw").isEmpty())
			return refusal("ID and password are required.");
		if (users.has(id))
			return refusal("User " + id + " exists.");
		if (!ROLES.contains(str(req, "role")))
			return refusal("Unknown role '" + str(req, "role") + "'.");
		JsonObject u = newUser(str(req, "name"), str(req, "role"), str(req, "pw"));
		u.addProperty("group", str(req, "group"));
		users.add(id, u);
		write(new File(dataDir, USERS), users);
		return ok();
	}

	private JsonObject userUpdate(JsonObject req)
	{
		String id = str(req, "id").trim();
		if (!users.has(id))
			return refusal("No user " + id + ".");
		if (!ROLES.contains(str(req, "role")))
			return refusal("Unknown role '" + str(req, "role") + "'.");
		JsonObject u = users.getAsJsonObject(id);
		for (String k : List.of("name", "role", "group"))
			u.addProperty(k, str(req, k));
		if (!str(req, "pw").isEmpty())
			setPassword(u, str(req, "pw"));
		write(new File(dataDir, USERS), users);
		return ok();
	}

	private JsonObject userDelete(JsonObject req)
	{
		String id = str(req, "id").trim();
		if (!users.has(id))
			return refusal("No user " + id + ".");
		if (id.equals(userOf(req)))
			return refusal("You cannot delete yourself.");
		users.remove(id);
		sessions.values().removeIf(id::equals);
		write(new File(dataDir, USERS), users);
		return ok();
	}

	private JsonObject newUser(String name, String role, String pw)
	{
		JsonObject u = new JsonObject();
		u.addProperty("name", name);
		u.addProperty("role", role);
		u.addProperty("group", "");
		u.addProperty("dns", "");
		setPassword(u, pw);
		return u;
	}

	private void setPassword(JsonObject u, String pw)
	{
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		u.addProperty("salt", HexFormat.of().formatHex(salt));
		u.addProperty("hash", hash(str(u, "salt"), pw));
		u.addProperty("pwChanged", LocalDate.now().toString());
	}

	private static String hash(String saltHex, String pw)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(HexFormat.of().parseHex(saltHex));
			return HexFormat.of().formatHex(md.digest(pw.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The id of the session's user, or null when the session is unknown. */
	private String userOf(JsonObject req)
	{
		String id = sessions.get(str(req, "sessionId"));
		return id != null && users.has(id) ? id : null;
	}

	/** The handler behind a refusal unless the session is valid and, when roles are given, its user has one of them. */
	private Function<JsonObject, JsonObject> guarded(Function<JsonObject, JsonObject> handler, String... roles)
	{
		return req -> {
			String id = userOf(req);
			if (id == null)
				return refusal("The session has expired. Please log in again.");
			if (roles.length > 0 && !Arrays.asList(roles).contains(str(users.getAsJsonObject(id), "role")))
				return refusal("User " + id + " may not do this.");
			return handler.apply(req);
		};
	}

	// --- report archive and profiles

	private JsonObject uploadReport(JsonObject req)
	{
		String uid = str(req, "studyInstanceUid");
		String version = str(req, "version");
		JsonElement report = req.get("report");
		if (uid.isBlank() || report == null)
			return refusal("studyInstanceUid and report are required.");
		if (version.equals("v1") ? !report.isJsonObject() : !(version.equals("legacy") && report.isJsonPrimitive()))
			return refusal("A v1 report is a JSON object, a legacy report a string.");
		JsonObject rec = new JsonObject();
		rec.addProperty("_id", UUID.randomUUID().toString());
		rec.addProperty("version", version);
		rec.addProperty("writer", userOf(req));
		rec.addProperty("created", LocalDateTime.now().format(MINUTE));
		rec.addProperty("status", str(req, "certSignature").isEmpty() ? "saved" : "signed");
		rec.addProperty("ReportData", report.isJsonObject() ? report.toString() : report.getAsString());
		for (String k : List.of("certSignature", "certPem", "signedData"))
			rec.addProperty(k, str(req, k));
		JsonArray list = reports(uid);
		list.add(rec);
		write(reportFile(uid), list);
		JsonObject o = ok();
		o.add("report", rec);
		return o;
	}

	/** The newest record of the version; on equal created, the one stored last. */
	private JsonObject downloadLastReport(JsonObject req)
	{
		String version = str(req, "version").isEmpty() ? "v1" : str(req, "version");
		JsonObject last = null;
		for (JsonElement e : reports(str(req, "studyInstanceUid"))) {
			JsonObject r = e.getAsJsonObject();
			if (version.equals(str(r, "version")) && (last == null || str(r, "created").compareTo(str(last, "created")) >= 0))
				last = r;
		}
		JsonObject o = ok();
		if (last != null)
			o.add("report", last);
		return o;
	}

	/** Deletes the study's records of the version created at that minute, or all of them without "created". */
	private JsonObject deleteReports(JsonObject req)
	{
		String uid = str(req, "studyInstanceUid");
		String version = str(req, "version");
		String created = str(req, "created");
		JsonArray kept = new JsonArray();
		JsonArray all = reports(uid);
		for (JsonElement e : all) {
			JsonObject r = e.getAsJsonObject();
			if (!(version.equals(str(r, "version")) && (created.isEmpty() || created.equals(str(r, "created")))))
				kept.add(r);
		}
		int deleted = all.size() - kept.size();
		if (deleted > 0)
			write(reportFile(uid), kept);
		JsonObject o = ok();
		o.addProperty("deleted", deleted);
		return o;
	}

	private File reportFile(String uid)
	{
		return new File(new File(dataDir, "reports"), safe(uid) + ".json");
	}

	private JsonArray reports(String uid)
	{
		JsonElement e = uid.isBlank() ? null : read(reportFile(uid));
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/** The named institution's saved profile (refused when there is none), the shipped one of the report type when none is named. */
	private JsonObject getReportTemplate(JsonObject req)
	{
		String type = str(req, "reportType").isBlank() ? "BUS" : safe(str(req, "reportType"));
		String institution = str(req, "institutionName").trim();
		JsonElement t = institution.isEmpty() ? null
				: read(new File(new File(new File(dataDir, "templates"), type), safe(institution) + ".json"));
		if (institution.isEmpty()) {
			try (InputStream in = LoginReportServer.class.getResourceAsStream("/report_templates/" + type + ".json")) {
				if (in != null)
					t = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if (t == null || !t.isJsonObject())
			return refusal("No report template for '" + institution + "' (" + type + ").");
		JsonObject o = ok();
		o.add("template", t);
		return o;
	}

	// --- OCR areas

	private static String areaListKey(String typeName)
	{
		return "LengthTextArea".equals(typeName) ? "OcrLenAreaList" : "OcrPosAreaList";
	}

	/** The areas of the type whose uid starts with "AreaUid", as parallel lists. */
	private JsonObject getOcrAreaList(JsonObject req)
	{
		String type = str(req, "StrTypeName");
		String prefix = str(req, "AreaUid");
		JsonArray uids = new JsonArray();
		JsonArray areas = new JsonArray();
		if (ocrAreas.has(type)) {
			ocrAreas.getAsJsonObject(type).entrySet().stream().filter(e -> e.getKey().startsWith(prefix)).forEach(e -> {
				uids.add(e.getKey());
				areas.add(e.getValue());
			});
		}
		JsonObject o = ok();
		o.add("AreaUidList", uids);
		o.add(areaListKey(type), areas);
		return o;
	}

	private JsonObject setOcrAreaList(JsonObject req)
	{
		String type = str(req, "StrTypeName");
		JsonArray uids = req.getAsJsonArray("AreaUidList");
		JsonArray areas = req.getAsJsonArray(areaListKey(type));
		if (type.isBlank() || uids == null || areas == null || uids.size() != areas.size())
			return refusal("StrTypeName, AreaUidList and " + areaListKey(type) + " of the same length are required.");
		if (!ocrAreas.has(type))
			ocrAreas.add(type, new JsonObject());
		JsonObject stored = ocrAreas.getAsJsonObject(type);
		for (int i = 0; i < uids.size(); i++)
			stored.addProperty(uids.get(i).getAsString(), areas.get(i).getAsString());
		write(new File(dataDir, OCR_AREAS), ocrAreas);
		return ok();
	}

	// --- stored AI results

	/** Stores the request under its SOPId; area strings "(a, b, c, d)" are kept as number arrays. */
	private JsonObject aiResultAdd(JsonObject req)
	{
		String sop = str(req, "SOPId");
		if (sop.isBlank())
			return refusal("SOPId is required.");
		JsonObject rec = new JsonObject();
		req.entrySet().forEach(e -> {
			String k = e.getKey();
			boolean area = k.startsWith("AiArea") || k.equals("OcrLenArea") || k.equals("OcrPosArea");
			if (!k.equals("SOPId"))
				rec.add(k, area && e.getValue().isJsonPrimitive() ? numbers(e.getValue().getAsString()) : e.getValue());
		});
		rec.addProperty("stored", LocalDateTime.now().format(SECOND));
		aiResults.add(sop, rec);
		write(new File(dataDir, AI_RESULTS), aiResults);
		return ok();
	}

	private static JsonArray numbers(String text)
	{
		JsonArray a = new JsonArray();
		for (String t : text.replaceAll("[()\\[\\]]", "").split(",")) {
			if (t.isBlank())
				continue;
			double d = Double.parseDouble(t.trim());
			if (d == Math.rint(d))
				a.add((long) d);
			else
				a.add(d);
		}
		return a;
	}

	/** SOP uid → stored result, or {"result":false} when none is stored. */
	private JsonObject aiResultsFind(JsonObject req)
	{
		JsonObject o = new JsonObject();
		JsonArray ids = req.has("SOPIds") ? req.getAsJsonArray("SOPIds") : new JsonArray();
		for (JsonElement e : ids) {
			String sop = e.isJsonObject() ? str(e.getAsJsonObject(), "SOPId") : e.getAsString();
			JsonObject none = new JsonObject();
			none.addProperty("result", false);
			o.add(sop, aiResults.has(sop) ? aiResults.get(sop).deepCopy() : none);
		}
		return o;
	}

	/** The server version and the time the last AI result was stored. */
	private JsonObject info(JsonObject req)
	{
		String last = "";
		for (Map.Entry<String, JsonElement> e : aiResults.entrySet()) {
			String stored = str(e.getValue().getAsJsonObject(), "stored");
			if (stored.compareTo(last) > 0)
				last = stored;
		}
		JsonObject o = ok();
		o.addProperty("version", "1.0");
		o.addProperty("last-date", last);
		return o;
	}

	// --- surgical-consent form

	/**
	 * GET /report?id=&lt;user&gt;&amp;reportId=&lt;report id&gt;&amp;massList=&lt;JSON list of {imageNumber, position, size,
	 * mergedCategory}&gt;: a plain HTML page with the user, the report id and one table row per mass.
	 */
	private void consentForm(HttpExchange ex) throws IOException
	{
		try (ex) {
			int status = 200;
			String body;
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			try {
				String user = q.getOrDefault("id", "");
				if (users.has(user))
					user += " (" + str(users.getAsJsonObject(user), "name") + ")";
				StringBuilder rows = new StringBuilder();
				for (JsonElement e : JsonParser.parseString(q.getOrDefault("massList", "[]")).getAsJsonArray()) {
					rows.append("<tr>");
					for (String k : List.of("imageNumber", "position", "size", "mergedCategory"))
						rows.append("<td>").append(html(str(e.getAsJsonObject(), k))).append("</td>");
					rows.append("</tr>\n");
				}
				body = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Surgical consent</title></head><body>\n"
						+ "<h1>Surgical consent</h1>\n<p>User: " + html(user) + "</p>\n<p>Report: " + html(q.getOrDefault("reportId", ""))
						+ "</p>\n<table border=\"1\">\n<tr><th>Image</th><th>Position</th><th>Size</th><th>Category</th></tr>\n"
						+ rows + "</table>\n</body></html>\n";
			} catch (RuntimeException e) {
				log.warn("/report bad request: {}", e.toString());
				status = 400;
				body = "Bad request: " + e.getMessage();
			}
			send(ex, status, status == 200 ? "text/html" : "text/plain", body);
		}
	}

	private static String html(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// --- JSON helpers

	private static JsonObject ok()
	{
		JsonObject o = new JsonObject();
		o.addProperty("result", true);
		return o;
	}

	/** The member as text: "" when absent or null, JSON text when not a primitive. */
	private static String str(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** A name usable as a file name: letters, digits, '.', '_', '-' and spaces, not starting with '.'. */
	private static String safe(String name)
	{
		return name.trim().replaceAll("[^\\p{L}\\p{N}._ -]", "_").replaceFirst("^\\.", "_");
	}

	private JsonObject load(String name)
	{
		JsonElement e = read(new File(dataDir, name));
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static JsonElement read(File f)
	{
		if (!f.isFile())
			return null;
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r);
		} catch (IOException | RuntimeException e) {
			log.warn("Unreadable {}: {}", f, e.toString());
			return null;
		}
	}

	private static void write(File f, JsonElement content)
	{
		try {
			Files.createDirectories(f.getParentFile().toPath());
			File tmp = new File(f.getPath() + ".tmp");
			Files.writeString(tmp.toPath(), gson.toJson(content), StandardCharsets.UTF_8);
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
