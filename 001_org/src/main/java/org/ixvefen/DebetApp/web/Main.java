package org.ixvefen.DebetApp.web;

import org.ixvefen.DebetApp.DebetApp;

/**
 * Entry class of the web desktop: the thinwire servlet runs main() for each new web session,
 * in that session's thread, and the web application of Debet Plus is created there.
 */
public class Main {

	public static void main(String[] args) {
		new Main().start1();
	}

	public void start1() {
		DebetApp.getDefault().createWebApp();
	}
}
