// Replacement for the absent mdcpk library: the header values of one DICOM file, by keyword.
package mdcpk.dcm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DcmDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Keyword → tag of every element this reader keeps. */
	static final Map<String, Integer> TAGS = Map.ofEntries(
			Map.entry("TransferSyntaxUID", 0x00020010),
			Map.entry("SpecificCharacterSet", 0x00080005),
			Map.entry("SOPInstanceUID", 0x00080018),
			Map.entry("StudyInstanceUID", 0x0020000D),
			Map.entry("StudyDate", 0x00080020),
			Map.entry("StudyTime", 0x00080030),
			Map.entry("AccessionNumber", 0x00080050),
			Map.entry("Modality", 0x00080060),
			Map.entry("Manufacturer", 0x00080070),
			Map.entry("InstitutionName", 0x00080080),
			Map.entry("ReferringPhysicianName", 0x00080090),
			Map.entry("StudyDescription", 0x00081030),
			Map.entry("SeriesDescription", 0x0008103E),
			Map.entry("OperatorsName", 0x00081070),
			Map.entry("ManufacturerModelName", 0x00081090),
			Map.entry("PatientName", 0x00100010),
			Map.entry("PatientID", 0x00100020),
			Map.entry("PatientBirthDate", 0x00100030),
			Map.entry("PatientSex", 0x00100040),
			Map.entry("PatientAge", 0x00101010),
			Map.entry("BodyPartExamined", 0x00180015),
			Map.entry("SamplesPerPixel", 0x00280002),
			Map.entry("PhotometricInterpretation", 0x00280004),
			Map.entry("PlanarConfiguration", 0x00280006),
			Map.entry("NumberOfFrames", 0x00280008),
			Map.entry("Rows", 0x00280010),
			Map.entry("Columns", 0x00280011),
			Map.entry("PixelSpacing", 0x00280030),
			Map.entry("BitsAllocated", 0x00280100),
			Map.entry("BitsStored", 0x00280101),
			Map.entry("PixelRepresentation", 0x00280103),
			Map.entry("WindowCenter", 0x00281050),
			Map.entry("WindowWidth", 0x00281051),
			Map.entry("RescaleIntercept", 0x00281052),
			Map.entry("RescaleSlope", 0x00281053));

	private final HashMap<String, String> values;

	DcmDataSet(Map<String, String> values)
	{
		this.values = new HashMap<>(values);
	}

	/** The element's value as text (multiple values joined by '\'), or def when absent. */
	public String findValue(String keyword, String def)
	{
		String v = values.get(keyword);
		return v == null ? def : v;
	}

	/** First value of a numeric element, or def when absent or unreadable. */
	double number(String keyword, double def)
	{
		String v = values.get(keyword);
		if(v == null)
		{
			return def;
		}
		try
		{
			return Double.parseDouble(v.split("\\\\")[0].trim());
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}
}
