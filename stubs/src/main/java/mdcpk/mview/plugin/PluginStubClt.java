// Replacement for the absent mdcpk library: the plug-in's RMI client of the host viewer.
package mdcpk.mview.plugin;

import java.rmi.registry.LocateRegistry;

import mdcpk.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the host's {@link IRmiStubPduPlugin} in the registry named by the settings
 * {@code mview/rmi/host}, {@code mview/rmi/port} and {@code mview/rmi/name}.
 */
public final class PluginStubClt {
	private static final Logger log = LoggerFactory.getLogger(PluginStubClt.class);
	private static final PluginStubClt instance = new PluginStubClt();

	private volatile IRmiStubPduPlugin pdu;

	private PluginStubClt() {
	}

	public static PluginStubClt getInstance() {
		return instance;
	}

	/** Connects to the host; returns false (and stays disconnected) when the host is not there. */
	public synchronized boolean connect() {
		Config cfg = Config.getInstance();
		String host = cfg.getString("mview/rmi/host", "127.0.0.1");
		int port = cfg.getInt("mview/rmi/port", 18099);
		String name = cfg.getString("mview/rmi/name", "MViewPdu");
		try {
			pdu = (IRmiStubPduPlugin) LocateRegistry.getRegistry(host, port).lookup(name);
			log.info("Connected to host stub {} at {}:{}", name, host, port);
			return true;
		} catch (Exception e) {
			pdu = null;
			log.warn("Host stub {} at {}:{} not reachable: {}", name, host, port, e.toString());
			return false;
		}
	}

	public boolean isConnected() {
		return pdu != null;
	}

	/** The host's stub, or null when it cannot be reached. */
	public IRmiStubPduPlugin getPduObj() {
		if (pdu == null)
			connect();
		return pdu;
	}
}
