/*
 * Static and instance factories hand script code ready-made Java helpers. They build database
 * exporters and importers bound to the application's shared DB manager, and adapters and listeners
 * that route SWT events back into script objects through a JSEngine. They also parse and compare
 * OSGi versions and open Access databases. Each factory that takes no engine builds a fresh
 * JSEngine for its adapter or listener.
 */
package org.ixvefen.utils;

import com.healthmarketscience.jackcess.Database;

import java.io.File;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.custom.DpIconContainer;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

public class DpUtils {

	public static DpDbToXML getDBExporter() {
		return new DpDbToXML(DebetApp.getDefault().getDBManager());
	}

	public static DpDBToMDB getMDBExporter() {
		return new DpDBToMDB(DebetApp.getDefault().getDBManager());
	}

	public static DpProgressAdapter getProgressAdapter(Object scrObj) {
		return new DpProgressAdapter(new JSEngine(), scrObj);
	}
	
	public static DpDbFromXML getDBImporter() {
		return new DpDbFromXML(DebetApp.getDefault().getDBManager());
	}

	public static DpDBFromMDB getMDBImporter() {
		return new DpDBFromMDB(DebetApp.getDefault().getDBManager());
	}

	public static DpDBFromJDBC getJDBCImporter() {
		return new DpDBFromJDBC(DebetApp.getDefault().getDBManager());
	}
	
	
	public static DpSelectionAdapter getSelectionAdapter(Object scrObj) {
			return new DpSelectionAdapter(new JSEngine(), scrObj);
	}
	
	
	public static Version getVersionFromString(String sVer) {
		return Version.parseVersion(sVer);
	}
	
	
	/**
	 * Returns a negative, zero or positive int as OSGi ordering places sVer1 before, equal to or
	 * after sVer2; "1.2" against "1.10.0" compares minor 2 with 10 and gives a negative result.
	 */
	public static int compareVersion(String sVer1, String sVer2) {
		Version ver1 = Version.parseVersion(sVer1);
		Version ver2 = Version.parseVersion(sVer2);
		return ver1.compareTo(ver2);
	}


	/**
	 * Any failure, such as a missing or unreadable file, is printed to stderr and reported as
	 * null, so callers must check for null.
	 */
	public static Database openMDB(final String fileName){
		try {
			return Database.open(new File(fileName));
		} catch (Exception e) {
			System.err.println(e);
		} 
		return null;
	}


	public DpIconContainer createIconDialog(Shell parentShell){
		return new DpIconContainer(parentShell);
	}

	public Listener createListener(Object handler, final String funcName){
		return createListener(new JSEngine(), handler, funcName);
	}

	/**
	 * The returned listener calls funcName on handler with the SWT event as its only argument each
	 * time the event fires.
	 */
	public Listener createListener(JSEngine jsEng, Object handler, final String funcName){
		final JSEngine jsEngRef = jsEng;  
		final Object handlerRef = handler;

		Listener listener = new Listener(){
			public void handleEvent(Event event){
				jsEngRef.callObjectMethod(handlerRef, funcName, new Object[] { event } );
			}
		};
		return listener;
	}
}
