// Replacement for the absent mdcpk library: reads uncompressed little-endian DICOM Part-10 files into images.
package mdcpk.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mdcpk.cmn.DicomImage;

/**
 * Usage: setFile, isValid, loadImgs. Valid means: "DICM" marker, implicit or explicit VR little
 * endian, native pixel data of 8/16-bit MONOCHROME1/2 or 8-bit RGB/YBR_FULL. Anything else
 * (no marker, compressed or big-endian syntax, palette colour) is not valid.
 */
public class DcmVtkLib
{
	private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	private static final int PIXEL_DATA = 0x7FE00010;
	private static final int ITEM = 0xFFFEE000;
	private static final long UNDEFINED = 0xFFFFFFFFL;
	private static final Set<String> LONG_VR = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
	/** Tags of VR US: read as a number when the VR is implicit. */
	private static final Set<Integer> US_TAGS = Set.of(0x00280002, 0x00280006, 0x00280010, 0x00280011, 0x00280100, 0x00280101, 0x00280103);
	private static final Map<Integer, String> KEYWORDS = new HashMap<>();
	static
	{
		DcmDataSet.TAGS.forEach((k, t) -> KEYWORDS.put(t, k));
	}

	private byte[] data;
	private DcmDataSet ds;
	private int pixelOffset;
	private int pixelLength;
	private boolean valid;

	public void setFile(File f)
	{
		valid = parse(f);
		if(!valid)
		{
			data = null;
			ds = null;
		}
	}

	public boolean isValid()
	{
		return valid;
	}

	/** One image per frame of the current file; empty when the file is not valid. The argument is unused. */
	public List<DicomImage> loadImgs(Object progress)
	{
		List<DicomImage> list = new ArrayList<>();
		if(!valid)
		{
			return list;
		}
		int frameBytes = frameBytes();
		int frames = Math.min(Math.max(1, (int)ds.number("NumberOfFrames", 1)), pixelLength / frameBytes);
		String uid = ds.findValue("SOPInstanceUID", "");
		for(int f = 0; f < frames; f++)
		{
			int off = pixelOffset + f * frameBytes;
			BufferedImage bi = (int)ds.number("SamplesPerPixel", 1) == 3 ? colour(off) : grey(off);
			list.add(new DicomImage(bi, ds, uid));
		}
		return list;
	}

	private int frameBytes()
	{
		return (int)(ds.number("Rows", 0) * ds.number("Columns", 0) * ds.number("SamplesPerPixel", 1) * ds.number("BitsAllocated", 8) / 8);
	}

	private boolean parse(File file)
	{
		try
		{
			if(file == null || !file.isFile() || file.length() < 132)
			{
				return false;
			}
			data = Files.readAllBytes(file.toPath());
		}
		catch(IOException e)
		{
			return false;
		}
		if(!"DICM".equals(new String(data, 128, 4, StandardCharsets.US_ASCII)))
		{
			return false;
		}
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		b.position(132);
		Map<String, String> values = new HashMap<>();
		Charset cs = StandardCharsets.ISO_8859_1;
		Boolean explicitBody = null;
		pixelLength = 0;
		try
		{
			while(b.remaining() >= 8)
			{
				int tag = tag(b);
				if(explicitBody == null && (tag >>> 16) != 0x0002)
				{
					String ts = values.getOrDefault("TransferSyntaxUID", IMPLICIT_LE);
					if(!ts.equals(IMPLICIT_LE) && !ts.equals(EXPLICIT_LE))
					{
						return false;
					}
					explicitBody = ts.equals(EXPLICIT_LE);
				}
				// The file meta group is always explicit VR.
				boolean explicit = (tag >>> 16) == 0x0002 || explicitBody;
				String vr = explicit ? "" + (char)b.get() + (char)b.get() : null;
				long len = length(b, vr);
				if(tag == PIXEL_DATA)
				{
					// Undefined length means encapsulated (compressed) frames.
					if(len == UNDEFINED)
					{
						return false;
					}
					pixelOffset = b.position();
					pixelLength = (int)Math.min(len, b.remaining());
					break;
				}
				if(len == UNDEFINED)
				{
					skipToDelimiter(b, explicit && !"UN".equals(vr));
					continue;
				}
				String key = KEYWORDS.get(tag);
				if(key != null)
				{
					boolean us = vr != null ? vr.equals("US") : US_TAGS.contains(tag);
					String v = !us ? text(b.position(), (int)len, cs) : len >= 2 ? String.valueOf(b.getShort(b.position()) & 0xFFFF) : "";
					values.put(key, v);
					if(key.equals("SpecificCharacterSet"))
					{
						cs = charset(v);
					}
				}
				b.position(b.position() + (int)len);
			}
		}
		catch(RuntimeException e)
		{
			return false;
		}
		ds = new DcmDataSet(values);
		String pi = ds.findValue("PhotometricInterpretation", "MONOCHROME2");
		int spp = (int)ds.number("SamplesPerPixel", 1);
		int bits = (int)ds.number("BitsAllocated", 8);
		boolean grey = spp == 1 && pi.startsWith("MONOCHROME") && (bits == 8 || bits == 16);
		boolean colour = spp == 3 && (pi.equals("RGB") || pi.equals("YBR_FULL")) && bits == 8;
		return (grey || colour) && frameBytes() > 0 && pixelLength >= frameBytes();
	}

