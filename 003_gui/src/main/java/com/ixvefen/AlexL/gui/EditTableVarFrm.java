/*
 * Runs a modal dialog that edits one variable held as an XML element: its name, its description
 * and a table of rows whose columns depend on the element's "typeexpr" attribute (svls/svlcount,
 * saldo or trn). loadVar must be called before the dialog is shown. It keeps the element, builds
 * the columns and editors in createTable, then turns each child element into a row in fillTable.
 * On save, onSave writes name, rem and typeexpr back, removes every child, rebuilds one child per
 * row of the shared model tm, and disposes the dialog. Cancel only disposes, so the element keeps
 * its previous content.
 */
package com.ixvefen.AlexL.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EditTableVarFrm extends JDialog{
private JTextField txtName=new JTextField();
private JTextField txtRem=new JTextField();
private JTable contextTabel=new JTable();
/**
 * Element being edited, set by loadVar and rewritten in place by onSave, so the caller sees the
 * result through its own reference.
 */
private Element xmlVar;
/**
 * Single model shared by the table, the popup actions and onSave; its columns are added only by
 * createTable.
 */
DefaultTableModel tm=new DefaultTableModel();
/**
 * Copied from the "typeexpr" attribute; it chooses the column layout in createTable, the row
 * mapping in fillTable and the element shape in onSave, and any other value leaves only the action
 * column.
 */
String sTypeExpr="";
JPopupMenu tableMenu=new JPopupMenu();
/**
 * Mode editor for trn column 1; its item texts must match the strings fillTable writes and onSave
 * compares.
 */
JComboBox trnCombo=new JComboBox();
static final long serialVersionUID = -1L ;

public EditTableVarFrm(JFrame _frame){
	super(_frame, true) ;
	getContentPane().setLayout(new BorderLayout());

  JPanel ctrlPanel=new JPanel();
  getContentPane().add(ctrlPanel, BorderLayout.CENTER);
  GridBagLayout gbl=new GridBagLayout();
  ctrlPanel.setLayout(gbl);
  // Gap of 6 pixels top and left and 3 pixels bottom and right, shared by every control.
  Insets ins=new Insets(6,6,3,3);
  GridBagConstraints c=new GridBagConstraints();
  
  
  c.weightx=1;
  c.insets=ins;
  JLabel lbl=new JLabel("Имя переменной");
  lbl.setForeground(Color.BLUE);
  c.anchor=GridBagConstraints.WEST;
  c.gridwidth=1;
  c.gridx=0;
  c.gridy=0;
  gbl.setConstraints(lbl, c);
  ctrlPanel.add(lbl);
  
  c.weightx=1;
  c.anchor=GridBagConstraints.WEST;
  c.gridwidth=2;
  c.gridx=1;
  c.gridy=0;
  c.ipadx=100;
  gbl.setConstraints(txtName, c);
  ctrlPanel.add(txtName);

  // Fresh constraints, so the name field's ipadx of 100 does not carry over to the description
  // label.
  c=new GridBagConstraints();
  c.insets=ins;
  lbl=new JLabel("Описание");
  lbl.setForeground(Color.BLUE);
  c.weightx=1;
  c.anchor=GridBagConstraints.WEST;
  c.gridwidth=2;
  c.gridx=0;
  c.gridy=1;
  c.ipadx=0;
  gbl.setConstraints(lbl, c);
  ctrlPanel.add(lbl);

  c.weightx=1;
  c.anchor=GridBagConstraints.WEST;
  c.fill=GridBagConstraints.BOTH;
  c.gridwidth=3;
  c.gridx=0;
  c.gridy=2;
  // Widens the description field by 350 pixels; since c is reused below, the next label resets
  // ipadx to 0 but keeps fill BOTH.
  c.ipadx=350;
  c.insets=ins;
  gbl.setConstraints(txtRem, c);
  ctrlPanel.add(txtRem);

  lbl=new JLabel("Содержание");
  lbl.setForeground(Color.BLUE);
  c.weightx=1;
  c.insets=ins;
  c.anchor=GridBagConstraints.WEST;
  c.gridwidth=1;
  c.gridx=0;
  c.gridy=3;
  c.ipadx=0;
  gbl.setConstraints(lbl, c);
  ctrlPanel.add(lbl);
  
  JScrollPane sp=new JScrollPane(contextTabel);
  // Right-clicks on the scroll pane outside the table rows also open the row menu.
  sp.addMouseListener(new MouseAdapter(){
		public void mouseClicked(MouseEvent e){
			if(e.getButton()==MouseEvent.BUTTON3){
				tableMenu.show(contextTabel,e.getX(),e.getY());
			}
		}
  });
  c.weightx=1;
  c.fill=GridBagConstraints.BOTH;
  c.gridwidth=3;
  c.gridx=0;
  c.gridy=4;
  // Adds 140 pixels to the table area's height.
  c.ipady=140;
  gbl.setConstraints(sp, c);
  ctrlPanel.add(sp);
  
  JPanel btnPanel=new JPanel();
  JButton btnOK=new JButton("Сохранить");
  btnOK.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){ onSave();}
  });
  btnPanel.add(btnOK);
  JButton btnCancel=new JButton("Отмена");
  btnCancel.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){ onClose();}
  });
  btnPanel.add(btnCancel);
  
  getContentPane().add(btnPanel, BorderLayout.SOUTH);
  
  
  
  setModal(true);
}
/**
 * Операция заполнения данных о переменной 
 * Описание определяет саму структуру строк 
 * переменной
 * Полученный из диалогоа XML элемент определяется 
 * ссылкой для использования при формировании переменной
 * @param _name имя тестируемой переменной
 * @param _rem описание тестируемой переменной
 * @param _xmlVar типизированное описание переменной
 */
