// Stand-in for the AI inference server: lesion diagnosis, segmentation and Grad-CAM from the received pixels, and the custom-segmentation store.
package standin;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * POST /reqDiag (one ROI image, height 384), /v1/breast/us/classification-batch and /segmentation-batch
 * (whole grey images), /segmentAdd and /segmentResult (kept in memory per SOPId). Every reply is a JSON object.
 */
public final class AiServer extends JsonHttp
{
	/** Side of the square model input the V1 Grad-CAM grid refers to. */
	private static final int MODEL_INPUT = 224;
	private static final Gson GSON = new Gson();
	private static boolean openCvLoaded;

	private final Map<String, JsonObject> segments = new ConcurrentHashMap<>();

	private AiServer(int port)
	{
		super(port);
		route("/reqDiag", this::reqDiag);
		route("/v1/breast/us/classification-batch", req -> batch(req, true));
		route("/v1/breast/us/segmentation-batch", req -> batch(req, false));
		route("/segmentAdd", this::segmentAdd);
		route("/segmentResult", this::segmentResult);
		server.start();
	}

	/** Serves on 127.0.0.1:port (0 picks a free port). */
	public static AiServer start(int port)
	{
		synchronized (AiServer.class) {
			if (!openCvLoaded) {
				nu.pattern.OpenCV.loadLocally();
				openCvLoaded = true;
			}
		}
		return new AiServer(port);
	}

	/** Legacy: {"rect":[R0]} with scores, Grad-CAM image, lesion box and polygon as strings in the ROI's pixels. */
	private JsonObject reqDiag(JsonObject req)
	{
		Mat gray = decode(text(req, "imgData"));
		if (gray == null)
			throw new IllegalArgumentException("imgData is not a Base64 image");
		LesionFinder.Lesion l = LesionFinder.find(gray, null);
		JsonObject r0 = new JsonObject();
		r0.addProperty("disease", l == null ? 0.0 : l.disease);
		r0.addProperty("malignant", l == null ? 0.0 : l.malignant);
		JsonArray polygons = new JsonArray();
		if (l != null) {
			r0.addProperty("gradCam", heatMap(l, gray.cols(), gray.rows()));
			JsonArray rects = new JsonArray();
			rects.add(l.box.x + "," + l.box.y + "," + (l.box.x + l.box.width) + "," + (l.box.y + l.box.height));
			r0.add("diseaseRect", rects);
			StringBuilder vertex = new StringBuilder();
			for (Point p : l.outline)
				vertex.append(vertex.length() == 0 ? "" : " ").append(Math.round(p.x)).append(',').append(Math.round(p.y));
			JsonObject p = new JsonObject();
			p.addProperty("vertex", vertex.toString());
			p.addProperty("majorAxis", Math.round(l.axis1.x) + "," + Math.round(l.axis1.y) + " " + Math.round(l.axis2.x) + "," + Math.round(l.axis2.y));
			p.addProperty("area", l.area);
			p.addProperty("sharpnessBR", l.sharpness);
			p.addProperty("sizeRatioBR", l.sizeRatio);
			p.addProperty("ovalityBR", l.ovality);
			p.addProperty("irregularityBR", l.irregularity);
			p.addProperty("haloIntensityBR", l.haloIntensity);
			p.add("convexDefectsBR", GSON.toJsonTree(l.convexDefects));
			p.add("marginAnglesBR", GSON.toJsonTree(l.marginAngles));
			p.addProperty("massFatIntensityRatioBR", l.echoRatio);
			p.addProperty("calcificityBR", l.calcificity);
			p.addProperty("acousticRatioBR", l.acousticRatio);
			polygons.add(p);
		}
		r0.add("polygons", polygons);
		JsonArray rect = new JsonArray();
		rect.add(r0);
		JsonObject reply = new JsonObject();
		reply.add("rect", rect);
		return reply;
	}

