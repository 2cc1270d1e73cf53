/*
 * Bundle activator that keeps its instance in a static field from construction until stop(), which
 * clears the field before the superclass stops the bundle.
 */
package org.ixvefen.DebetApp;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Активатор плагина org.ixvefen.DebetApp
 */
public class DebetAppPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.ixvefen.DebetApp"; //$NON-NLS-1$

	private static DebetAppPlugin plugin;

	public DebetAppPlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static DebetAppPlugin getDefault() {
		return plugin;
	}
}
