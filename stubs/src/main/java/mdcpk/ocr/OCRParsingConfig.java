// Replacement for the absent mdcpk library: the OCR preset (layout.ocr.preset) of the current institution's profile.
package mdcpk.ocr;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mdcpk.cmn.Global;
import mdcpk.rpt.ReportTemplate;
import mdcpk.rpt.ReportTemplateManager;

public final class OCRParsingConfig
{
	private static final Logger log = LoggerFactory.getLogger(OCRParsingConfig.class);
	private static volatile String cached;

	private OCRParsingConfig()
	{
	}

	/** "" (unset), "medicalpark", "hour" or "minute"; read once until {@link #invalidateCache()}. */
	public static String getActivePreset()
	{
		String p = cached;
		if (p == null) {
			p = load();
			cached = p;
		}
		return p;
	}

	public static void invalidateCache()
	{
		cached = null;
	}

	private static String load()
	{
		try {
			String institution = Global.getInstance().getInstitutionName();
			if (institution == null || institution.isBlank())
				return "";
			ReportTemplateManager.DeployedTemplate d = ReportTemplateManager.loadDeployedForEdit(institution.trim(), "BUS");
			ReportTemplate.Layout layout = d != null && d.template != null ? d.template.getLayout() : null;
			String preset = layout != null && layout.getOcr() != null ? layout.getOcr().getPreset() : null;
			return preset == null ? "" : preset.trim().toLowerCase(Locale.ROOT);
		} catch (RuntimeException ex) {
			log.warn("OCR preset not readable: {}", ex.toString());
			return "";
		}
	}
}
