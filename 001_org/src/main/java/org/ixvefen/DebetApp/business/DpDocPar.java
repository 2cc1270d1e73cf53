/*
 * Reads and writes per-document parameter values kept in the XML tree valueDoc (from DpObjPar),
 * scoped by document class, an operation number and a user. The constructor fixes the operation
 * and user scope from the object's HOP variable, the user name and the flags in ^cl_lnk. getPar
 * resolves a name through getParEl, which tries the narrowest scope first and then falls back to
 * wider ones, caching each result in cashPar. setPar writes only into the exact current scope,
 * building any missing doc/nop/user/param elements one level per recursive call before saving
 * through saveValueDoc. Both ignore names that are absent from objParInfoMap.
 */
package org.ixvefen.DebetApp.business;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.util.HashMap;

import org.ixvefen.AlexL.JDBCManager.JDpSnap;
import org.ixvefen.DebetApp.DpAPI;
import org.w3c.dom.Element;

public class DpDocPar extends DpObjPar {
	
	public DpDocPar(DpDoc doc) {
		super(doc);
		// parUser starts as the user name, but it is reset to "0" below unless the link row
		// enables per-user values.
		parUser = String.valueOf(this.obj.app.getUserName());
		Object objNop = this.obj.getVar("HOP");
		parNop = objNop==null ? "0" : objNop.toString();
		// Drops any fractional part, so a numeric HOP such as 12.0 becomes "12" and matches the
		// integer fnop column and the nop num attributes.
		if (parNop.indexOf(".")!=-1) parNop = parNop.substring(0, parNop.indexOf("."));
		boolean fispfolder = false;
		boolean fispuser = false;
		String SQL = "SELECT fispfolder, fispuser FROM ^cl_lnk WHERE fdoc="
				+this.obj.app.getDBManager().sqlTo(this.obj.getClassID())
				+" AND fnop="+this.obj.app.getDBManager().sqlTo(Integer.valueOf(parNop));
		// Both flags stay false when no snapshot comes back or when its items are neither Boolean
		// nor Number, and then both scopes collapse to "0".
		JDpSnap snap = this.obj.app.getSnap(SQL,false);
		if (snap!=null)
		{
			try
			{
				Object obj = snap.item(0);
				if (obj instanceof Boolean) fispfolder = (Boolean)obj;
				else if (obj instanceof Number) fispfolder = ((Number)obj).intValue()!=0;
				obj = snap.item(1);
				if (obj instanceof Boolean) fispuser = (Boolean)obj;
				else if (obj instanceof Number) fispuser = ((Number)obj).intValue()!=0;
			}
			catch (Exception e){ e.getMessage(); }
			snap.close();
		}
		// "0" means unscoped throughout this class: lookups and writes skip the nop or user level.
		if (!fispfolder) parNop = "0";
		if (!fispuser) parUser = "0";
	}

	/**
	 * Replaces the operation scope without touching cashPar; its keys include parNop, so older
	 * entries stay valid under their own keys.
	 */
	public void setNop(String nop)
	{
		parNop = nop;
	}
	
	String parNop;
	String parUser;
	// Алгоритм получения параметра
	// doc - описание документов, nop - вид выполняемой операции, user - текущий пользователь 
	//valueDoc --- valueDoc.Documentelement  -> doc(name==%doc%) -> nop(num==%nop%) -> param(name==%parname%) -> parruser.value
	//         \                           \                     \                   -> user(id==%user%)        -> param(name==%parname%) -> parruser.value
	//          \                           \                    \                   \                          -> param(name==%parname%) -> parruser.value
  	//           -> doc(name==%doc%)                           \                   -> param(name==%parname%) -> parruser.value
	//                                              -> param(name==%parname%) -> parruser.value 

