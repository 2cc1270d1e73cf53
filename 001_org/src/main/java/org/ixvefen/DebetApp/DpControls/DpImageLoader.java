package org.ixvefen.DebetApp.DpControls;

import java.io.File;

import org.ixvefen.DebetApp.custom.DpIconContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Элемент загрузки и отобраджения изображения
 */
public class DpImageLoader implements IDpInputControl {
	
	/** главный контрол элемента */
	Composite composite = null;
	
	/** контрол картинки */
	Label lImage = null;
		
	/** контрол кнопки */
	Button btn = null;
	
	/** имя файла */
	String fileName = null;
		
	/** имя изображения без расширения */ 
	String imageName = null;
	
	/** изображение */
	Image img = null;
	
	/** изображение по-умолчанию */ 
	final String defaultImage = "blank";
	
	private boolean useDefault = false;
		
	/** список папок с картинками */
	private String[] dirs = null;

	/**
	 * Конструктор
	 * 
	 * @param parent
	 *            родительский контрол
	 * @param style
	 *            тип контрола
	 */
	public DpImageLoader(Composite parent, int style) {
		composite = new Composite(parent, style);
		composite.setLayout(new GridLayout(2, false));

		lImage = new Label(composite, SWT.BORDER);
		lImage.setLayoutData(new GridData());

		dirs = DpIconContainer.getDefaultDirsS();

		if (img == null) 
			setImage(defaultImage);
		else
			setImage(img);
		
		btn = new Button(composite, SWT.PUSH);
		btn.setText("...");
		btn.setLayoutData(new GridData());

		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DpIconContainer dpic = new DpIconContainer(composite.getShell());
				dpic.setAlreadyUseIcon(fileName);
				File fileIcon = dpic.open();
				if (fileIcon != null) {
					setImage(fileIcon.getAbsolutePath());
				}
			}
		});
	}
	

	/**
	 * Устанавливает изображение из файла
	 * 
	 * @param path путь к файлу
	 */
	public void setFile(String path) {		
		 
		try{			
			String strTmp = getFilePath(path);
			
			if (strTmp==null) return;
			
			File file = new File(strTmp);
			
			fileName = file.getAbsolutePath();
			imageName = file.getName().substring(0, file.getName().indexOf("."));
			fileName = strTmp;
							
			ImageLoader il = new ImageLoader();
	        ImageData[] data = il.load(fileName);
			setImage(new Image(null, data[0]));
		}catch(SWTException e){
			// на всякий случай
		}
	}

	/**
	 * Устанавливает изображение из файла
	 * 
	 * @param path путь к файлу
	 */
	private void setImage(String path) {			
		setFile(path);
	}
	
	/**
	 * Устанавливает изображение
	 * 
	 * @param image изображение
	 */
	public void setImage(Image image) {
		if (image != null) {
			img = image;
			
			if (lImage != null)
				lImage.setImage(img);
			
			composite.layout(true, true);
		}
	}

	/**
	 * Получает полный путь к файлу изображения
	 * 
	 * @param name
	 *            имя изображения
	 * @return	имя файла изображения
	 */
	private String getFilePath(String name){
		
		File file = new File(name);
		
		if (file.isFile() && file.exists()) 
			return file.getAbsolutePath();
		
		for (String path: dirs) {
			file = new File(path + "/" + name + ".gif");

			if (file.isFile() && file.exists()) 
				return file.getAbsolutePath();
		}

		return null;
	}	
	
	/**
	 * Получает имя файла картинки
	 * 
	 * @return	имя файла картинки
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * Устанавливает значение
	 * 
	 * @param value Объект
	 */
	public void setValue(Object value){
		if (value instanceof String){
			String tmp = (String)value;
			if (tmp.equals(""))
				tmp = defaultImage;
			
			setImage(tmp);
		}
	}
	
	/**
	 * получение значения
	 * 
	 * @return Объект
	 */
	public Object getValue(){
		if (imageName ==null)
			return "";
		
		if (imageName.equalsIgnoreCase(defaultImage)&&!useDefault) 
			return "";
		
		return imageName;
	}
	
	/**
	 * Устанавливает данные раскладки
	 * 
	 * @param gd
	 *            данные раскладки
	 */
	public void setLayoutData(Object gd){		
		composite.setLayoutData(gd);
	}
	
	/**
	 * Получает контрол
	 * 
	 * @return Контрол
	 */
	@Override
	public Control getCtrl(){
		return composite;
	}
	
	/**
	 * Получает значение
	 * 
	 * @return Значение контрола
	 */
	public Object getObjValue(){		
		return getValue();
	}
	
	/**
	 * Получает строковое представление значения
	 * 
	 * @return Строковое значение
	 */
	public String getStringValue(){		
		return getValue().toString();
	}
	
	@Override
	public boolean isEnabled() {
		return lImage.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		composite.setEnabled(enabled);
		lImage.setEnabled(enabled);
		btn.setEnabled(enabled);
	}
	
	@Override
	public void setValidate(boolean doValidate) {}
	@Override
	public void setMask(String sMask){}
	@Override
	public String getMask(){return null;}
	@Override
	public boolean setFocus(){return false;}
	@Override
	public boolean isVisible() {return false;}
	@Override
	public void setVisible(boolean en) {}
	/**
	 * Получает данные
	 * 
	 * @param key уникальный идентификатор
	 * @return Данные
	 */
	@Override
	public Object getData(String key){return getCtrl().getData(key);}
	/**
	 * Получает данные 
	 * 
	 * @return Данные
	 */
	@Override
	public Object getData(){return getCtrl().getData();}
	/**
	 * Устанавливает данные
	 * 
	 * @param key уникальный идентификатор
	 * @param data Данные
	 */
	@Override
	public void setData(String key, Object data){getCtrl().setData(key, data);}
	/**
	 * Устанавливает данные
	 * 
	 * @param data Объект
	 */
	@Override
	public void setData(Object data){getCtrl().setData(data);}
}
