// Replacement for the absent mdcpk library: RMI registries this program creates and the names bound in them.
package mdcpk.util.ui;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RmiConnectionManager {
	private static final Logger log = LoggerFactory.getLogger(RmiConnectionManager.class);
	/** Registries created in this JVM, by port; they are unexported once empty so the JVM can exit. */
	private static final Map<Integer, Registry> created = new HashMap<>();

	private RmiConnectionManager() {
	}

	/** The registry on the local port: the one created here, a new one, or one another program runs. */
	public static synchronized Registry getOrCreateRegistry(int port) throws RemoteException {
		Registry reg = created.get(port);
		if (reg != null)
			return reg;
		try {
			reg = LocateRegistry.createRegistry(port);
			created.put(port, reg);
			return reg;
		} catch (RemoteException e) {
			// The port is taken, most likely by a registry of another program.
			return LocateRegistry.getRegistry(port);
		}
	}

	/** Unbinds a name from the local registry on the port; false when it was not bound or not reachable. */
	public static synchronized boolean unbindStub(int port, String name) {
		try {
			Registry reg = created.containsKey(port) ? created.get(port) : LocateRegistry.getRegistry(port);
			reg.unbind(name);
			log.info("Unbound {} from RMI registry on port {}", name, port);
			Registry own = created.get(port);
			if (own != null && own.list().length == 0) {
				UnicastRemoteObject.unexportObject(own, true);
				created.remove(port);
			}
			return true;
		} catch (NotBoundException | java.rmi.ConnectException e) {
			// Not bound, or no registry runs on that port at all.
			return false;
		} catch (Exception e) {
			log.warn("Unbinding {} on port {} failed: {}", name, port, e.toString());
			return false;
		}
	}
}
