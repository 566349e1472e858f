// Replacement for the absent mdcpk library: the report's own fields (study options, texts, conclusion, signature) and position parsing.
package mdcpk.rpt;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;

/**
 * JSON keys (toJson/fromJson): reportDate, purposeOfStudy, breastComposition, ductDilatration
 * (enum values), physician, rightBreast, leftBreast, rightAxilla, leftAxilla, comment, impression,
 * signature, signature_image_b64, methodSentence, recommendation, overallCategory (label),
 * summaryMicrocalcification, summaryDuctDilatation, summaryAbnormalLymphNode, hideSummary*,
 * breastRadius, diagnosisChkBtnValue, showGradCam, showSegmentation, schemaVersion, writer.
 */
public abstract class BaseReportData
{
	private static final Pattern CLOCK = Pattern.compile("(?<!\\d|\\d\\.)(\\d{1,2})(?!\\d|\\.\\d)");
	private static final Pattern DISTANCE = Pattern.compile("(?i)(?<!\\d|\\d\\.)(\\d+(?:\\.\\d+)?)\\s*(cm|mm)");
	private static final Pattern PAIR = Pattern.compile("(?<!\\d|\\d\\.)\\d{1,2}(?::\\d{2})?\\s*h?\\s*-\\s*(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);
	private static final Pattern AXILLA = Pattern.compile("(?i)(^|[^a-z])ax");

	private String reportDate = LocalDate.now().toString();
	private Enums.ProposeOfStudy proposeOfStudy = Enums.ProposeOfStudy.SCREENING;
	private Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;
	private Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;
	private String physicianName = "";
	private String rightBreastTextArea = "";
	private String leftBreastTextArea = "";
	private String rightAxillaTextArea = "";
	private String leftAxillaTextArea = "";
	private String comment = "";
	private String impression = "";
	private String signatureText = "";
	private String signatureImageB64 = "";
	private String methodSentence = "";
	private String recommendation = "";
	private Enums.Category overallCategory = Enums.Category.C0;
	private String summaryMicrocalcification = "None but limited evaluation by ultrasound";
	private String summaryDuctDilatation = "None";
	private String summaryAbnormalLymphNode = "None";
	private boolean hideSummaryMicrocalcification;
	private boolean hideSummaryDuctDilatation;
	private boolean hideSummaryAbnormalLymphNode;
	private int breastRadius = Config.getInstance().getInt("bus/diagnosis/breastradius", 6);
	private boolean diagnosisChkBtnValue = true;
	private boolean showGradcam = true;
	private boolean showSegmentation = true;
	private int schemaVersion = 1;
	private String reportWriter = "";

	protected BaseReportData()
	{
	}

	protected BaseReportData(String reportDate, Enums.ProposeOfStudy proposeOfStudy,
			Enums.BreastComposition breastComposition, Enums.DuctDilatration ductDilatration, String rightBreast,
			String leftBreast, String rightAxilla, String leftAxilla, String comment, String signature,
			int breastRadius, boolean diagnosisChkBtnValue, boolean showGradCam, boolean showSegmentation,
			String reportWriter)
	{
		setReportDate(reportDate);
		setProposeOfStudy(proposeOfStudy);
		setBreastComposition(breastComposition);
		setDuctDilatration(ductDilatration);
		setRightBreastTextArea(rightBreast);
		setLeftBreastTextArea(leftBreast);
		setRightAxillaTextArea(rightAxilla);
		setLeftAxillaTextArea(leftAxilla);
		setComment(comment);
		setSignatureText(signature);
		setBreastRadius(breastRadius);
		setDiagnosisChkBtnValue(diagnosisChkBtnValue);
		setShowGradcam(showGradCam);
		setShowSegmentation(showSegmentation);
		setReportWriter(reportWriter);
	}

	private static String text(String s)
	{
		return s == null ? "" : s;
	}

	/** DICOM DA "yyyyMMdd" as "yyyy-MM-dd"; other text is returned trimmed, null as "". */
	public static String studyDataFormat(String dicomDate)
	{
		String d = text(dicomDate).trim();
		if(d.matches("\\d{8}"))
		{
			return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8);
		}
		return d;
	}

	// ---- position parsing: "R 10-3", "Lt.B.10h 5cmAR", "L 2:30-4", "R AX"

