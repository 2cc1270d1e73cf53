/*
 * Shows a modal list of the pattern names read from the shared XMLparsing object and lets the user
 * filter, add, remove and inspect them. Typing in the text field rebuilds the list model from pars
 * on every key release, keeping only names that start with the typed text, ignoring case. Side
 * buttons open the parents, fields and indexes dialogs for the selected name, passing this dialog
 * as owner. Ок only hides the dialog, while Отмена, also fired by the window close box, asks for
 * confirmation and then calls pars.cancelDocument() before hiding.
 */
package src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Диалоговое окно шаблонов
 */
public class ShablonDialog extends JDialog{

	/** The Constant serialVersionUID. */
	static final long serialVersionUID = -1;

	/**
	 * Объект класса XMLparsing
	 */
	private XMLparsing pars = ObjectClass.setDefaultXML();

	/**
	 * Текствое поле для ввода шаблона
	 */
	private JTextField find;

	/** The pattern string. */
	private static String patternString;
	/**
	 * Массив шаблонов
	 */
	private String[] patterns;
	/**
	 * Модель списоков шаблонов
	 */
	private DefaultListModel dlm;
	/**
	 * Компонент списка
	 */
	private JList list;
	/**
	 * Ссылка на само себя
	 */
	private JDialog parent = this;
	/**
	 * Кнопка отмены
	 */
	private JButton cancel;