	private static int tag(ByteBuffer b)
	{
		return (b.getShort() & 0xFFFF) << 16 | (b.getShort() & 0xFFFF);
	}

	/** Reads the value length: 2 bytes for a short explicit VR, else 4 (after the 2 reserved bytes of a long explicit VR). */
	private static long length(ByteBuffer b, String vr)
	{
		if(vr != null && !LONG_VR.contains(vr))
		{
			return b.getShort() & 0xFFFF;
		}
		if(vr != null)
		{
			b.getShort();
		}
		return b.getInt() & 0xFFFFFFFFL;
	}

	/** Skips a sequence or item of undefined length, up to and including its delimiter. */
	private static void skipToDelimiter(ByteBuffer b, boolean explicit)
	{
		while(b.remaining() >= 8)
		{
			int tag = tag(b);
			if((tag >>> 16) == 0xFFFE)
			{
				long len = b.getInt() & 0xFFFFFFFFL;
				if(tag != ITEM)
				{
					return;
				}
				if(len == UNDEFINED)
				{
					skipToDelimiter(b, explicit);
				}
				else
				{
					b.position(b.position() + (int)len);
				}
				continue;
			}
			String vr = explicit ? "" + (char)b.get() + (char)b.get() : null;
			long len = length(b, vr);
			if(len == UNDEFINED)
			{
				skipToDelimiter(b, explicit && !"UN".equals(vr));
			}
			else
			{
				b.position(b.position() + (int)len);
			}
		}
	}

	private String text(int off, int len, Charset cs)
	{
		String s = new String(data, off, len, cs).replaceAll("\u001b[\\x20-\\x2f]{1,2}[\\x30-\\x7e]", "");
		return s.replace("\0", "").trim();
	}

	private static Charset charset(String specific)
	{
		if(specific.contains("192"))
		{
			return StandardCharsets.UTF_8;
		}
		if(specific.contains("149") && Charset.isSupported("EUC-KR"))
		{
			return Charset.forName("EUC-KR");
		}
		return StandardCharsets.ISO_8859_1;
	}

	/** 8/16-bit monochrome to 8-bit grey: window when given, else as stored (8-bit) or min-max (16-bit). */
	private BufferedImage grey(int off)
	{
		int w = (int)ds.number("Columns", 0);
		int h = (int)ds.number("Rows", 0);
		int bits = (int)ds.number("BitsAllocated", 8);
		int stored = Math.min(bits, (int)ds.number("BitsStored", bits));
		boolean signed = ds.number("PixelRepresentation", 0) == 1;
		double slope = ds.number("RescaleSlope", 1);
		double intercept = ds.number("RescaleIntercept", 0);
		int mask = (1 << stored) - 1;
		float[] v = new float[w * h];
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for(int i = 0; i < v.length; i++)
		{
			int raw = bits == 8 ? data[off + i] & 0xFF : (data[off + 2 * i] & 0xFF) | (data[off + 2 * i + 1] & 0xFF) << 8;
			raw &= mask;
			if(signed && (raw & (1 << (stored - 1))) != 0)
			{
				raw -= 1 << stored;
			}
			v[i] = (float)(raw * slope + intercept);
			min = Math.min(min, v[i]);
			max = Math.max(max, v[i]);
		}
		double ww = ds.number("WindowWidth", 0);
		double lo = min;
		double hi = max;
		if(ww > 0)
		{
			double wc = ds.number("WindowCenter", 0);
			lo = wc - ww / 2;
			hi = wc + ww / 2;
		}
		else if(bits == 8 && slope == 1 && intercept == 0)
		{
			lo = 0;
			hi = 255;
		}
		double scale = hi > lo ? 255.0 / (hi - lo) : 0;
		boolean invert = ds.findValue("PhotometricInterpretation", "").equals("MONOCHROME1");
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		byte[] dst = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
		for(int i = 0; i < v.length; i++)
		{
			int g = (int)Math.round(Math.max(0, Math.min(255, (v[i] - lo) * scale)));
			dst[i] = (byte)(invert ? 255 - g : g);
		}
		return bi;
	}

	/** 8-bit RGB or YBR_FULL, interleaved or planar, to an RGB image. */
	private BufferedImage colour(int off)
	{
		int w = (int)ds.number("Columns", 0);
		int h = (int)ds.number("Rows", 0);
		int n = w * h;
		boolean planar = ds.number("PlanarConfiguration", 0) == 1;
		boolean ybr = ds.findValue("PhotometricInterpretation", "").equals("YBR_FULL");
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] dst = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
		for(int i = 0; i < n; i++)
		{
			int c0 = data[off + (planar ? i : 3 * i)] & 0xFF;
			int c1 = data[off + (planar ? n + i : 3 * i + 1)] & 0xFF;
			int c2 = data[off + (planar ? 2 * n + i : 3 * i + 2)] & 0xFF;
			if(ybr)
			{
				double y = c0;
				int cb = c1 - 128;
				int cr = c2 - 128;
				c0 = clamp(y + 1.402 * cr);
				c1 = clamp(y - 0.344136 * cb - 0.714136 * cr);
				c2 = clamp(y + 1.772 * cb);
			}
			dst[i] = c0 << 16 | c1 << 8 | c2;
		}
		return bi;
	}

	private static int clamp(double v)
	{
		return (int)Math.max(0, Math.min(255, Math.round(v)));
	}
}
