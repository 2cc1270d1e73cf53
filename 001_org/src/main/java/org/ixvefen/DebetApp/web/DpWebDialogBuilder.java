/*
 * Turns XML dialog descriptions into ThinWire components, placing each control in a TableLayout
 * cell and registering it with the task under its ID when one is given. buildCtrlArea walks the
 * child elements of a control area, works out each one's column, row and span, and dispatches to
 * the add methods. Groups and sashes build a panel and recurse back into buildCtrlArea. Most add
 * methods place their control through setLimit, which reads the shared fields currLayout,
 * currCtrlCol and currCtrlRow, so those must point at the target cell before the control is
 * created. SWT GridData only carries width hints and spans, which getGridData reads from XML
 * attributes.
 */
package org.ixvefen.DebetApp.web;

import java.util.List;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.DpXMLDialogBuilder;
import org.ixvefen.DebetApp.IDpObjectData;
import org.ixvefen.DebetApp.Messages;
import org.ixvefen.DebetApp.web.controls.DpCheck;
import org.ixvefen.DebetApp.web.controls.DpCombo;
import org.ixvefen.DebetApp.web.controls.DpDateTime;
import org.ixvefen.DebetApp.web.controls.DpRsTree;
import org.ixvefen.DebetApp.web.controls.DpTextEx;
import org.ixvefen.DebetApp.web.controls.IDpInputControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import thinwire.ui.AlignTextComponent;
import thinwire.ui.Button;
import thinwire.ui.Component;
import thinwire.ui.Container;
import thinwire.ui.Label;
import thinwire.ui.Panel;
import thinwire.ui.TextField;
import thinwire.ui.event.ActionEvent;
import thinwire.ui.event.ActionListener;
import thinwire.ui.event.PropertyChangeEvent;
import thinwire.ui.event.PropertyChangeListener;
import thinwire.ui.layout.SplitLayout;
import thinwire.ui.layout.TableLayout;

public class DpWebDialogBuilder extends DpXMLDialogBuilder {

	/**
	 * Row and column of the cell where the next setLimit call places a component; buildCtrlArea,
	 * addLabel, addCheckBox and addNMsEdit move them.
	 */
	int currCtrlRow = 0;	
	int currCtrlCol = 0;	
	/**
	 * Table layout of the panel currently being filled; null before any area is built and while
	 * filling a SplitLayout panel, in which case setLimit leaves components unplaced.
	 */
	TableLayout currLayout = null;
	
	public DpWebDialogBuilder(DpTask task) {
		super(task);
	}
	
	/**
	 * Fills the dialog with one grid registered under the ID "grid", on a single-cell table. Its
	 * range is set by string after the layout is installed, bypassing setLimit and the cell
	 * fields.
	 */
	public void buildSimpleGrid(DpWebDialog dlg) {
		DpGrid grid = addGrid(dlg.getChildren(), "grid");
		TableLayout tl = new TableLayout(new double[][] { {0}, {0} }, 10, 5);
		new TableLayout();
		dlg.setLayout(tl);
		grid.getGridBox().setLimit("0, 0, 1, 1");
	}
	
	/**
	 * Configures the grid from application and task parameters: language, an XML directory under
	 * the work directory, and a font size from GRID_F_HT when that is set and non-zero. With a
	 * non-empty ID it is registered with the task and gets the viewer ID taskName.ID, e.g. task
	 * "Orders" with ID "grid" gives "Orders.grid". It is neither put into ctrlMap nor positioned
	 * here.
	 */
	public DpGrid addGrid(List<Component> comps, String sID) {
		
		DpTask task = getTask();
		
		DpGrid grid = new DpGrid(comps);

		grid.setLanguage((Integer)DebetApp.getDefault().getPar("language"));
		grid.setXMLDir(task.getSys().getWrkDir() + "XMLGRID/");
		
		Integer nSize = (Integer)task.getSys().getPar("GRID_F_HT");
		if(nSize != null && nSize.intValue() != 0)
			grid.setFontSize(nSize);
		
		if(sID != null && !sID.equals("")) {
			grid.setData("ID", sID);
			task.AddObject(sID, grid);
			grid.setViewerID(task.getTaskName() + "." + sID);
		}
		
		return grid;
	}

	/**
	 * Element variant: after creation the grid box goes into the current cell with the width and
	 * spans read from the element's attributes.
	 */
	public DpGrid addGrid(List<Component> comps, Element elCtrl) {
		
		String sID = elCtrl.getAttribute("ID");
		
		GridData gd = getGridData(elCtrl);
		DpGrid grid = addGrid(comps, sID); 
		setLimit(grid.getGridBox(), gd);

		
		return grid;
	}
	
	/**
	 * Columns still free in the current row of the area being built; buildCtrlArea saves it on
	 * entry and restores it on exit, so a nested group does not disturb the enclosing count.
	 */
	int restCol = 0;
	
