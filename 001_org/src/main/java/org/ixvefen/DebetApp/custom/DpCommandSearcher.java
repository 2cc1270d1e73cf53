/*
 * Builds an in-memory catalogue of searchable entries and filters it by a typed key. Entries come
 * from database tables read through OpenTable, from the application's and modules' XML menu trees,
 * and from journal folders under the organisation path. Each kind of entry is kept in its own
 * vector. search loads every vector once through fillVectors, then checks each entry's search text
 * against the key. subSystems is shared state: it must be set before any menu is read, because
 * menu filters are checked against it.
 */
package org.ixvefen.DebetApp.custom;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpSysItem;
import org.ixvefen.DebetApp.Messages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Entry types are inner classes, so entries can only be created from an instance of this searcher.
 */
public class DpCommandSearcher {

	/**
	 * Each vector is filled by its own fill method and read by search, in a fixed order.
	 */
	Vector<DpClInfo> vecCLInfo = new Vector<DpClInfo>();
	
	Vector<DpOrgInfo> vecOrgInfo = new Vector<DpOrgInfo>();
	
	Vector<DpDocInfo> vecDocInfo = new Vector<DpDocInfo>();

	Vector<DpPrikInfo> vecPrikInfo = new Vector<DpPrikInfo>();	
	
	Vector<DpMenuCommand> vecMenuInfo = new Vector<DpMenuCommand>();
	
	/**
	 * Set at the start of fillVectors and read by isShowMenu while the menu trees are walked.
	 */
	ArrayList<DpSysItem> subSystems = null;
	
	/**
	 * Set only after every fill method has run; search uses it to load the data once.
	 */
	boolean isLoaded = false;
	
	public class DpCommand {
		public String text;
		public String searchText = null;
		
		/**
		 * Builds the search text on the first call and caches it, so later changes to the fields
		 * do not change what search matches.
		 */
		public String getSearchText() {
			if(searchText == null ) {
				searchText = createSearchText();
			}
			return searchText; 
		}

		protected String createSearchText() {
			return text;
		}

		public String getText() {
			return text; 
		}		
	}
	
	public class DpClInfo extends DpCommand {
		public int nom = 0;
		public String vid = "";
	}

	public class DpOrgInfo extends DpCommand {
		public int nom = 0;
		public String vid = "ORG";
	}

	public class DpDocInfo extends DpCommand {
		public String docLabel = "'";
		public int nop = 0;
		public String txts = "'";
		
		@Override
		protected String createSearchText() {
			// For example, docLabel "D", txts "T", text "X" and nop 5 give "D T X 5"; when nop is
			// 0 the number is left out.
			return docLabel + " " + txts + " " + text + (nop != 0 ? (" "+nop) : "");
		}
		
		@Override
		public String getText() {
			// With the same values the display text is "X (D 5)".
			return text + " (" + docLabel + (nop != 0 ? (" "+nop) : "") +")";
		}
	}

	public class DpPrikInfo extends DpCommand {
		public int vid = 0;
		public String prikLbl = "";
	}

	public class DpMenuCommand extends DpCommand {
		
		public String command = "'";
		public String type = "";
		public String param = "";
		
	}
	
	/**
	 * subSystems is fetched first because the menu walks started here call isShowMenu. Four of
	 * these steps add to vecMenuInfo: the main menu, the module menus and two kinds of journals.
	 */
	public void fillVectors() {
		subSystems = DebetApp.getDefault().getOrgManager().getSysList();
		
		fillCls();
		fillDocs();
		fillMenu(null, null);
		fillMenuFromModules();
		fillUserJrnl();
		fillNalRegJrnl();
		fillPriks();
		fillOrgs();
		
		isLoaded = true;
	}
	
	protected void fillCls() {
		vecCLInfo.clear();
		
		// A row is kept only if fcod is a Number. A null ftxt becomes an empty string, and other
		// text goes through DebetApp.UR.
		DpXTable tbl = DebetApp.getDefault().OpenTable("m", "select fcod, ftxt, fvid from ^clcl", "");
		
		while(tbl.isEOF() == false) {
			DpClInfo clInfo = new DpClInfo();
			clInfo.text = (String)tbl.getValue("ftxt");
			if(clInfo.text != null) {
				clInfo.text = DebetApp.UR(clInfo.text);
			} else {
				clInfo.text = "";
			}
			Object vid = tbl.getValue("fvid");
			if(vid != null) clInfo.vid = vid.toString();
			Object nCod = tbl.getValue("fcod");
			if(nCod != null && nCod instanceof Number) {
				clInfo.nom = ((Number)nCod).intValue();
				vecCLInfo.add(clInfo);
			}
			tbl.moveNext();
		}
		tbl.close();
	}

