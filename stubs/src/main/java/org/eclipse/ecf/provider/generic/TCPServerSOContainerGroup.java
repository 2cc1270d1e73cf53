// Stand-in for ECF's org.eclipse.ecf.provider.generic.TCPServerSOContainerGroup (the ECF provider is not served):
// a TCP listener on host:port; a client sends the path of a container in one line and gets back
// the container's id, or an empty line when no container is served at that path.
package org.eclipse.ecf.provider.generic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TCPServerSOContainerGroup {
	private final String name;
	private final int port;
	private final Map<String, TCPServerSOContainer> containers = new ConcurrentHashMap<String, TCPServerSOContainer>();

	public TCPServerSOContainerGroup(String name, int port) {
		this.name = name;
		this.port = port;
	}

	void add(String path, TCPServerSOContainer container) {
		containers.put(path, container);
	}

	public void putOnTheAir() throws IOException {
		final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(name));
		Thread listener = new Thread("ECF generic server " + name + ":" + port) {
			public void run() {
				while (!socket.isClosed()) {
					try (Socket s = socket.accept()) {
						// One text line each way here, while ECF's generic server exchanges
						// serialized connect messages.
						String path = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
						TCPServerSOContainer c = (path == null) ? null : containers.get(path);
						PrintWriter out = new PrintWriter(s.getOutputStream(), true);
						out.println(c == null ? "" : c.getID());
					} catch (IOException e) {
					}
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
	}
}
