/*
 * Mapper for DpDoc objects that keeps its parent class's behaviour unchanged.
 */
package org.ixvefen.DebetApp.business;

public class DpDBDocMapper extends DpDBObjectMapper{
	public DpDBDocMapper(DpDoc obj) {
		super(obj);
	}
	

}