	/** V1: one result per image_list entry, "index" echoed, "error" always a string. */
	private JsonObject batch(JsonObject req, boolean classify)
	{
		JsonArray result = new JsonArray();
		JsonElement list = req.get("image_list");
		if (list != null && list.isJsonArray()) {
			for (JsonElement e : list.getAsJsonArray()) {
				if (!e.isJsonObject() || !e.getAsJsonObject().has("index"))
					continue;
				JsonObject img = e.getAsJsonObject();
				JsonObject out = new JsonObject();
				out.add("index", img.get("index"));
				Mat gray = decode(text(img, "image_data"));
				if (gray == null) {
					out.addProperty("error", "image_data is not a Base64 image");
				} else {
					out.addProperty("error", "");
					if (classify)
						classify(out, gray);
					else
						segment(out, gray, corners(img.get("origin_roi")));
				}
				result.add(out);
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("version", "1.0");
		reply.addProperty("model_name", "dark-lesion-contour");
		reply.add("result", result);
		return reply;
	}

	/** Scores; when a lesion is found, its box with a margin as origin_roi and an 8 x 8 Grad-CAM over it. */
	private static void classify(JsonObject out, Mat gray)
	{
		LesionFinder.Lesion l = LesionFinder.find(gray, null);
		out.addProperty("disease", l == null ? 0.0 : l.disease);
		out.addProperty("malignant", l == null ? 0.0 : l.malignant);
		JsonArray rects = new JsonArray();
		if (l != null) {
			Rect b = l.box;
			int mx = Math.max(16, b.width / 2), my = Math.max(16, b.height / 2);
			int x1 = Math.max(0, b.x - mx), y1 = Math.max(0, b.y - my);
			int x2 = Math.min(gray.cols(), b.x + b.width + mx), y2 = Math.min(gray.rows(), b.y + b.height + my);
			JsonObject rc = new JsonObject();
			rc.add("fitted_roi", ints(b.x, b.y, b.x + b.width, b.y + b.height));
			rc.add("origin_roi", ints(x1, y1, x2, y2));
			rc.addProperty("devide_point", 0.5);
			rects.add(rc);
			out.add("gradCam", gradCam(l, x1, y1, x2 - x1, y2 - y1));
		}
		out.add("diseaseRect", rects);
	}

	/** The lesion outline inside origin_roi (whole image if none) in image pixels; [] when nothing is found. */
	private static void segment(JsonObject out, Mat gray, Rect roi)
	{
		LesionFinder.Lesion l = LesionFinder.find(gray, roi);
		JsonArray polygons = new JsonArray();
		if (l != null) {
			JsonArray xs = new JsonArray(), ys = new JsonArray();
			for (Point p : l.outline) {
				xs.add(Math.round(p.x));
				ys.add(Math.round(p.y));
			}
			JsonObject p = new JsonObject();
			p.addProperty("vtx_index", 0);
			p.addProperty("total_point", l.outline.length);
			p.add("x_point", xs);
			p.add("y_point", ys);
			polygons.add(p);
		}
		out.add("polygons", polygons);
	}

	/** The ROI (rx, ry, rw, rh) is letterboxed, centred, into a square model input; the grid covers that square. */
	private static JsonObject gradCam(LesionFinder.Lesion l, int rx, int ry, int rw, int rh)
	{
		double side = Math.max(rw, rh);
		double scale = MODEL_INPUT / side;
		double padX = (side - rw) / 2, padY = (side - rh) / 2;
		int tx = (int) Math.round(padX * scale), ty = (int) Math.round(padY * scale);
		JsonObject g = new JsonObject();
		g.add("tf_roi_rect", ints(tx, ty, tx + (int) Math.round(rw * scale), ty + (int) Math.round(rh * scale)));
		g.add("org_roi_rect", ints(rx, ry, rx + rw, ry + rh));
		g.add("weight_size", ints(8, 8));
		g.add("tf_input_size", ints(MODEL_INPUT, MODEL_INPUT));
		g.add("weight", GSON.toJsonTree(LesionFinder.camGrid(l, rx - padX, ry - padY, side / 8, side / 8)));
		return g;
	}

	/** Legacy Grad-CAM: the grid over the whole ROI, JET colours, PNG with red and blue stored swapped (the client swaps them back). */
	private static String heatMap(LesionFinder.Lesion l, int w, int h)
	{
		float[][] grid = LesionFinder.camGrid(l, 0, 0, w / 8.0, h / 8.0);
		Mat m = new Mat(8, 8, CvType.CV_32F);
		for (int i = 0; i < 8; i++)
			m.put(i, 0, grid[i]);
		Imgproc.resize(m, m, new Size(w, h));
		Mat m8 = new Mat();
		m.convertTo(m8, CvType.CV_8U, 255);
		Mat jet = new Mat();
		Imgproc.applyColorMap(m8, jet, Imgproc.COLORMAP_JET);
		Imgproc.cvtColor(jet, jet, Imgproc.COLOR_BGR2RGB);
		MatOfByte png = new MatOfByte();
		Imgcodecs.imencode(".png", jet, png);
		return Base64.getEncoder().encodeToString(png.toArray());
	}

	private JsonObject segmentAdd(JsonObject req)
	{
		String sop = text(req, "SOPId");
		JsonElement auto = req.get("auto_seg_list"), custom = req.get("custom_seg_list");
		if (sop == null || sop.isBlank() || auto == null || !auto.isJsonArray() || custom == null || !custom.isJsonArray())
			return refusal("SOPId, auto_seg_list and custom_seg_list are required.");
		JsonObject stored = new JsonObject();
		stored.add("auto_seg_list", auto.deepCopy());
		stored.add("custom_seg_list", custom.deepCopy());
		segments.put(sop, stored);
		JsonObject reply = new JsonObject();
		reply.addProperty("result", true);
		return reply;
	}

	private JsonObject segmentResult(JsonObject req)
	{
		String sop = text(req, "SOPId");
		JsonObject stored = sop == null ? null : segments.get(sop);
		if (stored == null)
			return refusal("No segmentation is stored for this SOPId.");
		JsonObject reply = stored.deepCopy();
		reply.addProperty("result", true);
		return reply;
	}

	/** The Base64 image (optional data: prefix) as an 8-bit grey Mat; null when it is not one. */
	private static Mat decode(String b64)
	{
		if (b64 == null || b64.isBlank())
			return null;
		if (b64.startsWith("data:") && b64.contains(","))
			b64 = b64.substring(b64.indexOf(',') + 1);
		try {
			Mat m = Imgcodecs.imdecode(new MatOfByte(Base64.getMimeDecoder().decode(b64)), Imgcodecs.IMREAD_GRAYSCALE);
			return m.empty() ? null : m;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** [x1,y1,x2,y2] as a rectangle; null when absent or empty. */
	private static Rect corners(JsonElement e)
	{
		if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 4)
			return null;
		JsonArray a = e.getAsJsonArray();
		int x1 = a.get(0).getAsInt(), y1 = a.get(1).getAsInt(), x2 = a.get(2).getAsInt(), y2 = a.get(3).getAsInt();
		return x2 > x1 && y2 > y1 ? new Rect(x1, y1, x2 - x1, y2 - y1) : null;
	}

	private static String text(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	private static JsonArray ints(int... v)
	{
		JsonArray a = new JsonArray();
		for (int i : v)
			a.add(i);
		return a;
	}
}
