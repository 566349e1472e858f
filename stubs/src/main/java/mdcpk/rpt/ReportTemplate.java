// Replacement for the absent mdcpk library: an institution's report profile (JSON bean read with gson).
package mdcpk.rpt;

import java.util.List;

/**
 * JSON form: {@code {"institutionName", "displayName", "reportType", "layout": {"categoryMode",
 * "natureOptions", "defaultNature", "axillaDefaultNature", "shapeOptions", "defaultShape",
 * "recommendationOptions", "calcificationOptions", "summaryFindings", "clockMinutePrecision",
 * "patientNameKoreanOnly", "ocr": {"preset"}, "diagram": {"legend", "massScale"}}}}.
 */
public class ReportTemplate
{
	private String institutionName;
	private String displayName;
	private String reportType;
	private Layout layout = new Layout();

	public String getInstitutionName()
	{
		return institutionName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public Layout getLayout()
	{
		return layout;
	}

	/** The layout flattened into a style, missing values taking the style's defaults. */
	public ReportStyle toReportStyle()
	{
		return new ReportStyle(layout);
	}

	public static class Layout
	{
		private String categoryMode;
		private List<String> natureOptions;
		private String defaultNature;
		private String axillaDefaultNature;
		private List<String> shapeOptions;
		private String defaultShape;
		private List<String> recommendationOptions;
		private List<String> calcificationOptions;
		private Boolean summaryFindings;
		private Boolean clockMinutePrecision;
		private Boolean patientNameKoreanOnly;
		private Ocr ocr;
		private Diagram diagram;

		public String getCategoryMode()
		{
			return categoryMode;
		}

		public List<String> getNatureOptions()
		{
			return natureOptions;
		}

		public void setNatureOptions(List<String> v)
		{
			natureOptions = v;
		}

		public String getDefaultNature()
		{
			return defaultNature;
		}

		public void setDefaultNature(String v)
		{
			defaultNature = v;
		}

		public String getAxillaDefaultNature()
		{
			return axillaDefaultNature;
		}

		public void setAxillaDefaultNature(String v)
		{
			axillaDefaultNature = v;
		}

		public List<String> getShapeOptions()
		{
			return shapeOptions;
		}

		public void setShapeOptions(List<String> v)
		{
			shapeOptions = v;
		}

		public String getDefaultShape()
		{
			return defaultShape;
		}

		public void setDefaultShape(String v)
		{
			defaultShape = v;
		}

		public List<String> getRecommendationOptions()
		{
			return recommendationOptions;
		}

		public void setRecommendationOptions(List<String> v)
		{
			recommendationOptions = v;
		}

		public List<String> getCalcificationOptions()
		{
			return calcificationOptions;
		}

		public void setCalcificationOptions(List<String> v)
		{
			calcificationOptions = v;
		}

		public Boolean getSummaryFindings()
		{
			return summaryFindings;
		}

		public void setSummaryFindings(Boolean v)
		{
			summaryFindings = v;
		}

		public Boolean getClockMinutePrecision()
		{
			return clockMinutePrecision;
		}

		public void setClockMinutePrecision(Boolean v)
		{
			clockMinutePrecision = v;
		}

		public Boolean getPatientNameKoreanOnly()
		{
			return patientNameKoreanOnly;
		}

		public Ocr getOcr()
		{
			return ocr;
		}

		public void setOcr(Ocr v)
		{
			ocr = v;
		}

		public Diagram getDiagram()
		{
			return diagram;
		}

		public void setDiagram(Diagram v)
		{
			diagram = v;
		}
	}

	public static class Ocr
	{
		private String preset;

		/** "medicalpark", "hour", "minute" or null. */
		public String getPreset()
		{
			return preset;
		}

		public void setPreset(String v)
		{
			preset = v;
		}
	}

	public static class Diagram
	{
		private Boolean legend;
		private Float massScale;

		public Boolean getLegend()
		{
			return legend;
		}

		public void setLegend(Boolean v)
		{
			legend = v;
		}

		public Float getMassScale()
		{
			return massScale;
		}

		public void setMassScale(Float v)
		{
			massScale = v;
		}
	}
}
