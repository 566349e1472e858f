// Replacement for the absent mdcpk library: objects that save themselves to and load from JSON.
package mdcpk.cmn;

import com.google.gson.JsonObject;

public interface IJsonArchive
{
	boolean saveJson(JsonObject jso);

	boolean loadJson(JsonObject jso);

	/** Reads the older JSON layout; by default the same as {@link #loadJson(JsonObject)}. */
	default boolean loadJson_legacy(JsonObject jso)
	{
		return loadJson(jso);
	}
}
