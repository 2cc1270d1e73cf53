/*
 * Builds SWT controls from an XML form description and runs the scripts that the form references.
 * parse reads the file, keeps the form or Wizard element as elemRoot and sets the task caption
 * from it. buildCtrlArea then walks a controls element: it lays the children out on a GridLayout
 * whose column count comes from "col" or from calcCol, and hands each element name to an add
 * method. Container elements call buildCtrlArea again, and restCol carries the current row's free
 * columns through that recursion. runScripts later includes or evaluates each script element and
 * calls the task's main function; included file paths collect in arrScripts so openSourseFiles can
 * open them together with the XML file.
 */
package org.ixvefen.DebetApp;

import com.swtplus.widgets.PGroup;
import com.swtplus.widgets.group.IGroupStrategy;
import com.swtplus.widgets.group.SimpleGroupStrategy;
import com.swtplus.widgets.toggle.ChevronsToggleStrategy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ixvefen.DebetApp.DpControls.DpComposite;
import org.ixvefen.DebetApp.DpControls.DpGadget;
import org.ixvefen.DebetApp.DpControls.DpGadgetBox;
import org.ixvefen.DebetApp.DpControls.DpStyleHolder;
import org.ixvefen.DebetApp.DpControls.DpTabFolder;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabItem;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ctrlMap, task, styleHolder and the add methods used here are inherited from DpDialogBuilder.
 */
public class DpXMLDialogBuilder extends DpDialogBuilder {

	/**
	 * sScrDir is the XML file's directory with a trailing slash; relative script and style paths
	 * are resolved against it.
	 */
	String sScrDir = null, sXmlFile = null;
	private Element elemRoot;
	/**
	 * Full paths of included script files in load order; getScriptFiles hands out this same list.
	 */
	ArrayList<String> arrScripts = new ArrayList<String>();
	
	public DpXMLDialogBuilder(DpTask task) {
		super(task);
	}
	
	/**
	 * Failures are shown through showError, not thrown. If the document holds no form element,
	 * parseXML returns null and the getAttribute call throws, which lands in the same catch.
	 */
	public void parse(File xmlFile) {
		sXmlFile = xmlFile.toString();
		sScrDir = xmlFile.getParentFile().getAbsolutePath() + "/";
		try {
			elemRoot = parseXML(xmlFile);
			String text = elemRoot.getAttribute("text");
			// DOM getAttribute gives "" for a missing attribute, so the caption changes only when
			// "text" is present.
			if(!text.equals("")) task.setCaption(DebetApp.UR(text));
		} catch (Exception e) {
			DebetApp.showError(e.getLocalizedMessage());
		}
	}

	/**
	 * If parse was never called, only the script files are opened.
	 */
	public void openSourseFiles() {
		if(sXmlFile != null) 
			DebetApp.getDefault().openSourseFiles(new String[]{sXmlFile});
			
		DebetApp.getDefault().openSourseFiles(arrScripts.toArray(new String[arrScripts.size()]));
	}
	