	/** 1 for the left side, 2 for the right side, -1 when the position names neither. */
	public int leftRightPosition(String pos, String leftMark, String rightMark)
	{
		String p = text(pos).trim().toUpperCase();
		String l = text(leftMark).trim().toUpperCase();
		String r = text(rightMark).trim().toUpperCase();
		if(!l.isEmpty() && p.startsWith(l))
		{
			return 1;
		}
		if(!r.isEmpty() && p.startsWith(r))
		{
			return 2;
		}
		return -1;
	}

	/**
	 * The clock hour 1-12: the number right before the direction mark ("10h") when the mark is
	 * given and found, else the first clock ("10", "10:30") that is not a distance. -1 when there
	 * is none.
	 */
	public int directionPosition(String pos, String dirMark)
	{
		String p = text(pos);
		String hour = beforeMark(p, dirMark, "\\d{1,2}");
		if(hour == null)
		{
			Matcher m = CLOCK.matcher(DISTANCE.matcher(p).replaceAll(" "));
			hour = m.find() ? m.group(1) : null;
		}
		int h = hour == null ? -1 : Integer.parseInt(hour);
		return h >= 1 && h <= 12 ? h : -1;
	}

	/**
	 * The distance from the nipple in whole cm: the number right before the distance mark when the
	 * mark is given and found, else a number with a unit ("3cm", "30mm"), else the number after the
	 * clock ("10-3"). -1 when there is none.
	 */
	public int distancePosition(String pos, String distMark)
	{
		String p = text(pos);
		String d = beforeMark(p, distMark, "\\d+(?:\\.\\d+)?");
		double cm = d == null ? -1 : Double.parseDouble(d);
		Matcher unit = DISTANCE.matcher(p);
		if(d == null && unit.find())
		{
			cm = Double.parseDouble(unit.group(1)) / (unit.group(2).equalsIgnoreCase("mm") ? 10 : 1);
		}
		else if(d == null)
		{
			Matcher pair = PAIR.matcher(p);
			cm = pair.find() ? Double.parseDouble(pair.group(1)) : -1;
		}
		return cm < 0 ? -1 : (int) Math.round(cm);
	}

	/** True when the position names the axilla ("AX", "Axilla"). */
	public boolean axPosition(String pos)
	{
		return AXILLA.matcher(text(pos)).find();
	}

	private static String beforeMark(String p, String mark, String number)
	{
		String mk = text(mark).trim();
		if(mk.isEmpty())
		{
			return null;
		}
		Matcher m = Pattern.compile("(?<!\\d|\\d\\.)(" + number + ")\\s*" + Pattern.quote(mk), Pattern.CASE_INSENSITIVE).matcher(p);
		return m.find() ? m.group(1) : null;
	}

	// ---- JSON

	public JsonObject toJson()
	{
		JsonObject o = new JsonObject();
		o.addProperty("reportDate", reportDate);
		o.addProperty("purposeOfStudy", proposeOfStudy.getValue());
		o.addProperty("breastComposition", breastComposition.getValue());
		o.addProperty("ductDilatration", ductDilatration.getValue());
		o.addProperty("physician", physicianName);
		o.addProperty("rightBreast", rightBreastTextArea);
		o.addProperty("leftBreast", leftBreastTextArea);
		o.addProperty("rightAxilla", rightAxillaTextArea);
		o.addProperty("leftAxilla", leftAxillaTextArea);
		o.addProperty("comment", comment);
		o.addProperty("impression", impression);
		o.addProperty("signature", signatureText);
		o.addProperty("signature_image_b64", signatureImageB64);
		o.addProperty("methodSentence", methodSentence);
		o.addProperty("recommendation", recommendation);
		o.addProperty("overallCategory", overallCategory.toString());
		o.addProperty("summaryMicrocalcification", summaryMicrocalcification);
		o.addProperty("summaryDuctDilatation", summaryDuctDilatation);
		o.addProperty("summaryAbnormalLymphNode", summaryAbnormalLymphNode);
		o.addProperty("hideSummaryMicrocalcification", hideSummaryMicrocalcification);
		o.addProperty("hideSummaryDuctDilatation", hideSummaryDuctDilatation);
		o.addProperty("hideSummaryAbnormalLymphNode", hideSummaryAbnormalLymphNode);
		o.addProperty("breastRadius", breastRadius);
		o.addProperty("diagnosisChkBtnValue", diagnosisChkBtnValue);
		o.addProperty("showGradCam", showGradcam);
		o.addProperty("showSegmentation", showSegmentation);
		o.addProperty("schemaVersion", schemaVersion);
		o.addProperty("writer", reportWriter);
		return o;
	}

