/*
 * Keeps the list of organizations, each an ORG element holding database connection settings, in an
 * XML file, and tracks the current organization and subsystem. The constructor loads the file from
 * the settings or working directory, or builds default Derby, MySQL or PostgreSQL entries and
 * saves them. setOrg loads the chosen ORG's attributes into fields and baseMap, then connects;
 * getPath and the other getters read those fields, so setOrg must run first. setSys switches the
 * subsystem and refreshes menus, toolbar and views. RefreshTree and fillSys fill the organization
 * and subsystem PList widgets from orgDoc and the subsystem lists.
 */
package org.ixvefen.DebetApp;

import com.sun.org.apache.xpath.internal.XPathAPI;
import com.swtplus.widgets.PList;
import com.swtplus.widgets.PListItem;
import com.swtplus.widgets.PShelf;
import com.swtplus.widgets.PShelfItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.IDpOrgManager;
import org.ixvefen.DebetApp.custom.DpEditBase;
import org.ixvefen.DebetApp.views.DpViewPart;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class JDpOrgManager implements IDpOrgManager {
	/**
	 * The settings-directory file, replaced by the working-directory copy only when that copy
	 * exists and the settings one does not; saveOrgs writes back to whichever was chosen.
	 */
	File orgFile;
	Document orgDoc; // main XML document containing all organizations
	Document subsDoc; // XML for system subsystems
	/**
	 * -1 means no organization is selected; setOrg(-1) returns to this state, and
	 * getOrgListForBase returns an empty list while it holds.
	 */
	int currOrg = -1;

	String currSUBD = "";
	String currServer = "";
	String currComp = "";
	int currPort = 0;
	String currSys = "";
	DebetApp app;
	/**
	 * commonStru is the text of a STRU element placed directly under the root, used as the STRU
	 * label when an ORG has none; currPath always ends with a separator once loadBaseAttributes
	 * has run.
	 */
	String commonStru = "", currPath = "";
	String currConnectionParam = "";
	/**
	 * When non-empty, useForAll is returned by getPath for every label except ORG, temp and STRU.
	 */
	private String useForAll = null;
	private String useOneName = null;

	Composite tree = null;

	/**
	 * RefreshTree returns early while orgList is null or disposed.
	 */
	PList orgList = null;
	PList sysList = null;
	/**
	 * Count of ORG elements from the last getOrgList or RefreshTree; releaseActive and setActive
	 * index this many orgList items.
	 */
	int orgNum = 0;

	private PShelfItem orgItem = null;
	private PShelfItem sysItem = null;

	/**
	 * Maps each upper-cased child element name of the current ORG to its text; setOrg clears it
	 * and loadBaseAttributes refills it.
	 */
	HashMap<String, String> baseMap = new HashMap<String, String>();

	public JDpOrgManager(DebetApp app) {
		try {
			this.app = app;
			// read organisations form XML file

			orgFile = new File(app.getSettingsDir() + "XMLOrgs.xml");

			// Falls back to a shared file in the working directory only when there is no per-user
			// settings file.
			if (!orgFile.exists()) {
				File commonFile = new File(app.getWrkDir() + "XMLOrgs.xml");
				if (commonFile.exists()) {
					orgFile = commonFile;
				}
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Turning off external entities keeps the parser from loading outside content
			// referenced by the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// create document
			if (!orgFile.exists()) {
				// With no file anywhere, a new document with a DpORGS root is built and saved to
				// the settings-directory path.
				orgDoc = builder.newDocument();
				Element root = orgDoc.createElement("DpORGS");
				orgDoc.appendChild(root);
				int nOrg = 1;

				String sOrgPath = Platform.getInstallLocation().getURL()
						.getPath()
						+ "base/org1";
				String sMySQLDir = Platform.getInstallLocation().getURL()
						.getPath()
						+ "MySQL";
				String sPostgreSQLDir = Platform.getInstallLocation().getURL()
						.getPath()
						+ "PostgreSQL";

				// Derby entry is added when base/org1 already exists or when neither MySQL nor
				// PostgreSQL directories exist. Example: only a MySQL directory present gives just
				// ORG 2; both directories give ORG 2 and 3, and nOrg ends at 3.
				if (new File(sOrgPath).exists()
						|| (!new File(sMySQLDir).exists() && !new File(
								sPostgreSQLDir).exists()))
					nOrg = addNullOrg(root);

				try {
					if (new File(sMySQLDir).isDirectory()) {
						nOrg = addMySQLOrg(root);
						if (sMySQLDir.startsWith("/")) {
							sMySQLDir = sMySQLDir.substring(1);
						}
					}

					if (new File(sPostgreSQLDir).isDirectory()) {
						nOrg = addPostgreSQLOrg(root);
						if (sPostgreSQLDir.startsWith("/")) {
							sPostgreSQLDir = sPostgreSQLDir.substring(1);
						}
					}
				} catch (Exception e) {
					System.err.println("JDpOrgManager: " + e.getMessage());
				}

				Element element = (Element) XPathAPI.selectSingleNode(orgDoc
						.getDocumentElement(), "ORG[@ID='" + String.valueOf(nOrg)
						+ "']");
				// Saving here means later runs take the parse branch instead of rebuilding
				// defaults.
				saveOrgs();
			} else {
				orgDoc = builder.parse(orgFile.getAbsoluteFile());
			}

			// Computed after either branch, so it reflects whatever root the document has.
			commonStru = getCommonStru(orgDoc.getDocumentElement());

			// read subsystems
			subsDoc = DebetApp.openXmlFile(app.getWrkDir() + "subsystems.xml");
			// set default subsystem
			currSys = getSys();
		} catch (Exception ex) {
			DebetApp.showError(ex.getLocalizedMessage(), DebetApp.UR(Messages
					.getString("DebetApp.ORGMNGR"))); //$NON-NLS-1$
		}
	}

	/**
	 * Loads list of orgs again and places them to orgDoc
	 * @return 
	 * 			Document with orgs list
	 */
	public Document reloadOrgList() {
		// Parse errors are swallowed, so on failure the previously loaded orgDoc is returned
		// unchanged.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			orgDoc = builder.parse(orgFile.getAbsoluteFile());
		} catch (Exception e) {

		}
		return orgDoc;
	}

	/**
	 * Builds ORG 1 for Derby: SERVER and DOCPARPATH both point at base/org1, created and made
	 * writable for all users. Always returns 1.
	 */
	private int addNullOrg(Element root) {
		Document doc = root.getOwnerDocument();
		Element newOrg = doc.createElement("ORG");
		newOrg.setAttribute("SUBD", "DERBY");

		File f = new File(Platform.getInstallLocation().getURL().getPath()
				+ "/base/");
		f.mkdirs();
		f.setWritable(true, false);
		newOrg.setAttribute("SERVER", f.getPath() + "/org1");

		f = new File(f.getPath() + "/org1/");
		f.mkdirs();
		f.setWritable(true, false);
		newOrg.setAttribute("DOCPARPATH", f.getPath());
		newOrg.setAttribute("TEXT",  Messages.getString("JDpOrgManager.BASE_DERBY"));
		newOrg.setAttribute("ID", "1");
		newOrg.setAttribute("USEFORALL", "dpbase");
		newOrg.setAttribute("USEAUTHORIZE", "true");

		// Each name becomes a child element whose text is the same name; loadBaseAttributes turns
		// them into baseMap entries. With USEFORALL set to dpbase, getPath("CDR") still returns
		// "dpbase", not "CDR".
		String[] bases = { "ALL_MDB", "CL_MDB", "MTR", "MTR_OST", "PR_MDB",
				"ZRPU_MDB", "ZRP_MDB", "ZRP_RES", "CDR", "CDR_RES", "UJ",
				"EXT", "UID" };

		for (int nI = 0; nI < bases.length; nI++) {
			Element nBase = doc.createElement(bases[nI]);
			nBase.setAttribute("MODE", "");
			nBase.setTextContent(bases[nI]);
			newOrg.appendChild(nBase);
		}

		Element nBase = doc.createElement("STRU");
		nBase.setTextContent(app.getWrkDir() + "WinStru.xml");
		newOrg.appendChild(nBase);
		root.appendChild(newOrg);

		return 1;
	}

	/**
	 * Builds ORG 2 for MySQL on localhost, with documents under base/org2 and STRU taken from
	 * dbstru.xml. Any exception yields 0 instead of the ID.
	 */
	private int addMySQLOrg(Element root) {
		try {
			Document doc = root.getOwnerDocument();
			Element newOrg = doc.createElement("ORG");
			newOrg.setAttribute("SUBD", "MYSQL");

			File f = new File(Platform.getInstallLocation().getURL().getPath()
					+ "/base/");
			f.mkdirs();
			f.setWritable(true, false);
			newOrg.setAttribute("SERVER", "localhost");

			f = new File(f.getPath() + "/org2/");
			f.mkdirs();
			f.setWritable(true, false);
			newOrg.setAttribute("DOCPARPATH", f.getPath());

			newOrg.setAttribute("TEXT", Messages.getString("JDpOrgManager.BASE_MYSQL"));
			newOrg.setAttribute("ID", "2");
			newOrg.setAttribute("USEFORALL", "dpbase");
			newOrg.setAttribute("USEAUTHORIZE", "true");

			String[] bases = { "ALL_MDB", "CL_MDB", "MTR", "MTR_OST", "PR_MDB",
					"ZRPU_MDB", "ZRP_MDB", "ZRP_RES", "CDR", "CDR_RES", "UJ",
					"EXT", "UID" };

			for (int nI = 0; nI < bases.length; nI++) {
				Element nBase = doc.createElement(bases[nI]);
				nBase.setAttribute("MODE", "");
				nBase.setTextContent(bases[nI]);
				newOrg.appendChild(nBase);
			}

			Element nBase = doc.createElement("STRU");
			nBase.setTextContent(app.getWrkDir() + "dbstru.xml");
			newOrg.appendChild(nBase);

			root.appendChild(newOrg);

			app.getSysProp().setLastOrg(2);
			return 2;
		} catch (Exception e) {
			System.err.println("addMySQLOrg: " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Builds ORG 3 for PostgreSQL. Unlike the MySQL entry, SERVER holds the database name and
	 * COMPNAME the host. Returns 0 if anything throws.
	 */
	private int addPostgreSQLOrg(Element root) {
		try {
			Document doc = root.getOwnerDocument();
			Element newOrg = doc.createElement("ORG");
			newOrg.setAttribute("SUBD", "POSTGRE");

			File f = new File(Platform.getInstallLocation().getURL().getPath()
					+ "/base/");
			f.mkdirs();
			f.setWritable(true, false);

			f = new File(f.getPath() + "/pgdpbase/");
			f.mkdirs();
			f.setWritable(true, false);
			newOrg.setAttribute("DOCPARPATH", f.getPath());
			newOrg.setAttribute("SERVER", "dpbase");
			newOrg.setAttribute("COMPNAME", "localhost");

			newOrg.setAttribute("TEXT", Messages.getString("JDpOrgManager.BASE_POSTGRES"));
			newOrg.setAttribute("ID", "3");
			newOrg.setAttribute("USEFORALL", "dpbase");
			newOrg.setAttribute("USEAUTHORIZE", "true");

			String[] bases = { "ALL_MDB", "CL_MDB", "MTR", "MTR_OST", "PR_MDB",
					"ZRPU_MDB", "ZRP_MDB", "ZRP_RES", "CDR", "CDR_RES", "UJ",
					"EXT", "UID" };

			for (int nI = 0; nI < bases.length; nI++) {
				Element nBase = doc.createElement(bases[nI]);
				nBase.setAttribute("MODE", "");
				nBase.setTextContent(bases[nI]);
				newOrg.appendChild(nBase);
			}

			Element nBase = doc.createElement("STRU");
			nBase.setTextContent(app.getWrkDir() + "dbstru.xml");
			newOrg.appendChild(nBase);
			root.appendChild(newOrg);

			app.getSysProp().setLastOrg(3);
			return 3;
		} catch (Exception e) {
			System.err.println("addPostgreSQLOrg: " + e.getMessage());
		}

		return 0;
	}

	/**
	 * getElementsByTagName searches all descendants, so STRU elements inside ORG entries are
	 * skipped by the parent check. If several direct STRU children exist, the last one wins.
	 * Returns "" when none exists or it has no child; the first child is cast to Text.
	 */
	private String getCommonStru(Element root) {
		NodeList nodes = root.getElementsByTagName("STRU");
		Element comStru = null;
		for (int n = 0; n < nodes.getLength(); n++) {
			if (nodes.item(n).getParentNode() != root)
				continue;
			comStru = (Element) nodes.item(n);
		}

		if (comStru == null)
			return ""; //$NON-NLS-1$

		Text text = (Text) comStru.getFirstChild();

		if (text == null)
			return ""; //$NON-NLS-1$

		return text.getData();
	}

	/**
	 * Lists every ORG element at any depth in document order, labelled by TEXT or, when TEXT is
	 * empty, by SERVER. A non-numeric ID throws NumberFormatException out of this method. Also
	 * refreshes orgNum.
	 */
	public ArrayList<DpOrgItem> getOrgList() {
		ArrayList<DpOrgItem> ret = new ArrayList<DpOrgItem>();
		NodeList orgs = orgDoc.getElementsByTagName("ORG"); //$NON-NLS-1$
		orgNum = orgs.getLength();
		for (int n = 0; n < orgs.getLength(); n++) {
			Element org1 = (Element) orgs.item(n);
			Integer id = Integer.valueOf(org1.getAttribute("ID")); //$NON-NLS-1$
			String sNazv = ""; //$NON-NLS-1$

			sNazv = org1.getAttribute("TEXT"); //$NON-NLS-1$
			if (sNazv.equals("")) //$NON-NLS-1$
				sNazv = org1.getAttribute("SERVER"); //$NON-NLS-1$

			ret.add(new DpOrgItem(id, sNazv, DebetApp.getAppPlugLoc() + "icons/database.gif")); //$NON-NLS-1$
		}

		return ret;
	}

	/**
	 * Returns orgDoc variable
	 * 
	 * @return
	 */

	public Document getOrgDoc() {
		return orgDoc;
	}

	/**
	 * Returns array containing substitudional organizations for base
	 * organization
	 * 
	 * @return ArrayList of DpOrgItem with organization id and name
	 */

	public ArrayList<DpOrgItem> getOrgListForBase() {
		// Returns sub-organizations read from the database only when an organization is selected,
		// the database manager is connected and the CODMYORG parameter is set and neither "" nor
		// 0. Otherwise, or on any exception, it returns an empty list or the rows collected so
		// far.
		ArrayList<DpOrgItem> ret = new ArrayList<DpOrgItem>();

		try {
			Object codMyOrg = DebetApp.getDefault().getPar("CODMYORG");
			if (currOrg != -1
					&& this.app.getDBManager().isConnected()) {
				if (codMyOrg != null && !codMyOrg.equals("")
						&& !codMyOrg.equals(0)) {
					if (!app.isConnected())
						return ret;

					// The query is tested first so an invalid statement returns an empty list
					// before OpenTable runs.
					boolean bValid = this.app
							.getDBManager()
							.testSQL(
									"select FCOD, FTXT, FWID from ^LISTCL  where fcl="
											+ codMyOrg);

					if (!bValid)
						return ret;

					DpXTable tOrg = DebetApp
							.getDefault()
							.OpenTable(
									"s", //$NON-NLS-1$
									"select FCOD, FTXT, FWID from ^LISTCL  where fcl="
											+ codMyOrg + " order by Fcod"); //$NON-NLS-1$

					tOrg.moveFirst();
					while (!tOrg.isEOF()) {

						Object orgId = tOrg.get("FCOD"); //$NON-NLS-1$
						Object orgName = tOrg.get("FTXT"); //$NON-NLS-1$

						// FCOD is converted through its text, so it must hold a whole number.
						int id = Integer.valueOf(orgId.toString());

						if (orgId != null && orgName != null)
							ret.add(new DpOrgItem(id, (String) orgName,
									DebetApp.getAppPlugLoc()
											+ "icons/org.gif")); //$NON-NLS-1$

						tOrg.MoveNext();
					}

					tOrg.close();
					return ret;
				}
				return ret;
			}
		} catch (Exception e) {
			return ret;
		}

		return ret;
	}

	/**
	 * Subsystems from the working-directory file come first, then each module's subsystems.xml in
	 * getModules order, tagged with that module ID.
	 */
	public ArrayList<DpSysItem> getSysList() {
		ArrayList<DpSysItem> ret = new ArrayList<DpSysItem>();

		ret.addAll(getSysList(subsDoc, null));

		String[] modules = this.app.getModules();

		for (int i = 0; i < modules.length; i++) {
			String moduleID = modules[i];
			String fileName = this.app.getModulePath(moduleID)
					+ "/subsystems.xml"; //$NON-NLS-1$

			if (new File(fileName).exists()) {
				Document doc = DebetApp.openXmlFile(fileName, false, ""); //$NON-NLS-1$
				if (doc != null) {
					ret.addAll(getSysList(doc, moduleID));
				}
			}
		}

		// The comparator only pushes ADM toward the end; Collections.sort is stable, so other
		// entries keep file order. Example: ADM, ZRP, CDR becomes ZRP, CDR, ADM.
		Collections.sort(ret, new Comparator<DpSysItem>() {
			@Override
			public int compare(DpSysItem o1, DpSysItem o2) {
				if (o1.label.equalsIgnoreCase("ADM"))
					return 1;

				if (o2.label.equalsIgnoreCase("ADM"))
					return -1;

				return 0;
			}
		});

		return ret;
	}

	/**
	 * Takes every sys element at any depth, keeping only those whose upper-cased label gets a
	 * non-empty result from getSysAccess. The icon defaults to icons/<label>.gif and is prefixed
	 * with the plugin location.
	 */
	private ArrayList<DpSysItem> getSysList(Document doc, String moduleID) {
		ArrayList<DpSysItem> ret = new ArrayList<DpSysItem>();
		NodeList subs = doc.getDocumentElement().getElementsByTagName("sys"); //$NON-NLS-1$

		for (int i = 0; i < subs.getLength(); i++) {
			Element curEl = (Element) subs.item(i);
			String lbl = curEl.getAttribute("label"); //$NON-NLS-1$
			String sText = DebetApp.UR(curEl.getAttribute("text")); //$NON-NLS-1$
			if (!app.getUserAccess().getSysAccess(lbl.toUpperCase()).equals(""))

			{
				String img;
				try {
					img = curEl.getAttribute("iconpath"); //$NON-NLS-1$
				} catch (Exception e) {
					img = ""; //$NON-NLS-1$
				}

				// DOM getAttribute yields "" for a missing attribute, so this check also covers an
				// absent iconpath.
				if (img.equals("")) //$NON-NLS-1$
					img = "icons/" + lbl + ".gif"; //$NON-NLS-1$ //$NON-NLS-2$

				img = DebetApp.getAppPlugLoc() + img;

				DpSysItem si = new DpSysItem(lbl, sText, img);

				if (moduleID != null)
					si.moduleID = moduleID;

				ret.add(si);
			}
		}

		return ret;
	}

	/**
	 * Plain holder for an organization's id, display name and icon path.
	 */
	class DpOrgItem {
		public DpOrgItem(int id, String name, String iconFile) {
			this.id = id;
			this.name = name;
			this.iconFile = iconFile;
		}

		public int id = -1;
		public String name = ""; //$NON-NLS-1$
		public String iconFile = ""; //$NON-NLS-1$
	}

	/**
	 * currSys is stored even in service mode, which returns before any UI work. Next come the
	 * display name, caption, menu and toolbar, then the DebetAppView. The <sys>/<sys>.xml view is
	 * shown if the subsystem view is already open or doShow is set. The system panel is messaged
	 * or opened, editors are notified, and the sys helper runs.
	 */
	public void setSys(String sys, boolean doShow) {
		currSys = sys;

		if (DebetApp.isService())
			return;

		ArrayList<DpSysItem> list = getSysList();

		for (DpSysItem item : list) {
			if (item.label.equalsIgnoreCase(currSys)) {
				this.app.setData("CURRENT_SYS_NAME", item.name);
				break;
			}
		}

		this.app.refreshCaption();
		this.app.getMenuManager().loadMenu(currSys);
		this.app.getToolBarManager().loadBar(currSys);

		// обновляем папку
		IWorkbenchPage wp = this.app.getWorkbenchPage();
		try {
			if (wp != null) {
				// Failures while finding or updating the view are ignored so the remaining refresh
				// steps still run.
				DebetAppView debPart = (DebetAppView) wp
						.findViewReference("org.ixvefen.DebetApp.DebetAppView") //$NON-NLS-1$
						.getView(false);

				if (debPart != null) {
					debPart.update();
				}
			}
		} catch (Exception e) {

		}

		if (DpSubSystemViewPart.isShown() || doShow)
			this.app.showView(sys + "/" + sys + ".xml", null); //$NON-NLS-1$ //$NON-NLS-2$

		IViewPart view = this.app.getView("syspanel.xml");
		if (view != null) {
			((DpViewPart) view).sendMessage("syspanel.xml", null); //$NON-NLS-1$
		} else {
			// open the panel only once startup tasks have run
			if (DpStartupTasks.isWorked()) {
				// The panel opens only when SHOW_SYS_PANEL is the string "true".
				Object oPar = DebetApp.getDefault().getPar("SHOW_SYS_PANEL");
				if (oPar != null && oPar.toString().equals("true")) {
					this.app.showView("syspanel.xml", "syspanel.xml", null); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		this.app.sendMessageToEditors("l_cl_lnk.xml", "CHANGESYSTEM", null);

		this.app.runHelper("sys"); //$NON-NLS-1$
	}

	/**
	 * Executes file scripts/subSys/{Subsystem name}/{Subsystem name}.js, or
	 * the same file from a module's scripts folder, if exists
	 * 
	 * @param sys
	 *            - subsystem name
	 */

	public void runSysFile(String sys) {
		// The name is lower-cased, so "ZRP" looks for subSys/zrp/zrp.js. The script directory is
		// checked first, then each module's scripts folder. The first module holding the file
		// wins, and its ID is prefixed as "module:" for DpTask. Errors are only printed.
		try {
			sys = sys.toLowerCase();
			// script file path
			String sRunFile = "subSys/" + sys + "/" + sys + ".js";
			boolean isExists = false;
			
			File file = new File(this.app.getScriptDir() + sRunFile);

			isExists = file.exists();

			if (!isExists) {
				String[] modulesIDs = app.getModules();
				for (String module : modulesIDs) {
					String path = this.app.getModulePath(module) + "/scripts/";
					file = new File(path + sRunFile);
					isExists = file.exists();
					if (isExists) {
						sRunFile = module + ":" + "subSys/" + sys + "/"
								+ sys + ".js";
						break;
					}
				}
			}

			if (isExists) {
				DpTask task = new DpTask(this.app);
				task.runTask("r", sRunFile);
			}

		} catch (Exception ex) {
			System.err.println("JDpOrgManager.runSysFile: " + ex.getMessage());
		}
	}

	/**
	 * Only shows the view for the current subsystem; currSys, menus and toolbar stay as they are.
	 */
	public void setSys(boolean doShow) {
		String sys = getSys();
		if (DpSubSystemViewPart.isShown() || doShow)
			this.app.showView(sys + "/" + sys + ".xml", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setSys(String sSys) {
		setSys(sSys, false);
	}

	public void setSys() {
		setSys(currSys, false);
	}

	/**
	 * The case-insensitive check means reselecting the current subsystem does nothing.
	 */
	private void onSelSys(String sys) {
		if (!currSys.equalsIgnoreCase(sys)) {
			setSys(sys);
		}
	}

	/**
	 * Adds one item per visible subsystem to sysList, storing the label as item data. The first
	 * item's label overwrites currSys, so after RefreshTree the first subsystem is current. The
	 * icon is set only when the file exists.
	 */
	public void fillSys() {
		ArrayList<DpSysItem> subs = getSysList();

		for (int i = 0; i < subs.size(); i++) {
			DpSysItem sys = subs.get(i);
			PListItem li = new PListItem(sysList, SWT.NONE);
			li.setText(DebetApp.UR(sys.name)); //$NON-NLS-1$
			String lbl = sys.label;
			li.setData(lbl);
			if (i == 0)
				currSys = lbl;
			String img;
			try {
				img = sys.iconFile; //$NON-NLS-1$
			} catch (Exception e) {
				img = ""; //$NON-NLS-1$
			}
			if (img.equals("")) //$NON-NLS-1$
				img = "icons/" + lbl + ".gif"; //$NON-NLS-1$ //$NON-NLS-2$
			img = DebetApp.getAppPlugLoc() + img;
			if (new File(img).exists()) {
				li.setImage(DebetApp.getImage(img));
			}
		}
	}

	/**
	 * Check if there is organization with specified ID
	 * 
	 * @param nOrg
	 * @return true, if there is, and false otherwise
	 */

	public boolean isOrgExists(int nOrg) {
		// XPath matches only ORG elements directly under the root whose ID text equals nOrg; an
		// XPath error yields false.
		try {
			Node node = XPathAPI.selectSingleNode(orgDoc.getDocumentElement(),
					"ORG[@ID='" + String.valueOf(nOrg) + "']"); //$NON-NLS-1$

			if (node == null)
				return false;

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns id of first org or -1, if there is no orgs
	 * 
	 * @return
	 */

	public int getFirstOrg() {
		// Uses the first ORG at any depth in document order; a missing or non-numeric ID gives -1.
		NodeList nodes = orgDoc.getDocumentElement().getElementsByTagName(
				"ORG"); //$NON-NLS-1$

		if (nodes.getLength() > 0 && nodes.item(0) instanceof Element) {
			String s = ((Element) nodes.item(0)).getAttribute("ID"); //$NON-NLS-1$

			try {
				return Integer.parseInt(s);
			} catch (Exception e) {

			}
		}

		return -1;
	}

	/**
	 * Loads connection parameters for database
	 * 
	 * @param nOrg
	 * @return
	 */

	protected boolean loadBaseAttributes(int nOrg) {
		// The lookup uses the currOrg field, not nOrg, so callers assign currOrg first, as setOrg
		// and its rollback do. Returns false when the ORG is missing or the XPath fails.
		Element org1 = null;

		try {
			org1 = (Element) XPathAPI.selectSingleNode(
					orgDoc.getDocumentElement(), "ORG[@ID='"
							+ String.valueOf(currOrg) + "']"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			return false;
		}

		if (org1 == null)
			return false;

		currSUBD = org1.getAttribute("SUBD"); //$NON-NLS-1$
		currServer = org1.getAttribute("SERVER"); //$NON-NLS-1$
		currPath = org1.getAttribute("DOCPARPATH"); //$NON-NLS-1$

		// database used for all base labels except STRU
		useForAll = org1.getAttribute("USEFORALL"); //$NON-NLS-1$

		// optional connection parameters
		currConnectionParam = org1.getAttribute("OTHERPARAMS");

		// The value is trimmed so surrounding whitespace in the file does not reach the connection
		// string.
		if (currConnectionParam != null)
			currConnectionParam = currConnectionParam.trim();
		else
			currConnectionParam = "";

		// MySQL names are kept in lower case
		if ("MYSQL".equalsIgnoreCase(currSUBD)) {
			// useForAll and every base name are lower-cased for MySQL.
			useForAll = useForAll.toLowerCase();
		}

		useOneName = org1.getAttribute("USEAUTHORIZE"); //$NON-NLS-1$

		// Example: "C:\base\org1" becomes "C:\base\org1/", so callers can append file names
		// directly.
		if (!currPath.endsWith("\\") && !currPath.endsWith("/"))
			currPath += "/";

		currComp = org1.getAttribute("COMPNAME"); //$NON-NLS-1$
		// A missing PORT means 0. A non-numeric one throws, which setOrg catches, and setOrg then
		// returns false.
		String sPort = org1.getAttribute("PORT"); //$NON-NLS-1$
		if (!"".equals(sPort)) //$NON-NLS-1$
			currPort = Integer.valueOf(sPort);
		else
			currPort = 0;

		// Only direct element children become labels; an element without text content is skipped,
		// and its first child is cast to Text.
		NodeList labels = org1.getChildNodes();
		for (int n = 0; n < labels.getLength(); n++) {
			Node node = labels.item(n);

			if (!(node instanceof Element))
				continue;

			Element lbl = (Element) node;
			String sLbl = lbl.getNodeName();

			Text textNode = (Text) lbl.getFirstChild();

			if (textNode != null) {
				String sBase = textNode.getData();

				// MySQL names are kept in lower case
				if ("MYSQL".equalsIgnoreCase(currSUBD)) {
					sBase = sBase.toLowerCase();
				}

				baseMap.put(sLbl.toUpperCase(), sBase);
			}
		}

		// An ORG without its own STRU falls back to the root-level commonStru.
		if (baseMap.get("STRU") == null)
			baseMap.put("STRU", commonStru);

		return true;
	}

	/**
	 * Sets the current organization and connects to its database.
	 * 
	 * @param nOrg
	 * @return
	 */

	public boolean setOrg(int nOrg) {
		// currOrg is set and baseMap cleared before loading. -1 empties the menu and toolbar. A
		// load failure returns false with currOrg already changed. If setConnect fails, the old
		// organization's attributes are reloaded while a connection is still open; otherwise
		// everything resets to -1. Returns true once attributes are loaded, whether or not the
		// connection succeeded.
		try {
			int oldOrg = currOrg;

			currOrg = nOrg;
			baseMap.clear();

			// clears information about org
			if (nOrg == -1) {
				app.getMenuManager().loadMenu("");
				app.getToolBarManager().loadBar("");
				return true;
			}

			if (!loadBaseAttributes(nOrg))
				return false;

			if (!app.setConnect()) {
				// rollback to old org, if a connection is still open
				if (app.getDBManager().isConnected()) {
					currOrg = oldOrg;
					loadBaseAttributes(oldOrg);
				} else {
					setOrg(-1);
				}
			} else {
				if (app.getMenuManager() != null)
					app.getMenuManager().loadMenu(currSys);
				if (app.getToolBarManager() != null)
					app.getToolBarManager().loadBar(currSys);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public String getSUBD() {
		return currSUBD;
	}

	public String getServer() {
		return currServer;
	}

	public String getConnectionParamsString() {
		return currConnectionParam;
	}

	/**
	 * Lazily picks the first visible subsystem when none is set; stays empty if the user can see
	 * none.
	 */
	public String getSys() {
		if (currSys == null || currSys.isEmpty()) {
			ArrayList<DpSysItem> arr = getSysList();
			if (arr.size() > 0) {
				currSys = arr.get(0).label;
			}
		}

		return currSys; //$NON-NLS-1$
	}

	public int getOrg() {
		return currOrg;
	}

	public String getOrgPath() {
		return currPath;
	}

	/**
	 * Returns path of specified organization or empty string, if path was not
	 * found
	 * 
	 * @param orgID
	 *            - org id
	 * @return
	 */

	public String getOrgPath(int orgID) {
		// Returns the absolute DOCPARPATH with a trailing slash; a relative path such as base/org2
		// resolves against the process working directory. Returns "" when the ORG is missing or
		// XPath fails.
		try {
			Element org1 = (Element) XPathAPI.selectSingleNode(orgDoc
					.getDocumentElement(), "ORG[@ID='" + String.valueOf(orgID)
					+ "']"); //$NON-NLS-1$ //$NON-NLS-2$

			if (org1 == null)
				return "";

			String sPath = org1.getAttribute("DOCPARPATH"); //$NON-NLS-1$

			File file = new File(sPath);
			return file.getAbsoluteFile() + "/";
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns true if the USEAUTHORIZE attribute of the current organization
	 * is not empty
	 */

	public boolean isUseOneName() {
		// Any value other than "", including "false" or a null before any organization is loaded,
		// yields true.
		return !"".equals(useOneName); //$NON-NLS-1$
	}

	/**
	 * Returns the base name or path for the given label
	 * 
	 * @param sLabel
	 * @return base name or path
	 */

	public String getPath(String sLabel) {
		// ORG maps to the organization path and temp to the database user name. Other labels
		// except STRU return useForAll when it is set, and baseMap is consulted last, returning
		// null for unknown labels. Example with default entries: getPath("CDR") gives "dpbase",
		// and getPath("STRU") gives the WinStru.xml or dbstru.xml path.
		if ("ORG".equalsIgnoreCase(sLabel)) { //$NON-NLS-1$
			return getOrgPath();
		}

		if (sLabel.equalsIgnoreCase("temp")) {
			return app.getDBManager().getUserName();
		} else {
			if (!"STRU".equalsIgnoreCase(sLabel)) { //$NON-NLS-1$

				if (useForAll != null && !"".equals(useForAll))
					return useForAll;
			}

			return baseMap.get(sLabel.toUpperCase());
		}
	}

	public int getPort() {
		return currPort;
	}

	public String getComp() {
		return currComp;
	}

	public void setOrgs() {
		// The dialog edits the root element in place; the file is written only when it returns
		// SWT.OK.
		DpEditBase frmOrgSet = new DpEditBase(app.getMainShell(), orgDoc
				.getDocumentElement());
		frmOrgSet.open();
		if (frmOrgSet.gerReturnCode() == SWT.OK)
			saveOrgs();
	}

	/**
	 * Looks up the ORG by ID and opens the editing wizard; nothing is saved here.
	 */
	public void setOrgBases(int nOrg) {
		try {
			Element org1 = (Element) XPathAPI.selectSingleNode(orgDoc
					.getDocumentElement(), "ORG[@ID='" + String.valueOf(nOrg)
					+ "']"); //$NON-NLS-1$ //$NON-NLS-2$

			if (org1 != null)
				setOrgBases(org1);
		} catch (Exception e) {

		}
	}

	public void setOrgBases(Element el) {
		// The element is handed to base_wizard.xml in EDIT mode, and the task is disposed after
		// the wizard returns.
		DpTask task = new DpTask(app);
		task.AddObject("BASEXML", el); //$NON-NLS-1$
		task.setMenuMode("EDIT"); //$NON-NLS-1$
		task.runWizard("base_wizard.xml", app.getMainShell()); //$NON-NLS-1$
		task.dispose();
	}

	/**
	 * Saves orgs to file
	 */

	public void saveOrgs() {
		// createNewFile does nothing if the file exists, and FileOutputStream truncates it before
		// the whole document is written. Clearing the parameter cache afterwards makes cached
		// values be read again.
		try {
			orgFile.createNewFile();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(orgDoc), new StreamResult(
					new FileOutputStream(orgFile)));
			if (this.app.parStor != null)
				this.app.parStor.clearParCash();
		} catch (Exception e) {
			DebetApp.showError(e.getLocalizedMessage());
		}
	}

	/**
	 * The new ID is the largest numeric ID plus one, with non-numeric IDs counted as 0; IDs 1 and
	 * 3 give 4. The element is not appended here; the root goes to the ADD-mode wizard as ROOTXML.
	 */
	public void addOrg() {
		NodeList nodes = orgDoc.getElementsByTagName("ORG");
		int maxId = 0;

		for (int i = 0; i < nodes.getLength(); i++) {
			Element tmpEl = (Element) nodes.item(i);

			int id = 0;
			try {
				id = Integer.valueOf(tmpEl.getAttribute("ID"));
			} catch (Exception e) {

			}

			if (maxId < id)
				maxId = id;
		}

		String newId = String.valueOf(maxId + 1);

		Element newOrg = orgDoc.createElement("ORG");
		newOrg.setAttribute("ID", newId);

		DpTask task = new DpTask(app);
		task.AddObject("BASEXML", newOrg);
		task.AddObject("ROOTXML", orgDoc.getDocumentElement());
		task.setMenuMode("ADD"); //$NON-NLS-1$
		task.runWizard("base_wizard.xml", app.getMainShell()); //$NON-NLS-1$
		task.dispose();
	}

	/**
	 * -1 is ignored; the file is written only when the delete dialog returns SWT.OK.
	 */
	public void deleteOrg(int orgID) {
		if (orgID == -1)
			return;

		if (DpEditBase.onDel(orgDoc.getDocumentElement(), orgID,
				Display.getDefault().getActiveShell()) == SWT.OK)
			saveOrgs();
	}

	private TreeItem findTI(int org) {
		return null;
	}

	/**
	 * Resets the first orgNum orgList items to the plain icon with redraw suspended; exceptions
	 * inside, including a short item list, are ignored.
	 */
	private void releaseActive() {
		if (orgList == null || (orgList != null && orgList.isDisposed()))
			return;

		try {
			orgList.setRedraw(false);
			int len = orgNum;
			String data = DebetApp.getAppPlugLoc() + "icons/org.gif"; //$NON-NLS-1$
			Image orgIm = DebetApp.getImage(data);
			for (int nItm = 0; nItm < len; nItm++) {
				orgList.getItem(nItm).setImage(orgIm);
			}
			orgList.setRedraw(true);
			orgList.redraw();
		} catch (Exception e) {

		}
	}

	/**
	 * Marks items whose data equals nOrg with the active icon; it relies on RefreshTree having
	 * stored Integer IDs as item data and does not reset other items.
	 */
	private void setActive(int nOrg) {
		String data = DebetApp.getAppPlugLoc() + "icons/orgc.gif"; //$NON-NLS-1$
		Image orgIm = DebetApp.getImage(data);
		for (int nItm = 0; nItm < orgNum; nItm++) {
			if (orgList.getItem(nItm).getData().equals(new Integer(nOrg)))
				orgList.getItem(nItm).setImage(orgIm);
		}
		orgList.redraw();
	}

	/**
	 * Relabels the shelf items, rebuilds both lists, then reapplies currSys, which fillSys has
	 * just set to the first subsystem.
	 */
	public void onLngChange(PShelf parent) {
		tree = parent;

		if (orgItem != null)
			orgItem.setText(DebetApp.UR("Організації|Организации"));
		if (sysItem != null)
			sysItem.setText(DebetApp.UR("Системи|Системы"));

		RefreshTree();
		setSys(currSys);
	}

	/**
	 * Clears both lists and adds one item per ORG, with its Integer ID as data and TEXT or SERVER
	 * as label. It then fills the subsystems and marks currOrg as active.
	 */
	public void RefreshTree() {
		if (orgList == null || orgList.isDisposed())
			return;
		removeAll();

		NodeList orgs = orgDoc.getElementsByTagName("ORG"); //$NON-NLS-1$
		String data = DebetApp.getAppPlugLoc() + "icons/org.gif"; //$NON-NLS-1$
		Image orgIm = DebetApp.getImage(data);
		orgNum = orgs.getLength();
		for (int n = 0; n < orgs.getLength(); n++) {
			PListItem li = new PListItem(orgList, SWT.NONE);

			li.setImage(orgIm);

			Element org1 = (Element) orgs.item(n);
			Integer id = Integer.valueOf(org1.getAttribute("ID")); //$NON-NLS-1$

			li.setData(id);
			String sNazv = ""; //$NON-NLS-1$

			sNazv = org1.getAttribute("TEXT"); //$NON-NLS-1$
			if (sNazv.equals("")) //$NON-NLS-1$
				sNazv = org1.getAttribute("SERVER"); //$NON-NLS-1$

			li.setText(sNazv);
		}

		fillSys();
		setActive(currOrg);
	}

	/**
	 * Both lists must be non-null here; only orgList is checked, and only by RefreshTree.
	 */
	public void removeAll() {
		orgList.removeAll();
		sysList.removeAll();
	}
}