	/**
	 * Sums colspans row by row and returns the widest row. A row closes at an element followed
	 * directly by BR, or at colspan="end"; a non-numeric colspan, "end" included, counts as 1.
	 * Example: A colspan=2, B, BR, C gives 2+1=3 when B closes the row, and C's open row is never
	 * counted, so the result is 3. If no row closes, the result is 1.
	 */
	public int calcCol(Element xmlCtrls) {
		int ret = 0, currColSum = 0;
		boolean isEnd = false;
		NodeList nodes = xmlCtrls.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				Element ctrl = (Element) nodes.item(i);
				if (!ctrl.getNodeName().equalsIgnoreCase("BR")) {
					String sCol = ctrl.getAttribute("colspan");
					if (isNextBr(nodes, i)) sCol = "end";
					int nCol = 1;
					try {
						nCol = Integer.parseInt(sCol);
					} catch (Exception e) {
					}
					currColSum += nCol;
					if (sCol.equals("end")) {
						isEnd = true;
						ret = currColSum > ret ? currColSum : ret;
						currColSum = 0;
					}
				}
			}
		}
		return isEnd ? ret :1;
	}

	/**
	 * Checks only the next Element sibling, skipping text and comment nodes. The last element gets
	 * false.
	 */
	protected boolean isNextBr(NodeList nodes, int curr) {
		for (int i = curr+1; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				Element ctrl = (Element) nodes.item(i);
				return ctrl.getNodeName().equalsIgnoreCase("BR");
			}
		}
		return false;
	}
	
	/**
	 * Shared across nested buildCtrlArea calls; each call saves the caller's value and restores it
	 * before returning.
	 */
	int restCol = 0; //rest of already set area cols

	public void buildCtrlArea(Composite parent, Element xmlCtrls) {

		String sCol = xmlCtrls.getAttribute("col");
		int nCol = 1;
		// An empty "col" is derived from the children; a non-numeric one leaves a single column.
		if(sCol.isEmpty()) nCol = calcCol(xmlCtrls);
		else 
			try{ nCol = Integer.parseInt(sCol);} catch(Exception e){}
		GridLayout gl = new GridLayout(nCol, false);
		// Missing or non-numeric hspace and vspace fall back to 2 pixels; margins are always zero.
		int nHSpace = 2, nVSpace = 2;
		try {
			nHSpace = Integer.parseInt(xmlCtrls.getAttribute("hspace"));
		} catch(Exception e) {
			nHSpace = 2;
		}
		try {
			nVSpace = Integer.parseInt(xmlCtrls.getAttribute("vspace"));
		} catch(Exception e) {
			nVSpace = 2;
		}
		gl.verticalSpacing = nVSpace;
		gl.horizontalSpacing = nHSpace;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);

		// Saved so that nested containers built below can reset restCol without disturbing this
		// area's row count.
		int parentRestCol = restCol;
		restCol = nCol;
		NodeList nodes = xmlCtrls.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				Element ctrl = (Element) nodes.item(i);
				String sType = ctrl.getNodeName();
				if (!sType.equalsIgnoreCase("BR")) {
					
					int colspan = 1;
					String sCurrCols = ctrl.getAttribute("colspan");
					// An element just before BR, or one marked "end", takes every column left in
					// the row. The number is written back into the element so later reads of
					// colspan see a count, not "end". Example: with 3 columns, A colspan=2 leaves
					// 1, so B before BR gets colspan 1.
					if (isNextBr(nodes, i)) sCurrCols = "end";					
					if (sCurrCols.equals("end")) {
						colspan = restCol;
						ctrl.setAttribute("colspan", String.valueOf(colspan));
					}else
						try {
							colspan = Integer.parseInt(sCurrCols);
						} catch (Exception e) {
						}
						
					restCol -= colspan;
					// Filling a row exactly starts the next row with the full column count.
					if (restCol == 0) restCol = nCol;
					
					Object control = null;
					
					// TextField sits outside the else-if chain, but its name matches no later
					// branch, so only addTextField runs for it.
					if(sType.equals("TextField")) {
						control = addTextField(parent, ctrl);
					}
					if (sType.equals("HotKeyField")){
						control = addHotKeyField(parent,ctrl);
					} else if (sType.equals("ComboBox")) {
						control = addComboBox(parent, ctrl);
					} else if (sType.equals("TableCombo")) {
						control = addTableComboBox(parent, ctrl);
					} else if (sType.equals("Rate")) {
						control = addRate(parent, ctrl);
					} else if (sType.equals("CheckBox")) {
						control = addCheckBox(parent, ctrl);
					} else if (sType.equals("Label")) {
						control = addLabel(parent, ctrl);
					} else if (sType.equals("Date")) {
						control = addDate(parent, ctrl);
					} else if (sType.equals("Calendar")) {
						control = addCalendar(parent, ctrl);
					} else if (sType.equals("DpAnalit")) {
						control = addAnalit(parent, ctrl);
					} else if (sType.equals("TabFolder")) {
						// Container types recurse or delegate and leave control null, so the
						// property and attribute steps below do nothing for them.
						addTabFolder(parent, ctrl);
					} else if (sType.equals("GroupCtrl")) {
						addGroup(parent, ctrl);
					} else if (sType.equals("StackCtrl")) {
						addStackGroup(parent, ctrl);
					} else if (sType.equals("GroupBox")) {
						addGroupB(parent, ctrl);
					} else if (sType.equals("PGroup")) {
						// On the GTK windowing system a PGroup is built as a plain composite group
						// instead.
						if ("gtk".equals(Platform.getWS()))
							addGroup(parent, ctrl);
						else
							addPGroup(parent, ctrl);
					} else if (sType.equals("Sash")) {
						addSash(parent, ctrl);
					} else if (sType.equals("PanelBar")) {
						addPanelBar(parent, ctrl);
					} else if (sType.equals("SystemBar")) {
						addSystemBar(parent, ctrl);
					} else if (sType.equals("grid"))
						control = addGrid(parent, ctrl);
					else if (sType.equals("Button"))
						control = addButton(parent, ctrl);
					else if (sType.equals("Parameters"))
						control = addParamCtrl(parent, ctrl);
					else if (sType.equals("Administration"))
						control = addAdminCtrl(parent, ctrl);
					else if (sType.equals("Proxy"))
						control = addProxyCtrl(parent, ctrl);
					else if (sType.equals("Dir"))
						control = addDir(parent, ctrl);
					else if (sType.equals("File"))
						control = addFile(parent, ctrl);
					else if (sType.equals("Color"))
						control = addColor(parent, ctrl);
					else if (sType.equals("Spin"))
						control = addSpin(parent, ctrl);
					else if (sType.equals("Fork"))
						control = addFork(parent, ctrl);
					else if (sType.equals("HR"))
						control = addHR(parent, ctrl);
					else if (sType.equals("HRsoft"))
						control = addHRsoft(parent, ctrl);
					else if (sType.equals("VR"))
						control = addVR(parent, ctrl);
					else if (sType.equals("Tree"))
						control = addTree(parent, ctrl);
					else if (sType.equals("Draw2DTree"))
						control = addDraw2DTree(parent, ctrl);
					else if (sType.equals("Shema"))
						control = addSchema(parent, ctrl);
					else if (sType.equals("RadioGroup"))
						control = addRadio(parent, ctrl);
					else if (sType.equals("Selector"))
						control = addSelector(parent, ctrl);
					else if (sType.equals("Image"))
						control = addImage(parent, ctrl);
					else if (sType.equals("Browser"))
						control = addBrowser(parent, ctrl);
					else if (sType.equals("Chart"))
						control = addChart(parent, ctrl);
					else if (sType.equals("Canvas"))
						control = addCanvas(parent, ctrl);
					else if (sType.equals("GanttChart"))
						control = addGanttChart(parent, ctrl);
					else if (sType.equals("EventsCalendar"))
						control = addEventsCalendar(parent, ctrl);
					else if (sType.equals("Desktop"))
						control = addDesktop(parent, ctrl);
					else if (sType.equals("Spreadsheet"))
						control = addSpreadsheet(parent, ctrl);
					else if (sType.equals("ImageLoader"))
						control = addImageLoader(parent, ctrl);
					else if (sType.equals("ProgressBar"))
						control = addProgressBar(parent, ctrl);
					else if (sType.equals("List"))
						control = addList(parent, ctrl);
					else if (sType.equalsIgnoreCase("Table"))
						control = addTable(parent, ctrl);
					else if (sType.equalsIgnoreCase("CheckList"))
						control = addCheckList(parent, ctrl);
					else if (sType.equalsIgnoreCase("ToolBar"))
						control = addToolBar(parent, ctrl);
					else if (sType.equals("GadgetBox"))
						addGadgetBox(parent, ctrl);

					// Runs for every element, null results included; only IDpInputControl results
					// are affected.
					setProperties(control, ctrl);
					
					// Copies every XML attribute except ID onto the control as named data.
					if(control instanceof IDpObjectData)
						setAttributes((IDpObjectData)control,ctrl);
				}
			}
		}
		restCol = parentRestCol;
	}
	
	/**
	 * enable="false" disables the widget and isfocus="true" gives it focus. Exceptions from either
	 * widget call are ignored.
	 */
	protected void setProperties(Object ctrl, Element eCtrl) {
		if (ctrl instanceof IDpInputControl) {
			Control control = ((IDpInputControl) ctrl).getCtrl();
			if (eCtrl.getAttribute("enable").equals("false")) {
				try {
					control.setEnabled(false);
				} catch (Exception e) {
				}
			}
		}
		if (ctrl instanceof IDpInputControl) {
			Control control = ((IDpInputControl) ctrl).getCtrl();
			if (eCtrl.getAttribute("isfocus").equals("true")) {
				try {
					control.setFocus();
				} catch (Exception e) {
				}
			}
		}
	}	
	
	/**
	 * Values are stored as the attribute strings. Any exception ends the copy silently, so only
	 * some attributes may have been set.
	 */
	public void setAttributes(IDpObjectData ctrl, Element eCtrl) {
		try {
			NamedNodeMap attrs = eCtrl.getAttributes();
			int nLength = attrs.getLength();
			for(int i = 0; i<nLength;i++) {
				Node attr = attrs.item(i);
				String name = attr.getNodeName();
				if(!"ID".equals(name))
					ctrl.setData(name, attr.getNodeValue());
			}
		} catch (Exception e) {
		}
	}	
	
	/**
	 * "style" equal to bottom, in any case, puts the tabs at the bottom. Each child element
	 * becomes a TabItem whose control is a new Canvas holding that tab's controls.
	 */
	private void addTabFolder(Composite parent, Element ctrl) {
		int style = SWT.TOP;
		if (ctrl.getAttribute("style").equalsIgnoreCase("bottom"))
			style = SWT.BOTTOM;
		DpTabFolder tf = new DpTabFolder(parent, task, style | SWT.BORDER);
		tf.getCtrl().setLayoutData(getGridData(ctrl));

		String sID = ctrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, tf);
			task.AddObject(sID, tf);
		}
		
		if (ctrl.getAttribute("visible").equalsIgnoreCase("false"))
			tf.setVisible(false);

		NodeList tabs = ctrl.getChildNodes();
		for (int i = 0; i < tabs.getLength(); i++)
			if (tabs.item(i) instanceof Element) {
				TabItem ti = new TabItem(tf.getCtrl(), SWT.NULL);
				Element tabEl = (Element) tabs.item(i);
				String sCaption = tabEl.getAttribute("text");
				sCaption = DebetApp.UR(sCaption);
				ti.setText(sCaption);
				// getElementsByTagName searches the tab's whole subtree, and only the first
				// Controls found in document order is built.
				NodeList nodes = tabEl.getElementsByTagName("Controls");
				Canvas canvas = new Canvas(tf.getCtrl(), 64);
				if (nodes.getLength() > 0)
					buildCtrlArea(canvas, (Element) nodes.item(0));
				ti.setControl(canvas);
				sID = tabEl.getAttribute("ID");
				if (sID != null && !sID.equals("")) {
					// The tab ID is also stored as item data under "ID", besides being registered
					// in ctrlMap and the task.
					ti.setData("ID", sID);
					ctrlMap.put(sID, ti);
					task.AddObject(sID, ti);
				}
			}
	}

	private void addGroupB(Composite parent, Element ctrl) {
		Group group = addGroupBox(parent, ctrl);		
		buildCtrlArea(group, ctrl);
	}
		
	private void addGroup(Composite parent, Element ctrl) {
		DpComposite comp = addComposite(parent, ctrl);
		buildCtrlArea(comp, ctrl);
	}	

	/**
	 * Unlike the other groups, this does not call buildCtrlArea itself; addStackComposite handles
	 * the element.
	 */
	private void addStackGroup(Composite parent, Element ctrl) {
		addStackComposite(parent, ctrl);
	}	

	@SuppressWarnings("restriction")
	private void addPGroup(Composite parent, Element ctrl) {
		IGroupStrategy groupStrategy = new SimpleGroupStrategy(new ChevronsToggleStrategy(), SWT.TOP);
		final PGroup group = new PGroup(parent, groupStrategy);
		// Starts collapsed; every resize repacks the shell so the window follows the group's
		// expanded or collapsed size.
		group.setExpanded(false);
		group.addControlListener(new ControlAdapter()
		{
		    @Override
		    public void controlResized(ControlEvent e)
		    {
		        group.getShell().pack(true);
		    }
		});
		group.setLayoutData(getGridData(ctrl));
		group.setText(DebetApp.UR(ctrl.getAttribute("text")));
		String sID = ctrl.getAttribute("ID");
		ctrlMap.put(sID, group);
		task.AddObject(sID, group);
		
		if (ctrl.getAttribute("visible").equalsIgnoreCase("false"))
			group.setVisible(false);
		
		// Children go into the group's body, not the PGroup itself.
		buildCtrlArea(group.getBody(), ctrl);
	}	
	
	private void addSash(Composite parent, Element ctrl) {
		SashForm comp = null;
		String vertical = ctrl.getAttribute("vertical");
		if (vertical.equalsIgnoreCase("true"))
			comp = new SashForm(parent, SWT.VERTICAL);
		else
			comp = new SashForm(parent, SWT.HORIZONTAL);
		comp.setLayoutData(getGridData(ctrl));
		comp.setLayout(new FillLayout());

		String sID = ctrl.getAttribute("ID");
		ctrlMap.put(sID, comp);
		task.AddObject(sID, comp);

		if (ctrl.getAttribute("visible").equalsIgnoreCase("false"))
			comp.setVisible(false);

		// buildCtrlArea replaces the FillLayout with a GridLayout; the FillLayout is set again
		// after the weights.
		buildCtrlArea(comp, ctrl);
		NodeList children = ctrl.getChildNodes();

		Vector<Integer> widthVec = new Vector<Integer>();
		Integer nWidth = 50;
		// A child without a usable width reuses the previous child's weight, starting from 50.
		// Example: widths "30", none, "20" give weights 30, 30, 20. BR children count as well.
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element child = (Element) children.item(i);
				String sWidth = child.getAttribute("width");
				if (sWidth != null && !sWidth.equals(""))
					try {
						nWidth = new Integer(sWidth);
					} catch (Exception e) {
					}
				widthVec.add(nWidth);
			}
		}
		int[] widths = new int[widthVec.size()];
		for (int i = 0; i < widthVec.size(); i++)
			widths[i] = widthVec.get(i).intValue();

		comp.setWeights(widths);
		comp.setLayout(new FillLayout());
	}	

	/**
	 * Gadgets fill rows of up to "col" slots. Each row is a SashForm from the gadget box, weighted
	 * by gadget width. Every cell grabs and fills the spare space.
	 */
	public void addGadgetBox(Composite parent, Element elCtrl){
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		String autoRefresh = elCtrl.getAttribute("autorefresh");
		String refreshPeriod = elCtrl.getAttribute("refreshperiod");
		int cols = 1;
		try{cols = Integer.parseInt(elCtrl.getAttribute("col"));}catch(Exception e){}
		
		// A missing, non-numeric or non-positive "col" becomes 1.
		if(cols<=0) cols = 1;
		
		DpGadgetBox gadgetBox = new DpGadgetBox(parent, cols, this);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, gadgetBox);
			ctrlMap.put(sID, gadgetBox);
		}
		
		// Collects "gadget" elements from the whole subtree in document order.
		NodeList gadgets = elCtrl.getElementsByTagName("gadget");
		int gadgetCount = gadgets.getLength();
		// Upper bound on rows; the loop also stops once every gadget has been consumed. Example: 5
		// gadgets in 2 columns give 3 rows.
		int rows = gadgetCount/cols + 1;
		int nGadget = 0;
		int nRowGad = 0;
		SashForm rowSash = gadgetBox.addRow();
		
		for(int row = 1; row<=rows && nGadget<gadgetCount; row++){

			// A new row is started when the current one is full, or when the previous pass
			// disposed it for having no visible gadget.
			if(nRowGad == cols || rowSash.isDisposed()){//build new row
				rowSash = gadgetBox.addRow();
				nRowGad = 0;
			}
			int[] weights = new int[cols];
			for(int col = 0; col <cols && nGadget<gadgetCount; col++){				
				Element gadgetEl = (Element) gadgets.item(nGadget);
				if(gadgetEl == null)break;	
				nGadget++;
				String sVisible = gadgetEl.getAttribute("visible");
				// visible="false" gadgets are consumed but get no composite, no weight and no row
				// slot.
				if(sVisible == null || !sVisible.equals("false")){
					DpComposite gadgetComp = addComposite(rowSash, "", gd, SWT.BORDER);
					DpGadget gadget = gadgetBox.addGadget(gadgetComp, gadgetEl);
					weights[col] = gadget.width;
					nRowGad++;
				}
			}
			try{
				if(nRowGad == 0) rowSash.dispose();
				else rowSash.setWeights(weights);
			}catch (Exception e){}
		}

		if (refreshPeriod != null && !refreshPeriod.equals("")) {
			// A refreshperiod that is present but non-numeric falls back to 5.
			int period = 5;
			try {
				period = Integer.parseInt(refreshPeriod);
			} catch (Exception ex) {
			}
			gadgetBox.setRefreshPeriod(period);
		}
		
		// The refresh thread starts only for autorefresh="true".
		if (autoRefresh != null && autoRefresh.equals("true"))
			gadgetBox.runRefreshThread();
	}	
	
	/**
	 * With a "src" attribute, the file is included relative to the form's directory, its full path
	 * is recorded, and any inline CDATA is ignored. Otherwise each CDATA child is evaluated in
	 * order.
	 */
	public void loadScript(Element elem) {
		String sFile = elem.getAttribute("src");
		if(sFile != "null" && !sFile.equals("")){
			task.include(sScrDir + sFile);
			sFile = task.getFullPath(sScrDir + sFile);
			arrScripts.add(sFile);
			return;
		}
		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof CDATASection) {
				CDATASection data = (CDATASection) nodes.item(i);
				String str = data.getData();
				task.eval(str);
			}
	}	

	public ArrayList<String> getScriptFiles(){
		return arrScripts;
	}
	
	/**
	 * External general and parameter entities are turned off before parsing. A root named form or
	 * Wizard, in any case, is used as is; otherwise the first "form" descendant is used, or null
	 * if there is none.
	 */
	protected Element parseXML(File xmlFile) throws IOException, SAXException, ParserConfigurationException {
		Element result = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(xmlFile);

		Element elem = doc.getDocumentElement();
		if(elem.getNodeName().equalsIgnoreCase("form") || elem.getNodeName().equalsIgnoreCase("Wizard"))
			result = elem;
		else{
			NodeList list = elem.getElementsByTagName("form"); 
			if(list.getLength()!=0) result = (Element)list.item(0);
		}		
		return result;
	}	
	
	/**
	 * Does nothing if parsing failed. All script elements load in document order before the main
	 * function runs once.
	 */
	public void runScripts(){
		if(elemRoot == null) return;
		
		NodeList nodes = elemRoot.getElementsByTagName("script");
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element)
				loadScript((Element) nodes.item(i));
		task.runMainFunction();		
	}

	/**
	 * The path is used as given, not resolved against the form's directory.
	 */
	public void loadSimpleGridScript(String jsFile){
		task.include(jsFile);
		jsFile = task.getFullPath(jsFile);
		arrScripts.add(jsFile);
		task.runMainFunction();
	}

	@Override
	public HashMap<String, Object> getControlMap() {
		return ctrlMap;
	}

	public Element getFormElement(){return elemRoot;}

	public void buildSimpleGrid(Composite comp) {
		addGrid(comp, "grid", new GridData());		
	}

	/**
	 * The holder is created before loading, so later applyStyle calls do not reload. Each "style"
	 * element with a non-empty src is read relative to the form's directory. This needs a parsed
	 * form element.
	 */
	private void fillStyles() {
		if(styleHolder == null) styleHolder = new DpStyleHolder();
	
		NodeList stylesInc = getFormElement().getElementsByTagName("style");
		for(int nStyle = 0; nStyle<stylesInc.getLength();nStyle++){
			Element curInc = (Element) stylesInc.item(nStyle);
			String path = curInc.getAttribute("src");
			if(!"".equals(path)){
				styleHolder.fillFromXML(sScrDir + path);
			}
		}		
	}

	@Override
	protected Control applyStyle(String stName, Control ctrl) {
		// Styles are loaded on the first applyStyle call.
		if(styleHolder == null) fillStyles();
		return super.applyStyle(stName, ctrl);
	}

	/**
	 * After this, ctrlMap and task are null, so getControlMap returns null and methods that use
	 * task cannot be called.
	 */
	public void clear() {
		ctrlMap.clear();
		ctrlMap = null;
		elemRoot = null;
		task = null;
	}
}
