package org.ixvefen.DebetApp;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ixvefen.DebetApp.contextmenu.DpMenu;
import org.ixvefen.DebetApp.contextmenu.DpMenuItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/*
 * функции-обертки для API
 */
public class DpAPI {

	public final static int TYPE_TEXT =1;
	public final static int TYPE_NUMBER =2;
	public final static int TYPE_DATE =3;	
    public final static int TYPE_DOUBLE = 4;
    public final static int TYPE_BOOLEAN = 5;
    public final static int TYPE_DATETIME = 6;
	
	public static String obj2XmlStr(Object obj, String sType)
	{
	    int nType=TYPE_TEXT;
	    sType = sType.toLowerCase();
	    
	    if ("number".equalsIgnoreCase(sType)|| "int".equalsIgnoreCase(sType)) {
	       nType = DpAPI.TYPE_NUMBER;
	    }
	    
	    else if ("date".equalsIgnoreCase(sType)) {
	        nType = DpAPI.TYPE_DATE;
	    }
        else if ("datetime".equalsIgnoreCase(sType)) {
            nType = DpAPI.TYPE_DATETIME;
        }
	    else if ("boolean".equalsIgnoreCase(sType) || "bool".equalsIgnoreCase(sType)  ) {
	        nType = DpAPI.TYPE_BOOLEAN;
	    }
	    return obj2XmlStr(obj,nType);
	}
	
	
	public static String obj2XmlStr(Object obj, int nType)
	{
	  String ret="";
		
	  switch (nType) {
	  case DpAPI.TYPE_NUMBER:
		//TODO доделать правильный парсинг
		  try
		  {
			String sObj = obj.toString();
			Double.valueOf(sObj);
			return sObj;
		  }
		  catch(Exception e)
		  {
			return "0";
		  }

	  case TYPE_DATE:
        if (obj instanceof java.util.Date) {
          SimpleDateFormat df = new SimpleDateFormat();
          df.applyPattern("dd.MM.yyyy");
          return df.format( (java.util.Date) obj);
        }
        else
          return "";

	  case TYPE_BOOLEAN:
	    break;

	  case TYPE_DATETIME:
          if (obj instanceof java.util.Date || obj instanceof java.sql.Timestamp) {
            SimpleDateFormat df = new SimpleDateFormat();
            df.applyPattern("dd.MM.yyyy HH:mm:ss");
            return df.format( (java.util.Date) obj);
          }
          // иначе обрабатывается как логическое значение
          break;

		default: {
		  if (obj == null)
		    return "";
		  ret = obj.toString();
		  return ret.replace('\u0007', '\ufffd');
		}
	  }

	  // Логическое значение
	  if (obj==null) return "false";
	  if (obj instanceof Boolean) { 
	     if ( ((Boolean)obj).booleanValue()) return "true";
	     else return "false";
	  }
	  if (obj instanceof Number) { // Не равно нулю, значит true
        if (((Number) obj).intValue() != 0) {
          return "true";
        }
        else {
          return "false";
        }
	  }
	  if (obj instanceof String) { //В строке всегда [+] или [true] или [-1] или [1]
	    String str= (String) obj;
        if (str.equalsIgnoreCase("true") || str.equals("+") 
        		|| str.equals("-1") || str.equals("1") ) {
          return "true";
        }
        else {
          return "false";
        }   
	  }
	  return "false";
	}

	
	public static Object str2Obj(String str, String sType)
	{
	    int nType=TYPE_TEXT;
	    sType = sType.toLowerCase();
	    
	    if ("number".equalsIgnoreCase(sType) || "int".equalsIgnoreCase(sType)) {
	        nType = DpAPI.TYPE_NUMBER;
	     }
	     
	     else if ("date".equalsIgnoreCase(sType)) {
	         nType = DpAPI.TYPE_DATE;
	     }
         else if ("boolean".equalsIgnoreCase(sType) || "bool".equalsIgnoreCase(sType)) {
             nType = DpAPI.TYPE_BOOLEAN;
         }
	     return str2Obj(str,nType);
    }
	
	
	/**
	 * Возвращает стандартное имя типа
	 * @param SName
	 * @return
	 */
	public static String getSimpleType(String SName)
	{
		String retType=null;
		SName= SName.toUpperCase();
		if (SName.equals("BOOL")||SName.equals("BOOLEAN")) // простое имя типа boolean
			retType ="boolean";
		else if (SName.equals("CURRENCY")||SName.equals("INT")||SName.equals("INTEGER")||SName.equals("FLOAT")
				||SName.equals("SC")|| SName.equals("SU")||SName.equals("NMK")||SName.equals("A")||SName.equals("RS")
				||SName.equals("V")||SName.equals("NUMBER")) // числовые
			retType ="number";
		else if (SName.equals("DATETIME")||SName.equals("DATE")) {
			retType ="date";
		}
		else if (SName.equals(""))
			retType="string";
		else {
			if (SName.substring(0, 1).equals("A")||SName.substring(0, 1).equals("V"))
				retType ="number";  //числовые типы
			else
				retType = "string";
		}
		return retType;
	}
	
