/*
 * Shows a modal dialog asking for a pattern name and adds it through the XMLparsing object that
 * ObjectClass.setDefaultXML returns when the dialog is created. OK rejects a name matching an
 * existing pattern, then passes the trimmed, upper-cased name to addPattren. The dialog hides on
 * success, while a DOMException from that call leaves it open with a warning. Cancel and the close
 * button only hide the dialog.
 */
package src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

import org.w3c.dom.DOMException;

@SuppressWarnings("serial")
public class addPattern extends JDialog 
{
	static final long serialVersionUID = -1;
	private JTextField text;
	private XMLparsing pars=ObjectClass.setDefaultXML();
	 /**
	  * Existing pattern names, used only for the duplicate check.
	  */
	 private String[] data;
	 private JButton cancel;
	addPattern(JDialog parent,String[] patterns)
	{
		super(parent);
		data=patterns;
		setModal(true);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setLayout(new BorderLayout(0,0));
		setTitle("Добавить шаблон");
		
		JPanel northPanel=new JPanel(new FlowLayout());
		JPanel southPanel=new JPanel(new FlowLayout());
		northPanel.add(new JLabel("Имя шаблона:"));
		text=new JTextField(20);
		northPanel.add(text);
		
		JButton ok=new JButton("Ок");
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				boolean f=true;
				for (int i = 0; i <data.length; i++) 
				{
					// Comparison ignores case and surrounding spaces, so an entry " Main " blocks
					// the input "main"; the upper-casing does not change the outcome.
					if (data[i].trim().equalsIgnoreCase(text.getText().trim().toUpperCase())) 
					{
						JOptionPane.showMessageDialog(addPattern.this,"Такое имя шаблона уже есть.","Внимание!",JOptionPane.WARNING_MESSAGE);
						f=false;
						break;
					}
				}
				if (f) 
				{
					try 
					{
						// The stored name is the upper-cased form, so "main" is added as "MAIN".
						pars.addPattren(text.getText().trim().toUpperCase());
						setVisible(false);
					} 
					catch (DOMException ee) 
					{
						JOptionPane.showMessageDialog(addPattern.this,"Не корректное имя шаблона.","Внимание!",JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
		cancel=new JButton("Отмена");
		cancel.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent ae) 
			{
				setVisible(false);
			}
		});
		componentEditing.sameSize(new JButton[]{ok,cancel});
		
		southPanel.add(ok);
		southPanel.add(cancel);
		
		addWindowListener(new WindowAdapter() 
		{
			@Override
			public void windowClosing(WindowEvent e) 
			{
				cancel.doClick();
			}
		});
		
		add(southPanel,BorderLayout.SOUTH);
		add(northPanel,BorderLayout.NORTH);
		
		pack();
		Dimension dim = getToolkit().getScreenSize();
		setResizable(false);
		setLocation(dim.width/2-getWidth()/2, dim.height/2-getHeight()/2);
	}
}
