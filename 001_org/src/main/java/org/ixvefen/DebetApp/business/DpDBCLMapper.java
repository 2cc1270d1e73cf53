/*
 * Mapper for DpCl objects that keeps its parent class's behaviour unchanged.
 */
package org.ixvefen.DebetApp.business;

public class DpDBCLMapper extends DpDBObjectMapper{
	public DpDBCLMapper(DpCl obj) {
		super(obj);
	}
}
