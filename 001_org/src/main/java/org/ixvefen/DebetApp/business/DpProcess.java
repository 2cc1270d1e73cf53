package org.ixvefen.DebetApp.business;

import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;

/**
 * Процесс - объект с in-out параметрами
 *
 */
public class DpProcess extends DpObject{

	HashMap<Integer,DpObject> inParams;
	HashMap<Integer,DpObject> outParams;
	
	Vector<String> procVec;
	
	
	public DpProcess(String sID, DebetApp app){
		super(sID, app);
		
		inParams = new HashMap<Integer,DpObject>();
		outParams = new HashMap<Integer,DpObject>();
		
		procVec = new Vector<String>();
		
		childClassMap.put("IN", "IN");
		childClassMap.put("OUT", "OUT");		
	}

	/**
	 * Добавление в процесс in параметра (пока не реализовано)
	 * @param sID ИД класса входящего параметра 
	 * @param obj Объект, который передается в процесс 
	 */
	public void addInPar(String sID, DpObject obj){
	}

	/**
	 * Добавление в процесс out параметра (пока не реализовано)
	 * @param sID ИД класса исходящего параметра 
	 * @param obj Объект, который передается в процесс
	 */
	public void addOutPar(String sID, DpObject obj){
	}
}
