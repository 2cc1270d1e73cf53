/*
 * Holds the toolbar tree in memory as DpToolItem objects read from XML, shows the bars that match
 * the current subsystem in the window's cool bar, and writes edits back to the user file. reload
 * picks the source file, and loadBar rebuilds the cool bar from the in-memory list and registers
 * hot keys for the items it shows. The add, remove and restore methods edit only the list, so
 * their changes appear after loadBar and persist after save. setTypeLoad takes effect on the next
 * reload.
 */
package org.ixvefen.DebetApp;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

//Панели инструментов (cool bar) из общего DpToolBar.xml рабочего каталога и файла пользователя.
//Панель и кнопки - DpToolItem; кнопка с вложенными item - выпадающее меню, item без image - разделитель:
//<DpToolBar>
//  <toolbar ID UA RU filter used>
//    <item ID UA RU filter command type pars image hotkey used>[item...]</item>
//  </toolbar>
//</DpToolBar>
//Файл пользователя, если он есть, заменяет общий; restoreBar/restoreAll возвращают панели из общего
public class DpToolbarManager {
	/**
	 * Names in the same order as the values array in toElement, so the two must stay aligned;
	 * "used" is written separately.
	 */
	private static final String[] ATTRS = { "ID", "UA", "RU", "filter", "command", "type", "pars", "image", "hotkey" };

	private DebetApp app;
	private String sCommonFile, sUserFile;
	private ArrayList<DpToolItem> bars = new ArrayList<DpToolItem>();
	private ArrayList<IContributionItem> shownBars = new ArrayList<IContributionItem>();
	private boolean isCommonLoad = false; //true - грузить только общий файл
	/**
	 * The subsystem last passed to loadBar; reload(true) shows it again.
	 */
	private String sCurrSys = "";

	public DpToolbarManager(DebetApp app, String commonXml, String userXml) {
		this.app = app;
		sCommonFile = commonXml;
		sUserFile = userXml;
		reload(false);
	}

	public void setTypeLoad(boolean isCommonLoad) {
		this.isCommonLoad = isCommonLoad;
	}

	//перечитать панели из файлов; bShow - перестроить cool bar текущей подсистемы
	public void reload(boolean bShow) {
		// The user file is used when it exists and common loading is off; otherwise the common
		// file is read.
		bars = read(!isCommonLoad && new File(sUserFile).exists() ? sUserFile : sCommonFile);
		if (bShow)
			loadBar(sCurrSys);
	}

	private static ArrayList<DpToolItem> read(String sFile) {
		ArrayList<DpToolItem> ret = new ArrayList<DpToolItem>();
		// A missing file gives an empty list rather than an error; each element child of the root
		// becomes a bar.
		Document doc = new File(sFile).exists() ? DebetApp.openXmlFile(sFile, false, "") : null;
		if (doc != null)
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					ret.add(toItem((Element) n));
		return ret;
	}

	private static DpToolItem toItem(Element el) {
		DpToolItem ti = new DpToolItem();
		ti.setID(el.getAttribute("ID"));
		ti.setUA(el.getAttribute("UA"));
		ti.setRU(el.getAttribute("RU"));
		ti.setFilter(el.getAttribute("filter"));
		ti.setCommand(el.getAttribute("command"));
		ti.setType(el.getAttribute("type"));
		ti.setPars(el.getAttribute("pars"));
		ti.setImage(el.getAttribute("image"));
		ti.setHotKey(el.getAttribute("hotkey"));
		// Only an explicit used="false", in any case, hides an item; a missing attribute reads as
		// "" and therefore means used.
		ti.setUsed(!"false".equalsIgnoreCase(el.getAttribute("used")));
		// Child elements become nested items recursively, which is how drop-down menus are kept.
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				ti.addItem(toItem((Element) n));
		return ti;
	}

