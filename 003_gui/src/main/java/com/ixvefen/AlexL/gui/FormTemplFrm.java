/*
 * Window for editing a list of form templates kept as child elements of an XML element.
 * loadFormsXML copies each element child's file and rem attributes into a two-column table; rows
 * are added with Insert or the popup menu and removed with Delete or the menu. onSave replaces all
 * children of that element with new form elements built from the rows that name a file and closes
 * the window, so loadFormsXML must be called before saving, while Cancel closes without touching
 * the XML.
 */
package com.ixvefen.AlexL.gui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Виджет редактирования списка форм шаблонов механизма
 * формирования отчетности
 *
 */
@SuppressWarnings("serial")
public class FormTemplFrm extends JFrame {

    // таблица форм
    JTable formsTable = new JTable();
    // модель таблицы форм
    DefaultTableModel formsTableModel = new DefaultTableModel();
    // вспомогательное меню
    JPopupMenu tableMenu = new JPopupMenu();

    static final long serialVersionUID = -1L;

    // XML-узел списка форм
    Element xmlForms = null;

    /**
     * dir is only the starting directory for the file chooser of the file column, passed on
     * through initTable.
     */
    public FormTemplFrm(File dir) {
        super();

        setTitle("Шаблоны форм");

        getContentPane().setLayout(new BorderLayout());
        JPanel ctrlPanel = new JPanel();

        ctrlPanel.setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane(formsTable);

        ctrlPanel.add(scrollPane, BorderLayout.CENTER);

        JMenuItem miAdd = new JMenuItem("Добавить");
        miAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               onAdd();
            }
        });
        tableMenu.add(miAdd);

        JMenuItem miDel = new JMenuItem("Удалить");
        miDel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // удаляем выбранные строки
                int [] inds = formsTable.getSelectedRows() ;
                // Rows are removed from the highest selected index down, since each removal shifts
                // later rows up; for selected rows 1 and 3, removing 1 first would make index 3
                // point at the former row 4.
                for (int i = inds.length - 1; i >= 0 ; i--) {
                    formsTableModel.removeRow(inds[i]);
                }
            }
        });
        tableMenu.add(miDel);
        formsTable.add(tableMenu);

        // Insert and Delete do the same as the popup menu's two items.
        formsTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_INSERT) {
                    onAdd();
                } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    int [] inds = formsTable.getSelectedRows() ;
                    for (int i = inds.length - 1; i >= 0 ; i--) {
                        formsTableModel.removeRow(inds[i]);
                    }
                }
            }
        });

        // Right-clicks on the scroll pane open the same menu, with the event's coordinates used
        // unchanged as a position on the table.
        scrollPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    tableMenu.show(formsTable, e.getX(), e.getY());
                }
            }
        });

        formsTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        tableMenu.show(formsTable, e.getX(), e.getY());
                    }
                }
        });


        getContentPane().add(ctrlPanel, BorderLayout.CENTER);

        JPanel btnPanel = new JPanel();
        JButton btnSave = new JButton("Сохранить");
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSave();
            }
        });
        btnPanel.add(btnSave);

        JButton btnCancel = new JButton("Отмена");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FormTemplFrm.this.dispose();
            }});
        btnPanel.add(btnCancel);
        getContentPane().add(btnPanel, BorderLayout.SOUTH);


        initTable(dir);
    }


    /**
     * процедура добавление формы
     */
    public void onAdd() {
         // A new row starts with an empty file and description, is selected and scrolled into
         // view; if its file stays empty, onSave drops it.
         formsTableModel.addRow(new Object[] {"",""});
         formsTable.setRowSelectionInterval(formsTable.getRowCount() - 1, formsTable.getRowCount() - 1);
         Rectangle rect = formsTable.getCellRect(formsTable.getRowCount() - 1, 1, true);
         formsTable.scrollRectToVisible(rect);
    }


    /**
     * процедура инициализации списка форм
     *
     * @param input - дескриптор списка форм
     */
    public void loadFormsXML(Element input) {
        // Rows are appended to whatever the table already holds; non-element children such as
        // whitespace text are skipped.
        xmlForms = input;
        NodeList nodes = xmlForms.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Element form;
            if (nodes.item(i) instanceof Element) {
                form = (Element)nodes.item(i);
                String sForm = form.getAttribute("file");
                String sRem = form.getAttribute("rem");

                formsTableModel.addRow(new Object[] {sForm, sRem});
            }
        }
    }

    /**
     * процедура сохранения изменений по перечню форм
     *
     */
    public void onSave() {
        // удаляем все формы, а потом создаем их заново
        NodeList nodes = xmlForms.getChildNodes();
        int nNodeCount = nodes.getLength();
        // The list from getChildNodes is live, so children are removed from the end, which keeps
        // each index valid while it shrinks; text nodes are removed as well.
        for (int r = nNodeCount - 1; r >= 0; r--) {
            xmlForms.removeChild(nodes.item(r));
        }

        // заканчиваем редактирование последней строки
        try {
            // Ends an edit still in progress so its value reaches the model before the rows are
            // read; when nothing is being edited getCellEditor returns null and the resulting
            // exception is ignored.
            formsTable.getCellEditor().stopCellEditing();
        } catch (Exception e) {
        }

        // заново создаем узлы
        @SuppressWarnings("rawtypes")
        Vector vectVars = formsTableModel.getDataVector();
        // Each model row is a Vector with the file at index 0 and the description at index 1; new
        // form elements are appended in table order.
        for (int i = 0; i < formsTableModel.getRowCount(); i++) {
            @SuppressWarnings("rawtypes")
            Vector row = (Vector)vectVars.elementAt(i);
            String sFile = (String)row.elementAt(0);
            // Rows without a file are skipped, so blank rows left by onAdd never become form
            // elements.
            if (sFile == null || sFile.equals("")) {
                continue;
            }
            String sRem = (String)row.elementAt(1);
            Element form = xmlForms.getOwnerDocument().createElement("form");
            form.setAttribute("file", sFile);
            form.setAttribute("rem", sRem);
            xmlForms.appendChild(form);
        }

        FormTemplFrm.this.dispose();
    }


    /**
     * процедура инициализации таблицы
     *
     * @param dir - начальный каталог выбора файлов форм
     */
    public void initTable(File dir) {
            // The columns must exist before widths and the editor are set on columns 0 and 1.
            formsTableModel.addColumn("Файл");
            formsTableModel.addColumn("Описание");
            formsTable.setModel(formsTableModel);
            // With auto-resize off the preferred widths of 150 and 350 pixels hold, and the table
            // scrolls horizontally when wider than the view.
            formsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            formsTable.getColumnModel().getColumn(0).setPreferredWidth(150);
            formsTable.getColumnModel().getColumn(1).setPreferredWidth(350);
            // обработчик редактирования ячеек таблицы
            formsTable.getColumnModel().getColumn(0).setCellEditor(new FormTableCellEditor(dir));
            formsTable.getTableHeader().setReorderingAllowed(false);

    }

}
