// Replacement for the absent mdcpk library: institution report profiles, from the report server and from local files.
package mdcpk.rpt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import mdcpk.cmn.Config;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local profiles are the files {@code <home>/report_templates/<reportType>/*.json}. When that folder
 * does not exist yet it is created with the profile shipped as the resource
 * {@code /report_templates/<reportType>.json}. The first save of a file keeps its previous content
 * as {@code <file>.deployed}, which {@link #restoreDeployed(File)} puts back.
 */
public class ReportTemplateManager
{
	private static final Logger log = LoggerFactory.getLogger(ReportTemplateManager.class);
	private static final String FOLDER = "report_templates";
	private static final String SNAPSHOT = ".deployed";
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	/** A deployed profile together with the file it was read from. */
	public static class DeployedTemplate
	{
		public ReportTemplate template;
		public File file;

		DeployedTemplate(ReportTemplate template, File file)
		{
			this.template = template;
			this.file = file;
		}
	}

	private final String sessionId;

	public ReportTemplateManager(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * The institution's profile as the report server serves it: POST {@code /getReportTemplate}
	 * with {@code {sessionId, institutionName, reportType}}; the reply is the profile JSON, bare or
	 * under {@code "template"}.
	 */
	public ReportTemplate loadDefault(String institutionName, String reportType) throws Exception
	{
		HttpPostMessenger messenger = new HttpPostMessenger(HttpPostMessenger.MethodType.POST,
				Config.getInstance().server().getLoginReportUrl(), "/getReportTemplate");
		messenger.setTimeout(3000, 10000);
		JsonObject request = new JsonObject();
		request.addProperty("sessionId", sessionId);
		request.addProperty("institutionName", institutionName);
		request.addProperty("reportType", reportType);
		APIResult result = messenger.requestPost(request);
		if(!result.isSuccess())
		{
			throw new IOException(result.getErrorAsString());
		}
		JsonObject reply = result.getResultAsJsonObject();
		if(reply != null && reply.has("template") && reply.get("template").isJsonObject())
		{
			reply = reply.getAsJsonObject("template");
		}
		if(reply == null || !reply.has("layout"))
		{
			throw new IOException("No report template for '" + institutionName + "' (" + reportType + ")");
		}
		return gson.fromJson(reply, ReportTemplate.class);
	}

	/** Institution key (the profile's institutionName, else the file name) to display name, in file order. */
	public static LinkedHashMap<String, String> listLocalInstitutionProfiles(String reportType)
	{
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for(File f : profileFiles(reportType))
		{
			ReportTemplate t = read(f);
			if(t != null)
			{
				String key = keyOf(t, f);
				String display = t.getDisplayName();
				map.putIfAbsent(key, display == null || display.isBlank() ? key : display);
			}
		}
		return map;
	}

	/** The local profile of the institution, or null when there is none. */
	public static DeployedTemplate loadDeployedForEdit(String institution, String reportType)
	{
		if(institution == null)
		{
			return null;
		}
		for(File f : profileFiles(reportType))
		{
			ReportTemplate t = read(f);
			if(t != null && keyOf(t, f).equals(institution.trim()))
			{
				return new DeployedTemplate(t, f);
			}
		}
		return null;
	}

	public static boolean saveToDeployed(ReportTemplate template, File file)
	{
		if(template == null || file == null)
		{
			return false;
		}
		try
		{
			File snapshot = snapshotOf(file);
			if(file.isFile() && !snapshot.exists())
			{
				Files.copy(file.toPath(), snapshot.toPath());
			}
			File tmp = new File(file.getPath() + ".tmp");
			Files.writeString(tmp.toPath(), gson.toJson(template), StandardCharsets.UTF_8);
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch(IOException e)
		{
			log.error("Cannot save report profile {}", file, e);
			return false;
		}
	}

	/** Puts the pre-edit snapshot back; false when the file was never saved over. */
	public static boolean restoreDeployed(File file)
	{
		if(file == null || !snapshotOf(file).isFile())
		{
			return false;
		}
		try
		{
			Files.copy(snapshotOf(file).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch(IOException e)
		{
			log.error("Cannot restore report profile {}", file, e);
			return false;
		}
	}

	private static File snapshotOf(File file)
	{
		return new File(file.getPath() + SNAPSHOT);
	}

	private static String keyOf(ReportTemplate t, File f)
	{
		String name = t.getInstitutionName();
		return name == null || name.isBlank() ? f.getName().replaceFirst("\\.json$", "") : name.trim();
	}

	private static File[] profileFiles(String reportType)
	{
		File dir = new File(new File(Config.getHomeDir(), FOLDER), reportType);
		if(!dir.exists())
		{
			deployShipped(dir, reportType);
		}
		File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
		if(files == null)
		{
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static void deployShipped(File dir, String reportType)
	{
		try(InputStream in = ReportTemplateManager.class.getResourceAsStream("/" + FOLDER + "/" + reportType + ".json"))
		{
			Files.createDirectories(dir.toPath());
			if(in != null)
			{
				Files.copy(in, new File(dir, "default.json").toPath());
			}
		}
		catch(IOException e)
		{
			log.error("Cannot deploy the shipped {} profile to {}", reportType, dir, e);
		}
	}

	private static ReportTemplate read(File f)
	{
		try(Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8))
		{
			return gson.fromJson(r, ReportTemplate.class);
		}
		catch(Exception e)
		{
			log.warn("Unreadable report profile {}: {}", f, e.getMessage());
			return null;
		}
	}
}
