/*
 * A single-instance RMI stub server for the "BUS" plugin, created with its name and port. It
 * supplies no stub object, and it unbinds itself using the base class's port and stub name.
 */
package mview.plugin.bus;

import java.rmi.RemoteException;

import mdcpk.mview.plugin.IRmiStubPduPlugin;
import mdcpk.rmi.BasePluginStubSvr;
import mdcpk.util.ui.RmiConnectionManager;

/**
 * BUS 프로젝트 전용 RMI Stub 서버.
 * 포트 32312로 별도 등록.
 */
public class PluginStubSvr extends BasePluginStubSvr<IRmiStubPduPlugin> {

	private static final PluginStubSvr instance = new PluginStubSvr();

	private PluginStubSvr() {
		super("MVWPLUGIN2", 32312);
	}

	public static PluginStubSvr getInstance() {
		return instance;
	}

	@Override
	protected IRmiStubPduPlugin createStub() throws RemoteException {
		// 제공하는 스텁 없음
		return null;
	}

	protected String getPluginIdentifier() {
		return "BUS";
	}

	protected void unbindFromRegistry() {
		RmiConnectionManager.unbindStub(getRmiPort(), getStubName());
	}
}
