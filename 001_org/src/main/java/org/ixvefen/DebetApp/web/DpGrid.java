/*
 * Shows a DpXTable in a ThinWire GridBox and gives it a script-driven menu. build turns the
 * inherited column infos into GridBox columns and fillRows reads every record into rows. Each
 * click on the grid moves the table cursor to the selected row and rebuilds the menu: an optional
 * load handler may suppress its items, buildMenu converts the DpMenu tree into Menu.Item entries,
 * and choosing an item passes its ID to the select handler script.
 */
package org.ixvefen.DebetApp.web;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.ixvefen.AlexL.DpGrid.DpFormatter;
import org.ixvefen.AlexL.DpGrid.DpGridColInfo;
import org.ixvefen.AlexL.DpGrid.DpGridHeader;
import org.ixvefen.AlexL.DpGrid.DpGridStructHolder;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.contextmenu.DpMenu;
import org.ixvefen.DebetApp.contextmenu.DpMenuItem;
import org.ixvefen.DebetApp.contextmenu.DpMenuObject;
import org.ixvefen.JSEngine.JSEngine;

import thinwire.ui.AlignTextComponent;
import thinwire.ui.Component;
import thinwire.ui.Dialog;
import thinwire.ui.GridBox;
import thinwire.ui.Menu;
import thinwire.ui.event.ActionEvent;
import thinwire.ui.event.ActionListener;

public class DpGrid extends org.ixvefen.AlexL.DpGrid.DpGrid
{
	String xmlFile = "";
	
	GridBox table=null;
	
	/**
	 * Top menu item that buildMenu fills; showMenu recreates it on every click.
	 */
	Menu.Item gmi=null;
	
	/**
	 * This grid's own script engine, used to call the load and select handlers.
	 */
	private JSEngine jsEng=new JSEngine();
	
	public DpGrid()
	{
		
	}

	public void setViewerID(String newID){}
	
	/**
	 * Creates the GridBox, adds it to the given child list, and wires the click listener before
	 * the header and struct holder are created.
	 */
	public DpGrid(List<Component> par)
	{
		
	table=new GridBox();
	par.add(table);

    //listener for click
    table.setVisibleHeader(true);
    table.addActionListener("click",new ActionListener()
	{
		public void actionPerformed(ActionEvent ev)
		{
			GridBox.Row row = table.getSelectedRow();
			if(row!=null)
			{
			  // The row index is passed plus one, so the first row (index 0) moves the table to
			  // position 1.
			  int n=row.getIndex();
			  getTable().setAbsolute(n+1);
			}
			
			// The menu is rebuilt on every click, even when no row is selected.
			showMenu();	
		}
	});

	header = new DpGridHeader(this,64);
	structHolder = new DpGridStructHolder(this);
	}
	
	public boolean build()
	{
	    // Columns are rebuilt from scratch; rows are only appended by fillRows.
	    table.getColumns().clear();
	    Vector<DpGridColInfo> colInfos = getColumns();
	    DpGridColInfo ci;
		
	    for(int i=0;i<colInfos.size();i++)
	    {
	    	ci=colInfos.get(i);
	    	
	    	GridBox.Column col = new GridBox.Column();
	    	// Any format containing the letter "f" right-aligns the column.
	    	if(ci.getFormat().indexOf("f")!=-1)
	    		col.setAlignX(AlignTextComponent.AlignX.RIGHT);
	    	col.setName(ci.getCaption());
	    	col.setVisible(true);
	    	// Widths are scaled by ten, so a width of 8 becomes 80.
	    	col.setWidth(ci.getWidth()*10);
	    	table.getColumns().add(col);
	    }
	    
	    fillRows(colInfos);
	    
		return true;
	}
	
