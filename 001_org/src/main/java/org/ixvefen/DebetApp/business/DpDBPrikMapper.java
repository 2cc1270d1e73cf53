/*
 * Mapper subclass that only narrows its constructor argument to DpPrik.
 */
package org.ixvefen.DebetApp.business;

public class DpDBPrikMapper extends DpDBObjectMapper
{
	public DpDBPrikMapper(DpPrik obj)
	{
		super(obj);
	}
}
