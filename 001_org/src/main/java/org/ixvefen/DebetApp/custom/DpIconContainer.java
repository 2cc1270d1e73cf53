/*
 * A modal dialog that lets the user pick one .gif icon of a chosen pixel size from a set of
 * directories. Callers register directories with addDirToList or addDirsToList, may name an icon
 * to hide with setAlreadyUseIcon, then call open. open adds the default directories, builds a
 * scrolled panel through createIconPanel and fillPics, and runs its own event loop until the shell
 * closes, returning the chosen File or null. Changing the size combo disposes the scrolled panel
 * and rebuilds it. The toggle buttons share the imageIcon field, and selecting one deselects the
 * rest.
 */
package org.ixvefen.DebetApp.custom;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DpIconContainer
{
  private DebetApp app = DebetApp.getDefault();

  private Shell shell;
  private Composite body;
  /**
   * Buttons of the panel now shown; fillPics replaces the list on each rebuild, so the toggle
   * handler only deselects visible buttons.
   */
  private ArrayList<Button> alBtnImg = new ArrayList<Button>();
  /**
   * Directories in the order added, with no duplicate check: a directory added twice lists its
   * files twice, so each matching icon appears twice.
   */
  private Vector<File> vDirs = new Vector<File>();
  /**
   * Built by string concatenation with the working directory, so that directory string must end
   * with a separator for the path to land inside it.
   */
  private static File[] defaultDirs = { new File(DebetApp.getDefault().getWrkDir() + "icons/") };
  /**
   * Result of open: set by toggling a button or double-clicking one, cleared by Cancel or by
   * untoggling.
   */
  private File imageIcon = null;
  /**
   * Base name, without extension, of an icon that fillPics leaves out.
   */
  private String alreadyUseIcon = null;
  /**
   * Only images of exactly this width and height are shown; 16x16 matches the combo's initial
   * text.
   */
  private Point currentSize = new Point(16, 16);
  private Combo typeCombo;
  /** Прокручиваемый компонент. */
  private ScrolledComposite scrCmps;

  /**
   * Конструктор.
   */
public DpIconContainer(Shell parent)
  {
    shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.RESIZE);
    shell.setText(DebetApp.UR(Messages.getString("DpCustom.ICON_COLLACTION")));
    FillLayout fillLayout = new FillLayout();
    fillLayout.type = SWT.VERTICAL;
    shell.setLayout(fillLayout);
//-----конструируем панель
    Composite comp = new Composite(shell, 64);
    comp.setLayout(new GridLayout(1, false));
//-----выбор размера иконок
    {
      Composite top = new Composite(comp, SWT.NONE);

      GridData data = new GridData();
      data.horizontalAlignment = GridData.CENTER;
      data.verticalAlignment = GridData.CENTER;
      top.setLayoutData(data);

      RowLayout rl = new RowLayout();
      rl.center = true;
      rl.spacing = 5;
      top.setLayout(rl);

      Label lbl = new Label(top, SWT.NONE);
      lbl.setText(DebetApp.UR(Messages.getString("DpIconContainer.SIZE")));
      typeCombo = new Combo(top, SWT.BORDER | SWT.READ_ONLY);
      typeCombo.add("16x16");
      typeCombo.add("32x32");
      typeCombo.add("48x48");
      typeCombo.setText("16x16");
      typeCombo.addSelectionListener(new SelectionListener()
      {
        public void widgetSelected(SelectionEvent e)
        {
          onChangeTypeSize();
        }

        public void widgetDefaultSelected(SelectionEvent e)
        {}
      });
    }
//-----тело с иконками
    {
    	body = new Composite( comp, SWT.NONE );
	   	GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);

	   	body.setLayoutData(gridData);	   	

	   	body.setLayout(new FillLayout());
    	
    }
    {
      Composite bottom = new Composite(comp, SWT.NONE);
      GridData data = new GridData();
      data.horizontalAlignment = GridData.END;
      data.verticalAlignment = GridData.CENTER;
      bottom.setLayoutData(data);
      bottom.setLayout(new RowLayout());
//-----кнопка "Ок"
      Button save = new Button(bottom, SWT.PUSH);
      save.setText(DebetApp.UR(Messages.getString("DpCustom.APPLY")));
      save.addSelectionListener(new SelectionAdapter()
      {
        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e)
        {
          // Apply closes only when a choice exists, so open then returns a non-null File.
          if (imageIcon == null)
            app.alert(DebetApp.UR(""));
          else
            shell.close();
        }
      });
