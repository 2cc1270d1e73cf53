/*
 * Modal dialog for editing the parent patterns of one pattern in the shared XML document. It loads
 * the current parents into a list, and the buttons add (picked through ChoicePattern) or remove
 * entries in that list only. Only "Ок" writes the list back through changePatternPARENTS. "Отмена"
 * and the window's close button just hide the dialog, leaving the document unchanged.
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

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Диалог родительских шаблонов шаблона (PARENTS).
 */
public class ParentsDialog extends JDialog {

	static final long serialVersionUID = -1;

	/**
	 * Shared document the parents are read from on opening and written to on "Ок".
	 */
	private XMLparsing pars = ObjectClass.setDefaultXML();

	private String pattern;

	private DefaultListModel<String> dlm = new DefaultListModel<String>();

	private JList<String> list = new JList<String>(dlm);

	public ParentsDialog(String selectedValue, JDialog parent) {
		super(parent);
		pattern = selectedValue;
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle("Родители - " + pattern);
		setLayout(new BorderLayout(0, 0));

		// A missing pattern or PARENTS section yields an empty array, so the list may start empty.
		String[] parents = pars.getPatternPARENTS(pattern);
		for (int i = 0; i < parents.length; i++)
			dlm.addElement(parents[i]);
		try {
			list.setSelectedIndex(0);
		} catch (Exception e) {}
		add(new JScrollPane(list), BorderLayout.CENTER);

		JButton addPar = new JButton("Добавить");
		addPar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ChoicePattern cp = new ChoicePattern(ParentsDialog.this);
				String s = cp.pattern();
				// Rejects a null choice, the edited pattern itself (ignoring case) and a name
				// already listed (exact match, so "A" and "a" can both be added).
				if (s != null && !s.equalsIgnoreCase(pattern) && !dlm.contains(s)) {
					dlm.addElement(s);
					list.setSelectedIndex(dlm.getSize() - 1);
				}
			}
		});
		JButton removePar = new JButton("Удалить");
		removePar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = list.getSelectedIndex();
				if (index != -1) {
					dlm.removeElementAt(index);
					// Keeps the cursor in place or moves it to the new last entry: removing index
					// 2 of 3 selects index 1, and emptying the list passes -1.
					list.setSelectedIndex(Math.min(index, dlm.getSize() - 1));
				}
			}
		});
		JPanel eastPanel = new JPanel(new GridLayout(0, 1, 6, 6));
		eastPanel.add(addPar);
		eastPanel.add(removePar);
		JPanel butPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 12));
		butPanel.add(eastPanel);
		add(butPanel, BorderLayout.EAST);

		JButton ok = new JButton("Ок");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The list replaces all PARENT elements in its current order.
				String[] s = new String[dlm.getSize()];
				dlm.copyInto(s);
				pars.changePatternPARENTS(pattern, s);
				setVisible(false);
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
		// Closing the window goes through cancel, so it discards edits the same way.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel.doClick();
			}
		});

		setSize(300, 250);
		setResizable(false);
		Dimension dim = getToolkit().getScreenSize();
		setLocation(dim.width / 2 - getWidth() / 2, dim.height / 2 - getHeight() / 2);
	}
}
