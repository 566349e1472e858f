// Replacement for the absent mdcpk library: the form of a DicomImage that crosses RMI (PNG pixels, header, UID).
package mdcpk.cmn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import mdcpk.dcm.DcmDataSet;

public class SerializableDicomImage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] png;
	private final DcmDataSet header;
	private final String sopInstUid;

	public SerializableDicomImage(DicomImage img)
	{
		this.header = img.getDataSet();
		this.sopInstUid = img.getSopInstUid();
		if(img.getBufferedImage() == null)
		{
			this.png = null;
			return;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img.getBufferedImage(), "png", out);
			this.png = out.toByteArray();
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** Rebuilds the image; null when the pixels cannot be decoded. */
	public DicomImage getDcmImg()
	{
		try
		{
			BufferedImage bi = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
			return bi == null ? null : new DicomImage(bi, header, sopInstUid);
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
