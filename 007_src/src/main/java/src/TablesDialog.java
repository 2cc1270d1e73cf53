/*
 * Edits the table list held by the shared XMLparsing object in a five-column JTable whose model is
 * a static field, so the static addRowMethod can append rows. The row being worked on is kept in
 * TableChanges. The selection listener writes that row, and the model listener, Удалить and
 * Копировать read it to address the matching entry in pars. Each change to that row is copied back
 * through pasteXML_TABLES. Edits to the Таблица column are checked against the snapshot in last,
 * which setLastTable refreshes after every model event. Ок only hides the dialog, while Отмена and
 * the close box confirm, call pars.cancelDocument() and then hide.
 */
package src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * The Class TablesDialog.
 */
public class TablesDialog extends JDialog{

	/** The Constant serialVersionUID. */
	static final long serialVersionUID = -1;

	/**
	 * Модель таблицы
	 */
	private static DefaultTableModel dtm;

	/** The m data. */
	private static JTable m_data;

	/**
	 * Диалог поиска по таблицам.
	 */
	private JDialog findDialog;

	/**
	 * Ссылка на само окно.
	 */
	private JDialog parent1;

	/**
	 * Объект класса XMLparsing
	 */
	private XMLparsing pars = ObjectClass.setDefaultXML();

	/**
	 * Предыдущие параметры таблицы
	 */
	private String[] last;
	
	/**
	 * Кнопка отмены
	 */
	private JButton cancel;

