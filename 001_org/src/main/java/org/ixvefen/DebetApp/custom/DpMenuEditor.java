/*
 * Provides a modal SWT dialog for editing a menu XML document as a tree, with a property form on
 * the right for the selected node. The constructor builds the window, loads the user menu file (or
 * the main file when there is none) plus a structure file with Form, PopMenu and Filter sections,
 * fills the tree, and then blocks in an event loop until the window closes. Selecting a node shows
 * a form cached per node name, fills it from the element's attributes and keeps a snapshot; the
 * next selection compares against that snapshot and writes confirmed edits back into the DOM.
 * Popup-menu actions change the DOM and the tree together, and Save writes the whole document and
 * reloads the application menu. The static updateMenu rebuilds the user file from a fresh copy of
 * the main file plus the user's own additions.
 */
package org.ixvefen.DebetApp.custom;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.ixvefen.DebetApp.DpControls.DpFileChooser;
import org.ixvefen.DebetApp.DpControls.DpHotKeyEx;
import org.ixvefen.DebetApp.DpControls.DpImageLoader;
import org.ixvefen.DebetApp.DpControls.DpRadioGroup;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpSysItem;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.DpXMLDialogBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Construction does not return until the editor window is disposed, because buildWnd runs its own
 * event loop.
 */
public class DpMenuEditor extends Dialog 
{
	/**
	 * Action codes are stored under the "ACTION" data key of menu items, buttons, combos and the
	 * tree, and createSelectionAdapter switches on them. Codes 0 to 9 come from the popup "action"
	 * strings through getAction.
	 */
	private final static int				ADD_MENU		= 0;
	private final static int				ADD_POINT		= 1;
	private final static int				ADD_SEPARATOR	= 2;
	private final static int				COPY			= 3;
	private final static int				CUT				= 4;
	private final static int				PASTE			= 5;
	private final static int				DELETE			= 6;
	private final static int				SETTING			= 7;
	private final static int				WORK_WITH_ID 	= 8;
	private final static int				FIND_NO_ID 		= 9;
	private final static int				COMBO_HANDLER 	= 10;
	/**
	 * Codes for the Apply button on each form and for the Save and Close buttons of the main
	 * window.
	 */
	private final static int				BUT_APPLY 		= 20;
	private final static int				BUT_SAVE 		= 21;
	private final static int				BUT_CLOSE 		= 22;
	private final static int				TREE_HANDLER	= 30;
	/**
	 * Given to cascade headers and to unknown action strings, so that no switch case matches them.
	 */
	private final static int				NONE			= 999;
	
	private final DebetApp	App		= DebetApp.getDefault();

	private Tree			tree				= null;
	private Menu			treeMenu			= null;
	private Composite		compCtrl			= null;
	private Composite		main				= null;
	private Shell			shell				= null;
	private Element			elMenu				= null;
	private Element			elData				= null;

	private Point			defaultSize			= new Point(733, 550);

	/**
	 * The main menu file is read only when the user copy at fileUser does not exist.
	 */
	private final String	fileMenu			= App.getWrkDir() + "DpMenu.xml";
	private String			fileUser			= App.getWrkDir() + "userData/DpMenu.xml";
	/**
	 * Save writes here, so edits always go to the user copy, never to fileMenu.
	 */
	private String			fileSave			= fileUser;
	/**
	 * Structure file whose Form, PopMenu and Filter sections drive the forms, popup menus and
	 * paste filters.
	 */
	private final String	fileStruct			= App.getScriptDir() + "editMenuS.xml";
	/**
	 * Serves both as the display text for separators and as the test in onSelParam, which maps an
	 * item showing this text to the "separator" form key.
	 */
	private String			separatorText		= "----------";

	/**
	 * Maps a node name to its Form child. Only element names present here are shown in the tree
	 * and get a property form.
	 */
	private HashMap<String	, Element>			structMap	= new HashMap<String, Element>();
	/**
	 * Maps a node name to the popup menu shown on right-click for nodes with that name.
	 */
	private HashMap<String	, Menu>				listPopMap	= new HashMap<String, Menu>();
	/**
	 * Maps a node name to the Filter section's "filter" attribute. enabledMenuItem matches it
	 * against each menu item's FILTER to decide whether Paste is enabled.
	 */
	private HashMap<String	, String>			listFilter	= new HashMap<String, String>();
	/**
	 * Holds forms keyed by findName. Each form is built once and reused on later selections.
	 */
	private HashMap<String	, Composite>			wndMap		= new HashMap<String, Composite>();
	/**
	 * For each form key, maps a control ID (also the attribute name) to the control built by
	 * DpXMLDialogBuilder.
	 */
	private HashMap<String	, HashMap<String
		, Object>>								cntrMap		= new HashMap<String, HashMap<String,Object>>();
	/**
	 * Root element attributes with upper-cased names. getSetting reads them case-insensitively.
	 */
	private HashMap<String	, Object>			setting		= new HashMap<String, Object>();
	
	/**
	 * Detached deep copy made by Copy or Cut. Paste clones it again, so the same buffer can be
	 * pasted several times.
	 */
	private Element		buffer				= null;

	/**
	 * Control values taken right after a form is filled. onSelParam compares them with outMap to
	 * detect user edits.
	 */
	private HashMap<String	, Object>			inMap		= new HashMap<String, Object>();
	private HashMap<String	, Object>			outMap		= new HashMap<String, Object>();

	private DpTask			task				= null;

	private StackLayout		layout				= new StackLayout();

	/**
	 * Key of the form currently shown: a node name or "separator". It stays null until the first
	 * selection.
	 */
	private String			findName			= null;

	/**
	 * Tree item whose element is elData. applyChange renames this item after writing attributes.
	 */
	private TreeItem		selectItem			= null;
	/**
	 * Language index, read once from the application parameters. When that parameter is null it is
	 * treated as 0.
	 */
	private Integer			nLang				= null;

	/**
	 * Shows the editor immediately and returns only after the window has been closed.
	 */
	public DpMenuEditor(Shell parent, DpTask task)
	{
		super(parent);
		this.task		= task;
		buildWnd();
	}
	
	/**
	 * Replaces the user file path with the given one; this path is used both for loading (when it
	 * exists) and for saving.
	 */
	public DpMenuEditor(Shell parent, DpTask task, String fileMenu)
	{
		super(parent);
		this.task		= task;
		this.fileUser	= fileMenu;
		fileSave		= fileUser;
		
		buildWnd();
	}