public void  loadVar(String _name,String _rem, Element _xmlVar){
	xmlVar=_xmlVar;
	txtRem.setText(_rem);
	txtName.setText(_name);
	// DOM returns an empty string for a missing attribute, which matches no type branch below.
	sTypeExpr=_xmlVar.getAttribute("typeexpr");
	// Columns must exist before fillTable adds rows to the model.
	createTable(sTypeExpr);
	fillTable();
}
/**
 * Операция создания таблицы для редактирования
 * переменной 
 * Создаются определенные типы и столбцы в зависимости 
 * от поданного на вход типа переменной
 * @param _sTypeExpr поданный на вход параметр типа 
 * переменной
 */
private void createTable(String _sTypeExpr){
	// Action editor limited to "+" and "-"; new rows start with "+".
	JComboBox actComdo=new JComboBox();
	actComdo.addItem("+");
	actComdo.addItem("-");
	tm.addColumn("Действие");
	// Column counts including the action column: svls/svlcount 4, saldo 10, trn 17; fillTable's
	// row arrays and onSave's indexes rely on these positions.
	if(_sTypeExpr.equals("svls")||_sTypeExpr.equals("svlcount")){
		tm.addColumn("Дата начала");
		tm.addColumn("Дата конца");
		tm.addColumn("Код");
	}
	else if(_sTypeExpr.equals("saldo")){
		tm.addColumn("Режим");
		tm.addColumn("Дата");
		tm.addColumn("Валюта");
		tm.addColumn("Счет");
		tm.addColumn("С/счет");
		tm.addColumn("Статья");
		tm.addColumn("Ан.1");
		tm.addColumn("Ан.2");
		tm.addColumn("Ан.3");

	}
	else if(_sTypeExpr.equals("trn")){
		tm.addColumn("Режим");
		tm.addColumn("Дата Н.");
		tm.addColumn("Дата К.");
		tm.addColumn("Вал.");
		tm.addColumn("Дт. Сч.");
		tm.addColumn("Кт. Сч.");
		tm.addColumn("Дт. С/сч.");
		tm.addColumn("Кт. С/сч.");
		tm.addColumn("Дт. Ст.");
		tm.addColumn("Кт. Ст.");
		tm.addColumn("Дт. Ан.1");
		tm.addColumn("Кт. Ан.1");
		tm.addColumn("Дт. Ан.2");
		tm.addColumn("Кт. Ан.2");
		tm.addColumn("Дт. Ан.3");
		tm.addColumn("Кт. Ан.3");

		trnCombo.addItem("В нац. валюте");
		trnCombo.addItem("В справ. валюте");
		trnCombo.addItem("В указанной валюте");
	}
	contextTabel.setModel(tm);
	// Set after setModel, because the column model is created from tm at that point.
	contextTabel.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(actComdo));
	if(_sTypeExpr.equals("trn"))
		contextTabel.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(trnCombo));

	// For saldo, the mode column uses ModeTableCellEditor instead of plain text.
	if(_sTypeExpr.equals("saldo"))
		contextTabel.getColumnModel().getColumn(1).setCellEditor(new ModeTableCellEditor());
	
	contextTabel.getTableHeader().setReorderingAllowed(false);
	JMenuItem miAdd=new JMenuItem("Добавить переменную");
	miAdd.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
			// Only the action cell is filled; the other cells stay null, and onSave skips null
			// cells.
			tm.addRow(new Object[]{"+"});
		}
	});
	tableMenu.add(miAdd);
	JMenuItem miDel=new JMenuItem("Удалить");
	miDel.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
			// Removes from the highest selected index down so earlier removals do not shift later
			// ones; with rows 2 and 5 selected, 5 goes first, then 2.
			int [] rows=contextTabel.getSelectedRows();
			for(int i=rows.length-1; i>=0;i--){		
				tm.removeRow(rows[i]);
			}
		}
		
	});
	tableMenu.add(miDel);
	contextTabel.add(tableMenu);
	contextTabel.addMouseListener(new MouseAdapter(){
		public void mouseClicked(MouseEvent e){
			if(e.getButton()==MouseEvent.BUTTON3){
				tableMenu.show(contextTabel,e.getX(),e.getY());
			}
		}
	});
	contextTabel.addKeyListener(new KeyAdapter(){
		public void keyPressed(KeyEvent e){
			// Insert and Delete keys do the same as the two menu items.
			if(e.getKeyCode()==KeyEvent.VK_INSERT)
			{
				tm.addRow(new Object[]{"+"});
				return;
			}
			else if(e.getKeyCode()==KeyEvent.VK_DELETE){
				int [] rows=contextTabel.getSelectedRows();
				for(int i=rows.length-1; i>=0;i--){		
					tm.removeRow(rows[i]);
				}
				
			}
		}
	});
	// Only the four-column svl layouts are fitted to the width; wider layouts keep their own
	// column widths and scroll horizontally.
	if(!_sTypeExpr.startsWith("svl"))
		contextTabel.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
}
/**
 * Операция заполнения таблицы при открытии 
 * существующей переменной на редактирование
 */
