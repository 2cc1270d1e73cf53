/*
 * Shows and edits the field list of one named pattern in a modal table of name, type and text
 * columns, then writes the edited rows back through the XML parser. Rows are loaded once from
 * getPatternFIELDS, edited in place or through the add, copy and remove buttons, and saved only by
 * Ok. A table listener checks each edit, and a snapshot of the name column (last) lets a rejected
 * name be put back. setLastTable must run after every accepted change so the snapshot matches the
 * current rows.
 */
package src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.w3c.dom.DOMException;

public class FieldsDialog extends JDialog {

	static final long serialVersionUID = -1L;
	private XMLparsing pars = ObjectClass.setDefaultXML();
	private JDialog parent1;
	/**
	 * Name of the pattern whose fields are loaded at start and saved on Ok; it also appears in the
	 * title.
	 */
	private String Value; // selected pattern name
	private DefaultTableModel dtm;
	private JTable m_data;
	private JComboBox comboBox;
	/**
	 * Snapshot of column 0, indexed by row. It holds the names as they were before the current
	 * edit, so a rejected name can be reverted.
	 */
	private String[] last;
	private JButton cancel;
	
	FieldsDialog(String selectedValue, JDialog parent, boolean Choice) {
		super(parent); // super with 1 argument
		this.Value = selectedValue;
		// Keeps a reference to the dialog so the anonymous listeners can use it as the owner of
		// the dialogs they open.
		parent1 = this;
		this.setTitle("Поля - " + this.Value);
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.setModal(true);
        this.setSize(500, 400);
        dtm = new DefaultTableModel();
        dtm.addColumn("Имя");
        dtm.addColumn("Тип");
        dtm.addColumn("Текст");
		m_data = new JTable(dtm);
		m_data.getColumnModel().getColumn(0).setMinWidth(80);
        m_data.getColumnModel().getColumn(1).setMinWidth(80);
        m_data.getColumnModel().getColumn(2).setMinWidth(200);
		m_data.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); // single selection mode only
		m_data.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // set the resize off for jtable
				
		// set combo box
		TableColumn sportColumn = m_data.getColumnModel().getColumn(1);
        comboBox = new JComboBox();
		// add types to the comboBox
		comboBox.addItem("datetime");
		comboBox.addItem("text(...)");
		comboBox.addItem("longtext");
		comboBox.addItem("single");
		comboBox.addItem("short");
		comboBox.addItem("long");
		comboBox.addItem("double");
		comboBox.addItem("currency");
		comboBox.addItem("counter");
		comboBox.addItem("bit");
		comboBox.addItem("cid");
		comboBox.addItem("ccl");
		comboBox.addItem("sc");
		comboBox.addItem("su");
		comboBox.addItem("st");
		// The combo box is editable, so a type that is not in this list can still be typed in.
		comboBox.setEditable(true);
        sportColumn.setCellEditor(new DefaultCellEditor(comboBox));
        // set the pattern name and get fields
        String[][] tableFields = pars.getPatternFIELDS(Value); // pattern field list
        for(int i = 0; i < tableFields.length; i++)
		{
			dtm.addRow(tableFields[i]);
		}
        
        // Must follow the initial load, or the first rejected name edit would index an empty
        // snapshot.
        setLastTable(); // and set special field for return if exception (value revert to old value)
        