	public void buildCtrlArea(Panel parent, Element xmlCtrls) {
		
		// The column count comes from the col attribute, or from calcCol when that is absent; a
		// non-numeric value leaves one column.
		String sCol = xmlCtrls.getAttribute("col");
		int nCol = 1;
		if(sCol.isEmpty())
			nCol = calcCol(xmlCtrls);
		else {
			try {
				nCol = Integer.parseInt(sCol);
			} catch (Exception e) {}
		}		
		
		// hspace is the first TableLayout argument and defaults to 2 when it is missing or
		// non-numeric.
		int nHSpace = 2;
		try {
			nHSpace = Integer.parseInt(xmlCtrls.getAttribute("hspace"));
		} catch (Exception e) {
			nHSpace = 2;		
		}

		int nVSpace = 0;
		try {
			nVSpace = Integer.parseInt(xmlCtrls.getAttribute("vspace"));
		} catch (Exception e) {}
			
		TableLayout tl = new TableLayout( new double[][] { {0}, {0} }, nHSpace, 2);
		// The enclosing area's layout is saved here and put back at the end, so controls after a
		// nested group land in the outer table again.
		TableLayout oldLayout = currLayout;
		// A SplitLayout positions the panel's children itself, so it is kept and currLayout is
		// cleared, which makes setLimit skip placement for those children.
		if(!(parent.getLayout() instanceof SplitLayout)) {
			parent.setLayout(tl);
			currLayout = tl;
		}
		else currLayout = null;
		

		// The table starts with one column and one row; nCol-1 more columns are added here, and
		// rows are appended as controls wrap.
		List<TableLayout.Column> columns = tl.getColumns();
		for(int i = 1; i < nCol; i++)
			columns.add(new TableLayout.Column(0));
		
		List<TableLayout.Row> rows = tl.getRows();
		
		int parentRestCol = restCol;
		Element ctrl;
		
		NodeList nodes = xmlCtrls.getChildNodes();
		int nextCol = 0;
		// restCol starts at the full width of this area; the parent's value is kept in
		// parentRestCol.
		restCol = nCol;
		for(int i = 0; i < nodes.getLength(); i++) {
			
			// Non-element nodes such as whitespace text are skipped. BR only marks a row end,
			// which isNextBr detects, and Buttons is handled by createButtons.
			if(!(nodes.item(i) instanceof Element))	continue;
			ctrl = (Element)nodes.item(i);
			
			String sType = ctrl.getNodeName();
			
			if(sType.equalsIgnoreCase("BR")) continue;
			if(sType.equalsIgnoreCase("Buttons")) continue;

			Object control = null;
			
			int currCol = nextCol;

			int colspan = 1;
			String sCurrCols = ctrl.getAttribute("colspan"); 
			// A control directly followed by BR takes the rest of the row. The resolved span is
			// written back into the colspan attribute, so getGridData later turns it into
			// horizontalSpan for setLimit. A missing or non-numeric colspan means 1.
			if(isNextBr(nodes, i))
				sCurrCols = "end";
			
			if(sCurrCols.equals("end")) {
				colspan = restCol;
				ctrl.setAttribute("colspan", String.valueOf(colspan));
			} else {
				try {
					colspan = Integer.parseInt(sCurrCols);
				} catch (Exception e) {}
			}
			
			// Example with nCol 2: a Label (span 1) sits at column 0 and leaves restCol 1. A
			// TextField before BR gets span 1, restCol drops to 0 and resets to 2, and it sits at
			// column 1. The next control starts at column 2, which overflows and opens a new row
			// at column 0.
			restCol -= colspan;

			if(restCol == 0)
				restCol = nCol;
			
			
			if(currCol + colspan > nCol)
			{

			rows.add(new TableLayout.Row(0));
			currCtrlRow++;
			currCol = 0;
			}
			// With a table in use, the row is taken as the last row of that table, so a value left
			// behind by a nested buildCtrlArea does not matter.
			if(currLayout != null)
				currCtrlRow =currLayout.getRows().size()-1;
			
			nextCol = currCol + colspan;
			
			// The cell fields must be set before dispatch because each add method places its
			// control through setLimit.
			currCtrlCol = currCol;

			// Element names match case-sensitively; an unrecognised name creates nothing and
			// leaves control null. GroupCtrl, PGroup and Sash build a panel and recurse, returning
			// no control.
			if(sType.equals("TextField")) {
				control = (DpTextEx)addTextField(parent.getChildren(), ctrl);
			}else if(sType.equals("ComboBox")) {
				control = addComboBox(parent.getChildren(), ctrl);
			}else if(sType.equals("CheckBox")) {
				control = addCheckBox(parent.getChildren(), ctrl);
			}else if(sType.equals("Label")){
				control = addLabel(parent.getChildren(), ctrl);				
			}else if(sType.equals("Date")) {
				control = addDate(parent.getChildren(), ctrl);
			}
			else if(sType.equals("GroupCtrl")) {
				addGroup(parent.getChildren(), ctrl);
			}
			else if(sType.equals("PGroup")) {
				addGroup(parent.getChildren(), ctrl);				
			}
			else if(sType.equals("Sash")) {
				addSash(parent.getChildren(), ctrl);
			}
			else if(sType.equals("grid")) {
				control = addGrid(parent.getChildren(), ctrl);
			}
			else if(sType.equals("Tree")) {
				control = addTree(parent.getChildren(), ctrl);
			}
	
			// setProperties also receives null for groups, sashes and unknown elements; only
			// IDpObjectData controls get setAttributes.
			setProperties(control, ctrl);
			
			if(control instanceof IDpObjectData)
				setAttributes((IDpObjectData)control, ctrl);
				
		}
		// currLayout is restored only when an outer layout existed, so after a top-level call it
		// keeps pointing at this area's table.
		restCol=parentRestCol;
		if(oldLayout!=null)
			currLayout = oldLayout;
	}

