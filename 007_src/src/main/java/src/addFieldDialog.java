/*
 * Builds a modal dialog that collects a field's name, type and text, with the type picked from an
 * editable list or typed freely. When flag is true, the first three entries of s prefill the
 * inputs in that order. OK checks the name against the names passed in and stores the three
 * inputs, while Cancel and the close button set the result to null. getField therefore returns
 * either the entered values or null. Picking "text(...)" opens a nested modal spinner dialog that
 * swaps in a concrete length.
 */
package src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

@SuppressWarnings({ "serial", "unused" })
class addFieldDialog extends JDialog 
{
	static final long serialVersionUID = -1;
	JTextField name,text;
	// Result holder: index 0 is the name, 1 the type and 2 the text; its entries stay null until
	// OK succeeds, and cancelling replaces the whole array with null.
	String[] s=new String[3];
	JComboBox type;
	JDialog self;
	// Names already in use, checked against the entered name without regard to case.
	String[] last;
	
	
	private JButton cancel;
	
	public addFieldDialog(JDialog parent, String[] s,boolean flag,String[] names) 
	{
		super(parent);
		last=names;
		self=this;
		name=new JTextField(20);
		text=new JTextField(20);
		final String[] data=s;
		
		setLayout(new FlowLayout());
		setModal(true);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		type=new JComboBox();
		type.addItem("datetime");
		type.addItem("text(...)");
		type.addItem("longtext");
		type.addItem("single");
		type.addItem("short");
		type.addItem("long");
		type.addItem("double");
		type.addItem("currency");
		type.addItem("counter");
		type.addItem("bit");
		type.addItem("cid");
		type.addItem("sc");
		type.addItem("su");
		type.addItem("st");
		
		
		// Editable, so typed types and generated values such as "text(30)", which are not list
		// items, can still be selected.
		type.setEditable(true);
		
		// choosing "text(...)" asks for the text length and replaces the item with "text(N)"
		type.addItemListener(new ItemListener()
		{

			public void itemStateChanged(ItemEvent e) 
			{
				if (type.getSelectedItem().equals("text(...)")) 
				{
					final JDialog spinnerDialog=new JDialog(self);
					JLabel text=new JLabel("Введите колличество символов:");
					JButton ok=new JButton("Ок");
					// Length starts at 10 and is limited to 0 through 255 in steps of 1; choosing
					// 30 makes the selected item "text(30)".
					SpinnerModel sm=new SpinnerNumberModel(10,0,255,1);
					final JSpinner spinner=new JSpinner(sm);
					
					spinnerDialog.add(text,BorderLayout.NORTH);
					JPanel southPanel=new JPanel();
					southPanel.add(spinner);
					southPanel.add(ok);
					spinnerDialog.add(southPanel,BorderLayout.CENTER);
					
					ok.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ae) 
						{
							spinnerDialog.setVisible(false);
							String s="text("+spinner.getValue().toString()+")";
							type.setSelectedItem(s);
						}
					});
					
					spinnerDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					spinnerDialog.pack();
					spinnerDialog.setResizable(false);
					spinnerDialog.setModal(true);
					Dimension dim = getToolkit().getScreenSize();
					// Centers the dialog on screen: on a 1920-pixel-wide screen a 200-pixel dialog
					// gets x = 960 - 100 = 860.
					spinnerDialog.setLocation(dim.width/2-spinnerDialog.getWidth()/2, dim.height/2-spinnerDialog.getHeight()/2);
					spinnerDialog.setVisible(true);
				}
			}
			
		});
		
		JLabel nameL=new JLabel("Имя:");
		JLabel typeL=new JLabel("Тип:");
		JLabel textL=new JLabel("Текст:");
		JComponent[] allLabel={textL,nameL,typeL};
		// Labels share one width and inputs share another, so the rows line up.
		componentEditing.sameSize(allLabel);
		JComponent[] allText={text,name,type};
		componentEditing.sameSize(allText);
		if (flag) 
		{
			name.setText(data[0]);
			// If the prefilled type is "text(...)", this selection fires the listener above and
			// opens the spinner dialog.
			type.setSelectedItem(data[1]);
			text.setText(data[2]);
		}
		
		
		
		JPanel firstRow=new JPanel(new FlowLayout());
		firstRow.add(nameL);
		firstRow.add(name);
		JPanel secondRow=new JPanel(new FlowLayout());
		secondRow.add(typeL);
		secondRow.add(type);
		JPanel thirdRow=new JPanel(new FlowLayout());
		thirdRow.add(textL);
		thirdRow.add(text);
		
		JPanel allRow=new JPanel(new GridLayout(0,1,0,0));
		allRow.add(firstRow);
		allRow.add(secondRow);
		allRow.add(thirdRow);
		
		
		JPanel southPanel=new JPanel();
		JButton ok=new JButton("Ок");
		cancel=new JButton("Отмена");
		
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				boolean flag1 = false;
				boolean flag2 = false;
				// Case-insensitive but untrimmed, so "ID" matches "id" while " id" does not; a
				// match warns and breaks with flag1 still true.
				for (int i = 0; i < last.length; i++) 
				{
					flag1=name.getText().equalsIgnoreCase(last[i]);
					if (flag1) 
					{
						JOptionPane.showMessageDialog(addFieldDialog.this, "Такое имя уже есть.","Внимание!", JOptionPane.WARNING_MESSAGE);
						flag1=true;
						break;
					}
				}
				// A name of only spaces counts as empty and gets its own warning.
				flag2=name.getText().trim().equalsIgnoreCase("");
				if (flag2) 
				{
					JOptionPane.showMessageDialog(addFieldDialog.this, "В ячейках колонки \"Имя\" не может быть пустых значений.","Внимание!", JOptionPane.WARNING_MESSAGE);
				}
				// Values are stored and the dialog hidden only when both checks pass; otherwise it
				// stays open for correction.
				if (!flag1 && !flag2) 
				{
					setField();
					setVisible(false);
				}
			}
			
		});
		
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				setFieldNull();
				setVisible(false);
			}
			
		});
		
		southPanel.add(ok);
		southPanel.add(cancel);
		
		JComponent[] allButton={ok,cancel};
		componentEditing.sameSize(allButton);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Routing the close button through Cancel means closing the window also nulls the
				// result.
				cancel.doClick();
			}
			
		});
		setTitle("Добавить поле");
		setLayout(new BorderLayout());
		add(allRow,BorderLayout.CENTER);
		add(southPanel,BorderLayout.SOUTH);
		
		pack();
		Dimension dim = getToolkit().getScreenSize();
		setLocation(dim.width/2-getWidth()/2, dim.height/2-getHeight()/2);
	}

	private void setField()
	{
		s[0]=name.getText();
		s[1]=type.getSelectedItem().toString();
		s[2]=text.getText();
	}
	private void setFieldNull()
	{
		// A null from getField tells the caller the dialog was cancelled.
		s=null;
	}
	public String[] getField()
	{
		return s;
	}
	
}
