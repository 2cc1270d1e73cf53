package org.ixvefen.DebetApp.ecf;

import org.eclipse.ecf.provider.generic.TCPServerSOContainer;
import org.eclipse.ecf.provider.generic.TCPServerSOContainerGroup;

/**
 * ECF generic server of Debet Plus: a container group listening on host:port
 * that serves the container ecftcp://host:port/name, which the collaboration clients join.
 */
public class DpECFGenericServer {

	TCPServerSOContainerGroup serverGroup = null;
	TCPServerSOContainer server = null;

	public void start(String host, int port, String name, int keepAlive) throws Exception {
		serverGroup = new TCPServerSOContainerGroup(host, port);
		server = new TCPServerSOContainer("ecftcp://" + host + ":" + port + name, serverGroup, name, keepAlive);
		serverGroup.putOnTheAir();
	}
}
