/*
 * Holds a personal account document whose "prk" entries live either in a common list or under a
 * "rang" record. addPrk files an entry by rang ID, using the empty string for the common list, and
 * getPrk and removePrk read the same two places. fromXML rebuilds all three maps from the NachUder
 * element, and toXML writes them back with the same tag names, so a stored document loads into the
 * same structure. Clear resets the inherited state and the maps together.
 */
package org.ixvefen.DebetApp.business;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.util.HashMap;

import javax.xml.transform.TransformerException;

import org.ixvefen.DebetApp.DebetApp;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Класс соответсвующий сущности "Лицевой счет"
 */
public class DpPersonalFile extends DpDoc {

	/**
	 * Prk entries not tied to any rang, keyed by prk ID.
	 */
	HashMap<String, DpObject> listCommon = new HashMap<String, DpObject>();
	/**
	 * Rang records keyed by rang ID. A rang must be here before prk entries can be filed under it.
	 */
	HashMap<String, DpObject> mapRang = new HashMap<String, DpObject>();
	/**
	 * Rang ID to its own map of prk ID to prk. Inner maps are created on first use.
	 */
	HashMap<String, HashMap<String, DpObject>> mapRangPrk = new HashMap<String, HashMap<String, DpObject>>();

	public DpPersonalFile(String sID, DebetApp app){
		super(sID, app);
		// Registers PRK and RANG in the inherited child-class map.
		childClassMap.put("PRK", "PRK");
		childClassMap.put("RANG", "RANG");
	}

	/**
	 * Returns true only when the ID replaced an existing rang. A new ID is stored but returns
	 * false.
	 */
	public boolean addRangPosition(String strID, DpObject obj){
		if(mapRang.put(strID, obj) != null){
			return true;
		}
		return false;
	}
	public boolean removeRangPosition(String strID){
		if(mapRang.remove(strID) != null){
			return true;
		}
		return false;
	}
	public DpObject getRangPosition(String strID){
		return mapRang.get(strID);
	}
	
	/**
	 * Order follows the HashMap and is not specified.
	 */
	public String[] getRangIDs(){
		return mapRang.keySet().toArray(new String[mapRang.size()]);
	}

	/**
	 * An unknown rang yields an empty array, not null.
	 */
	public String[] getRangPrkIDs(String strRangID){
		HashMap<String, DpObject> prkRang = mapRangPrk.get(strRangID);
		if(prkRang == null){
			return new String[0];
		}
		return prkRang.keySet().toArray(new String[prkRang.size()]);
	}
	
	
	/**
	 * 
	 * @param sID ID объекта ПРК
	 * @param obj ПРК объект
	 * @param idRang ID записи в разделе ранги
	 * @return успешность выполнения
	 */
	public boolean addPrk(String sID, DpObject obj, String idRang){
		boolean result = false;
		// The empty string selects the common list. idRang must not be null, since equals is
		// called on it.
		if(idRang.equals("")){
			// True only when an entry with this ID was replaced.
			result = listCommon.put(sID, obj) != null;
		} else {
			// Without a registered rang nothing is stored and false is returned. With one, the
			// result is true whether or not the prk ID was new.
			result = mapRang.get(idRang) != null;
			if(result){
				HashMap<String, DpObject> prk = mapRangPrk.get(idRang);
				if(prk == null){
					prk = new HashMap<String, DpObject>();
					mapRangPrk.put(idRang, prk);
				}
				prk.put(sID, obj);
			}
		}
		return result;
	}
	
	public DpObject getPrk(String sID, String sIdRang){
		DpObject result = null;
		if(sIdRang.equals("")){
			result = listCommon.get(sID);
		} else {
			HashMap<String, DpObject> rangPrk = mapRangPrk.get(sIdRang);
			if (rangPrk != null){
				result = rangPrk.get(sID);
			}
		}
		return result;
	}
	
