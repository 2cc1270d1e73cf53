/*
 * Wraps a ThinWire text field whose mask decides the type of its value. Without "#" the value is
 * plain text, with "#" and "." it is a Double, and with "#" alone it is an Integer. An optional
 * button and the content-assist settings hold script callbacks that run through the task's script
 * engine.
 */
package org.ixvefen.DebetApp.web.controls;

import java.util.HashMap;

import org.ixvefen.DebetApp.DpTask;

import thinwire.ui.Button;
import thinwire.ui.TextField;
import thinwire.ui.event.ActionEvent;
import thinwire.ui.event.ActionListener;

public class DpTextEx extends DpBaseCtrl{
	
	TextField text;
	String mask = "";
	
	Button btn = null;
	DpTask task = null;
	
	public DpTextEx(){
		text = new TextField();
	}
	
	public Object getCtrl(){
		return text;
	}
	
	public String getMask(){
		return mask;
	}


	public Object getValue(){
		if( text == null ) return null;
		
		if( mask == null || mask.indexOf("#") == -1) return text.getText();
			
		// A "." in a numeric mask means a decimal value. Text that does not parse is replaced by
		// "0", so "abc" under "#.##" returns 0.0, while "12" under "###" returns Integer 12.
		if( mask.indexOf(".") != -1 ){
			try
			{
				return new Double(text.getText());
			}
			catch( Exception e)
			{
				text.setText("0");
				return new Double(0.0);
			}
		}	
		try
		{
			return new Integer(text.getText());
		}
		catch( Exception e)
		{
			text.setText("0");
			return new Integer(0);
		}
	}
	
	
	public void setMask(String mask){
		this.mask = mask;
		// Only numeric masks are handed to the field as an edit mask.
		if( mask.indexOf("#") != -1 ){
			text.setEditMask( mask );
		}
	}
	
	public void setValue(Object obj){
		String sVal = (obj == null) ? "" : obj.toString();

		if( mask.indexOf("#") != -1 ){
			// An integer mask truncates numbers, so 3.7 is shown as "3". Other values use
			// toString.
			if( mask.indexOf(".") == -1 ){
				if( obj instanceof Number ){
					if( obj == null ) return ;
					
					sVal = String.valueOf(((Number)obj).intValue());
				}
			}
		}  
		text.setText( sVal );
	}
	
	public void setButton(){
		setButton( true );
	}
	
	public void setButton( boolean bTn ){
		btn = new Button();
	}
	
	private Object btnObj;
	private String sBtnFunc;
	
	public void onBtnClick(){
		if(task != null && btnObj != null)
			task.getScriptEngine().callObjectMethod(btnObj, sBtnFunc, null);
	}
	
	private HashMap<Object,ActionListener> btnHandlerMap = new HashMap<Object, ActionListener>();
	
	/**
	 * The listener calls sFunc on obj and then refocuses the field. It is attached to the button
	 * only if the button exists and obj has no handler yet, while onBtnClick always uses the
	 * latest obj and function.
	 */
	public void buttonHandler( final Object obj, final String sFunc ) {
		ActionListener al = new ActionListener(){
			
			@Override
			public void actionPerformed(ActionEvent ev) {
				if(task != null && obj != null){
					task.getScriptEngine().callObjectMethod(obj, sFunc, new Object[]{});
					setFocus();
				}
				
			}
		};
		btnObj = obj;
		sBtnFunc = sFunc;
		if (btn != null && btnHandlerMap.get( obj )==null)
			btn.addActionListener("click", al);
		
		btnHandlerMap.put(obj, al);
	}
	
	public void setEchoChar( char c ){
		text.setInputHidden( true );
	}
	
	public void setContentAssistHandler( final Object obj, final String func1, final String func2, Integer[] columns){
		setContentAssistHandler(obj,  func1,  func2);
	}
	
	private Object contAssistObj = null;
	private String onShowContAssistFunc = null;
	private String doContAssistFunc = null;
	public void setContentAssistHandler( final Object obj, final String func1, final String func2) {
		contAssistObj = obj;
		onShowContAssistFunc = func1;
		doContAssistFunc = func2;
	}
	
	/**
	 * Read-only is expressed by disabling the whole control.
	 */
	public void setReadOnly( boolean bRO )
	{
		setEnabled( !bRO );
	}
	
}
