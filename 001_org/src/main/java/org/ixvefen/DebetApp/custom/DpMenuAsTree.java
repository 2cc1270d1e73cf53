/*
 * Shows the application's menu XML as a tree in a modal dialog and returns the element the user
 * picks. The constructor builds the tree from the children of the main menu element, recursing
 * into descendants, then adds items from each module's DpMenu.xml. Each TreeItem holds its DOM
 * element as data and, under "ID", the string key DpRsTree uses to attach children. open() runs
 * the event loop until the shell closes and returns the chosen element with an inherited filter
 * attribute. By default only "item" elements can be returned; with useMenu true only "menu"
 * elements can be saved.
 */
package org.ixvefen.DebetApp.custom;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpRsTree;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DpMenuAsTree {
	private Shell shell;
	
	private Composite compTree;
	private DebetApp app = DebetApp.getDefault();
	private DpRsTree tree = null;
	private Element elementTree = app.getMenuManager().getMenuElement();
	/**
	 * Language code, read once on the first name lookup and then kept.
	 */
	private Integer nLang = null;
	/**
	 * Element chosen by Save or by double-click; set back to null by Cancel.
	 */
	private Element result = null;
	private Button save = null;
	/**
	 * When true, Save accepts only "menu" elements and a double-click never returns an item.
	 */
	private boolean useMenu = false;
	
	/**
	 * Static, so keys keep growing across every dialog created in the process; the first item ever
	 * added gets "10".
	 */
	private static int ID = 10;
	
	public DpMenuAsTree()
	{
		this(DebetApp.getDefault().getEclipse(), false);
	}
	
	public DpMenuAsTree(Shell parent)
	{
		this(parent, false);
	}

	public DpMenuAsTree(Shell parent, boolean useMenu)
	{
		this.useMenu = useMenu;
		
		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(350, 500);
		shell.setText(DebetApp.UR(Messages.getString("DpMenuEditor.TITLE"))); //$NON-NLS-1$
		
		compTree = new Composite(shell, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		compTree.setLayoutData(gd);
		GridLayout gl = new GridLayout(1, true);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compTree.setLayout(gl);
		buildTree(compTree);
		
		Composite bottom = new Composite(shell, SWT.NONE);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.END;
		data.verticalAlignment = GridData.CENTER;
		bottom.setLayoutData(data);
		bottom.setLayout(new RowLayout());

		save = new Button(bottom, SWT.PUSH);
		save.setText(DebetApp.UR(Messages.getString("DpMenuEditor.SAVE"))); //$NON-NLS-1$
		save.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Relies on a selection existing; the tree always starts with its first root
				// selected, and Save is enabled only when the selected element matches the mode.
				result = (Element)tree.getCtrl().getSelection()[0].getData();
				shell.close();
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(DebetApp.UR(Messages.getString("DpMenuEditor.CANCEL"))); //$NON-NLS-1$
		close.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				result = null;
				shell.close();
			}
		});

		// Must come after buildTree and the creation of save, since it reads both.
		saveEnabled();
	}
	
	private void buildTree(Composite parent)
	{
		tree = new DpRsTree(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, null, true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.getCtrl().addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				saveEnabled();
			}
		});
		tree.getCtrl().addMouseListener(new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
				Element element = (Element)tree.getCtrl().getSelection()[0].getData();
				if(element.getNodeName().equals("item") && !useMenu) { //$NON-NLS-1$
					result = element;
					shell.close();
				}else if(element.getNodeName().equals("menu")) { //$NON-NLS-1$
					// Double-clicking a menu toggles its expansion in either mode.
					tree.getCtrl().getSelection()[0].setExpanded(!tree.getCtrl().getSelection()[0].getExpanded());
				}
			}
		});
		buildTree();
		// Requires at least one root item, otherwise getItem(0) fails.
		tree.getCtrl().setSelection(new TreeItem[]{tree.getCtrl().getItem(0)});
	}
	
	private void saveEnabled()
	{
		Element element = (Element)tree.getCtrl().getSelection()[0].getData();
		if(!useMenu)
			save.setEnabled(element.getNodeName().equals("item")); //$NON-NLS-1$
		else // use menu
			save.setEnabled(element.getNodeName().equals("menu")); //$NON-NLS-1$
	}
	
	private String getTreeItemName(Element element)
	{
		if(nLang == null)
		{
			// A missing parameter counts as 0, which shows the "ua" name; any other value shows
			// "ru".
			nLang = (Integer)app.getPar("Language");
			if(nLang == null)
				nLang = 0;
		}
		
		if(nLang == 0)
			return element.getAttribute("ua"); //$NON-NLS-1$
		
		return element.getAttribute("ru"); //$NON-NLS-1$
	}
	
	private boolean isSaparator(Element element)
	{
		// An element with no attributes, or with both names empty, counts as a separator and is
		// left out of the tree.
		if(element.getAttributes().getLength() == 0)
			return true;
		
		if(element.getAttribute("ru").equals("") && element.getAttribute("ua").equals("")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		
		return false;
	}
	
	private void buildTree()
	{
		NodeList nodes = elementTree.getChildNodes();
		
		for(int n = 0; n < nodes.getLength(); n++)
		{
			if(!(nodes.item(n) instanceof Element))
				continue;
			
			Element par = (Element) nodes.item(n);
			// Separators and elements typed "cl" or "JRNL" are skipped together with their whole
			// subtree.
			if(isSaparator(par) || par.getAttribute("type").equals("cl") || //$NON-NLS-1$ //$NON-NLS-2$
					par.getAttribute("type").equals("JRNL")) //$NON-NLS-1$ //$NON-NLS-2$
					continue;

			String sText = getTreeItemName(par);
			// ID++ hands out the current value and then increments, so each item gets a distinct
			// key.
			String sID = Integer.valueOf(ID++).toString();
			tree.addItem("", sID, sText); //$NON-NLS-1$
			TreeItem ti = tree.getItemSWT(sID);
			ti.setData("ID", sID); //$NON-NLS-1$
			ti.setData(par);
			ti.setText(sText);
			buildChildItems(ti, par);
		}
		// Module menus are added last so that their parentID can refer to items already in the
		// tree.
		loadMenuFromModules();
		compTree.layout(true);
	}
	
	private void buildChildItems(TreeItem parent, Element parentEl)
	{
		NodeList nodes = parentEl.getChildNodes();
		if(nodes == null)
			return;
		
		for(int n = 0; n < nodes.getLength(); n++)
		{
			if(!(nodes.item(n) instanceof Element))
				continue;
			
			Element par = (Element) nodes.item(n);
			// Same filter as buildChildItem applies; skipping here also stops recursion below the
			// skipped element.
			if(isSaparator(par) || par.getAttribute("type").equals("cl") || //$NON-NLS-1$ //$NON-NLS-2$
					par.getAttribute("type").equals("JRNL")) //$NON-NLS-1$ //$NON-NLS-2$
					continue;

			TreeItem ti = buildChildItem(parent, par);
			if(ti != null)
				buildChildItems(ti, par);
		}
	}
	
	private TreeItem buildChildItem(TreeItem parent, Element par)
	{
		if(isSaparator(par) || par.getAttribute("type").equals("cl") || //$NON-NLS-1$ //$NON-NLS-2$
				par.getAttribute("type").equals("JRNL")) //$NON-NLS-1$ //$NON-NLS-2$
				return null;

		String sText = getTreeItemName(par);
		String sID = Integer.valueOf(ID++).toString();
		int icon = 3;
		// Any child node, text included, gives icon 1; a childless element gets 3.
		if(par.getChildNodes().getLength() > 0)
			icon = 1;
		// The parent's key was stored under "ID" when the parent was added.
		tree.addItem(parent.getData("ID").toString(), sID, sText, icon); //$NON-NLS-1$
		TreeItem ti = tree.getItemSWT(sID);
		ti.setData("ID", sID); //$NON-NLS-1$
		ti.setText(sText);
		ti.setData(par);
		setImage(ti, par.getAttribute("image")); //$NON-NLS-1$
		
		return ti;
	}
	
	private Element getCorrectResult()
	{
		if(result == null)
			return null;
		
		Element tmp = result;
		String filter = tmp.getAttribute("filter"); //$NON-NLS-1$
		// Climbs from the chosen element until a non-empty filter is found, the menu root is
		// reached, or the parent is the document. Example: an item with no filter inside a menu
		// with filter "A" ends up with filter "A".
		while(filter.equals("") && !tmp.equals(elementTree) && tmp.getParentNode() instanceof Element) //$NON-NLS-1$
		{
			tmp = (Element)tmp.getParentNode();
			filter = tmp.getAttribute("filter"); //$NON-NLS-1$
		}
		// Writes into the element itself, so the inherited filter stays on that DOM node after the
		// dialog ends.
		result.setAttribute("filter", filter); //$NON-NLS-1$
		return result;
	}
	
	protected void loadMenuFromModules()
	{
		String[] modules = app.getModules();
		for(int i = 0; i < modules.length; i++)
		{
			// Modules without a DpMenu.xml are silently skipped.
			String fileMenuName = app.getModulePath(modules[i]) + "/DpMenu.xml"; //$NON-NLS-1$
			File fileMenu = new File(fileMenuName);
			if(fileMenu.exists())
			{
				loadMenuFromFile(fileMenu);
			}
		}
	}
	
	protected void loadMenuFromFile(File file)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		app.getMainShell();
		Document doc;
		try
		{
			// Both features are set on the factory before the builder is created, so they apply to
			// this parse.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(file);
			Element rootEl = doc.getDocumentElement();
			
			NodeList nodes = rootEl.getChildNodes();
			for(int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if(!(node instanceof Element))
					continue;
				
				Element elem = (Element)node;
				// getAttribute returns an empty string for a missing attribute, so such elements
				// become root items.
				String parentID = elem.getAttribute("parentID");
				String sText = getTreeItemName(elem);
				String sID = Integer.valueOf(ID++).toString();
				int icon = 3;
				// Unlike buildChildItem, the icon here depends on the node name rather than on
				// whether it has children.
				if(elem.getNodeName().equals("menu"))
					icon = 1;
				if(parentID == null || parentID.isEmpty())
					tree.addItem("", sID, sText, icon);
				else
				{
					TreeItem tip = findItemByMenuID(parentID);
					// When no tree item has a matching id, the element and its children are
					// dropped.
					if(tip == null)
						continue;
					tree.addItem(tip.getData("ID").toString(), sID, sText, icon); //$NON-NLS-1$
				}
				TreeItem ti = tree.getItemSWT(sID);
				ti.setData("ID", sID); //$NON-NLS-1$
				ti.setData(elem);
				ti.setText(sText);
				buildChildItems(ti, elem);
			}
		}catch(Exception ex)
		{
			System.err.println("module MenuManager: " + ex.getLocalizedMessage());
		}
	}
	
	private TreeItem findItemByMenuID(String menuID)
	{
		TreeItem[] items = tree.getItems();
		for(int i = 0; i < items.length; i++)
		{
			TreeItem item = items[i];
			Object obj = item.getData();
			// Compares each item's element id with menuID and returns the first match.
			if(obj != null && obj instanceof Element && menuID.equals(((Element)obj).getAttribute("id")) )
				return item;
		}
		return null;
	}
	
	public Element open()
	{
		shell.setVisible(true);
		boolean bRet = false;
		// Closing the shell disposes it, which ends the loop; the loop also ends if it is hidden.
		while ((!shell.isDisposed()) && shell.isVisible())
		{
			try
			{
				bRet = shell.getDisplay().readAndDispatch();
			}catch (Exception ex)
			{
				System.err.println(ex.getMessage());
			}
			// Sleeps only when no event was pending, so the loop does not spin.
			if (!bRet)
			{
				shell.getDisplay().sleep();
			}
		}
		// The filter is filled in only after the dialog has closed; Cancel gives null.
		return getCorrectResult();
	}
	
	private void setImage(TreeItem ti, String sImage)
	{
		try
		{
			// An empty image attribute leaves the item without an image; otherwise the path is the
			// working directory plus "icons/" plus the name plus ".gif". Any load error is ignored
			// and the item keeps its icon.
			if(!sImage.equals("")) { //$NON-NLS-1$
				String str = app.getWrkDir() + "icons/" + sImage + ".gif"; //$NON-NLS-1$ //$NON-NLS-2$
				ti.setImage(DebetApp.getImage(str));
			}
		}catch(Exception e)
		{
		}
	}
}
