// Stand-in for ECF's org.eclipse.ecf.provider.generic.TCPServerSOContainer (the ECF provider is not served):
// the defaults Debet Plus reads and a server container that a TCPServerSOContainerGroup serves at a path.
package org.eclipse.ecf.provider.generic;

public class TCPServerSOContainer {
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 3282;
	public static final int DEFAULT_KEEPALIVE = 30000;

	private final String id;

	public TCPServerSOContainer(String id, TCPServerSOContainerGroup group, String path, int keepAlive) {
		this.id = id;
		group.add(path, this);
	}

	public String getID() {
		return id;
	}
}
