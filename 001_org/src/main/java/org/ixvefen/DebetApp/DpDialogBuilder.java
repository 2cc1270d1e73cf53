/*
 * Creates SWT controls for input forms, mostly from the attributes of XML form elements. Each
 * addX(parent, Element) overload reads attributes, gets layout data from getGridData and hands off
 * to a lower-level overload that builds the widget and sets its layout data. When the ID is
 * non-empty, most overloads register the control in three places under that ID: in the task via
 * AddObject, in ctrlMap, and as widget data "ID". When a FormToolkit is set, they also adapt the
 * control to it. The task, toolkit, style holder and language index are shared by every call, so
 * setTask, setToolkit, setStyleHolder and setLanguage only affect controls built after they are
 * called.
 */
package org.ixvefen.DebetApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.AlexL.DpGrid.DpGrid;
import org.ixvefen.DebetApp.DpControls.DpAdministrationCtrl;
import org.ixvefen.DebetApp.DpControls.DpAnalit;
import org.ixvefen.DebetApp.DpControls.DpBrowser;
import org.ixvefen.DebetApp.DpControls.DpButton;
import org.ixvefen.DebetApp.DpControls.DpCalendar;
import org.ixvefen.DebetApp.DpControls.DpCanvas;
import org.ixvefen.DebetApp.DpControls.DpChart;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.ixvefen.DebetApp.DpControls.DpCheckList;
import org.ixvefen.DebetApp.DpControls.DpColorChooser;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.ixvefen.DebetApp.DpControls.DpComposite;
import org.ixvefen.DebetApp.DpControls.DpDateTime;
import org.ixvefen.DebetApp.DpControls.DpDesktop;
import org.ixvefen.DebetApp.DpControls.DpDirChooser;
import org.ixvefen.DebetApp.DpControls.DpDraw2DTree;
import org.ixvefen.DebetApp.DpControls.DpEventsCalendar;
import org.ixvefen.DebetApp.DpControls.DpFileChooser;
import org.ixvefen.DebetApp.DpControls.DpFork;
import org.ixvefen.DebetApp.DpControls.DpGanttChart;
import org.ixvefen.DebetApp.DpControls.DpHotKeyEx;
import org.ixvefen.DebetApp.DpControls.DpImage;
import org.ixvefen.DebetApp.DpControls.DpImageLoader;
import org.ixvefen.DebetApp.DpControls.DpList;
import org.ixvefen.DebetApp.DpControls.DpPanelBar;
import org.ixvefen.DebetApp.DpControls.DpParamCtrl;
import org.ixvefen.DebetApp.DpControls.DpProxyCtrl;
import org.ixvefen.DebetApp.DpControls.DpRadioGroup;
import org.ixvefen.DebetApp.DpControls.DpRate;
import org.ixvefen.DebetApp.DpControls.DpRsTree;
import org.ixvefen.DebetApp.DpControls.DpSelector;
import org.ixvefen.DebetApp.DpControls.DpSpinner;
import org.ixvefen.DebetApp.DpControls.DpStackComposite;
import org.ixvefen.DebetApp.DpControls.DpStyleHolder;
import org.ixvefen.DebetApp.DpControls.DpSystemBar;
import org.ixvefen.DebetApp.DpControls.DpTable;
import org.ixvefen.DebetApp.DpControls.DpTableCombo;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpControls.DpXDate;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.ixvefen.DebetApp.DpControls.spreadsheet.DpSpreadsheet;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Класс предназначен для добавления различных элементов управления на форму ввода
 *
 */
public class DpDialogBuilder {	
	/**
	 * Receives every control that has an ID through AddObject. It also runs validation,
	 * OK/Apply/Cancel and helper hooks from listeners. Many builder methods dereference it, so it
	 * must be non-null before any control is added.
	 */
	protected DpTask task;
	
	/**
	 * Maps ID to created control for lookups through getControl and getControlMap. A later control
	 * with the same ID replaces the earlier entry.
	 */
	protected HashMap<String, Object> ctrlMap = new HashMap<String, Object>();
	
	/**
	 * Null means plain SWT look. When set, most builders adapt each new control to this toolkit
	 * right after creating it.
	 */
	FormToolkit toolkit=null;
	
	/**
	 * Optional source of named styles used by applyStyle for the "dpstyle" attribute. While it is
	 * null, styles are silently skipped.
	 */
	protected DpStyleHolder styleHolder = null;
	
	
	/**
	 * Index that UR uses to pick one half of a bilingual "a|b" string. 0 selects the part before
	 * the bar; any other value, including this default of 1, selects the part after it.
	 */
	int nLang = 1;  
	
	public void setLanguage(int lang) {
		this.nLang = lang;
	}
	
	public HashMap<String, Object> getControlMap() {
		return ctrlMap;
	}
	
	/**
	 * Picks the language variant of a text in the form "first|second". The split is at the first
	 * bar only, so with nLang 1 "A|B|C" yields "B|C", and with nLang 0 it yields "A". Text without
	 * a bar is returned unchanged. A null argument throws.
	 */
	public String UR(String sText) {
		
		int n = sText.indexOf("|");
		if (n == -1)
			return sText;
		
		// Only exactly 0 selects the left half; every other language index falls through to the
		// right half.
		if ( nLang == 0) {
			return sText.substring(0,n);
		
		} else {
			return sText.substring(n + 1);
		}
		
	}
	
	public DpDialogBuilder(DpTask task) {
		setTask(task);
	}
	
	public void setTask(DpTask task) {
		this.task = task;
	}
	
	public void setStyleHolder(DpStyleHolder hldr) {
		this.styleHolder = hldr;
	}
	
	public DpTask getTask() {
		return task;
	}
	
	/**
	 * Shortcut overloads that all end in the six-argument addLabel: wrapping label, fresh
	 * GridData, and no registration when the ID is empty.
	 */
	public Label addLabel(Composite parent, String sText) {
		return addLabel(parent, sText, new GridData(), SWT.WRAP, SWT.NORMAL, "");
	}


	public Label addLabel(Composite parent, String sText, boolean border) {
		return addLabel(parent, sText, new GridData(), SWT.WRAP | (border ? SWT.BORDER : 0), SWT.NORMAL, "");
	}
	public Label addLabel(Composite parent, String sText, int fontStyle) {
		return addLabel(parent, sText, new GridData(), SWT.WRAP, fontStyle, "");
	}

	public Label addLabel(Composite parent, String sText, String sID) {
		return addLabel(parent, sText, new GridData(), SWT.WRAP, SWT.NORMAL, sID);
	}
	
	/**
	 * Static cache shared by all builder instances, keyed only by SWT font style bits. Whichever
	 * control first asks for a style decides the family of that cached font, and later labels and
	 * combos with the same style reuse it.
	 */
	private static HashMap<Integer, Font> fontMap = new HashMap<Integer, Font>();
	
	/**
	 * Creates the label, applies the translated text and layout, swaps in a 9-point font for
	 * non-normal styles, then registers and adapts the label.
	 */
	public Label addLabel(Composite parent, String sText,GridData gd, int nStyle, int fontStyle, String sID) {
		Label lbl = new Label(parent, nStyle);
		lbl.setText(UR(sText));
		lbl.setLayoutData(gd);
		// SWT.NORMAL is 0, so a plain label keeps its default font and never touches the cache.
		if (fontStyle != SWT.NORMAL) {
			Font font = fontMap.get(fontStyle);
			// On a cache miss, the current font's data is copied, set to height 9 and the
			// requested style, and turned into a new Font on the default device.
			if (font == null) {
				FontData[] fontData = lbl.getFont().getFontData();
				for (int i = 0; i < fontData.length; i ++) {
					fontData[i].setHeight(9);
					fontData[i].setStyle(fontStyle);
				}
				font = new Font(null, fontData);
				fontMap.put(new Integer(fontStyle), font);
			}
			lbl.setFont(font);
		}
		// Registration is skipped for null or empty IDs. Such labels are still created but cannot
		// be found through the task or getControl.
		if (sID != null && !sID.equals("")) {
			lbl.setData("ID", sID);
			task.AddObject(sID, lbl); 
			ctrlMap.put(sID, lbl);
			
		}
		if(toolkit!=null){
			toolkit.adapt(lbl,false,false);			
		}		
		return lbl;
	}

