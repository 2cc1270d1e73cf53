/*
 * Backs up an installed Eclipse RCP product, installs updates described by an update.xml in an
 * update folder, and asks a web service whether a newer build can be downloaded. The constructor
 * fixes the install path, backup path and current version, which the other methods share. update
 * runs checkForUpdate, which reads update.xml through getUpdateXML and getUpdateDir and asks the
 * user. installUpdate then copies each file or dir entry of the first source element into the
 * product directory and offers a restart. checkUpdateFromWeb runs on its own thread and hands its
 * prompt to the display thread.
 */
package org.ixvefen.DebetApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.utils.DpUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DpUpdateManager {
	DebetApp app;
	String backUpPath = null;
	String productPath = null;
	String currVer = null;
	Element updateXML = null;
	
	public DpUpdateManager(DebetApp app) {
		this.app = app;
		this.productPath = Platform.getInstallLocation().getURL().getFile();
		// "backup" is joined to the install URL path with no separator added, so the backup
		// folder's location depends on that path ending with a slash.
		this.backUpPath = this.productPath + "backup";
		this.currVer = app.getVersion();
	}
	
 	public boolean backup() {
		try {
	 		// base dir
			String sDir = backUpPath + "/product/" + currVer;
			File dir = new File(sDir);
			dir.mkdirs();
			// The second argument false grants write permission to all users, not only the owner.
			dir.setWritable(true, false);
			
			// configuration
			app.copyDir(productPath+"/configuration", sDir+"/configuration");
			
			// ini
			app.copyFile(productPath+"/DebetPlus.ini", sDir+"/DebetPlus.ini");
			
			// plugins
			backupPlugin("org.ixvefen.AlexL.JDBCManager");
			backupPlugin("org.ixvefen.JSEngine");
			backupPlugin("org.ixvefen.DebetApp");
			backupPlugin("org.ixvefen.DebetApp.rcp");
			
			return true;
		} 
		catch (Exception e) {
			// Any exception ends the backup with false, and anything copied before it stays in
			// place.
			System.err.println(e.getMessage());
		}
		return false;
	}
	
	public String getUpdateDir() {
		String sUpdDir ="";
		try {
			// If getPar returns null, toString throws and the catch leaves sUpdDir empty, so the
			// fallback below applies.
			sUpdDir = app.getPar("UPDATEDIR").toString();
		} catch (Exception e) {
			
		}		
		// With no UPDATEDIR, the working directory is the update source, unless its parent is the
		// install location; in that case an empty string means there is no update directory.
		if (sUpdDir.equals("")) {
			// source dir
			sUpdDir = new File(app.getWrkDir()).getAbsolutePath();
			// product dir
			String sParentUpdDir = new File(app.getWrkDir()).getAbsoluteFile().getParentFile().getPath();
			String sInst = Platform.getInstallLocation().getURL().getPath();
			if (sInst.equalsIgnoreCase(sParentUpdDir))
				return "";
			}
		return sUpdDir;
	}
	
	void backupPlugin(String pluginID) {
		// Null when the bundle is not installed or its location cannot be resolved, so that plugin
		// is skipped.
		String sPlugPath = getPluginPath(pluginID); 
		if (sPlugPath == null)
			return;
		File dir = new File(sPlugPath);
		// getName keeps the plugin folder's own name under the versioned plugins backup folder.
		String sDir = backUpPath + "/product/" + currVer + "/plugins/" + dir.getName();
		app.copyDir(sPlugPath, sDir);
	}
	
	public String getPluginPath(String pluginID) {
		Bundle bundle = Platform.getBundle(pluginID);
		if (bundle == null) 
			return null;
		String sPath = "";
   		try {
			URL url = FileLocator.toFileURL(bundle.getEntry(""));
			sPath = url.getFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
   		File file = new File(sPath);
   		// A path that does not exist as given is taken as relative to the install location.
   		if (!file.exists()) {
   			sPath = Platform.getInstallLocation().getURL().getPath() + sPath; 
   		}
   		return sPath;
	}
	
	public Element getUpdateXML() {
		String updDir = getUpdateDir();
		if (updDir.equals("")) {
			return null;
		}
		String sFile = updDir + "/" + "update.xml";
		// A null document means update.xml could not be read, so the user is told which directory
		// was searched.
		Document doc = DebetApp.openXmlFile(sFile, false, "");
		if (doc == null) {
			String sMsg = Messages.getString("DpUpdateManager.3")+updDir+
			Messages.getString("DpUpdateManager.4")+updDir;
			app.alert(DebetApp.UR(sMsg));
			return null;
		}
		return doc.getDocumentElement();
	}
	
	public boolean checkForUpdate(boolean bMsg) { // is update exist ?
		Element updateXML = getUpdateXML();
		if (updateXML == null)
			return false;
		// check for new version is needed
		String sVer = updateXML.getAttribute("version");
		if (sVer == null || sVer.equals(""))
			return false;
	
		boolean bReq = true;
        String sReqVer = updateXML.getAttribute("required_ver");
   		if (sReqVer != null && !sReqVer.equals("")) {
   			// bReq is false only when required_ver is present and compareVersion(required_ver,
   			// currVer) is 1 or more.
   			bReq = DpUtils.compareVersion(sReqVer, currVer) < 1;
   		}
   		
   		int bComp = DpUtils.compareVersion(sVer, currVer);
   		// The user is asked only when bReq holds and compareVersion(version, currVer) is at least
   		// 1; otherwise false, with a message only if bMsg is set.
   		if (!(bReq && bComp >= 1)) {
   			if (bMsg) {
   				String sMsg = Messages.getString("DpUpdateManager.NOT_UPDATE");
   				app.alert(DebetApp.UR(sMsg));
   			}
   			return false;
   		}
   		
   		String sMsg = DebetApp.UR(Messages.getString("DpUpdateManager.EXIST_NEW_VERSION"));
   		String sNewVer = DebetApp.UR(Messages.getString("DpUpdateManager.NEW_VERSION")) + " - " + sVer;
   		String sCurrVer = DebetApp.UR(Messages.getString("DpUpdateManager.CURRENT_VERSION")) + " - " + currVer;
   		String runUpdater = DebetApp.UR(Messages.getString("DpUpdateManager.UPDATE"));
        // On GTK the box gets no style flag; on other window systems it is kept on top.
        DpMsgBox msg = new DpMsgBox(app.getEclipse(), "yn", Platform.getWS().equals("gtk")
        	   ? SWT.NONE : SWT.ON_TOP );
        msg.setText(Messages.getString("DebetApp.PRODUCTNAME"));
        msg.setMessage(sMsg + "\n" + sNewVer + "\n" + sCurrVer + "\n" + runUpdater);
    	msg.open();
    	// Any answer other than "y" counts as declining the update.
    	if (msg.getResult().equalsIgnoreCase("y"))
    		return true;
    	return false;
	}
	
	public void update() {
		if (!checkForUpdate(false)) // is update exist ?
			return;

		// installUpdate reads update.xml again instead of reusing the element checked above.
		installUpdate();         // install current update
	}

	public void installUpdate() {
		Element updXML = getUpdateXML();
		if (updXML == null)
			return;
		
		NodeList nodes = updXML.getElementsByTagName("source");
        if (nodes.getLength() == 0)
        	return;
        // Only the children of the first source element are processed.
        NodeList sources = nodes.item(0).getChildNodes();
        if (sources.getLength() == 0)
        	return;
        
        for (int i = 0; i < sources.getLength(); i++) {
        	// The instanceof test skips text and whitespace nodes between entries.
        	if (sources.item(i) instanceof Element) {
	        	Element source = (Element)sources.item(i);
	    		String type = source.getNodeName();
	    		// Other element names are ignored, and the results of installFile and installDir
	    		// are not checked, so one failed entry does not stop the rest.
	    		if (type.equals("file"))
	    			installFile(source);
	    		else if (type.equals("dir"))
	    			installDir(source);
        	}
       }
       endUpdate();
	}	
	
	protected boolean installFile(Element xml) {
		String updDir = getUpdateDir();
		String sFile = xml.getAttribute("src");

		if (sFile == null || sFile.equals(""))
			return false;
		// When the update directory is not the working directory, everything up to and including
		// the first "../" is dropped, so src "../plugins/a.jar" with update dir /mnt/upd reads
		// /mnt/upd/plugins/a.jar.
		if (!updDir.equalsIgnoreCase(new File(app.getWrkDir()).getAbsolutePath())) {
			int k = sFile.indexOf("../");
			if (k != -1)
				sFile = sFile.substring(k+3);
		}
	    String sFullFile = updDir + "/" + sFile;

	    File file = new File(sFullFile);
		// A missing source returns true, so it is skipped rather than treated as an error.
		if (!file.exists()) // source file does not exist
			return true; // go to next source
		// The destination always drops the first "../", so "../plugins/a.jar" is written to
		// productPath/plugins/a.jar.
		int k = sFile.indexOf("../");
		if (k != -1)
			sFile = sFile.substring(k+3);
		
		String sDstFile = productPath +"/" + sFile;		
		// False when the destination resolves outside the product directory, and nothing is
		// copied.
		if (!isInProductDir(sDstFile))
			return false;
		app.copyFile(sFullFile, sDstFile);	

		return true;
	}
	
	protected boolean installDir(Element xml) {
		String updDir = getUpdateDir();
		String sFile = xml.getAttribute("src");
        if (sFile == null || sFile.equals(""))
			return false;
        if (!updDir.equalsIgnoreCase(new File(app.getWrkDir()).getAbsolutePath())) {
        	int k = sFile.indexOf("../");
        	if (k != -1)
        		sFile = sFile.substring(k+3);
        }
        String sFullFile = updDir + "/" + sFile;
		
        File dir = new File(sFullFile);
		if (!dir.exists() || !dir.isDirectory()) // source dir does not exist
			return true; // go to next source
    	
		String sCond = xml.getAttribute("cond");
		// Entries marked cond="server" are installed only on a server installation.
		if (sCond != null && sCond.equals("server")) {
			if (!isServer())
				return true;
		}
		int k = sFile.indexOf("../");
		if (k != -1)
			sFile = sFile.substring(k+3);
		
		String sDstFile = productPath +"/" + sFile;
		if (!isInProductDir(sDstFile))
			return false;
		String sMode = xml.getAttribute("mode");
		// With mode="del" the existing destination is removed first, so files missing from the new
		// copy do not remain.
		if (sMode != null && sMode.equals("del")) {
			// mode = del
			File delDir = new File(sDstFile);
		    if (delDir.exists())
		       app.deleteDir(sDstFile);
		}
		
		app.copyDir(sFullFile, sDstFile);
		
		return true;
	}
	
	private boolean isInProductDir(String sPath) {
		try {
			// Canonical paths resolve ".." and links before the comparison.
			String sBase = new File(productPath).getCanonicalPath();
			// The trailing separator keeps a sibling such as /opt/prod2 from matching base
			// /opt/prod, and it also rejects the base path itself.
			if (!sBase.endsWith(File.separator))
				sBase += File.separator;
			return new File(sPath).getCanonicalPath().startsWith(sBase);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the product directory.
			return false;
		}
	}
	
	public boolean isServer() {
		String sPath = app.getWrkDir();
		
		String sPath2 = Platform.getInstallLocation().getURL().getPath();
		sPath2 += "JDebet/";
	    	
		File file1 = new File(sPath);
		File file2 = new File(sPath2);
	    
		// The installation counts as a server when the working directory is the JDebet folder
		// under the install location, compared without regard to case.
		return file1.getAbsolutePath().equalsIgnoreCase(file2.getAbsolutePath());
		
	}
	
	protected void endUpdate() {
		String sMsg = Messages.getString("DpUpdateManager.0") +
				Messages.getString("DpUpdateManager.1");
	    DpMsgBox msg = new DpMsgBox(app.getEclipse(), "yn", Platform.getWS().equals("gtk")
	    	   ? SWT.NONE : SWT.ON_TOP );
	    msg.setText(Messages.getString("DebetApp.PRODUCTNAME"));
	    msg.setMessage(DebetApp.UR(sMsg));
		msg.open();
		if (msg.getResult().equalsIgnoreCase("y"))
			PlatformUI.getWorkbench().restart();
	}
	
	//  check is new version available for download
	public void checkUpdateFromWeb() {
		// The network request runs on a separate thread so the UI is not blocked while it waits.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				String sCurrentOS = Platform.getOS();
				String sCurrentOSArch = Platform.getOSArch();
				String sCurrentVer = DebetApp.getDefault().getVersion(); 

				// OS, architecture and current version are sent as query parameters.
				String sURL = "http://www.product-site.example/checkupdate/index.php?os=" + sCurrentOS +
					"&osarch=" + sCurrentOSArch + "&ver=" + sCurrentVer;
				
				Document document = null;
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// no external entities in the downloaded document
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					URL url = new URL(sURL);
					InputSource source = new InputSource(url.openConnection().getInputStream());
					document = builder.parse(source);
				} catch (Exception e) {
					// Any network or parse failure ends the check silently.
					return;
				}
				
				if (document == null)
					return;

				String newVersion = null;
				NodeList nodes = document.getElementsByTagName("version");
				// newVersion ends as the last matching element newer than the current version,
				// which is not necessarily the highest one.
				for (int i = 0; i < nodes.getLength(); i++) {
					if (nodes.item(i) instanceof Element) {
						Element elVersion = (Element)nodes.item(i);
						// os
						String sOs = elVersion.getAttribute("os");
						if (sOs == null || sOs.isEmpty())
							continue;
						if (!sCurrentOS.equalsIgnoreCase(sOs))
							continue;
						// osarch
						String sOSArch = elVersion.getAttribute("osarch");
						if (sOSArch == null || sOSArch.isEmpty())
							continue;
						if (!sCurrentOSArch.equalsIgnoreCase(sOSArch))
							continue;
						
						// version
						String sVer = elVersion.getAttribute("version");
						if (sVer == null || sVer.isEmpty())
							continue;
						
						// A negative result means the listed version is newer than the running
						// one.
						int res = DpUtils.compareVersion(sCurrentVer, sVer);
						if (res < 0) {
							newVersion = sVer; 
						}
					}
				}
				
				if (newVersion == null)
					return;
				final String sMsg = DebetApp.UR(Messages.getString("DpUpdateManager.NEW_VERSION_AVAILABLE"))
									+ " (" + newVersion  + ") ";
				// SWT widgets must be created on the display thread, and syncExec makes this
				// worker wait until the dialog has closed.
				Display.getDefault().syncExec(new Runnable() {
					public void run()
					{
						DpMsgBox msg = new DpMsgBox(app.getEclipse(),
								"yn", Platform.getWS().equals("gtk")
						   ? SWT.NONE : SWT.ON_TOP );
						msg.setText(Messages.getString("DebetApp.PRODUCTNAME"));
						msg.setMessage(DebetApp.UR(sMsg));
						msg.open();
						// Answering yes opens the download page in a browser.
						if (msg.getResult().equalsIgnoreCase("y"))
							DebetApp.displayURL("http://product-site.example/a-filelib/");
					}
				});
			}
		});

		thread.start();
	}	
}
