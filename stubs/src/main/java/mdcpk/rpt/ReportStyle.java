// Replacement for the absent mdcpk library: the report style flattened from a profile's layout.
package mdcpk.rpt;

import java.util.List;

public class ReportStyle
{
	public static final String CATEGORY_PER_MASS = "per_mass";
	public static final double DEFAULT_MASS_SCALE = 24;

	private final String categoryMode;
	private final List<String> natureOptions;
	private final String defaultNature;
	private final String axillaDefaultNature;
	private final List<String> shapeOptions;
	private final String defaultShape;
	private final List<String> recommendationOptions;
	private final List<String> calcificationOptions;
	private final boolean summaryFindings;
	private final boolean clockMinutePrecision;
	private final boolean patientNameKoreanOnly;
	private final boolean diagramLegend;
	private final double diagramMassScale;

	/** The plain style: one category per mass, full vocabularies, legend shown, scale 24. */
	public ReportStyle()
	{
		this(new ReportTemplate.Layout());
	}

	ReportStyle(ReportTemplate.Layout l)
	{
		categoryMode = blank(l.getCategoryMode()) ? CATEGORY_PER_MASS : l.getCategoryMode().trim();
		natureOptions = copy(l.getNatureOptions());
		defaultNature = l.getDefaultNature();
		axillaDefaultNature = l.getAxillaDefaultNature();
		shapeOptions = copy(l.getShapeOptions());
		defaultShape = l.getDefaultShape();
		recommendationOptions = copy(l.getRecommendationOptions());
		calcificationOptions = copy(l.getCalcificationOptions());
		summaryFindings = Boolean.TRUE.equals(l.getSummaryFindings());
		clockMinutePrecision = Boolean.TRUE.equals(l.getClockMinutePrecision());
		patientNameKoreanOnly = Boolean.TRUE.equals(l.getPatientNameKoreanOnly());
		ReportTemplate.Diagram d = l.getDiagram();
		// A missing legend counts as shown; only an explicit false hides it.
		diagramLegend = d == null || !Boolean.FALSE.equals(d.getLegend());
		diagramMassScale = d == null || d.getMassScale() == null || d.getMassScale() <= 0
				? DEFAULT_MASS_SCALE : d.getMassScale();
	}

	private static boolean blank(String s)
	{
		return s == null || s.isBlank();
	}

	private static List<String> copy(List<String> list)
	{
		return list == null ? List.of() : list.stream().filter(s -> !blank(s)).map(String::trim).toList();
	}

	/** "per_mass", "overall_single" or another mode named by the profile. */
	public String getCategoryMode()
	{
		return categoryMode;
	}

	public List<String> getNatureOptions()
	{
		return natureOptions;
	}

	public String getDefaultNature()
	{
		return defaultNature;
	}

	public String getAxillaDefaultNature()
	{
		return axillaDefaultNature;
	}

	public List<String> getShapeOptions()
	{
		return shapeOptions;
	}

	public String getDefaultShape()
	{
		return defaultShape;
	}

	public List<String> getRecommendationOptions()
	{
		return recommendationOptions;
	}

	public List<String> getCalcificationOptions()
	{
		return calcificationOptions;
	}

	public boolean isSummaryFindings()
	{
		return summaryFindings;
	}

	public boolean isClockMinutePrecision()
	{
		return clockMinutePrecision;
	}

	public boolean isPatientNameKoreanOnly()
	{
		return patientNameKoreanOnly;
	}

	public boolean isDiagramLegend()
	{
		return diagramLegend;
	}

	public double getDiagramMassScale()
	{
		return diagramMassScale;
	}
}
