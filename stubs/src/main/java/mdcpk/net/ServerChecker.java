// Replacement for the absent mdcpk library: reachability of the AI server and validity of the login session.
package mdcpk.net;

import com.google.gson.JsonObject;

import mdcpk.cmn.Config;
import mdcpk.etc.Pair;
import mdcpk.mod.UserModel;

public final class ServerChecker
{
	private ServerChecker()
	{
	}

	/** (true, url) when the AI server at common/server/AI/connect accepts a connection. */
	public static Pair<Boolean, String> checAIServerAlive()
	{
		String url = Config.getInstance().getString("common/server/AI/connect").trim();
		if (url.isEmpty())
			return new Pair<>(false, "The AI server address is not set (common/server/AI/connect).");
		HttpPostMessenger m = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, url, "");
		m.setTimeout(3000, 3000);
		if (!m.checkConnection())
			return new Pair<>(false, "Unable to connect to the AI server : " + url);
		return new Pair<>(true, url);
	}

	/**
	 * Asks the login/report server whether the user's session is still valid:
	 * POST /checkSession {"sessionId","userId"} answered by {"result":bool,"message":str}.
	 */
	public static Pair<Boolean, String> checSession(UserModel user)
	{
		if (user == null || user.getSessionId() == null || user.getSessionId().isBlank())
			return new Pair<>(false, "No user is logged in.");
		String url = Config.getInstance().server().getLoginReportUrl();
		HttpPostMessenger m = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, url, "/checkSession");
		m.setTimeout(3000, 5000);
		JsonObject req = new JsonObject();
		req.addProperty("sessionId", user.getSessionId());
		req.addProperty("userId", user.getId());
		APIResult res = m.requestPost(req);
		if (!res.isSuccess())
			return new Pair<>(false, res.getErrorAsString());
		JsonObject reply = res.getResultAsJsonObject();
		if (reply == null || !reply.has("result"))
			return new Pair<>(false, "Invalid reply from the login server.");
		boolean ok = reply.get("result").getAsBoolean();
		String msg = reply.has("message") && !reply.get("message").isJsonNull() ? reply.get("message").getAsString() : "";
		return new Pair<>(ok, ok ? "" : (msg.isEmpty() ? "The session has expired." : msg));
	}
}