	/**
	 * A group is a panel placed in the current cell and then filled by a nested buildCtrlArea with
	 * its own table.
	 */
	private void addGroup(List<Component> parent, Element ctrl) {

		Panel comp = addComposite(parent, ctrl);
		buildCtrlArea(comp, ctrl);		
	}
	
	/**
	 * Places a new panel in the current cell and registers it with the task and ctrlMap when the
	 * ID is non-empty.
	 */
	public Panel  addComposite(List<Component> parent, String sID, GridData gd) {
		Panel  comp = new Panel();
		setLimit(comp, gd);
		if(sID != null && !sID.equals("")) {
			task.AddObject(sID, comp);
			ctrlMap.put(sID, comp);
		}
		parent.add(comp);
		return comp;
	}

	public Panel addComposite(List<Component> parent, String sID, GridData gd, int style) {

		Panel comp = new Panel();
		setLimit(comp, gd);
		if(sID != null && !sID.equals("")) {
			task.AddObject(sID, comp);
			ctrlMap.put(sID, comp);
		}
		
		parent.add(comp);
		return comp;
	}

	/**
	 * Reads border, scroll and visible from the element: scroll="true" makes the panel scroll as
	 * needed and visible="false" hides it. 64 is the base style, and SWT.BORDER is added for
	 * border="true".
	 */
	public Panel addComposite(List<Component> parent, Element elCtrl) {

		GridData gd = getGridData(elCtrl);
		String sID = elCtrl.getAttribute("ID");
		int style = 64;
		Panel comp = null;
		if("true".equalsIgnoreCase(elCtrl.getAttribute("border")))
			style = style | SWT.BORDER;
		
		comp = addComposite(parent, sID, gd, style);
		
		if("true".equalsIgnoreCase(elCtrl.getAttribute("scroll")))
			comp.setScrollType(Container.ScrollType.AS_NEEDED);		
		
		if(elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
			comp.setVisible(false);
		
		return comp;
	}

	/**
	 * Size-only variant: SWT's GridData(width, height) sets the width and height hints, and the
	 * style is bordered.
	 */
	public DpRsTree addTree(List<Component> parent, String sID, int width, int height) {
		GridData gd = new GridData(width, height);
		return addTree(parent, sID, gd, SWT.BORDER); 
	}

	/**
	 * The virtual and check attributes add SWT style bits. finder="false" selects the overload
	 * with the finder flag off; any other value keeps it on.
	 */
	public DpRsTree addTree(List<Component> parent, Element elCtrl) {		
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.BORDER;
		if("true".equalsIgnoreCase(elCtrl.getAttribute("virtual")))
			style |= SWT.VIRTUAL;
		if("true".equalsIgnoreCase(elCtrl.getAttribute("check")))
			style |= SWT.CHECK;
		
		GridData gd = getGridData(elCtrl);
		if("false".equalsIgnoreCase(elCtrl.getAttribute("finder")))
			return addTree(parent, sID, gd, style, false);
		return addTree(parent, sID, gd, style);
	}
	
	public DpRsTree addTree(List<Component> parent, String sID, GridData gd, int style) {
		return addTree(parent, sID, gd, style, true);
	}
	
	/**
	 * The tree is constructed with the parent list, placed in the current cell and registered
	 * under a non-empty ID, and then its tree control is added to the parent.
	 */
	public DpRsTree addTree(List<Component> parent, String sID, GridData gd, int style, boolean bFinder) {		
		final DpRsTree tree = new DpRsTree(parent);
		setLimit(tree.getTreeCtrl(), gd);

		if(sID != null && !sID.equals("")) {
			task.AddObject(sID, tree);
			tree.setData("ID", sID);
			ctrlMap.put(sID, tree);
		}
		
		parent.add(tree.getTreeCtrl());
		return tree;
	}

	/**
	 * A sash is a panel with a SplitLayout at ratio 0.5; vertical="true" passes false as the
	 * second SplitLayout argument, and any other value passes true.
	 */
	private void addSash(List<Component> parent, Element ctrl) {
		
		Panel comp = addComposite(parent, ctrl);
		
		String vertical = ctrl.getAttribute("vertical");
		SplitLayout splitLayout = null;
		if (vertical.equalsIgnoreCase("true"))
			splitLayout = new SplitLayout(0.5, false);
		else
			splitLayout = new SplitLayout(0.5, true);
		GridData gd = getGridData(ctrl);
		setLimit(comp, gd);
		
		String sID = ctrl.getAttribute("ID");
		ctrlMap.put(sID, comp);
		task.AddObject(sID, comp);
		if(ctrl.getAttribute("visible").equalsIgnoreCase("false"))
			comp.setVisible(false);

		// The split layout is installed before the children are built, so buildCtrlArea sees it
		// and leaves placement to the split; it is set again after they are built.
		comp.setLayout(splitLayout);
		
		buildCtrlArea(comp, ctrl);
		comp.setLayout(splitLayout);
		
		// Collects one width per child element. Each parsed width carries forward to later
		// children that have none, and 50 is used until the first one is found; e.g. widths "30",
		// none, "70" give 30, 30, 70. A non-numeric width is ignored.
		NodeList children = ctrl.getChildNodes();
		Vector<Integer> widthVec = new Vector<Integer>();
		Integer nWidth = 50; 
		for(int i = 0; i < children.getLength(); i++){
			if(!(children.item(i) instanceof Element)) continue;
			Element child = (Element)children.item(i);
			
			String sWidth = child.getAttribute("width");
			if(sWidth != null && !sWidth.equals(""))
				try {
					nWidth = new Integer(sWidth);
				} catch (Exception e) {
				}
			widthVec.add(nWidth);
		}
		
		int[] widths = new int[widthVec.size()];
		for(int i = 0; i < widthVec.size(); i++)
			widths[i] = widthVec.get(i);
		
	}

	/**
	 * Places a component in currLayout at (currCtrlCol, currCtrlRow) with the spans from gd.
	 * Nothing happens without a current table, or for objects that are neither input controls
	 * (which contribute their inner control) nor components.
	 */
	public void setLimit(Object obj,GridData gd) {
		if(currLayout == null) return;
		TableLayout.Justify just = TableLayout.Justify.FULL;
		Component comp= null;
	
		if(obj instanceof IDpInputControl)
				comp =(Component)((IDpInputControl)obj).getCtrl();
		else
			if(obj instanceof Component ){
				 comp =(Component)obj;
		
			}
			else
				return;
		// A positive widthHint fixes the component's width, left-justified in the cell. For a
		// single-column span it also widens the column to at least that width: a column of width 0
		// with hint 120 and span 1 becomes 120, while span 2 leaves the column alone. Without a
		// hint, FULL justification is kept.
		if(gd.widthHint > 0 && currLayout != null){
			double currWidth = currLayout.getColumns().get(currCtrlCol).getWidth();
			if(currWidth < gd.widthHint && gd.horizontalSpan < 2)
				(currLayout.getColumns().get(currCtrlCol)).setWidth(gd.widthHint);
			comp.setSize(gd.widthHint, comp.getHeight());
			just = TableLayout.Justify.LEFT_FULL;
		}
		String sLimit = String.valueOf(currCtrlCol) + ", ";
		sLimit += String.valueOf(currCtrlRow) + ", ";
		String colSpan="1";
		if(gd.horizontalSpan >1)
		 colSpan=String.valueOf(gd.horizontalSpan);
		sLimit+=colSpan+ ", 1";
					
		// SWT GridData spans default to 1, so controls without colspan or rowspan occupy one cell.
		comp.setLimit(new TableLayout.Range(currLayout, currCtrlCol, currCtrlRow, gd.horizontalSpan, gd.verticalSpan, just));
	}
	
	/**
	 * A width of 0 or -1 means no width hint; style 0 lets the seven-argument overload choose a
	 * read-only drop-down.
	 */
	public DpCombo addComboBox(List<Component> parent, String[] vals, String[] texts, String text, int width, String sID) {

		GridData gd = new GridData();
		if(width != 0 && width != -1)
		 gd.widthHint = width;
		return addComboBox(parent, text, vals, texts, gd, sID, 0);
	}

	/**
	 * Options come from every descendant option element, in document order. Each one adds its
	 * value with its translated first-child text, options without content are skipped, and a later
	 * selected="true" overrides an earlier one.
	 */
	public DpCombo addComboBox(List<Component> parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
	
		NodeList options = elCtrl.getElementsByTagName("option");
		String selVal="";
		// The default is a read-only drop-down; editible="true" (exact case) removes READ_ONLY by
		// XOR.
		int iStyle = SWT.DROP_DOWN | SWT.READ_ONLY;
		if(elCtrl.getAttribute("editible").equals("true"))
			iStyle = iStyle ^ SWT.READ_ONLY;
		DpCombo combo = addComboBox(parent, null, new String[0], new String[0], 
				getGridData(elCtrl), sID, iStyle);
		
		for(int i = 0; i < options.getLength(); i++) {
			Element opt = (Element)options.item(i);
			String sValue = opt.getAttribute("value");
			Text textNode = (Text)opt.getFirstChild();
			if(null!=textNode)
			{
				String sText=UR(((Text)opt.getFirstChild()).getData());
				combo.addItem(sValue, sText);
				if(opt.getAttribute("selected").equalsIgnoreCase("true"))
					combo.setValue(sValue); 
			}

		}
		
		String sVCount = elCtrl.getAttribute("vcount");

		if(selVal != null && !selVal.equals(""))
			combo.setValue(selVal);
		
		return combo;
	}

	/**
	 * An optional label is placed first, which moves the combo into the next column (see
	 * addLabel). vals and texts are paired by index, so texts must be at least as long as vals.
	 */
	public DpCombo addComboBox(List<Component> parent, String sText, String[] vals, String[] texts, GridData gd, String sID, int iStyle) {
		if(sText != null && !sText.equals(""))
			addLabel(parent, sText);

		if(iStyle == SWT.NONE) iStyle = SWT.DROP_DOWN | SWT.READ_ONLY;

		DpCombo combo = new DpCombo();

		setLimit(combo, gd);
		parent.add((Component)combo.getCtrl());

		for(int nOpt = 0; nOpt < vals.length; nOpt++)
			combo.addItem(vals[nOpt], UR(texts[nOpt]));

		if(sID != null && !sID.equals("")){
			task.AddObject(sID, combo);
			combo.setData("ID", sID);
			ctrlMap.put(sID, combo);
		}

		return combo;
	}

	/**
	 * Builds a label followed by a panel that holds n text fields side by side in its own one-row
	 * table. sID and nWidth are read from index 1 to n, so both need n+1 entries and index 0 is
	 * not used; the widths must be Double. The label leaves the cell at column 1 of its own row,
	 * where the panel goes. At the end the cell moves to column 0 of the last outer row, which
	 * requires an outer table.
	 */
	public void addNMsEdit(List<Component> comps, String text, String[] sID, Object[] nWidth, int n) {

		addLabel(comps, text);
		
		Panel panel= new Panel();

		setLimit(panel, new GridData());
				
		// The outer layout is swapped out while the fields are placed into the inner table, then
		// restored.
		TableLayout oldL= currLayout;
		TableLayout tl = new TableLayout(new double[][]{{0}, {0}}, 1, 1);
		currLayout= tl; 
		panel.setLayout(tl);

		for (int i = 1; i <= n; i++) {
			if(i > 1)
					tl.getColumns().add(new TableLayout.Column(0));
			currCtrlCol=i-1;
			currCtrlRow=0;
			addTextField(panel.getChildren(), sID[i], null, ((Double)nWidth[i]).intValue());
		}
		comps.add(panel);
		currLayout= oldL;
		currCtrlCol=0;
		currCtrlRow=currLayout.getRows().size()-1;
	}

	/**
	 * A width of 0 sets no positive hint, so setLimit lets the field fill its cell.
	 */
	public DpTextEx addTextField(List<Component> comps, String sID, String sText, int width) {
		GridData gd = new GridData();
		gd.widthHint = width;
		return addTextField(comps, gd, sText, sID, SWT.LEFT);
	}

	/**
	 * Applies XML attributes after creation: wrap and flat add style bits, ispassword masks input
	 * with '*', and enabled="false" disables the field. isbutton, a non-empty mask and
	 * visible="false" are passed through to the control.
	 */
	public DpTextEx addTextField(List<Component> comps, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.LEFT;

		if(elCtrl.getAttribute("wrap").equalsIgnoreCase("true"))
			style |= SWT.V_SCROLL | SWT.WRAP;
		GridData gd = getGridData(elCtrl);
		if("true".equalsIgnoreCase(elCtrl.getAttribute("flat")))
			style |= SWT.FLAT;
		
		final DpTextEx text = addTextField(comps, gd, null, sID, style);
		if("true".equalsIgnoreCase(elCtrl.getAttribute("ispassword")))
			text.setEchoChar('*');	
		if("false".equalsIgnoreCase(elCtrl.getAttribute("enabled")))
			text.setEnabled(false);
		if(elCtrl.getAttribute("isbutton").equalsIgnoreCase("true"))
			text.setButton();

		String sMask = elCtrl.getAttribute("mask");
		if(!"".equals(sMask))
			text.setMask(sMask);
		if(elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
			text.setVisible(false);
		
		final TextField tf= (TextField)text.getCtrl();
		// validate the field when it loses focus
		tf.addPropertyChangeListener("focus", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent ev) {
				// The focus property changes on both gain and loss; the isFocus check limits
				// validation to the loss.
				if(!tf.isFocus()){
					task.validate(text);
				}
				
			}
		});
		return text;
	}
	