	/**
	 * Walks the table from its first record to EOF, so the cursor ends at EOF. A column with a
	 * null or empty field gets an empty string in every row.
	 */
	protected void fillRows(Vector<DpGridColInfo> colInfos)
	{
	    DpXTable tblSrc = getTable();

	    tblSrc.moveFirst();
	    while (!tblSrc.isEOF())
	    {
	        String[] strRow = new String[colInfos.size()];
	    	
		    for (int i = 0; i < colInfos.size(); i++)
		    {
		    	DpGridColInfo ci = colInfos.get(i);

		    	String sValue="";

		        String sField=ci.getField();
		        if((sField!=null)&&(!sField.equals(""))) {
		           Object obj=tblSrc.getValue(sField);
		           sValue=DpFormatter.convFieldtoString(obj, ci.getFormat(),ci.getAttributes());
		        }
		        
		        strRow[i] = sValue;
		    }
			GridBox.Row row = new GridBox.Row(strRow);
			table.getRows().add(row);
		    tblSrc.moveNext();
	    }
	}
	
	/**
	 * Keeps the columns and reloads every row from the table.
	 */
	public void refresh()
	{
		table.getRows().clear();
		fillRows(getColumns());		
	}
	
	
	private Object objLoadMenuHandler;
	private String sLoadMenuFunc;
	
	/**
	 * The handler is called with this grid before each menu is shown; only a Boolean false
	 * suppresses the items, while null or any other value leaves them shown.
	 */
	public void loadMenuHandler(Object obj, String sFunc)
	{
		objLoadMenuHandler=obj;
		sLoadMenuFunc = sFunc;
	}

	private Object objSelectMenuHandler;
	private String sSelectMenuFunc;

	/**
	 * The handler is called with the chosen item's ID and this grid.
	 */
	public void selectMenuHandler(Object obj, String sFunc)
	{
		objSelectMenuHandler=obj;
		sSelectMenuFunc = sFunc;
	}
	
	@Override
	public void showMenu()
	{
	   	Menu mn=new Menu();
		
		// A fresh empty "GLOBAL" root each time; buildMenu reads dpMenuObject after the load
		// handler returns.
		dpMenuObject = currMenuObject=new DpMenu("GLOBAL", true);
		
		
		boolean bShowMenu = true;
		if(objLoadMenuHandler!=null)
		{
			Object obj = jsEng.callObjectMethod(objLoadMenuHandler, sLoadMenuFunc, new Object[]{this});
			if(obj!=null)
			if(obj instanceof Boolean)
				bShowMenu = (Boolean)obj; 
		}
		
		gmi = new Menu.Item();
		gmi.setText("\u041c\u0435\u043d\u044e");
		
		((Menu.Item)mn.getRootItem()).getChildren().add(gmi);
		
		// When suppressed, only the empty top item exists and the menu is never attached to the
		// dialog.
		if(!bShowMenu)
			return;		
		
		try
		{
		    buildMenu();
		  
		    // One listener serves the whole menu: it runs the ActionListener stored as each item's
		    // user object.
		    mn.addActionListener("click",new ActionListener()
		    {
		         public void actionPerformed(ActionEvent ev)
		         {
		        	if(ev.getSource() instanceof Menu.Item)
		        	{
		        		Menu.Item item = (Menu.Item)ev.getSource();
		        		Object obj = item.getUserObject();
		        		if(obj instanceof ActionListener)
		        		{
		        			ActionListener al = (ActionListener)obj;
		        			al.actionPerformed(ev);
		        		}
		        	}
		         }
		     });
		     
	       // Any exception is swallowed, so a grid with no Dialog ancestor just gets no menu.
	       getParentDialog().setMenu(mn);
		}catch(Exception e){}
	}
	
	/**
	 * Climbs parents from the GridBox until it finds a Dialog or runs out, and returns null in the
	 * second case.
	 */
	protected Dialog getParentDialog()
	{
		Object ret = null;
		Component comp = table;
		do
		{
		    ret=comp.getParent();
			comp=(Component) ret;
		}while((ret!=null)&&(!(ret instanceof Dialog)));
		
		return (Dialog)ret;
	}
	