    public static Object str2Obj(String str, int nType)
    {
      if(str==null) return null;
      switch (nType) {
          case DpAPI.TYPE_BOOLEAN: {
            if (str.equalsIgnoreCase("true") || str.equals("+") 
            		|| str.equals("1") || str.equals("-1")) {
              return true;
            }
            else {
              return false;
            }
          }  
          case DpAPI.TYPE_DATETIME: {
              if (str.equals(""))
                  str = "01.01.3000 00:00:00";
              try {
                java.text.SimpleDateFormat sdf = new SimpleDateFormat();
                sdf.applyPattern("dd.MM.yyyy HH:mm:ss");
                return (sdf.parse(str));
              }
              catch (Exception e) {
                return new java.util.Date();
              }
          }
        case DpAPI.TYPE_DATE: {
            if (str.equals(""))
                str = "01.01.3000";
          try {
            java.text.SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("dd.MM.yyyy");
            return (sdf.parse(str));
          }
          catch (Exception e) {
            return new java.util.Date();
          }
        }
        case DpAPI.TYPE_NUMBER:
        case DpAPI.TYPE_DOUBLE:
          try {
            return Double.parseDouble(str);
          }
          catch (Exception e) {
            return new Double(0);
          }
        default: {
          if (str == null)
            return "";
          else
            return str;
          }
      }
    }

    public static String obj2XmlStr(Object obj)
    {
      int type = TYPE_TEXT;
      if (obj instanceof Date) { type = TYPE_DATE; }
      else if(obj instanceof Boolean) { type = TYPE_BOOLEAN; }
      else if(obj instanceof Double) { type = TYPE_DOUBLE; }
      else if(obj instanceof Integer) { type = TYPE_NUMBER; }
      return obj2XmlStr(obj, type);
    }

    public static Object str2Obj(String str)
    {
      if (str.matches("[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}")) //Без времени
        return str2Obj(str, TYPE_DATE);
      if (str.matches("[0-9]{2}\\.[0-9]{2}\\.[0-9]{4} [0-9]{2}[:][0-9]{2}[:][0-9]{2}")) //С временем
          return str2Obj(str, TYPE_DATETIME);
      else if (str.matches("[0-9]{1,}\\.[0-9]{1,}"))
        return str2Obj(str, TYPE_DOUBLE);
      else if (str.matches("[0-9]{1,}"))
        return str2Obj(str, TYPE_NUMBER);
      else if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false"))
        return str2Obj(str.toLowerCase(), TYPE_BOOLEAN);
      else
        return str;
    }

      /**
       * Returns the RGB instance corresponding to this 4 bytes int.
       * @param rgb the rgb value
       * @return the rgb value converted in internal format
       */
      public static RGB rgb(int rgb) {
        int r = (rgb & 0xff0000) >> 16;
        int g = (rgb & 0x00ff00) >> 8;
        int b = (rgb & 0x0000ff);
        return new RGB(r, g, b);
      }

      public static String addSlashes(String s)
      {
        if (s != null)
        {
          StringBuffer stringbufferObject = new StringBuffer(s);
          for (int i = 0; i < stringbufferObject.length(); i++)
          {
            if ((stringbufferObject.charAt(i) == 39) || (stringbufferObject.charAt(i) == 0x5C) || (stringbufferObject.charAt(i) == 0X22))
            {
              stringbufferObject.insert(i++, '\\');
            }
            if (stringbufferObject.charAt(i) == 0x0A)
            {
              stringbufferObject.setCharAt(i, '\\');
              i++;
              stringbufferObject.insert(i, 'n');
            }
            if (stringbufferObject.charAt(i) == 0x0D)
            {
              stringbufferObject.setCharAt(i, '\\');
              i++;
              stringbufferObject.insert(i, 'r');
            }
            if (stringbufferObject.charAt(i) == 0x09)
            {
              stringbufferObject.setCharAt(i, '\\');
              i++;
              stringbufferObject.insert(i, 't');
            }
          }
          return stringbufferObject.toString();
        }
        else
        {
          return "";
        }
      }
      /**
       * Возвращает строку в нижнем регистре, в которой некоторые символы заменены на латинские "p", "i" и "c", для сравнения строк.
       * @param input
       * @return
       */
      public static String unifyString(String input)
      {
    	  if(input==null) return "";
    	  input = input.toLowerCase();
    	  input = input.replaceAll("р", "p");
    	  input = input.replaceAll("і", "i");
    	  input = input.replaceAll("с", "c");
    	  return input;
      }
      
      public static DpMenu createMenu(String ID) {
    	  return createMenu(ID, false);
      }
      
      public static DpMenu createMenu(String ID, boolean isGroup) {
          return new DpMenu(ID, isGroup);
      }
      
      public static DpMenuItem createMenuItem(String ID) {
    	  return new DpMenuItem(ID);
      }
      
      /**
       * Получает один из предопределенных цветов java.awt.Color по имени поля
       * @param name - Имя цвета
       * @return Возвращает цвет, или null в случае ошибки
       */
      public static Color getColorByName(String name) {
          java.awt.Color color=null;
    	  try {
    		  color = (java.awt.Color) java.awt.Color.class.getField(name).get(null);
    	  } catch (Exception e) {
          }
    	  if(color!=null) {
    		  return new Color(null, color.getRed(), color.getGreen(), color.getBlue());
    	  }
    	  return null;
      }
      
      /**
       * Возвращает цвет по RGB-кодам
       * @param r
       * @param g
       * @param b
       * @return
       */
      public static Color getColorByRGB(int r, int g, int b) {
    	  return new Color(null, r, g, b);
      }
}