	/**
	 * Label and field form a pair: addLabel puts the label in column 0 and moves the cell to
	 * column 1 of the same row for the field.
	 */
	public DpTextEx addTextField(List<Component> comps, GridData gd, String sText, String sID, int iStyle) {
		if(sText != null && !sText.equals(""))
			addLabel(comps, sText);

		DpTextEx text = new DpTextEx();
		setLimit(text, gd);
		comps.add((Component)text.getCtrl());

		if(sID != null && !sID.equals("")){
			task.AddObject(sID, text);
			text.setData("ID", sID);
			ctrlMap.put(sID, text);
		}
		
		return text;
	}

	public Label addLabel(List<Component> comps, String sText, boolean border) {
	
		return addLabel(comps,sText);
	}

	/**
	 * Puts the label in column 0 of the last table row, points the cell at column 1 of that row
	 * for the control beside it, and appends an empty row so the next label starts below. E.g.
	 * with 3 rows, the label goes to (0,2), its control to (1,2), and the table grows to 4 rows.
	 * Without a table only the column field changes.
	 */
	public Label addLabel(List<Component> comps, String sText) {
		currCtrlCol = 0 ; 
		if(currLayout != null)
			currCtrlRow = currLayout.getRows().size() - 1;
		Label lbl=addLabel(comps, sText, new GridData(), 64, SWT.NONE, "");
		currCtrlCol=1;
		if(currLayout != null)
			currLayout.getRows().add(new TableLayout.Row(0));
		return lbl; 
	}