	protected void fillOrgs() {
		vecOrgInfo.clear();
		
		// Only rows with fcl = 0 are read, and rows without a numeric fcod are dropped. Unlike
		// fillCls, the text is stored as read.
		DpXTable tbl = DebetApp.getDefault().OpenTable("m", "select fcod, fwid, ftxt from ^listcl where fcl = 0", "");
		
		while(tbl.isEOF() == false) {
			DpOrgInfo clInfo = new DpOrgInfo();
			clInfo.text = (String)tbl.getValue("ftxt");
			Object nCod = tbl.getValue("fcod");
			if(nCod != null && nCod instanceof Number) {
				clInfo.nom = ((Number)nCod).intValue();
				vecOrgInfo.add(clInfo);
			}
			tbl.moveNext();
		}
		tbl.close();
	}
	
	/**
	 * Results come in vector order: classifiers, documents, menu commands, orders, then
	 * organisations.
	 */
	public DpCommand[] search(String searchKey) {

		if(isLoaded == false) {
			fillVectors();
		}
		
		Vector<DpCommand> result = new Vector<DpCommand>();
		searchInVec(vecCLInfo, result, searchKey);
		searchInVec(vecDocInfo, result, searchKey);
		searchInVec(vecMenuInfo, result, searchKey);
		searchInVec(vecPrikInfo, result, searchKey);
		searchInVec(vecOrgInfo, result, searchKey);
		
		return result.toArray(new DpCommand[result.size()]);
	}

	protected void searchInVec(Vector<? extends DpCommand> commands, Vector<DpCommand> result, String searchKey) {
		for (DpCommand command : commands) {
			if(searchInString(command.getSearchText(), searchKey)) {
				result.add(command);
			}
		}
	}
	
	/**
	 * Both strings are normalised with DpAPI.unifyString before comparison. A key with spaces
	 * matches when every word occurs somewhere in the text, in any order. For example, "acc 12"
	 * matches "12 main acc". A key without spaces must occur as one substring.
	 */
	protected boolean searchInString(String text, String key) {

		text = DpAPI.unifyString(text);
		key = DpAPI.unifyString(key);
		
		// every space-separated word of the key must occur in the text
		if (key.contains(" ")) {
			String[] stArray = key.split(" ");
			for (int i = 0; i < stArray.length; i++) {
				if (text.contains(stArray[i]) == false)
					return false;
			}
			return true;
		}

		if (text.contains(key))
			return true;

		return false;
	}
	
	protected void fillDocs() {
		vecDocInfo.clear();
		
		// Rows with a null fdoc are skipped. If fnop is not a Number, nop stays 0, and the number
		// is then left out of both the search text and the display text.
		DpXTable tbl = DebetApp.getDefault().OpenTable("m", "select fdoc, fnop, ftxts, ftxt from ^cl_lnk", "");

		while(tbl.isEOF() == false) {
			DpDocInfo docInfo = new DpDocInfo();
			docInfo.docLabel = (String)tbl.getValue("fdoc");
			if(docInfo.docLabel != null) {
				String txt = (String)tbl.getValue("ftxt");
				if(txt == null) txt = ""; 
				docInfo.text = DebetApp.UR(txt);
				docInfo.txts = (String)tbl.getValue("ftxts");
				Object nNop = tbl.getValue("fnop");
				if(nNop != null && nNop instanceof Number) docInfo.nop = ((Number)nNop).intValue();
				vecDocInfo.add(docInfo);				
			}
			tbl.moveNext();
		}
		tbl.close();
	}
	
