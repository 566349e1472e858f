// Replacement for the absent mdcpk library: image conversions (Base64 PNG text, type change, resize, channel swap, copy).
package mdcpk.img;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ImgProc
{
	/** Base64 text of the image encoded as PNG; null when bi is null or cannot be encoded. */
	public static String bi2str(BufferedImage bi)
	{
		if(bi == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if(!ImageIO.write(bi, "png", out))
			{
				return null;
			}
			return Base64.getEncoder().encodeToString(out.toByteArray());
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/** Decodes Base64 image text (any format ImageIO reads, optional "data:...;base64," prefix); null on failure. */
	public static BufferedImage str2bi(String s)
	{
		if(s == null || s.isBlank())
		{
			return null;
		}
		if(s.startsWith("data:") && s.contains(","))
		{
			s = s.substring(s.indexOf(',') + 1);
		}
		try
		{
			return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s)));
		}
		catch(IOException | IllegalArgumentException e)
		{
			return null;
		}
	}

	/** A new image of the given BufferedImage type with bi drawn into it. */
	public static BufferedImage convert(BufferedImage bi, int type)
	{
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = out.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return out;
	}

	/** Bicubic rescale to w x h. */
	public static BufferedImage resize_Bicubic(BufferedImage bi, int w, int h)
	{
		int type = bi.getType();
		if(type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY)
		{
			type = bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		}
		BufferedImage out = new BufferedImage(w, h, type);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(bi, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** A new ARGB image with the red and blue channels of every pixel swapped. */
	public static BufferedImage convertBGR2RGB(BufferedImage bi)
	{
		int w = bi.getWidth();
		int h = bi.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				int p = bi.getRGB(x, y);
				out.setRGB(x, y, (p & 0xFF00FF00) | (p & 0xFF) << 16 | (p >> 16) & 0xFF);
			}
		}
		return out;
	}

	/** Deep copy with its own pixel data (detaches a getSubimage view). */
	public static BufferedImage copyImage(BufferedImage bi)
	{
		ColorModel cm = bi.getColorModel();
		return new BufferedImage(cm, bi.copyData(bi.getRaster().createCompatibleWritableRaster()), cm.isAlphaPremultiplied(), null);
	}
}
