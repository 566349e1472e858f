// Stand-in for the OCR server: reads the single text line of each posted crop with the tesseract program.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** POST /ocr {"userId","images":[base64 PNG,...]} answered by {"results":[text,...]}; "" where nothing was read. */
public final class OcrServer extends JsonHttp
{
	private static final Logger log = LoggerFactory.getLogger(OcrServer.class);
	private static final int SCALE = 3;
	private static final int BORDER = 10;

	private OcrServer(int port)
	{
		super(port);
		route("/ocr", this::ocr);
		server.start();
		log.info("OCR server on {}", server.getAddress());
	}

	/** Serves on 127.0.0.1:port (0 picks a free port). */
	public static OcrServer start(int port)
	{
		return new OcrServer(port);
	}

	private JsonObject ocr(JsonObject req)
	{
		JsonArray results = new JsonArray();
		if (req.has("images"))
			for (JsonElement e : req.getAsJsonArray("images"))
				results.add(e.isJsonPrimitive() ? read(e.getAsString()) : "");
		JsonObject o = new JsonObject();
		o.add("results", results);
		return o;
	}

	/** The text tesseract reads in the image, trimmed; "" on any failure. */
	private static String read(String base64)
	{
		File png = null;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64.trim())));
			if (img == null)
				return "";
			png = File.createTempFile("ocr-", ".png");
			ImageIO.write(prepare(img), "png", png);
			ProcessBuilder pb = new ProcessBuilder("tesseract", png.getPath(), "stdout", "--psm", "7")
					.redirectError(ProcessBuilder.Redirect.DISCARD);
			// one thread per crop: tesseract's own threads make small crops many times slower
			pb.environment().put("OMP_THREAD_LIMIT", "1");
			Process p = pb.start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				log.warn("tesseract did not finish in time");
				return "";
			}
			return p.exitValue() == 0 ? text.trim() : "";
		} catch (IOException e) {
			log.warn("OCR failed (is tesseract installed? apt-get install tesseract-ocr): {}", e.getMessage());
			return "";
		} catch (IllegalArgumentException e) {
			log.warn("OCR image is not base64: {}", e.getMessage());
			return "";
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "";
		} finally {
			if (png != null)
				png.delete();
		}
	}

	/** Grey, dark text on light ground (inverted when the mean is dark), scaled up with a light border. */
	private static BufferedImage prepare(BufferedImage img)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		BufferedImage grey = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster r = grey.getRaster();
		long sum = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = img.getRGB(x, y);
				int v = (299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000;
				r.setSample(x, y, 0, v);
				sum += v;
			}
		}
		if (sum < 128L * w * h) {
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					r.setSample(x, y, 0, 255 - r.getSample(x, y, 0));
		}
		BufferedImage big = new BufferedImage(w * SCALE + 2 * BORDER, h * SCALE + 2 * BORDER, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = big.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, big.getWidth(), big.getHeight());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(grey, BORDER, BORDER, w * SCALE, h * SCALE, null);
		g.dispose();
		return big;
	}
}