private void fillTable(){
	// Child nodes include whitespace text nodes, so only Element children become rows.
	NodeList nodes=xmlVar.getChildNodes();
	for(int i=0; i<nodes.getLength(); i++){
		if(nodes.item(i) instanceof Element){
			Element xml=(Element)nodes.item(i);
			// Default for an unknown type: a row with only "+", ignoring the child's attributes.
			Object[] row=new Object[]{"+"};
			if(sTypeExpr.equals("svls")||sTypeExpr.equals("svlcount")){
				row=new Object[]{xml.getAttribute("act"),
						xml.getAttribute("bdate"),xml.getAttribute("edate"),
						xml.getAttribute("kod")
				};
			}
			else if(sTypeExpr.equals("saldo")){
				row=new Object[]{xml.getAttribute("act"),
						xml.getAttribute("mode"),xml.getAttribute("date"),
						xml.getAttribute("val"),xml.getAttribute("sc"),
						xml.getAttribute("su"),xml.getAttribute("st"),
						xml.getAttribute("an1"),xml.getAttribute("an2"),
						xml.getAttribute("an3")
				};
			}
			else if(sTypeExpr.equals("trn")){
				row=new Object[17];
				row[0]=xml.getAttribute("act");
				String sMode=xml.getAttribute("mode");
				// Maps an absent mode to the national-currency text, "H" to reference currency and
				// "V" to the specified currency; any other code leaves the cell null.
				if(sMode.equals(""))
					row[1]="В нац. валюте";
				else if(sMode.equals("H"))
					row[1]="В справ. валюте";
				else if(sMode.equals("V"))
					row[1]="В указанной валюте";
				// The period is optional; without it both date cells stay null.
				Element period=(Element)xml.getElementsByTagName("period").item(0);
				if(period!=null){
					row[2]=period.getAttribute("bdate");
					row[3]=period.getAttribute("edate");
				}
				row[4]=xml.getAttribute("val");
				// The first db and cr descendants supply interleaved pairs: columns 5/6 hold
				// debit/credit "sc", 7/8 "su", and so on up to 15/16 for "an3".
				Element xmlDB=(Element)xml.getElementsByTagName("db").item(0);
				Element xmlCR=(Element)xml.getElementsByTagName("cr").item(0);
				
				row[5]=xmlDB.getAttribute("sc");
				row[6]=xmlCR.getAttribute("sc");
				row[7]=xmlDB.getAttribute("su");
				row[8]=xmlCR.getAttribute("su");
				row[9]=xmlDB.getAttribute("st");
				row[10]=xmlCR.getAttribute("st");
				row[11]=xmlDB.getAttribute("an1");
				row[12]=xmlCR.getAttribute("an1");
				row[13]=xmlDB.getAttribute("an2");
				row[14]=xmlCR.getAttribute("an2");
				row[15]=xmlDB.getAttribute("an3");
				row[16]=xmlCR.getAttribute("an3");
				
			}
			tm.addRow(row);
			
		}
	}
}
/**
 * Обработчик закрытия диалоге обмена с переменной без
 * сохранения
 */
public void onClose(){
	// Discards edits; all writes to xmlVar happen only in onSave.
	dispose();
}

/**
 * Установить атрибут, если значение задано (не null)
 * @param xml ссылка на элемент для задания аттрибута
 * @param sAttr имя аттрибута
 * @param sVal сохраняемое значение
 */