        dtm.addTableModelListener(new TableModelListener() { public void tableChanged(TableModelEvent e)
        {
        	// text() variant dialog
        	boolean flag;
        	try {
        	// addRow fires an event whose column is -1 (all columns), so getValueAt throws here
        	// and such events are treated as not choosing text(...).
        	flag = dtm.getValueAt(e.getFirstRow(), e.getColumn()).equals("text(...)"); }
        	catch(ArrayIndexOutOfBoundsException aie) {
        		flag = false; }
    		if(flag) {
    			final int col = e.getColumn();
            	final int row = e.getFirstRow();
        		final JDialog spinnerDialog = new JDialog(parent1);
        		JLabel text = new JLabel("Введите колличество символов:");
        		JButton ok = new JButton("Ок");
        		// Length spinner from 0 to 255 in steps of 1, starting at 10. Choosing 20 writes
        		// "text(20)" into the cell.
        		SpinnerModel sm = new SpinnerNumberModel(10, 0, 255, 1);
        		final JSpinner spinner = new JSpinner(sm);
        		spinnerDialog.add(text, BorderLayout.NORTH);
        		JPanel southPanel = new JPanel(); // panel for spinner + button
        		southPanel.add(spinner);
        		southPanel.add(ok);
        		spinnerDialog.add(southPanel, BorderLayout.CENTER); // and add to the dailog
        		ok.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
        			String s = "text" + "(" + spinner.getValue().toString() + ")";
        			// This write fires the listener again. The cell no longer equals "text(...)",
        			// so no second spinner opens.
        			dtm.setValueAt(s, row, col); // set the value and set property
        			spinnerDialog.setVisible(false);
        		} });
        		spinnerDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        		spinnerDialog.pack();
        		spinnerDialog.setResizable(false);
        		spinnerDialog.setModal(true);
        		Dimension dim = getToolkit().getScreenSize();
        		spinnerDialog.setLocation(dim.width / 2 - spinnerDialog.getWidth() / 2, dim.height / 2 - spinnerDialog.getHeight() / 2);
        		spinnerDialog.setVisible(true);
        	} // end text
    		
