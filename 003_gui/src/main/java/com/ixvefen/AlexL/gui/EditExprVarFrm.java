package com.ixvefen.AlexL.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class EditExprVarFrm extends JDialog 
{
	static final long serialVersionUID = -1L;

	private JTextField txtName = new JTextField();
	private JTextField txtRem = new JTextField();
	private JTextArea exprArea = new JTextArea();
	/**
	 * Set by loadVar and changed in place by onSave, so the caller sees the edits through its own
	 * reference to the element.
	 */
	private Element xmlVar;

	public EditExprVarFrm(JFrame frm)
	{
		super(frm);
		getContentPane().setLayout(new BorderLayout());
		JPanel ctrlPanel = new JPanel();
		getContentPane().add(ctrlPanel, BorderLayout.CENTER);
		
		GridBagLayout gbl = new GridBagLayout();
		ctrlPanel.setLayout(gbl);
		Insets ins = new Insets(6,6,3,3);
    	GridBagConstraints c = new GridBagConstraints();
    	// One constraints object is reused across cells, so any field not reset, such as ipadx or
    	// fill, carries over to the next component.
    	c.weightx = 1.0d;c.insets = ins;        	
    	JLabel lbl = new JLabel("Имя переменной");
    	lbl.setForeground(Color.BLUE);
    	c.anchor = GridBagConstraints.WEST;c.gridwidth = 1;c.gridx=0;c.gridy=0;
    	gbl.setConstraints(lbl, c);ctrlPanel.add(lbl);
    	
    	c.weightx = 1.0d;c.anchor = GridBagConstraints.WEST;c.gridwidth = 2;c.gridx=1;c.gridy=0;
    	c.ipadx = 100;
    	gbl.setConstraints(txtName, c);
    	ctrlPanel.add(txtName);
    	
		// Fresh constraints drop the earlier ipadx of 100. This object is then reused, so fill
		// BOTH set for the description field also applies to the row 3 label and button.
		c = new GridBagConstraints();c.insets = ins;                	
    	lbl = new JLabel("Описание");
    	lbl.setForeground(Color.BLUE);
    	c.weightx = 1.0d;c.anchor = GridBagConstraints.WEST;c.gridwidth = 2;c.gridx=0;c.gridy=1;c.ipadx=0;
    	gbl.setConstraints(lbl, c);
    	ctrlPanel.add(lbl);    //Описание

    	c.weightx = 1.0d;c.anchor = GridBagConstraints.WEST;c.fill = GridBagConstraints.BOTH;
    	c.gridwidth = 3;c.gridx=0;c.gridy=2;
    	c.ipadx = 350;c.insets = ins;      
    	gbl.setConstraints(txtRem, c);
    	ctrlPanel.add(txtRem);  //txtRem
    	
		lbl = new JLabel("Выражение");
    	lbl.setForeground(Color.BLUE);
    	c.weightx = 1.0d;c.insets = ins;
    	c.anchor = GridBagConstraints.WEST;c.gridwidth = 1;c.gridx=0;c.gridy=3;c.ipadx=0;
    	gbl.setConstraints(lbl, c);
    	ctrlPanel.add(lbl);  //Выражение:
    	
    	//КНОПКА "ПОСТРОИТЬ..."
    	JButton btn = new JButton("Построить...");
    	c.weightx = 1.0d;c.insets = ins;
    	c.anchor = GridBagConstraints.WEST;c.gridwidth = 1;c.gridx=1;c.gridy=3;c.ipadx=0;
    	btn.addActionListener(new ActionListener()
    	{
			public void actionPerformed(ActionEvent e) 
			{
				// After setVisible returns, the area is overwritten with whatever getExpr returns.
				ExpressionBuilder dlg = new ExpressionBuilder(EditExprVarFrm.this, exprArea.getText(), xmlVar);
				dlg.setSize(600,385);
				dlg.setVisible(true);
				exprArea.setText(dlg.getExpr());
			}    		
    	});
    	gbl.setConstraints(btn, c);
    	ctrlPanel.add(btn);  //Кнопка "Построить..."
    	
    	//Панелька с textArea
    	JScrollPane sp = new JScrollPane(exprArea);  
    	exprArea.setLineWrap(true);
    	c.weightx = 1.0d;c.fill = GridBagConstraints.BOTH;    	
    	c.gridwidth = 3;c.gridx=0;c.gridy=4;    	
    	// ipady 70 adds height to the expression area, and it still stretches because fill BOTH
    	// carries over from earlier rows.
    	c.ipady=70; 
    	gbl.setConstraints(sp, c);
    	ctrlPanel.add(sp);  //Textarea для выражения
    	
    	//Панель кнопок
    	JPanel btnPanel = new JPanel();
    	
    	JButton btnOK = new JButton("Сохранить");
    	btnOK.addActionListener(new ActionListener()
    	{
			public void actionPerformed(ActionEvent e) 
			{
				onSave();
		    	
			}    		
    	});
    	btnPanel.add(btnOK);
    	
    	JButton btnCancel = new JButton("Отмена");
    	btnCancel.addActionListener(new ActionListener()
    	{
			public void actionPerformed(ActionEvent e) 
			{
				onClose();
		    	
			}    		
    	});
    	btnPanel.add(btnCancel);
	    	
    	getContentPane().add(btnPanel, BorderLayout.SOUTH);   
    	
		// Being modal, the opener's setVisible call blocks until save or cancel disposes the
		// dialog.
		setModal(true);		    	
	}

	public void loadVar(String sVarName, String sVarRem, Element xmlVar)
	{
		this.xmlVar = xmlVar;
		txtRem.setText(sVarRem);
		txtName.setText(sVarName);
		
		// Only a Text first child is loaded; with no children or another node type first, the area
		// keeps its previous text.
		Node node = xmlVar.getFirstChild();
		if(node instanceof Text)
		{
			exprArea.setText(((Text) node).getData());			
		}
	}
	
	public void onClose()
	{
    	dispose();
	}
	
	public void onSave()
	{
		// Name and description are trimmed, but the expression text is stored as typed.
		xmlVar.setAttribute("name", txtName.getText().trim());
		xmlVar.setAttribute("rem", txtRem.getText().trim());
		
		NodeList nodes = xmlVar.getChildNodes();
		int nNodeCount = nodes.getLength();
		// Removal runs from the last index down because the live NodeList shrinks with each
		// removal, and counting upward would skip nodes.
		for(int r=nNodeCount-1;r>=0;r--)
			xmlVar.removeChild(nodes.item(r));
		Text text = xmlVar.getOwnerDocument().createTextNode(exprArea.getText());					
		xmlVar.appendChild(text);
		xmlVar.setAttribute("typeexpr", "expr");
		
		dispose();
	}

}
