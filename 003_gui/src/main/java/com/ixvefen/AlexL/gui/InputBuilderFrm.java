/*
 * Edits one XML element that describes an input dialog: its "mode" attribute lists the chosen
 * field codes, and its child elements define named variables. The constructor fills the left list
 * of available codes through buildGetDatPanel and fillModel. loadInputXML then stores the element
 * and moves the codes named in "mode" into the right-hand table, so it must run before onSave,
 * which rewrites that stored element. The arrow buttons move codes between the list and the table,
 * and each move passes the table's rows to varsCombo.fillCombo. onSave rebuilds the attribute and
 * every child element from the two tables and closes the frame.
 */
package com.ixvefen.AlexL.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InputBuilderFrm extends JFrame {

	static final long serialVersionUID = -1;

	/**
	 * Chosen fields. Column 0 holds the code and column 1 a Boolean "zero allowed" flag. The
	 * checkbox renderer casts column 1 directly, so every row added must put a Boolean there.
	 */
	JTable tableSel = new JTable();
	/**
	 * Codes not yet chosen. The move methods remove a code from one side as they add it to the
	 * other, so a moved code is held on one side only.
	 */
	DpInputListModel listModelAll = new DpInputListModel();
    DpInputTableModel tableModelSel = new DpInputTableModel();
    DefaultTableModel tableInputVarsModel = new DefaultTableModel();
    JPopupMenu tableMenu = new JPopupMenu();
    private JList listAll;
    
	/**
	 * Set only by loadInputXML and rewritten by onSave.
	 */
	private Element xmlInput;
	
	JTable varTableCtrl = new JTable();
    DpVarsInputCombo varsCombo = new DpVarsInputCombo();
    /**
     * Maps a stored variable value key to its display text. The combo shows the texts,
     * loadInputXML maps key to text, and onSave maps text back to key.
     */
    HashMap<String, String> textVarsMap = new HashMap<String, String>();
	public InputBuilderFrm(){
		setTitle("Настройка диалога отбора информации");
		GridLayout lm = new GridLayout(4,1,3,3);
		getContentPane().setLayout(new BorderLayout());
		Box ctrlPanel = Box.createVerticalBox();
		ctrlPanel.add(Box.createVerticalStrut(2));
		
		JLabel lbl = new JLabel("Поля ввода диалога");
		lbl.setForeground(Color.BLUE);
		ctrlPanel.add(lbl);
		ctrlPanel.add(Box.createVerticalStrut(2));
		Box getDatPanel = Box.createHorizontalBox();
		buildGetDatPanel(getDatPanel);
		ctrlPanel.add(getDatPanel);
				
		lbl = new JLabel("Переменные");
		lbl.setForeground(Color.BLUE);
		ctrlPanel.add(lbl);
		ctrlPanel.add(Box.createVerticalStrut(2));
		
		Box varsPannel = Box.createHorizontalBox();
		buildVarsPanel(varsPannel);
		ctrlPanel.add(varsPannel);
	
		getContentPane().add(ctrlPanel,BorderLayout.CENTER);
		
		JPanel btnPanel = new JPanel();
		JButton btnSave = new JButton("Сохранить");
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSave();				
			}
		});
		btnPanel.add(btnSave);
		// Cancel only disposes the frame and leaves the element unchanged.
		JButton btnCancel = new JButton("Отмена");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		btnPanel.add(btnCancel);
		getContentPane().add(btnPanel,BorderLayout.SOUTH);
	}
		
	/**
	 * Lays out, left to right, the available list, the four move buttons and the chosen-fields
	 * table.
	 */
	public void buildGetDatPanel(Box parent){
		parent.add(Box.createHorizontalStrut(8));
        listAll = new JList();
        listAll.setModel(listModelAll);
        parent.add(new JScrollPane(listAll));
        Box buttonBox = Box.createVerticalBox();
        parent.add(Box.createHorizontalStrut(4));	
        parent.add(buttonBox);
        Font font = new Font("",Font.BOLD, 14);
        JButton toRightBtn = new JButton(">  ");
        toRightBtn.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		toRigth();
        	}
        });
        toRightBtn.setFont(font);

        JButton toRightAllBtn = new JButton(">>");
        toRightAllBtn.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		toRigthAll();
        	}
        });
        toRightAllBtn.setFont(font);

        JButton toLeftBtn = new JButton("<  ");
        toLeftBtn.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		toLeft();
        	}
        });
        toLeftBtn.setFont(font);

        JButton toLeftAllBtn = new JButton("<<");
        toLeftAllBtn.setFont(font);
        toLeftAllBtn.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		toLeftAll();
        	}
        });

        parent.add(Box.createHorizontalStrut(4));
        buttonBox.add(toRightBtn);
        buttonBox.add(Box.createRigidArea(new Dimension(2,2)));
        buttonBox.add(toRightAllBtn);
        buttonBox.add(Box.createRigidArea(new Dimension(2,2)));
        buttonBox.add(toLeftBtn);
        buttonBox.add(Box.createRigidArea(new Dimension(2,2)));
        buttonBox.add(toLeftAllBtn);
        
        tableSel.setModel(tableModelSel);
        parent.add(new JScrollPane(tableSel));
        parent.add(Box.createHorizontalStrut(8));
        // Must come after setModel above, because fillModel adds the two columns to tableModelSel
        // and then fetches column 1 from tableSel's column model.
        fillModel();
    }
	/**
	 * Builds the variables table with name, value and description columns, a right-click menu and
	 * key shortcuts for adding and deleting rows.
	 */
	public void buildVarsPanel(Box parent){
		parent.add(Box.createHorizontalStrut(8));
        JScrollPane scrollPane = new JScrollPane(varTableCtrl);
        parent.add(scrollPane);
        // Listening on the scroll pane as well as on the table lets a right-click outside the rows
        // open the same menu.
        scrollPane.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e){
        		if(e.getButton() == MouseEvent.BUTTON3){
        			tableMenu.show(varTableCtrl,e.getX(),e.getY());
        		}
        	}
        });

        parent.add(Box.createHorizontalStrut(8));

        varTableCtrl.setModel(tableInputVarsModel);
        tableInputVarsModel.addColumn("Переменная");
        tableInputVarsModel.addColumn("Значение");
        tableInputVarsModel.addColumn("Описание");

        varTableCtrl.addKeyListener(new KeyAdapter() {
        	public void keyPressed(KeyEvent e){
        		// One key code appends an empty row and the other deletes the selected rows.
        		if(e.getKeyCode()==155){
        			addVars();
        		}else if(e.getKeyCode()==127){
        			delVars();
        		}
        	}
        });
        JMenuItem miAdd = new JMenuItem("Добавить переменную");
        miAdd.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent ae){
        	 addVars();
        	}
        });
        tableMenu.add(miAdd);
        
        JMenuItem miDel = new JMenuItem("Удалить");
        miDel.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent ae){
        		delVars();
        	}
        });
        tableMenu.add(miDel);
        varTableCtrl.add(tableMenu);
        varTableCtrl.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e){
        		if(e.getButton() == MouseEvent.BUTTON3){
        			tableMenu.show(varTableCtrl,e.getX(),e.getY());
        		}
        	}

        });
     // Must follow the addColumn calls so that column 1 exists. Cells in that column are edited
     // through varsCombo, so they hold display text from textVarsMap, not the key; onSave
     // translates the text back.
     varTableCtrl.getColumnModel().getColumn(1).setCellEditor(
    		                    new DefaultCellEditor(varsCombo));
     varTableCtrl.addFocusListener(new FocusAdapter() {
    	 @Override
    	 public void focusGained(FocusEvent e){
    		 System.out.println("focus");    
    	 }
     });
     varTableCtrl.getTableHeader().setReorderingAllowed(false);
	}
	/**
	 * Removes rows from the highest selected index down, because removing a lower row first would
	 * shift the later indices. With rows 1 and 3 selected, row 3 goes first, then row 1.
	 */
	private void delVars(){
		int[] inds = varTableCtrl.getSelectedRows();
        for(int i = inds.length - 1;i>=0;i--){
        	tableInputVarsModel.removeRow(inds[i]);
        }
	}
	/**
	 * A new row has an empty name, so onSave skips it until a name is typed in.
	 */
	private void addVars(){
		tableInputVarsModel.addRow(new Object[]{"","",""});
	}
	/**
	 * Fills both text maps and the available-codes list. textMap labels the field codes, and
	 * textVarsMap labels the variable values offered in the combo. The list keeps the order of the
	 * addElement calls. No code here ends in "0", which matters because that suffix marks the zero
	 * flag in the mode string.
	 */
	public void fillModel(){
		HashMap<String, String> textMap = new HashMap<String, String>();
	    textMap.put("rsplit", "Разбивать строки");
    	textMap.put("fast", "Быстрый расчет");
    	textMap.put("CenaPost", "Расчет по ценам поставщика");
    	textMap.put("com", "Комментарий");
    	textMap.put("tdnop", "Шаблон (документ операция)");
    	textMap.put("td", "Шаблон");
    	textMap.put("dat", "Дата");
    	textMap.put("d", "Номер документа");
    	textMap.put("q", "Сумма");
    	textMap.put("k", "Корреспонденция счетов");
    	textMap.put("r", "Период");
    	textMap.put("n", "Номенклатура");
    	textMap.put("c", "Цена");
    	textMap.put("c_spr", "Справочная цена");
    	textMap.put("p", "Подразделение");
    	textMap.put("m", "МОЛ");
    	textMap.put("su", "Счет и субсчет");
    	textMap.put("s", "Счет");
    	textMap.put("o", "Контрагент");
    	textMap.put("v", "Валюта");
    	textMap.put("t", "Поставщик");
    	textMap.put("T", "Покупатель");
    	textMap.put("P", "Подразделение(куда)");
    	textMap.put("M", "МОЛ(куда)");
    	textMap.put("SU", "Счет и субсчет(куда)");
    	textMap.put("S", "Счет(куда)");
    	textMap.put("RS", "Расчетный счет");
    	textMap.put("FrmDocType", "№ корректировачного док-та");
    	textMap.put("FrmDocCnt", "№ док-та в периоде");
    	textMap.put("FrmDocStan", "Состояние док-та");

    	textVarsMap.put("rsplit", "Разбивать строки");
    	textVarsMap.put("fast", "Быстрый расчет");
    	textVarsMap.put("CenaPost", "Расчет по ценам поставщика");
    	textVarsMap.put("com", "Комментарий");
    	textVarsMap.put("fdoc", "Шаблон документ");
    	textVarsMap.put("fnop", "Операция документ");
    	textVarsMap.put("fdat", "Дата");
    	textVarsMap.put("fsum", "Сумма");
    	textVarsMap.put("fdoc_num", "Номер документа");    
    	textVarsMap.put("fdb_sc", "Дебет счет");
    	textVarsMap.put("fdb_su", "Дебет субсчет");
    	textVarsMap.put("fdb_st", "Дебет статья");
    	textVarsMap.put("fdb_cl1", "Дебет аналитика1");
    	textVarsMap.put("fcr_sc", "Кредит счет");
    	textVarsMap.put("fcr_su", "Кредит субсчет");
    	textVarsMap.put("fcr_st", "Кредит статья");
    	textVarsMap.put("fcr_cl1", "Кредит аналитика1");
    	textVarsMap.put("dat1", "Дата начала");
    	textVarsMap.put("dat2", "Дата конца");
    	textVarsMap.put("fnmk", "Код номенклатура");
    	textVarsMap.put("fcena", "Цена");
    	textVarsMap.put("fvcena", "Справочная цена");
    	textVarsMap.put("fpodr", "Подразделение");
    	textVarsMap.put("fmol", "МОЛ");
    	textVarsMap.put("fsc", "Счет");
    	textVarsMap.put("fsu", "Субсчет");
    	textVarsMap.put("fst", "Статья");
    	textVarsMap.put("forg", "Контрагент");
    	textVarsMap.put("fval", "Валюта");
    	textVarsMap.put("codv", "Код валюта");
    	textVarsMap.put("fpost", "Поставщик");
    	textVarsMap.put("fpok", "Покупатель");
    	textVarsMap.put("fpodrto", "Подразделение(куда)");
    	textVarsMap.put("fmolto", "МОЛ(куда)");
    	textVarsMap.put("fscto", "Счет и субсчет(куда)");
    	textVarsMap.put("fsuto", "Счет(куда)");
    	
    	textVarsMap.put("frs", "Расчетный счет");
    	textVarsMap.put("fmfo", "МФО");
    	textVarsMap.put("frs_nom", "Номер расчетного счета");

    	textVarsMap.put("FrmDocType", "№ корректировачного док-та");
    	textVarsMap.put("FrmDocCnt", "№ док-та в периоде");
    	textVarsMap.put("FrmDocStan", "Состояние док-та");

    	varsCombo.setTextMap(textVarsMap);

        listModelAll.addElement("rsplit");
        listModelAll.addElement("fast");
        listModelAll.addElement("CenaPost");
        listModelAll.addElement("com");
        listModelAll.addElement("tdnop");
        listModelAll.addElement("td");
        listModelAll.addElement("dat");
        listModelAll.addElement("d");
        listModelAll.addElement("q");
        listModelAll.addElement("k");
        listModelAll.addElement("r");
        listModelAll.addElement("n");
        listModelAll.addElement("c");
        listModelAll.addElement("c_spr");
        listModelAll.addElement("p");
        listModelAll.addElement("m");
        listModelAll.addElement("su");
        listModelAll.addElement("s");
        listModelAll.addElement("o");
        listModelAll.addElement("v");
        listModelAll.addElement("t");
        listModelAll.addElement("T");
        listModelAll.addElement("P");
        listModelAll.addElement("M");
        listModelAll.addElement("SU");
        listModelAll.addElement("S");
        listModelAll.addElement("FrmDocType");
        listModelAll.addElement("FrmDocCnt");
        listModelAll.addElement("FrmDocStan");
        listModelAll.setHashMap(textMap);
        tableModelSel.addColumn("Поле ввода");
        tableModelSel.addColumn("Возможен 0");
        tableModelSel.setHashMap(textMap);
        // Column 1 edits and renders as a checkbox. The renderer reuses one JCheckBox for every
        // cell and sets its state from that cell's Boolean before returning it.
        tableSel.getColumnModel().getColumn(1)
        .setCellEditor(new DefaultCellEditor(new JCheckBox()));
        tableSel.getColumnModel().getColumn(1).setCellRenderer(new TableCellRenderer(){
        	JCheckBox cb = new JCheckBox();
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				cb.setSelected(((Boolean)value).booleanValue());
				if(column == 1){
				  return cb;
				}
				return null;
			}
        });
        tableSel.getTableHeader().setReorderingAllowed(false);
    }
	/**
	 * Joins the chosen codes with commas and appends "0" where zero is allowed, so rows ("dat",
	 * true) and ("q", false) give "dat0,q". It then clears every child node and writes one element
	 * for each named variable.
	 */
	public void onSave(){
		String sGetDat = "";
		Vector vect = tableModelSel.getDataVector();
		for(int i=0; i < tableModelSel.getRowCount() ;i++){
			String item = (String) ((Vector)vect.elementAt(i)).elementAt(0);
		    Boolean allowNull = (Boolean) ((Vector)vect.elementAt(i)).elementAt(1);
		    if(allowNull.booleanValue()){
		    	item += "0";
		    }
		    if(i > 0){
		    	sGetDat += ",";
		    }
		    sGetDat += item;
		}
		System.out.println(sGetDat);
		xmlInput.setAttribute("mode",sGetDat);
		// Удаление переменных
		NodeList nodes = xmlInput.getChildNodes();
		int nNodeCount = nodes.getLength();
		// The NodeList from getChildNodes is live, so the loop removes nodes from the end;
		// counting up would skip nodes as the list shrinks. Every child is removed, text nodes
		// included.
		for(int r= nNodeCount - 1; r >= 0 ;r--){
			xmlInput.removeChild(nodes.item(r));
		}
	    
		// Переменные
		try{
		  // Commits a value still being typed so that the model holds it. When no cell is being
		  // edited, getCellEditor returns null and the resulting exception is swallowed.
		  varTableCtrl.getCellEditor().stopCellEditing();
		}catch(Exception e){}
		Vector vectVars = tableInputVarsModel.getDataVector();
		for(int i=0; i < tableInputVarsModel.getRowCount(); i++){
			Vector row = (Vector)vectVars.elementAt(i);
			String sVarName = (String) row.elementAt(0);
			// Rows with a null or empty name are skipped entirely.
			if(sVarName != null && !sVarName.equals("")){
				String sVarRem = (String) row.elementAt(2);
				String sTextValue = (String) row.elementAt(1);
				String sValue = null;
				
				// Reverse lookup from display text to key. The first key found in HashMap
				// iteration order wins, and a row whose text matches no key writes no element.
				Object[] keys = textVarsMap.keySet().toArray();
				for(int j =0 ; j < keys.length; j++){
					if(sTextValue.equals(textVarsMap.get(keys[j]))){
						sValue = (String) keys[j];
						break;
					}
				}
				
				if(sValue != null){
				  // The variable name becomes the element's tag name, and the key and the
				  // description go in its "value" and "rem" attributes.
				  Element xmlVar = xmlInput.getOwnerDocument().createElement(sVarName);
				  xmlVar.setAttribute("value",sValue);
				  xmlVar.setAttribute("rem",sVarRem);
				  xmlInput.appendChild(xmlVar);
				}
			}
		}
		this.dispose();
	}	
	/**
	 * Copies every selected code back to the available list before removing any row, since removal
	 * would shift the indices in inds. Rows are then removed from the highest index down.
	 */
	public void toLeft(){
        int[] inds = tableSel.getSelectedRows();
        Vector vect = tableModelSel.getDataVector();
        for(int i=0; i < inds.length; i++){
            Object item = ((Vector)vect.elementAt(inds[i])).elementAt(0);
            listModelAll.addElement(item);
        }
        for(int i = inds.length-1; i>=0;i--){
        	tableModelSel.removeRow(inds[i]);
        }
        // заполнение варианта переменных
        varsCombo.fillCombo(vect);
    }
    /**
     * Codes moved back are appended to the end of the available list rather than returned to their
     * first position. The combo is emptied directly because no rows remain.
     */
    public void toLeftAll(){
        Vector vect = tableModelSel.getDataVector();
        for(int i=0; i < tableModelSel.getRowCount(); i++){
            Object item = ((Vector)vect.elementAt(i)).elementAt(0);
            listModelAll.addElement(item);
        }        
        for(int i= tableModelSel.getRowCount() - 1 ; i >= 0 ; i--){
        	tableModelSel.removeRow(i);
        }
        varsCombo.removeAllItems();
    }
    /**
     * Selected values are collected first because removing them from the list one by one would
     * shift the remaining indices. Each moved code starts with a false zero flag.
     */
    public void toRigth(){
        int[] idxs = listAll.getSelectedIndices();
        Object[] selObj = new Object[idxs.length];
        for(int i = 0; i < idxs.length; i++){
            selObj[i] = listModelAll.elementAt(idxs[i]);
        }
        for(int i = 0; i < selObj.length; i++){
            tableModelSel.addRow(new Object[]{selObj[i], Boolean.FALSE});
            listModelAll.removeElement(selObj[i]);
        }
        // заполнение варианта переменных
        varsCombo.fillCombo(tableModelSel.getDataVector());
    }
    /**
     * Takes a snapshot with toArray before the list is emptied; every code lands in the table with
     * a false flag.
     */
    public void toRigthAll(){
    	Object[] objs = listModelAll.toArray();
    	for(int i=0;i<objs.length;i++){
    		tableModelSel.addRow(new Object[]{objs[i],Boolean.FALSE});	
    	}
    	listModelAll.removeAllElements();
        // заполнение варианта переменных
        varsCombo.fillCombo(tableModelSel.getDataVector());
    } 
	/**
	 * Reads the element back: "dat0,q" yields rows ("dat", true) and ("q", false), and each code
	 * is removed from the available list. Blank entries, as in "dat,,q", are skipped, and an empty
	 * attribute yields no rows because the split is skipped.
	 */
	public void loadInputXML(Element input){
		xmlInput = input;
		String sMode = xmlInput.getAttribute("mode");
		String[] arr = new String[0];
		if(!sMode.equals("")){
			// выделение доступных полей
			arr = sMode.split(",");
		}
		for(int i=0; i < arr.length ; i++){
			String sElMod = arr[i].trim();
			if(sElMod.equals("")){
				continue;
			}
			Boolean alowNull = Boolean.FALSE;
			// A trailing "0" is taken as the zero flag and cut off, so "dat0" becomes "dat" with
			// the flag set.
			if(sElMod.endsWith("0")){
				sElMod = sElMod.substring(0,sElMod.length() - 1);
				alowNull = Boolean.TRUE;
			}
			tableModelSel.addRow(new Object[]{sElMod,alowNull});
			listModelAll.removeElement(sElMod);
		}
		// загрузка переменных
		NodeList nodes = xmlInput.getChildNodes();
		for(int i=0; i <nodes.getLength(); i++){
			// Only element children count, and text nodes between them are ignored. A variable
			// whose value key has no entry in textVarsMap is not shown. onSave removes every child
			// and therefore does not write that variable back.
			if(nodes.item(i) instanceof Element){
				Element vars = (Element) nodes.item(i);
				String sVar = vars.getNodeName();
				String sValue = vars.getAttribute("value");
				String sTextValue = textVarsMap.get(sValue);
				if(sTextValue != null){
				  String sRem = vars.getAttribute("rem");
				  tableInputVarsModel.addRow(new Object[]{sVar,sTextValue,sRem});
				}
			}
		}
		// заполнение варианта переменных
        varsCombo.fillCombo(tableModelSel.getDataVector());
	}
}
