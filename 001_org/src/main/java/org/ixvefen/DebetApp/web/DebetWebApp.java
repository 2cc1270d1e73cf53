/*
 * Wraps the application for the ThinWire web front end and keeps a static reference to the most
 * recently constructed instance, which getInstance returns. The no-argument constructor needs a
 * current ThinWire application; it titles the frame and loads the menu from the menu manager's
 * definition file.
 */
package org.ixvefen.DebetApp.web;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.Messages;

import thinwire.render.web.WebApplication;
import thinwire.ui.Application;
import thinwire.ui.Label;
import thinwire.ui.MessageBox;

public class DebetWebApp
{
   	DebetApp app=null; 
    WebApplication webApp=null;
    
    /**
     * Overwritten by every constructor, so getInstance returns the last one built, or null before
     * any.
     */
    static DebetWebApp dpWebApp=null;
    
    public DebetWebApp(DebetApp app) {
	  this.app=app;
	  dpWebApp=this;
	}
    

    public DebetWebApp() {
      app=DebetApp.getDefault();
	  dpWebApp=this;
	  
	  webApp = (WebApplication)Application.current();
	  
	  webApp.getFrame().setTitle("Debet Plus");
	  
      DpWebMenuManager wm=new DpWebMenuManager(app,webApp.getFrame(),app.getMenuManager().getMenuDefFile()); 
	  wm.loadMenu(app.getSystem());
	}
    
    public static DebetWebApp getInstance() { return dpWebApp;	}
    
    public void start() {
	  
	}
	
    public void test(Label label)
	{
	   label.setText(app.getScriptDir());
	}

	public void test(Main main)
	{
	    main.start1();
	}
	
	public void alert(String msg)
	{
	    alert(msg, Messages.getString("DebetApp.PRODUCTNAME2"));
	}
	
	/**
	 * Uses MessageBox.confirm to show the message, with the title from Messages in the
	 * one-argument form.
	 */
	public void alert(String msg,String title)
	{
       MessageBox.confirm(title, msg);
	}
	
}