	protected void buildMenu()
	{
		buildMenu(gmi,dpMenuObject);
	}
	
	/**
	 * Recursively adds menuObj's children to menu, using empty-text items as separators.
	 * isAddSeparator is true while the menu is empty or ends in a separator, which blocks leading
	 * and doubled separators. isParentSepataror records that the menu already ended in a separator
	 * when this call began, so the final trim does not remove the parent's separator.
	 */
	protected void buildMenu(Menu.Item menu, DpMenu menuObj)
	{
		DpMenuItem item;	
		DpMenuObject[] items = menuObj.getChilds();
		DpMenu currMenuObj;
		String sID;
		String sImage;
		boolean isParentSepataror = false;
		
		boolean isAddSeparator=false;
		
		int n = menu.getChildren().size();
		
		if(n>0)
		{	
			Menu.Item mi = (Menu.Item)menu.getChildren().get(n-1);
			if(mi!=null)
				if(mi.getText().isEmpty())
				{
					isAddSeparator=true;
					isParentSepataror=true;
				}
		}else if(n==0)
			   {
				   isAddSeparator=true;
			   }
		
		for(int i=0;i<items.length;i++)
        {
			// An exception skips only the current item; the rest of the menu is still built.
			try{
				if(items[i] instanceof DpMenuItem)
				{
					item=(DpMenuItem)items[i];

		     	    if((item.isSeparator()) && isAddSeparator)
		    		   continue;  //if previous item is separator
		    		  
		     	    if((item.isSeparator()) && !isAddSeparator)
		     	    {
		     	    	// Rechecks the actual last child, since group recursion may have added
		     	    	// items to this same menu.
		     	    	n = menu.getChildren().size();
		     	    	
		     		    if(n>0)
		     		    {	
		     		    	Menu.Item mi = (Menu.Item)menu.getChildren().get(n-1);
		     		    	if(mi!=null)
		     		    		if(mi.getText().isEmpty())
		     		    			continue;
		     		    }else if(n==0)
		     		    {	
	     		    			continue;
		     		    }
		     	    	
		     	    	menu.getChildren().add(new Menu.Item(""));
		     			isAddSeparator=true;
		     			isParentSepataror = false;
		     			continue;
		     		}
		    		   
		     	    sID=item.getID();

	    			// Final copy so the item's listener can capture the ID.
	    			final String sID2 = sID;
		     	    
	 			    final Menu.Item mi = new Menu.Item(); 
	    			isAddSeparator=false;
	    			menu.getChildren().add(mi);
	    			
	    			mi.setUserObject(new ActionListener()
	    			{
						public void actionPerformed(ActionEvent ev)
						{
							runGridMenu(sID2);
						}
	    			});
	    			mi.setText(getTextCaption(item.getText()));
	    			   
			     	// Standard IDs take a plugin icon named after the lower-cased ID, for example
			     	// "DEL" becomes icons/del.gif.
			     	if(sID.equals("ADD")||sID.equals("COPY")||sID.equals("EDIT")||
				     	  sID.equals("VIEW")||sID.equals("FIND")||
				     	  sID.equals("DEL")||sID.equals("PRNLIST")||
				     	  sID.equals("FLDRARCH" ) || sID.equals("DOCARCH"))
					{
			    		try {
			    			String imageName;
							
							imageName = DebetApp.getAppPlugLoc()+"icons/"+ sID.toLowerCase() + ".gif";
								
							mi.setImage(imageName);
			    		}catch(Exception e) {}
					}
			     	
			     	// isF2Edit picks F2 or F4 for EDIT, and the Shift variants for VIEW.
			     	if(sID.equals("EDIT"))
					  if(isF2Edit)
			     	  {
			    		mi.setKeyPressCombo("F2");
			    		mi.setText(mi.getText());
			     	  }
					  else 
				      {
				    	mi.setKeyPressCombo("F4");
				    	mi.setText(mi.getText());
				      }
			     	
			     	if(sID.equals("VIEW"))           
					  if(isF2Edit)
			     	  {
			    		mi.setKeyPressCombo("Shift-F2");
			    		mi.setText(mi.getText());
			     	  }
					  else 
				      {
				    	mi.setKeyPressCombo("Shift-F4");
				    	mi.setText(mi.getText());
				      }
			     	
			     	if(sID.equals("ADD"))
			     	{
			    		mi.setKeyPressCombo("Ins");
			    		mi.setText(mi.getText());
			     	}
			     	
			     	if(sID.equals("COPY"))
			     	{
			    		mi.setKeyPressCombo("Alt-Ins");
			    		mi.setText(mi.getText());
			     	}
			     	
			     	if(sID.equals("DEL"))
			     	{
			    		mi.setKeyPressCombo("Del");
			    		mi.setText(mi.getText());
			     	}
		     		       
				     if(!item.isEnabled())
				     {
						mi.setEnabled(false);
					 }

				     
		    		// A custom icon is taken from the plugin icons folder, falling back to the
		    		// work directory's icons folder when it is absent there; the fallback path is
		    		// used without a check.
		    		sImage=item.getIcon();
		    		if((sImage!=null)&&(!sImage.equalsIgnoreCase("")))
		    		{
				         String fullPath=DebetApp.getAppPlugLoc()+"icons/"+sImage+".gif";
				         if(!new File(fullPath).exists())
				        	   fullPath=DebetApp.getDefault().getWrkDir()+"icons/"+sImage+".gif";
				         
				         mi.setImage(fullPath);
		    		}
				}
				else if(items[i] instanceof DpMenu)
				{
					 currMenuObj=(DpMenu)items[i];
					 
					 // A group's children are merged inline into the same menu, while a non-group
					 // becomes a submenu; in both cases a menu with no children is skipped.
					 if(currMenuObj.isGroup())
					 {
						 if(currMenuObj.getChilds().length>0)
						 {
							buildMenu(menu,currMenuObj); 
				    		isAddSeparator=false;
						 }
					 }else
					 {
  					   if(currMenuObj.getChilds().length>0)
					   {
						 Menu.Item mi=new Menu.Item();
						 menu.getChildren().add(mi);
						 mi.setText(getTextCaption(currMenuObj.getText()));
						 
						 buildMenu(mi,currMenuObj);
				    	 isAddSeparator=false;
						
			    		 sImage=currMenuObj.getIcon();
			    		 if((sImage!=null)&&(!sImage.equalsIgnoreCase("")))
			    		 {
					         String fullPath=DebetApp.getAppPlugLoc()+"icons/"+sImage+".gif";
					         if(!new File(fullPath).exists())
					        	 fullPath=DebetApp.getDefault().getWrkDir()+"icons/"+sImage+".gif";
					         
					         mi.setImage(fullPath);
			    		 }
					   }
					  }
				    }
                   }catch(Exception e){}
             }  
             
             // drop a trailing separator unless the parent already ends with one
             try
             {
			   n = menu.getChildren().size();
			   if((n>0)&&(!isParentSepataror))
		  	   {	
		     	   Menu.Item mi = (Menu.Item)menu.getChildren().get(n-1);
		     	   if(mi!=null)
		     		if(mi.getText().isEmpty())
					  menu.getChildren().remove(mi);
		       }
            }catch(Exception e){}
	   }
	
	
	/**
	 * Does nothing until selectMenuHandler has been set.
	 */
	public void runGridMenu(String sID)
	{
		if(objSelectMenuHandler!=null)
		{
			jsEng.callObjectMethod(objSelectMenuHandler, sSelectMenuFunc, new Object[]{sID,this});
			
		}
	}
	
	public boolean focus()
	{
		return true;
	}
	
	public void showSelMassage()
	{
		
	}
		
	public void setHelp(String ID)
	{
		
	}
	
	public void addAccel(int nMaskKey, String sKey, Object oID)
	{
		
	}
	
	public GridBox getGridBox(){return table;}	
}
