package org.ixvefen.DebetApp.DpPrint;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.JSEngine.JSEngine;

public abstract class DpPrint
{
	Object jsPrt = null;
	
	// Файл формы
	String  sFormFile = null;
	
	DebetApp app = null;
	
	// Движек на случай печати не через GUI  
	private JSEngine eng = null; 
	
	/** Выдавать предпросмотр */
	public boolean isPreview = true;

	/** Выдавать печать */
	public boolean isPrint = true;
	
	/** Делать запись в один файл с другим именем */
	public boolean isSave = false;

	/** Имя файла для записи напечатанного */ 
	public String sSaveFile = "";
	
	public DpPrint()
	{
		app = DebetApp.getDefault();
	}
	
	DpTask task = null;
	
	public DpTask getTask()
	{
		return task;
	}

	public void setTask(DpTask task)
	{
		this.task = task;
	}

	public DpPrint(DebetApp app)
	{
		Object oPreview = app.getPar("PRTPREVIEW");
		if (oPreview!=null)
			if (oPreview instanceof Boolean)
				if ((Boolean)oPreview == false) isPreview = false;
		this.app = app;
	}
	
	/**
	 *  Передаем объект, который являeтся ядром печатной формы (обеспечивает с/будку)
	 * @param obj объект поддерживающий методы setField: Object  и dispath: void
	 */
	public void setPrintObj(Object obj)
	{
		jsPrt = obj;
	}
	
	/**
	 * Имя файла формы
	 * @param sFile
	 */
	public void setFormFile(String sFile)
	{
		sFormFile = sFile;
	}
	
	public String getFormFile()
	{
		return sFormFile;
	}
	
	protected String setField(String sExpr)
	{
		Object ret = getJSEngine().callObjectMethod(jsPrt, "setField", new Object[]{sExpr});
		if (ret!=null) return ret.toString();
		return "";
	}
	
	// Если печать через поток, то здесь лезем в его сканер
	protected JSEngine getJSEngine()
	{
		if (task!=null) return task.getScriptEngine();
		if (eng == null) 
			eng = new JSEngine();
		return eng;
	}

	/**
	 * Запускать печать
	 * @param bPrint
	 */
	public void setPrint(boolean bPrint)
	{
		isPrint = bPrint;
	}
	
	/**
	 * Преглядывать результаты
	 * @param bPreview
	 */
	public void setPreview(boolean bPreview)
	{
		isPreview = bPreview;
	}
	
	/**
	 * Сохранять в файл
	 * @param bSave
	 */
	public void setSave(boolean bSave)
	{
		isSave = bSave;
	}

	/**
	 * Файл для сохранения
	 * @param sFile
	 */
	public void setSaveFile(String sFile)
	{
		sSaveFile = sFile;
	}
	
	/**
	 * Непосредственно печать, заливание результатов в шаблон
	 */
	public abstract void print();
	
}
