package src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ChoicePattern extends JDialog {
	
	static final long serialVersionUID = -1L;
	private JTextField find;
	private String patternString;
	private String[] patterns; // array of pattern names
	private DefaultListModel dlm; // model for the list
	private JList list;
	private XMLparsing pars = ObjectClass.setDefaultXML();
	private JButton cancel;
	
	ChoicePattern(JDialog pattern) {
		super(pattern);
		this.setPattern(null);
		this.setModal(true);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.setTitle("Выбор шаблона");
        Border border = new EmptyBorder(5,5,5,5);
        // set the model for list
        dlm = new DefaultListModel();
        list = new JList(dlm);
        // double click to the list lines
        list.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent evt) {
			if(evt.getClickCount() == 2) { // if two times
				find.setText((String)list.getSelectedValue()); }
        } });
		// access to the file with patterns, for execute methods
		patterns = pars.getXML_PATTERNS(); // read from XML file
		for(int i = 0; i < patterns.length; i++) {
			dlm.add(i, patterns[i]); } // add patterns in list
		try { // try to select first element in list
		list.setSelectedIndex(0); }
		catch(Exception e1) { }
        JScrollPane jsp = new JScrollPane(list);
        // add elements
        this.add(jsp, BorderLayout.CENTER);
        find = new JTextField();
        JButton ok = new JButton("Ok");
        cancel = new JButton("Cancel");
        find.setPreferredSize(new Dimension(cancel.getPreferredSize().width * 2 + 5, find.getPreferredSize().height));
        // add east panel
        JPanel eastPanel = new JPanel(new FlowLayout());
        eastPanel.add(find);
        JPanel southPanel = new JPanel(new BorderLayout(5, 5));
        southPanel.add(eastPanel, BorderLayout.NORTH);
        // set the same size for buttons
		componentEditing.sameSize(new JButton[] { ok, cancel });
        // ok button confirms the selected pattern
        ok.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        	if(list.getSelectedValue() != null) {
				setPattern((String)list.getSelectedValue());
				dispose(); } } });
        cancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			dispose(); } });
        // add south panel
        JPanel buttonPanel = new JPanel(new FlowLayout (FlowLayout.CENTER, 5, 5));
        buttonPanel.add(ok);
        buttonPanel.add(cancel);
        southPanel.add(buttonPanel, BorderLayout.CENTER);
        southPanel.setBorder(border);
        this.add(southPanel, BorderLayout.SOUTH);
        // add key listener
        find.addKeyListener(new KeyAdapter() { public void keyReleased(KeyEvent e) {
        	String s;
			dlm.removeAllElements(); // clear the list
			for(int i=0; i < patterns.length; i++) {
				// avoid substring past the end of the pattern name
				if(find.getText().length() > patterns[i].length()) {
					s = patterns[i]; } // return name of pattern
				else s = patterns[i].substring(0, find.getText().length()); // return substring if find text shorter
				if(find.getText().equalsIgnoreCase(s) || find.getText().equalsIgnoreCase("")) {
					dlm.addElement(patterns[i]); } // try to add in list searching names
			} try { // try to select the first element in list
        	list.setSelectedIndex(0); }
        	catch(Exception e1) { } // exception not actual
		} });
        // win listener on closing
        this.addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) {
        	cancel.doClick(); } });
        // end
        Dimension dim = this.getToolkit().getScreenSize(); // this dialog position
        this.pack();
        this.setSize(200, 350);
        this.setResizable(false);
        this.setLocation(dim.width / 2 - this.getWidth() / 2, dim.height / 2 - this.getHeight() / 2);
        this.setVisible(true);
	}

	private void setPattern(String pattern) { // set name of chosen pattern
		this.patternString = pattern;
	}
	public String pattern() {
		return patternString; // return name of chosen pattern
	}
}
