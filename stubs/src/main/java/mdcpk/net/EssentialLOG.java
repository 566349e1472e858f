// Replacement for the absent mdcpk library: audit lines (who did what to which study) on the "audit" logger.
package mdcpk.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mdcpk.mod.UserModel;

public final class EssentialLOG
{
	public enum LOG_OP { saveReport, certReport, deleteReport, saveAI }

	private static final Logger audit = LoggerFactory.getLogger("audit");
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "audit-log");
		t.setDaemon(true);
		return t;
	});

	private EssentialLOG()
	{
	}

	public static void log(UserModel user, LOG_OP op, String detail, String extra)
	{
		String id = user != null ? user.getId() : "-";
		String role = user != null && user.getRole() != null ? user.getRole().name() : "-";
		audit.info("op={} user={} role={} detail=[{}] extra=[{}]", op, id, role,
				detail == null ? "" : detail, extra == null ? "" : extra);
	}

	/** Same as {@link #log} on a background thread, in submission order. */
	public static void logAsync(UserModel user, LOG_OP op, String detail, String extra)
	{
		worker.execute(() -> log(user, op, detail, extra));
	}
}
