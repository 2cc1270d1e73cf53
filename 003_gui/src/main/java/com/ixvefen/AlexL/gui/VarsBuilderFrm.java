/*
 * A Swing window for editing a list of variable definitions stored as child elements of a DOM
 * element. loadVarsXML deep-copies the given element and shows one table row per child element,
 * with the child itself kept in a hidden sixth model column. Side buttons add, copy, delete,
 * reorder and edit rows; editing opens a separate editor window chosen by the row's type. onSave
 * rebuilds the copy's children from the rows and puts the copy into the original's parent in place
 * of the original. The constructor must run before loadVarsXML, and loadVarsXML before adding or
 * saving, since those steps read the fields it sets.
 */
package com.ixvefen.AlexL.gui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VarsBuilderFrm extends JFrame {

    static final long serialVersionUID = -1l;

    JTable varsTable = new JTable();
    DefaultTableModel varsTableModel = new DefaultTableModel();

    /**
     * xmlOldVars is the element passed to loadVarsXML and is left unchanged until onSave swaps it
     * out; xmlVars is its deep copy, and the table rows hold that copy's children.
     */
    Element xmlOldVars = null;
    Element xmlVars = null;

    /**
     * Maps a stored typeexpr code to its display label; onSave uses it in reverse, while
     * getExprType has its own fixed copy of the same pairs, so both must change together.
     */
    HashMap<String, String> typeExprMap = new HashMap<String, String>();
    /**
     * Serves as the cell editor of the type column, so users can only pick one of the labels added
     * in initTable.
     */
    JComboBox varsTypeCombo = new JComboBox();

    public VarsBuilderFrm() {
        setTitle("Настройка переменных");
        getContentPane().setLayout(new BorderLayout());

        JPanel ctrlPanel = new JPanel();
        ctrlPanel.setLayout(new BorderLayout());
        ctrlPanel.add(new JScrollPane(varsTable), BorderLayout.CENTER);

        ctrlPanel.add(buildButtonsVarsBox(), BorderLayout.EAST);
        getContentPane().add(ctrlPanel, BorderLayout.CENTER);

        JPanel btnPanel = new JPanel();
        JButton btnSave = new JButton("Сохранить");
        btnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSave();
            }
        });
        btnPanel.add(btnSave);
        JButton btnCancel = new JButton("Отмена");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        btnPanel.add(btnCancel);

        getContentPane().add(btnPanel, BorderLayout.SOUTH);

        // Fills typeExprMap, which loadVarsXML needs to turn stored type codes into labels.
        initTable();
    }

    /**
     * Stacks the six buttons vertically with 3-pixel gaps, pads them with 5-pixel struts on both
     * sides, and wires each one to its on... handler.
     */
    public Box buildButtonsVarsBox() {
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalStrut(5));
        Box btnBox = Box.createVerticalBox();

        JButton btnAdd = new JButton ("Добавить   ");
        btnBox.add(btnAdd);

        btnBox.add(Box.createVerticalStrut(3));
        JButton btnEdit = new JButton ("Изменить    ");
        btnBox.add(btnEdit);

        btnBox.add(Box.createVerticalStrut(3));
        JButton btnCopy = new JButton ("Копировать");
        btnBox.add(btnCopy);

        btnBox.add(Box.createVerticalStrut(3));
        JButton btnDel = new JButton ("Удалить     ");
        btnBox.add(btnDel);

        btnBox.add(Box.createVerticalStrut(3));
        JButton btnUp = new JButton ("Вверх          ");
        btnBox.add(btnUp);

        btnBox.add(Box.createVerticalStrut(3));
        JButton btnDown = new JButton ("Вниз            ");
        btnBox.add(btnDown);

        btnAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAddVar();
            }
        });

        btnDel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDelVar();
            }
        });

        btnEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onEditVar();
            }
        });

        btnCopy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCopyVar();
            }
        });

        btnUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onVarUp();
            }
        });

        btnDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onVarDown();
            }
        });

        box.add(btnBox);
        box.add(Box.createHorizontalStrut(5));
        return box;
    }

    public void onAddVar() {
        // The element is created in the document that owns the original variables, so onSave can
        // append it to the copy; it has no attributes until an edit or save.
        Element var = xmlOldVars.getOwnerDocument().createElement("var");
        // A new row starts with an empty name and the expression type label.
        varsTableModel.addRow(new Object[] {"", "Выражение","","","", var});
        varsTable.requestFocus();
        varsTable.setRowSelectionInterval(varsTable.getRowCount()-1,varsTable.getRowCount()-1);
        Rectangle rect = varsTable.getCellRect(varsTable.getRowCount()-1,1,true);
        varsTable.scrollRectToVisible(rect);
    }

    public void onCopyVar() {
        try{
            // Commits any cell still being edited so its value is in the model; when nothing is
            // being edited getCellEditor returns null, and the resulting exception is ignored.
            varsTable.getCellEditor().stopCellEditing();
        }catch(Exception ex){};
        int nSel = varsTable.getSelectedRow();
        if (nSel==-1) return;
        Vector row = (Vector)varsTableModel.getDataVector().elementAt(nSel);
        String sTypeName = (String)row.elementAt(1);
        String sVarName   = (String)row.elementAt(0);
        String sRow       = (String)row.elementAt(2);
        String sFormat    = (String)row.elementAt(3);
        String sVarRem    = (String)row.elementAt(4);
        Element xmlVar    = (Element)row.elementAt(5);
        // A deep clone gives the copy its own element, so editing one row never changes the other;
        // the copy's name cell is left empty.
        Element var = (Element)xmlVar.cloneNode(true);
        varsTableModel.addRow(new Object[] {"", sTypeName,sRow,sFormat,sVarRem,var});

        varsTable.requestFocus();
        varsTable.setRowSelectionInterval(varsTable.getRowCount()-1,varsTable.getRowCount()-1);
        Rectangle rect = varsTable.getCellRect(varsTable.getRowCount()-1,1,true);
        varsTable.scrollRectToVisible(rect);
    }

    public void onVarUp() {
        int nSel = varsTable.getSelectedRow();
        // Covers both no selection (-1) and the first row, which cannot move up.
        if (nSel<=0) return;
        varsTableModel.moveRow(nSel, nSel, nSel-1);
        varsTable.setRowSelectionInterval(nSel-1,nSel-1);
        Rectangle rect = varsTable.getCellRect(nSel-1,1,true);
        varsTable.scrollRectToVisible(rect);
    }

    public void onVarDown() {
        int nSel = varsTable.getSelectedRow();
        // Does nothing with no selection or when the last row is selected.
        if (nSel<0 || nSel==varsTable.getRowCount()-1) return;
        varsTableModel.moveRow(nSel, nSel, nSel+1);
        varsTable.setRowSelectionInterval(nSel+1,nSel+1);
        Rectangle rect = varsTable.getCellRect(nSel+1,1,true);
        varsTable.scrollRectToVisible(rect);
    }

    public void onDelVar() {
        int [] inds = varsTable.getSelectedRows();
        // Removes rows from the highest index down so earlier indices stay valid; with rows 1 and
        // 3 selected, removing 1 first would shift row 3 to 2 and delete the wrong row.
        for(int i=inds.length-1;i>=0;i--)
            varsTableModel.removeRow(inds[i]);
    }

    public void onEditVar() {
        try{
            varsTable.getCellEditor().stopCellEditing();
        }catch(Exception ex){};
        int nSel = varsTable.getSelectedRow();
        if (nSel==-1) return;
        Vector row = (Vector)varsTableModel.getDataVector().elementAt(nSel);
        String sTypeName = (String)row.elementAt(1);
        String sVarName   = (String)row.elementAt(0);
        String sVarRem    = (String)row.elementAt(4);
        Element xmlVar    = (Element)row.elementAt(5);
        // Turns the type label shown in the row into a code, e.g. "Оборот" becomes "trn".
        String sType      = getExprType(sTypeName);

        // Writes the current type onto the element before the editor window reads it.
        xmlVar.setAttribute("typeexpr", sType);

        // Expression variables get the expression editor; all other types share the table editor,
        // with a 750-pixel-wide window for "trn" and 400 for the rest.
        if (sType.equalsIgnoreCase("expr")) {
            EditExprVarFrm frm = new EditExprVarFrm(this);
            frm.loadVar(sVarName, sVarRem, xmlVar);
            frm.pack();
            frm.setVisible(true);
        } else {
            EditTableVarFrm frm = new EditTableVarFrm(this);
            frm.loadVar(sVarName, sVarRem, xmlVar);
                 if (sType.equals("trn")) frm.setSize(750,350);
            else frm.setSize(400,350);
            frm.setVisible(true);
        }

        // Copies name and rem back from the element's attributes into the row's data vector, so
        // values set in the editor show in the table.
        row.set(0, xmlVar.getAttribute("name"));
        row.set(4, xmlVar.getAttribute("rem"));
        varsTable.setRowSelectionInterval(nSel,nSel);
        varsTable.requestFocus();
    }

    /**
     * Fixed reverse of typeExprMap: "Сальдо" gives "saldo", and any label not listed, including
     * "Выражение" itself, gives "expr".
     */
    public String getExprType ( String nazvType ) {
        if (nazvType.equals("Оборот"))            return "trn";
        if (nazvType.equals("Сальдо"))            return "saldo";
        if (nazvType.equals("Сумма по ЛС"))        return "svls";
        if (nazvType.equals("Количество по ЛС")) return "svlcount";
        return "expr";
    }

    public void initTable() {
        // Each code/label pair goes into the map and the combo in the same order, so the combo
        // lists labels in that order.
        typeExprMap.put("expr",    "Выражение");
        varsTypeCombo.addItem("Выражение");

        typeExprMap.put("trn",     "Оборот");
        varsTypeCombo.addItem("Оборот");

        typeExprMap.put("saldo",   "Сальдо");
        varsTypeCombo.addItem("Сальдо");

        typeExprMap.put("svls",    "Сумма по ЛС");
        varsTypeCombo.addItem("Сумма по ЛС");

        typeExprMap.put("svlcount","Количество по ЛС");
        varsTypeCombo.addItem("Количество по ЛС");

        varsTableModel.addColumn("Переменная");
        varsTableModel.addColumn("Tип");
        varsTableModel.addColumn("Рядок");
        varsTableModel.addColumn("Формат");
        varsTableModel.addColumn("Описание");
        varsTableModel.addColumn("xml");

        varsTable.setModel(varsTableModel);
        // Column 1 (type) is edited with the combo; other visible columns use the default text
        // editor.
        varsTable.getColumnModel().getColumn(1).setCellEditor( new DefaultCellEditor(varsTypeCombo));
        // the xml column stays in the model but is hidden from the view
        varsTable.removeColumn(varsTable.getColumnModel().getColumn(5));
        // Widths apply to view columns 0 to 4, i.e. after the xml column was removed from the
        // view.
        varsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        varsTable.getColumnModel().getColumn(0).setPreferredWidth(80);
        varsTable.getColumnModel().getColumn(1).setPreferredWidth(90);
        varsTable.getColumnModel().getColumn(2).setPreferredWidth(90);
        varsTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        varsTable.getColumnModel().getColumn(4).setPreferredWidth(350);
        varsTable.getTableHeader().setReorderingAllowed(false);
    }

    public void loadVarsXML ( Element xml ) {
        // Rows reference children of this copy, so table edits and editor windows change only the
        // copy until onSave.
        xmlVars = (Element)xml.cloneNode(true);
        xmlOldVars = xml;
        NodeList nodes = xmlVars.getChildNodes();

        for(int i=0;i<nodes.getLength();i++) {
            // Text and other non-element children are skipped and get no row.
            if (nodes.item(i) instanceof Element) {
                Element xmlVar = (Element)nodes.item(i);
                String sVarName   = xmlVar.getAttribute("name");
                String sVarType   = xmlVar.getAttribute("typeexpr");
                String sRow       = xmlVar.getAttribute("numrow");
                String sFormat    = xmlVar.getAttribute("format");
                // A missing attribute reads as an empty string, which has no map entry, so it and
                // any unknown code show as the expression label.
                String sVarTypeName = (String)typeExprMap.get(sVarType);
                if (sVarTypeName==null)
                    sVarTypeName = "Выражение";
                String sVarRem    = xmlVar.getAttribute("rem");
                varsTableModel.addRow(new Object[]{sVarName,sVarTypeName,sRow,sFormat,sVarRem,xmlVar});
            }
        }
    }

    public void onSave() {
        try{
            varsTable.getCellEditor().stopCellEditing();
        }catch(Exception ex){};

        // Removes every child of the copy, including whitespace text; the loop runs from the end
        // because the NodeList is live and shrinks as children are removed.
        NodeList nodes = xmlVars.getChildNodes();
        int nNodeCount = nodes.getLength();
        for(int r=nNodeCount-1;r>=0;r--) xmlVars.removeChild(nodes.item(r));

        Vector rows = varsTableModel.getDataVector();
        // Appending each row's element in table order makes the row order the document order;
        // elements of deleted rows are never re-appended, so they drop out.
        for(int i=0;i<rows.size();i++)
        {
            Vector row = (Vector)rows.elementAt(i);
            Element xmlVar = (Element)row.elementAt(5);
            String sName = (String)row.elementAt(0);
            xmlVar.setAttribute("name",sName);

            String sVarRem = (String)row.elementAt(4);
            if (sVarRem!=null)
                xmlVar.setAttribute("rem",sVarRem);

            String sRow = (String)row.elementAt(2);
            if (sRow!=null)
                xmlVar.setAttribute("numrow",sRow);

            String sFormat= (String)row.elementAt(3);
            if (sFormat!=null)
                xmlVar.setAttribute("format",sFormat);

            String sExprType = (String)row.elementAt(1);
            // Reverse lookup from label to code; if no label matches, typeexpr keeps whatever
            // value the element already had.
            Object[] keys = typeExprMap.keySet().toArray();
            for(int j=0;j<keys.length;j++)
                if (sExprType.equals(typeExprMap.get(keys[j])))
                { xmlVar.setAttribute("typeexpr",(String)keys[j]);  break; }

            xmlVars.appendChild(xmlVar);
        }

        // The original must have an Element parent; after replaceChild the original is detached
        // and the edited copy takes its place.
        Element parent = (Element)xmlOldVars.getParentNode();
        parent.replaceChild(xmlVars, xmlOldVars);
        dispose();
    }
}