	/** Reads the keys of {@link #toJson()}; absent keys keep their value. False on malformed data. */
	public boolean fromJson(JsonObject o)
	{
		if(o == null)
		{
			return false;
		}
		try
		{
			reportDate = str(o, "reportDate", reportDate);
			if(o.has("purposeOfStudy"))
			{
				proposeOfStudy = Enums.ProposeOfStudy.getType(o.get("purposeOfStudy").getAsInt());
			}
			if(o.has("breastComposition"))
			{
				breastComposition = Enums.BreastComposition.getType(o.get("breastComposition").getAsInt());
			}
			if(o.has("ductDilatration"))
			{
				ductDilatration = Enums.DuctDilatration.getType(o.get("ductDilatration").getAsInt());
			}
			physicianName = str(o, "physician", physicianName);
			rightBreastTextArea = str(o, "rightBreast", rightBreastTextArea);
			leftBreastTextArea = str(o, "leftBreast", leftBreastTextArea);
			rightAxillaTextArea = str(o, "rightAxilla", rightAxillaTextArea);
			leftAxillaTextArea = str(o, "leftAxilla", leftAxillaTextArea);
			comment = str(o, "comment", comment);
			impression = str(o, "impression", impression);
			signatureText = str(o, "signature", signatureText);
			signatureImageB64 = str(o, "signature_image_b64", signatureImageB64);
			methodSentence = str(o, "methodSentence", methodSentence);
			recommendation = str(o, "recommendation", recommendation);
			if(o.has("overallCategory"))
			{
				overallCategory = Enums.Category.getType(o.get("overallCategory").getAsString());
			}
			summaryMicrocalcification = str(o, "summaryMicrocalcification", summaryMicrocalcification);
			summaryDuctDilatation = str(o, "summaryDuctDilatation", summaryDuctDilatation);
			summaryAbnormalLymphNode = str(o, "summaryAbnormalLymphNode", summaryAbnormalLymphNode);
			hideSummaryMicrocalcification = bool(o, "hideSummaryMicrocalcification", hideSummaryMicrocalcification);
			hideSummaryDuctDilatation = bool(o, "hideSummaryDuctDilatation", hideSummaryDuctDilatation);
			hideSummaryAbnormalLymphNode = bool(o, "hideSummaryAbnormalLymphNode", hideSummaryAbnormalLymphNode);
			breastRadius = o.has("breastRadius") ? o.get("breastRadius").getAsInt() : breastRadius;
			diagnosisChkBtnValue = bool(o, "diagnosisChkBtnValue", diagnosisChkBtnValue);
			showGradcam = bool(o, "showGradCam", showGradcam);
			showSegmentation = bool(o, "showSegmentation", showSegmentation);
			schemaVersion = o.has("schemaVersion") ? o.get("schemaVersion").getAsInt() : schemaVersion;
			reportWriter = str(o, "writer", reportWriter);
			return true;
		}
		catch(RuntimeException e)
		{
			return false;
		}
	}

