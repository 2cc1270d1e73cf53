/*
 * Cell editor for a table column holding a file name: it shows a text field with a "..." button,
 * the button opens a file chooser in the directory given to the constructor, and the chosen file's
 * name, without its path, becomes the value returned by getCellEditorValue.
 */
package com.ixvefen.AlexL.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;

/**
 * Ячейка таблицы для выбора файла
 *
 */
@SuppressWarnings("serial")
class FormTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    JPanel panel = new JPanel();

    JTextField text = new JTextField();

    JButton btn = new JButton("...");

    File currDir = null;

    static final long serialVersionUID = -1L;

    public FormTableCellEditor(File dir) {

        currDir = dir;

        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSelFileForm();
            }
        });
    }

    /**
     * The same panel is reused for every edit; adding a component it already holds moves it rather
     * than duplicating it, and value must be non-null because toString is called on it.
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {

        panel.setLayout(new BorderLayout());
        panel.add(text, BorderLayout.CENTER);
        panel.add(btn, BorderLayout.EAST);

        text.setText(value.toString());

        return panel;
    }

    /**
     * выбор файла
     */
    public void onSelFileForm() {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(currDir);

        fc.setFileFilter(new FileFilter() {

            // Directories are accepted so the chooser can navigate; files pass by extension, which
            // is matched case-sensitively except that .xsd is also accepted in upper case.
            public boolean accept(File f) {
                if (f.getName().endsWith(".doc") || f.getName().endsWith(".xls") ||
                        f.getName().endsWith(".xsd") || f.getName().endsWith(".XSD") ||
                        f.getName().endsWith(".xml") || f.isDirectory()) {
                    return true;
                }
                return false;
            }

            public String getDescription() {
                return "Формы отчетности";
            }
        });

        if (fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            File fl = fc.getSelectedFile();
            text.setText(fl.getName());
        }
    }


    @Override
    public Object getCellEditorValue() {
        return text.getText();
    }

    @Override
    public void cancelCellEditing() {
        super.cancelCellEditing();
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    /**
     * Notifies listeners through the superclass and always reports success, so the table accepts
     * any text typed or chosen.
     */
    @Override
    public boolean stopCellEditing() {
        super.stopCellEditing();
        return true;
    }
}