	/**
	 * Instantiates a new shablon dialog.
	 *
	 * @param parent1 the parent 1
	 */
	public ShablonDialog(JFrame parent1) {
		// Because the dialog is modal, setVisible(true) blocks the caller until Ок or a confirmed
		// Отмена hides it.
		super(parent1);
		// Resets the static pattern value, which is shared by all instances, each time a dialog is
		// built, so getPattern() returns null until setPattern is called again.
		setPattern(null);
		this.setModal(true);
		// Closing from the title bar is routed to the window listener at the end, which clicks
		// Отмена so the same confirmation applies.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setLayout(new BorderLayout(0, 0));
		this.setTitle("Шаблоны");
		Border border = new EmptyBorder(5, 5, 5, 5);
		dlm = new DefaultListModel();
		list = new JList(dlm);
		// Действие при двойном щелчке
		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				if (evt.getClickCount() == 2) {
					// setText does not fire key events, so a double click fills the field without
					// re-running the filter.
					find.setText((String) list.getSelectedValue());
				}
			}
		};
		list.addMouseListener(mouseListener);
		// Наполнение списка шаблонов
		patterns = pars.getXML_PATTERNS();
		for (int i = 0; i < patterns.length; i++) {
			dlm.add(i, patterns[i]);
		}
		try {
			// The empty catch lets construction continue if selecting the first row fails.
			list.setSelectedIndex(0); // Выделение первого значения в списке
		} catch (Exception e1) {}

		JScrollPane jsp = new JScrollPane(list);
		this.add(jsp, BorderLayout.CENTER);
		find = new JTextField();
		JButton ok = new JButton("Ок");
		cancel = new JButton("Отмена");
		// The field is as wide as two Отмена buttons plus the 5-pixel gap used in the button row,
		// so it lines up with the Ок/Отмена row below it.
		find.setPreferredSize(new Dimension(cancel.getPreferredSize().width * 2 + 5, find.getPreferredSize().height));
		JPanel eastPanel = new JPanel(new FlowLayout());
		eastPanel.add(find);
		JPanel southPanel = new JPanel(new BorderLayout(5, 5));
		southPanel.add(eastPanel, BorderLayout.NORTH);
		componentEditing.sameSize(new JButton[]{ok, cancel});
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int res = JOptionPane.showConfirmDialog(ShablonDialog.this, "Будут утеряны все изменения в XML файле. Продолжить?",
						"Внимание!", JOptionPane.YES_NO_OPTION);
				if (res == JOptionPane.YES_OPTION) {
					// cancelDocument runs before the dialog hides, so by the time the blocked
					// caller resumes, pars has already dropped the changes.
					pars.cancelDocument();
					setVisible(false);
				}
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		buttonPanel.add(ok);
		buttonPanel.add(cancel);

		southPanel.add(buttonPanel, BorderLayout.CENTER);
		southPanel.setBorder(border);
		this.add(southPanel, BorderLayout.SOUTH);

		// Обработка ввода шаблона
		find.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				dlm.removeAllElements();
				// The list is refilled from pars rather than narrowed from the current model, so
				// deleting typed characters brings names back.
				patterns = pars.getXML_PATTERNS();
				for (int i = 0; i < patterns.length; i++) {
					String s;
					// s is the name cut to the typed length; if the typed text is longer, s stays
					// the whole name, which cannot equal it, so the name is dropped. Example:
					// typing "ab" keeps "Abc" (s = "Ab") and drops "A".
					if (find.getText().length() > patterns[i].length()) {
						s = patterns[i];
					} else {
						s = patterns[i].substring(0, find.getText().length());
					}
					if (find.getText().equalsIgnoreCase(s) || find.getText().equalsIgnoreCase("")) {
						dlm.addElement(patterns[i]);
					}
				}
				try {
					list.setSelectedIndex(0);
				} catch (Exception e1) {}
			}
		});

		// Панель действий
		JPanel eastPanelthis = new JPanel(new GridLayout(0, 1, 6, 6));
		JButton parents = new JButton("Родители");
		JButton fields = new JButton("Поля");
		JButton indexes = new JButton("Индексы");
		JButton addPat = new JButton("Добавить");
		JButton removePat = new JButton("Удалить");
		eastPanelthis.add(parents);
		eastPanelthis.add(fields);
		eastPanelthis.add(indexes);
		eastPanelthis.add(addPat);
		eastPanelthis.add(removePat);

		addPat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// parent is used as owner because inside the listener this refers to the listener
				// object; after setVisible returns, the model is refilled from pars and the last
				// entry is selected.
				addPattern ap = new addPattern(parent, pars.getXML_PATTERNS());
				ap.setVisible(true);
				// Наполнение списка шаблонов
				dlm.removeAllElements();
				patterns = pars.getXML_PATTERNS();
				for (int i = 0; i < patterns.length; i++) {
					dlm.add(i, patterns[i]);
				}
				list.setSelectedIndex(dlm.getSize() - 1);
			}
		});

		removePat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if ((String)list.getSelectedValue() != null) {
					// The index is saved before removal, so reselecting it highlights the name
					// that moved up into the freed slot; the catch covers the case where the
					// removed name was the last one.
					int index = list.getSelectedIndex();
					pars.removePattren((String) list.getSelectedValue());
					dlm.removeElementAt(list.getSelectedIndex());
					try {
						list.setSelectedIndex(index);
					} catch (ArrayIndexOutOfBoundsException e) {}
				}
			}
		});

		parents.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if ((String) list.getSelectedValue() != null) {
					// The three detail buttons do nothing when no name is selected.
					JDialog parentsD = new ParentsDialog((String) list.getSelectedValue(), parent);
					parentsD.setVisible(true);
				}
			}
		});

		fields.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if ((String) list.getSelectedValue() != null) {
					JDialog fieldsD = new FieldsDialog((String) list.getSelectedValue(), parent, true);
					fieldsD.setVisible(true);
				}
			}
		});

		indexes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if ((String) list.getSelectedValue() != null) {
					IndexesDialog indexesD = new IndexesDialog((String) list.getSelectedValue(), parent);
					indexesD.setVisible(true);
				}
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel.doClick();
			}
		});

		JPanel butPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 12));
		butPanel.add(eastPanelthis);
		this.add(butPanel, BorderLayout.EAST);
		this.setSize(250, 350);
		Dimension dim = this.getToolkit().getScreenSize();
		this.setResizable(false);
		// Centers the dialog on screen; for example, on a 1920×1080 screen the 250×350 dialog is
		// placed at (835, 365).
		this.setLocation(dim.width / 2 - this.getWidth() / 2, dim.height / 2 - this.getHeight() / 2);
	}

	/**
	 * Sets the pattern.
	 *
	 * @param pattern the new pattern
	 */
	public static void setPattern(String pattern) {
		// Writes the static field, which every ShablonDialog instance shares.
		patternString = pattern;
	}

	/**
	 * Gets the pattern.
	 *
	 * @return the pattern
	 */
	public static String getPattern() {
		return patternString;
	}
}
