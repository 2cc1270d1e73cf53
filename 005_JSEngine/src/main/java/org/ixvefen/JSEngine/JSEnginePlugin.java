package org.ixvefen.JSEngine;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in class of the script engine. The engine is packed in the
 * bundle org.ixvefen.DebetApp, so this class only gives the engine
 * the workbench it shows its errors in.
 */
public class JSEnginePlugin extends AbstractUIPlugin {

	private static final JSEnginePlugin plugin = new JSEnginePlugin();

	public static JSEnginePlugin getDefault() {
		return plugin;
	}
}