        	// Only name edits are checked. For example, with names "id" and "name", renaming row 1
        	// to "ID" matches row 0 ignoring case, so a warning is shown and row 1 gets "name"
        	// back from the snapshot.
        	if(e.getColumn() == 0) {
        		for(int i = 0; i < dtm.getRowCount(); i++) {
        			if(((String)dtm.getValueAt(e.getLastRow(), 0)).equalsIgnoreCase((String)dtm.getValueAt(i, 0))
        					&& e.getLastRow() != i ) {
        				JOptionPane.showMessageDialog(FieldsDialog.this, "Такое имя уже есть.", "Внимание!", JOptionPane.WARNING_MESSAGE);
        				// The revert is itself a column 0 change and is checked again. The
        				// snapshot still holds the old rows, because setLastTable runs only after
        				// these checks.
        				dtm.setValueAt(getLastTable()[e.getFirstRow()], e.getFirstRow(), 0);
        			} // revert to the last value
        			// Every row is checked for a blank or whitespace-only name, but the row that
        			// is reset is always the edited one.
        			if(((String)dtm.getValueAt(i, 0)).trim().equals("")) {
        				JOptionPane.showMessageDialog(FieldsDialog.this, "В ячейках колонки \"Имя\" не может быть пустых значений.", "Внимание!", JOptionPane.WARNING_MESSAGE);
        				dtm.setValueAt(getLastTable()[e.getFirstRow()], e.getFirstRow(), 0);
        			} } }
    		// Runs on every event, accepted or reverted, so the next revert uses the names now in
    		// the table.
    		setLastTable();
        } }); // end listener
        
        // add elements to scrollpane
        JScrollPane jsp = new JScrollPane(m_data);
        // Makes each scroll step move 100 pixels.
        jsp.getVerticalScrollBar().setUnitIncrement(100); // increment scroll unit
        this.add(jsp, BorderLayout.CENTER);
        JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));
        JButton add = new JButton("Добавить");
        JButton remove = new JButton("Удалить");
        JButton copy = new JButton("Копировать");
        JButton ok = new JButton("Ок");
        cancel = new JButton("Отмена");
        // add a field
        add.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
        	String[] s = {"", "", ""};
        	// With rows but no selection, row 0 is selected first so getSelectedRow has a row to
        	// read. An empty table passes three empty strings instead.
        	if(m_data.getSelectedRow() == -1 && dtm.getRowCount() != 0) // set if selected row value == -1
        	m_data.changeSelection(0, 0, false, false);
        	if(dtm.getRowCount() != 0) // and set after test
        	s = getSelectedRow();
			// The selected row is passed as a starting value, together with the current name
			// snapshot. The false argument is the only difference from the copy button.
			addFieldDialog addField = new addFieldDialog(parent1, s, false, getLastTable()); // get the last array of table
			addField.setVisible(true);
			// A null result leaves the table unchanged. Otherwise the added row fires a row event,
			// which the listener does not treat as a name edit.
			if(addField.getField() != null) { // test on NULL
				dtm.addRow(addField.getField()); } } });
			// removing field
        remove.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
        	// Ends any open cell edit before the row goes away, so the editor's value is not
        	// written into a removed or shifted row.
        	m_data.editingCanceled(new ChangeEvent(ae) { static final long serialVersionUID = -1L; }); // for operation correct
        	try {
        		int i = m_data.getSelectedRow();
				// With no row selected, removeRow(-1) throws and the catch below ignores the
				// click.
				dtm.removeRow(m_data.getSelectedRow());
				// After removing index 2 of three rows, index 1 is selected. A middle removal
				// keeps the same index.
				m_data.changeSelection(Math.min(i, dtm.getRowCount() - 1), 0, false, false); } // keep selection at the same index after delete
        	catch(ArrayIndexOutOfBoundsException e) { } } });
        // copy field dialog
        copy.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
        	try {
        	String[] s = {"", "", ""};
        	if(m_data.getSelectedRow() == -1 && dtm.getRowCount() != 0)
            m_data.changeSelection(0, 0, false, false);
        	if(dtm.getRowCount() != 0)
        	s = getSelectedRow();
			addFieldDialog addField = new addFieldDialog(parent1, s, true, getLastTable());
			addField.setVisible(true);
			if(addField.getField() != null) {
				dtm.addRow(addField.getField()); } }
        	catch(ArrayIndexOutOfBoundsException e) { } } });
        // close dialog and return data to fields
        ok.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
        	// Copies all cells as Strings into a row-by-3 array in table order, which is the form
        	// changePatternFIELDS receives.
        	String[][] mas = new String[dtm.getRowCount()][3];
        	for(int i = 0; i < dtm.getRowCount(); i++) {
        		for(int j = 0; j < 3; j++) {
        		mas[i][j] = (String) dtm.getValueAt(i, j); }
        	}
        	try { // try to set changes in XML
        	pars.changePatternFIELDS(Value, mas);
        	setVisible(false); } // set not visible this dialog if everithing is OK
        	catch(DOMException e) {
        		JOptionPane.showMessageDialog(FieldsDialog.this, "Значения ячейки колонки \"имя\" не может начинаться с цифр, или быть пустым.", "Внимание!", JOptionPane.WARNING_MESSAGE); }
			} });
        cancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
			// Hides the dialog without calling changePatternFIELDS, so the XML keeps its earlier
			// fields.
			setVisible(false); } });
        // Cancel button close visibility
        this.addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) {
        	cancel.doClick(); } });
        // set panel with buttons in East part of dialog
        JPanel gridPanel = new JPanel(new GridLayout(0, 1, 6, 6));
        gridPanel.add(add);
        gridPanel.add(remove);
        gridPanel.add(copy);
        gridPanel.add(ok);
        gridPanel.add(cancel);
        eastPanel.add(gridPanel);
        this.add(eastPanel, BorderLayout.EAST);
        // end
        Dimension dim = this.getToolkit().getScreenSize(); // this dialog position
        // Centered with the 500x400 size set earlier, since this dialog is never packed.
        this.setLocation(dim.width / 2 - this.getWidth() / 2, dim.height / 2 - this.getHeight() / 2);
	}
	
	private String[] getSelectedRow() { // get table values to the String to addFieldDialog
		String[] s = new String[3];
		for(int i = 0; i < 3; i++) {
		// A null cell becomes "", so toString is never called on null.
		if(dtm.getValueAt(m_data.getSelectedRow(), i) == null) s[i] = ""; // if field empty set empty string
		else s[i] = dtm.getValueAt(m_data.getSelectedRow(), i).toString(); } // else set value
		return s;
	}
	public void setLastTable() { // remember the name column for reverting
		last = new String[dtm.getRowCount()];
		for(int i = 0; i < last.length; i++) {
			// Reads through the JTable, so the index is the view row.
			last[i] = (String) m_data.getValueAt(i, 0); }
	}
	public String[] getLastTable() {
		return last;
	}
}
