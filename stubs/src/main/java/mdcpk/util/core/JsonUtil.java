// Replacement for the absent mdcpk library: gson helpers.
package mdcpk.util.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class JsonUtil
{
	private JsonUtil()
	{
	}

	public static Gson createGson()
	{
		return new GsonBuilder().serializeSpecialFloatingPointValues().create();
	}

	/** The parsed object, or null when the text is null, not JSON, or not an object. */
	public static JsonObject str2jsonobject(String s)
	{
		if(s == null || s.isBlank())
		{
			return null;
		}
		try
		{
			JsonElement e = JsonParser.parseString(s);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		}
		catch(RuntimeException e)
		{
			return null;
		}
	}
}