	// Получение параметра
	protected Element getParEl(String parname, String doc, String nop, String user)
	{
		// Each branch returns on a hit and, on a miss, recurses with a wider scope; XPath errors
		// count as misses. With nop "3" and user "7" the lookup tries doc/nop[3]/user[7], then
		// doc/nop[3] via user "0", then doc/user[current user], then doc alone.
		Element parEl = null;
		
		if (nop.indexOf(".")!=-1) nop = nop.substring(0, nop.indexOf("."));
		
		if (!nop.equals("0"))
			if (!user.equals("0"))
			{
				try
				{
					parEl = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
						"doc[@name='"+doc+"']/nop[@num='"+nop+"']/user[@id='"+user+"']/param[@name='"+parname+"']");
				}
				catch(Exception e)
				{
					parEl = null;
				}
				if (parEl == null)
				{
					return getParEl(parname, doc, nop, "0");
				}
				else
				{
					return parEl; // нашли
				}
				
			}
			else //user == "0"
			{
				try
				{
					parEl = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
						"doc[@name='"+doc+"']/nop[@num='"+nop+"']/param[@name='"+parname+"']");
				}
				catch(Exception e)
				{
					parEl = null;
				}
				if (parEl == null)
				{
					// When the nop level misses, the lookup moves to the user level using the
					// application's current user id, not the passed user, and only then ends at
					// the document level.
					parEl = getParEl(parname, doc, "0", String.valueOf(obj.app.getUser() ));
					if (parEl  == null)
						return getParEl(parname, doc, "0", "0");
					return parEl;
				}
				else
				{
					return parEl; // нашли
				}
			}
		else //nop == "0"
			if (user.equals("0"))
			{
				try
				{
					parEl = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
						"doc[@name='"+doc+"']/param[@name='"+parname+"']");
				}
				catch(Exception e)
				{
					parEl = null;
				}
				// The document level is the widest scope, so a miss here returns null and getPar
				// falls back to the default.
				return parEl; // нашли
			}
			else
			{
				try
				{
					parEl = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
						"doc[@name='"+doc+"']/user[@id='"+user+"']/param[@name='"+parname+"']");
				}
				catch(Exception e)
				{
					parEl = null;
				}
				if (parEl == null)
				{
					return getParEl(parname, doc, "0", "0");
				}
				else
				{
					return parEl; // нашли
				}
			}
	}
	/**
	 * Keys have the form parname|class|nop|user. A null Element is stored as well, so a missing
	 * parameter is not searched again until the cache is cleared.
	 */
	HashMap<String, Element> cashPar = new HashMap<String, Element>();
	// Получение параметра
	public Object getPar(String parname)
	{
		if (objParInfoMap.containsKey(parname)==false)
			return null;			
		Element parEl = null;
		// For example, parameter rate for class INV with nop 3 and user 7 gives the key
		// "rate|INV|3|7".
		String key = parname+"|"+obj.sClassID+"|"+parNop+"|"+parUser;
		try{
			if (cashPar.containsKey(key))
				parEl = cashPar.get(key);
			else
			{
				parEl = getParEl(parname, obj.sClassID, parNop, parUser);
				cashPar.put(key, parEl);
			}
		}catch(Exception e)
		{
			// ничего не делаем. читаем по-умолчанию из описания
			parEl = null;
		}
		if (parEl!=null)
			return DpAPI.str2Obj(parEl.getTextContent(),objParInfoMap.get(parname).type);
		else
			return objParInfoMap.get(parname).def;
	}
	public void clearCashPar()
	{
		cashPar.clear();
	}
	
	/**
	 * Unlike getPar, writes never fall back to a wider scope: the element is looked up only at the
	 * exact parNop/parUser scope.
	 */
	public void setPar(String parname, Object value)
	{
		if (objParInfoMap.containsKey(parname)==false)
			return;
		// Clears every cached lookup, because this write can change what any scope resolves to.
		cashPar.clear();
		
		Element parEl = null;

		String nop = parNop;
		String user = parUser;
		String doc = obj.getClassID();

		if (nop.equals("0"))
			if (user.equals("0"))
			{
				try
				{
					parEl = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
						"doc[@name='"+doc+"']/param[@name='"+parname+"']");
				}
				catch(Exception e)
				{
					parEl = null;
				}
			}
			else
			{
				try
				{
					parEl = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
						"doc[@name='"+doc+"']/user[@id='"+user+"']/param[@name='"+parname+"']");
				}
				catch(Exception e)
				{
					parEl = null;
				}
			}
		else
			if (user.equals("0"))
			{
				try
				{
					parEl = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
						"doc[@name='"+doc+"']/nop[@num='"+nop+"']/param[@name='"+parname+"']");
				}
				catch(Exception e)
				{
					parEl = null;
				}
			}
			else
			{
				try
				{
					parEl = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
						"doc[@name='"+doc+"']/nop[@num='"+nop+"']/user[@id='"+user+"']/param[@name='"+parname+"']");
				}
				catch(Exception e)
				{
					parEl = null;
				}
			}
		
		if (parEl!=null)
		{  // установка параметра
			// Only this branch stores the value and saves. The other branches each create one
			// missing level and recurse until this lookup succeeds.
			parEl.setTextContent(fromObjToString(value, objParInfoMap.get(parname).type));
			this.saveValueDoc();
		}
		else
		{
			Element xmlDocNop = null;
			if (!nop.equals("0"))
				try
				{
					xmlDocNop = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
					"doc[@name='"+doc+"']/nop[@num='"+nop+"']");
				}
				catch(Exception e)
				{
					xmlDocNop = null;
				}
			// With nop "3", user "7" and no doc element, the calls run: create doc, create nop[3],
			// then here create user[7] and the param, and the final call sets the text.
			if (xmlDocNop!=null)
			{
				if (!user.equals("0"))
				{
					Element xmlUser = null;
					try
					{
						xmlUser = (Element) XPathAPI.selectSingleNode(xmlDocNop, "user[@id='"+user+"']");
					}
					catch(Exception e)
					{
						xmlUser = null;
					}
					if (xmlUser==null)
					{
						xmlUser = valueDoc.createElement("user");
						xmlUser.setAttribute("id", user);
						xmlDocNop.appendChild(xmlUser);
					}
					xmlDocNop = xmlUser;
				}
				Element _parEl = valueDoc.createElement("param");
				_parEl.setAttribute("name", parname);
				xmlDocNop.appendChild(_parEl);
				setPar(parname, value);
				return;
			}
			else
			{
				Element xmlDoc = null;
				try
				{
					xmlDoc = (Element) XPathAPI.selectSingleNode(valueDoc.getDocumentElement(),
					"doc[@name='"+doc+"']");
				}
				catch(Exception e)
				{
					xmlDoc = null;
				}
				if (xmlDoc==null)
				{
					// нет даже документа
					Element parDoc = valueDoc.createElement("doc");
					parDoc.setAttribute("name", doc);
					valueDoc.getDocumentElement().appendChild(parDoc);
					setPar(parname, value);
					return;
				}
				else
				{
					// Without a nop scope, the user element (if any) and the param are created at
					// once. With a nop scope, only the nop element is added here, and the next
					// call continues from the branch above.
					if (nop.equals("0"))
					{
						if (!user.equals("0"))
						{
							Element xmlUser = null;
							try
							{
								xmlUser = (Element) XPathAPI.selectSingleNode(xmlDoc, "user[@id='"+user+"']");
							}
							catch(Exception e)
							{
								xmlUser = null;
							}
							if (xmlUser==null)
							{
								xmlUser = valueDoc.createElement("user");
								xmlUser.setAttribute("id", user);
								xmlDoc.appendChild(xmlUser);
							}
							xmlDoc = xmlUser;
						}
						Element xmlPar = valueDoc.createElement("param");
						xmlPar.setAttribute("name", parname);
						xmlDoc.appendChild(xmlPar);
					}
					else
					{
						Element xmlNop = valueDoc.createElement("nop");
						xmlNop.setAttribute("num", nop);
						xmlDoc.appendChild(xmlNop);
					}
					setPar(parname, value);
					return;
				}
			}
		}
	}
}
