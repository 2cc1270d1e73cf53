package org.ixvefen.DebetApp;

public interface IDpObjectData {
	/**
	 *Add data to the object
	 *@param name - name of data
	 *@param value - value of data   
	 */	
	void setData(String name,Object value);
	
	/**
	 * Get data attached to the object
	 * @param name - name of data
	 * @return data attached to the object 
	 */
	Object getData(String name);
	
	/**
	 * Attach user data to the object
	 * @param data - user data
	 */
	void setData(Object data);
	
	/**
	 * Get attached to object user data    
	 * @return user data attached to the object
	 */
	Object getData();
}
