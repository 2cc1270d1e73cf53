package org.ixvefen.DebetApp;

import org.eclipse.swt.widgets.Shell;

/*
 * Класс редактирования оформления (шаблонов документов)
 */
public class DpDocDialog extends DpXMLDialog  {

  public DpDocDialog(Shell parentShell, DpTask task, String sFile) {
    super(parentShell, task, sFile);
  }

  String sDocDir = "";
  protected void buildInterface() {
  }


  /**
   * Возвращает путь к каталогу
   * @return
   */
  public String getDocDir() {
    return sDocDir;
  }

  /**
   * Устанавливает нужный каталог для получения шаблонов
   * @param docDir
   */
  public void setDocDir(String docDir) {
    sDocDir = docDir;
  }

}
