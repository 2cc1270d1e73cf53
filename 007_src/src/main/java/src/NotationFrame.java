/*
 * Modal dialog for entering a new table row of five values (path, template, sys, table name,
 * text), optionally prefilled from the row being copied. On Ok it checks the name, writes the row
 * into the shared XMLparsing object and into the tables dialog, sets the flag and hides. Cancel
 * and the window close button only hide it. The caller learns the outcome from getFlag after
 * setVisible(true) returns.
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Диалог добавления (или копирования) таблицы.
 */
public class NotationFrame extends JDialog {

	static final long serialVersionUID = -1;

	/**
	 * The one XMLparsing instance shared through ObjectClass, created on first use.
	 */
	private XMLparsing pars = ObjectClass.setDefaultXML();

	/** Поля path, Шаблон, sys, Таблица, Текст */
	private JTextField[] fields = new JTextField[5];

	/** Имена существующих таблиц */
	private String[] tableNames;

	/** Признак добавления таблицы */
	private boolean flag = false;

	public NotationFrame(JDialog parent, boolean copy, String[] existingTableNames) {
		super(parent);
		tableNames = existingTableNames;
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle(copy ? "Копировать таблицу" : "Добавить таблицу");
		setLayout(new BorderLayout(0, 0));

		String[] captions = { "path:", "Шаблон:", "sys:", "Таблица:", "Текст:" };
		JPanel labels = new JPanel(new GridLayout(0, 1, 6, 6));
		JPanel texts = new JPanel(new GridLayout(0, 1, 6, 6));
		for (int i = 0; i < fields.length; i++) {
			labels.add(new JLabel(captions[i]));
			fields[i] = new JTextField(25);
			if (copy)
				fields[i].setText(TableChanges.getCopyRow()[i]);
			texts.add(fields[i]);
		}
		// шаблон выбирается из списка
		fields[1].setEditable(false);
		// The template field can only be filled through this button; closing ChoicePattern without
		// a choice leaves it unchanged.
		JButton choice = new JButton("...");
		choice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ChoicePattern cp = new ChoicePattern(NotationFrame.this);
				if (cp.pattern() != null)
					fields[1].setText(cp.pattern());
			}
		});
		JPanel choicePanel = new JPanel(new GridLayout(0, 1, 6, 6));
		for (int i = 0; i < fields.length; i++)
			choicePanel.add(i == 1 ? choice : new JLabel());
		JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 12));
		center.add(labels);
		center.add(texts);
		center.add(choicePanel);
		add(center, BorderLayout.CENTER);

		JButton ok = new JButton("Ок");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		final JButton cancel = new JButton("Отмена");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		componentEditing.sameSize(new JButton[] { ok, cancel });
		JPanel south = new JPanel(new FlowLayout());
		south.add(ok);
		south.add(cancel);
		add(south, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window goes through the cancel button, so both paths only hide the
				// dialog and leave flag false.
				cancel.doClick();
			}
		});

		pack();
		setResizable(false);
		Dimension dim = getToolkit().getScreenSize();
		setLocation(dim.width / 2 - getWidth() / 2, dim.height / 2 - getHeight() / 2);
	}

	/**
	 * Проверяет имя таблицы, добавляет строку в диалог таблиц и таблицу в XML.
	 */
	private void onOk() {
		// The table name is field 3.
		String table = fields[3].getText().trim();
		if (table.equals("")) {
			JOptionPane.showMessageDialog(this, "Имя таблицы не может быть пустым.", "Внимание!",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		for (int i = 0; i < tableNames.length; i++) {
			// Names are trimmed and compared ignoring case: with an existing "Clients", the entry
			// " clients " is rejected.
			if (table.equalsIgnoreCase(tableNames[i])) {
				JOptionPane.showMessageDialog(this, "Такая таблица уже есть.", "Внимание!",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		String[] s = new String[fields.length];
		for (int i = 0; i < s.length; i++)
			s[i] = fields[i].getText().trim();
		// The count of existing tables is passed as the position of the new table.
		pars.pasteXML_TABLES(tableNames.length, s);
		TablesDialog.addRowMethod(s);
		// Set only after both the XML and the tables dialog have the row.
		flag = true;
		setVisible(false);
	}

	/**
	 * Возвращает true, если таблица добавлена.
	 */
	public boolean getFlag() {
		return flag;
	}
}
