// Stand-in for the Eclipse Update Manager's org.eclipse.update.standalone.InstallCommand, removed from
// Eclipse and served by no registry: a plain stand-in; installing a feature from an update site is not
// available, so run installs nothing and reports false.
package org.eclipse.update.standalone;

import org.eclipse.core.runtime.IProgressMonitor;

public class InstallCommand {
	public InstallCommand(String featureId, String version, String fromSite, String toSite, String verifyOnly) throws Exception {
	}

	public boolean run(IProgressMonitor monitor) {
		return false;
	}

	/**
	 * Does nothing in this stub, unlike the Update Manager, which applies the pending
	 * configuration changes to the running platform.
	 */
	public void applyChangesNow() {
	}
}