private void setAttribute(Element xml,String sAttr,Object sVal){
	// A null cell leaves the attribute absent, while an empty string is still written; the cast
	// requires every non-null cell to be a String.
	if(sVal==null)
		return;
	xml.setAttribute(sAttr,(String)sVal );
}

/**
 * Операция сохранения значений переменной
 */
public void onSave(){
	
	try{
		// Commits a cell still being edited so its value reaches the model; when no cell is being
		// edited, getCellEditor returns null and the exception is caught, so saving continues.
		contextTabel.getCellEditor().stopCellEditing();
	}
	catch(Exception e){
		System.out.println("aaa");
	}
	xmlVar.setAttribute("name", txtName.getText().trim());
	xmlVar.setAttribute("rem", txtRem.getText().trim());
	xmlVar.setAttribute("typeexpr", sTypeExpr);
	// The NodeList is live, so children are removed from last to first; removing from the front
	// while the index grows would skip every other node.
	NodeList nodes=xmlVar.getChildNodes();
	int nNodeCount=nodes.getLength();
	for(int r=nNodeCount-1; r>=0;r--)
		xmlVar.removeChild(nodes.item(r));
	
	// Each entry is a Vector holding one row's cells in model column order.
	Vector vectVars=tm.getDataVector();
	
	for(int i=0;i<contextTabel.getRowCount();i++){
		Element xmlPer;
		Element xmlDB;
		Element xmlCR;
		Element xml=null;	
		Object[] row=((Vector)vectVars.elementAt(i)).toArray();
		if(sTypeExpr.equals("svls")||sTypeExpr.equals("svlcount")){
			// The child's tag is the type name itself: svls or svlcount.
			xml=xmlVar.getOwnerDocument().createElement(sTypeExpr);
			setAttribute(xml,"act",row[0]);
			setAttribute(xml,"bdate",row[1]);
			setAttribute(xml,"edate",row[2]);
			setAttribute(xml,"kod",row[3]);
		}
		if(sTypeExpr.equals("saldo")){
			xml=xmlVar.getOwnerDocument().createElement(sTypeExpr);
			setAttribute(xml,"act",row[0]);
			setAttribute(xml,"mode",row[1]);
			setAttribute(xml,"date",row[2]);
			setAttribute(xml,"val",row[3]);
			setAttribute(xml,"sc",row[4]);
			setAttribute(xml,"su",row[5]);
			setAttribute(xml,"st",row[6]);
			setAttribute(xml,"an1",row[7]);
			setAttribute(xml,"an2",row[8]);
			setAttribute(xml,"an3",row[9]);
		}
		if(sTypeExpr.equals("trn")){
			xml=xmlVar.getOwnerDocument().createElement(sTypeExpr);
			// A trn child holds period, db and cr elements, the same shape fillTable reads back.
			xmlPer=xmlVar.getOwnerDocument().createElement("period");
			xmlDB=xmlVar.getOwnerDocument().createElement("db");
			xmlCR=xmlVar.getOwnerDocument().createElement("cr");
			xml.appendChild(xmlPer);
			xml.appendChild(xmlDB);
			xml.appendChild(xmlCR);
			setAttribute(xml,"act",row[0]);
			// National currency, or no choice, writes no mode attribute, which fillTable reads
			// back as an empty string and shows as national currency.
			String sMode=(String)row[1];
			// режим не выбран - в национальной валюте, атрибут не задается
			if("В справ. валюте".equalsIgnoreCase(sMode))
				xml.setAttribute("mode","H");
			else if("В указанной валюте".equalsIgnoreCase(sMode))
				xml.setAttribute("mode", "V");
			
			setAttribute(xmlPer,"bdate",row[2]);
			setAttribute(xmlPer,"edate",row[3]);
			setAttribute(xml,"val",row[4]);
				
			setAttribute(xmlDB,"sc",row[5]);
			setAttribute(xmlCR,"sc",row[6]);
			setAttribute(xmlDB,"su",row[7]);
			setAttribute(xmlCR,"su",row[8]);
			setAttribute(xmlDB,"st",row[9]);
			setAttribute(xmlCR,"st",row[10]);
			setAttribute(xmlDB,"an1",row[11]);
			setAttribute(xmlCR,"an1",row[12]);
			setAttribute(xmlDB,"an2",row[13]);
			setAttribute(xmlCR,"an2",row[14]);
			setAttribute(xmlDB,"an3",row[15]);
			setAttribute(xmlCR,"an3",row[16]);
	
			
		}
		// Children are appended in model row order, so the saved order matches the table.
		xmlVar.appendChild(xml);
	}
	// The dialog closes only after the element has been fully rebuilt.
	dispose();
}


}
