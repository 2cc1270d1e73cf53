// Stand-in for the ECF collaboration example's org.eclipse.ecf.internal.example.collab.CollabClient (not served):
// connecting asks the generic server at the URI's host and port for the container at the URI's path
// and fails when none answers.
package org.eclipse.ecf.internal.example.collab;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;

import org.eclipse.core.resources.IResource;

public class CollabClient {
	private static final CollabClient client = new CollabClient();

	public static CollabClient getDefault() {
		return client;
	}

	public void createAndConnectClient(String type, String uri, String nickname, Object connectData, IResource resource) throws Exception {
		URI target = new URI(uri);
		try (Socket s = new Socket(target.getHost(), target.getPort())) {
			s.setSoTimeout(30000);
			new PrintWriter(s.getOutputStream(), true).println(target.getPath());
			String id = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
			if (id == null || id.isEmpty())
				throw new Exception("no container " + uri);
		}
	}
}
