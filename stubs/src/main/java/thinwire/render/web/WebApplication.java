// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the application of one web session; start() makes it the current application of the calling thread
// and runs the main class in it, as the session's thread would.
package thinwire.render.web;

import thinwire.ui.Application;

public class WebApplication extends Application {
	private final String mainClass;
	private final String[] args;

	public WebApplication(String mainClass, String[] args) {
		this.mainClass = mainClass;
		this.args = args;
	}

	public void start() throws Exception {
		setCurrent();
		Class.forName(mainClass, true, Thread.currentThread().getContextClassLoader())
				.getMethod("main", String[].class).invoke(null, (Object) args);
	}
}