	public Label addLabel(List<Component> comps, String sText, GridData gd, int nStyle, int fontStyle, String sID) {
		Label lbl = null;
		lbl = new Label();
		// The text is passed through UR before it is shown.
		String text = UR(sText);
		
		lbl.setText(text);
		setLimit(lbl, gd);
		comps.add(lbl);
		
		if(sID != null && !sID.equals("")){
			task.AddObject(sID, lbl);
			ctrlMap.put(sID, lbl);
		}

		return lbl;
	}
	
	/**
	 * A style attribute containing "bold" or "italic" (substring match) selects font bits. align
	 * center or right sets the label's horizontal text alignment; other values leave the default.
	 */
	public Label addLabel(List<Component> comps, Element elCtrl) {
		
		int style = 64;
		style |= "true".equalsIgnoreCase(elCtrl.getAttribute("border")) ? SWT.BORDER : SWT.NONE;
		String sID = elCtrl.getAttribute("ID");
		String sText = elCtrl.getAttribute("text");
		int fontStyle = SWT.NONE;
		if( -1 != elCtrl.getAttribute("style").indexOf("bold"))
			fontStyle = SWT.BOLD;
		if( -1 != elCtrl.getAttribute("style").indexOf("italic"))
			fontStyle |= SWT.ITALIC;
	
		GridData gd = getGridData(elCtrl);

		String sStyle = elCtrl.getAttribute("dpstyle");
		Label lbl = addLabel(comps, sText, gd, style, fontStyle, sID);
		
		String sTextAlighn = elCtrl.getAttribute("align");
		if(sTextAlighn != null) {
			if(sTextAlighn.equalsIgnoreCase("center"))
				lbl.setAlignX(AlignTextComponent.AlignX.CENTER);
			if(sTextAlighn.equalsIgnoreCase("right"))
				lbl.setAlignX(AlignTextComponent.AlignX.RIGHT);

		}
		
		String sAlighn = elCtrl.getAttribute("align");
		if(sAlighn != null) {
			if(sAlighn.equalsIgnoreCase("center"))
				lbl.setAlignX(AlignTextComponent.AlignX.CENTER);
			if(sAlighn.equalsIgnoreCase("right"))
				lbl.setAlignX(AlignTextComponent.AlignX.RIGHT);

		}
		
		return lbl;
	}