	/**
	 * Instantiates a new tables dialog.
	 *
	 * @param parent the parent
	 */
	@SuppressWarnings("serial")
	public TablesDialog(JFrame parent) {
		// The dialog is modal, so whoever shows it is blocked until Ок or a confirmed Отмена hides
		// it.
		super(parent);
		// parent1 lets the anonymous listeners pass this dialog as owner, because inside them this
		// refers to the listener.
		parent1 = this;
		this.setModal(true);
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setLayout(new BorderLayout(0, 0));
		this.setTitle("Таблицы");
		// Добавление столбцов
		dtm = new DefaultTableModel();
		dtm.addColumn("path");
		dtm.addColumn("Шаблон");
		dtm.addColumn("sys");
		dtm.addColumn("Таблица");
		dtm.addColumn("Текст");

		// Добавление данных
		pars.getXML_TABLES();

		// Добавление слушателя изменений в таблице
		dtm.addTableModelListener(new TableModelListener(){
			@Override
			public void tableChanged(TableModelEvent e) {
				// Insert and delete events report ALL_COLUMNS (-1), which also passes the < 5
				// test. Only changes to the row stored in TableChanges are pushed: all five cells
				// of that row are read and passed to pasteXML_TABLES at the same index.
				if (e.getColumn() < 5 && e.getFirstRow() == TableChanges.getRow()) {
					String s0 = (String) dtm.getValueAt(e.getLastRow(), 0);
					String s1 = (String) dtm.getValueAt(e.getLastRow(), 1);
					String s2 = (String) dtm.getValueAt(e.getLastRow(), 2);
					String s3 = (String) dtm.getValueAt(e.getLastRow(), 3);
					String s4 = (String) dtm.getValueAt(e.getLastRow(), 4);
					String[] s = {s0, s1, s2, s3, s4};
					pars.pasteXML_TABLES(TableChanges.getRow(), s);
				}
				// Проверка на наличие точно таких таблиц и на пустые значения
				if (e.getColumn() == 3) {
					for (int i = 0; i < dtm.getRowCount(); i++) {
						try{
							// The edited name is compared with every other row, ignoring case.
							// Example: with rows A and B, renaming B to a shows the warning and
							// sets the cell back to last[1] = B. That setValueAt fires this
							// listener again with the restored value. The empty catch skips cells
							// that are null or not strings.
							if (((String) dtm.getValueAt(e.getLastRow(), 3)).equalsIgnoreCase((String) dtm.getValueAt(i,
									3))
									&& e.getLastRow() != i) {
								JOptionPane
										.showMessageDialog(TablesDialog.this, "Такая таблица уже есть.", "Внимание!",
												JOptionPane.WARNING_MESSAGE);
								dtm.setValueAt(getLastTable()[e.getFirstRow()], e.getFirstRow(), 3);
							}
							// This test runs on every row, not only the edited one, but when it
							// finds a blank value it restores the edited row from last.
							if (((String) dtm.getValueAt(i, 3)).trim().equals("")) {
								JOptionPane
										.showMessageDialog(TablesDialog.this, "В ячейках колонки \"Таблица\" не может быть пустых значений.",
												"Внимание!", JOptionPane.WARNING_MESSAGE);
								dtm.setValueAt(getLastTable()[e.getFirstRow()], e.getFirstRow(), 3);
							}
						}catch(Exception e1){
							
						}
					}
				}
				// This runs after the checks, so last still holds the pre-edit names while they
				// run; afterwards it becomes the baseline for the next edit.
				setLastTable();
			}
		});

		// Таблица с особым редактором столбца "Шаблон"
		m_data = new JTable(dtm);
		// Only the Шаблон column gets a ModeTableCellEditor; the other columns keep the default
		// editor.
		m_data.getColumnModel().getColumn(1).setCellEditor((new ModeTableCellEditor(parent1)));
		m_data.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		try{
			// Selects and records the first row; if this throws, the row stored in TableChanges is
			// left unchanged.
			m_data.changeSelection(0, 0, false, false);
			TableChanges.setRow(0);
		}catch(ArrayIndexOutOfBoundsException e1){}
		// Добавление слушателя изменения активной строки в таблице
		ListSelectionModel rowSM = m_data.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e){
				// Events fired while the selection is still changing are ignored; with
				// SINGLE_SELECTION, the minimum index is the selected row.
				if (e.getValueIsAdjusting()){ return;}
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty()){
					int selectedRow = lsm.getMinSelectionIndex();
					TableChanges.setRow(selectedRow);
				}
			}
		});

		// Параметры таблицы
		m_data.getColumnModel().getColumn(0).setMinWidth(60); // path
		m_data.getColumnModel().getColumn(1).setMinWidth(110); // Шаблон
		m_data.getColumnModel().getColumn(2).setMinWidth(40); // sys
		m_data.getColumnModel().getColumn(3).setMinWidth(120); // Таблица
		m_data.getColumnModel().getColumn(4).setMinWidth(350); // Текст

		// setMinWidth raises each column to at least its minimum, 680 pixels in total. With
		// auto-resize off those widths are kept, and a horizontal scroll bar appears when the
		// viewport is narrower.
		m_data.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // Отключение автоматического изменения размеров столбцов.

		// Запоминаю текущее содержимое столбца "Таблица"
		setLastTable();

		// Вызов поиска при щелчке не левой кнопкой мыши по заголовку столбцов "Шаблон" или "Таблица"
		m_data.getTableHeader().addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				final int clickHead = m_data.getTableHeader().columnAtPoint(new Point(e.getX(), e.getY()));
				// getButton() > 1 means any button other than the left one; only the Шаблон (1)
				// and Таблица (3) headers open the search.
				if((clickHead == 3 || clickHead == 1) && e.getButton() > 1){
					final JTextField text = new JTextField(10);
					final JButton ok = new JButton("Ok");
					findDialog = new JDialog(parent1);
					findDialog.setTitle("Поиск");
					findDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					findDialog.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
					// The search window is not modal and is disposed as soon as it loses focus, so
					// each header click builds a new one.
					findDialog.addWindowFocusListener(new WindowAdapter(){
						@Override
						public void windowLostFocus(WindowEvent e) {
							findDialog.dispose();
						}
					});
					text.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent e) {
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								ok.doClick();
							}
							if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
								findDialog.setVisible(false);
							}
						}
					});
					ok.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e){
							// The search starts at the row after the current selection (row 0 when
							// nothing is selected) and stops at the first match without wrapping
							// to the top. Example: typing "us" with rows Orders, Users below the
							// selection selects Users. A value shorter than the typed text can
							// never match.
							for(int i = m_data.getSelectedRow() + 1; i < dtm.getRowCount(); i++){
								if((String)dtm.getValueAt(i, clickHead) != null){
									String s;
									if(text.getText().length() > ((String)dtm.getValueAt(i, clickHead)).length()){
										s = (String)dtm.getValueAt(i, clickHead);
									}else{
										s = ((String)dtm.getValueAt(i, clickHead)).substring(0, text.getText().length());
									}
									if(text.getText().equalsIgnoreCase(s)){
										m_data.changeSelection(i, clickHead, false, false);
										return;
									}
								}
							}
						}
					});
					findDialog.add(text);
					findDialog.add(ok);
					findDialog.pack();
					findDialog.setResizable(false);
					// The click point is offset by this dialog's screen position, which places the
					// search box near the clicked header.
					findDialog.setLocation(new Point(e.getX() + parent1.getLocation().x, e.getY() + parent1.getLocation().y));
					findDialog.setVisible(true);
				}
			}
		});

		JScrollPane jsp = new JScrollPane(m_data); // Добавление к таблице полос прокрутки
		jsp.getVerticalScrollBar().setUnitIncrement(100); // Изменение чувтсвительности скрола мыши
		this.add(jsp, BorderLayout.CENTER);

		// Панель кнопок
		JPanel buttons = new JPanel(); // панель, на которую добавим кнопки
		GridLayout bl1 = new GridLayout(0, 1, 6, 6); // вертикальное расположение кнопок
		buttons.setLayout(bl1); // устанавливаем вертикальное расположения кнопок на панели

		// Кнопка "Добавить"
		JButton first = new JButton("Добавить");
		buttons.add(first);
		first.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current Таблица names are passed to NotationFrame in non-copy mode (false);
				// if getFlag() is true after it returns, the last row is selected, which also
				// updates TableChanges.
				String[] tableNames = new String[dtm.getRowCount()];
				for(int i = 0; i < dtm.getRowCount(); i++){
					tableNames[i] = (String)dtm.getValueAt(i, 3);
				}
				NotationFrame nf = new NotationFrame(parent1, false, tableNames);
				nf.setVisible(true);
				if(nf.getFlag()){
					m_data.changeSelection(m_data.getRowCount() - 1, 0, false, false);
				}
			}
		});

		// Кнопка "Удалить"

		JButton second = new JButton("Удалить");
		buttons.add(second);
		second.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any open cell editor is dropped without saving, so a pending edit is not written
				// into the row being removed or the row that shifts into its place.
				m_data.editingCanceled(new ChangeEvent(e) {
					static final long serialVersionUID = -1;

				});
				try{
					// The entry in pars and the model row are removed at the same index, keeping
					// both lists aligned. The row that moved up is then selected; if an
					// ArrayIndexOutOfBoundsException is thrown, the row above is selected instead.
					pars.removeXML_TABLES(TableChanges.getRow());
					dtm.removeRow(TableChanges.getRow());
					m_data.changeSelection(TableChanges.getRow(), 0, false, false);
				}catch(ArrayIndexOutOfBoundsException be){
					m_data.changeSelection(TableChanges.getRow()-1, 0, false, false);
				}
			}
		});

		// Кнопка "Копировать"
		
		JButton third = new JButton("Копировать");
		buttons.add(third);
		third.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
					// The five cells of the current row are stored in TableChanges before
					// NotationFrame opens in copy mode (true). If the stored row is out of range,
					// for example on an empty table, getValueAt throws and the click does nothing.
					TableChanges.setCopyRow((String) dtm.getValueAt(TableChanges.getRow(), 0), 
					(String) dtm.getValueAt(TableChanges.getRow(), 1),
					(String) dtm.getValueAt(TableChanges.getRow(), 2),
					(String) dtm.getValueAt(TableChanges.getRow(), 3),
					(String) dtm.getValueAt(TableChanges.getRow(), 4));
					String[] tableNames = new String[dtm.getRowCount()];
					for(int i = 0; i < dtm.getRowCount(); i++){
						tableNames[i] = (String)dtm.getValueAt(i, 3);
					}
					NotationFrame nf = new NotationFrame(parent1, true, tableNames);
					nf.setVisible(true);
					if(nf.getFlag()){
						m_data.changeSelection(m_data.getRowCount() - 1, 0, false, false);
					}
				}catch(ArrayIndexOutOfBoundsException e1){	}
			}
		});

		// Кнопка "Ок"
		JButton ok = new JButton("Ок");
		buttons.add(ok);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		// Кнопка "Отмена"
		cancel = new JButton("Отмена");
		buttons.add(cancel);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int res = JOptionPane.showConfirmDialog(TablesDialog.this, "Будут утеряны все изменения в XML файле. Продолжить?",
						"Внимание!", JOptionPane.YES_NO_OPTION);
				if (res == JOptionPane.YES_OPTION) {
					// cancelDocument runs before the dialog hides, so the blocked caller resumes
					// only after pars has handled it.
					pars.cancelDocument();
					setVisible(false);
				}
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Because DO_NOTHING_ON_CLOSE is set, the close box does nothing by itself;
				// clicking Отмена gives it the same confirmation step.
				cancel.doClick();
			}
		});

		JPanel butPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 12));
		butPanel.add(buttons);
		this.add(butPanel, BorderLayout.EAST);
		this.setSize(900, 600);
		Dimension dim = this.getToolkit().getScreenSize();
		// Centers the dialog on screen; for example, on a 1920×1080 screen the 900×600 dialog is
		// placed at (510, 240).
		this.setLocation(dim.width / 2 - this.getWidth() / 2, dim.height / 2 - this.getHeight() / 2);
	}

	/**
	 * Добавляет строку в таблицу.
	 *
	 * @param s значения ячеек строки
	 */
	public static void addRowMethod(String[] s) {
		// Can only be called after some TablesDialog constructor has assigned dtm.
		dtm.addRow(s);
	}

	/**
	 * Запоминает текущие значения столбца "Таблица".
	 */
	public void setLastTable() {
		// The array is sized from the model but filled through the table view, so both must hold
		// the same rows. Each call replaces the array rather than updating it in place.
		last = new String[dtm.getRowCount()];
		for (int i = 0; i < last.length; i++) {
			last[i] = (String) m_data.getValueAt(i, 3);
		}
	}

	/**
	 * Возвращает запомненные значения столбца "Таблица".
	 *
	 * @return the last table
	 */
	public String[] getLastTable() {
		// Returns the stored array itself; a caller holding it keeps the old snapshot once
		// setLastTable replaces it.
		return last;
	}
}
