// Replacement for the absent mdcpk library: client of the OCR server chosen by setting bus/ocr/type.
package mdcpk.ocr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mdcpk.cmn.Config;
import mdcpk.img.ImgProc;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;

/**
 * POST http://&lt;common/server/OCR/&lt;type&gt;/connect&gt;/ocr with {"userId":str,"images":[base64 PNG,...]};
 * the server answers {"results":[text,...]}, one text per image in the same order.
 */
public final class OCREngine
{
	private static final Logger log = LoggerFactory.getLogger(OCREngine.class);
	private static final String PATH = "/ocr";

	private OCREngine()
	{
	}

	/** http://host:port of the configured OCR server, "" when unset. */
	public static String getURL4bus()
	{
		Config cfg = Config.getInstance();
		String type = cfg.getString("bus/ocr/type", "paddle").trim().toLowerCase(Locale.ROOT);
		if (type.isEmpty())
			type = "paddle";
		String hostPort = cfg.getString("common/server/OCR/" + type + "/connect", "").trim();
		if (hostPort.isEmpty())
			return "";
		return hostPort.contains("://") ? hostPort : "http://" + hostPort;
	}

	public static boolean checkConnection4bus()
	{
		String url = getURL4bus();
		if (url.isEmpty())
			return false;
		HttpPostMessenger m = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, url, PATH);
		m.setTimeout(2000, 2000);
		return m.checkConnection();
	}

	/** One text per image, in order; "" where nothing was read or the call failed. Never null elements. */
	public static List<String> doOCRBatched(String userId, List<BufferedImage> images)
	{
		if (images == null || images.isEmpty())
			return new ArrayList<>();
		List<String> out = new ArrayList<>(Collections.nCopies(images.size(), ""));
		String url = getURL4bus();
		if (url.isEmpty()) {
			log.warn("[OCR] no OCR server configured");
			return out;
		}
		JsonObject req = new JsonObject();
		req.addProperty("userId", userId == null ? "" : userId);
		JsonArray arr = new JsonArray();
		for (BufferedImage bi : images)
			arr.add(toBase64Png(bi));
		req.add("images", arr);

		HttpPostMessenger m = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, url, PATH);
		m.setTimeout(3000, 30000 + 5000 * images.size());
		APIResult res = m.requestPost(req);
		JsonObject reply = res.isSuccess() ? res.getResultAsJsonObject() : null;
		if (reply == null || !reply.has("results") || !reply.get("results").isJsonArray()) {
			log.warn("[OCR] request to {} failed: {}", url, res.isSuccess() ? "invalid reply" : res.getErrorAsString());
			return out;
		}
		JsonArray results = reply.getAsJsonArray("results");
		for (int i = 0; i < Math.min(results.size(), out.size()); i++) {
			JsonElement e = results.get(i);
			if (e != null && e.isJsonPrimitive())
				out.set(i, e.getAsString());
		}
		return out;
	}

	private static String toBase64Png(BufferedImage bi)
	{
		if (bi == null)
			return "";
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (!ImageIO.write(bi, "png", bos)) {
				bos.reset();
				ImageIO.write(ImgProc.convert(bi, BufferedImage.TYPE_INT_RGB), "png", bos);
			}
			return Base64.getEncoder().encodeToString(bos.toByteArray());
		} catch (IOException ex) {
			log.warn("[OCR] image not encodable: {}", ex.getMessage());
			return "";
		}
	}
}
