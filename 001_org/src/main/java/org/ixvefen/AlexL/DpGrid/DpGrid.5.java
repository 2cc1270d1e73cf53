package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;

import java.io.File;
import java.util.Vector;
import org.ixvefen.AlexL.JDBCManager.DpETable;
import org.ixvefen.AlexL.JDBCManager.DpMTable;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.FieldInfo;
import org.ixvefen.AlexL.JDBCManager.FieldInfoE;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.contextmenu.DpMenu;
import org.ixvefen.DebetApp.contextmenu.DpMenuItem;
import org.ixvefen.DebetApp.contextmenu.DpMenuObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DpGrid implements DragSourceListener {
	KTable table;
	private Vector<DpGridColInfo> vecColsInfo = new Vector<DpGridColInfo>();
	private Vector<DpGridColInfo> vecSearchCols = new Vector<DpGridColInfo>();
	DpXTable tblSrc = null;
	boolean isEditable = false;	
	protected DpGridHeader header;
	private Menu gridMenu;
	protected DpMenu currMenuObject;
	protected DpMenu dpMenuObject;
	int nTopRow = 0;
	DpGridTableModel tableModel;
	int nCheckedCol = 1;
	protected boolean isF2Edit = false;
	private Vector<DpGridColInfo> vecDpObjectCols = new Vector<DpGridColInfo>();
	
	public void refresh() {
		if (table == null || table.isDisposed()) return;
		BusyIndicator.showWhile(table.getDisplay(), new Runnable() {
			public void run() {
				if (table == null || table.isDisposed()) return;
				int nSel = tblSrc.getAbsolute() - 1;
				System.err.println("refresh");
				Point[] p = table.getCellSelection();
				int nCol = nCheckedCol;
				Rectangle rect = table.getVisibleCells();
				int nLeftCol, nTopRow;
				nLeftCol = rect.x;
				nTopRow = rect.y;
				int nPosFromHeight = 0, nPosFromLeft = 0;
				if (p.length > 0) {
					nCol = p[0].x;
					nPosFromHeight = p[0].y - nTopRow;
					nPosFromLeft = p[0].x - nLeftCol;
				}
				nSel = tblSrc.getAbsolute() - 1;
				if (tableModel != null) {
					tableModel.refresh();
					table.setModel(tableModel);
					if (!tblSrc.isEmpty()) {
						try {
							table.setSelection(nCol, nSel + tableModel.getHeaderRowCount(), false);
						} catch (Exception e) {e.printStackTrace();}
						int nX = nCol - nPosFromLeft > 0 ?  nCol - nPosFromLeft : nCheckedCol;
						int nY = tableModel.getHeaderRowCount() + (nSel - nPosFromHeight > 0 ? nSel - nPosFromHeight : 0);
						table.scroll(nX, nY);
						rect = table.getVisibleCells();
						if (nY + rect.height == tableModel.getRowCount()) {
							table.update();
							ScrollBar sb = table.getVerticalBar();
							if (sb != null)
								table.scroll(nX, sb.getSelection() + tableModel.getHeaderRowCount());
						}
					} else {
	      			table.update();
	      			table.redraw();
					}
					onSelChange();
	  		}
			}
		});
	}

	public void RefreshGrid(boolean b) {
		refresh();
	}
	public void RefreshGrid() {
		refresh();
	}
	public void RefreshGrid(int n) {
		refresh();
	}
	
	public int FieldEx(String sField, String sCaption, int nWidth) {
		return FieldEx(sField, sCaption, nWidth, "", "");
	}

  public int FieldEx(String sField, String sCaption, int nWidth, String sAttr, String sFormat) {
  	return FieldEx(sField, sCaption, nWidth, sAttr, sFormat, "", "", "");
  }

  public int FieldEx(String sField, String sCaption, int nWidth, String sAttr, String sFormat, String sDpObject, String sDpObjFld, String sAggregate) {
		DpGridColInfo ci = new DpGridColInfo();
		ci.setCaption(getTextCaption(sCaption));
		ci.setField(sField);
		ci.setWidth(nWidth);
		ci.setFormat(sFormat);
		ci.setAttributes(sAttr);
		ci.setAggregate(sAggregate);
		if (sAttr.indexOf('e') != -1 && !isEditable) {
			isEditable = true;
		}
		try {
			if (sDpObject != null && !sDpObject.equals("")) {
				ci.setDpObject(sDpObject);
				if (!sDpObjFld.equals(""))
					ci.setDpObjFld(sDpObjFld);
				vecDpObjectCols.addElement(ci);
			}
		} catch(Exception e) {}
		vecColsInfo.addElement(ci);
		return vecColsInfo.size() - 1;
	}

  public int FieldEx(String sField, String sCaption, int nWidth, String sAttr, String sFormat, String sRowSpan) {
  	return FieldEx(sField, sCaption, nWidth, sAttr, sFormat, sRowSpan, "", "", "");
  }

  public int FieldEx(String sField, String sCaption, int nWidth, String sAttr, String sFormat, String sRowSpan, String sDpObject, String sDpObjFld, String sAggregate) {
  	int ncol = 0;
  	ncol = FieldEx(sField, sCaption, nWidth, sAttr, sFormat, sDpObject, sDpObjFld, sAggregate);
		if (!"".equals(sRowSpan.trim())) vecColsInfo.get(ncol).setRowspan(new Integer(sRowSpan));
		return ncol;
  }

  public FieldGroup addGroup(String sCaption) {
  	FieldGroup fg = new FieldGroup(this, sCaption);
  	header.addGroup(fg);
  	return fg;
  }

	public void addSearchField(String sField, String sCaption) {
		DpGridColInfo ci = new DpGridColInfo();
		ci.setCaption(getTextCaption(sCaption));
		ci.setField(sField);
		vecSearchCols.addElement(ci);
	}
	
	protected void buildMenu() {
		buildMenu(gridMenu, dpMenuObject);
	}
	
	protected void buildMenu(Menu menu, DpMenu menuObj) {
		boolean isParentSepataror = false;
		DpMenuObject[] items = menuObj.getChilds();
		boolean isAddSeparator = false;
		int n = menu.getItemCount();
		if (n > 0) {
			MenuItem mi = menu.getItem(n - 1);
			if (mi != null && mi.getStyle() == SWT.SEPARATOR) {
				isAddSeparator = true;
				isParentSepataror = true;
			}
		} else if (n == 0) {
			isAddSeparator = true;
		}
		for (int i = 0; i < items.length; i++) {
			try {
				if (items[i] instanceof DpMenuItem) {
					DpMenuItem item = (DpMenuItem)items[i];
					if (item.isSeparator() && isAddSeparator) continue;
					if (item.isSeparator() && !isAddSeparator) {
						n = menu.getItemCount();
						if (n > 0) {
							MenuItem mi = menu.getItem(n - 1);
							if (mi != null && mi.getStyle() == SWT.SEPARATOR) continue;
						} else if (n == 0) continue;
						new MenuItem(menu, SWT.SEPARATOR);
						isAddSeparator = true;
						isParentSepataror = false;
						continue;
					}
					final String sID = item.getID();
					MenuItem mi = new MenuItem(menu, SWT.CASCADE);
					isAddSeparator = false;
					mi.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							runGridMenu(sID);
						}
					});
					mi.setText(getTextCaption(item.getText()));
					if (sID.equals("ADD") || sID.equals("COPY") || sID.equals("EDIT") || sID.equals("VIEW") || sID.equals("FIND") || sID.equals("DEL") || sID.equals("PRNLIST") || sID.equals("FLDRARCH") || sID.equals("DOCARCH"))
						try {
							Image img = getImageRegistry().get(sID);
							if (img == null) {
								ImageData id = new ImageData(DebetApp.getAppPlugLoc() + "icons/" + sID.toLowerCase() + ".gif");
								img = new Image(null, id);
								getImageRegistry().put(sID, img);
							}
							mi.setImage(img);
						} catch (Exception e) {}
					if (sID.equals("EDIT")) {
						if (isF2Edit) {
							mi.setAccelerator(SWT.F2);
							mi.setText(mi.getText() + "\tF2");
						}	else {
							mi.setAccelerator(SWT.F4);
							mi.setText(mi.getText() + "\tF4");
						}
					}
					if (sID.equals("VIEW")) {
						if (isF2Edit) {
							mi.setAccelerator(SWT.SHIFT | SWT.F2);
							mi.setText((mi.getText() + "\tSHIFT + F2"));
						}	else {
							mi.setAccelerator(SWT.SHIFT | SWT.F4);
							mi.setText(mi.getText() + "\tSHIFT + F4");
						}
					}
					if (sID.equals("ADD")) {
						mi.setAccelerator(SWT.INSERT);
						mi.setText(mi.getText() + "\tINS");
					}
					if (sID.equals("COPY")) {
						mi.setAccelerator(SWT.INSERT | SWT.ALT);
						mi.setText(mi.getText() + "\tALT + INS");
					}
					if (sID.equals("DEL")) {
						mi.setAccelerator(SWT.DEL);
						mi.setText(mi.getText() + "\tDEL");
					}
					if (!item.isEnabled()) {
						mi.setEnabled(false);
					}
					String sImage = item.getIcon();
					if (sImage != null && !sImage.equalsIgnoreCase("")) {
						String fullPath = DebetApp.getAppPlugLoc() + "icons/" + sImage + ".gif";
						if (!(new File(fullPath)).exists())
							fullPath = DebetApp.getDefault().getWrkDir() + "icons/" + sImage + ".gif"; 
						if ((new File(fullPath)).exists()) {
							Image img = getImageRegistry().get(fullPath);
							if (img == null) {
								ImageData id = new ImageData(fullPath);
								img = new Image(null, id);
								getImageRegistry().put(fullPath, img);
							}
							mi.setImage(img);
						}
					}
				} else if (items[i] instanceof DpMenu) {
					DpMenu currMenuObj = (DpMenu)items[i];
					if (currMenuObj.isGroup()) {
						if (currMenuObj.getChilds().length > 0) {
							buildMenu(menu, currMenuObj);
							isAddSeparator = false;
						} else continue;
					} else if (currMenuObj.getChilds().length > 0) {
						MenuItem mi = new MenuItem(menu, SWT.CASCADE);
						mi.setText(getTextCaption(currMenuObj.getText()));
						Menu subMenu = new Menu(mi);
						mi.setMenu(subMenu);
						buildMenu(subMenu, currMenuObj);
						isAddSeparator = false;
						String sImage = currMenuObj.getIcon();
						if (sImage != null && !sImage.equalsIgnoreCase("")) {
							String fullPath = DebetApp.getAppPlugLoc() + "icons/" + sImage + ".gif";
							if (!(new File(fullPath)).exists())
								fullPath = DebetApp.getDefault().getWrkDir() + "icons/" + sImage + ".gif"; 
							if ((new File(fullPath)).exists()) {
								try {
									Image img = getImageRegistry().get(fullPath);
									if (img == null) {
										ImageData id = new ImageData(fullPath);
										img = new Image(null, id);
										getImageRegistry().put(fullPath, img);
									}
									mi.setImage(img);
								} catch (Exception e) {}
							}
						}
					} else continue;
				} 
			} catch (Exception e) {continue;}
		}
		try {
			n = menu.getItemCount();
			if (n > 0 && !isParentSepataror) {
				MenuItem mi = menu.getItem(n - 1);
				if (mi != null && mi.getStyle() == SWT.SEPARATOR) {
					mi.dispose();
				}
			}
		} catch (Exception e) {}
	}

	public DpMenuObject AddMenuItem(String sItem) {
		return AddMenuItem(sItem, "");
	}

	public DpMenuObject AddMenuItem(String sItem, String sCaption) {
		return AddMenuItem(sItem, sCaption, false);
	}
	
	public DpMenuObject AddMenuItem(String sItem, String sCaption, boolean bDisable) {
		if (sCaption != null)
			sCaption = DebetApp.UR(sCaption);
		if (sItem.startsWith("+++")) {
			DpMenu menu = new DpMenu(sItem.substring(3), false);
			menu.setText(sCaption);
			if (currMenuObject != null) {
				currMenuObject.add(menu);
			}
			currMenuObject = menu;
			return currMenuObject;
		} else if (sItem.equalsIgnoreCase("---")) {
			if (currMenuObject != null) {
				if (currMenuObject.getParent() != null) {
					currMenuObject = (DpMenu) currMenuObject.getParent();
				}
			} 
			return currMenuObject;			
		} else {
			DpMenuItem mi = new DpMenuItem(sItem);
			if (sItem.isEmpty()) mi.setSeparator(true);
			mi.setText(getTextCaption(sCaption));
			if (bDisable) {
				mi.setEnabled(false);
			}
			if (currMenuObject != null) {
				currMenuObject.add(mi);
			}
			return mi;
		}
	}
	
	public void setCurrentMenu(DpMenu menu) {
		currMenuObject = menu;
	}
	
	public DpMenu getCurrentMenu() {
		return currMenuObject;
	}
	
	public DpMenu createSubMenu(String ID) {
		return createSubMenu(ID, false);
	}
	
	public DpMenu createSubMenu(String ID, boolean isGroup) {
		DpMenu menu = new DpMenu(ID, isGroup);
		return menu;
	}
	
	public void addMenu(DpMenu menu) {
		currMenuObject.add(menu);
	}
	
	public DpMenu getMenuObject() {
		return dpMenuObject;
	}
	
	public DpMenu getMenuByID(String ID) {
		return dpMenuObject.getMenuByID(ID);
	}
	
	public DpMenuObject AddMenuItem(String sItem, String sCaption, String sImage) {
		DpMenuObject mi = AddMenuItem(sItem, sCaption);
		if (mi != null && sImage != null && !sImage.equalsIgnoreCase("")) {
			mi.setIcon(sImage);
		}
		return mi;
	}

	public DpMenuObject AddMenuItem(String sItem, String sCaption, int nIcon) {
		DpMenuObject mi = AddMenuItem(sItem, sCaption);
		if (mi != null) {
			mi.setIcon(nIcon);
		}
		return mi;
	}
	
  public void parseXML(Element rootEl) {
  	vecDpObjectCols.clear();
    NodeList nodes = rootEl.getChildNodes();
    String sColorFld = rootEl.getAttribute("colorfield");
    if (sColorFld != null && !sColorFld.equals(""))
    	this.setColorField(sColorFld);
    String sBoldFld = rootEl.getAttribute("boldfield");
    if (sBoldFld != null && !sBoldFld.equals(""))
    	this.setBoldField(sBoldFld);
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      if (child instanceof Element) {
        Element fld = (Element)child;
        if (fld.getTagName().equals("group")) {
					parseGroup(fld);
					continue;
				}
				if (fld.getTagName().equals("field") || fld.getTagName().equals("cell")) {
					parseField(fld);
					continue;
				}
				if (fld.getTagName().equals("enum")) {
					parseEnum(fld.getAttribute("ID"));
					continue;
				}
				if (fld.getTagName().equals("searchfield")) {
					parseSearch(fld);
					continue;
				}
				if (fld.getTagName().equals("page") || fld.getTagName().equals("prefix")) {
					parsePage(fld);
					continue;
				}
				if (fld.getTagName().equals("conditions")) {
					fillCond(fld);
					continue;
				}
				if (fld.getTagName().equals("bolds")) {
					fillBold(fld);
					continue;
				}
				if (fld.getTagName().equals("colors")) {
					fillColor(fld);
					continue;
				}
				if (fld.getTagName().equals("extention") && tblSrc instanceof DpMTable) {
					String	Alias = "";
					try {Alias = fld.getAttribute("alias");} catch (Exception eal) {}
					if ("".equals(Alias)) Alias = "#";
					try {addExtPage(Alias);}
					catch (Exception e) {}
					continue;
				}
			}
		}
		String s = rootEl.getAttribute("fixedcolcount");
		try {
			int nCol = Integer.parseInt(s);
			setFixColCount(nCol);
		} catch (Exception e) {}
		String sStatRowSpan = rootEl.getAttribute("static_rowspan");
		try {
			setStaticRowspan(Integer.parseInt(sStatRowSpan));
		} catch (Exception e) {}
	}

  public void addExtPage(String Alias) {
  try {
	DpETable etbl = (DpETable) ((DpMTable)tblSrc).GetTie(Alias);
	if (etbl == null) return;
	String strTotalAlias = "EXT_";
	if (!"#".equals(Alias)) {strTotalAlias += Alias+"_"; Alias += ".";}
	int nExtFlds = etbl.fieldCount();
	FieldInfo[] FIs = etbl.getFieldsInfo();
	for (int currCol=0; currCol<nExtFlds; currCol++) {
	  FieldInfoE FI = (FieldInfoE) FIs[currCol];
	  if (FI == null) continue;
	  int Width = (FI.E_Width < 2 ? 10 : FI.E_Width);
	  String Expr = Alias + FI.E_Label;
	  if (tblSrc.isField(strTotalAlias+FI.E_Label)) Expr=strTotalAlias+FI.E_Label;
	  String Type = FI.getType();
		if (Type.startsWith("A") || Type.startsWith("R0#")) {
		  String sCL = "";
  	  if (Type.startsWith("A")) {
		    sCL = Type.substring(1);
		  } else {
		    sCL = Type.substring(3);
				int n = sCL.indexOf("#");
				if (n != -1)
					sCL = sCL.substring(0, n);
		  }
		  String TieAlias ="x"+FI.E_Label;
			  Expr = "=^"+Expr+"!=0?(String(^"+Expr+") + ':' + nvl(^"+TieAlias+".ftxt,'')):''";
		  ((DpMTable)tblSrc).clTie(TieAlias, "="+sCL+", "+Alias+FI.E_Label);
		  Width += 15;
		} else
		if (Type.startsWith("CNTRCT")) {
		  String TieAlias ="x"+FI.E_Label;
		  ((DpMTable)tblSrc).tie("contract", TieAlias, "FWID", Alias+FI.E_Label);
		  Expr = TieAlias+".fdog_num";
		  Width += 15;
		} else
		if (Type.equals("V")) {
		  String TieAlias ="x"+FI.E_Label;
		  ((DpMTable)tblSrc).tie("cl_valut", TieAlias, "FKOD", Alias+FI.E_Label);
		  Expr = TieAlias+".fnazvs";
		  Width += 10;
		} else
		if (Type.equals("NMK")) {
		  String TieAlias ="x"+FI.E_Label;
		  ((DpMTable)tblSrc).tie("cl_nmk", TieAlias, "FWID", Alias+FI.E_Label);
		  Expr = "=^"+Alias+FI.E_Label+"?(^"+TieAlias+".fcod+': ' + ^"+TieAlias+".ftxts):''";
		  Width += 10;
		}

	  FieldEx(Expr, FI.E_FieldText, Width, "", FI.E_Format);
	}
	} catch (Exception e) {
	  System.err.println("DpGrid.addExtPage: "+e);
	}
  }

  public void addExtPage() {
	addExtPage("#");
  }

}
