/*
 * Shows the indexes of one pattern, read from the XML model in pars, as an upper-cased name list,
 * and lets the user edit, add, copy or remove them. Each action writes to pars at once, and the
 * list model is then patched to match. Rows of data hold the column text at [0] and the index name
 * at [1]. Cancel, and closing the window, hand the array read at construction back to
 * reloadPatternINDEXES, while Ok only hides the dialog.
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
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class IndexesDialog extends JDialog
{
	static final long serialVersionUID = -1L;
	/**
	 * Shared by all handlers, so each change reaches the XML model before Ok or Cancel is chosen.
	 */
	private XMLparsing pars = ObjectClass.setDefaultXML();
	private JDialog parent1;
	private String Value;
	private DefaultListModel dlm;
	private JList list;
	private String[][] data;
	private IndexsesChangeDialog icd;
	private String[][] loadData;
	private JButton cancel;
	IndexesDialog(String selectedValue, JDialog parent)
	{
		super(parent);
		this.Value = selectedValue;
		parent1 = this;
		setTitle("Индексы - " + Value);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setModal(true);
		dlm = new DefaultListModel<>();
		list = new JList<>(dlm);
		data = pars.getPatternINDEXES(Value);
		// Same array reference as data at this point, but data is reassigned later by getFields,
		// so loadData keeps what was read on opening for Cancel to restore.
		loadData = data;
		for (int i = 0; i < data.length; i++)
		{
			dlm.addElement(data[i][1].trim().toUpperCase());
		}
		try
		{
			// Preselects the first index so that edit, copy and remove have a target straight
			// away.
			list.setSelectedIndex(0);
		}catch(Exception e){}
		
		JPanel jpSouth,jpEast;
		jpEast = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));
		JButton edit = new JButton("Редактировать"),
				add = new JButton("Добавить"),
			remove = new JButton("Удалить"),
				copy = new JButton("Копировать"),
				ok;
		ok = new JButton("Ок");
		cancel = new JButton("Отмена");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				pars.reloadPatternINDEXES(Value, loadData);
				setVisible(false);
			}
		});
		edit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				if(((String)list.getSelectedValue())!=null)
				{
					Vector fields = getFields();
					// Edit and copy differ only in the last dialog flag and in the last
					// changePatternINDEX flag; edit replaces the selected list entry in place,
					// while copy appends the new name.
					icd = new IndexsesChangeDialog(parent1, (String)list.getSelectedValue(),fields, true, getList(), true);
					icd.setVisible(true);
					if(icd.getChange()!=null && icd.getNewName()!=null)
					{
						pars.changePatternINDEX(Value, (String)list.getSelectedValue(), icd.getChange(), icd.getNewName(),false);
						dlm.setElementAt(icd.getNewName().toUpperCase(), list.getSelectedIndex());
						
					}
				}
			}
		});
		copy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				if(((String)list.getSelectedValue())!=null)
				{
					Vector fields = getFields();
					icd = new IndexsesChangeDialog(parent1, (String)list.getSelectedValue(),fields, true, getList(), false);
					icd.setVisible(true);
					if(icd.getChange()!=null && icd.getNewName()!=null)
					{
						pars.changePatternINDEX(Value, (String)list.getSelectedValue(), icd.getChange(), icd.getNewName(),true);
						dlm.addElement(icd.getNewName().toUpperCase());
					}
				}
			}
		});
		add.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				// Add starts the dialog with no columns and an empty name.
				Vector fields = new Vector<String[]>();
				icd = new IndexsesChangeDialog(parent1, "",fields, false, getList(), false);
				icd.setVisible(true);
				if(icd.getChange()!=null && icd.getNewName()!=null )
				{
					pars.changePatternINDEX(Value, (String)list.getSelectedValue(), icd.getChange(), icd.getNewName(),true);
					dlm.addElement(icd.getNewName().toUpperCase());
				}
				
			}
		});
		remove.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				if((String)list.getSelectedValue()!=null)
				{
					pars.removePatternINDEX(Value, (String)list.getSelectedValue());
					// removeElement drops the first entry equal to the selected name.
					dlm.removeElement(list.getSelectedValue());
				}
			}
		});
		JPanel jptemp = new JPanel(new GridLayout(0,1,6,6));
		jptemp.add(edit);
		jptemp.add(add);
		jptemp.add(remove);
		jptemp.add(copy);
		jpEast.add(jptemp);
		jpSouth = new JPanel(new FlowLayout());
		jpSouth.add(ok);
		jpSouth.add(cancel);
		JComponent[] mas = { ok, cancel };
		componentEditing.sameSize(mas);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e) 
			{
				
				// Window closing goes through Cancel, so closing with the window button also rolls
				// changes back.
				cancel.doClick();
			}
		});
		add(jpSouth,BorderLayout.SOUTH);
		add(jpEast,BorderLayout.EAST);
		JScrollPane jsp = new JScrollPane(list);
		add(jsp,BorderLayout.CENTER);
		setSize(300,200);
		Dimension dim = getToolkit().getScreenSize();
        setResizable(false);
        // Centres the fixed-size dialog on the screen.
        setLocation(dim.width/2-getWidth()/2,dim.height/2 - getHeight()/2);
	}
	
	/**
	 * Builds the current index names from the list model, in display order, for
	 * IndexsesChangeDialog.
	 */
	private String[] getList()
	{
		String[] ret =  new String[dlm.getSize()];
		for(int i = 0;i<dlm.getSize();i++)
		{
			ret[i] = (String)dlm.getElementAt(i).toString();
		}
		return ret;
	}
	
	// Splits the selected index's column list into {column, "true" if DESC} pairs
	private Vector getFields()
	{
		// The selected row's column text is re-read each time, and is looked up by list position,
		// so list order must match the order of getPatternINDEXES. For example, "A,B DESC" gives
		// {"A","false"} and {"B","true"}. Text after a comma keeps any leading space.
		Vector fields = new Vector<String[]>();
		try
		{
			data = pars.getPatternINDEXES(Value);
			boolean flag = false;
			// With no selection the index is -1, and the resulting exception is swallowed, so an
			// empty vector is returned.
			String s = data[list.getSelectedIndex()][0].toUpperCase();
			int n = 0;
			for(int j = 0;j<s.length();j++)
			{
				if(s.charAt(j)==',')
				{
					String text = s.substring(n, j);
					if(text.indexOf(" DESC")!=-1)
					{
						text = text.substring(0,text.indexOf(" DESC"));
						flag = true;
					}
					String[] add = {text,""+flag};
					fields.addElement(add);
					n = j+1;
					// The flag is reset for each column so that a DESC does not carry over to the
					// next one.
					flag = false;
				}
			}
			// n is non-zero only if a comma was found; the text after the last comma becomes the
			// final pair.
			if(n!=0)
			{
				String text = s.substring(n);
				if(text.indexOf(" DESC")!=-1)
				{
					text = text.substring(0,text.indexOf(" DESC"));
					flag = true;
				}
				String[] add = {text,""+flag};
				fields.addElement(add);
				return fields;
			}
			// With no comma, the whole text is a single column.
			String text = s;
			if(text.indexOf(" DESC")!=-1)
			{
				text = text.substring(0,text.indexOf(" DESC"));
				flag = true;
			}
			String[] add = {text,""+flag};
			fields.addElement(add);
			return fields;
		}catch(Exception e)
		{
			
		}
		return fields;
	}
}