	/**
	 * Builds a label from an XML element. With DOM getAttribute a missing attribute reads as "",
	 * so every comparison here works on absent attributes without a null check.
	 */
	public Label addLabel(Composite parent, Element elCtrl) {
		int style = SWT.WRAP;
		// border="true" (any case) adds a border. textalign center or right adds the matching
		// alignment bit, and any other value leaves SWT's default alignment.
		style |= "true".equalsIgnoreCase(elCtrl.getAttribute("border")) ? SWT.BORDER : 0;
        String sTextAlighn = elCtrl.getAttribute("textalign");
        if (sTextAlighn != null) {
             if (sTextAlighn.equalsIgnoreCase("center"))
                  style |= SWT.CENTER;
             if (sTextAlighn.equalsIgnoreCase("right"))
                  style |= SWT.RIGHT;
        }
        String sID = elCtrl.getAttribute("ID");
        String sText = elCtrl.getAttribute("text");
        int fontStyle = SWT.NORMAL;
        // Both words are searched inside one "style" attribute. "bold italic" gives BOLD|ITALIC,
        // and "italic" alone gives ITALIC, because the OR starts from NORMAL, which is 0.
        if (-1 != elCtrl.getAttribute("style").indexOf("bold"))
                fontStyle = SWT.BOLD;
        if (-1 != elCtrl.getAttribute("style").indexOf("italic"))
                fontStyle |= SWT.ITALIC;
        GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
        Label lbl = addLabel(parent, sText, gd, style, fontStyle, sID);
        if(!"".equals(stName))
        	applyStyle(stName, lbl);
        
        // Only an explicit visible="false" hides the label; it is still created, laid out and
        // registered.
        if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))                  lbl.setVisible(false);
                  
        return lbl;
	}
	
	/**
	 * Creates and registers a DpList. Toolkit adaptation goes to its inner control, not to the
	 * wrapper.
	 */
	public DpList addList(Composite parent, GridData gd, int nStyle, int fontStyle, String sID) {
		DpList list = new DpList(parent, task, nStyle);
		list.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			list.setData("ID", sID);
			task.AddObject(sID, list); 
			ctrlMap.put(sID, list);
			
		}
		if(toolkit!=null){
			toolkit.adapt(list.getCtrl(),false,false);			
		}		
		return list;
	}
	
	/**
	 * Places the list element inside the list panel. It always fills and grabs space both ways;
	 * span is the button count, applied vertically when buttons sit beside the list and
	 * horizontally when they sit above or below.
	 */
	private DpList addListElement(Composite parent, Element elCtrl, boolean isvertical, int span) {
		int nStyle = SWT.BORDER | SWT.V_SCROLL | SWT.WRAP;
		String sID = elCtrl.getAttribute("ID");
        int fontStyle = SWT.NORMAL;
        if (-1 != elCtrl.getAttribute("style").indexOf("bold"))
                fontStyle = SWT.BOLD;
        if (-1 != elCtrl.getAttribute("style").indexOf("italic"))
                fontStyle |= SWT.ITALIC;
        // This GridData is built here and does not come from getGridData, so width, height and
        // align attributes on the element do not reach the list itself.
        GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
		if (isvertical) {
			gd.verticalSpan = span;
		} else {
			gd.horizontalSpan = span;
		}
        String stName = elCtrl.getAttribute("dpstyle");
        DpList list = addList(parent, gd, nStyle, fontStyle, sID);
        if(!"".equals(stName))
        	applyStyle(stName, list.getCtrl());

		return list;
	}

	
	/**
	 * Builds a list with optional buttons around it. The element's layout attributes go to an
	 * outer panel, and the list and buttons are arranged inside it according to "bposition".
	 */
	public Object addList(Composite parent, Element elCtrl) {
		// получаем набор кнопок, если есть
		ArrayList<String> butt = new ArrayList<String>();
		// "buttons" holds captions separated by "*". "Add*Edit*Del" gives three captions, and
		// empty pieces such as those from "**" or a trailing "*" are skipped.
		String buttons = elCtrl.getAttribute("buttons");
		int n = -1;
		while ((n = buttons.indexOf("*")) != -1) {
			String bCap = buttons.substring(0, n);
			if (!bCap.equals(""))  {
				butt.add(UR(buttons.substring(0, n)));
			}
			buttons = buttons.substring(n + 1);
		}
		// Whatever follows the last "*" still becomes a caption, so "Add*Del" yields both Add and
		// Del.
		if (!buttons.equals(""))
			butt.add(buttons);
	
		Vector<DpButton> butts = new Vector<DpButton>();
		 
		GridData gd = getGridData(elCtrl);

		//создаем главное контейнер для кнопочного стека и стека
		Composite mainPanel = addComposite(parent, null, gd);

		// Column count of the panel: left or right with buttons gives 2, and left or right without
		// buttons gives 1. An empty position gives 1. Top and bottom keep one column per button so
		// all buttons sit in one row, for example 3 buttons give 3 columns.
		String bposition = elCtrl.getAttribute("bposition");
		int col = butt.size();
		if ( bposition.equals("left")|| bposition.equals("right")) {
			if (col == 0) 
				col = 1;
			else 	
				col = 2;
		} else if (bposition.equals("")) col = 1;
		
		// Zero margins keep the inner list and buttons flush with the outer panel.
		GridLayout gl = new GridLayout(col, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		mainPanel.setLayout(gl);
		DpList list = null;
		// Top and bottom put the buttons in one row and stretch the list across all their columns.
		// Right puts the list in column one spanning one row per button, with the buttons stacked
		// in column two.
		if (bposition.equals("top")) {
			// в самом верху кнопки
			addButton(butts, butt, 0, butt.size(), mainPanel, elCtrl.getAttribute("ID"));
			list = addListElement(mainPanel, elCtrl, false, butt.size());
		} else if (bposition.equals("bottom")) {
			// в самом низу кнопки
			list = addListElement(mainPanel, elCtrl, false, butt.size());
			addButton(butts, butt, 0, butt.size(), mainPanel, elCtrl.getAttribute("ID"));
		} else if (bposition.equals("right")) {
			list = addListElement(mainPanel, elCtrl, true, butt.size());
			addButton(butts, butt, 0, butt.size(), mainPanel, elCtrl.getAttribute("ID"));
		} else if (bposition.equals("left")) {
			// Left mode adds the first button before the list so it takes column one of row one.
			// The list then fills column two down through one row per button, and the remaining
			// buttons drop into column one of the following rows.
			addButton(butts, butt, 0, 1, mainPanel, elCtrl.getAttribute("ID"));		
			list = addListElement(mainPanel, elCtrl, true, butt.size());
			addButton(butts, butt, 1, butt.size(), mainPanel, elCtrl.getAttribute("ID"));
		} else if (bposition.equals("")) {
			list = addListElement(mainPanel, elCtrl, true, butt.size());
		}

		// навешиваем на список кнопки
		list.setButtons(butts);
		
		return list;
	}

	/**
	 * Adds captions start up to but not including end as buttons and collects them in res. Each
	 * button ID is the list ID plus "_B" plus the caption index, for example "lst_B0" and
	 * "lst_B1"; with left placement the split calls keep the indexes continuous.
	 */
	private void addButton(Vector<DpButton> res, ArrayList<String> butt, int start, int end, Composite parent, String ID) {
		if (butt.size() >0) {
			String bID = ID + "_B";
			for (int i = start; i < end; i++) {
				GridData gd = new GridData();
				DpButton dpb = addButton(parent, butt.get(i), gd, bID + i);
				res.add(dpb);
			}
		}
	}

	/**
	 * добавляет CheckBox (ID указывается)
	 * @param parent
	 * @param sID
	 * @param sText
	 * @return
	 */
	public DpCheck addCheckBox(Composite parent, String sID,  String sText) {
		return addCheckBox(parent, sText, new GridData(), sID);
	}
	
	/**
	 * создает Checkbox (ID указывается в XML)
	 * @param parent
	 * @param elCtrl
	 * @return
	 */
	public DpCheck addCheckBox(Composite parent, Element elCtrl) {
		// The checkbox text can sit in a separate label to the left or on the checkbox itself;
		// textpos decides, and it defaults to "right" when text is present.
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
        String text = UR(elCtrl.getAttribute("text"));
        if (text.equals(""))
        	text = null;
        String textPos = elCtrl.getAttribute("textpos");
        // With no text, textPos keeps the raw attribute, which is "" when absent, so the else
        // branch runs and the checkbox gets no text.
        if ( text != null ) {
        	textPos = textPos.equals("") ? textPos = "right": textPos;
        }
		DpCheck chk;
		// Passing the text to the helper makes it create a separate label first; that label goes
		// into the parent's grid cell before the checkbox.
		if ( textPos.equals("left")) {
			chk = addCheckBox(parent,text,  gd, sID);
		} else {
			chk = addCheckBox(parent, null,  gd, sID);
			if ( text != null )
				chk.setText(text);
		}
		
		// Either selected="true" or default="true" starts the box checked. The style is applied
		// last so it also covers the checked state.
		if ("true".equalsIgnoreCase(elCtrl.getAttribute("selected")) || "true".equalsIgnoreCase(elCtrl.getAttribute("default"))) {
			chk.setChecked(true);
		}
        if (!"".equals(stName))
        	applyStyle(stName, chk.getCtrl());
        return chk;
	}
	
	/**
	 * добавляет CheckBox (ID указывается)
	 * @param parent
	 * @param sText
	 * @param gd
	 * @param sID
	 * @return
	 */
	public DpCheck addCheckBox(Composite parent, String sText, GridData gd, String sID) {
		// A label is created only for non-empty text, and before the checkbox, so it takes the
		// preceding grid cell.
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpCheck chk = new DpCheck(parent);
		
		
		chk.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			chk.setData("ID", sID);
			task.AddObject(sID, chk);
			ctrlMap.put(sID, chk);
			// The validation listener is attached only when the checkbox has an ID, so
			// unregistered checkboxes never trigger task.validate.
			chk.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					task.validate(chk);
				}
			 });
		}
		if(toolkit!=null){
			toolkit.adapt(chk.getCtrl(),true,true);
	        
		}
		return chk;
	}

	
	/**
	 * Builds a date field with no label from the element. The "format" attribute is passed
	 * straight through, and visible or enabled "false" is applied after creation.
	 */
	public Object addDate(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		String format = elCtrl.getAttribute("format");
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
        
        IDpInputControl dat = null;
        dat = addDate(parent, null, gd, sID, format);
        if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
               dat.setVisible(false);
        if (elCtrl.getAttribute("enabled").equalsIgnoreCase("false"))
               dat.setEnabled(false);
        if(!"".equals(stName))
        	applyStyle(stName, dat.getCtrl());
        
        return dat;
	}
	
	public IDpInputControl addDate(Composite parent, String sID, String sText) {
		return addDate(parent, sText, new GridData(), sID, "dmy");
	}
	
	public IDpInputControl addDate(Composite parent, String sID, String sText, String format) {
		// "my" and "y" (any case) route to the older DpXDate control. All other formats, including
		// the default "dmy", use DpDateTime.
		if ( format.equalsIgnoreCase("my") || format.equalsIgnoreCase("y")) {
			return addXDate(parent, sText, new GridData(), sID, format);
		}
		return addDate(parent, sText, new GridData(), sID, format);
	}
	
	/**
	 * добавляет поле ввода даты
	 * @param parent
	 * @param sText
	 * @param gd
	 * @param sID
	 * @param sFormat
	 * @return
	 */
	public IDpInputControl addDate(Composite parent, String sText, GridData gd, String sID, String sFormat) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		// The date control receives the task and ID itself, in addition to the registration below.
		DpDateTime date = new DpDateTime(parent, SWT.DROP_DOWN | SWT.READ_ONLY, sFormat, task, sID);
		if (gd != null) { 
			date.setLayoutData(gd);
		}
		
		if (sID != null && !sID.equals("")) {
			date.setData("ID", sID);
			task.AddObject(sID, date); 
			ctrlMap.put(sID, date);
		}
		if(toolkit!=null){
			toolkit.adapt(date.getCtrl(),true,true);
		}
		// Registers the inner control with the task's "date" helper whether or not the field has
		// an ID.
		task.setHelper(date.getCtrl(), "date");
		return date;
	}
		
	/**
	 * Same flow as addDate(Element), but builds a DpCalendar and does not register a helper.
	 */
	public Object addCalendar(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		String format = elCtrl.getAttribute("format");
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
        IDpInputControl dat = null;
        dat = addCalendar(parent, null, gd, sID,format);
        if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
               dat.setVisible(false);
        if (elCtrl.getAttribute("enabled").equalsIgnoreCase("false"))
               dat.setEnabled(false);
        if(!"".equals(stName))
        	applyStyle(stName, dat.getCtrl());
        return dat;
	}
	
	public IDpInputControl addCalendar(Composite parent, String sText, GridData gd, String sID, String sFormat) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpCalendar date = new DpCalendar(parent, 5, sFormat, task, sID);
		if (gd != null) 
			date.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			date.setData("ID", sID);
			task.AddObject(sID, date); 
			ctrlMap.put(sID, date);
		}
		if(toolkit!=null){
			toolkit.adapt(date.getCtrl(),true,true);
		}
		return date;
	}

	/**
	 * Kept for the "my" and "y" formats of addDate. Unlike the other builders it adapts the
	 * wrapper itself to the toolkit.
	 */
	@Deprecated
	public DpXDate addXDate(Composite parent, String sText, GridData gd, String sID, String sFormat) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpXDate date = new DpXDate(parent, SWT.DROP_DOWN | SWT.READ_ONLY, task, sFormat);
		if (gd != null) 
			date.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			date.setData("ID", sID);
			task.AddObject(sID, date); 
			ctrlMap.put(sID, date);
		}
		if(toolkit!=null){
			toolkit.adapt(date);
		}
		return date;
	}
	
	public DpRadioGroup addRadio(Composite parent, String[] vals, String[] texts, String sID) {
		return addRadio(parent, null, vals, texts, new GridData(), sID, 0, 2);
	}

		
		
	/**
	 * Reads Radio children into parallel value and text arrays. "col" sets the column count, and a
	 * missing or non-numeric value keeps 1 because the parse error is swallowed.
	 */
	public DpRadioGroup addRadio(Composite parent, Element elCtrl) {
		int cols = 1;
		try {
			cols = Integer.parseInt(elCtrl.getAttribute("col"));
		}
		catch (Exception e) {
			
		
		}
		String sID = elCtrl.getAttribute("ID");
		NodeList options = elCtrl.getElementsByTagName("Radio");
		String[] values = new String[options.getLength()];
		String[] texts = new String[options.getLength()];
		String selVal= "";
		// If several Radio children are marked selected, the last one wins because selVal is
		// overwritten each time.
		for (int r = 0; r < options.getLength(); r++) {
			Element radio = (Element)options.item(r);
			String text = UR(radio.getAttribute("text"));
			String value = radio.getAttribute("value");
			values[r] = value;
			texts[r] = text;
			boolean isSelected = "true".equalsIgnoreCase(radio.getAttribute("selected"));
			if ( isSelected )
				selVal = value;
		}
		GridData gd = getGridData(elCtrl);
		DpRadioGroup radio = addRadio(parent, null, values, texts, gd, sID, SWT.NONE, cols);
		// With no selected option the group keeps whatever value DpRadioGroup starts with.
		if ( selVal != null && !selVal.equals("") )
			radio.setValue(selVal);
		
        String stName = elCtrl.getAttribute("dpstyle");
        if(!"".equals(stName))
        	applyStyle(stName, radio);
        return radio;
	}
	
	
	/**
	 * Adds one button per value, pairing vals[i] with texts[i], so texts must be at least as long
	 * as vals.
	 */
	public DpRadioGroup addRadio(Composite parent, String sText, String[] vals, String[] texts, GridData gd, String sID, int style, int cols) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}

		DpRadioGroup radio = new DpRadioGroup(parent, style, cols);
		
		// Selecting a radio also fires a selection event on the button being turned off. Checking
		// getSelection validates only once, for the newly selected button.
		radio.addValidListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() instanceof Button)
					if (e.getSource() != null && ((Button)e.getSource()).getSelection())
						task.validate(radio);
			}
		 });
		
		for(int nOpt = 0 ; nOpt < vals.length; nOpt++) {
			Button rbut = radio.addRadio(texts[nOpt], vals[nOpt]);
			if(toolkit != null)
				toolkit.adapt(rbut, false, false);
		}

		radio.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, radio);
			radio.setData("ID", sID);
			ctrlMap.put(sID, radio);
			
		}
		if(toolkit!=null){
			toolkit.adapt(radio);
		}
	
		return radio;
	}

	/**
	 * Fixed-width single-line field; no label is created when sText is null or empty.
	 */
	public DpTextEx addTextField(Composite parent,String sID, String sText, int width) {
		GridData gd = new GridData();
		gd.widthHint = width; 
		return addTextField(parent, gd, sText, sID, SWT.LEFT);
	}
	
	/**
	 * Supplying a height switches to a wrapping field with a vertical scrollbar, so the height
	 * hint has room for several lines.
	 */
	public DpTextEx addTextField(Composite parent,String sID, String sText, int width, int height) {
		GridData gd = new GridData();
		gd.widthHint = width;
		gd.heightHint = height;
		int style = SWT.LEFT | SWT.V_SCROLL | SWT.WRAP;
		return addTextField(parent, gd, sText, sID, style);
	}
	
	
	/**
	 * Builds a text field from the element. Attributes are applied after creation in a fixed
	 * order: password echo, enabled, button, style, mask, visibility.
	 */
	public DpTextEx addTextField(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.LEFT;
		// wrap="true" adds wrapping and a vertical scrollbar; flat="true" adds SWT.FLAT.
		if (elCtrl.getAttribute("wrap").equalsIgnoreCase("true"))
			style =   style | SWT.V_SCROLL | SWT.WRAP; 
		GridData gd = getGridData(elCtrl);
		
		if ( "true".equalsIgnoreCase(elCtrl.getAttribute("flat"))) { 
			style = style | SWT.FLAT;
		}
		
		DpTextEx text = addTextField(parent, gd, null, sID, style);
		if ("true".equalsIgnoreCase(elCtrl.getAttribute("ispassword")))
		    text.setEchoChar('*');
		if ("false".equalsIgnoreCase(elCtrl.getAttribute("enabled")))
		    text.setEnabled(false);
		if (elCtrl.getAttribute("isbutton").equalsIgnoreCase("true")) 
			text.setButton();
		String stName = elCtrl.getAttribute("dpstyle");
		if(!"".equals(stName))
			applyStyle(stName, text.getCtrl());
		// A mask starting with "MASK_" is not passed to setMask, and neither is an empty mask.
		String sMask = elCtrl.getAttribute("mask"); 
		
		if ( !"".equals(sMask) && !sMask.startsWith("MASK_") )
			text.setMask(sMask);
		
        if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))				text.setVisible(false);
		return text;
	}
	

	/**
	 * Every text field receives the task and ID, and with a toolkit it also keeps the toolkit for
	 * its own later use.
	 */
	public DpTextEx addTextField(Composite parent, GridData gd, String sText, String sID, int style) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpTextEx text = new DpTextEx(parent, style, task, sID);
		text.setLayoutData(gd);	
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, text);
			text.setData("ID", sID);
			ctrlMap.put(sID, text);
		}
		if(toolkit!=null){
			toolkit.adapt(text.getCtrl(),true,false);
			text.setFormToolkit(toolkit);
		}

		return text;
	}

	public DpHotKeyEx addHotKeyField(Composite parent,String sID, String sText, int width) {
		GridData gd = new GridData();
		gd.widthHint = width; 
		return addHotKeyField(parent, gd, sText, sID, SWT.LEFT);
	}
	
	
	
	/**
	 * A hot-key field always has a border. defaultban="false" turns off the control's default
	 * banned keys, and enabled="false" disables it.
	 */
	public DpHotKeyEx addHotKeyField(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.LEFT | SWT.BORDER;
		GridData gd = getGridData(elCtrl);		
		if ( "true".equalsIgnoreCase(elCtrl.getAttribute("flat"))) { 
			style = style | SWT.FLAT;
		}
		DpHotKeyEx text = addHotKeyField(parent, gd, null, sID, style);
		
		if ("false".equalsIgnoreCase(elCtrl.getAttribute("defaultban")))
		    text.useDefaultBanKeys(false);
		if ("false".equalsIgnoreCase(elCtrl.getAttribute("enabled")))
		    text.setEnabled(false);
		String stName = elCtrl.getAttribute("dpstyle");
		if(!"".equals(stName))
			applyStyle(stName, text.getCtrl());
		return text;
	}

	public DpHotKeyEx addHotKeyField(Composite parent, GridData gd, String sText, String sID, int style) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpHotKeyEx text = new DpHotKeyEx(parent, style);
		text.setLayoutData(gd);	
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, text);
			text.setData("ID", sID);
			ctrlMap.put(sID, text);
		}
		if(toolkit!=null){
			toolkit.adapt(text.getCtrl(),false,false);			
		}
		return text;
	}
	
	
	/**
	 * A positive width becomes the width hint; 0 or a negative width keeps the default. Style 0 is
	 * replaced with a read-only drop-down by the general overload.
	 */
	public DpCombo addComboBox(Composite parent, String[] vals, String[] texts, String text, int width, String sID) {
		GridData gd = new GridData();
		if(width>0)
			gd.widthHint = width;
		return addComboBox(parent, text, vals, texts, gd, sID, 0);
	}
	
	/**
	 * Here the width hint is assigned only when width is 0 or -1.
	 */
	public DpCombo addComboBox(Composite parent, String[] vals, String[] texts, String text, int width, String sID,int iStyle) {
		GridData gd = new GridData();
		if(width == 0 || width == -1)
			gd.widthHint = width;
		return addComboBox(parent, text, vals, texts, gd, sID, iStyle);
	}
	
	
	/**
	 * Builds a combo from the element. An optional enum comes first, then <option> children are
	 * added as value/text pairs, and then font, visible item count and style are applied.
	 */
	public DpCombo addComboBox(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		//собственно комбо бокс
		int iStyle = SWT.DROP_DOWN | SWT.READ_ONLY;
		// editible="true" removes READ_ONLY through XOR, leaving a plain drop-down that accepts
		// typed text. Only the exact lower-case "true" counts here.
		if ( elCtrl.getAttribute("editible").equals("true"))
			iStyle ^= SWT.READ_ONLY;
		DpCombo combo = addComboBox(parent, null, new String[] {}, new String[] {}, getGridData(elCtrl), sID, iStyle);
		// The enum is looked up in the application's enum registry by ID; an unknown ID is ignored
		// and the combo stays without one.
		String idEnum = elCtrl.getAttribute("enum");
		if ( idEnum != null && !idEnum.equals("") ) {
			DpEnum dpEnum = DebetApp.getDefault().getEnum(idEnum);
			if ( dpEnum != null ) {
				combo.setEnum(dpEnum);
			}
		}
		
		//заполнить комбо
		NodeList options = elCtrl.getElementsByTagName("option");
		// getElementsByTagName also finds <option> elements nested deeper. The caption is the
		// option's first child text, and an option with no child is skipped entirely.
		for(int i = 0 ; i < options.getLength() ; i++){
			Element option = (Element)options.item(i);
			String sValue = option.getAttribute("value");
			Text textNode = (Text)option.getFirstChild();
			if ( textNode != null ) {
				String sText = UR(textNode.getData());
				combo.addItem(sValue, sText);
				// A later option with selected="true" replaces an earlier one, so the last
				// selected option decides the initial value.
				if ( option.getAttribute("selected").equalsIgnoreCase("true") ) {
					combo.setValue(sValue);
				}
			}
		}
		
		// Only "bold" is read here, and the 9-point font comes from the same static cache as
		// labels, keyed by the style bits.
		int fontStyle = SWT.NORMAL;
		String sStyle = elCtrl.getAttribute("style");
		if (sStyle.indexOf("bold")!=-1) 
			fontStyle = SWT.BOLD;
		if (fontStyle != SWT.NORMAL) {
			Font font = fontMap.get(fontStyle);
			if (font == null) {
				FontData[] fontData = combo.getCtrl().getFont().getFontData();
				for (int i = 0; i < fontData.length; i ++) {
					fontData[i].setHeight(9);
					fontData[i].setStyle(fontStyle);
				}
				font = new Font(null, fontData);
				fontMap.put(new Integer(fontStyle), font);
			}
			combo.getCtrl().setFont(font);
		}

        // vcount is passed as the raw string, so parsing and the empty case are left to the combo.
        String vCount = elCtrl.getAttribute("vcount");
        combo.setVisibleItemCount(vCount);
        String stName = elCtrl.getAttribute("dpstyle");
        if(!"".equals(stName))
        	applyStyle(stName, combo.getCtrl());
        return combo;
	}
	
	/**
	 * Each caption goes through UR, so "a|b" texts are reduced to one language as they are added.
	 */
	public DpCombo addComboBox(Composite parent, String sText, String[] vals, String[] texts,GridData gd, String sID, int iStyle) {
		if (sText != null  && !sText.equals("")) {
			addLabel(parent, sText);
		}
		// 0 stands for "no style given" and becomes a read-only drop-down.
		if ( iStyle == 0 )
			iStyle = SWT.DROP_DOWN | SWT.READ_ONLY;
		DpCombo combo = new DpCombo(parent, iStyle); 
		for(int nOpt = 0 ; nOpt < vals.length; nOpt++)
			combo.addItem(vals[nOpt], UR(texts[nOpt]));
		combo.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, combo);
			combo.setData("ID", sID);
			ctrlMap.put(sID, combo);
			// As with checkboxes, a selection validation listener exists only when the combo has
			// an ID.
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					task.validate(combo);
				}
			 });
		}
		if(toolkit!=null){
			toolkit.adapt(combo.getCtrl(),true,false);			
		}
		return combo;
	}

	public DpTableCombo addTableComboBox(Composite parent, String[] vals, String[] texts, String text, int width, String sID) {
		GridData gd = new GridData();
		if(width == 0 || width == -1)
			gd.widthHint = width;
		return addTableComboBox(parent, text, vals, texts, gd, sID, 0);
	}
	
	public DpTableCombo addTableComboBox(Composite parent, String[] vals, String[] texts, String text, int width, String sID,int iStyle) {
		GridData gd = new GridData();
		if(width == 0 || width == -1)
			gd.widthHint = width;
		return addTableComboBox(parent, text, vals, texts, gd, sID, iStyle);
	}
	
	
	/**
	 * Mirrors addComboBox(Element) for the table-style combo, but starts from a bordered read-only
	 * style and has no editable option.
	 */
	public DpTableCombo addTableComboBox(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		//собственно комбо бокс
		int iStyle = SWT.BORDER | SWT.READ_ONLY;
		
		// Because the style is non-zero here, the general overload keeps BORDER|READ_ONLY and does
		// not fall back to the drop-down default.
		DpTableCombo combo = addTableComboBox(parent, null, new String[] {}, new String[] {}, getGridData(elCtrl), sID, iStyle);
		String idEnum = elCtrl.getAttribute("enum");
		if ( idEnum != null && !idEnum.equals("") ) {
			DpEnum dpEnum = DebetApp.getDefault().getEnum(idEnum);
			if ( dpEnum != null ) {
				combo.setEnum(dpEnum);
			}
		}
		
		//заполнить комбо
		NodeList options = elCtrl.getElementsByTagName("option");
		for(int i = 0 ; i < options.getLength() ; i++){
			Element option = (Element)options.item(i);
			String sValue = option.getAttribute("value");
			Text textNode = (Text)option.getFirstChild();
			if ( textNode != null ) {
				String sText = UR(textNode.getData());
				combo.addItem(sValue, sText);
				if ( option.getAttribute("selected").equalsIgnoreCase("true") ) {
					combo.setValue(sValue);
				}
			}
		}
		
		int fontStyle = SWT.NORMAL;
		String sStyle = elCtrl.getAttribute("style");
		if (sStyle.indexOf("bold")!=-1) 
			fontStyle = SWT.BOLD;
		if (fontStyle != SWT.NORMAL) {
			Font font = fontMap.get(fontStyle);
			if (font == null) {
				FontData[] fontData = combo.getCtrl().getFont().getFontData();
				for (int i = 0; i < fontData.length; i ++) {
					fontData[i].setHeight(9);
					fontData[i].setStyle(fontStyle);
				}
				font = new Font(null, fontData);
				fontMap.put(new Integer(fontStyle), font);
			}
			combo.getCtrl().setFont(font);
		}

        String vCount = elCtrl.getAttribute("vcount");
        combo.setVisibleItemCount(vCount);
        String stName = elCtrl.getAttribute("dpstyle");
        if(!"".equals(stName))
        	applyStyle(stName, combo.getCtrl());
		return combo;
	}
	

	/**
	 * Same construction and registration as addComboBox, using DpTableCombo.
	 */
	public DpTableCombo addTableComboBox(Composite parent, String sText, String[] vals, String[] texts,GridData gd, String sID, int iStyle) {
		if (sText != null  && !sText.equals("")) {
			addLabel(parent, sText);
		}
		if ( iStyle == 0 )
			iStyle = SWT.DROP_DOWN | SWT.READ_ONLY;
		DpTableCombo combo = new DpTableCombo(parent, iStyle); 
		for(int nOpt = 0 ; nOpt < vals.length; nOpt++)
			combo.addItem(vals[nOpt], UR(texts[nOpt]));
		combo.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, combo);
			combo.setData("ID", sID);
			ctrlMap.put(sID, combo);
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					task.validate(combo);
				}
			 });
		}
		if(toolkit!=null){
			toolkit.adapt(combo.getCtrl(),true,false);
		}
		return combo;
	}


	/**
	 * Rate field with no label; layout and dpstyle come from the element.
	 */
	public DpRate addRate(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
		DpRate rate = addRate(parent, null, gd, sID);
        String stName = elCtrl.getAttribute("dpstyle");
        if(!"".equals(stName))
        	applyStyle(stName, rate.getCtrl());
        return rate;
	}
	
	public DpRate addRate(Composite parent, String sText, GridData gd, String sID) {
		if (sText != null  && !sText.equals("")) {
			addLabel(parent, sText);
		}
		int iStyle = 4;
		DpRate combo = new DpRate(parent, iStyle); 
		
		combo.setLayoutData(gd);
		// Validation runs on every selection and again when focus leaves the control, whether or
		// not it has an ID.
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				task.validate(combo);
			}
		 });
		combo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				task.validate(combo);
			}
		});
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, combo);
			combo.setData("ID", sID);
			ctrlMap.put(sID, combo);
		}
		if(toolkit!=null){
			toolkit.adapt(combo.getCtrl(),true,false);
		}
		return combo;
	}
	
	
	public DpAnalit addAnalit(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
		return addAnalit(parent, sID, gd);
	}

	/**
	 * The analytic control receives the task in its constructor; registration and adaptation
	 * follow the common pattern.
	 */
	public DpAnalit addAnalit(Composite parent, String sID, GridData gd) {
		DpAnalit an = new DpAnalit(parent, task);
		
		an.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, an);
			an.setData("ID", sID);
			ctrlMap.put(sID, an);
		}
		if(toolkit!=null){
			toolkit.adapt(an.getCtrl(),true,true);
		}
		return an;
	}

	/**
	 * Plain composite with the fixed style value 64; the overload with a style argument lets
	 * callers choose their own.
	 */
	public DpComposite addComposite(Composite parent, String sID, GridData gd) {
		DpComposite comp = new DpComposite(parent, 64);
		comp.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, comp);
			comp.setData("ID", sID);
			ctrlMap.put(sID, comp);
		}
		if(toolkit!=null){
			toolkit.adapt(comp);
		}
		return comp;
	}
	
	public DpComposite addComposite(Composite parent, String sID, GridData gd, int style) {
		DpComposite comp = new DpComposite(parent, style);
		comp.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, comp);
			comp.setData("ID", sID);
			ctrlMap.put(sID, comp);
		}
		if(toolkit!=null){
			toolkit.adapt(comp);
		}
		return comp;
	}	
	
	/**
	 * border="true" adds a border; scroll="true" wraps the content in a scrolled composite
	 * instead.
	 */
	public DpComposite addComposite(Composite parent, Element elCtrl) {
		GridData gd = getGridData(elCtrl);
		String sID = elCtrl.getAttribute("ID");
		int style = 64;
		DpComposite comp = null;
		if ( "true".equalsIgnoreCase(elCtrl.getAttribute("border"))) {
			style |= SWT.BORDER;
		}
		// In the scroll branch the style, and with it the border flag, is not used;
		// addScrolledComposite always draws its own border.
		if ("true".equalsIgnoreCase(elCtrl.getAttribute("scroll"))) {
			comp = addScrolledComposite(parent, sID, gd);
		} else {
			comp = addComposite(parent, sID, gd, style);
		}
		if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
		                  comp.setVisible(false);
		if(toolkit != null){
			toolkit.adapt(comp);
		}
		String stName = elCtrl.getAttribute("dpstyle");
		if(!"".equals(stName))
			applyStyle(stName, comp);
		
		return comp;
	}
	
	/**
	 * Sizes the scrolled area from the grandparent: its height hint is the grandparent's current
	 * height minus 100, so a 600-pixel tall container gives 500. Needs parent.getParent() to be
	 * non-null.
	 */
	public DpComposite addScrolledComposite(Composite parent){
		GridData gd = new GridData();
		gd.heightHint	= parent.getParent().getSize().y-100;		
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		return addScrolledComposite(parent, "", gd);
	}
	/**
	 * Returns the inner content composite, not the ScrolledComposite, so the ID and later children
	 * both go to the inner panel.
	 */
	public DpComposite addScrolledComposite(Composite parent, String sID, GridData gd) {
		ScrolledComposite scrCompos = new ScrolledComposite(parent, SWT.H_SCROLL |SWT.V_SCROLL|SWT.BORDER);
		scrCompos.setLayoutData(gd);
		scrCompos.setLayout(new FillLayout());
		DpComposite cmp = new DpComposite(scrCompos, SWT.NONE);
		scrCompos.setContent(cmp);
		// The minimum content size equals the shell's size at build time. Scrollbars appear once
		// the viewport is smaller than the shell was then.
		scrCompos.setMinSize(parent.getShell().getSize().x,parent.getShell().getSize().y);
		// Content gets a two-column grid, so its children pair up as label and field by default.
		cmp.setLayout(new GridLayout(2, false));
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, cmp);
			cmp.setData("ID", sID);
			ctrlMap.put(sID, cmp);
		}
		
		return cmp;
	}
	
	
	/**
	 * Stack composite with layout, ID, visibility and style from the element.
	 */
	public DpStackComposite addStackComposite(Composite parent, Element elCtrl) {
		DpStackComposite comp = new DpStackComposite(parent, SWT.NONE);
		GridData gd = getGridData(elCtrl);
		comp.setLayoutData(gd);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, comp);
			comp.setData("ID", sID);
			ctrlMap.put(sID, comp);
		}
	    if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
	                  comp.setVisible(false);
		if(toolkit != null){
			toolkit.adapt(comp);
		}
		
		String stName = elCtrl.getAttribute("dpstyle");
		if(!"".equals(stName))
			applyStyle(stName, comp);
		
		return comp;
	}
	
	/**
	 * Group with a shadow-in style and no caption.
	 */
	public Group addGroupBox(Composite parent, String sID, GridData gd) {
		Group group = new Group(parent, SWT.SHADOW_IN);
		group.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, group);
			group.setData("ID", sID);
			ctrlMap.put(sID, group);
		}
		if(toolkit!=null){
			toolkit.adapt(group);
		}
		return group;
	}
	
	/**
	 * The caption goes through UR and is skipped only when exactly "", so a null text would reach
	 * UR and throw.
	 */
	public Group addGroupBox(Composite parent, String text, String sID, GridData gd, int style) {
		Group group = new Group(parent, style);
		group.setLayoutData(gd);
		if ( !"".equals(text) ) {
			group.setText(UR(text));
		}
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, group);
			group.setData("ID", sID);
			ctrlMap.put(sID, group);
		}
		if(toolkit!=null){
			toolkit.adapt(group);
		}
		return group;
	}
	

	/**
	 * Builds a group whose caption comes from "text". border="true" adds a border on top of
	 * SHADOW_IN.
	 */
	public Group addGroupBox(Composite parent, Element elCtrl) {
		GridData gd = getGridData(elCtrl);
		String sID = elCtrl.getAttribute("ID");
		
		int style = SWT.SHADOW_IN;
		if ( "true".equalsIgnoreCase(elCtrl.getAttribute("border"))) {
			style |= SWT.BORDER;
		}
		String sText = elCtrl.getAttribute("text");
		Group group = addGroupBox(parent, sText, sID, gd, style);
		if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
		                  group.setVisible(false);
		if(toolkit!=null){
			toolkit.adapt(group);
		}
		
        String stName = elCtrl.getAttribute("dpstyle");
        if(!"".equals(stName))
        	applyStyle(stName, group);
		
		return group;
	}
	
	/**
	 * Panel bar whose inner control is adapted with both tracking and read-only flags set.
	 */
	public DpPanelBar addPanelBar(Composite parent, String sID, GridData gd) {
		DpPanelBar comp = new DpPanelBar(parent);
		comp.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, comp);
			comp.setData("ID", sID);
			ctrlMap.put(sID, comp);
		}
		if(toolkit!=null){
			toolkit.adapt(comp.getCtrl(), true, true);
		}
		return comp;
	}	

	public DpPanelBar addPanelBar(Composite parent, Element elCtrl) {
		GridData gd = getGridData(elCtrl);
		String sID = elCtrl.getAttribute("ID");
		DpPanelBar comp = addPanelBar(parent, sID, gd);
		if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
		                  comp.getCtrl().setVisible(false);
		if(toolkit!=null){
			toolkit.adapt(comp.getCtrl(), true, true);
		}
		
        String stName = elCtrl.getAttribute("dpstyle");
        if(!"".equals(stName))
        	applyStyle(stName, comp.getCtrl());
		
		return comp;
	}
	
	public DpSystemBar addSystemBar(Composite parent, String sID, GridData gd) {
		DpSystemBar comp = new DpSystemBar(parent);
		comp.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, comp);
			comp.setData("ID", sID);
			ctrlMap.put(sID, comp);
		}
		return comp;
	}	
	
	
	/**
	 * After building the system bar, sysselectid can register its inner system combo under a
	 * second ID.
	 */
	public DpSystemBar addSystemBar(Composite parent, Element elCtrl) {
		GridData gd = getGridData(elCtrl);
		String sID = elCtrl.getAttribute("ID");
		DpSystemBar comp = addSystemBar(parent, sID, gd);
		// The combo is registered with the task and given widget data "ID", but it is not placed
		// in ctrlMap, so getControl does not find it.
		String idcombo = elCtrl.getAttribute("sysselectid");
		if(idcombo!=null && !idcombo.isEmpty()) {
			IDpInputControl combo = comp.getSystemCombo();
			task.AddObject(idcombo, combo);
			combo.getCtrl().setData("ID", idcombo);
			// Validation is wired by the concrete combo type; a combo of any other type gets no
			// validation listener.
			if(combo instanceof DpCombo)
				((DpCombo)combo).addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						task.validate(combo);
					}
				 });
			else if(combo instanceof DpTableCombo)
				((DpTableCombo)combo).addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						task.validate(combo);
					}
				 });
				
		}
		if (elCtrl.getAttribute("visible").equalsIgnoreCase("false"))
		                  comp.getCtrl().setVisible(false);
		return comp;
	}	
	
	
	
	/**
	 * Every grid panel is shown by default; only the exact lower-case value "false" hides one.
	 * "False" does not.
	 */
	public DpGrid addGrid(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
		boolean bShowToolBar = true;
		boolean bShowRefreshPanel = true;
		boolean bShowEditPanel = true;
		boolean bShowFilterPanel = true;
		boolean bShowFindPanel = true;
		boolean bShowFilterCombo = true;
		boolean bShowFindFieldsCombo = true;
		if ( "false".equals(elCtrl.getAttribute("toolbar")) ) { bShowToolBar = false; }
		if ( "false".equals(elCtrl.getAttribute("refreshpanel")) ) { bShowRefreshPanel = false; }
		if ( "false".equals(elCtrl.getAttribute("editpanel")) ) { bShowEditPanel = false; }
		if ( "false".equals(elCtrl.getAttribute("filterpanel")) ) { bShowFilterPanel = false; }
		if ( "false".equals(elCtrl.getAttribute("findpanel")) ) { bShowFindPanel = false; }
		if ( "false".equals(elCtrl.getAttribute("filtercombo")) ) { bShowFilterCombo = false; }
		if ( "false".equals(elCtrl.getAttribute("findfieldscombo")) ) { bShowFindFieldsCombo = false; }
		
		DpGrid grid = addGrid(parent, sID, gd
				, bShowToolBar
				, bShowRefreshPanel
				, bShowEditPanel
				, bShowFilterPanel
				, bShowFindPanel
				, bShowFilterCombo
				, bShowFindFieldsCombo);
		
		// Inline child nodes take priority over structfile. With DOM, whitespace text between tags
		// also counts as a child node, so a non-empty element always goes to parseXML.
		if (elCtrl.hasChildNodes()) {
			grid.parseXML(elCtrl);
		} else {
			String fileName =  elCtrl.getAttribute("structfile");
			if ( fileName != null && !fileName.isEmpty())
				grid.setXMLFile(fileName);
		}
		
		// vheader="false" sets bNoHead on the grid directly after construction.
		if ( elCtrl.getAttribute("vheader").equals("false") ) {
			grid.bNoHead = true;
		}
		
		// The font attribute is applied after the system default font height set during
		// construction, so it overrides it. A missing or non-numeric value throws, which is caught
		// and ignored; 0 is ignored as well.
		try {
			// размер шрифта грида из атрибута font
			Integer fontSize = Integer.parseInt( elCtrl.getAttribute("font") );
			if ( fontSize != null && fontSize != 0 ) {
				grid.setFontSize(fontSize);
			}

		} catch (Exception e) {

		}

		return grid;
	}

	public DpGrid addGrid(Composite parent) {
		return addGrid(parent, "grid", new GridData());
	}
	
	public DpGrid addGrid(Composite parent, String sID) {
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		return addGrid(parent, sID, gd);
	}

	public DpGrid addGrid(Composite parent, String sID, GridData gd) {
		return addGrid(parent, sID, gd, true, true, true, true, true, true, true);
	}

	/**
	 * @param parent
	 * @param sID
	 * @param gd
	 * @param bShowToolBar
	 * @param bShowRefreshPanel
	 * @param bShowEditPanel
	 * @param bShowFilterPanel
	 * @param bShowFindPanel
	 * @param bShowFilterCombo
	 * @param bShowFindFieldsCombo
	 * @return
	 */
	public DpGrid addGrid(Composite parent, String sID, GridData gd
			, boolean bShowToolBar
			, boolean bShowRefreshPanel
			, boolean bShowEditPanel
			, boolean bShowFilterPanel
			, boolean bShowFindPanel
			, boolean bShowFilterCombo
			, boolean bShowFindFieldsCombo) {

		// Construction order matters: the language and XML directory are set before the ID, so
		// they are in place when the viewer ID is assigned.
		DpGrid grid = new DpGrid(parent
			, bShowToolBar
			, bShowRefreshPanel
			, bShowEditPanel
			, bShowFilterPanel
			, bShowFindPanel
			, bShowFilterCombo
			, bShowFindFieldsCombo);

		// The "language" parameter is cast to Integer, so it must be stored as an Integer or be
		// null.
		grid.setLanguage((Integer)task.App.getPar("language"));
		// Structure files are looked up in the XMLGRID subfolder of the working directory; the
		// path assumes the directory ends with a separator.
		grid.setXMLDir(task.getSys().getWrkDir() +"XMLGRID/");

		grid.setLayoutData(gd);
		// A GRID_F_HT system parameter, when present and non-zero, sets the initial font size.
		Integer nSize = (Integer)task.getSys().getPar("GRID_F_HT");
		if ( nSize != null && nSize != 0 ) {
			grid.setFontSize(nSize);
			
		}
		if (sID != null && !sID.equals("")) {
			grid.setData("ID", sID); 
			task.AddObject(sID, grid);
			ctrlMap.put(sID, grid);
			// The viewer ID is the task name and control ID joined by a dot, for example
			// "Orders.grid".
			grid.setViewerID( task.getTaskName() + "." + sID);
		}
		// The table control is registered with the "grid" helper even when there is no ID.
		task.setHelper(grid.getTableControl(), "grid");
		return grid;
	}
	
	public DpButton addButton(Composite parent, String sID, String sText) {
		return addButton(parent, sText, new GridData(), sID);
	}
	
	/**
	 * The bFill flag is not read; this overload always fills and grabs horizontal space.
	 */
	public DpButton addButton(Composite parent, String sID, String sText, boolean bFill) {
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		return addButton(parent, sText, gd, sID);
	}
	
	/**
	 * A zero height keeps SWT's default height; the width is always used as a hint.
	 */
	public DpButton addButton(Composite parent, String sID, String sText, int width, int height) {
		GridData gd = new GridData();
		gd.widthHint = width;
		if (height != 0)
			gd.heightHint = height; 
		return addButton(parent, sText, gd, sID);
	}
	
	/**
	 * Builds a button from the element. flat, toggle and arrow choose the SWT style, and img adds
	 * an image loaded from the script directory.
	 */
	public DpButton addButton(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		String sText = elCtrl.getAttribute("text");
		String sFlat = elCtrl.getAttribute("flat");
		String sToggle = elCtrl.getAttribute("toggle");
		String sImg = elCtrl.getAttribute("img");

		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
        String sArrow = elCtrl.getAttribute("arrow");
        // Later rules overwrite earlier ones instead of combining with them: toggle replaces flat,
        // and any recognized arrow replaces both. flat and toggle together therefore give a plain
        // toggle.
        int style = 0 ;
        if ("true".equalsIgnoreCase(sFlat)) {
        	style = SWT.PUSH | SWT.FLAT; 
        }
        if ("true".equalsIgnoreCase(sToggle)) {
        	style = SWT.TOGGLE;
        }
        // getAttribute returns "" for a missing attribute, so this check always passes; only the
        // four direction words change the style.
        if ( sArrow != null ) {
        	if ( "left".equalsIgnoreCase(sArrow))
        		style = SWT.ARROW | SWT.LEFT;
        	if ( "right".equalsIgnoreCase(sArrow))
        		style = SWT.ARROW | SWT.RIGHT;
        	if ( "down".equalsIgnoreCase(sArrow))
        		style = SWT.ARROW | SWT.DOWN;
        	if ( "up".equalsIgnoreCase(sArrow))
        		style = SWT.ARROW | SWT.UP;
        }
        
        DpButton btn;
        // A style of 0 means no special attribute and uses DpButton's default constructor.
        if ( style != 0)
        	btn = addButton(parent, sText, gd, sID, style);
        else
        	btn= addButton(parent, sText, gd, sID);
        
        if(!"".equals(stName))
        	applyStyle(stName, btn.getCtrl());


        
        // The image path is the script directory plus the img value; the image comes from
        // DebetApp.getImage.
        if ( !"".equals(sImg)) {
			String id =  task.getSys().getScriptDir() + sImg;
			Image img = DebetApp.getImage(id);
			btn.setImage(img);
		}	

		
        return btn;
	}
	
	public DpButton addButton(Composite parent, String sText, GridData gd, String sID) {
		DpButton btn = new DpButton(parent,task);
		btn.setText(UR(sText));
		btn.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, btn);
			btn.setData("ID", sID);
			ctrlMap.put(sID, btn);
		}
		if(toolkit!=null){
			toolkit.adapt(btn.getCtrl(),true,false);
		}
		return btn;
	}

	/**
	 * Same as the overload above, but passes an explicit SWT style to DpButton.
	 */
	public DpButton addButton(Composite parent, String sText, GridData gd, String sID, int style) {
		DpButton btn = new DpButton(parent,task, style);
		btn.setText(UR(sText));
		btn.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, btn);
			btn.setData("ID", sID);
			ctrlMap.put(sID, btn);
		}
		if(toolkit!=null){
			toolkit.adapt(btn.getCtrl(),true,false);
		}
		return btn;
	}
	
	public DpDirChooser addDir(Composite parent, String sID, int width) {
		GridData gd = new GridData();
		gd.widthHint = width;
		return addDir(parent, null, gd, sID);
	}
	
	public DpDirChooser addDir(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
        DpDirChooser chsr = addDir(parent, null, gd, sID);
        if(!"".equals(stName))
        	applyStyle(stName, chsr);
        return chsr;
	}
	
	/**
	 * The directory chooser gets the toolkit before layout and the task after. Its ID is stored as
	 * widget data under "sID".
	 */
	public DpDirChooser addDir(Composite parent, String sText, GridData gd, String sID) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpDirChooser dir = new DpDirChooser(parent);
		if(toolkit!=null)
				dir.setFormToolkit(toolkit);
		
		dir.setLayoutData(gd);
		dir.setTask(task);
		
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, dir);
			dir.setData("sID", sID);
			ctrlMap.put(sID, dir);
		}
		if(toolkit != null){
			toolkit.adapt(dir);
		}
		return dir;
	}
	
	
	
	public DpFileChooser addFile(Composite parent, String sID, int width) {
		GridData gd = new GridData();
		gd.widthHint = width;
		return addFile(parent, null, gd, sID);
	}
	
	/**
	 * Builds the file chooser directly instead of through addFile(parent, text, gd, ID);
	 * mode="save" opens it in save mode and any other value in open mode.
	 */
	public DpFileChooser addFile(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
        int style = "save".equals(elCtrl.getAttribute("mode")) ? SWT.SAVE : SWT.NONE;
        DpFileChooser chsr =  new DpFileChooser(parent,style);
        chsr.setLayoutData(gd);
        chsr.setTask(task);
		
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, chsr);
			chsr.setData("ID", sID);
			ctrlMap.put(sID, chsr);
		}
		
		if(toolkit!=null){
			toolkit.adapt(chsr);
		}
		
        if(!"".equals(stName))
        	applyStyle(stName, chsr);
        if (elCtrl.getAttribute("visible").equalsIgnoreCase("false")) chsr.setVisible(false);
        return chsr;
	}
	
	/**
	 * Label-prefixed file chooser in default mode; with a toolkit the chooser also keeps the
	 * toolkit for itself.
	 */
	public DpFileChooser addFile(Composite parent, String sText, GridData gd, String sID) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpFileChooser file = new DpFileChooser(parent);
		if(toolkit !=null)
			file.setFormToolkit(toolkit);
		file.setLayoutData(gd);
		file.setTask(task);
		
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, file);
			file.setData("ID", sID);
			ctrlMap.put(sID, file);
		}
		
		if(toolkit!=null)
			toolkit.adapt(file);
		
		return file;
	}
	
	/**
	 * Color chooser of the given width with no label.
	 */
	public DpColorChooser addColor(Composite parent, String sID, int width) {
		GridData gd = new GridData();
		gd.widthHint = width;
		return addColor(parent, null, gd, sID);
	}
	
	public DpColorChooser addColor(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
        DpColorChooser chsr = addColor(parent, null, gd, sID);
        if(!"".equals(stName))
        	applyStyle(stName, chsr);
        return chsr;
	}

	
	public DpColorChooser addColor(Composite parent, String sText, GridData gd, String sID) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpColorChooser color = new DpColorChooser(parent);
		color.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, color);
			color.setData("ID", sID);
			ctrlMap.put(sID, color);
		}
		
		if(toolkit!=null){
			toolkit.adapt(color);
		}
		
		return color;
	}
	
	/**
	 * The width hint is set only for values other than 0 and -1.
	 */
	public DpSpinner addSpin(Composite parent, String sText, String sID, int width) {
		GridData gd = new GridData();
		if(width!=0 && width!=-1)
			gd.widthHint = width;
		return addSpin(parent, sText, sID, gd);
	}
	
	/**
	 * maximum, minimum and default are each parsed on their own. A missing or non-numeric value
	 * leaves that setting at the spinner's current value without affecting the others.
	 */
	public DpSpinner addSpin(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
		
		// создаю DpSpinner и пихаю туда параметры
		DpSpinner spn = addSpin(parent, null, sID, gd);
		// The maximum is set before the minimum and value, so a minimum or value above the old
		// maximum is not limited by it.
		try{
			spn.setMaximum(Integer.parseInt(elCtrl.getAttribute("maximum")));
		} catch(Exception e){}
		try{
			spn.setMinimum(Integer.parseInt(elCtrl.getAttribute("minimum")));
		} catch(Exception e){}
		try{
			spn.setValue(Integer.parseInt(elCtrl.getAttribute("default")));
		} catch(Exception e){}
		
        String stName = elCtrl.getAttribute("dpstyle");
        if(!"".equals(stName))
            applyStyle(stName, spn.getCtrl());
		return spn;
	}

	
	public DpSpinner addSpin(Composite parent, String sText, String sID, GridData gd) {
		if (sText != null && !sText.equals("")) {
			addLabel(parent, sText);
		}
		DpSpinner spin = new DpSpinner(parent, SWT.NONE);
		spin.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, spin);
			spin.setData("ID", sID);
			ctrlMap.put(sID, spin);
		}
		// Validation runs when focus leaves and on every selection change, with or without an ID.
		spin.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				task.validate(spin);
			}
		});
		spin.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent arg0) {
				task.validate(spin);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {}
		});
		
		
		if(toolkit!=null){
			toolkit.adapt(spin.getCtrl(), true, false);
		}
		return spin;
	}
	
	/**
	 * Fork field of the given width, optionally prefixed by a label.
	 */
	public DpFork addFork(Composite parent, String sText, String sID, int width) {
		GridData gd = new GridData();
		gd.widthHint = width;
		return addFork(parent, sText, sID, gd);
	}

	public DpFork addFork(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
		
		// создаю DpFork
		DpFork frk = addFork(parent, null, sID, gd);
		
        String stName = elCtrl.getAttribute("dpstyle");
        if(!"".equals(stName))
            applyStyle(stName, frk.getCtrl());
		
		return frk;
	}

	public DpFork addFork(Composite parent, String sText,String sID, GridData gd) {
		return addFork(parent, sText, sID, gd, SWT.LEFT);
	}

	/**
	 * The fork receives the task and ID itself and always carries a ">" button.
	 */
	public DpFork addFork(Composite parent, String sText,String sID, GridData gd, int style) {
		if (sText != null && !sText.equals("")) 
			addLabel(parent, sText);
		
		DpFork fork = new DpFork(parent,style,task,sID);
		fork.setLayoutData(gd);
		fork.setButton(">");
		if (sID != null && !sID.equals("")) { 
			task.AddObject(sID, fork);
			fork.setData("ID", sID);
			ctrlMap.put(sID, fork);
		}
		
		if(toolkit != null){
			toolkit.adapt(fork.getCtrl(),true,false);
		}
		
		return fork;
	}
	
	/**
	 * Horizontal rule that stretches across the cell.
	 */
	public Label addHR(Composite parent, String sID) {
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		return addHR(parent, gd, sID);
	}
	

	public Label addHR(Composite parent, Element elCtrl) {
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
	    Label lbl = addHR(parent, gd, null);
	    
        if(!"".equals(stName))
            applyStyle(stName, lbl);
	 	return lbl;
	}
	
	/**
	 * Rules are separator labels built through addLabel, so they follow the same ID registration
	 * and toolkit rules.
	 */
	public Label addHR(Composite parent, GridData gd, String sID) {
		int style = SWT.HORIZONTAL | SWT.SEPARATOR;
		return addLabel(parent, "", gd, style, SWT.NORMAL, sID);
	}

	public Label addHRsoft(Composite parent, String sID) {
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		return addHRsoft(parent, gd, sID);
	}

	public Label addHRsoft(Composite parent, Element elCtrl) {
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
	    Label lbl = addHRsoft(parent, gd, null);
        if(!"".equals(stName))
            applyStyle(stName, lbl);
	 	return lbl;
	}
	
	/**
	 * Adds SHADOW_IN to the separator for a softer line.
	 */
	public Label addHRsoft(Composite parent, GridData gd, String sID) {
		int style = SWT.HORIZONTAL | SWT.SEPARATOR | SWT.SHADOW_IN;
		
		return addLabel(parent, "", gd, style, SWT.NORMAL, sID);
	}
	

	public Label addVR(Composite parent, Element elCtrl) {
		GridData gd = getGridData(elCtrl);
        String stName = elCtrl.getAttribute("dpstyle");
	    Label lbl = addVR(parent, gd, null);
        if(!"".equals(stName))
            applyStyle(stName, lbl);
	 	return lbl;
	}
	
	/**
	 * Vertical separator label; its height comes from the supplied layout data.
	 */
	public Label addVR(Composite parent, GridData gd, String sID) {
		int style = SWT.VERTICAL | SWT.SEPARATOR;
		return addLabel(parent, "", gd, style, SWT.NORMAL, sID);
	}
	
	/**
	 * Tree with a fixed width and height hint, a border and a finder.
	 */
	public DpRsTree addTree(Composite parent, String sID, int width, int height) {
		GridData gd = new GridData(width, height);
		return addTree(parent, sID, gd, SWT.BORDER);
	}
	
	/**
	 * virtual="true" and check="true" add the matching SWT bits; only finder="false" builds the
	 * tree without its finder.
	 */
	public DpRsTree addTree(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.BORDER;
		if ( "true".equalsIgnoreCase(elCtrl.getAttribute("virtual"))) {
			style |= SWT.VIRTUAL;
		}
		if ( "true".equalsIgnoreCase(elCtrl.getAttribute("check"))) {
			style |= SWT.CHECK;
		}
		
		GridData gd = getGridData(elCtrl);
		
		if ( "false".equalsIgnoreCase(elCtrl.getAttribute("finder"))) {
			return addTree(parent, sID, gd, style, false);
		} else {
			return addTree(parent, sID, gd, style);
		}
		
	}
	
	public DpRsTree addTree(Composite parent, String sID, GridData gd, int style) {
		return addTree(parent, sID, gd, style, true);
	}

	/**
	 * The tree receives the task and the finder flag in its constructor.
	 */
	public DpRsTree addTree(Composite parent, String sID, GridData gd, int style, boolean bFinder) {
		DpRsTree tree = new DpRsTree(parent, style, task, bFinder);
		tree.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, tree);
			tree.setData("ID", sID);
			ctrlMap.put(sID, tree);
		}
		if(toolkit!=null){
			toolkit.adapt(tree.getCtrl(),true,false);
		}
		return tree;
	}
	
	public DpDraw2DTree addDraw2DTree(Composite parent, String sID, int width, int height) {
		GridData gd = new GridData(width, height);
		return addDraw2DTree(parent, sID, gd, SWT.BORDER);
	}
	
	public DpDraw2DTree addDraw2DTree(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.BORDER;
		
		GridData gd = getGridData(elCtrl);
		return addDraw2DTree(parent, sID, gd, style);
	}
	
	/**
	 * Draw2D tree with ID registration only; there is no toolkit adaptation and no dpstyle.
	 */
	public DpDraw2DTree addDraw2DTree(Composite parent, String sID, GridData gd, int style) {
		DpDraw2DTree tree = new DpDraw2DTree(parent, style);
		tree.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, tree);
			tree.setData("ID", sID);
			ctrlMap.put(sID, tree);
		}
		return tree;
	}

	/**
	 * Schema overloads build the same DpDraw2DTree as addDraw2DTree.
	 */
	public DpDraw2DTree addSchema(Composite parent, String sID, int width, int height) {
		GridData gd = new GridData(width, height);
		return addDraw2DTree(parent, sID, gd, SWT.BORDER);
	}
	
	public DpDraw2DTree addSchema(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.BORDER;
		
		GridData gd = getGridData(elCtrl);
		return addDraw2DTree(parent, sID, gd, style);
	}
	
	public DpDraw2DTree addSchema(Composite parent, String sID, GridData gd, int style) {
		DpDraw2DTree tree = new DpDraw2DTree(parent, style);
		tree.setLayoutData(gd);
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, tree);
			tree.setData("ID", sID);
			ctrlMap.put(sID, tree);
		}
		return tree;
	}

	/**
	 * Builds the standard dialog button row across the parent. Print, help and reset are hidden
	 * placeholders; OK and Cancel are live and call the task.
	 */
	public void createButtons(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		// On a grid parent the row spans every column so it sits on its own line.
		if (parent.getLayout() instanceof GridLayout) {
			gd.horizontalSpan = ((GridLayout)parent.getLayout()).numColumns;
		}
		comp.setLayoutData(gd);
		
		// Column count: print 1 + help 2 + reset 1 + OK 1 + Cancel 1 = 6, plus 1 when Apply is
		// shown = 7. setApplyButton must be called before this method to take effect.
		GridLayout rl = new GridLayout(isApplyBtn ? 7 : 6, false);
		comp.setLayout(rl);
		
		// The hidden placeholder buttons are registered only with the task under fixed names, not
		// in ctrlMap, so task-side code can find them and make them visible.
		DpButton btnPrint = new DpButton(comp, task);
		btnPrint.setLayoutData(new GridData(SWT.BEGINNING, SWT.NONE, false, false, 1, 1));
		
		btnPrint.getCtrl().setVisible(false);
		task.AddObject( "btnSysPrint", btnPrint); 

		DpButton btnHelp = new DpButton(comp, task);
		btnHelp.setLayoutData(new GridData(SWT.BEGINNING, SWT.NONE, true, false, 2, 1));
		btnHelp.getCtrl().setVisible(false);
		task.AddObject( "btnHelp", btnHelp );
		
		DpButton btnReset = new DpButton(comp, task);
		GridData rgd = new GridData(SWT.BEGINNING, SWT.NONE, true, false);
		btnReset.setLayoutData(rgd);
		btnReset.getCtrl().setVisible(false);
		task.AddObject("btnReset", btnReset);
		
		// OK becomes the shell's default button, so Enter in the dialog triggers task.onOk.
		Button btnOk = new Button(comp, SWT.PUSH);
		btnOk.setText(UR(Messages.getString("DebetApp.SAVE")));
		btnOk.setLayoutData(new GridData(SWT.END, SWT.NONE, false, false, 1, 1));
		parent.getShell().setDefaultButton(btnOk);
		task.AddObject("btnOK", btnOk);
		ctrlMap.put("btnOK", btnOk);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				task.onOk();
			}
		});
		
		if ( isApplyBtn ) { 
			Button btnApply = new Button(comp, SWT.PUSH);
			btnApply.setText(UR(Messages.getString("DpDialogBuilder.APPLY")));
			btnApply.setLayoutData(new GridData(SWT.END, SWT.NONE, false, false, 1, 1));
			task.AddObject("btnApply", btnApply);
			ctrlMap.put("btnApply", btnApply);
			btnApply.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					task.onApply();
				}
			});
		}
			
		// Cancel comes last so it is the rightmost button in the row.
		Button btnCancel = new Button(comp, SWT.PUSH);
		btnCancel.setText(UR(Messages.getString("DebetApp.DLG_CANCEL")));
		btnCancel.setLayoutData(new GridData(SWT.END, SWT.NONE, false, false, 1, 1));
		task.AddObject("btnCancel", btnCancel);
		ctrlMap.put("btnCancel", btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				task.onCancel();
			}
		});
	}
	
	/**
	 * Read by createButtons(parent) to add the Apply button and its extra column.
	 */
	boolean isApplyBtn = false; 
	
	public boolean isApplyButton() {
		return isApplyBtn;
	}

	public void setApplyButton(boolean isApplyBtn) {
		this.isApplyBtn = isApplyBtn;
	}


	/**
	 * Uses the form's <Buttons> element when present. Without one the standard row is created, and
	 * with use="false" no row is created.
	 */
	public void createButtons(Composite parent, Element form) {
		NodeList nodes = form.getElementsByTagName("Buttons");
		if (nodes.getLength() == 0) {
			createButtons(parent);
			return;
		}
		Element Buttons = (Element)nodes.item(0);
		try {
			if ("false".equalsIgnoreCase(Buttons.getAttribute("use"))) return; 
		} catch (Exception e) {}
		
		// Only the first <Buttons> element is used. Its <Button> descendants become DpButtons in a
		// right-aligned, justified row with 5-pixel spacing.
		NodeList buttons = ((Element)nodes.item(0)).getElementsByTagName("Button");
		Composite comp = new Composite(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		if (parent.getLayout() instanceof GridLayout) {
			gd.horizontalSpan = ((GridLayout)parent.getLayout()).numColumns;
		}
		comp.setLayoutData(gd);
		
		RowLayout rl = new RowLayout();
		rl.type = SWT.HORIZONTAL;
		rl.fill = true;
		rl.justify = true;
		rl.spacing = 5;
		rl.pack = false;
		comp.setLayout(rl);
		
		for(int i=0;i<buttons.getLength();i++) {
			Element btnEl = (Element)buttons.item(i);
			DpButton btn;
			btn = new DpButton(comp,task);
			String sID = btnEl.getAttribute("ID");
			// default="true" makes that button the shell default; if several set it, the last one
			// wins.
			if ("true".equalsIgnoreCase(btnEl.getAttribute("default")))
				parent.getShell().setDefaultButton((Button)btn.getCtrl());
			if (!sID.equals("")) {
				task.AddObject(sID, btn);
			}
			btn.setText(UR(btnEl.getAttribute("text")));
			ctrlMap.put(sID, btn);
		}
	}
	
	
	/**
	 * Adds a label, then a row of n text fields. Indexing starts at 1 and runs through n, so sID
	 * and nWidth need n+1 entries with index 0 unused, and each width must be a Double.
	 */
	public void addNMsEdit(Composite parent, String text, String[] sID, Object[] nWidth, int n) {
		addLabel(parent, text);
		Composite comp = addComposite(parent, null, new GridData());
		
		GridLayout gl = new GridLayout(n, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);
		
		for (int i=1;i<=n;i++) {
			addTextField(comp, sID[i], null, ((Double)nWidth[i]).intValue());
		}
	}

	/**
	 * Parameter, administration and proxy controls are registered in ctrlMap before the task, and
	 * their layout comes from the element.
	 */
	public DpParamCtrl addParamCtrl(Composite parent, Element ctrl) {
		DpParamCtrl par = new DpParamCtrl(parent, task);
		String sID = ctrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, par);
			task.AddObject(sID, par);
			par.setData("ID", sID);
		}
		par.setLayoutData(getGridData(ctrl));
		return par;
	}
	
	public DpAdministrationCtrl addAdminCtrl(Composite parent, Element ctrl) {
		DpAdministrationCtrl par = new DpAdministrationCtrl(parent, task);
		String sID = ctrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, par);
			task.AddObject(sID, par);
			par.setData("ID", sID);
		}
		par.setLayoutData(getGridData(ctrl));
		return par;
	}
	
	public DpProxyCtrl addProxyCtrl(Composite parent, Element ctrl) {
		DpProxyCtrl par = new DpProxyCtrl(parent, task);
		String sID = ctrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, par);
			task.AddObject(sID, par);
			par.setData("ID", sID);
		}
		par.setLayoutData(getGridData(ctrl));
		return par;
	}

	/**
	 * The selector receives the task after registration and before layout.
	 */
	public DpSelector addSelector(Composite parent, Element ctrl) {
		DpSelector dpSel = new DpSelector(parent, SWT.NONE);
		String sID = ctrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, dpSel);
			task.AddObject(sID, dpSel);
			dpSel.setData("ID", sID);
		}
		dpSel.setTask(task);
		dpSel.setLayoutData(getGridData(ctrl));
		return dpSel;
	}
	
	/**
	 * Image control with optional flat style; it is registered with the task and ctrlMap but gets
	 * no "ID" widget data.
	 */
	public DpImage addImage(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.LEFT;
		GridData gd = getGridData(elCtrl);
		
		if ( "true".equalsIgnoreCase(elCtrl.getAttribute("flat"))) { 
			style = style | SWT.FLAT;
		}
		
		DpImage image = new DpImage(parent, style);
		image.setLayoutData(gd);
			
			
		if (sID != null && !sID.equals(""))  { 
			task.AddObject(sID, image);
			ctrlMap.put(sID, image);
		}
		return image;
	}
		
	/**
	 * The loader takes its style from the parent composite; its initial value is the "image"
	 * attribute.
	 */
	public DpImageLoader addImageLoader(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		GridData gd = getGridData(elCtrl);
        DpImageLoader ctrl = new DpImageLoader(parent, parent.getStyle());
        elCtrl.getAttribute("image");
        ctrl.setValue(elCtrl.getAttribute("image"));
        ctrl.setLayoutData(gd);
        if (sID != null && !sID.equals("")) {
        	task.AddObject(sID, ctrl);
        	ctrlMap.put(sID, ctrl);
        }
        if(toolkit!=null){
            toolkit.adapt(ctrl.getCtrl(),true,false);
        }		
        return ctrl;
	}
	
	/**
	 * Single-selection, full-row table; check="true" adds a checkbox column.
	 */
	public DpTable addTable(Composite parent, Element elCtrl) {
		int style = SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION;
		String sCheck = elCtrl.getAttribute("check");   
		if (sCheck != null && sCheck.equals("true")) style |= SWT.CHECK;
		
		DpTable tbl = new DpTable(parent, task, style);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, tbl);
			task.AddObject(sID, tbl);
			tbl.setData("ID", sID);
		}
		
		tbl.setLayoutData(getGridData(elCtrl));
		
		
		return tbl;
	}

	/**
	 * Browser, chart, canvas, Gantt, events calendar, desktop and spreadsheet are built alike:
	 * SWT.NONE, registration when an ID is present, and layout from the element, with no toolkit
	 * or dpstyle.
	 */
	public DpBrowser addBrowser(Composite parent, Element elCtrl) {
		DpBrowser tbl = new DpBrowser(parent, SWT.NONE);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, tbl);
			task.AddObject(sID, tbl);
		}
		
		tbl.setLayoutData(getGridData(elCtrl));
		
		return tbl;
	}
	
	public DpChart addChart(Composite parent, Element elCtrl) {
		DpChart chart = new DpChart(parent, SWT.NONE);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, chart);
			task.AddObject(sID, chart);
		}
		chart.setLayoutData(getGridData(elCtrl));
		return chart;
	}	

	public DpCanvas addCanvas(Composite parent, Element elCtrl) {
		DpCanvas tbl = new DpCanvas(parent, SWT.NONE);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, tbl);
			task.AddObject(sID, tbl);
		}
		
		tbl.setLayoutData(getGridData(elCtrl));
		
		return tbl;
	}
	
	public DpGanttChart addGanttChart(Composite parent, Element elCtrl) {
		DpGanttChart tbl = new DpGanttChart(parent, SWT.NONE);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, tbl);
			task.AddObject(sID, tbl);
		}
		
		tbl.setLayoutData(getGridData(elCtrl));
		
		return tbl;
	}	
	
	public DpEventsCalendar addEventsCalendar(Composite parent, Element elCtrl) {
		DpEventsCalendar cal = new DpEventsCalendar(parent, SWT.NONE);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, cal);
			task.AddObject(sID, cal);
		}
		
		cal.setLayoutData(getGridData(elCtrl));
		
		return cal;
	}
	
	public DpDesktop addDesktop(Composite parent, Element elCtrl) {
		DpDesktop desktop = new DpDesktop(parent, SWT.NONE);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, desktop);
			task.AddObject(sID, desktop);
		}
		
		desktop.setLayoutData(getGridData(elCtrl));
		
		return desktop;
	}
	
	public DpSpreadsheet addSpreadsheet(Composite parent, Element elCtrl) {
		DpSpreadsheet spreadsheet = new DpSpreadsheet(parent, SWT.NONE);
		
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, spreadsheet);
			task.AddObject(sID, spreadsheet);
		}
		
		spreadsheet.setLayoutData(getGridData(elCtrl));
		
		return spreadsheet;
	}
	
	/**
	 * Check list built with the task and given the common registration, including the "ID" widget
	 * data.
	 */
	public DpCheckList addCheckList(Composite parent, Element elCtrl) {
		DpCheckList ctrl = new DpCheckList(parent, task);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			ctrlMap.put(sID, ctrl);
			task.AddObject(sID, ctrl);
			ctrl.setData("ID", sID);
		}
		ctrl.setLayoutData(getGridData(elCtrl));
		
		return ctrl;
	}
	
	/**
	 * Progress bar with optional flat style; it gets no toolkit adaptation and no dpstyle.
	 */
	public ProgressBar addProgressBar(Composite parent, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		int style = SWT.LEFT;
		GridData gd = getGridData(elCtrl);
		
		if ( "true".equalsIgnoreCase(elCtrl.getAttribute("flat"))) { 
			style = style | SWT.FLAT;
		}
		
		ProgressBar prBar = new ProgressBar(parent, style);		
		prBar.setLayoutData(gd);
			
			
		if (sID != null && !sID.equals(""))  { 
			task.AddObject(sID, prBar);
			ctrlMap.put(sID, prBar);
		}
		return prBar;
	}	
 
	/**
	 * "style" may contain "right" for text beside images and "vertical" for a vertical bar; both
	 * can be combined.
	 */
	public ToolBar addToolBar(Composite parent, Element elCtrl) {
		int toolBarStyle = SWT.FLAT;
		String strStyle = elCtrl.getAttribute("style");
		if ((strStyle != null) && (strStyle.contains("right")))
			toolBarStyle |=SWT.RIGHT; 
		if ((strStyle != null) && (strStyle.contains("vertical")))
			toolBarStyle |= SWT.VERTICAL;
		ToolBar toolBar = new ToolBar(parent, toolBarStyle); 
				GridData gd = getGridData(elCtrl);
		toolBar.setLayoutData(gd);
		String sID = elCtrl.getAttribute("ID");
		if (sID != null && !sID.equals("")) {
			task.AddObject(sID, toolBar); 
			ctrlMap.put(sID, toolBar);
		}
		// Every child element becomes a tool item; whitespace and other non-element nodes are
		// skipped.
		NodeList items = elCtrl.getChildNodes();
		for (int i=0; i<items.getLength();i++) {
			Node node = items.item(i); 
			if (node instanceof Element) {
				Element item = (Element)node;
				addToolItem(toolBar, item);
			}
		}
		return toolBar;
	}
	
	/**
	 * Builds one tool item. A "separator" element name or style="separator" makes a separator,
	 * style="check" makes a toggle item, and anything else a flat push item.
	 */
	public ToolItem addToolItem(ToolBar toolBar, Element elCtrl) {
		String sID = elCtrl.getAttribute("ID");
		String sImage = elCtrl.getAttribute("image");
		String sText = elCtrl.getAttribute("text");
		String sToolTip = elCtrl.getAttribute("tooltip");
		String sStyle = elCtrl.getAttribute("style");
		String sName = elCtrl.getNodeName();
		int style = SWT.FLAT;
		if ((sStyle != null) && (sStyle.equalsIgnoreCase("check")))
			style = SWT.CHECK;			
		if ((sName.equalsIgnoreCase("separator")) || (sStyle.equalsIgnoreCase("separator")))
			style = SWT.SEPARATOR;			
		ToolItem item = new ToolItem(toolBar, style);
		// getAttribute gives "" for missing attributes, so the text and image branches always run
		// and an absent text leaves the item with empty text.
		if (sText!= null) item.setText(DebetApp.UR(sText));
		if (sImage != null)
		{
			// A name without a dot gets ".gif" appended and is looked up under "icons/" in the
			// working directory, so "save" loads icons/save.gif.
			if (!sImage.contains("."))
				sImage = sImage + ".gif";
			sImage = task.getSys().getWrkDir() + "icons/" + sImage;
			Image image = DebetApp.getImage(sImage);
			item.setImage(image);
		}
		// Besides the normal tooltip text, a balloon tooltip is created and kept as item data
		// "TOOLTIP". Its position is computed once here from the toolbar's location and the item's
		// size.
		if (sToolTip != null)
		{
			item.setToolTipText(DebetApp.UR(sToolTip));
			ToolTip tt = new ToolTip(item.getParent().getShell(), SWT.BALLOON | SWT.ICON_INFORMATION | SWT.WRAP);
			tt.setText(DebetApp.UR(sToolTip));
			tt.setAutoHide(true); 
			Point p = item.getParent().toDisplay(item.getParent().getLocation());
			tt.setLocation(p.x + item.getBounds().width, p.y + item.getBounds().height);
			
			item.setData("TOOLTIP", tt);
			
		}
		final String sTask = elCtrl.getAttribute("task");
		final String sType = elCtrl.getAttribute("type");
		final String sPar = elCtrl.getAttribute("par");
		
		// The listener is added only when "task" is set. At click time, item data "par" and "type"
		// set later override the XML par and type.
		if ((sTask != null) && (!sTask.equals(""))) {
			item.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					ToolItem item = (ToolItem)e.widget;
					String param = sPar;
					if (item.getData("par") != null)
						param = item.getData("par").toString();
					Object type = item.getData("type");
					if (type != null)
						task.getSys().getMenuManager().execute(type.toString(), sTask, param);
					else
					{
						// With no type from item data or XML, the menu manager is called with type
						// "l".
						if (sType.equals(""))
							task.getSys().getMenuManager().execute("l", sTask, param);
						else
							task.getSys().getMenuManager().execute(sType, sTask, param);
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {}					
			});
		}
		if ((sID != null) && (!sID.equals("")))  {
			task.AddObject(sID, item);
			ctrlMap.put(sID, item);
			item.setData("ID", sID);
		}
		return item;
	}

	
	
	
	/**
	 * Converts an element's layout attributes to GridData. Pixel sizes are scaled by a factor
	 * nKoef to the system font.
	 */
	public GridData getGridData(Element ctrl) {
		GridData gd = new GridData();
		
		// преобразовывать размеры элементов управления под конкретный системный шрифт
		double nKoef = 1; 
		// On win32 the factor is the vertical DPI divided by 96 in integer arithmetic: 96 gives 1,
		// 120 gives 1, 192 gives 2.
		if ( Platform.getWS().equals("win32") ) {
			nKoef = Double.valueOf( Display.getDefault().getDPI().y / 96 );
		}

        // A system font taller than 11 points replaces the factor with 1.2 on any platform, so
        // width="100" becomes a hint of 120.
        if ( Display.getDefault().getSystemFont().getFontData()[0].height > 11f ) {
        	nKoef = 1.2;
        }

		// width, height, minimumWidth and minimumHeight go through new Integer, so a non-numeric
		// value throws NumberFormatException to the caller; an empty value is skipped.
		String sWidth = ctrl.getAttribute("width");
		if ((sWidth != null) && (!sWidth.equals("")))
			gd.widthHint = (new Double((new Integer(sWidth)).intValue() * nKoef)).intValue();

		String sHeight = ctrl.getAttribute("height");
		if ((sHeight != null) && (!sHeight.equals("")))
			gd.heightHint = (new Double((new Integer(sHeight)).intValue() * nKoef)).intValue();
		 
		String sMinimumWidth = ctrl.getAttribute("minimumWidth");
		if ((sMinimumWidth != null) && (!sMinimumWidth.equals("")))
			gd.minimumWidth = (new Double((new Integer(sMinimumWidth)).intValue() * nKoef)).intValue();

		String sMinimumHeight = ctrl.getAttribute("minimumHeight");
		if ((sMinimumHeight != null) && (!sMinimumHeight.equals("")))
			gd.minimumHeight = (new Double((new Integer(sMinimumHeight)).intValue() * nKoef)).intValue();
		
		
		// "fill" is the only alignment that also grabs excess space; unrecognized or missing
		// values keep GridData's defaults.
		String sAlign = ctrl.getAttribute("align");
		if (sAlign.equalsIgnoreCase("center")) 
			gd.horizontalAlignment = GridData.CENTER;
		else if (sAlign.equalsIgnoreCase("left"))
			gd.horizontalAlignment = GridData.BEGINNING;
		else if (sAlign.equalsIgnoreCase("right"))
			gd.horizontalAlignment = GridData.END;
		else if (sAlign.equalsIgnoreCase("fill")) {
			gd.horizontalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
		} 
		
		String sVAlign = ctrl.getAttribute("valign");
		if (sVAlign.equalsIgnoreCase("center"))
			gd.verticalAlignment = GridData.CENTER;
		else if (sVAlign.equalsIgnoreCase("top"))
			gd.verticalAlignment = GridData.BEGINNING;
		else if (sVAlign.equalsIgnoreCase("bottom"))
			gd.verticalAlignment = GridData.END;
		else if (sVAlign.equalsIgnoreCase("fill")) {
			gd.verticalAlignment = GridData.FILL;
			gd.grabExcessVerticalSpace = true;
		}
		
		// "gridwidth" takes priority, and "colspan" is read only when it is empty.
		String sWidthCel = ctrl.getAttribute("gridwidth");
		if (sWidthCel.equals("")) sWidthCel =ctrl.getAttribute("colspan");
		if ((sWidthCel != null) && (!sWidthCel.equals(""))) {
			// "end" is treated as a span of 1. Other non-numeric spans are ignored and keep the
			// default.
			if (sWidthCel.equals("end")) sWidthCel = "1";
			try {
				gd.horizontalSpan = new Integer(sWidthCel);
			} catch (Exception e) {};
		}
		
		// The vertical span attribute is spelled "gridheigth"; "rowspan" is the fallback, and
		// invalid values are ignored.
		String sHeightCel = ctrl.getAttribute("gridheigth");
		if (sHeightCel.equals("")) sHeightCel =ctrl.getAttribute("rowspan");
		if ((sHeightCel != null) && (!sHeightCel.equals(""))) {
			try {
				gd.verticalSpan = new Integer(sHeightCel);
			} catch (Exception e) {};
		}
		
		
		return gd;
	}
	
	public void setToolkit(FormToolkit toolkit){
		this.toolkit = toolkit;
	}
	
	public FormToolkit getToolkit() {
		return toolkit;
	}
	
	
	/**
	 * Returns null for unknown IDs; controls built without an ID are never found here.
	 */
	public Object getControl(String sID) {
		if ( ctrlMap.containsKey(sID) ) {
			return ctrlMap.get(sID);
		}
		return null;
	}
	
	/**
	 * Returns the control unchanged; without a style holder the style name is ignored.
	 */
	protected Control applyStyle(String stName, Control ctrl) {
		if ( styleHolder != null) {
			styleHolder.apply(stName, ctrl);
		}
		return ctrl;
	} 
	
	/**
	 * On each click a new JSEngine calls the method named sFunc on obj with the clicked widget as
	 * its only argument.
	 */
	public void setToolItemSelection(ToolItem item, final Object obj, final String sFunc) {
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				JSEngine eng = new JSEngine();
				eng.callObjectMethod(obj, sFunc, new Object[] {e.widget});
			}
		});
	}
	
	/**
	 * Shows the tooltip at the shell's top-left corner in display coordinates.
	 */
	public ToolTip showToolTip(Shell parent, String sText) {
		Point p = parent.toDisplay(0, 0);
		return showToolTip(parent, sText, p.x, p.y);
	}
	
	/**
	 * Creates and shows an auto-hiding balloon tooltip with translated text at the given display
	 * point. Any exception during creation returns null instead of a tooltip.
	 */
	public ToolTip showToolTip(Shell parent, String sText, int x, int y) {
		try {
			ToolTip tt = new ToolTip(parent, SWT.BALLOON | SWT.ICON_INFORMATION | SWT.WRAP);
			tt.setText(DebetApp.UR(sText));
			tt.setAutoHide(true);
			tt.setLocation(x, y);
			tt.setVisible(true);
			return tt;
		} catch (Exception ex) {
			return null;
		}
	}
	
	
	
}
