/*
 * Turns a Grad-CAM JSON object into a flat float array plus its grid size and input-space
 * metadata. parse reads each key in turn. A missing key or a wrong-length array clears a single
 * validity flag, but parsing continues with the rest. The weights are copied into a float array
 * only when every check passed, and arrays for missing keys stay all zeros in the Result.
 */
package mview.plugin.alg;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse Grad-CAM JSON 'weight' into a float[] matrix and metadata.
 */
public final class GradCamWeightParser {

    private static final Logger log = LoggerFactory.getLogger(GradCamWeightParser.class);

    private GradCamWeightParser() { }

    /**
     * Final-field holder returned by parse; weight is null whenever valid is false and otherwise
     * holds the weight grid's rows laid end to end.
     */
    public static final class Result {
        public final boolean valid;
        public final float[] weight;
        public final int[] weightSize;     // h, w
        public final int[] tfInputSize;
        public final int[] tfRoiRect;      // x1,y1,x2,y2

        Result(boolean valid, float[] w, int[] ws, int[] ti, int[] roi) {
            this.valid = valid;
            this.weight = w;
            this.weightSize = ws;
            this.tfInputSize = ti;
            this.tfRoiRect = roi;
        }
    }

    /**
     * Gson throws when a value is not an array or an entry is not a number; those errors are not
     * caught here and reach the caller.
     */
    public static Result parse(JsonObject jsoGradCam) {

        boolean bValid = true;

        int[] weight_size = new int[] {0, 0};
        int[] tf_input_size = new int[] {0, 0};
        int[] tf_roi_rect = new int[] {0, 0, 0, 0};
        int[] org_gradcam_roi_rect = new int[] {0, 0, 0, 0};

        List<Float> weights = new ArrayList<>();

        // 1) roi (tf input space)
        if (jsoGradCam.has("tf_roi_rect")) {
            final JsonArray jsaTfRoi = jsoGradCam.get("tf_roi_rect").getAsJsonArray();
            if (jsaTfRoi.size() != 4) {
                log.trace("tf_roi_rect size is wrong");
                bValid = false;
            } else {
                for (int i = 0; i < 4; i++) {
                    tf_roi_rect[i] = jsaTfRoi.get(i).getAsInt();
                }
            }
        } else {
            log.trace("no key : tf_roi_rect");
            bValid = false;
        }

        if (jsoGradCam.has("org_roi_rect")) {
            final JsonArray jsaOrRoi = jsoGradCam.get("org_roi_rect").getAsJsonArray();
            if (jsaOrRoi.size() != 4) {
                log.trace("org_roi_rect size is wrong");
                bValid = false;
            } else {
                for (int i = 0; i < 4; i++) {
                    org_gradcam_roi_rect[i] = jsaOrRoi.get(i).getAsInt();
                }
            }
        } else {
            log.trace("no key : org_roi_rect");
            bValid = false;
        }

        // 2) weight size
        if (jsoGradCam.has("weight_size")) {
            // weight_size must be parsed before weight, because the height and width checks below
            // compare against it.
            final JsonArray jsaWeightSize = jsoGradCam.get("weight_size").getAsJsonArray();
            if (jsaWeightSize.size() != 2) {
                log.trace("weight_size size is wrong");
                bValid = false;
            } else {
                for (int i = 0; i < 2; i++) {
                    weight_size[i] = jsaWeightSize.get(i).getAsInt();
                }
            }
        } else {
            log.trace("no key : weight_size");
            bValid = false;
        }

        // 3) tfinputsize
        if (jsoGradCam.has("tf_input_size")) {
            final JsonArray jsaTfInput = jsoGradCam.get("tf_input_size").getAsJsonArray();
            if (jsaTfInput.size() != 2) {
                log.trace("tf_input_size size is wrong");
                bValid = false;
            } else {
                for (int i = 0; i < 2; i++) {
                    tf_input_size[i] = jsaTfInput.get(i).getAsInt();
                }
            }
        } else {
            log.trace("no key : tf_input_size");
            bValid = false;
        }

        // 4) weight data
        if (jsoGradCam.has("weight")) {
            weights.clear();
            final JsonArray jsaWeight = jsoGradCam.get("weight").getAsJsonArray();

            // A mismatch only clears the flag; all rows are still flattened so the total-count
            // check can run.
            if (weight_size[0] != jsaWeight.size()) {
                log.trace("weight height size is wrong");
                bValid = false;
            }

            for (int y = 0; y < jsaWeight.size(); y++) {
                final JsonArray jsaWeightinner = jsaWeight.get(y).getAsJsonArray();
                if (weight_size[1] != jsaWeightinner.size()) {
                    log.trace("weight width size is wrong");
                    bValid = false;
                }

                // Values are appended row after row, so when every row has the expected width,
                // element (y, x) lands at index y * width + x.
                for (int x = 0; x < jsaWeightinner.size(); x++) {
                    final float fWeight = jsaWeightinner.get(x).getAsFloat();
                    weights.add(fWeight);
                }
            }

            // Also catches ragged rows: weight_size [2,3] with rows of 3 and 2 values yields 5
            // elements against 6 expected.
            if (weight_size[0] * weight_size[1] != weights.size()) {
                log.trace("weights elements size{} is not match to weight_size({}x{})", weights.size(), weight_size[1], weight_size[0]);
                bValid = false;
            }
        } else {
            log.trace("no key : weight");
            bValid = false;
        }

        // Stays null when any check failed, so callers must test valid before reading it.
        float[] weight = null;
        if (bValid) {
            weight = new float[weights.size()];
            for (int i = 0; i < weights.size(); i++) {
                if (weights.get(i) == null) {
                    weight[i] = Float.NaN;
                } else {
                    weight[i] = weights.get(i);
                }
            }
        }

        return new Result(bValid, weight, weight_size, tf_input_size, tf_roi_rect);
    }
}