	/**
	 * Uses the same pairing as addLabel, but needs a current table. With non-empty text the inner
	 * addLabel also appends a row, so the table grows by two rows.
	 */
	public DpCheck addCheckBox(List<Component> parent, String sID, String sText) {

		currCtrlCol = 0 ; 
		currCtrlRow = currLayout.getRows().size() - 1;
		DpCheck check = addCheckBox(parent, sText, new GridData(), sID);
		currCtrlCol=1;
		currLayout.getRows().add(new TableLayout.Row(0));
		return check; 
	}


	/**
	 * An empty text attribute becomes null, so no label is added; selected="true" or
	 * default="true" checks the box.
	 */
	public DpCheck addCheckBox(List<Component> parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
		String sStyle = elCtrl.getAttribute("dpstyle");
		String text = UR(elCtrl.getAttribute("text"));
		if(text.equals("")) text = null;
		String textPos = elCtrl.getAttribute("textpos");
		if(text != null) { 
			textPos = textPos.equals("") ? textPos = "right" : textPos;
		}
		DpCheck chk = addCheckBox(parent, text, gd, sID);
		if("true".equalsIgnoreCase(elCtrl.getAttribute("selected")) ||
				"true".equalsIgnoreCase(elCtrl.getAttribute("default")))
		
			chk.setChecked(true);
		return chk;
	}
	