	public boolean removePrk(String sID, String sIdRang){
		boolean result = false;
		if(sIdRang.equals("")){
			result = listCommon.remove(sID) != null;
		} else {
			HashMap<String, DpObject> rangPrk = mapRangPrk.get(sIdRang);
			if (rangPrk != null){
				result = rangPrk.remove(sID) != null;
			}
		}
		return result;
	}
	@Override
	public boolean fromXML(Element root) {
		// The maps are rebuilt only after the base document parsed successfully.
		boolean result = super.fromXML(root);
		if(result){
			// Cleared first, so a document without NachUder leaves all three maps empty.
			listCommon.clear();
			mapRang.clear();
			mapRangPrk.clear();
			Element elemNachUder = null;
			try{
				elemNachUder = (Element)XPathAPI.selectSingleNode(root, "NachUder"); 
				result = elemNachUder != null;
				// A missing NachUder section is still a successful load.
				if(!result) return true;
			}catch (TransformerException e) {
				// An XPath failure makes the load fail, and the maps stay empty.
				result = false;
			}
			if(result){
				// Matches "prk" at any depth under NachUder. Entries under a rang use the tag
				// "prk_rang", so they are not picked up here.
				NodeList listPrk = elemNachUder.getElementsByTagName("prk");
				for(int i = 0; i < listPrk.getLength(); i ++){
					if(listPrk.item(i) instanceof Element){
						Element elemPrk = (Element)listPrk.item(i);
						DpObject prk = new DpObject("prk", app);
						prk.fromXML(elemPrk);
						// Common prk elements must carry an ID attribute, since toString is called
						// on it. Rang-level entries without an ID are skipped at the check below.
						String sID = prk.getAttribute("ID").toString();
						listCommon.put(sID, prk);
					}
				}
				NodeList listRang = elemNachUder.getElementsByTagName("rang");
				for(int i = 0; i < listRang.getLength(); i ++){
					if(listRang.item(i) instanceof Element){
						Element elemRang = (Element)listRang.item(i);
						DpObject rang = new DpObject("rang", app);
						rang.fromXML(elemRang);
						String sID = rang.getAttribute("ID").toString();
						mapRang.put(sID, rang);
						// Reuses listPrk; the outer loop over common prk elements has already
						// finished.
						listPrk = elemRang.getElementsByTagName("prk_rang");
						for(int j = 0; j < listPrk.getLength(); j++){
							if(listPrk.item(j) instanceof Element){
								Element elemPrk = (Element)listPrk.item(j);
								DpObject prk = new DpObject("prk", app);
								prk.fromXML(elemPrk);
								Object id = prk.getAttribute("ID");
								if(id != null){
									String sIdPrk = id.toString();
									if(!mapRangPrk.containsKey(sID)){
										HashMap<String, DpObject> rangMap = new HashMap<String, DpObject>();
										mapRangPrk.put(sID, rangMap);
									}
									mapRangPrk.get(sID).put(sIdPrk, prk);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean loadFromXML() {
		return super.loadFromXML();
	}

	public boolean loadFromXML(int nID) {
		return super.loadFromXML(nID);
	}

	@Override
	public boolean storeToXML() {
		return super.storeToXML();
	}

	@Override
	public Element toXML() {
		Element root = super.toXML();
		// The tag names match what fromXML reads, so the output loads back into the same maps.
		Element child = root.getOwnerDocument().createElement("NachUder");
		root.appendChild(child);
		for(String sIDPrk : listCommon.keySet()){
			Element common = root.getOwnerDocument().createElement("prk");
			DpObject oValue = listCommon.get(sIDPrk);
			oValue.toXML(common);
			child.appendChild(common);
		}
		for(String sID : mapRang.keySet()){
			Element rang = root.getOwnerDocument().createElement("rang");
			DpObject rangObj = mapRang.get(sID);
			rangObj.toXML(rang);
			// A rang with no prk entries is written with no prk_rang children.
			if(mapRangPrk.containsKey(sID)){
				for(String sIDPrk : mapRangPrk.get(sID).keySet()){
					Element prk = root.getOwnerDocument().createElement("prk_rang");
					DpObject oPrk = mapRangPrk.get(sID).get(sIDPrk);
					oPrk.toXML(prk);
					rang.appendChild(prk);
				}
			}
			child.appendChild(rang);
		}
		return root;
	}

	@Override
	public void Clear(){
		super.Clear();
		listCommon.clear();
		mapRang.clear();
		mapRangPrk.clear();
	}
}
