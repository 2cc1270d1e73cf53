/*
 * Wraps an SWT List so that each shown item text is paired with an ID string, held in a map from
 * text to ID. Adding and deleting change the widget and the map together, which keeps the two in
 * step. The selection lookups, the joined ID string and the text and ID arrays all read that map.
 * A fixed set of buttons can be attached once and then found by index or by their "ID" data.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

public class DpList {
	
	private List list = null;
	private DpButton[] buttons = null;
	
	DpTask task;
	
	/**
	 * Keyed by item text with the ID as value, so adding the same text twice keeps only the later
	 * ID.
	 */
	private Map<String, String> items = null;;

	public DpList(Composite parent, DpTask task, int style) {
		list = new List(parent, style);
		this.task =task;
				
		items = new HashMap<String, String>();
	}
	
	public void setData(String key, Object data){	
		list.setData(key, data);
	}
	
	public Object getData(String key){				
		return list.getData(key);
	}
	
	public void setButtons(Vector<DpButton> butts){
		
		// Only the first call with a non-empty vector takes effect; later calls return without
		// changing the array.
		if(buttons != null || butts == null || butts.size() <= 0)
			return;
		
		buttons = new DpButton[butts.size()];
		
		for(int i = 0; i < butts.size();i ++){
			buttons[i] = butts.get(i);
		}						
	}
	
	public Object[] getButtons(){
		return buttons;
	}		
	
	public int getButtonsCount(){
		return buttons.length;
	}
	
	public Object getButton(int index){
		
		if(buttons == null || index < 0 || index >= buttons.length)
			return null;
		
		return buttons[index];
	}
	
	public Object getButton(String id){
		if(buttons == null)			
				return null;		
		for(int i = 0; i < buttons.length;i ++){
										
			if(id.equals(buttons[i].getData("ID"))){
				return buttons[i];			
			}
		}
		
		return null;		
	}
	
	public void setLayoutData(Object layoutData){
		list.setLayoutData(layoutData);
	}
	
	public Control getCtrl(){
		return list; 
	}
	
	public void addItem(String sID, String item){
		list.add(item);
		
		items.put(item, sID);
	}
	
	public void deleteItem(){
		
		if(list.getSelection().length > 0){
			// Only the first selected item is removed, by its text, from both the widget and the
			// map.
			String tmp = list.getSelection()[0];
			list.remove(tmp);
			items.remove(tmp);
		}			
	}
	
	public void deleteItem(String item){
		list.remove(item);
		items.remove(item);
	}
	
	public String getValue(){
		String result = "";
		// Joins the IDs in HashMap order, so IDs "3" and "7" give "3,7" or "7,3", and an empty map
		// gives "".
		for(String key: items.keySet()){
			result += items.get(key) + ",";
		}
		// Drops the trailing comma left by the loop.
		if(!"".equals(result))
			result = result.substring(0, result.length() - 1);
			 
		return result;
	}
	
	public void setValue(String value){
		// Only the empty string clears the list; any other value is ignored.
		if("".equals(value)) {
			list.removeAll();
			items.clear();
		}
	}
	
	/**
	 * Returns the IDs, which are the map values, or null when there are no items.
	 */
	public String[] getKeySet(){
		if(items.size() > 0){
			String [] result = new String[items.size()];
			int i = 0;
			for(String key: items.keySet()){
				result[i++] = items.get(key);
			}		
			return result;
		}
		return null;
	}
	
	public boolean hasKey(Object key){
		return items.containsKey(key);
	}
	
	/**
	 * Returns the item texts, which are the map keys, or null when there are no items.
	 */
	public String[] getValueSet(){
	
		if(items.size() > 0){
			String [] result = new String[items.size()];
			int i = 0;
			for(String key: items.keySet()){
				result[i++] = key;
			}		
			return result;
		}
		return null;
	}
	
	public String getSelectKey(){
		// Looks up the first selected text in the map to return its ID.
		return list.getSelection().length > 0 ? items.get(list.getSelection()[0]) : null;			
	}
	
	public String getSelectValue(){
		return list.getSelection().length > 0 ? list.getSelection()[0] : null;			
	}
}