	private static String str(JsonObject o, String key, String current)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? current : e.getAsString();
	}

	private static boolean bool(JsonObject o, String key, boolean current)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? current : e.getAsBoolean();
	}

	// ---- fields

	public String getReportDate()
	{
		return reportDate;
	}

	public void setReportDate(String reportDate)
	{
		this.reportDate = text(reportDate);
	}

	public Enums.ProposeOfStudy getProposeOfStudy()
	{
		return proposeOfStudy;
	}

	public void setProposeOfStudy(Enums.ProposeOfStudy v)
	{
		proposeOfStudy = v == null ? Enums.ProposeOfStudy.SCREENING : v;
	}

	public Enums.BreastComposition getBreastComposition()
	{
		return breastComposition;
	}

	public void setBreastComposition(Enums.BreastComposition v)
	{
		breastComposition = v == null ? Enums.BreastComposition.HEREROGENEOUS : v;
	}

	public Enums.DuctDilatration getDuctDilatration()
	{
		return ductDilatration;
	}

	public void setDuctDilatration(Enums.DuctDilatration v)
	{
		ductDilatration = v == null ? Enums.DuctDilatration.NONE : v;
	}

	public String getPhysicianName()
	{
		return physicianName;
	}

	public void setPhysicianName(String v)
	{
		physicianName = text(v);
	}

	public String getRightBreastTextArea()
	{
		return rightBreastTextArea;
	}

	public void setRightBreastTextArea(String v)
	{
		rightBreastTextArea = text(v);
	}

	public String getLeftBreastTextArea()
	{
		return leftBreastTextArea;
	}

	public void setLeftBreastTextArea(String v)
	{
		leftBreastTextArea = text(v);
	}

	public String getRightAxillaTextArea()
	{
		return rightAxillaTextArea;
	}

	public void setRightAxillaTextArea(String v)
	{
		rightAxillaTextArea = text(v);
	}

	public String getLeftAxillaTextArea()
	{
		return leftAxillaTextArea;
	}

	public void setLeftAxillaTextArea(String v)
	{
		leftAxillaTextArea = text(v);
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String v)
	{
		comment = text(v);
	}

	public String getImpression()
	{
		return impression;
	}

	public void setImpression(String v)
	{
		impression = text(v);
	}

	public String getSignatureText()
	{
		return signatureText;
	}

	public void setSignatureText(String v)
	{
		signatureText = text(v);
	}

	/** PNG/JPEG bytes of the signature image in base64; "" for none. */
	public String getSignatureImageB64()
	{
		return signatureImageB64;
	}

	public void setSignatureImageB64(String v)
	{
		signatureImageB64 = text(v);
	}

	public String getMethodSentence()
	{
		return methodSentence;
	}

	public void setMethodSentence(String v)
	{
		methodSentence = text(v);
	}

	public String getRecommendation()
	{
		return recommendation;
	}

	public void setRecommendation(String v)
	{
		recommendation = text(v);
	}

	public Enums.Category getOverallCategory()
	{
		return overallCategory;
	}

	public void setOverallCategory(Enums.Category v)
	{
		overallCategory = v == null ? Enums.Category.C0 : v;
	}

	public String getSummaryMicrocalcification()
	{
		return summaryMicrocalcification;
	}

	public String getSummaryDuctDilatation()
	{
		return summaryDuctDilatation;
	}

	public String getSummaryAbnormalLymphNode()
	{
		return summaryAbnormalLymphNode;
	}

	public boolean isHideSummaryMicrocalcification()
	{
		return hideSummaryMicrocalcification;
	}

	public void setHideSummaryMicrocalcification(boolean v)
	{
		hideSummaryMicrocalcification = v;
	}

	public boolean isHideSummaryDuctDilatation()
	{
		return hideSummaryDuctDilatation;
	}

	public void setHideSummaryDuctDilatation(boolean v)
	{
		hideSummaryDuctDilatation = v;
	}

	public boolean isHideSummaryAbnormalLymphNode()
	{
		return hideSummaryAbnormalLymphNode;
	}

	public void setHideSummaryAbnormalLymphNode(boolean v)
	{
		hideSummaryAbnormalLymphNode = v;
	}

	/** Breast radius in cm used to scale the diagram. */
	public int getBreastRadius()
	{
		return breastRadius;
	}

	public void setBreastRadius(int v)
	{
		breastRadius = v;
	}

	public boolean getDiagnosisChkBtnValue()
	{
		return diagnosisChkBtnValue;
	}

	public void setDiagnosisChkBtnValue(boolean v)
	{
		diagnosisChkBtnValue = v;
	}

	public boolean getShowGradcam()
	{
		return showGradcam;
	}

	public void setShowGradcam(boolean v)
	{
		showGradcam = v;
	}

	public boolean getShowSegmentation()
	{
		return showSegmentation;
	}

	public void setShowSegmentation(boolean v)
	{
		showSegmentation = v;
	}

	/** 1 = legacy positions, 2 = all positions in the normalized form. */
	public int getSchemaVersion()
	{
		return schemaVersion;
	}

	public void setSchemaVersion(int v)
	{
		schemaVersion = v;
	}

	public void setReportWriter(String v)
	{
		reportWriter = text(v);
	}
}
