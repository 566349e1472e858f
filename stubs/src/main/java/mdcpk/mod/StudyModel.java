// Replacement for the absent mdcpk library: header data of the study being reported.
package mdcpk.mod;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import mdcpk.cmn.Enums;

/** String fields are never null (null input is kept as ""). Person names may be raw DICOM PN text. */
public class StudyModel
{
	private String accessionNumber = "";
	private String studyInstanceUID = "";
	private String studyDate = "";
	private String studyTime = "";
	private String patientId = "";
	private String patientName = "";
	private String sex = "";
	private String age = "";
	private String modality = "";
	private String bodypart = "";
	private int imageCount;
	private String refPhysicianName = "";
	private String operatorName = "";
	private String studyDescription = "";
	private String seriesDescription = "";
	private String institutionName = "";
	private String manufacturer = "";
	private String manufacturerModelName = "";

	public StudyModel()
	{
	}

	public StudyModel(String acsno, String stdInstUid, String studyDate, String studyTime, String pid,
			String patientName, String sex, String birthDate, String age, String modality, String bodypart,
			int imgCnt, String stdKey, String refPhysicianName, String operatorName, String studyDescription,
			String seriesDescription, EnumSet<Enums.ContentType> contentTypes, String institutionName,
			String manufacturer, String manufacturerModel)
	{
		this.accessionNumber = nz(acsno);
		this.studyInstanceUID = nz(stdInstUid);
		this.studyDate = nz(studyDate);
		this.studyTime = nz(studyTime);
		this.patientId = nz(pid);
		this.patientName = nz(patientName);
		this.sex = nz(sex);
		this.age = nz(age);
		this.modality = nz(modality);
		this.bodypart = nz(bodypart);
		this.imageCount = imgCnt;
		this.refPhysicianName = nz(refPhysicianName);
		this.operatorName = nz(operatorName);
		this.studyDescription = nz(studyDescription);
		this.seriesDescription = nz(seriesDescription);
		this.institutionName = nz(institutionName);
		this.manufacturer = nz(manufacturer);
		this.manufacturerModelName = nz(manufacturerModel);
	}

	private static String nz(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * Display form of a DICOM person name: '=' separates the alphabetic, ideographic and phonetic
	 * groups, '^' the components. The alphabetic group joins its components with spaces, the
	 * other groups without (as CJK names are written).
	 */
	private static List<String> nameGroups(String pn)
	{
		List<String> groups = new ArrayList<>();
		String[] parts = nz(pn).split("=", -1);
		for(int g = 0; g < parts.length; g++)
		{
			StringBuilder sb = new StringBuilder();
			for(String c : parts[g].split("\\^"))
			{
				if(c.isBlank())
				{
					continue;
				}
				if(g == 0 && sb.length() > 0)
				{
					sb.append(' ');
				}
				sb.append(c.trim());
			}
			groups.add(sb.toString());
		}
		return groups;
	}

	/** "Alphabetic (Ideographic)" when both groups are present, else whichever is. */
	private static String formatName(String pn)
	{
		List<String> g = nameGroups(pn);
		String alpha = g.get(0);
		String ideo = g.size() > 1 ? g.get(1) : "";
		if(alpha.isEmpty())
		{
			return ideo;
		}
		if(ideo.isEmpty() || ideo.equals(alpha))
		{
			return alpha;
		}
		return alpha + " (" + ideo + ")";
	}

	public String getFullPatientName()
	{
		return formatName(patientName);
	}

	/** With {@code koreanOnly} the ideographic (Hangul) group alone when there is one; else the full name. */
	public String getReportPatientName(boolean koreanOnly)
	{
		if(koreanOnly)
		{
			List<String> g = nameGroups(patientName);
			if(g.size() > 1 && !g.get(1).isEmpty())
			{
				return g.get(1);
			}
		}
		return getFullPatientName();
	}

	public String getRefPhysicianNameDisplay()
	{
		return formatName(refPhysicianName);
	}

	public String getStudyInstanceUID()
	{
		return studyInstanceUID;
	}

	public void setStudyInstanceUID(String v)
	{
		studyInstanceUID = nz(v);
	}

	public String getStudyDate()
	{
		return studyDate;
	}

	public void setStudyDate(String v)
	{
		studyDate = nz(v);
	}

	public void setStudyTime(String v)
	{
		studyTime = nz(v);
	}

	public String getPatientId()
	{
		return patientId;
	}

	public void setPatientId(String v)
	{
		patientId = nz(v);
	}

	public String getPatientName()
	{
		return patientName;
	}

	public void setPatientName(String v)
	{
		patientName = nz(v);
	}

	public String getSex()
	{
		return sex;
	}

	public void setSex(String v)
	{
		sex = nz(v);
	}

	public String getAge()
	{
		return age;
	}

	public void setAge(String v)
	{
		age = nz(v);
	}

	public String getModality()
	{
		return modality;
	}

	public void setModality(String v)
	{
		modality = nz(v);
	}

	public String getBodypart()
	{
		return bodypart;
	}

	public void setBodypart(String v)
	{
		bodypart = nz(v);
	}

	/** Raw referring physician name; also the key of the per-physician OCR areas. */
	public String getRefPhysicianName()
	{
		return refPhysicianName;
	}

	public void setRefPhysicianName(String v)
	{
		refPhysicianName = nz(v);
	}

	public String getOperatorName()
	{
		return operatorName;
	}

	public void setStudyDescription(String v)
	{
		studyDescription = nz(v);
	}

	public void setSeriesDescription(String v)
	{
		seriesDescription = nz(v);
	}

	public String getInstitutionName()
	{
		return institutionName;
	}

	public void setInstitutionName(String v)
	{
		institutionName = nz(v);
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public void setManufacturer(String v)
	{
		manufacturer = nz(v);
	}

	public String getManufacturerModelName()
	{
		return manufacturerModelName;
	}

	public void setManufacturerModelName(String v)
	{
		manufacturerModelName = nz(v);
	}

	/** Identifies the study in logs and audit records. */
	@Override
	public String toString()
	{
		return "Study[uid=" + studyInstanceUID + ", acc=" + accessionNumber + ", pid=" + patientId
				+ ", date=" + studyDate + " " + studyTime + ", modality=" + modality + ", bodypart=" + bodypart
				+ ", images=" + imageCount + ", institution=" + institutionName + "]";
	}
}
