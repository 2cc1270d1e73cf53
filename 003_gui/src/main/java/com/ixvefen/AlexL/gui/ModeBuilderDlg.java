/*
 * Shows a modal dialog of four drop-downs (balance type, date mode, currency, collapse level) and
 * converts between their selections and a compact mode string. setMode parses a string into combo
 * selections and getMode builds a string from the current selections, so a value passed through
 * setMode and read back with getMode yields the same flags. The OK and cancel handlers come from
 * the caller, so the dialog never closes or hides itself.
 */
package com.ixvefen.AlexL.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ModeBuilderDlg extends JDialog
{
	static final long serialVersionUID = - 1;
	
	/**
	 * Holds the last string given to setMode, with null turned into an empty string; getMode
	 * ignores it and rebuilds from the combos.
	 */
	String sMode = "";
	
	JComboBox typeCombo = new JComboBox();
	JComboBox dateCombo = new JComboBox();
	JComboBox valCombo = new JComboBox (); 	
	JComboBox trnCombo = new JComboBox ();
	
	public ModeBuilderDlg (ActionListener okAL, ActionListener cancelAL){
		this.setTitle("Выбор режима");
		this.setModal(true);		
		
		JPanel ctrlPanel = new JPanel ();
		this.getContentPane().setLayout(new BorderLayout ());
		this.getContentPane().add(ctrlPanel, BorderLayout.CENTER);
		
		// Four rows of two cells, filled left to right, so each pair of labels sits directly above
		// the pair of combos added after it.
		ctrlPanel.setLayout(new GridLayout (4, 2, 5, 5));
				
		typeCombo.addItem("Сальдо по дебету");
		typeCombo.addItem("Сальдо по кредиту");
		ctrlPanel.add(new JLabel ("Тип сальдо") );		
		ctrlPanel.add(new JLabel ("Режим даты") );
		ctrlPanel.add(typeCombo);
		
		dateCombo.addItem("На конец дня");
		dateCombo.addItem("На начало дня");
		ctrlPanel.add(dateCombo);
		
		ctrlPanel.add(new JLabel ("Валюта") );		
		ctrlPanel.add(new JLabel ("Сворачивание сальдо") );
		
		valCombo.addItem("В нац. валюте");
		valCombo.addItem("В справ. валюте");
		valCombo.addItem("В указаной валюте");
		ctrlPanel.add(valCombo);
		
		trnCombo.addItem("на последнем");
		trnCombo.addItem("на счете");
		trnCombo.addItem("на субсчете");
		trnCombo.addItem("на статье");
		trnCombo.addItem("на первой аналитике");
		trnCombo.addItem("на второй аналитике");
		trnCombo.addItem("на третьей аналитике");
		
		ctrlPanel.add(trnCombo);
		
		JPanel btnPanel = new JPanel();				
		JButton btnSave = new JButton("Ввод");
		btnSave.addActionListener(okAL);
		btnPanel.add(btnSave);
		
		JButton btnCancel = new JButton("Отмена");	
		btnCancel.addActionListener(cancelAL);
		btnPanel.add(btnCancel);
				
		this.getContentPane().add(btnPanel, BorderLayout.SOUTH );
		
		this.pack();
	}
	
	/**
	 * Each flag is found by searching the whole string, not by position. For example, "_KH~su"
	 * selects start of day, credit, the second currency option and the subaccount level. An empty
	 * or null mode selects index 0 in every combo.
	 */
	public void setMode (String mode ){		
		sMode = mode;
		if(sMode == null) sMode = "";
		
		if(sMode.indexOf("_") != -1) dateCombo.setSelectedIndex(1);
		else dateCombo.setSelectedIndex(0);
		
		if(sMode.indexOf("K") != -1) typeCombo.setSelectedIndex(1);
		else typeCombo.setSelectedIndex(0);
		
		// When both "H" and "V" appear, "H" is checked first and wins.
		if(sMode.indexOf("H") != -1) valCombo.setSelectedIndex(1);
		else if(sMode.indexOf("V") != -1) valCombo.setSelectedIndex(2);
		else valCombo.setSelectedIndex(0);
		
		// Only the text after the first "~" is compared, and it must equal a code exactly. For
		// example, "D~an1" gives "an1" and index 4.
		int nTrn = sMode.indexOf("~");
		if(nTrn != -1){
			String sTrn = sMode.substring(nTrn + 1);
			if(sTrn.equals("sc")) trnCombo.setSelectedIndex(1);
			else if(sTrn.equals("su")) trnCombo.setSelectedIndex(2);
			else if(sTrn.equals("st")) trnCombo.setSelectedIndex(3);
			else if(sTrn.equals("an1")) trnCombo.setSelectedIndex(4);
			else if(sTrn.equals("an2")) trnCombo.setSelectedIndex(5);
			else if(sTrn.equals("an3")) trnCombo.setSelectedIndex(6);
		} else trnCombo.setSelectedIndex(0);
	}
	
	/**
	 * "D" or "K" is always present, while the defaults (end of day, first currency option, first
	 * collapse level) add nothing. So all-zero selections give "D", and credit at start of day on
	 * the statement level gives "_K~st".
	 */
	public String getMode (){
		String sRet = "";
		
		if(dateCombo.getSelectedIndex() == 1) sRet += "_";
		
		if(typeCombo.getSelectedIndex() == 1) sRet += "K";
		else sRet += "D";
		
		if(valCombo.getSelectedIndex() == 1) sRet += "H";
		else if(valCombo.getSelectedIndex() == 2) sRet += "V";
		
		switch (trnCombo.getSelectedIndex()) {
			case 1:
				sRet += "~sc";
				break;
			case 2:
				sRet += "~su";
				break;
			case 3:
				sRet += "~st";
				break;
			case 4:
				sRet += "~an1";
				break;
			case 5:
				sRet += "~an2";
				break;
			case 6:
				sRet += "~an3";
				break;

			default:
				break;
		}
		
		new JComboBox();
		new JComboBox();
		new JComboBox();
		
		return sRet;
	}	
}
