/*
 * Modal dialog that prompts for a field name and centres itself on screen. setVisible(true) blocks
 * the caller until OK hides it; getField then returns the typed text, or null if OK was never
 * pressed.
 */
package src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddField extends JDialog {
	
	static final long serialVersionUID = -1L;
	private JTextField jtf;
	private String ret; // name for add field
	
	AddField(JDialog parent) {
		super(parent);
		this.setModal(true);
		// The close button is ignored, so only OK dismisses the dialog from within.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel flowlayout1 = new JPanel(new FlowLayout()); // prompt label
		flowlayout1.add(new JLabel("Введите имя поля:"));
		this.add(flowlayout1, BorderLayout.NORTH);
		JPanel flowlayout2 = new JPanel(new FlowLayout());
		jtf = new JTextField(20);
		flowlayout2.add(jtf);
		this.add(flowlayout2, BorderLayout.CENTER);
		JPanel flowlayout3 = new JPanel(new FlowLayout());
		JButton ok = new JButton("Ок");
		ok.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
			// Stores the text exactly as typed, possibly empty, before hiding.
			ret = jtf.getText();
			setVisible(false); } });
		flowlayout3.add(ok);
		this.add(flowlayout3, BorderLayout.SOUTH);
        this.pack();
        this.setResizable(false);
        Dimension dim = this.getToolkit().getScreenSize(); // set positions
        // Centres by halving the differences, e.g. a 300x100 dialog on a 1920x1080 screen lands at
        // (810, 490).
        this.setLocation(dim.width / 2 - this.getWidth() / 2, dim.height / 2 - this.getHeight() / 2);
	}

	public String getField() {
		return ret; }
}
