// Replacement for the absent mdcpk library: one decoded image frame with its DICOM header and SOP Instance UID.
package mdcpk.cmn;

import java.awt.image.BufferedImage;

import mdcpk.dcm.DcmDataSet;

public class DicomImage
{
	private final BufferedImage bi;
	private final DcmDataSet dataSet;
	private final String sopInstUid;

	/** header and sopInstUid may be null; a null UID is taken from the header's SOPInstanceUID, else "". */
	public DicomImage(BufferedImage bi, DcmDataSet header, String sopInstUid)
	{
		this.bi = bi;
		this.dataSet = header;
		if(sopInstUid == null)
		{
			sopInstUid = header != null ? header.findValue("SOPInstanceUID", "") : "";
		}
		this.sopInstUid = sopInstUid;
	}

	public String getSopInstUid()
	{
		return sopInstUid;
	}

	public BufferedImage getBufferedImage()
	{
		return bi;
	}

	/** Same image as {@link #getBufferedImage()}. */
	public BufferedImage getBi()
	{
		return bi;
	}

	/** The header, or null for an image that did not come from a DICOM file. */
	public DcmDataSet getDataSet()
	{
		return dataSet;
	}

	/** True when pixels were decoded. */
	public boolean isValid()
	{
		return bi != null && bi.getWidth() > 0 && bi.getHeight() > 0;
	}
}
