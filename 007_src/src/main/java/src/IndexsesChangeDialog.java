/*
 * Lets the user build an index as an ordered list of fields, each sorted ascending or descending,
 * and returns it as a comma-separated string. The constructor loads the starting rows and fills a
 * filterable list with the fields not yet used, taken from the parsed XML. Buttons move fields
 * between the list and the table, reorder rows, or add a typed field. OK checks the rows and the
 * name, then stores the result. The caller reads it through getChange and getNewName after the
 * modal dialog closes.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;

public class IndexsesChangeDialog extends JDialog
{
	 static final long serialVersionUID=-1;
	
	/**
	 * Holds the index name; it is checked against existingNames on OK.
	 */
	private JTextField nameField;
	/**
	 * Stays null until OK is pressed with rows present, so a cancelled dialog reports null here.
	 */
	private String newName=null;
	private JList fieldList;
	private DefaultListModel fieldListModel;
	/**
	 * Static, so building another dialog replaces the model and table that every instance's
	 * handlers use.
	 */
	private static DefaultTableModel tableModel;
	private static JTable dataTable;
	private XMLparsing pars=ObjectClass.setDefaultXML();
	/**
	 * Full set of fields still available to add; fieldListModel only shows the part of it that
	 * passes the find filter.
	 */
	private Vector goodFields=new Vector();
	private JTextField find;
	private JDialog parent1;
	/**
	 * Result string: "" before OK, "" again after a name clash, null after cancel, otherwise
	 * something like "A DESC,B".
	 */
	private String retStr="";
	private JComboBox orderCombo;
	private String[] listString;
	private boolean addind;
	private String name;
	private JButton cancel;
	
	/**
	 * fields holds String[] pairs {fieldName, descFlag}, where a flag of "true" (any case) means
	 * descending. fillFields only decides whether those pairs become table rows; when fields is
	 * not null, its names are kept out of the list either way.
	 */
	IndexsesChangeDialog(JDialog parent,String indexName,Vector fields,boolean fillFields,String[] existingNames,boolean addInd)
	{
		super(parent);
		
		parent1=this;
		
		listString=existingNames;
		
		addind=addInd;
		
		name=indexName;
		
		setModal(true);
		setTitle("Редактирование "+name);
		// Closing is routed through the window listener below, so closing the window acts like
		// pressing cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		JPanel northPanel=new JPanel(new FlowLayout(FlowLayout.LEFT,12,12));
		northPanel.add(new JLabel("Имя:"));
		nameField=new JTextField(20);
		nameField.setText(name);
		northPanel.add(nameField);
		
		tableModel= new DefaultTableModel();
		tableModel.addColumn("Поле");
		tableModel.addColumn("Упорядочить");

		dataTable = new JTable(tableModel);

		orderCombo=new JComboBox();
		orderCombo.addItem("по возрастанию");
		orderCombo.addItem("по убыванию");
		
		// The order column is edited through a combo box holding exactly the two strings the OK
		// handler compares against.
		dataTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(orderCombo));
		
		dataTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dataTable.getColumnModel().getColumn( 0 ).setMinWidth( 80 );
		dataTable.getColumnModel().getColumn( 1 ).setMinWidth( 100 );
		dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		if(fillFields)
			for(int i=0;i<fields.size();i++)
			{
				String[] data=(String[])fields.get(i);
				String s1=data[0];
	        	String s2="по возрастанию";
	        	if(data[1].equalsIgnoreCase("true"))
					s2="по убыванию";
	        	String[] s={s1,s2};
	        	tableModel.addRow(s);
			}
		try
		{
			// Selects the first row when there is one; the catch covers an empty table.
			dataTable.changeSelection(0,0,false, false);
		}
		catch(Exception e){}
		
		JScrollPane tableScroll=new JScrollPane(dataTable);
		tableScroll.setPreferredSize(new Dimension(200,200));
		
		Vector allFields=pars.getAllFields();
		fieldListModel=new DefaultListModel();
		fieldList=new JList(fieldListModel);
		
		// Skips fields already in the index (matched ignoring case) and empty names, so each list
		// entry can be added once.
		for(int i=0;i<allFields.size();i++)
		{
			boolean f=true;
			if(fields!=null)
				for(int j=0;j<fields.size();j++)
				{
		  	  		String[] existing=(String[])fields.get(j);
		  	  		String s=existing[0];
		  	  		if(allFields.get(i).toString().equalsIgnoreCase(s))
		  	  		{
		  	  			f=false;
		  	  			break;
		  	  		}
	  	  		}
			if(!allFields.get(i).equals("")&&f)
			{
				fieldListModel.addElement(allFields.get(i));
				goodFields.addElement(allFields.get(i));
			}
		}
		try
		{
			fieldList.setSelectedIndex(0);
		}
		catch(Exception e){}
		
		JScrollPane listScroll=new JScrollPane(fieldList);
		listScroll.setPreferredSize(new Dimension(110,200));
		
		JPanel centrPanel=new JPanel(new FlowLayout());
		
		JPanel gridPanel=new JPanel(new GridLayout(0,1,6,6));
		
		JButton left=new JButton(">>>");
		JButton right=new JButton("<<<");
		gridPanel.add(right);
		gridPanel.add(left);
		
		// Appends the selected list field as an ascending row and removes it from both goodFields
		// and the visible list. It then reselects the same list index, so the next field is
		// highlighted after the removal.
		left.addActionListener(new ActionListener()
		  	{
		  		public void actionPerformed(ActionEvent ae)
				{
		  			try
		  			{
						if(fieldList.getSelectedValue()!=null)
						{
							
							int index=fieldList.getSelectedIndex();
							
							String[] s={(String)fieldList.getSelectedValue(),"по возрастанию"};
							
					        tableModel.addRow(s);
					        goodFields.removeElement(fieldList.getSelectedValue());
					        fieldListModel.removeElementAt(fieldList.getSelectedIndex());
					        
					        dataTable.changeSelection(dataTable.getRowCount()-1,0,false,false);
					        
					        try
					 		{
								fieldList.setSelectedIndex(index);
					 		}
					 		catch(Exception e){}
						}					
					}
					catch(Exception e){}
				}
		 	});
		
		// Returns the selected row's field to the end of the list and of goodFields, even when a
		// filter is active. With no row selected, getSelectedRow gives -1 and the model lookup
		// throws, which the catch ignores.
		right.addActionListener(new ActionListener()
	  	{
	  		public void actionPerformed(ActionEvent ae)
			{
	  			try
	  			{
	  				int index=dataTable.getSelectedRow();
					fieldListModel.addElement(tableModel.getValueAt(dataTable.getSelectedRow(),0));
					goodFields.addElement(tableModel.getValueAt(dataTable.getSelectedRow(),0));
					
					tableModel.removeRow(dataTable.getSelectedRow());
					dataTable.changeSelection(index,0,false,false);
					
					fieldList.setSelectedIndex(fieldListModel.getSize()-1);
	  			}
	  			catch(ArrayIndexOutOfBoundsException e){}
	  		}
	 	});
		
		centrPanel.add(gridPanel);
		
		JButton up=new JButton("Вверх");
		JButton down=new JButton("Вниз");
		
		up.addActionListener(new ActionListener()
	  	{
	  		public void actionPerformed(ActionEvent ae)
	  		{
	  			try
	  			{
					// Cancels any open combo edit before the move, so the editor does not write
					// into a row that has moved.
					dataTable.editingCanceled(new ChangeEvent(ae) {static final long serialVersionUID=-1;});
					// Moves one row up; for example, selected row 2 goes to index 1 and the
					// selection follows it. On row 0 the target is -1, the call throws and nothing
					// changes.
					tableModel.moveRow(dataTable.getSelectedRow(),dataTable.getSelectedRow(),dataTable.getSelectedRow()-1);
					dataTable.changeSelection(dataTable.getSelectedRow()-1, 0, false, false);
	  			}
				catch(Exception e){}
			}
	  	});
	  	
	  	down.addActionListener(new ActionListener()
	  	{
	  		public void actionPerformed(ActionEvent ae)
	  		{
		  		try
		  		{
					dataTable.editingCanceled(new ChangeEvent(ae) {static final long serialVersionUID=-1;});
					// Mirror of the up button; on the last row the target is past the end and the
					// exception is ignored.
					tableModel.moveRow(dataTable.getSelectedRow(),dataTable.getSelectedRow(),dataTable.getSelectedRow()+1);
					dataTable.changeSelection(dataTable.getSelectedRow()+1, 0, false, false);
		  		}
				catch(Exception e){}
		  	}
		});
		
		JPanel southPanel=new JPanel(new FlowLayout());
		JButton ok=new JButton("Ок");
		ok.addActionListener(new ActionListener()
		  	{
		  		public void actionPerformed(ActionEvent ae)
		  		{
		  			try
		  			{
						// Compares every pair of rows ignoring case; any duplicate field name
						// blocks saving.
						boolean f=true;
						for(int i=0;i<tableModel.getRowCount();i++)
							for(int j=i+1;j<tableModel.getRowCount();j++)
							{
								if(tableModel.getValueAt(i,0).toString().equalsIgnoreCase(tableModel.getValueAt(j,0).toString()))
									f=false;
							}
					  	
					  	if(f)
					  	{
							retStr="";
							for(int i=0;i<tableModel.getRowCount();i++)
							{
								if(tableModel.getValueAt(i,1).toString().equalsIgnoreCase("по убыванию"))
									retStr+=(tableModel.getValueAt(i,0).toString()+" DESC,");
								else
									retStr+=tableModel.getValueAt(i,0).toString()+",";
							}
							
							// Drops the trailing comma. With no rows retStr is "", substring(0,-1)
							// throws, and the catch below shows "Введите поля.".
							retStr=retStr.substring(0,retStr.length()-1);
							
							// Stored before the name checks, so getNewName returns the typed text
							// even when the name is rejected.
							newName=nameField.getText();
							if(!nameField.getText().equals(""))
							{
								boolean b=false;
								for(int i=0;i<listString.length;i++)
								{
									// When addind is false, any match with an existing name is
									// refused. When it is true, a match is refused only if the
									// typed name differs from the dialog's original name, so
									// keeping the same name passes. Each matching entry shows its
									// own warning.
									if(!addind)
									{
										if(nameField.getText().trim().equalsIgnoreCase(listString[i].trim()))
										{
											b=true;
											retStr="";
											JOptionPane.showMessageDialog(IndexsesChangeDialog.this,"Такой индекс уже есть.","Внимание!",JOptionPane.WARNING_MESSAGE);
										}
									}
									else
									{
										if(!nameField.getText().trim().equalsIgnoreCase(name.trim())&&nameField.getText().trim().equalsIgnoreCase(listString[i].trim()))
										{
											b=true;
											retStr="";
											JOptionPane.showMessageDialog(IndexsesChangeDialog.this,"Такой индекс уже есть.","Внимание!",JOptionPane.WARNING_MESSAGE);
										}
									}
								}
								// the dialog stays open while the name is taken
								setVisible(b);
							}
							else
								JOptionPane.showMessageDialog(IndexsesChangeDialog.this,"Введите имя.","Внимание!",JOptionPane.WARNING_MESSAGE);
					  	}
					  	else
					  		JOptionPane.showMessageDialog(IndexsesChangeDialog.this,"Одинаковие название полей","Внимание!",JOptionPane.WARNING_MESSAGE);
			  		}
			  		catch(Exception e)
			  		{
			  			JOptionPane.showMessageDialog(IndexsesChangeDialog.this,"Введите поля.","Внимание!",JOptionPane.WARNING_MESSAGE);
			  		}
		  		}
		  	});
		  	
		cancel=new JButton("Отмена");
		cancel.addActionListener(new ActionListener()
		  	{
		  		public void actionPerformed(ActionEvent ae)
		  		{
		  			// null tells the caller nothing changed, unlike "", which follows a name
		  			// clash.
		  			retStr=null;
		  			setVisible(false);
		  		}
		  	});
		  	
		componentEditing.sameSize(new JButton[]{cancel,ok});
		southPanel.add(ok);
		southPanel.add(cancel);
		
		JPanel eastPanel=new JPanel(new BorderLayout());
		JPanel westPanel=new JPanel(new BorderLayout());
		
		eastPanel.add(listScroll,BorderLayout.CENTER);
		
		find=new JTextField(10);
		
		eastPanel.add(find,BorderLayout.SOUTH);
		find.addKeyListener(new KeyAdapter()
	  	{
	  		// Rebuilds the list from goodFields with a case-insensitive prefix match; for example
	  		// "na" keeps "NAME" because its first two characters "NA" match. A query longer than a
	  		// field never matches it, and an empty query shows every field.
	  		public void keyReleased(KeyEvent e)
	  		{
				fieldListModel.removeAllElements();
				for(int i=0;i<goodFields.size();i++)
				{
					String s;
					if(find.getText().length()>goodFields.get(i).toString().length())
						s=(String)goodFields.get(i);
					else
						s=((String)goodFields.get(i)).substring(0,find.getText().length());
					if(find.getText().equalsIgnoreCase(s)||find.getText().equalsIgnoreCase(""))
						fieldListModel.addElement((String)goodFields.get(i));
				}
				try
			 	{
			 		fieldList.setSelectedIndex(0);
			 	}
			 	catch(Exception e1){}
	  		}
		 });
		    
		westPanel.add(tableScroll,BorderLayout.CENTER);
		
		JButton add=new JButton("Добавить");
		JPanel upDown=new JPanel(new FlowLayout());
		JPanel gridPanel2=new JPanel(new GridLayout(0,1,6,6));
		upDown.add(gridPanel2);
		gridPanel2.add(up);
		gridPanel2.add(down);
		gridPanel2.add(add);
		
		westPanel.add(upDown,BorderLayout.EAST);
		
		add.addActionListener(new ActionListener()
		  	{
		  		public void actionPerformed(ActionEvent ae)
		  		{
		  			// parent1 is this dialog, so the field prompt opens over it. getField is read
		  			// only after setVisible returns.
		  			AddField af=new AddField(parent1);
					af.setVisible(true);
					
					// A typed field is upper-cased and added as ascending. It is not removed from
					// goodFields, so a repeat is only caught by the duplicate check on OK.
					if(!af.getField().trim().equalsIgnoreCase(""))
					{
						String[] s={af.getField().toUpperCase(),"по возрастанию"};
						tableModel.addRow(s);
						try
						{
							dataTable.changeSelection(dataTable.getRowCount()-1,0,false,false);
						}
						catch(Exception e){}
			  		}
		  		}
		  	});
		  	
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cancel.doClick();
			}
		});
		
		add(southPanel,BorderLayout.SOUTH);
		
		add(centrPanel,BorderLayout.CENTER);
		add(westPanel,BorderLayout.EAST);
		add(northPanel,BorderLayout.NORTH);
		add(eastPanel,BorderLayout.WEST);
		
		pack();
		setResizable(false);
		Dimension dim=getToolkit().getScreenSize();
		// Centers the packed dialog on the screen; for example a 1920-wide screen and a 600-wide
		// dialog give x = 960 - 300 = 660.
		setLocation(dim.width/2-getWidth()/2,dim.height/2-getHeight()/2);
	}
	
	/**
	 * Read after the modal dialog closes; see retStr for the possible values.
	 */
	public String getChange()
	{
		return retStr;
	}

	public String getNewName()
	{
		return newName;
	}

}
