/*
 * Exposes an execute entry point for a task element; the body is empty.
 */
package com.ixvefen.TaskManager;

import org.w3c.dom.Element;

public class DpTaskExternalExucutor {
	public void execute(Element task) {}
}
