package org.ixvefen.DebetApp;

//предназначен для хранения информации необходимой обработчику
//c Fokus для обработки FokusListener
public class DpFocuser {
	public Object Ctrl;
	public Object Obj;
	public String Func;
	
	public DpFocuser(Object ctrl, Object obj, String sFunc)
	{
		Ctrl=ctrl;
		Obj=obj;
		Func=sFunc;
	}
}
