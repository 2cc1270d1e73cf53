package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.DefaultCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.FixedCheckableCellRenderer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.ixvefen.AlexL.DpGrid.dlg.DpFind;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.ColorCache;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DpGrid implements DragSourceListener {


	Composite parent;
	KTable table;
	private Vector<DpGridColInfo> vecColsInfo = new Vector<DpGridColInfo>();
	private Vector<DpGridColInfo> vecSearchCols = new Vector<DpGridColInfo>();
	boolean noCashColor = false;

	HashMap<String, String> condMap = new HashMap<String,String>();
	HashMap<String, DpGridColorInfo> colorMap = new HashMap<String, DpGridColorInfo>();
	HashMap<String, Boolean> boldMap = new HashMap<String, Boolean>();
	HashMap<Integer, DpGridColInfo> buttonColMap = new HashMap<Integer, DpGridColInfo>();
	HashMap <String, Integer> widthMap = new HashMap <String, Integer>();
	HashMap <String, String> formatMap = new HashMap <String, String>();
	DpXTable tblSrc = null;
	boolean isEditable = false;
	protected DpGridHeader header;
	private DpFind finddlg;
	boolean bIsGrid = false;
	private int nLang = 1;
	private TableCursor cursor = null;
	protected DpGridStructHolder structHolder = null;
	HashMap<Integer, Object> mapIds = new HashMap<Integer, Object>();
	DpGridTableModel tableModel;

	private FieldGroup parseGroup (Element group) {
		NodeList nodes = group.getChildNodes();
		String sName = getTextCaption(group.getAttribute("text"));
		FieldGroup fg = new FieldGroup(this, sName);
		for (int n=0; n<nodes.getLength(); n++) {
			if (nodes.item(n) instanceof Element) {
				Element fld = (Element) nodes.item(n);
				if (fld.getTagName().equals("group")) {
					FieldGroup child = parseGroup(fld);
					fg.addGroup(child);
				} else if (fld.getTagName().equals("field") ||
 					   fld.getTagName().equals("cell")) {
					parseField(fld);
					fg.addField(vecColsInfo.size()-1);
				}
			}
		}
		header.addGroup(fg);
		return fg;
	}

	private void parseEnum (String sEnum) {
		DpEnum en = DebetApp.getDefault().getEnum(sEnum);
		if (en == null) return;
		DpEnum.Item [] listItem = en.getItems();
		for (int i=0; i<listItem.length; i++) {
			if (listItem[i] != null) {
				Object val = listItem[i].value;
				if (val != null && !val.equals("")) {
					String txt = listItem[i].text;
					DpGridColInfo ci = new DpGridColInfo();
					ci.setCaption(getTextCaption(txt));
					ci.setField("F"+val);
					ci.setWidth(10);
					vecColsInfo.addElement(ci);
				}
			}
		}
	}

	public boolean setColEnum (DpGridColInfo ci, String sEnum) {
		if (sEnum == null || sEnum.equals("")) return false;
		DpEnum en = DebetApp.getDefault().getEnum(sEnum);
		if (en == null) return false;
		if (ci.field.startsWith("enum:")) {
			String sExpr = en.getEvalExp("^"+ci.field.substring(5));
			System.out.println(">>> DpGrid.enumExpr: "+sExpr);
			if (!sExpr.equals("")) {
				ci.setField("="+sExpr);
			}
		}
		if (ci.caption.equals("")) {
			ci.setCaption(en.getText());
		}
		if (ci.caption.startsWith("enum:")) {
			String sEnumVal = ci.caption.substring(5);
			DpEnum.Item eItem = en.getItemByValue(sEnumVal);
			if (eItem == null) return false;
			ci.setCaption(getTextCaption(eItem.text));
		}
		return true;
	}

	private void parseField (Element fld) {
		DpGridColInfo ci = new DpGridColInfo();
		ci.setCaption(getTextCaption(fld.getAttribute("text")));
		ci.setField(fld.getAttribute("field"));
		String sWdt = fld.getAttribute("width").toUpperCase();
		Integer nWdt = widthMap.get(sWdt);
		if (nWdt != null) {
			ci.setWidth(nWdt.intValue());
		} else {
			try {
				ci.setWidth(Integer.parseInt(fld.getAttribute("width")));
			} catch (Exception e) {
				ci.setWidth(ci.getCaption().length());
			}
		}
		String sFormat = fld.getAttribute("format");
		if (formatMap.containsKey(sFormat)) {
			ci.setFormat(formatMap.get(sFormat));
		} else {
			ci.setFormat(sFormat);
		}
		String sAttr = fld.getAttribute("attr");
		ci.setAttributes(sAttr);
		// fill options
		if (sAttr.indexOf('e')!=-1) {
			if (!isEditable) isEditable = true;
			NodeList ops = fld.getElementsByTagName("option");
			for (int i=0; i<ops.getLength(); i++) {
				Element currEl = (Element)ops.item(i);
				String sKey = currEl.getAttribute("value");
				String sText = DebetApp.UR(currEl.getTextContent());
				ci.addEditOption(sKey, sText);
			}
		}
		// enum
		String sEnum = fld.getAttribute("enum");
		if (sEnum != null && !sEnum.equals("")) {
			if (!setColEnum(ci, sEnum)) return;
		}
		String sRowSpan = fld.getAttribute("rowspan");
		if (!sRowSpan.equals("")) {
			try {
				ci.setRowspan(Integer.parseInt(sRowSpan));
			} catch (Exception e) {}
		}
		String sColor = fld.getAttribute("color");
		if (!sColor.equals("")) {
			try {
				ci.setColor(Integer.parseInt(sColor));
			} catch (Exception e) {}
		}		
		String sFontColor = fld.getAttribute("fontcolor");
		if (!sFontColor.equals("")) {
			try {
				ci.setFontColor(Integer.parseInt(sFontColor));
			} catch (Exception e) {}
		}		
		String sTooltip = fld.getAttribute("tooltip");
		if (!sTooltip.equals("")) {
			ci.setTooltip(sTooltip);
		}		
		String colorLabel = fld.getAttribute("colorLabel");
		if (!colorLabel.equals("")) {
			ci.setColorLabel(colorLabel);
		}		
		try {
			String sObject = fld.getAttribute("dpobject");
			String sObjFld = fld.getAttribute("dpobjfld");
			if (sObject != null && !sObject.equals("")) {
				ci.setDpObject(sObject);
				if (!sObjFld.equals(""))
					ci.setDpObjFld(sObjFld);
				vecDpObjectCols.addElement(ci);
	
			}
		} catch (Exception e) {}
	
		String sImage = fld.getAttribute("image");
		if (!"".equals(sImage))
		{
			Image im;
			try {
				if (sImage.indexOf(".") == -1)
					sImage += ".gif";
				sImage = DebetApp.getDefault().getWrkDir() + "icons/" + sImage;
				im = (DebetApp.getImage(sImage));
				ci.setImage(im);
			}
			catch (Exception e) {
			}
		}
		String sAggr = fld.getAttribute("aggregate");
		ci.setAggregate(sAggr);
	
		if("btn".equalsIgnoreCase(ci.getAttributes())){	
			ci.isButton = true;
			buttonColMap.put(vecColsInfo.size()+1, ci);	
		}
		vecColsInfo.addElement(ci);
	}

	private void parseSearch(Element fld) {
		DpGridColInfo ci = new DpGridColInfo();
		ci.setCaption(getTextCaption(fld.getAttribute("text")));
		ci.setField(fld.getAttribute("field"));
			
		vecSearchCols.addElement(ci);
	}
	
	public void removeCursor()
	{
		cursor.dispose();
		cursor = null;
	}

	private void parsePage(Element group) {
		NodeList nodes = group.getChildNodes();
		for (int n=0; n<nodes.getLength(); n++) {
			if (nodes.item(n) instanceof Element) {
				Element fld = (Element) nodes.item(n);
				if (fld.getTagName().equals("group")) {
					parseGroup(fld);
				} else if (fld.getTagName().equals("field") ||
 					   fld.getTagName().equals("cell")) {
					parseField(fld);
				}
			}
		}
	}

	public String getTextCaption (String sCapt) {
		int nL = sCapt.indexOf("|");
		if (nL != -1) {
			sCapt = (nLang==0)?sCapt.substring(0, nL):sCapt.substring(nL+1);
		}
    int nR= -1;
    do {
    	nR = sCapt.indexOf("\\n");
      if (nR != -1) {
      	sCapt = sCapt.substring(0, nR)+"\n"+sCapt.substring(nR+2);
      }
    } while (nR != -1);

		return sCapt;
	}

	public void defCond (String sID, String sCond) {
		condMap.put (sID, sCond);
	}

	public void color (Integer nColor, String sCond) {
		colorMap.put (sCond, new DpGridColorInfo(nColor.intValue()));
	}

	public void setBackground(String sRGB, String sCond, int nCond) {

		DpGridColorInfo colorInfo = new DpGridColorInfo();
		colorInfo.setColor(nCond);
		colorInfo.setBackground(sRGB);
		colorMap.put (sCond, colorInfo);

	}

	public void bold (String sCond) {
		boldMap.put (sCond, new Boolean(true));
	}

	public void fillCond (Element conds) {
		NodeList nodes = conds.getElementsByTagName("condition");
		for (int n=0; n<nodes.getLength(); n++) {
			Element cond = (Element) nodes.item(n);
			String sID = cond.getAttribute("ID");

			NodeList childnodes = cond.getChildNodes();
			for (int i = 0; i < childnodes.getLength(); i++) {

				if (childnodes.item(i) instanceof CDATASection) {
					CDATASection data = (CDATASection) childnodes.item(i);

					String sCond = data.getData();
					condMap.put(sID, sCond);
				}
				else if (childnodes.item(i) instanceof Text) {
					Text text = (Text) childnodes.item(i);
					String sCond = text.getData().trim();
					if (!sCond.equals(""))
						condMap.put(sID, sCond);
				}
			}
		}
	}

	public void fillBold (Element bolds) {
		NodeList nodes = bolds.getElementsByTagName("bold");
		for (int n=0; n<nodes.getLength(); n++) {
			Element bold = (Element) nodes.item(n);
			Text textNode = (Text) bold.getFirstChild();
			if (textNode != null) {
				String sBold = textNode.getData();
				boldMap.put (sBold, new Boolean(true));
			}
		}
	}

	public void fillColor (Element colors) {
		noCashColor = false;
		NodeList nodes = colors.getElementsByTagName("color");
		for (int n=0; n<nodes.getLength(); n++) {
			Element color = (Element) nodes.item(n);
			Text textNode = (Text) color.getFirstChild();
			String sCond = color.getAttribute("cond");
			String sColorLabel = color.getAttribute("colorLabel");
			String sForeground = color.getAttribute("foreground");
			String sBackground = color.getAttribute("background");
			DpGridColorInfo colorInfo = new DpGridColorInfo();
			if (textNode != null) {
				Integer nColor = new Integer(textNode.getData());

				colorInfo.setColor(nColor.intValue());
			}
			if((!(sForeground.isEmpty()))&&(!(sBackground.isEmpty())))
				{
					colorInfo.setColor(sForeground, sBackground);
				}
			if((!sColorLabel.isEmpty()))
			{
				colorInfo.colorLabel = sColorLabel;
				noCashColor = true;
			}

			String sRGB = color.getAttribute("RGB");
			if(!sRGB.isEmpty())
			{
				colorInfo.setBackground(sRGB);
			}
			colorMap.put (sCond, colorInfo);
			

		}
	}

	public Font getFont ()
	{
		if (tableModel != null)
			return tableModel.defFont;
		else return table.getFont();

	}

	Vector<KeyEvent> vecAccel = new Vector<KeyEvent>();
	private Vector<DpGridColInfo> vecDpObjectCols = new Vector <DpGridColInfo>(); // columns linked to a dpobject

	public void addAccel (int nMaskKey, String sKey, Object oID) {
		Event ev = new Event();

		ev.item = ev.widget = table;
		KeyEvent ke = new KeyEvent(ev);
		ke.stateMask = nMaskKey;
		ke.data = oID;
		if (sKey.length() == 1) {
			ke.keyCode = sKey.toLowerCase().codePointAt(0);
			ke.character = sKey.toLowerCase().charAt(0);
			vecAccel.add(ke);
			// also register the key of the Russian layout
			String ruKey = getRUKey(ke.character);
			if (ruKey != null)
				addAccel(nMaskKey, ruKey, oID);
		} else if (sKey.length() == 2 || sKey.length() == 3) {
			if (sKey.toUpperCase().startsWith("F")) {
				try {
					int n = Integer.parseInt(sKey.substring(1));
					ke.keyCode = SWT.F1-1+n;
					ke.character = ' ';
					vecAccel.add(ke);
				} catch (Exception e) {}
			}
		}
	}

	private String getRUKey (char engChar) {
		switch (engChar) {
		case 'a' : return "\ufffd";
		case 'b' : return "\ufffd";
		case 'c' : return "\ufffd";
		case 'd' : return "\ufffd";
		case 'e' : return "\ufffd";
		case 'f' : return "\ufffd";
		case 'g' : return "\ufffd";
		case 'h' : return "\ufffd";
		case 'i' : return "\ufffd";
		case 'j' : return "\ufffd";
		case 'k' : return "\ufffd";
		case 'l' : return "\ufffd";
		case 'm' : return "\ufffd";
		case 'n' : return "\ufffd";
		case 'o' : return "\ufffd";
		case 'p' : return "\ufffd";
		case 'q' : return "\ufffd";
		case 'r' : return "\ufffd";
		case 's' : return "\ufffd";
		case 't' : return "\ufffd";
		case 'u' : return "\ufffd";
		case 'v' : return "\ufffd";
		case 'w' : return "\ufffd";
		case 'x' : return "\ufffd";
		case 'y' : return "\ufffd";
		case 'z' : return "\ufffd";
		default :
			return null;
		}
	}

	boolean handleAccel (KeyEvent ke) {
		Iterator iterator = vecAccel.iterator();
		while (iterator.hasNext()) {
			KeyEvent acc = (KeyEvent) iterator.next();
			if ((acc.character == ke.character || acc.keyCode == ke.keyCode) &&
			    acc.stateMask == ke.stateMask) {
				ke.doit = false;
				runGridMenu(acc.data.toString());
				return true;
			}
		}
		return false;
	}

	public void onePageMode(boolean b) {
	}

	public void setInPlaceEdition(boolean b) {
	}

	public boolean build () {

		BusyIndicator.showWhile(table.getDisplay(), new Runnable() {

			@Override
			public void run() {
				structHolder.updateInfo(true);
				loadFindDlg ();
				fillFilterCombo();

			}
		});

		return true;


	}

	private void loadFindDlg () {
		if (finddlg != null)
			finddlg.restoreState(this);
	}

	public boolean _build ()
	{

		int nPos = tblSrc.getAbsolute() - 1;
		if (tableModel != null)
			tableModel.dispose();
		tableModel = new DpGridTableModel();
		table.setModel(tableModel);
		parent.layout(true);
		mapIds = new HashMap<Integer, Object>();

		{
			table.scroll(0, nPos + tableModel.getHeaderRowCount());
			try{
			  table.setSelection(1, nPos + tableModel.getHeaderRowCount(), false);
			}
			catch (Exception e) {
				System.err.println(e);
			}
		}
		bIsGrid = true;
		onSelChange();
		return true;
	}


	class DpGridTableModel extends KTableDefaultModel
	{

		class DpImageCellRenderer extends DpTextCellRenderer
		{
			public DpImageCellRenderer(int arg0)
			{
				super(arg0);
			}
			public void drawCell( GC gc, Rectangle rect,
			            int col, int row, Object content,
			            boolean focus, boolean fixed, boolean clicked,
			            KTableModel model)
			{
				super.drawCell(gc,rect, col, row, "", focus, fixed, clicked, model);

			}
		}

		class DpFixedCellRenderer extends FixedCellRenderer
		{
			public DpFixedCellRenderer(int arg0)
			{
				super(arg0);
			}
			
			Image image = null;
			@Override
			protected void drawCellContent(GC gc, Rectangle rect, int col, int row,
		            Object content, KTableModel model, Color bgColor, Color fgColor)
			{
				int x = 0;
				int y = 0;
				if(image != null)
				{
					Rectangle rectimg = image.getBounds();
					x = rect.x;
					y = (rect.y + (rect.height - rectimg.height) / 2);
					rect.width -= rectimg.width;
					rect.x += rectimg.width;	
				}

				drawCellContent(gc, rect, content.toString(), null, fgColor, bgColor);
				if(image != null)
				{
					gc.drawImage(image, x, y);
				}
				
			}
			
			public Image getImage()
			{
				return image;
			}

			public void setImage(Image image)
			{
				this.image = image;
			}

		}
		
		public Color o2007blueTop = ColorCache.getColor(111,193,255);
		public Color o2007blueMid = ColorCache.getColor(40,90,255);
		public Color o2007blueBot = ColorCache.getColor(51,153,255);	
		public Color o2007SilvTop = ColorCache.getColor(200, 200, 200);
		public Color o2007SilvMid= ColorCache.getColor(130,130,155);
		public Color o2007SilvBot = ColorCache.getColor(200, 200, 200);
		
		
		public Color listBGColor = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		
		
		public boolean isGradient = false;
		
		int nGridRowCount = -1;
		int nPaintedRow = -1;
		int nColoredRow = -1;
		int nHeaderRowCountRow = -1;
		Vector <Integer> vecWrapColl = new Vector<Integer>();
		HashMap<String, Boolean> condRes = new HashMap<String, Boolean>();
		HashMap<Integer, DpGridColorInfo> cashColors = new HashMap<Integer, DpGridColorInfo>();
		HashMap<Integer, Boolean> cashBolds = new HashMap<Integer, Boolean>();

		HashMap <String, String> cashvalues = new HashMap <String, String>();
		HashMap <Integer, String> cashFilling = new HashMap <Integer, String>();


		private final DpFixedCellRenderer m_fixedRenderer= new DpFixedCellRenderer(16);
		private final DpTextCellRenderer m_textRenderer = new DpTextCellRenderer(32);
		private final DpGraphCellRenderer m_graphRenderer = new DpGraphCellRenderer(32);
		private final DpImageCellRenderer m_imageRenderer = new DpImageCellRenderer(32);

		private KTableCellRenderer m_FixedCheckableRenderer = new FixedCheckableCellRenderer(40);
		private CheckableCellRenderer m_CheckableRenderer = new DpCheckableCellRenderer(80);


		Color  defBackground = null;
		Color defForeground = null;
		Font defFont = null;
		Font boldFont = null;
		int nRowHeight = 18;
		boolean isAddMode = false;
		
		boolean isCreatedFont = false;

		class DpGraphCellRenderer extends DefaultCellRenderer {

			public DpGraphCellRenderer(int arg0) {
				super(arg0);
			}
			
			
			@Override
			public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus,
					boolean fixed, boolean clicked, KTableModel model) {
				gc.setFont(defFont);
				Color stdCol = gc.getBackground();
				Color gradCol = gc.getForeground();
				setGradient(gc,nColor);
				// content is a percentage of the cell width
				int width = new Double(rect.width*Double.valueOf(content.toString())/100).intValue();
				gc.fillGradientRectangle(rect.x, rect.y, width, rect.height, true);
				gc.setBackground(new Color(null,0,0,255));
				gc.setForeground(new Color(null,255,255,0));
				SWTX.drawTextImage(gc, content.toString()+"%", getAlignment(), null, getAlignment(), rect.x+3, rect.y+2, rect.width-6, rect.height-4);
				gc.setBackground(stdCol);
				gc.fillRectangle(rect.x+width, rect.y, rect.width-width, rect.height);
				System.out.println(content);
			}
			
			int nColor = 0;
			public void setColor(int color)
			{
				nColor = color;
			}
			
			public void setGradient(GC gc, int color)
			{
				switch (color) 
				{
				case 1:
					gc.setBackground(new Color(null,45,88,180));
					gc.setForeground(new Color (null,160,193,249));
					break;
				case 2:
					gc.setBackground(new Color(null,182,182,182));
					gc.setForeground(new Color (null,240,240,240));
					break;
				case 3:
					gc.setBackground(new Color(null,255,210,0));
					gc.setForeground(new Color (null,255,246,204));
					break;
				case 4:
					gc.setBackground(new Color(null,68,222,37));
					gc.setForeground(new Color (null,194,255,189));
					break;
				case 5:
					gc.setBackground(new Color(null,255,61,23));
					gc.setForeground(new Color (null,255,229,229));
					break;
				default:
					break;
				}
			}
		}

	}

}