//-----кнопка "Отмена"
      Button close = new Button(bottom, SWT.PUSH);
      close.setText(DebetApp.UR(Messages.getString("DpCustom.CANCEL")));
      close.addSelectionListener(new SelectionAdapter()
      {
        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e)
        {
          // Cancel clears the choice so open returns null; closing from the title bar keeps any
          // selection.
          imageIcon = null;
          shell.close();
        }
      });
    }
  }

  /**
   * Смена размера отображаемых иконок.
   */
  protected void onChangeTypeSize()
  {
    String text = typeCombo.getText();
    // Reads the first two characters, so "32x32" gives 32; every combo entry has a two-digit size.
    int nSize = Integer.parseInt(text.substring(0, 2));
    currentSize = new Point(nSize, nSize);
    // Disposing the old scrolled panel removes its buttons; the body's FillLayout then gives the
    // whole area to the new panel.
    scrCmps.dispose();
    this.fillPics(createIconPanel(body));
    // Needed because the new children are added after the shell is already shown.
    this.body.layout(true, true);
  }

  /** Создать панель под иконки.
   */
  private Composite createIconPanel(Composite parent)
  {
	    // Kept in scrCmps so onChangeTypeSize can dispose it; the content stretches to the
	    // viewport, and scrollbars appear once the viewport is smaller than the minimum size set
	    // in fillPics.
	    scrCmps = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
    scrCmps.setLayout(new FillLayout());
    Composite cmp = new Composite(scrCmps, SWT.NONE);
    scrCmps.setContent(cmp);
    scrCmps.setExpandHorizontal(true);
    scrCmps.setExpandVertical(true);
    scrCmps.layout();
    return cmp;
  }

  private void clearPics()
  {
  }

  /** Заполнить панель с иконками иконками.
   */
  private Composite fillPics(Composite cmp)
  {
    // Every entry of every registered directory, subdirectories included; they are filtered below.
    File[] files = getFilesArray();
    cmp.setLayout(new RowLayout());
    alBtnImg = new ArrayList<Button>();
    for (File currImg : files)
    {
      // The extension test is case-sensitive, so a name ending in ".GIF" is skipped.
      if (!currImg.isDirectory() && currImg.getName().endsWith(".gif") && !istAlreadyUseIcon(currImg.getName()))
      {
        try
        {
          Image image = DebetApp.getImage(currImg.getAbsolutePath());
          ImageData id = image.getImageData();
          // With 16x16 chosen, a 32x32 image is skipped; any exception while loading or measuring
          // a file also skips it.
          if (id.height != currentSize.y || id.width != currentSize.x)
            continue;
          Button btnImg = new Button(cmp, SWT.TOGGLE);
          btnImg.setImage(image);
          btnImg.setToolTipText(currImg.getName());
          btnImg.setData("PATH", currImg);
          // Keeps the original background so deselecting can restore it.
          btnImg.setData("DEF_COLOR", btnImg.getBackground());
          btnImg.addSelectionListener(new SelectionAdapter()
          {
            public void widgetSelected(SelectionEvent e)
            {
              if (btnImg.getSelection())
              {
                imageIcon = (File) btnImg.getData("PATH");
                btnImg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
              }
              else
              {
                imageIcon = null;
                btnImg.setBackground((Color) btnImg.getData("DEF_COLOR"));
              }
              // Clears every other button, so at most one stays selected.
              for (Button currBtn : alBtnImg)
              {
                if (!currBtn.equals(btnImg))
                {
                  currBtn.setSelection(false);
                  currBtn.setBackground((Color) currBtn.getData("DEF_COLOR"));
                }
              }
            }
          });
          btnImg.addMouseListener(new MouseAdapter()
          {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.MouseAdapter#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
             */
            public void mouseDoubleClick(MouseEvent e)
            {
              // Double-click picks the icon and closes at once, without going through Apply.
              imageIcon = (File) btnImg.getData("PATH");
              shell.close();
            }
          });
          alBtnImg.add(btnImg);
        }
        catch (Exception ex)
        {
          //ignore image file
        }
      }
    }
    // The cast needs cmp to come from createIconPanel, whose content is a child of the
    // ScrolledComposite.
    ScrolledComposite parent = (ScrolledComposite) cmp.getParent();
    // The width hint of 700 wraps the RowLayout rows to about the shell's width of 720; the
    // resulting height becomes the minimum size, so a vertical scrollbar appears when the icons
    // need more rows than fit.
    Point size = cmp.computeSize(700, SWT.DEFAULT);
    parent.setMinSize(size);
    return cmp;
  }

  public boolean addDirToList(String dir)
  {
    return addDirToList(new File(dir));
  }

  public boolean addDirToList(File dir)
  {
    // Only existing directories are kept; for anything else the method returns false and adds
    // nothing.
    if (dir.isDirectory())
    {
      vDirs.add(dir);
      return true;
    }
    else
      return false;
  }

  public void addDirsToList(String[] dirs)
  {
    for (String dir : dirs)
      addDirToList(dir);
  }

  public void addDirsToList(File[] dirs)
  {
    for (File dir : dirs)
      addDirToList(dir);
  }

  private File[] getFilesArray()
  {
    int filesLength = 0;
    // First pass counts the entries to size the array; the second pass copies them in directory
    // order.
    for (int i = 0; i < vDirs.size(); i++)
      filesLength += vDirs.get(i).listFiles().length;
    File[] files = new File[filesLength];
    int index = 0;
    for (int i = 0; i < vDirs.size(); i++)
      for (File file : vDirs.get(i).listFiles())
        files[index++] = file;
    return files;
  }

  public void setAlreadyUseIcon(String icon)
  {
    this.alreadyUseIcon = icon;
  }

  public String getAlreadyUseIcon()
  {
    return this.alreadyUseIcon;
  }

  private boolean istAlreadyUseIcon(String icon)
  {
    // With no name set, nothing is hidden.
    if (alreadyUseIcon == null)
      return false;
    // Compares the name up to its first dot: "edit.small.gif" becomes "edit".
    int i = icon.indexOf(".");
    if (i != -1)
      icon = icon.substring(0, i);
    if (icon.equals(alreadyUseIcon))
      return true;
    return false;
  }

  /** Возвращает массив дирекрий из которых загружены иконки.
   *  @return массив дирекрий из которых загружены иконки
   */
  public File[] getUseDirsF()
  {
    // A new array, so changing it does not change vDirs.
    File[] result = new File[vDirs.size()];
    for (int i = 0; i < vDirs.size(); i++)
      result[i] = vDirs.get(i);
    return result;
  }

  /** Возвращает массив дирекрий из которых загружены иконки.
   *  @return массив дирекрий из которых загружены иконки
   */
  public String[] getUseDirsS()
  {
    File[] dirs = getUseDirsF();
    String[] result = new String[dirs.length];
    for (int i = 0; i < dirs.length; i++)
      result[i] = dirs[i].getAbsolutePath();
    return result;
  }

  private void pack(int heightScroll)
  {
    // The dialog always gets this fixed size.
    shell.setSize(720, 500);
  }

  public File open()
  {
    // Runs on every call to open, so calling it again adds the default directories a second time.
    for (File dir : defaultDirs)
      addDirToList(dir);
    pack(fillPics(createIconPanel(body)).getSize().y);
    shell.open();
    boolean bRet = false;
    // Dispatches events until the shell is closed or hidden, and sleeps whenever no event is
    // pending.
    while (!shell.isDisposed() && shell.isVisible())
    {
      try
      {
        bRet = shell.getDisplay().readAndDispatch();
      }
      catch (Exception ex)
      {
        // An exception thrown by a handler is printed and the loop goes on.
        System.err.println(ex.getMessage());
      }
      if (!bRet)
        shell.getDisplay().sleep();
    }
    return imageIcon;
  }

  /**
   * @return Returns the defaultImagesDirs.
   */
  public static File[] getDefaultDirsF()
  {
    // Returns the static array itself, so a caller's change to it affects every dialog.
    return defaultDirs;
  }
  
    /**
    * @return массив путей директорий по умолчанию
    */  
  public static String[] getDefaultDirsS()
  {
	String[] result = new String[defaultDirs.length];
	int i = 0;
	for (File file : defaultDirs)
		result[i++] = file.getAbsolutePath();
	return result;
  }    

}
