/*
 * Decides what a logged-in user may do, using two XML documents whose paths come from the
 * application's admin manager. One lists logins with password values and comma-separated groups;
 * the other maps each group to named items with rights strings. A login checks the password and
 * keeps the groups that are admin or inside their date window. It then merges their rights into
 * one map, joining letters per key and folding dated PERIOD_ entries into one sorted timeline. The
 * query methods normalize an item name and look it up, with admin short-circuiting to full rights;
 * they return empty or false until a login has built the map.
 */
package org.ixvefen.DebetApp;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpUserAccess {

	/**
	 * Merged rights per item key, rebuilt on each login; null until the first login, and an empty
	 * map after a login that matches no entry or has a wrong password.
	 */
	private HashMap<String, String> listAccess = null;
	private String fileAccess = "";
	private String fileAdmin = "";
	/**
	 * Document roots of the administration file (logins, groups) and the access file (group
	 * rights); a failed load keeps the previous root.
	 */
	private Element mainAdmin = null, mainElement = null;
	private String uLogin = "", uPassword = "";
	/**
	 * bAdministrator is set when any kept group is admin, and bOnlyAdministrator when admin is the
	 * only group left after inactive ones are dropped; bRefresh is only stored and returned here.
	 */
	private boolean bAdministrator = false, bOnlyAdministrator = false, bLoad = false, bRefresh = false;
	
	/**
	 * Scratch calendar reused by isGroupActual, which resets it before each read.
	 */
	private Calendar tmpcal = Calendar.getInstance();
	/**
	 * Group name granting administrator rights; compared case-sensitively when parsing the group
	 * list.
	 */
	private String tAdmin = "admin";
		
	/**
	 * Reads both file paths from the admin manager and loads their XML roots; no user is logged in
	 * yet.
	 */
	@SuppressWarnings("null")
	public DpUserAccess() {
		fileAccess = DebetApp.getDefault().getAdminMng().getProxyFile();		
		fileAdmin = DebetApp.getDefault().getAdminMng().getAdministrationFile();
		reLoad();
	}
	
	private void reLoad(){ reLoad(false); }
	
	/**
	 * With loadUser true, also re-runs the login of the instance the application currently holds,
	 * with its stored credentials, so its rights reflect the reloaded files; that instance need
	 * not be this one.
	 */
	public void reLoad(boolean loadUser){
		loadAdministrationFile();
		loadAccessFile();
		if(!loadUser) { return; }
		DebetApp debetapp = DebetApp.getDefault();
		if(debetapp != null) {
			DpUserAccess userAccess =debetapp.getUserAccess();
			if(userAccess != null) {
				String usLogin=userAccess.getUserLogin(), usPassword = userAccess.getUserPassword();
				userAccess.loadUserAccess(usLogin, usPassword);	
			}
		}
	}
	
	public boolean loadAdministrationFile (){
		Document document = DebetApp.openXmlFile(fileAdmin);
		if(document != null){
			mainAdmin = document.getDocumentElement();
			return true;
		}else
			return false;
	}
	
	public boolean loadAccessFile (){
		Document document = DebetApp.openXmlFile(fileAccess);
		if(document != null){
			mainElement = document.getDocumentElement();			
			return true;
		}else
			return false;
	}
	
	public boolean loadUserAccess(String usLogin, String usPassword){		
		return isUserAccess(usLogin, usPassword);
	}
	
	/**
	 * Flags are cleared first, so a rejected login never keeps the admin flags of an earlier user.
	 * A null login or password returns false without touching the stored credentials or the map.
	 * An administrator counts as loaded even with an empty map, as when admin is the only group.
	 */
	private boolean isUserAccess(String usLogin, String usPassword){
		bAdministrator = false;
		bOnlyAdministrator = false;
		bLoad = false;
		if(usLogin == null || usPassword == null) { return false; }
				
		uLogin = usLogin;  uPassword = usPassword;
		bLoad = loadListAccess(usLogin, usPassword).size() > 0;
		if(bAdministrator) bLoad = true;
		return bLoad;
	}
	
	public HashMap<String, String> getListAccess(){ return listAccess; }
	
	/**
	 * For MENU_FILE_3 this returns MENU_FILE+ when that upper-case key exists, so one alldir entry
	 * covers every numbered child and overrides the exact key; without an underscore it returns
	 * null.
	 */
	private String getAllDirName(String dirName){
		int idx = dirName.lastIndexOf("_");
		if(idx == -1) return null;
		if(listAccess.get(dirName.substring(0, idx).toUpperCase()+"+") == null) return null;
		else return dirName.substring(0, idx)+"+";
	}
	
	/**
	 * Dots and colons become underscores and the lookup is upper-cased, so Menu.File:3 is looked
	 * up as MENU_FILE+ if present, else MENU_FILE_3; entries stored in lower case are never found.
	 */
	public String getAccess(String text){
		if(listAccess == null){ return ""; }
		if(bAdministrator) return "READVO";

		text = text.replace('.', '_'); text = text.replace(':', '_');
		String dir = getAllDirName(text); if(dir != null) text = dir;
		String str = listAccess.get(text.toUpperCase());
		if(str == null) { return ""; }else return str;
	}
	/**
	 * Same lookup as getAccess, but the full-rights shortcut applies only when admin is the sole
	 * group, so admin plus other groups is checked against the merged map.
	 */
	public String getSysAccess(String text){
		if(listAccess == null){ return ""; }
		if(bOnlyAdministrator) return "READVO";

		text = text.replace('.', '_');  text = text.replace(':', '_');
		String dir = getAllDirName(text); if(dir != null) text = dir;
		String str = listAccess.get(text.toUpperCase());
		if(str == null) { return ""; }else return str;
	}
	
	/**
	 * Numbers are truncated to int before being appended, so 3.7 and 3 both look up text_3.
	 */
	public String getAccess(String text, Object nstr){
		Object obj = nstr; Integer sz  = null;
		if(nstr instanceof Number ) sz = ((Number)nstr).intValue();
		if(sz != null) obj = sz;
		return getAccess(text+"_"+String.valueOf(obj));
	}
	
	/**
	 * The action must be exactly one character and is matched case-insensitively against the
	 * rights letters, so e against REV gives true.
	 */
	public boolean getAccessOnAction(String text, String action){
		if(listAccess == null || action.length() != 1){ return false; }
		if(bAdministrator) return true;
		
		text = text.replace('.', '_');  text = text.replace(':', '_');
		String dir = getAllDirName(text); if(dir != null) text = dir;
		String str = listAccess.get(text.toUpperCase());
		if(str == null) { return false; }
		else{
			if(!(str.indexOf(action.toUpperCase()) == -1)) return true;
			else return false;
		}
	}
	
	public boolean getAccessOnAction(String text, Object nstr, String action){
		Object obj = nstr; Integer sz = null;
		if(nstr instanceof Number ) sz = ((Number)nstr).intValue();
		if(sz != null) obj = sz;
		return getAccessOnAction(text+"_"+String.valueOf(obj), action);
	}
	
	/**
	 * Administrators get READV here, without O. The date is written as day.month.year, month
	 * counted from one and without zero padding, then matched against the PERIOD_ entries.
	 */
	public String getAccessForDate(Date date){
		if(listAccess == null){ return ""; }
		if(bAdministrator) return "READV";
		
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault()); 
		calendar.setTime(date);  
		String dat = "";
		dat += String.valueOf(calendar.get(Calendar.DATE))+".";
		dat += String.valueOf(calendar.get(Calendar.MONTH)+1)+".";
		dat += String.valueOf(calendar.get(Calendar.YEAR));
		return  findProxyForDate(dat);
	}
	
	public String getUseFileAccess(){ return fileAccess; }

	public String getUseFileAdministrarion(){ return fileAdmin; }
	
	public String getUserLogin(){ return uLogin; }
	
	public String getUserPassword(){ return uPassword; }
	
	public boolean isAdministrator(){ return bAdministrator; }
	
	public boolean getState(){ return bLoad; }
	
	public void setRefreshLoad(boolean refresh){ bRefresh = refresh; }
	
	public boolean isRefreshLoad(){ return bRefresh; }
	
	/* Access List Creation Methods for operation with DebetApp instance */
	/* ================================================================= */
	
	private HashMap<String, String> loadListAccess(String uLogin, String uPassword){
		// The first LOGIN whose value matches case-insensitively and whose sibling hPASS value,
		// passed through encode, equals the supplied password wins; matching logins with a missing
		// or different password are skipped.
		listAccess = new HashMap<String, String>();

		if(mainAdmin != null) {
			NodeList list1 = mainAdmin.getElementsByTagName("LOGIN");
			for(int i = 0; i < list1.getLength(); i++) {
				Element eLogin = (Element) list1.item(i);
				if(eLogin.getAttribute("value").equalsIgnoreCase(uLogin)) {
					Element eGrs = (Element)eLogin.getParentNode();
					Element ePassword = (Element)eGrs.getElementsByTagName("hPASS").item(0);
					if(ePassword == null) continue; 
					if(!encode(ePassword.getAttribute("value")).equals(uPassword)) continue;
					Element eGroups = (Element)eGrs.getElementsByTagName("ACCESS").item(0);
					// An empty or absent ACCESS value leaves the empty map, and the loop still
					// stops at this login.
					if(eGroups != null && !eGroups.getAttribute("value").equals(""))
					    listAccess = fillListAccess(eGroups.getAttribute("value"));
					if(listAccess == null) listAccess = new HashMap<String, String>();
					break;
				}
			}
		}
		return listAccess;
	}
		
	/**
	 * When admin is the only group left, both admin flags are set and no rights are collected,
	 * leaving the map empty; otherwise every group's rights, admin included, are gathered and
	 * merged.
	 */
	private HashMap<String, String> fillListAccess(String sGroups){
		Vector<String> vGroup = getListGroup(sGroups); // group names
		Vector<HashMap<String, String>> vGroupsList = new Vector<HashMap<String, String>>();
		for(int i = 0; i < vGroup.size(); i++) {
			if(vGroup.get(i).equals(tAdmin) && vGroup.size() == 1) {
				bAdministrator = true; bOnlyAdministrator = true;
				break;
			}
			if(vGroup.get(i).equals(tAdmin)) bAdministrator = true;
			vGroupsList.add(getAccessList(vGroup.get(i)));
		}
		return unionGroups(vGroupsList);
	}
	
	
	/**
	 * Splits on commas without trimming; admin is always kept, any other name only while
	 * isGroupActual accepts it.
	 */
	private Vector<String> getListGroup(String sGr){
		String sTmp = "";
		Vector<String> vList = new Vector<String>();
		while(!(sGr.indexOf(",") == -1)) {
			sTmp = sGr.substring(0, sGr.indexOf(","));
			if(!sTmp.equals(tAdmin)) {
				if(isGroupActual(sTmp)) vList.add(sTmp);
				sGr = sGr.substring(sGr.indexOf(",")+1);
			}else {
				vList.add(sTmp);
				sGr = sGr.substring(sGr.indexOf(",")+1);
			}
		}
		if(!sGr.equals(tAdmin)) {
			if(isGroupActual(sGr)) vList.add(sGr);
		}else vList.add(sGr);
		return vList;
	}

	/**
	 * A name with no matching hGIDENT counts as active. For the first match, the window defaults
	 * from 1900 to 3000; a DATBGRP or DATEGRP value replaces a bound only if it parses to a date
	 * before the year-3000 bound. The current time must fall from the start inclusive to the end
	 * exclusive.
	 */
	private boolean isGroupActual(String gName){
		boolean result = true;
		NodeList list = mainAdmin.getElementsByTagName("hGIDENT");
		for(int i = 0; i < list.getLength(); i++) {
			Element eGroupIdent = (Element)list.item(i);
			if(eGroupIdent.getAttribute("value").equalsIgnoreCase(gName)) {
				Element	eGroup = (Element)eGroupIdent.getParentNode();
				Date datb, date; 
				tmpcal.set(1900, 1, 1, 0, 0, 0);
				tmpcal.set(Calendar.MILLISECOND, 0);
				datb = tmpcal.getTime();
				tmpcal.set(Calendar.YEAR, 3000);
				date = tmpcal.getTime();
				NodeList nodes = eGroup.getElementsByTagName("DATBGRP");
				if(nodes.getLength() > 0) {
					Element eDatB = (Element)nodes.item(0);
					String value = eDatB.getAttribute("value");
					if(value != null && !value.isEmpty()) {
						Date dat = (Date)DpAPI.str2Obj(value, 3);
						if(dat.compareTo(date) < 0) datb = dat;
					}
				}
				nodes = eGroup.getElementsByTagName("DATEGRP");
				if(nodes.getLength() > 0) {
					Element eDatE = (Element)nodes.item(0);
					String value = eDatE.getAttribute("value");
					if(value != null && !value.isEmpty()) {
						Date dat =(Date)DpAPI.str2Obj(value, 3);
						if(dat.compareTo(date) < 0){ 
							// the end date is inclusive: the group stays active until the end of that day
							tmpcal.setTime(dat); tmpcal.set(Calendar.MILLISECOND, 0);
							tmpcal.add(Calendar.HOUR_OF_DAY, 24); date = tmpcal.getTime();
						}
					}
				}
				Date today = new Date();	
				if(today.compareTo(datb) >= 0 && today.compareTo(date) < 0) result = true;
				else result = false;
				break;
			}else result = true;
		}
		return result;
	}
	
	/**
	 * Uses the first element named after the group in upper case. Each child adds its tag name
	 * with its proxy attribute, a name+ key when alldir is true, and a name_value key per
	 * grandchild; an unknown group gives an empty map.
	 */
	private HashMap<String, String> getAccessList(String gName){
		HashMap<String, String> result = new HashMap<String, String>();
		Element group = (Element) mainElement.getElementsByTagName(gName.toUpperCase()).item(0);
		if(group != null) {
			NodeList list = group.getChildNodes();
			for(int i = 0; i < list.getLength(); i++) {
				if(list.item(i) instanceof Element) {
					Element item = (Element) list.item(i);
					result.put(item.getNodeName(), item.getAttribute("proxy"));
                    if(item.getAttribute("alldir").equals("true"))
                    	result.put(item.getNodeName()+"+", item.getAttribute("proxy"));
					putChildItems(item, result);
				}
			}
		}else return result;
		return result;
	}
	
	private void putChildItems(Element element, HashMap<String, String> container){
		NodeList childList = element.getChildNodes(); 
		for(int i = 0; i < childList.getLength(); i++) {
			if(childList.item(i) instanceof Element) {
				Element item = ((Element) childList.item(i));
				container.put(element.getNodeName()+"_"+item.getAttribute("value"), item.getAttribute("proxy"));
			}
		}
	}

	/**
	 * PERIOD_ entries are merged first, since getPeriodList removes them from the group maps. Each
	 * pass folds all keys of the first map into it with the union of every group's letters,
	 * deletes those keys elsewhere, drops emptied maps and moves the first map into the result.
	 * Example: {A:R},{A:V,B:E} gives A:RV, then B:E.
	 */
	private HashMap<String, String> unionGroups(Vector<HashMap<String, String>> groups){
		Vector<HashMap<String, String>> lgroups = groups;
		HashMap<String, String> result;
		result = getPeriodList(lgroups);
		if(result == null) result = new HashMap<String, String>();
		if(lgroups.size() > 1){
			while(lgroups.size() > 0){
				lgroups = unionProxy(lgroups);
				for(int i = 0; i < lgroups.size(); i++){
					if(lgroups.get(i).size() <= 0) { lgroups.remove(i); i--;}
				}
				if(lgroups.isEmpty()) break;
				result = putIntoResultList(result, lgroups.get(0));			
				lgroups.remove(0);
			}
		}
		else if(groups.size() == 1) result = putIntoResultList(result, groups.get(0));
		return result;
	}
	
	/**
	 * Keys are removed only after the keySet scan, because removing while iterating would fail.
	 * Each group's list is sorted and packed, empty lists are dropped, and the rest are merged
	 * into one map.
	 */
	private HashMap<String, String> getPeriodList(Vector<HashMap<String, String>> allGroup) {
		Vector<Vector<String[]>> contPer =  new Vector<Vector<String[]>>();
		for(int i = 0; i < allGroup.size(); i++){
			contPer.add(new Vector<String[]>());
			for(String key : allGroup.get(i).keySet()){
				if(key.indexOf("PERIOD_") != -1) 
					contPer.get(i).add(new String[]{key, allGroup.get(i).get(key)});
			}
			for(int j = 0; j < contPer.get(i).size(); j++) 
				allGroup.get(i).remove(contPer.get(i).get(j)[0]);
			if(contPer.get(i).size() > 0){
				sortPeriod(contPer.get(i));
				packPeriod(contPer.get(i));
			}
		}		
		for(int i = 0; i < contPer.size(); i++){ 
			if(contPer.get(i).size() <= 0){ contPer.remove(i); i--; } 
		}		 
		return getPeriodMap(contPer);
	}
	
	/**
	 * Expects a date-sorted list and re-checks the same index after a removal: [a:R, b:R, c:E]
	 * becomes [b:R, c:E]. Because findProxyForDate uses the nearest later key, b then covers both
	 * ranges.
	 */
	private void packPeriod(Vector<String[]> listPeriod){
		for(int i = 0; i < listPeriod.size()-1; i++){
			if(listPeriod.get(i)[1].equals(listPeriod.get(i+1)[1])){
				listPeriod.remove(i); i--;
			}
		}
	}
	
	/**
	 * Swaps adjacent out-of-order pairs and restarts from the front after each swap; equal dates
	 * stay in place.
	 */
	private void sortPeriod(Vector<String[]> listPeriod) {		
		String tmp = "PERIOD_";
		for(int i = 0; i < listPeriod.size()-1; i++){
			String date0 = listPeriod.get(i)[0].substring(listPeriod.get(i)[0].indexOf(tmp) + tmp.length());
			String date1 = listPeriod.get(i+1)[0].substring(listPeriod.get(i+1)[0].indexOf(tmp) + tmp.length());
			if(differDate(date0, date1) == 1){
				String tmp_date =  listPeriod.get(i)[0];
				String tmp_proxy =  listPeriod.get(i)[1];
				listPeriod.get(i)[0] =  listPeriod.get(i+1)[0];
				listPeriod.get(i)[1] =  listPeriod.get(i+1)[1];
				listPeriod.get(i+1)[0] = tmp_date;
				listPeriod.get(i+1)[1] = tmp_proxy;
				i = -1;
			}
		}
	}
	
	/**
	 * Folds the lists pairwise into the first: the earlier head date is emitted with the union of
	 * both heads' rights, equal dates once, and the leftover tail unchanged. With d1<d2<d3, [d1:R,
	 * d3:RE] and [d2:V] give d1:RV, d2:REV, d3:RE.
	 */
	private HashMap<String, String> getPeriodMap(Vector<Vector<String[]>> allsGroup){ 
		HashMap<String, String> result = new HashMap<String, String>();
		
		while(allsGroup.size() > 1){
			Vector<String[]> tmp = new Vector<String[]>();
			Vector<String[]> v0 = allsGroup.get(0), v1 = allsGroup.get(1);
			while(v0.size() > 0 && v1.size() > 0){
				String rProxy = unionStringProxy(v0.get(0)[1], v1.get(0)[1]);
				if(differDate(v0.get(0)[0], v1.get(0)[0]) == 1){
					tmp.add(new String[]{v1.get(0)[0], rProxy});
					v1.remove(0);
				}else if(differDate(v0.get(0)[0], v1.get(0)[0]) == -1){
					tmp.add(new String[]{v0.get(0)[0], rProxy});
					v0.remove(0);
				}else{
					tmp.add(new String[]{v0.get(0)[0], rProxy});
					v0.remove(0); v1.remove(0);
				}
			}
			if(v1.size() != 0) for(int j = 0; j < v1.size(); j++) tmp.add(v1.get(j));
			else if(v0.size() != 0) for(int j = 0; j < v0.size(); j++) tmp.add(v0.get(j));
			sortPeriod(tmp); packPeriod(tmp);
			allsGroup.remove(1); allsGroup.set(0, tmp);
		}
		
		if(allsGroup.size() > 0){
			for(int i = 0; i < allsGroup.get(0).size(); i++)
				result.put(allsGroup.get(0).get(i)[0], allsGroup.get(0).get(i)[1]);
		}else return result;
		return result;
	}
	
	/**
	 * Only keys already in the first map are put back, which does not change its key set, so
	 * iterating it stays valid. A key found only in the first map keeps its string as is.
	 */
	private Vector<HashMap<String, String>> unionProxy(Vector<HashMap<String, String>> groups){
		Vector<HashMap<String, String>> lgroups = groups;
		if(lgroups.size() == 1) return lgroups;
		for(String key : lgroups.get(0).keySet()){
			String maxProxy = lgroups.get(0).get(key);
			for(int i = 1; i < lgroups.size(); i++){
				if(lgroups.get(i).containsKey(key)){
					maxProxy = unionStringProxy
							(maxProxy, lgroups.get(i).get(key));
					lgroups.get(i).remove(key);
				}
			}
			lgroups.get(0).put(key, maxProxy);
		}
		return lgroups;
	}
	
	private HashMap<String, String> putIntoResultList
		(HashMap<String, String> result, HashMap<String, String> lgroup){
		for(String key : lgroup.keySet()) result.put(key, lgroup.get(key));
		return result;
	}
	
	/**
	 * VR with EA becomes VREA, which rulsProxy turns into REAV.
	 */
	private String unionStringProxy(String proxy, String other){
		for(int i = 0; i < other.length(); i++){
			if(proxy.indexOf(other.charAt(i)) == -1)
				proxy += other.charAt(i);
		}
		return rulsProxy(proxy);
	}
	
	/**
	 * Keeps only R, E, A, D and V in that fixed order, so any other letter, such as O, is lost
	 * when rights are merged.
	 */
	private String rulsProxy(String proxy){
		String ruls = "READV", result = "";
		for(int i = 0; i < ruls.length(); i++){
			if(proxy.indexOf(ruls.charAt(i)) != -1) result += ruls.charAt(i);
		}
		return result;
	}
	
	/**
	 * A PERIOD_ key marks the end of a period: the result is the rights of the nearest key dated
	 * strictly after the given date, or READV when none is. Keys whose last underscore-separated
	 * part has no dot are skipped.
	 */
	private String findProxyForDate(String date){
		String tmp = "PERIOD_";
		String min = null, result = "READV";
		for (String key : listAccess.keySet()){
			if(key.indexOf(tmp) != -1){
				String itemDate = key.substring(key.indexOf(tmp) + tmp.length());
				if(isDate(itemDate) && differDate(date, itemDate)==-1 &&
						(min == null || differDate(itemDate, min)==-1)){
					min = itemDate;
					result = listAccess.get(tmp+itemDate);
				}
			}
		}
		return result;
	}
	
	private boolean isDate(String text){
		String tmp = text.substring(text.lastIndexOf("_")+1);
		if(tmp.indexOf(".") != -1) return true;
		else return false;
	}
	
	/**
	 * Strips any PERIOD_ prefix, parses both sides with DpAPI.str2Obj and returns Date.compareTo,
	 * which is -1, 0 or 1; callers test for exactly 1 and -1.
	 */
	private int differDate(String date0, String date1){
		String tmp = "PERIOD_";
		if(date0.indexOf(tmp) != -1)
			date0 = date0.substring(date0.indexOf(tmp) + tmp.length());
		if(date1.indexOf(tmp) != -1)
			date1 = date1.substring(date1.indexOf(tmp) + tmp.length());
		Date dat1 = (Date)DpAPI.str2Obj(date0, 3);
		Date dat2 = (Date)DpAPI.str2Obj(date1, 3);
		return dat1.compareTo(dat2);
	}
	
	/**
	 * Applied to the stored hPASS value, not to the supplied password, before the two are
	 * compared.
	 */
	private String encode(String text){ return DebetApp.getDefault().getAdminMng().encodeString(text); }	
	
}