	protected void fillPriks() {
		vecPrikInfo.clear();
		
		// Every row is added. vid stays 0 when fvid is not a Number.
		DpXTable tbl = DebetApp.getDefault().OpenTable("m", "select fvid, fedit, fnazv from ^cl_prik", "");

		while(tbl.isEOF() == false) {
			DpPrikInfo prikInfo = new DpPrikInfo();
			if(prikInfo.prikLbl != null) {
				prikInfo.prikLbl = (String)tbl.getValue("fedit");
				prikInfo.text = (String)tbl.getValue("fnazv");
				Object vid = tbl.getValue("fvid");
				if(vid != null && vid instanceof Number) {
					prikInfo.vid = ((Number)vid).intValue();
				}
				vecPrikInfo.add(prikInfo);
			}
			tbl.moveNext();
		}
		tbl.close();
	}
	
	/**
	 * Walks the menu tree recursively. A null element means the walk starts at the application's
	 * main menu root. parentText carries the path so far, joined with "->", so an item "Open"
	 * under menu "File" is stored as "File->Open".
	 */
	protected void fillMenu(Element elMenu, String parentText) {
		if(elMenu == null) elMenu = DebetApp.getDefault().getMenuManager().getMenuElement();
		
		NodeList nodes = elMenu.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if(node instanceof Element == false) continue;
			Element elem = (Element) node;
			String sFilter = elem.getAttribute("filter");
			
			// Under DOM rules an absent attribute reads as "", so elements without a filter are
			// always shown.
			if(sFilter != null && sFilter.isEmpty() == false) {
				if(!isShowMenu(sFilter)) continue;
			}
			
			if(elem.getNodeName().equals("menu")) {
				// A hidden menu is skipped together with its whole subtree.
				if(elem.getAttribute("hide").equalsIgnoreCase("true")) continue;
				String menuText = DebetApp.getDefault().getMenuManager().getMenuText(elem);
				if(parentText != null) {
					menuText = parentText + "->" + menuText;
				}
				String sType = elem.getAttribute("type");
				// Menus of these types are not walked, so none of their items become entries.
				if("cl".equalsIgnoreCase(sType) || "jrnl".equalsIgnoreCase(sType) || "contract".equalsIgnoreCase(sType)) continue;
				fillMenu(elem, menuText);
			} else if(elem.getNodeName().equals("item")) {
				String sText = DebetApp.getDefault().getMenuManager().getMenuText(elem);
				// Items with empty text are not added to the catalogue.
				if(sText.equals("")) continue;
				if(parentText != null) {
					sText = parentText + "->" + sText;
				}
			
				DpMenuCommand mc = new DpMenuCommand();
				mc.text = sText;
				mc.command = elem.getAttribute("command");
				mc.type = elem.getAttribute("type");
				mc.param = elem.getAttribute("par");
				
				vecMenuInfo.add(mc);
			}
		}
	}

	/**
	 * The filter passes when it accepts at least one of the loaded subsystems.
	 */
	private boolean isShowMenu(String sFilter) {
		for (int i = 0; i < subSystems.size(); i++) {
			if(isShowMenuForSys(sFilter, subSystems.get(i).label)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The filter is a list of system labels separated by "_", matched without regard to case. For
	 * example, "!A_B" for system "b" finds a match and returns false, while for system "C" it
	 * finds none and returns true.
	 */
	private boolean isShowMenuForSys(String sFilter, String system) {
		if(sFilter.equals("")) return true;
		
		// a leading '!' inverts the filter
		boolean bNot = false;
		if(sFilter.charAt(0) == '!') {
			bNot = true;
			sFilter = sFilter.substring(1);
		}
		
		String sSystems[] = sFilter.split("_");
		for (int i = 0; i < sSystems.length; i++) {
			if(sSystems[i].equalsIgnoreCase(system)) {
				return !bNot;
			}
		}

		return bNot;
	}
	
	/**
	 * Each module may ship a DpMenu.xml in its folder. Its root is walked with no parent text, so
	 * its items appear at top level. Files that are absent or do not parse are skipped.
	 */
	protected void fillMenuFromModules() {
		String[] modules = DebetApp.getDefault().getModules();
		for (int i = 0; i < modules.length; i++) {
			String fileMenuName =
				DebetApp.getDefault().getModulePath(modules[i]) + "/DpMenu.xml";
			File fileMenu = new File(fileMenuName);
			if (fileMenu.exists()) {
				Document doc = DebetApp.openXmlFile(fileMenu.getAbsolutePath(), false, "");
				if(doc == null) continue;
				Element root = doc.getDocumentElement();
				if(root == null) continue;
				fillMenu(root, null);
			}
		}
	}
	
	/**
	 * Each visible subfolder becomes one journal command. The folder name must have at least two
	 * characters for substring(2); a folder "ab7x" gives the number "7X".
	 */
	protected void fillUserJrnl() {
		File file =
			new File(
				DebetApp.getDefault().getOrgPath() + "settings/journals/user_journals/");
		if (!file.isDirectory())
			return;

		File[] files;
		files = file.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory() && !files[i].isHidden()) {
				String jFileName = files[i].getName();
				String jNum = jFileName.substring(2);
				jNum = jNum.toUpperCase();

				String jName = "";

				// If struct.xml is missing or unreadable the exception is swallowed and jName
				// stays "", so the text shows only the number.
				try {
					Element el;
					el =
						DebetApp
							.openXmlFile(files[i].toString() + "/struct.xml")
							.getDocumentElement();
					jName = el.getAttribute("name");
				} catch (Exception e) {
				}
				
				DpMenuCommand mc = new DpMenuCommand();
				
				String jrnlText = "".equals(jName) ? jNum : ( jName + " (" + jNum + ")" );
		
				mc.text = DebetApp.UR(Messages.getString("DpCommandSearcher.JOURNALS")) +  "->" + jrnlText;
				mc.type = "l";
				mc.command = "l_journal.xml";
				mc.param = jNum;
				
				vecMenuInfo.add(mc);
			}
		}
	}

	/**
	 * Adds three commands for each visible journal folder: document registration, calculation and
	 * view of its book. Folder names are read the same way as in fillUserJrnl.
	 */
	protected void fillNalRegJrnl() {
		File file =
			new File(
				DebetApp.getDefault().getOrgPath() + "settings/journals/sys_journals/");
		if (!file.isDirectory())
			return;

		File[] files;
		files = file.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory() && !files[i].isHidden()) {
				String jFileName = files[i].getName();
				String jNum = jFileName.substring(2);
				jNum = jNum.toUpperCase();

				String jName = "";
				// "M" is only the default when struct.xml cannot be read. A readable file without
				// a type attribute gives "", which takes the non-"M" branches below.
				String jType = "M";

				try {
					Element el;
					el =
						DebetApp
							.openXmlFile(files[i].toString() + "/struct.xml")
							.getDocumentElement();
					jName = el.getAttribute("name");
					jType = el.getAttribute("type");
				} catch (Exception e) {
				}

				final String journalType = jType;
				
				String bookMenuText = "M".equalsIgnoreCase( jType ) ?
						DebetApp.UR( Messages.getString( "DpMenuManager.RNALV" ) ) 
						:DebetApp.UR( Messages.getString( "DpMenuManager.RNALP" ) );

				String jrnlText = "".equals(jName) ? jNum : ( jName + " (" + jNum + ")" );
		
				String text = DebetApp.UR(Messages.getString("DpCommandSearcher.JOURNALS")) +  "->" + jrnlText;
				DpMenuCommand mc = new DpMenuCommand();
				mc.text = text + "->" + DebetApp.UR(Messages.getString("DpMenuManager.REGDOC"));
				mc.type = "l";
				mc.command = "l_regekz.js";
				mc.param = jNum;				
				
				vecMenuInfo.add(mc);
				
				bookMenuText = text + "->" + bookMenuText;

				mc = new DpMenuCommand();
				mc.text = bookMenuText + "->" + DebetApp.UR(Messages.getString("DpMenuManager.CALC"));
				mc.type = "l";
				if(journalType.equalsIgnoreCase("M")) {
					mc.command = "r_rnalv.js";
				} else {
					mc.command = "r_rnalp.js";
				}
				// The action is passed as a prefix of the parameter, for example "CALC7X" here and
				// "VIEW7X" below.
				mc.param = "CALC" + jNum;
				
				vecMenuInfo.add(mc);
				
				mc = new DpMenuCommand();
				mc.text = bookMenuText + "->" + DebetApp.UR(Messages.getString("DpMenuManager.VIEW"));
				mc.type = "l";
				if(journalType.equalsIgnoreCase("M")) {
					mc.command = "r_rnalv.js";
				} else {
					mc.command = "r_rnalp.js";
				}
				mc.param = "VIEW" + jNum;
				
				vecMenuInfo.add(mc);
			}
		}
	}
}
