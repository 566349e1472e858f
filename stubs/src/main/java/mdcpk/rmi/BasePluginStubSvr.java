// Replacement for the absent mdcpk library: base of a plug-in's own RMI server (binds its stub in a local registry).
package mdcpk.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

import mdcpk.util.ui.RmiConnectionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePluginStubSvr<T extends Remote> {
	private static final Logger log = LoggerFactory.getLogger(BasePluginStubSvr.class);

	private final String stubName;
	private final int rmiPort;
	/** The served object, held so that it stays reachable while bound. */
	private T stub;

	protected BasePluginStubSvr(String stubName, int port) {
		this.stubName = stubName;
		this.rmiPort = port;
	}

	/** The remote object to bind, or null when the plug-in serves none. */
	protected abstract T createStub() throws RemoteException;

	public int getRmiPort() {
		return rmiPort;
	}

	public String getStubName() {
		return stubName;
	}

	/** Creates the stub and binds it under the stub name in the registry on the port; true when bound. */
	public synchronized boolean start() {
		try {
			stub = createStub();
			if (stub == null) {
				log.info("{}: no stub to serve, nothing bound", stubName);
				return false;
			}
			Remote exported = stub instanceof RemoteObject ? stub : UnicastRemoteObject.exportObject(stub, 0);
			RmiConnectionManager.getOrCreateRegistry(rmiPort).rebind(stubName, exported);
			log.info("{} bound on RMI port {}", stubName, rmiPort);
			return true;
		} catch (Exception e) {
			log.warn("{}: binding on port {} failed: {}", stubName, rmiPort, e.toString());
			return false;
		}
	}
}