	//показать панели подсистемы sSys в cool bar окна ("" - убрать все)
	public void loadBar(String sSys) {
		sCurrSys = sSys == null ? "" : sSys;
		ICoolBarManager cbm;
		try {
			// Without a window configurer the call returns before anything is removed, but
			// sCurrSys is already recorded.
			cbm = DebetApp.getWindowConfigurer().getActionBarConfigurer().getCoolBarManager();
		} catch (Exception e) {
			return;
		}
		// Bars shown earlier are removed and disposed first, so each call replaces the cool bar
		// contents instead of adding to them.
		for (IContributionItem ci : shownBars) {
			cbm.remove(ci);
			ci.dispose();
		}
		shownBars.clear();
		if (!sCurrSys.equals("")) {
			for (DpToolItem bar : bars) {
				if (!bar.getUsed() || !isShow(bar.getFilter(), sCurrSys))
					continue;
				ToolBarManager tbm = new ToolBarManager(SWT.FLAT);
				for (DpToolItem item : bar.getItems()) {
					if (!item.getUsed() || !isShow(item.getFilter(), sCurrSys))
						continue;
					// A leaf without an image becomes a separator; a container is added even
					// without an image.
					if (!item.isContainer() && item.getImage().equals(""))
						tbm.add(new Separator());
					else
						tbm.add(item);
					// addHotKey stores keys in a map, so two items with the same key code leave
					// the later one active.
					addHotKeys(item);
				}
				ToolBarContributionItem tci = new ToolBarContributionItem(tbm, bar.getID());
				cbm.add(tci);
				shownBars.add(tci);
			}
		}
		cbm.update(true);
	}

	private void addHotKeys(DpToolItem item) {
		// The hotkey attribute must be the decimal keyCode | modifiers value; a non-numeric value
		// is skipped without notice. Nested items are checked for used but not against the
		// subsystem filter.
		if (!item.isContainer() && !item.getHotKey().equals("")) {
			try {
				app.getHotKeyManager().addHotKey(Integer.parseInt(item.getHotKey()), item.getType(),
						item.getCommand(), item.getPars());
			} catch (NumberFormatException e) {
			}
		}
		for (DpToolItem sub : item.getItems())
			if (sub.getUsed())
				addHotKeys(sub);
	}

	public boolean isShow(String sFilter, String sSys) {
		// Filter matching is delegated to a new, empty DpToolItem.
		return new DpToolItem().isShow(sFilter, sSys);
	}

	public DpToolItem[] getBars() {
		return bars.toArray(new DpToolItem[bars.size()]);
	}

	public DpToolItem getItemByID(String sID) {
		for (DpToolItem bar : bars)
			if (bar.getID().equals(sID))
				return bar;
		return null;
	}

	//новая пустая панель
	public void addBarItem(String sUA, String sRU) {
		String sID;
		do {
			// IDs are "UB" plus a random number from 0 to 100000, drawn again until unused, for
			// example UB4821.
			sID = "UB" + Math.round(Math.random() * 100000.0D);
		} while (getItemByID(sID) != null);
		DpToolItem bar = new DpToolItem();
		bar.setID(sID);
		bar.setUA(sUA);
		bar.setRU(sRU);
		bars.add(bar);
	}

	public void removeBarItem(String sID) {
		// An unknown ID leaves the list unchanged.
		bars.remove(getItemByID(sID));
	}

	//вернуть панель из общего файла
	public void restoreBar(String sID) {
		DpToolItem bar = getItemByID(sID);
		// The common file is read on each call; a bar is replaced only if it exists both in memory
		// and in that file.
		for (DpToolItem common : read(sCommonFile))
			if (bar != null && common.getID().equals(sID))
				bars.set(bars.indexOf(bar), common);
	}

	public void restoreAll() {
		// Discards all edits and user bars in memory; the user file keeps them until the next
		// save.
		bars = read(sCommonFile);
	}

	//сохранить панели в файл пользователя
	public void save() {
		Document doc = app.createXmlDoc();
		Element root = doc.createElement("DpToolBar");
		doc.appendChild(root);
		for (DpToolItem bar : bars)
			root.appendChild(toElement(doc, "toolbar", bar));
		// The user's directory is created first; the saved file then takes precedence over the
		// common file on the next reload.
		new File(sUserFile).getParentFile().mkdirs();
		DebetApp.saveXml(doc, sUserFile);
	}

	private static Element toElement(Document doc, String sTag, DpToolItem ti) {
		Element el = doc.createElement(sTag);
		String[] vals = { ti.getID(), ti.getUA(), ti.getRU(), ti.getFilter(), ti.getCommand(), ti.getType(),
				ti.getPars(), ti.getImage(), ti.getHotKey() };
		// Null or empty values are omitted, which read treats as empty again.
		for (int i = 0; i < ATTRS.length; i++)
			if (vals[i] != null && !vals[i].equals(""))
				el.setAttribute(ATTRS[i], vals[i]);
		// Written only when false, matching the default in toItem.
		if (!ti.getUsed())
			el.setAttribute("used", "false");
		for (DpToolItem sub : ti.getItems())
			el.appendChild(toElement(doc, "item", sub));
		return el;
	}
}
