// Replacement for the absent mdcpk library: one saved report as handed over by the archive or the host.
package mdcpk.rpt;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonParser;

/**
 * Built from a string map with the keys {@code version}, {@code writer}, {@code ReportData} (report
 * JSON), {@code status}, {@code created}, {@code certSignature}, {@code certPem}, {@code _id},
 * {@code originalReportData} (the text that was signed, defaults to ReportData) and
 * {@code signedData}. Missing keys read as "".
 */
public class LoadedReport implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String version;
	private final String writer;
	private final String report;
	private final String created;
	private final String signature;
	private final String pem;
	private final String id;
	private final String originalReportData;
	private final String signedData;
	private String status;

	public LoadedReport(Map<String, String> map)
	{
		version = value(map, "version");
		writer = value(map, "writer");
		report = value(map, "ReportData");
		status = value(map, "status");
		created = value(map, "created");
		signature = value(map, "certSignature");
		pem = value(map, "certPem");
		id = value(map, "_id");
		String original = value(map, "originalReportData");
		originalReportData = original.isEmpty() ? report : original;
		signedData = value(map, "signedData");
	}

	private static String value(Map<String, String> map, String key)
	{
		String v = map == null ? null : map.get(key);
		return v == null ? "" : v;
	}

	public String getVersion()
	{
		return version;
	}

	public String getReportWriter()
	{
		return writer;
	}

	public String getReport()
	{
		return report;
	}

	public String getOriginalReportData()
	{
		return originalReportData;
	}

	public String getSignature()
	{
		return signature;
	}

	public String getPem()
	{
		return pem;
	}

	public String getSignedData()
	{
		return signedData;
	}

	public String getCreated()
	{
		return created;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status == null ? "" : status;
	}

	public String get_id()
	{
		return id;
	}

	/**
	 * Same writer, version and report content. The JSON is compared parsed, so formatting does not
	 * count; status and creation time are ignored.
	 */
	public boolean isSameReport(LoadedReport other)
	{
		if(other == null)
		{
			return false;
		}
		if(!writer.equals(other.writer) || !version.equalsIgnoreCase(other.version))
		{
			return false;
		}
		return Objects.equals(parse(report), parse(other.report));
	}

	private static Object parse(String json)
	{
		try
		{
			return JsonParser.parseString(json);
		}
		catch(Exception e)
		{
			return json;
		}
	}
}
