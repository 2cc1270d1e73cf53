/*
 * Package-private predicate that returns true for each DpGridColInfo column it accepts.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import org.ixvefen.AlexL.DpGrid.DpGridColInfo;

interface IDpFieldFilter {
	public boolean accept(DpGridColInfo col);
}
