// Stand-in for JFace's org.eclipse.jface.util.Assert, removed from current JFace and still called
// by GEF 3.2 (ActionRegistry, GraphicalViewerImpl, ZoomManager, ToolEntry, ...): the four checks
// GEF calls, done by org.eclipse.core.runtime.Assert.
package org.eclipse.jface.util;

public final class Assert {

	private Assert() {
	}

	public static void isNotNull(Object object) {
		org.eclipse.core.runtime.Assert.isNotNull(object);
	}

	public static void isNotNull(Object object, String message) {
		org.eclipse.core.runtime.Assert.isNotNull(object, message);
	}

	public static boolean isTrue(boolean expression) {
		return org.eclipse.core.runtime.Assert.isTrue(expression);
	}

	public static boolean isTrue(boolean expression, String message) {
		return org.eclipse.core.runtime.Assert.isTrue(expression, message);
	}
}