	/**
	 * An optional label comes first, then the checkbox control in the following cell, registered
	 * under a non-empty ID.
	 */
	public DpCheck addCheckBox(List<Component> parent, String sText, GridData gd, String sID) {
		if(sText != null && !sText.equals(""))
			addLabel(parent, sText);
				
		DpCheck chk = new DpCheck();
		setLimit(chk, gd);
		parent.add((Component)chk.getCtrl());

		if(sID != null && !sID.equals("")) {
			chk.setData("ID", sID);
			task.AddObject(sID, chk);
			ctrlMap.put(sID, chk);
		}

		return chk;
	}

	/**
	 * format is passed to the date overload; visible="false" and enabled="false" (any case) hide
	 * or disable the control after creation.
	 */
	public Object addDate(List<Component> parent, Element elCtrl) {

		String sID = elCtrl.getAttribute("ID");
		
		String format = elCtrl.getAttribute("format");
		
		GridData gd = getGridData(elCtrl);
		
		String sStyle = elCtrl.getAttribute("dpstyle");
		IDpInputControl	dat = null;
		dat = addDate(parent, null, gd, sID, format);

		if(elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
			dat.setVisible(false);
		
		if(elCtrl.getAttribute("enabled").equalsIgnoreCase("false"))
			dat.setEnabled(false);
		
		return dat;
	}

	/**
	 * The ID comes before the label text here, the reverse of the five-argument overload; the
	 * format defaults to "dmy".
	 */
	public IDpInputControl addDate(List<Component> parent, String sID, String sText) {
		return addDate(parent, sText, new GridData(), sID, "dmy");
	} 
	
	public IDpInputControl addDate(List<Component> parent, String sID, String sText, String format) {

		return addDate(parent, sText, new GridData(), sID, format);
		
	} 
	
	
	/**
	 * An optional label comes first, then a DpDateTime in the current cell, registered under a
	 * non-empty ID.
	 */
	public IDpInputControl addDate(List<Component> parent, String sText,
			GridData gd, String sID, String sFormat) {
		if (sText != null && !sText.equals(""))
			addLabel(parent, sText);

		DpDateTime date = new DpDateTime();
		setLimit(date, gd);

		parent.add((Component) date.getCtrl());
		if (sID != null && !sID.equals("")) {
			date.setData("ID", sID);
			task.AddObject(sID, date);
			ctrlMap.put(sID, date);
		}

		return date;
	}
	
	/**
	 * Appends a 30-high row to the dialog's TableLayout (the cast throws for any other layout) and
	 * puts a button panel at column 0, row 1. That is the new row when the dialog had one row, as
	 * buildSimpleGrid leaves it. OK sits in column 0 and Cancel in an added column 1, registered
	 * as btnOK and btnCancel; clicks call task.onOk and task.onCancel.
	 */
	public void createButtons(final DpWebDialog parent, String sOK, String sCnsl) {
		TableLayout tl = (TableLayout)parent.getLayout();
		tl.getRows().add(new TableLayout.Row(30));
		Panel comp = new Panel();
		comp.setLimit("0, 1, 1, 1");
		
		parent.getChildren().add(comp);
		tl = new TableLayout(new double[][] {{0}, {0}}, 1, 15);
		comp.setLayout(tl);
		Button btnOk = new Button();
		btnOk.setText(UR(sOK));
		btnOk.setLimit("0,0,1,1");
		comp.getChildren().add(btnOk);
		task.AddObject("btnOK", btnOk);
		ctrlMap.put("btnOK", btnOk);
		btnOk.addActionListener("click", new ActionListener() {

			public void actionPerformed(ActionEvent ev) {
				task.onOk();
				
			}
		});
		
		Button btnCancel = new Button();
		btnCancel.setText(UR(sCnsl));
		tl.getColumns().add(new TableLayout.Column(0));
		btnCancel.setLimit("1, 0, 1, 1");
		comp.getChildren().add(btnCancel);
		task.AddObject("btnCancel", btnCancel);
		ctrlMap.put("btnCancel", btnCancel);
		btnCancel.addActionListener("click", new ActionListener() {

			public void actionPerformed(ActionEvent ev) {
				task.onCancel();
				
			}
		});
	}

	/**
	 * Uses only the first Buttons element anywhere in the form. Without one, the default pair is
	 * created with localized captions, and use="false" suppresses buttons entirely. Each Button
	 * child gets its translated text in column i of the panel, with a column added for each button
	 * after the first. No click listeners are attached here.
	 */
	public void createButtons(DpWebDialog parent, Element form) {
		NodeList nodes = form.getElementsByTagName("Buttons");
		if(nodes.getLength() == 0) {
			createButtons(parent, Messages.getString("DebetApp.SAVE"), Messages.getString("DebetApp.DLG_CANCEL"));
			return;
		}
		
		Element Buttons = (Element)nodes.item(0);
		try {
			if("false".equalsIgnoreCase(Buttons.getAttribute("use"))) return;
		} catch (Exception e) {}
		
		NodeList buttons = ((Element)nodes.item(0)).getElementsByTagName("Button");
		Panel comp = new Panel();
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		TableLayout tl = (TableLayout)parent.getLayout();
		tl.getRows().add(new TableLayout.Row(30));
		comp.setLimit("0, 1, 1, 1");
		parent.getChildren().add(comp);
		tl = new TableLayout(new double[][] {{0}, {0}}, 1, 15);
		comp.setLayout(tl);
		for(int i = 0; i < buttons.getLength(); i++) {
			Element btnEl = (Element)buttons.item(i);
			Button btn = new Button();
			btn.setText(UR(btnEl.getAttribute("text")));
			if(i > 0) tl.getColumns().add(new TableLayout.Column(0));
			btn.setLimit(i + ", 0, 1, 1");
			comp.getChildren().add(btn);
			String sID = btnEl.getAttribute("ID");
			// Only a non-empty ID registers the button with the task, while ctrlMap receives every
			// button under its ID attribute.
			if(!sID.equals("")) task.AddObject(sID, btn);
			ctrlMap.put(sID, btn);
		}
	}

	/**
	 * Turns XML size attributes into GridData. The width is copied as the hint and the height gets
	 * 1 added (height "20" gives 21); a non-numeric width, height or span throws
	 * NumberFormatException. align and valign map to SWT alignments, and fill also grabs excess
	 * space.
	 */
	@Override
	public GridData getGridData(Element ctrl) {
		GridData gd = new GridData(); 
		
		double nKoef = 1;
		String sWidth = ctrl.getAttribute("width");
		if(sWidth != null && !sWidth.equals(""))
			gd.widthHint = new Double(new Integer(sWidth).intValue() * nKoef).intValue();
				
		String sHeight = ctrl.getAttribute("height");
		if(sHeight != null && !sHeight.equals(""))
			gd.heightHint = new Double(new Integer(sHeight).intValue() + nKoef).intValue();
				
		String sAlign = ctrl.getAttribute("align");
		if(sAlign.equalsIgnoreCase("center"))
			gd.horizontalAlignment = GridData.CENTER;
		else if(sAlign.equalsIgnoreCase("left"))
			gd.horizontalAlignment = GridData.BEGINNING;
		else if(sAlign.equalsIgnoreCase("right"))
			gd.horizontalAlignment = GridData.END;
		else if(sAlign.equalsIgnoreCase("fill")) {
			gd.horizontalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
		}
	
		String sVAlign = ctrl.getAttribute("valign");
		if(sVAlign.equalsIgnoreCase("center"))
			gd.verticalAlignment = GridData.CENTER;
		else if(sVAlign.equalsIgnoreCase("top"))
			gd.verticalAlignment = GridData.BEGINNING;
		else if(sVAlign.equalsIgnoreCase("bottom"))
			gd.verticalAlignment = GridData.END;
		else if(sVAlign.equalsIgnoreCase("fill")) {
			gd.verticalAlignment = GridData.FILL;
			gd.grabExcessVerticalSpace = true;
		}
			
		// gridwidth takes precedence over colspan, and colspan may hold the value buildCtrlArea
		// wrote back for "end". The attribute gridheigth is read as spelled, with rowspan as its
		// fallback.
		String sWidthCel = ctrl.getAttribute("gridwidth");
		if(sWidthCel.equals("")) sWidthCel = ctrl.getAttribute("colspan");
		if(sWidthCel != null && !sWidthCel.equals(""))
			gd.horizontalSpan = new Integer(sWidthCel).intValue();
			
		String sHeightCel = ctrl.getAttribute("gridheigth");
		if(sHeightCel.equals("")) sHeightCel = ctrl.getAttribute("rowspan");
		if(sHeightCel != null && !sHeightCel.equals(""))
			gd.verticalSpan = new Integer(sHeightCel).intValue();
			
		return gd;
	}
	
}
