package mview.plugin.dat;

import java.util.StringJoiner;

import com.google.gson.JsonObject;

/** Applies the BI-RADS results stored in a loaded report back onto the current session's images. */
public interface IReportSessionApplier {

	/** Reads "biradsdata_list" and "diag_list" of source; sj collects the messages of the load. */
	void applyBiRadsDiag(JsonObject source, StringJoiner sj);
}
