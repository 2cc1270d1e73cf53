package org.ixvefen.AlexL.DpGrid.dlg;

import org.ixvefen.AlexL.DpGrid.DpGridColInfo;

/**
 * Фильтр по умолчанию для подключаемых в компоненту полей
 */
class DefaultFieldFilter implements IDpFieldFilter
{
  /**
   * Rejects a name only when "." or "#" appears after its first character; a leading one passes.
   */
  @Override
	public boolean accept(DpGridColInfo colInfo) {
		//поля, в имени которых есть "." или "#", не принимаются
		return colInfo.getField().indexOf(".")<=0 && colInfo.getField().indexOf("#")<=0 ;
	}

}