	private void buildWnd()
	{
		final Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
		shell.setText(DebetApp.UR(Messages.getString("DpMenuEditor.4"))); //$NON-NLS-1$
		// Window size is clamped to the screen, then centred by getLocation.
		Point size = getSize();
		shell.setSize(size);
		shell.setLocation(getLocation(size));
		
		final FillLayout fillLayout = new FillLayout();
		fillLayout.type	= SWT.VERTICAL;
		shell.setMinimumSize(10, 10);
		shell.setLayout(fillLayout);
		
		// Single-column grid: the editing area fills the top, and the button row sits at the
		// bottom right.
		Composite comp = new Composite(shell, SWT.WRAP);
		comp.setLayout(new GridLayout(1, false));
		
		main = new Composite(comp, SWT.NONE);
		GridData gridData	= new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		main.setLayoutData(gridData);
		main.setLayout(new FillLayout());
		
		//
		// Построение формы
		//
		Thread build = new Thread(new Runnable() {
			@Override
			public void run()
			{
				buildForm();
			}
		});
		build.run();
		//
		// Конец построения формы
		//
		Composite bottom = new Composite(comp, SWT.NONE);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.END;
		data.verticalAlignment	 = GridData.CENTER;
		bottom.setLayoutData(data);
		bottom.setLayout(new RowLayout());
		Button save = new Button(bottom, SWT.PUSH);
		save.setText(DebetApp.UR(Messages.getString("DpMenuEditor.5"))); //$NON-NLS-1$
		save.setData("ACTION", BUT_SAVE); //$NON-NLS-1$
		save.addSelectionListener(createSelectionAdapter(save));
		Button close = new Button(bottom, SWT.PUSH);
		close.setText(DebetApp.UR(Messages.getString("DpMenuEditor.7"))); //$NON-NLS-1$
		close.setData("ACTION", BUT_CLOSE); //$NON-NLS-1$
		close.addSelectionListener(createSelectionAdapter(close));
		
		// Modal loop: it dispatches events until Save or Close disposes the shell.
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) 
		{
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	/**
	 * Order matters here: elMenu and its settings must be loaded before buildTree reads
	 * "useFilter". structMap must be filled before the tree is built, because it decides which
	 * nodes appear. The tree must exist first, because popup menus are created on its shell.
	 */
	private void buildForm()
	{
		// Заполняем записи
		SashForm sf = new SashForm(main, SWT.HORIZONTAL);
		sf.setLayout(new FillLayout());
		sf.setBackground(new Color(null, 255, 255, 255));

		tree = new Tree(sf, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setData("ACTION", TREE_HANDLER); //$NON-NLS-1$
		tree.addSelectionListener(createSelectionAdapter(tree));
		tree.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e)
			{
				super.mouseDown(e);
				// Right button (3) opens the popup registered for the selected element's node
				// name. It acts on the current selection, not the item under the pointer, and
				// shows nothing for names without a popup.
				if (e.button == 3 && tree.getSelection().length > 0 && tree.getSelection()[0] instanceof TreeItem)
				{
					TreeItem treeItem = (TreeItem) tree.getSelection()[0];
					treeMenu = (Menu) listPopMap.get(((Element) treeItem.getData()).getNodeName());
					if (treeMenu != null)
						treeMenu.setVisible(true);
				}
			}
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				super.mouseDoubleClick(e);
				// Double-click toggles expansion of the selected item.
				if (tree.getSelection().length > 0)
					tree.getSelection()[0].setExpanded(!tree.getSelection()[0].getExpanded());
			}
		});

		compCtrl = new Composite(sf, SWT.BORDER);
		// StackLayout shows one cached form at a time. onSelParam chooses it through topControl.
		compCtrl.setLayout(layout);
		
		sf.setWeights(new int[]{40, 60});
		
		File file = new File(fileUser);
		if (file.exists())
			elMenu = openXmlFile(fileUser);
		else
			elMenu = openXmlFile(fileMenu);
		loadSetting(elMenu);
		
		Element head = openXmlFile(fileStruct);
		createStructList(head);
		createPopMenuStruct(head);
		createListFilter(head);
		buildTree();
	}

	/**
	 * Example: a 1024x600 client area exceeds 733x550 in both directions, so the default is kept.
	 * An 800x500 area is smaller in height, so the full 800x500 is used.
	 */
	private Point getSize()
	{
		//
		// Подстраиваем размер под реальный экран
		//
		Rectangle display = Display.getDefault().getClientArea();
		if (display.height < defaultSize.y || display.width < defaultSize.x)
			return new Point(display.width, display.height);
		else
			return defaultSize;
	}

	/**
	 * Centres using only the area's width and height, not its x/y origin. Example: an area of
	 * 1280x1024 with a 733x550 window gives (273, 237).
	 */
	private Point getLocation(Point size)
	{
		//
		// Позиционируем относительно основного экрана
		//
		Rectangle display = Display.getDefault().getPrimaryMonitor().getClientArea();
		//
		// ... или текущего окна
		//
		if (getParent() != null)
			display = getParent().getMonitor().getClientArea();

		return new Point((display.width-size.x)/2, (display.height-size.y)/2);
	}

	/**
	 * Returns the root element of the parsed document.
	 */
	private Element openXmlFile(String file)
	{
		return DebetApp.openXmlFile(file).getDocumentElement();
	}
	
	/**
	 * The "ua" attribute is used when the language index is 0, and "ru" otherwise. A missing
	 * attribute yields "" under DOM rules.
	 */
	private String getTreeItemName(Element element)
	{
		if (nLang == null)
		{
			nLang = (Integer) App.getPar("Language"); //$NON-NLS-1$
			if (nLang == null) 
				nLang = 0;
		}
		if (nLang == 0)
			return element.getAttribute("ua"); //$NON-NLS-1$
		else
			return element.getAttribute("ru"); //$NON-NLS-1$
	}
	
	/**
	 * An element with no attributes, or with both "ru" and "ua" empty or absent, counts as a
	 * separator. Example: ADD_SEPARATOR creates an "item" carrying only "type" and "isuser", so it
	 * is treated as one.
	 */
	private boolean isSeparator(Element element)
	{
		if (element.getAttributes().getLength() == 0)
			return true;

		if (element.getAttribute("ru").equals("") //$NON-NLS-1$ //$NON-NLS-2$
				&& element.getAttribute("ua").equals("")) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		
		return false;
	}

	/**
	 * The root item stands for elMenu itself, so selecting it edits the root element's attributes,
	 * which are the settings. Only children whose names are in structMap are added. When
	 * "useFilter" is "true", a child is also added only if showInSys accepts its inherited filter.
	 */
	private void buildTree()
	{
		// Заполняем записи
		TreeItem root = new TreeItem(tree, SWT.NONE);
		root.setText(Messages.getString("DpMenuEditor.17")); //$NON-NLS-1$
		root.setData(elMenu);

		NodeList nodes = elMenu.getChildNodes();
		
		for (int n = 0; n < nodes.getLength(); n++)
		{
			if (nodes.item(n) instanceof Element)
			{
				final Element par = (Element) nodes.item(n);

				if (structMap.containsKey(par.getNodeName()) && 
						(!getSetting("useFilter").equals("true") || showInSys(getFilter(par))))  //$NON-NLS-1$ //$NON-NLS-2$
				{
					String sText;
					if (isSeparator(par))
						sText = separatorText;
					else
						sText = getTreeItemName(par);
					final TreeItem ti = new TreeItem(root, SWT.NONE);
					ti.setData(par);
					ti.setText(sText);
					
					// run() is called directly, so each subtree is built synchronously before the
					// next sibling.
					Thread build = new Thread(new Runnable() {
						@Override
						public void run()
						{
							buildChildItems(ti, par);
						}
					});
					build.run();
				}
			}
		}

		root.setExpanded(true);
		main.layout(true);
	}
	
	/**
	 * Depth-first recursion. An element rejected by structMap or by the filter hides its whole
	 * subtree.
	 */
	private void buildChildItems(TreeItem parent, Element parentEl)
	{
		NodeList nodes = parentEl.getChildNodes();

		if (nodes == null)
			return;
		
		for (int n = 0; n < nodes.getLength(); n++)
		{
			if (nodes.item(n) instanceof Element)
			{
				final Element par = (Element) nodes.item(n);
				if (structMap.containsKey(par.getNodeName()) &&
						(!getSetting("useFilter").equals("true") || showInSys(getFilter(par))))  //$NON-NLS-1$ //$NON-NLS-2$
				{
					final TreeItem ti = buildChildItem(parent, par);
					Thread build = new Thread(new Runnable() {
						@Override
						public void run()
						{
							buildChildItems(ti, par);
						}
					});
					build.run();
				}
			}
		}
	}

	/**
	 * Creates one tree item, bound to its element through setData, with the separator text or the
	 * localized name.
	 */
	private TreeItem buildChildItem(TreeItem parent, Element par)
	{
		String sText;
		if (isSeparator(par))
			sText = separatorText;
		else
			sText = getTreeItemName(par);
		TreeItem ti = new TreeItem(parent, SWT.NONE);
		ti.setText(sText);
		ti.setData(par);
		return ti;
	}

	/**
	 * Runs on every tree selection and after items are added or removed. It first settles edits in
	 * the form being left, then loads the form for the new selection.
	 */
	private void onSelParam()
	{
		//
		// Проверка на наличие изменений и выполнения команды отмена
		//
		if (findName != null)
		{
			// elData still refers to the previously selected element here, so confirmed edits go
			// to the node being left.
			outMap = getValueObjs(cntrMap.get(findName));
			if (isChange(inMap, outMap) 
					&& App.confirm(DebetApp.UR(Messages.getString("DpMenuEditor.22")))) //$NON-NLS-1$
			{
				applyChange(outMap, elData);
				// Resetting findName after applying to the root means a later call with an empty
				// selection does not compare the root form again.
				if (elData.getNodeName().equalsIgnoreCase("DpMenu")) //$NON-NLS-1$
					findName = null;
			}
		}
		
		if (tree.getSelection().length == 0)
			return;
		selectItem			= tree.getSelection()[0];
		elData				= (Element) selectItem.getData();
		// Separators share a single form key regardless of their node name.
		if (selectItem.getText().equals(separatorText))
			findName = "separator"; //$NON-NLS-1$
		else
			findName = elData.getNodeName();

		// A form is created lazily once per key.
		if (!wndMap.containsKey(findName))
			wndMap.put(findName, createEMenuForm(task, structMap.get(findName), findName));
		
		layout.topControl = wndMap.get(findName);
		// The snapshot must be taken after the controls are filled, so only user edits count as
		// changes.
		setValueOnObj(cntrMap.get(findName), elData);
		inMap = getValueObjs(cntrMap.get(findName));
		setListenersOnObj(findName);
		
		compCtrl.layout();
	}
	
	/**
	 * When the key has no Form entry, an empty composite is returned and no control map is stored.
	 * Later lookups then get null, which the value methods treat as a form with no controls.
	 */
	private Composite createEMenuForm(DpTask task, Element element, String findName)
	{
		final Composite result = new Composite(compCtrl, SWT.NONE);
		
		if (element != null)
		{
			result.setLayout(new FillLayout());
			
			FormToolkit toolkit	= new FormToolkit(compCtrl.getDisplay());
			ScrolledForm form	= toolkit.createScrolledForm(result);
			final Composite par = form.getBody();
			par.setLayout(new GridLayout(1, false));

			Composite body		= new Composite(par, SWT.NONE);
			GridData gridData	= new GridData(GridData.FILL_BOTH);
			gridData.grabExcessVerticalSpace = true;
			body.setLayoutData(gridData);
			body.setLayout(new GridLayout(2, false));
			toolkit.adapt(body, false, false);

			DpXMLDialogBuilder xmldb = new DpXMLDialogBuilder(task);
			xmldb.setToolkit(toolkit);
			xmldb.setLanguage(nLang);
			xmldb.buildCtrlArea(body, element);
			
			cntrMap.put(findName, xmldb.getControlMap());

			// The Apply button is added unless the Form entry sets useapply="false".
			if (!element.getAttribute("useapply").equals("false")) 
			{
				Composite bottom = new Composite(par, SWT.NONE);
				GridData data = new GridData();
				data.horizontalAlignment 	= GridData.END;
				data.verticalAlignment 		= GridData.CENTER;
				bottom.setLayoutData(data);
				bottom.setLayout(new RowLayout());
				toolkit.adapt(bottom, false, false);
				
				Button apply = new Button(bottom, SWT.PUSH);
				apply.setText(DebetApp.UR(Messages.getString("DpMenuEditor.27"))); //$NON-NLS-1$
				apply.setData("ACTION", BUT_APPLY); //$NON-NLS-1$
				apply.addSelectionListener(createSelectionAdapter(apply));
				toolkit.adapt(apply, false, false);
			}
		}
		return result;
	}

	/**
	 * Clears old values first, so attributes removed from the root disappear from the settings
	 * too.
	 */
	private void loadSetting(Element element)
	{
		setting.clear();
		
		NamedNodeMap attrs = element.getAttributes();
		
		if (attrs == null)
			return;
		
		for (int i = 0; i < attrs.getLength(); i++)
			setting.put(attrs.item(i).getNodeName().toUpperCase(), attrs.item(i).getNodeValue());
	}
	
	/**
	 * Missing settings return "", so callers can compare with equals without a null check.
	 */
	private String getSetting(String name)
	{
		Object result = setting.get(name.toUpperCase());
		if (result == null)
			return ""; //$NON-NLS-1$
		else
			return (String) result;
	}
	
	/**
	 * Uses only the first Form element. If two children share a node name, the later one wins.
	 */
	private void createStructList(Element head)
	{
		Element form = (Element) head.getElementsByTagName("Form").item(0); //$NON-NLS-1$
		if (form == null)
			return;
		
		NodeList nodes = form.getChildNodes();
		if (nodes == null)
			return;
		
		for (int n = 0; n < nodes.getLength(); n++)
		{
			if (nodes.item(n) instanceof Element)
			{
				Element el = (Element)nodes.item(n);
				structMap.put(el.getNodeName(), el);
			}
		}
	}

	/**
	 * Each PopMenu child gets its own popup menu on the tree's shell, keyed by the child's node
	 * name.
	 */
	private void createPopMenuStruct(Element head)
	{
		Element popMenu = (Element) head.getElementsByTagName("PopMenu").item(0); //$NON-NLS-1$
		if (popMenu == null)
			return;

		NodeList nodes = popMenu.getChildNodes();
		if (nodes == null)
			return;
		
		for (int n = 0; n < nodes.getLength(); n++)
		{
			if (nodes.item(n) instanceof Element)
			{
				Element el = (Element) nodes.item(n);
				
				listPopMap.put(el.getNodeName(), createPopMenu(el, createPopMenu(tree.getShell())));
			}
		}
	}

	/**
	 * A child without a "filter" attribute maps to "".
	 */
	private void createListFilter(Element head)
	{
		Element filter = (Element) head.getElementsByTagName("Filter").item(0); //$NON-NLS-1$
		if (filter == null)
			return;

		NodeList nodes = filter.getChildNodes();
		if (nodes == null)
			return;
		
		for (int n = 0; n < nodes.getLength(); n++)
		{
			if (nodes.item(n) instanceof Element)
			{
				Element el = (Element) nodes.item(n);
				listFilter.put(el.getNodeName(), el.getAttribute("filter")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The control with ID "systems" is refilled from the organisation's system list every time
	 * values are loaded. The first entry is selected, and setValueOnObj then overrides it with the
	 * stored attribute.
	 */
	private void prepareObj(HashMap<String, Object> map, String objID)
	{
		if (objID.equalsIgnoreCase("systems")) 				 //$NON-NLS-1$
		{
			Object obj = map.get(objID);
			if (obj instanceof DpCombo)
			{
				final DpCombo combo = (DpCombo) obj;
				combo.clear();
				Iterator<DpSysItem> it = App.getOrgManager().getSysList().iterator();
				while (it.hasNext())
				{
					DpSysItem si = it.next();
					combo.addItem(si.label, DebetApp.UR(si.name));
				}
				combo.setSelectedIndex(0);
				
			}	
		}
	}
	
	/**
	 * Each control is filled from the attribute named by its ID. An absent attribute gives "".
	 */
	private void setValueOnObj(HashMap<String, Object> map, Element data)
	{
		if (map == null)
			return;
		
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			prepareObj(map, key);
			Object obj = (Object) map.get(key);
			if (obj instanceof DpTextEx)
			{
				final DpTextEx textEx = (DpTextEx) obj;
				textEx.setValue(data.getAttribute(key));
			}
			if (obj instanceof DpHotKeyEx)
			{
				final DpHotKeyEx htEx = (DpHotKeyEx) obj;
				htEx.setValue(data.getAttribute(key));
			}
			// Only the exact text "true" checks the box; any other value clears it.
			if (obj instanceof DpCheck)
			{
				final DpCheck check = (DpCheck) obj;
				final String  value = data.getAttribute(key);
				if (value.equals("true")) //$NON-NLS-1$
					check.setValue(true);
				else
					check.setValue(false);
			}
			if (obj instanceof DpCombo)
			{
				final DpCombo combo = (DpCombo) obj;
				combo.setValue(data.getAttribute(key));
			}
			if (obj instanceof DpImageLoader)
			{
				final DpImageLoader il = (DpImageLoader) obj;
				il.setValue(data.getAttribute(key));
			}
			// When the attribute is empty, the group's current value is written into the element.
			// Loading a form can therefore add an attribute before any edit.
			if (obj instanceof DpRadioGroup)
			{
				final DpRadioGroup rg = (DpRadioGroup) obj;
				String value = data.getAttribute(key);
				if (value == "") //$NON-NLS-1$
				{
					value = rg.getValue();
					data.setAttribute(key, value);
				}
				if (value != "") 		//$NON-NLS-1$
					rg.setValue(value);
			}
			// The file chooser shows only file names and opens in the script directory.
			if (obj instanceof DpFileChooser)
			{
				final DpFileChooser file = (DpFileChooser) obj;
				file.setValue(data.getAttribute(key));
				file.showFileNameOnly(true);
				file.setFilterPath(App.getScriptDir());
			}
		}
	}

	/**
	 * Only a combo with ID "type" gets a handler. comboHandler is also applied at once, so the
	 * command chooser matches the loaded type.
	 */
	private void setListenersOnObj(String findName)
	{
		HashMap<String, Object> map = cntrMap.get(findName);
		if (map == null)
			return;
		
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			Object obj = map.get(key);
			if (obj instanceof DpCombo)
			{
				final DpCombo combo = (DpCombo) obj;
				if (key.equals("type")) 						//$NON-NLS-1$
				{
					combo.setData("ACTION", COMBO_HANDLER);		//$NON-NLS-1$
					combo.addSelectionListener(createSelectionAdapter(combo, map));
					comboHandler(combo, map);
				}
			}
		}
	}
	
	/**
	 * Adjusts the "command" file chooser according to the selected type. "d" or "l" allow *.js and
	 * *.xml, "e" allows *.exe, "s" disables the browse button, and any other value allows *.js
	 * only. It returns early when the form has no "command" control.
	 */
	private void comboHandler(DpCombo obj, HashMap<String, Object> map)
	{
		final String objName = obj.getData("ID").toString(); //$NON-NLS-1$
		if (objName.equals("type"))  //$NON-NLS-1$
		{
			final DpFileChooser dpfch = (DpFileChooser) map.get("command"); //$NON-NLS-1$
			if (dpfch == null)
				return;

			final String item = (String) obj.getValue();
			if (item.equals("d") || item.equals("l")) 	//$NON-NLS-1$ //$NON-NLS-2$
			{
				dpfch.getButton().setEnabled(true);
				dpfch.setFilterExtensions(new String[]{"*.js;*.xml", "*.js", "*.xml"}); //$NON-NLS-1$ //$NON-NLS-2$
				dpfch.setFilterNames(new String[]{Messages.getString("DpMenuEditor.48"), Messages.getString("DpMenuEditor.49"), Messages.getString("DpMenuEditor.50")}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else
			{
				if (item.equals("e")) 		 //$NON-NLS-1$
				{
					dpfch.getButton().setEnabled(true);
					dpfch.setFilterExtensions(new String[]{"*.exe"}); 			//$NON-NLS-1$
					dpfch.setFilterNames(new String[]{Messages.getString("DpMenuEditor.53")}); 		 //$NON-NLS-1$
				}
				else
				if (item.equals("s")) 										 //$NON-NLS-1$
				{
					dpfch.getButton().setEnabled(false);
				}
				else
				{
					dpfch.getButton().setEnabled(true);
					dpfch.setFilterExtensions(new String[]{"*.js"}); 			//$NON-NLS-1$
					dpfch.setFilterNames(new String[]{Messages.getString("DpMenuEditor.56")}); 		 //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Builds a fresh map from control ID to current value: String for most controls, Boolean for
	 * checkboxes. A null map gives an empty result.
	 */
	private HashMap<String, Object> getValueObjs(HashMap<String, Object> map)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		if (map == null)
			return result;
		
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			Object obj = (Object) map.get(key);
			
			if (obj instanceof DpTextEx)
			{
				DpTextEx textEx = (DpTextEx) obj;
				result.put(key, textEx.getValue());
			}
			if (obj instanceof DpHotKeyEx)
			{
				DpHotKeyEx hEx = (DpHotKeyEx) obj;
				result.put(key, hEx.getValue());
			}
			else
			if (obj instanceof DpCheck)
			{
				DpCheck check = (DpCheck) obj;
				result.put(key, check.getValue());
			}
			else
			if (obj instanceof DpImageLoader)
			{
				DpImageLoader il = (DpImageLoader) obj;
				result.put(key, il.getValue());
			}
			else
			if (obj instanceof DpCombo)
			{
				DpCombo combo = (DpCombo) obj;
				result.put(key, combo.getValue());
			}
			else
			if (obj instanceof DpRadioGroup)
			{
				final DpRadioGroup rg = (DpRadioGroup) obj;
				result.put(key, rg.getValue());
			}
			else
			if (obj instanceof DpFileChooser)
			{
				final DpFileChooser file = (DpFileChooser) obj;
				result.put(key, file.getValue());
			}
		}
		
		return result;
	}
	
	/**
	 * Checks only the keys of the earlier snapshot. Example: {name:"A"} against {name:"B"} returns
	 * true. An empty snapshot always returns false.
	 */
	private boolean isChange(HashMap<String, Object> before,
			HashMap<String, Object> after)
	{
		Iterator<String> iter = before.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			if (!before.get(key).equals(after.get(key)))
				return true;
		}
		return false;
	}

	/**
	 * Strings are stored as given. Boolean true becomes "true". An empty string, false or any
	 * other type removes the attribute instead, so an unchecked box leaves no attribute.
	 */
	private void applyChange(HashMap<String, Object> values, Element element)
	{
		// The old filter mode is captured before the settings reload, so the rebuild test can see
		// whether it changed.
		String viewType = getSetting("useFilter"); //$NON-NLS-1$
		Iterator<String> iter = values.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			Object obj = values.get(key);
			String value = ""; //$NON-NLS-1$
			if (obj instanceof String)
				value = (String) obj;
			else
				if (obj instanceof Boolean)
					if ((Boolean) obj)
						value = "true"; //$NON-NLS-1$
			if (!value.equals("")) //$NON-NLS-1$
				element.setAttribute(key, value);
			else
				element.removeAttribute(key);
		}
		if (!isSeparator(element))
			selectItem.setText(getTreeItemName(element));
		if (element.getNodeName().equalsIgnoreCase("DpMenu")) //$NON-NLS-1$
		{
			loadSetting(element);
			// The tree is rebuilt when filtering is on, or when the mode changed. Example: "true"
			// switched to "" differs, so the tree is redrawn with every node.
			if (getSetting("useFilter").equals("true") || !viewType.equals(getSetting("useFilter")))  //$NON-NLS-1$ //$NON-NLS-2$
			{
				tree.removeAll();
				buildTree();
			}
		}
	}

	private SelectionAdapter createSelectionAdapter(final Object obj)
	{
		return createSelectionAdapter(obj, null);
	}

	/**
	 * Dispatches on the source widget's type and its "ACTION" code. For the type combo, freeData
	 * carries that form's control map.
	 */
	private SelectionAdapter createSelectionAdapter(final Object obj, final Object freeData)
	{
		return new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);

				if (obj instanceof MenuItem)
				{
					MenuItem mItem = (MenuItem) obj;
					Integer action = (Integer) mItem.getData("ACTION"); //$NON-NLS-1$
					// Popup actions act on the first selected item. The menu item's "type" data is
					// copied onto it so that createNewItem can read it.
					final TreeItem item = tree.getSelection()[0];
					item.setData("type", mItem.getData("type")); //$NON-NLS-1$ //$NON-NLS-2$
					switch (action)
					{
						case ADD_MENU	:
						case ADD_POINT	:
						case ADD_SEPARATOR	:
							createNewItem(item, true, action);
							break;
							
						// Every node in the copied subtree is marked isuser="true" and has its
						// "id" removed. The static updateMenu later carries such elements over as
						// user additions. Paste is then enabled only where the menu item's FILTER
						// contains this node's filter.
						case COPY	:
							buffer = cloneElement((Element) item.getData());
							setAttribute(buffer, "isuser", "true"); //$NON-NLS-1$ //$NON-NLS-2$
							removeAttribute(buffer, "id"); //$NON-NLS-1$
							enabledMenuItem(PASTE, listFilter.get(buffer.getNodeName()), true);
							break;
							
						// Same as Copy, then the original is removed from the DOM and the tree
						// without asking.
						case CUT	:
							buffer = cloneElement((Element) item.getData());
							setAttribute(buffer, "isuser", "true"); //$NON-NLS-1$ //$NON-NLS-2$
							removeAttribute(buffer, "id"); //$NON-NLS-1$
							enabledMenuItem(PASTE, listFilter.get(buffer.getNodeName()), true);
							removeTreeItem(item, true, false);
							break;
							
						case PASTE	:
							pasteItem(item, buffer);
							break;
							
						case DELETE	:
							removeTreeItem(item, true, true);
							break;
							
						case SETTING	:
							showSetting(item);
							break;
							
						// workWithID returns the same element it receives, so the item's data
						// stays unchanged apart from the new id.
						case WORK_WITH_ID :
							item.setData(workWithID((Element)item.getData())); 
							break;
							
						case FIND_NO_ID	:
							findNoID();
							break;
					}
				}
				if (obj instanceof DpCombo)
				{
					DpCombo combo = (DpCombo) obj;
					Integer action = (Integer) combo.getData("ACTION"); //$NON-NLS-1$
					switch (action)
					{
						case COMBO_HANDLER : 
							comboHandler(combo, (HashMap<String, Object>) freeData);
							break;
					}
					
				}
				if (obj instanceof Button)
				{
					final Button butt = (Button) obj;
					Integer action = (Integer) butt.getData("ACTION"); //$NON-NLS-1$
					switch (action)
					{
					// Writes the form into the element and refreshes the snapshot, so leaving the
					// node afterwards finds no change.
					case BUT_APPLY	: 
						inMap = getValueObjs(cntrMap.get(findName));
						applyChange(inMap, elData);
						break;
					case BUT_CLOSE	: 
						shell.close();
						break;
					// Pending form edits are applied without asking, then the whole document
					// containing elMenu is written to fileSave.
					case BUT_SAVE	: 
						inMap = getValueObjs(cntrMap.get(findName));
						if (elData != null)
							applyChange(inMap, elData);
						onSave(elMenu.getOwnerDocument(), fileSave);
						shell.close();
						break;
					}
				}
				if (obj instanceof Tree)
				{
					final Tree tree = (Tree) obj;
					Integer action = (Integer) tree.getData("ACTION"); //$NON-NLS-1$
					switch (action)
					{
						case TREE_HANDLER	: 
							onSelParam();
							break;
					}
					
				}
			}
		};
	}

	private Menu createPopMenu(Shell pShell)
	{
		return new Menu(pShell, SWT.POP_UP);
	}

	private MenuItem createMenuItem(Menu parent, int Style, String sText, int action)
	{
		MenuItem item = new MenuItem(parent, Style);
		item.setText(DebetApp.UR(sText));
		item.setData("ACTION", action); //$NON-NLS-1$
		return item;
	}

	/**
	 * Translates the popup definition's "action" attribute; an unknown string yields NONE.
	 */
	private int getAction(String action)
	{
		if (action.equals("m")) 		//$NON-NLS-1$
			return ADD_MENU;
		if (action.equals("p"))			 //$NON-NLS-1$
			return ADD_POINT;
		if (action.equals("s")) 		 //$NON-NLS-1$
			return ADD_SEPARATOR;
		if (action.equals("del")) 		//$NON-NLS-1$
			return DELETE;
		if (action.equals("sett"))		//$NON-NLS-1$
			return SETTING;
		if (action.equals("copy"))		//$NON-NLS-1$
			return COPY;
		if (action.equals("cut"))		//$NON-NLS-1$
			return CUT;
		if (action.equals("paste"))		//$NON-NLS-1$
			return PASTE;
		if (action.equals("wid"))		//$NON-NLS-1$
			return WORK_WITH_ID;
		if (action.equals("fid"))		//$NON-NLS-1$
			return FIND_NO_ID;
		
		return NONE;
	}

	/**
	 * Recursive. A child with any "subItem" descendant becomes a cascade whose submenu is built
	 * from its children. A leaf with empty "text" becomes a separator. Any other leaf becomes an
	 * action item carrying "type" and "FILTER" data. "disable"="true" greys a cascade, and
	 * "enable"="false" greys a leaf.
	 */
	private Menu createPopMenu(Element element, Menu menu)
	{
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i) instanceof Element)
			{
				Element item = (Element) nl.item(i);
				int length = item.getElementsByTagName("subItem").getLength(); //$NON-NLS-1$
				if (length != 0)
				{
					MenuItem popUp = createMenuItem(menu, SWT.CASCADE, item.getAttribute("text"), NONE); //$NON-NLS-1$
					if (item.getAttribute("disable").equals("true")) //$NON-NLS-1$ //$NON-NLS-2$
						popUp.setEnabled(false);
					Menu cm = new Menu(popUp);
					popUp.setMenu(cm);
					cm = createPopMenu(item, cm);
				}
				else
				{
					String text = item.getAttribute("text"); //$NON-NLS-1$
					if (text.equals("")) //$NON-NLS-1$
						new MenuItem(menu, SWT.SEPARATOR);
					else
					{
						MenuItem mItem = createMenuItem(menu, SWT.CASCADE, text, getAction(item.getAttribute("action"))); //$NON-NLS-1$
						if (item.getAttribute("enable").equals("false")) //$NON-NLS-1$ //$NON-NLS-2$ 
							mItem.setEnabled(false);
						mItem.setData("type", item.getAttribute("type")); //$NON-NLS-1$ //$NON-NLS-2$
						mItem.setData("FILTER", item.getAttribute("filter")); //$NON-NLS-1$ //$NON-NLS-2$
						mItem.addSelectionListener(createSelectionAdapter(mItem));
					}
				}
			}
		}
		return menu;
	}

	/**
	 * Applies the same update to every popup menu.
	 */
	private void enabledMenuItem(int ID, String filter, boolean enable)
	{
		Iterator<String> iter = listPopMap.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			enabledMenuItem(listPopMap.get(key), ID, filter, enable);
		}
	}
	
	/**
	 * Depth-first search that stops at the first item with the given action code, so at most one
	 * item per popup is changed. Example: with FILTER "menu,item", filter "item" enables it and
	 * filter "x" disables it.
	 */
	private boolean enabledMenuItem(Menu menu, int ID, String filter, boolean enable)
	{
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (Integer.valueOf(ID).equals(item.getData("ACTION"))) //$NON-NLS-1$
			{
				String lFilter = (String) item.getData("FILTER"); //$NON-NLS-1$
				if (lFilter.indexOf(filter) != -1)
					item.setEnabled(enable);
				else
					item.setEnabled(false);
				return true;
			}
			else
			{
				if (item.getMenu() != null)
					if (enabledMenuItem(item.getMenu(), ID, filter, enable))
						return true;
			}
		}
		return false;
	}

	/**
	 * Removal can optionally ask for confirmation. With withElement, the tree item is removed only
	 * if the DOM removal succeeded. The index path is recorded before disposal so a neighbour can
	 * be selected and its form shown.
	 */
	private void removeTreeItem(TreeItem item, boolean withElement, boolean withQuetion)
	{
		if (withQuetion && //$NON-NLS-1$
				!App.confirm(DebetApp.UR(Messages.getString("DpMenuEditor.104") + item.getText() + Messages.getString("DpMenuEditor.105") + item.getText() + "'?"))) //$NON-NLS-1$ //$NON-NLS-2$
			return;
			
		if (withElement)
		{
			withElement = removeXMLElement((Element) item.getData()); 
		}
		else
			withElement = true;

		if (withElement)
		{
			int[] indexs = getItemIndex(item);
			item.dispose();
			item = null;
			setSelectionIndex(indexs);
			onSelParam();
		}
	}

	/**
	 * Menus become "menu" elements; points and separators become "item". A separator gets no "ua"
	 * or "ru", so isSeparator identifies it.
	 */
	private void createNewItem(TreeItem parent, boolean withElement, int type)
	{
		Element newElement = null;
		if (withElement)
		{
			String sName = ""; //$NON-NLS-1$
			switch (type)
			{
				case ADD_MENU :
					sName = "menu"; //$NON-NLS-1$
					break;
				case ADD_POINT :
				case ADD_SEPARATOR :
					sName = "item"; //$NON-NLS-1$
					break;
			}
			newElement = elMenu.getOwnerDocument().createElement(sName);
			
			if (type == ADD_MENU)
			{
				newElement.setAttribute("ua", Messages.getString("DpMenuEditor.111")); //$NON-NLS-1$ //$NON-NLS-2$
				newElement.setAttribute("ru", Messages.getString("DpMenuEditor.113")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (type == ADD_POINT)
			{
				newElement.setAttribute("ua", Messages.getString("DpMenuEditor.115")); //$NON-NLS-1$ //$NON-NLS-2$
				newElement.setAttribute("ru", Messages.getString("DpMenuEditor.117")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			String sType = (String) parent.getData("type"); //$NON-NLS-1$
			// The type comes from the popup item that triggered the action and was copied onto the
			// parent tree item.
			if (!"".equals(sType)) //$NON-NLS-1$
				newElement.setAttribute("type", sType); //$NON-NLS-1$
			
			newElement.setAttribute("isuser", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			
			final Element elParewnt = (Element) parent.getData();
			// Appending as the last child keeps the DOM order the same as the tree item appended
			// below.
			elParewnt.appendChild(newElement);
		}
		
		final TreeItem ti = new TreeItem(parent, SWT.NONE);
		if (newElement != null)
		{
			ti.setData(newElement);
			if (isSeparator(newElement))
				ti.setText(separatorText);
			else
				ti.setText(getTreeItemName(newElement));
		}
		
		tree.setSelection(new TreeItem[] {ti});
		onSelParam();
	}
	
	/**
	 * Clones the buffer again so it stays reusable. The copy is appended last under the target,
	 * and its subtree is added to the tree.
	 */
	private void pasteItem(TreeItem tItem, Element element)
	{
		Element pastElement = (Element) element.cloneNode(true);
		Element parent		= (Element) tItem.getData();
		parent.appendChild(pastElement);
		buildChildItems(buildChildItem(tItem, pastElement), pastElement);
	}
	
	/**
	 * Index path from the item upward: entry 0 is the position within its parent, and the last
	 * entry is the top-level position. Example: the third child of the second child of the root
	 * gives [2, 1, 0].
	 */
	private int[] getItemIndex(TreeItem ti)
	{
		int[] result = null;
		Vector<Integer> tmp = new Vector<Integer>();
		TreeItem item = ti;
		while ((item.getParentItem()) instanceof TreeItem)
		{
			tmp.add((item.getParentItem()).indexOf(item));
			item = item.getParentItem();
		}
		tmp.add(tree.indexOf(item));
		
		result = new int[tmp.size()];
		for (int i = 0; i < tmp.size(); i++)
			result[i] = ((Integer)tmp.get(i)).intValue();
		
		return result;
	}
	
	/**
	 * Walks down the recorded path to the former parent, then selects the child at the old
	 * position, clamped to the last child. When no children remain, the parent itself is selected.
	 * Example: [2, 1, 0] after removing the last of three children selects index 1.
	 */
	private void setSelectionIndex(int[] indexes)
	{
		TreeItem ti = tree.getItem(indexes[indexes.length-1]);
		for (int i = indexes.length-2; i > 0; i--)
		{
			ti = ti.getItem(indexes[i]);
		}
		int realCountItem = ti.getItemCount();
		if (realCountItem > 0)
		{
			int position = indexes[0];
			if (position >= realCountItem)
				position = realCountItem - 1;
			ti = ti.getItem(position);
		}
		tree.setSelection(new TreeItem[] {ti});
	}
	
	/**
	 * Any exception during removal gives false, and removeTreeItem then keeps the tree item.
	 */
	private boolean removeXMLElement(Element element)
	{
		try	
		{
			element.getParentNode().removeChild(element); 
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Sets the attribute on the element and every descendant element.
	 */
	private void setAttribute(Element element, String name, String value)
	{
		element.setAttribute(name, value);
		
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i) instanceof Element)
			{
				Element el = (Element)nl.item(i);
				setAttribute(el, name, value);
			}
		}
	}

	/**
	 * Removes the attribute from the element and every descendant element.
	 */
	private void removeAttribute(Element element, String name)
	{
		element.removeAttribute(name);
		
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i) instanceof Element)
			{
				Element el = (Element)nl.item(i);
				removeAttribute(el, name);
			}
		}
	}

	/**
	 * Deep copy that is not attached to the tree.
	 */
	private Element cloneElement(Element element)
	{
		Element result = (Element) element.cloneNode(true);
		return result;
	}

	/**
	 * A null result means the dialog was cancelled. Otherwise every child node, including
	 * non-element nodes, is removed and the returned elements are appended in their new order,
	 * then the subtree is rebuilt and the previous expansion restored.
	 */
	private void showSetting(TreeItem item)
	{
		Element element	= (Element) item.getData();
		Vector<Element> items = new DpSettingME(shell, element).open();
		if (items != null)
		{
			boolean expanded = item.getExpanded();
			if (expanded)
				item.setExpanded(false);
			item.removeAll();
			while (element.getChildNodes().getLength() > 0)
				element.removeChild(element.getFirstChild());
			for (int i = 0; i < items.size(); i++)
			{
				element.appendChild((Element)items.get(i));
			}
			buildChildItems(item, element);
			
			item.setExpanded(expanded);
		}
	}
	
	/**
	 * Reorder dialog for an element's child elements. Table row i always shows rows element i, and
	 * open returns the vector, or null when cancelled.
	 */
	private class DpSettingME 
	{
		Vector<Element>	rows	= new Vector<Element>();
		Shell			shell;
		Table			tbl;
		
		/**
		 * Offsets added to the selected row index when moving.
		 */
		private int		MOVE_UP		= -1;
		private int		MOVE_DOWN	=  1;

		/**
		 * The vector is filled before the table exists. The rows are added later by open, through
		 * fillTbl.
		 */
		public DpSettingME(Shell parent, Element item)
		{
			fillVector(item);
			shell = new Shell(parent, SWT.BORDER | SWT.TITLE);
			shell.setSize(410, 400);
			shell.setLocation(getLocation(shell.getSize()));
			String sCaption = getTreeItemName(item);
			if (sCaption.equals(""))		 //$NON-NLS-1$
				sCaption = DebetApp.UR(Messages.getString("DpMenuEditor.125")); //$NON-NLS-1$
			else
				sCaption = DebetApp.UR(Messages.getString("DpMenuEditor.126")) + sCaption + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			shell.setText(sCaption);

			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			shell.setLayout(layout);

			tbl = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
			
			TableColumn colId = new TableColumn(tbl, SWT.LEFT);
			// A one-pixel, fixed-width first column keeps that column out of view; it is filled
			// with "".
			colId.setWidth(1);
			colId.setResizable(false);
			
			TableColumn colNum = new TableColumn(tbl, SWT.LEFT);
			colNum.setText(DebetApp.UR(Messages.getString("DpMenuEditor.128"))); //$NON-NLS-1$
			colNum.setWidth(250);
			colNum.setResizable(false);

			final TableColumn colSubd = new TableColumn(tbl, SWT.LEFT);
			colSubd.setText(Messages.getString("DpMenuEditor.129")); //$NON-NLS-1$
			colSubd.setWidth(80);
			colSubd.setResizable(false);

			tbl.setHeaderVisible(true);
			tbl.setLinesVisible(true);
			
			GridData data = new GridData();
			data.widthHint				= 345;
			data.horizontalAlignment	= SWT.FILL;
			data.verticalAlignment		= SWT.FILL;
			data.grabExcessHorizontalSpace	= true;
			data.grabExcessVerticalSpace	= true;
			tbl.setLayoutData(data);
			
			Composite contr = new Composite(shell, SWT.NONE);
			contr.setLayout(new RowLayout(SWT.VERTICAL));
			
			Button btnUp = new Button(contr, SWT.ARROW | SWT.UP);
			btnUp.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					onMove(MOVE_UP);
				}
			});
			
			Button btnDown = new Button(contr, SWT.ARROW | SWT.DOWN);
			btnDown.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					onMove(MOVE_DOWN);
				}
			});
			

			Composite bottom = new Composite(shell, SWT.NONE);
			data = new GridData();
			data.horizontalAlignment = GridData.END;
			data.verticalAlignment	 = GridData.CENTER;
			data.horizontalSpan		 = 2;
			bottom.setLayoutData(data);
			bottom.setLayout(new RowLayout());
			Button save = new Button(bottom, SWT.PUSH);
			save.setText(DebetApp.UR(Messages.getString("DpMenuEditor.130"))); //$NON-NLS-1$
			// The confirm button only closes the window, leaving rows intact, so open returns the
			// new order.
			save.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					shell.close();
				}
			});
			Button close = new Button(bottom, SWT.PUSH);
			close.setText(DebetApp.UR(Messages.getString("DpMenuEditor.131"))); //$NON-NLS-1$
			close.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Setting rows to null before closing signals cancel to the caller.
					rows = null;
					shell.close();
				}
			});

		}
		
		/**
		 * Only element children are collected; text and comment nodes are skipped.
		 */
		private void fillVector(Element parent)
		{
			NodeList nl = parent.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
			{
				if (nl.item(i) instanceof Element)
				{
					Element element = (Element) nl.item(i);
					rows.add(element);
				}
			}
		}
		
		/**
		 * The type column shows one label for "menu", a separator or point label for "item", and
		 * "undefined" for any other node name.
		 */
		private void fillTbl()
		{
			if (rows == null)
				return;
			
			for (int i = 0; i < rows.size(); i++)
			{
				final TableItem tblItem = new TableItem(tbl, SWT.NONE);
				Element row = rows.get(i);
				String sType = ""; //$NON-NLS-1$
				if (row.getNodeName().equals("menu")) //$NON-NLS-1$
				{
					sType = Messages.getString("DpMenuEditor.134");  //$NON-NLS-1$
				}
				else
					if (row.getNodeName().equals("item")) //$NON-NLS-1$
					{
						if (isSeparator(row))
							sType = DebetApp.UR(Messages.getString("DpMenuEditor.136"));  //$NON-NLS-1$
						else
							sType = Messages.getString("DpMenuEditor.137");  //$NON-NLS-1$
					}
					else 
						sType = "undefined"; //$NON-NLS-1$
				tblItem.setText(new String[]{"", getTreeItemName(row), sType}); //$NON-NLS-1$
			}
			tbl.setLinesVisible(true);
			tbl.setSelection(0);
		}
		
		/**
		 * Swaps the selected row with its neighbour in both the vector and the table. At the edges
		 * the offset becomes 0 and nothing moves. Example: with 3 rows, moving up from row 1 swaps
		 * rows 0 and 1 and selects row 0, while moving down from row 2 leaves everything as is.
		 */
		private void onMove(int to)
		{
			int id = tbl.getSelectionIndex();
			if (to == MOVE_UP && id == 0)
				to = 0;
			if (to == MOVE_DOWN && id == tbl.getItemCount()-1)
				to = 0;
			if (to != 0)
			{
				Element moveOnElement = (Element) rows.get(id + to);
				rows.set(id + to, rows.get(id));
				rows.set(id, moveOnElement);
				
				int col = tbl.getColumnCount();
				String[] moveOnRow = new String[col];
				String[] moveRow   = new String[col];
				for (int i = 0; i < col; i++)
				{
					moveOnRow[i] = tbl.getItem(id + to).getText(i);
					moveRow[i]	 = tbl.getItem(id).getText(i);
				}
				tbl.getItem(id + to).setText(moveRow);
				tbl.getItem(id).setText(moveOnRow);
			}
			tbl.setSelection(id + to);
		}

		/**
		 * Fills the table, then blocks in an event loop until one of the buttons closes the shell.
		 */
		public Vector<Element> open()
		{
			fillTbl();
	    		
			shell.open();
    		shell.layout(true);
    		Display display = shell.getParent().getDisplay();
    		while (!shell.isDisposed()) 
    		{
    			if (!display.readAndDispatch()) display.sleep();
    		}
    		return rows;
		}
	}
	
	/**
	 * Collects the non-empty ids of all "menu" elements at any depth, except the element's current
	 * id, each mapped to its "ru" text for the message. The prompt repeats while the entered id is
	 * taken. Cancelling leaves the element unchanged.
	 */
	private Element workWithID(Element element)
	{
		Element result = element;

		String id = result.getAttribute("id"); //$NON-NLS-1$
		
		NodeList nl = elMenu.getElementsByTagName("menu"); //$NON-NLS-1$
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < nl.getLength(); i++)
		{ 
			Element el = (Element)nl.item(i);
			String sId = el.getAttribute("id"); //$NON-NLS-1$
			if ((!sId.equals("")) && (!sId.equals(id))) //$NON-NLS-1$
				map.put(sId, el.getAttribute("ru")); //$NON-NLS-1$
		}
		
		boolean quit = false;
		do 
		{ 
			Object obj = App.input("", Messages.getString("DpMenuEditor.146"), id, 10, 10);  //$NON-NLS-1$ //$NON-NLS-2$
			String sId = null;
			quit = true;
			if (obj != null)
			{
				sId = (String)obj;
				if (!map.containsKey(sId))
					result.setAttribute("id", sId); //$NON-NLS-1$
				else 
				{
					App.alert(Messages.getString("DpMenuEditor.148") + sId + " (" + map.get(sId) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					quit = false;
				}
			}
		} while (!quit);
		
		return result; 
	}
	
	/**
	 * Copies every "menu" element that lacks an id into a separate document and shows them in the
	 * reorder dialog for viewing. The result is discarded, so elMenu is never changed here.
	 */
	private void findNoID()
	{
		Document doc = DebetApp.getDefault().createXmlDoc();
		Element main = doc.createElement("main"); //$NON-NLS-1$
		doc.appendChild(main);
		
		NodeList nl = elMenu.getElementsByTagName("menu"); //$NON-NLS-1$
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element el = (Element)nl.item(i);
			String id = el.getAttribute("id"); //$NON-NLS-1$
			if (id.equals("")) //$NON-NLS-1$
			{
				Element elNew = (Element)doc.importNode((Element)el.cloneNode(true), true); 
				main.appendChild(elNew);
			}
		}
		
		new DpSettingME(shell, main).open();
	}
	
	/**
	 * Creates the whole directory chain, makes it writable for all users, and returns its absolute
	 * path with a trailing slash.
	 */
	private String createDir(String puthDir) 
	{
		File dir = new File(puthDir);
		dir.mkdirs();
		dir.setWritable(true, false);
		return (dir.getAbsolutePath() + "/"); //$NON-NLS-1$
	}

	/**
	 * Missing parent directories are created before writing. The menu manager is then pointed at
	 * the saved file and reloaded for the current system.
	 */
	private void onSave(Document doc, String sFile) 
	{
		File file = new File(sFile);
		if (!file.exists())
		{
			String dir = file.getParent();
			createDir(dir);
		}
		
		String path = file.getAbsolutePath();
		
		DebetApp.saveXml(doc, path);
		App.getMenuManager().setMenuDefFile(path);
		App.getMenuManager().loadMenu(App.getSystem());
	}
	
	//
	// Пересобирает пользовательское меню на основе основного файла меню
	//
	public static void updateMenu(String fileName) 
	{
		// Rebuilds the user menu file from a fresh copy of the main file, grafting the user's
		// additions back in, then saves it over the user file and reloads the application menu. It
		// returns silently when either file cannot be read.
		String workDir = DebetApp.getDefault().getWrkDir();
		String mainMenuFile = workDir + fileName;
		String userMenuFile = workDir + "userData/" + fileName;

		Document doc = DebetApp.openXmlFile(mainMenuFile);
		if (doc == null) return;
		Element mainMenu = doc.getDocumentElement();
		if (mainMenu == null) return;
		
		doc = DebetApp.openXmlFile(userMenuFile, false, "");
		if (doc == null) return;
		Element userMenu = doc.getDocumentElement();
		if (userMenu == null) return;

		doc = DebetApp.getDefault().createXmlDoc();
		Element newMenu = importElement(doc, mainMenu); 
		doc.appendChild(newMenu);
		updateMenu(userMenu, newMenu);
		
		DebetApp.saveXml(doc, userMenuFile);
		DebetApp.getDefault().getMenuManager().loadMenu(DebetApp.getDefault().getSystem());
		DebetApp.getDefault().alert(DebetApp.UR(Messages.getString("DpMenuEditor.156")));
	}

	/**
	 * For each child element of the user node: an element with isuser="true" is copied to the end
	 * of the matching new node. An element with an id and no isuser attribute is matched by id
	 * among the new node's direct children and processed recursively. Example: a user item under
	 * menu id "5" reappears under the main file's menu "5". Attribute edits on main-file elements
	 * are not carried over.
	 */
	private static void updateMenu(Element userParent, Element upDatedElement) 
	{
		NodeList nl = userParent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i) instanceof Element)
			{
				Element element = (Element) nl.item(i);
				if (element.getAttribute("isuser").equals("true"))
				{
					upDatedElement.appendChild(importElement(upDatedElement.getOwnerDocument(), element));
				}
				else
				{
					String id = element.getAttribute("id");
					if (!id.equals("") && !element.hasAttribute("isuser"))
					{
						Element el = getElement(upDatedElement, id);
						if (el != null)
							updateMenu(element, el);
					}
				}
				
			}
		}
	}
	
	/**
	 * Deep-clones the element and imports it into the target document; the result is not attached
	 * anywhere.
	 */
	private static Element importElement(Document doc, Element element)
	{
		Element el = (Element) element.cloneNode(true);
		return (Element) doc.importNode(el, true);
	}
	
	/**
	 * Searches direct children only and returns the first one with a matching id, or null.
	 */
	private static Element getElement(Element parent, String id)
	{
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i) instanceof Element)
			{
				Element element = (Element) nl.item(i);
				if (id.equals(element.getAttribute("id")))
					return element;
			}
		}
		return null;
	}
	
	/**
	 * Walks up the ancestors until one has a non-empty "filter" attribute. Past the root element,
	 * the parent is the Document, so the cast throws and the last value read, normally "", is
	 * returned. Example: an item without a filter inside a menu with "A_B" yields "A_B".
	 */
	private String getFilter(Element element)
	{
		String result = "";
		do
		{
			try 
			{
				result = element.getAttribute("filter");
				element = (Element) element.getParentNode();
			} 
			catch (Exception e)
			{
				return result;
			}
		} while (result.equals(""));

		return result;
		
	}
	
	/**
	 * An empty filter always shows the node. A leading "!" inverts the test, and the rest is a
	 * list of system names separated by "_", compared case-insensitively with the "systems"
	 * setting. Example: "A_B" with systems "c" hides the node, and "!A_B" with systems "b" hides
	 * it too.
	 */
	private boolean showInSys(String filter)
	{
		if (filter.length() <= 0)
			return true;
		
		boolean no = false;
		if (filter.charAt(0) == '!')
		{
			no 		= true;
			filter 	= filter.substring(1);
		}
		
		String[] useSystems = filter.split("_");
		boolean in = false;
		
		for (String sys : useSystems)
		{
			if (sys.equalsIgnoreCase(getSetting("systems"))) //$NON-NLS-1$
			{
				in = true;
				break;
			}
		}
		
		if ((in && !no) || (!in && no))
			return true;
		
		return false;
	}

}
