/*
 * Extends the generic object model with document data: attribute maps keyed by register number,
 * and a list of labels, each a type name and an int value. Both are read from and written to the
 * object's XML, and for top-level documents are loaded from the ^PDOCREG, ^MDOCREG and ^DOC_LABELS
 * tables after the base database load. Loading, storing and deleting go through the messager to a
 * remote server when the application is a document client and the synchronization registry lists
 * "DOC.<class>" for the operation code in HOP. Otherwise they fall back to the base class. The
 * class also picks the ext tables, tie labels and child-row SQL per document class.
 */
package org.ixvefen.DebetApp.business;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpETable;
import org.ixvefen.AlexL.JDBCManager.DpMTable;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.business.synchronization.DpSynchronizeRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DpDoc extends DpObject{
	
	/**
	 * Register number, then attribute name, then value; filled by fromXML, fillRegAttrFromTbl and
	 * setRegAttr, and copied one level deep by clone.
	 */
	HashMap<String, HashMap<String,Object> > regAttrs = new HashMap<String, HashMap<String,Object> >();	
	/**
	 * Labels of this document; addLabel keeps each (type, value) pair unique, but the XML and
	 * database loaders add rows as found.
	 */
	Vector<DpLabel> labelVec = new Vector<DpLabel>();
	
	/**
	 * Chooses "ADD" or "EDIT" in storeRemote; a successful fromXML of a top-level document clears
	 * it, and Clear sets it again.
	 */
	private boolean bNew = true;
	
	public DpDoc(String sID, DebetApp app)
	{
		super(sID, app);
	}
	
	public DpDoc(String sID, DebetApp app, DpObject parent){
		super(sID, app, parent);
	}
	
	//! Функция возвращает путь к описательным данным класса
	@Override
	public String getClassDescriptionDir() {
		// Only top-level documents use the docs description folder; nested ones take the base
		// class path.
		if(parent == null){
			if ( sModuleID.equals( "" ) )
				return getMainDir() + sClassID + "/";
			return getMainDir() + sShortClassID + "/";
		}
		else
			return super.getClassDescriptionDir();
	}
	
	public String getMainDir() {
		// With no module the folder sits under the application script dir, otherwise under that
		// module's scripts folder.
		if ( sModuleID.equals( "" ) )
			return app.getScriptDir() + "docs/";
		return app.getModulePath( sModuleID ) + "/scripts/docs/";
	}


	//! Функция возвращает путь к файлу с данными объекта для указанного класса.
	public String getDataDir() {
		// Inside a module any ':' in the class ID becomes '_', so a class ID "A:B" gives
		// "docs/A_B/".
		if( sModuleID.equals("") )
			return "docs/" + sClassID + "/";
		return "docs/"+ sClassID.replace( ':', '_' ) + "/";
	}
	
	public String getXMLStorageTable(){
		return "^xmldocs";
	}
	
	//! Функция возвращает тип параметров данного документа
	public DpObjPar getObjPar() {
		// Created lazily on first call and kept in objPar, so later calls return the same
		// instance.
		if( objPar == null )
			objPar = new DpDocPar( this );
		return objPar;
	}
	
	@Override
	public boolean fromXML(Element root) {
		// Register and label parsing runs only if the base parse succeeded and the document has no
		// parent; nested documents return right after super.fromXML.
		boolean bRet = super.fromXML(root);
		// дополнительно для документов вычитываем регистры
		if( bRet ){
			if( getParent() != null )
				return bRet;
			Element elRegAttrs = null;
			// Элемент "регистры" только один
			try{
			NodeList nodes = root.getChildNodes();
			for( int i = 0; i < nodes.getLength(); i++ ){
				if( !(nodes.item(i) instanceof Element ) )
					continue;
				Element node = (Element)nodes.item(i);
				if( node.getNodeName().equals("RegAttrs") ){
					elRegAttrs = node;
					break;
				}
			}
			} catch( Exception e ){}			
			
			if( elRegAttrs == null )
				return bRet;
			
			// Register values are added to regAttrs without clearing it first, so a register
			// missing from the XML keeps its earlier map.
			NodeList regs = elRegAttrs.getElementsByTagName("reg");
			for( int i = 0; i < regs.getLength(); i++ ){
				Element reg = (Element)regs.item(i);
				String nReg = reg.getAttribute("reg");
				HashMap<String,Object> regVals = new HashMap<String,Object>();
				
				NodeList nlVals = reg.getChildNodes();
				for( int nVal = 0; nVal < nlVals.getLength(); nVal++ ){
					if( !( nlVals.item(nVal) instanceof Element ) )
						continue;
					Element val = (Element)nlVals.item(nVal);
					String sName = val.getNodeName();
					String value = val.getTextContent();
					// Each child element's tag is the attribute name, and its text is converted
					// using the type code from getTypeForRegAttr.
					Object oValue = DpAPI.str2Obj(value, getTypeForRegAttr(sName));
					regVals.put(sName, oValue);
				}
				regAttrs.put(nReg, regVals);				
			}
			//Чтение labels
			labelVec.clear();
			// getElementsByTagName searches all descendants of root, not just the Labels element
			// written by toXML.
			NodeList labels = root.getElementsByTagName("label");
			for(int i = 0; i < labels.getLength(); i++){
				try{
					Element xmlLabel = (Element)labels.item(i);
					String lblID = xmlLabel.getAttribute("ID");
					// A missing or non-numeric value throws, and the catch below skips that label;
					// an empty ID is skipped as well.
					int value = Integer.parseInt(xmlLabel.getAttribute("value"));
					if(lblID == null || lblID.isEmpty())
						continue;
					DpLabel label = new DpLabel();
					label.setTypeName(lblID);
					label.setValue(value);
					labelVec.add(label);
					}catch(Exception e){}
			}
			// Inside this branch bRet is true, so bNew always becomes false here.
			bNew = !bRet;
		}
		return bRet;
	}
	
	@Override
	public Element toXML() {
		Element root = super.toXML();
		// RegAttrs and Labels are always appended, even when empty, in the layout that fromXML
		// reads back.
		Element elRegAttrs = root.getOwnerDocument().createElement("RegAttrs");
		root.appendChild( elRegAttrs );
		Iterator<String> iterReg = regAttrs.keySet().iterator();
		while( iterReg.hasNext() ){
			String nReg = iterReg.next();
			Element reg = root.getOwnerDocument().createElement("reg");
			reg.setAttribute("reg", nReg );
			Iterator<String> iterVal = regAttrs.get(nReg).keySet().iterator();
			while( iterVal.hasNext() ){
				String sName = iterVal.next();
				Element val = root.getOwnerDocument().createElement(sName);
				Object oValue = regAttrs.get(nReg).get(sName);
				// Values go out through DpAPI.obj2XmlStr and come back through DpAPI.str2Obj with
				// the type code for their name.
				val.setTextContent( DpAPI.obj2XmlStr(oValue) );
				reg.appendChild(val);
			}
			elRegAttrs.appendChild(reg);
		}
		//Запись labels
		Element elLabels = root.getOwnerDocument().createElement("Labels");
		root.appendChild(elLabels);
		Iterator<DpLabel> iter = labelVec.iterator();
		while(iter.hasNext()){
			DpLabel label = iter.next();
			Element reg = root.getOwnerDocument().createElement("label");
			reg.setAttribute("ID", label.getTypeName());
			reg.setAttribute( "value", String.valueOf(label.getValue()));							
			elLabels.appendChild(reg);
		}
		return root;
	}
	
	public Object getRegAttr(String nReg, String sAttr){
		// A value that is missing or stored as null falls back to the per-attribute default, so
		// callers never get null.
		Object oRet = null;
		if( regAttrs.containsKey( nReg ) && regAttrs.get(nReg).containsKey( sAttr ) )
			oRet = regAttrs.get(nReg).get( sAttr );
		if( oRet == null )
			return getRegAttrDef( sAttr ); 
		return oRet;
	}
	
	public Object getRegAttrDef(String sAttr){
		// Names are matched ignoring case; any unknown name, like MNG, ZONE and TREASON, yields
		// the Integer 0.
		if( "ISNOV1".equalsIgnoreCase( sAttr) )
			return false;
		if( "OP_FORM".equalsIgnoreCase( sAttr ))
			return "";
		if( "VID_DOC".equalsIgnoreCase( sAttr ))
			return "";
		if( "PR_COND".equalsIgnoreCase( sAttr ))
			return "";
		if( "NK_NUM".equalsIgnoreCase( sAttr ))
			return "0";
		// Missing document dates default to the parse of "01.01.3000".
		if( "NK_DAT".equalsIgnoreCase( sAttr ))
			return DebetApp.parseDate("01.01.3000");
		if( "VYP_DATE".equalsIgnoreCase( sAttr ))
			return DebetApp.parseDate("01.01.3000");
		if( "MNG".equalsIgnoreCase( sAttr ))
			return 0;
		if( "ZONE".equalsIgnoreCase( sAttr ))
			return 0;
		if( "TREASON".equalsIgnoreCase( sAttr ))
			return 0;
		return 0;
	}
	
	public void setRegAttr(String nReg, String sAttr, Object value){
		// Creates the register's map on first use, so setting ("7", "MNG", 5) on an empty document
		// leaves one register holding one attribute.
		if( !regAttrs.containsKey( nReg ) )
			regAttrs.put( nReg, new HashMap<String,Object>() );
		
		regAttrs.get(nReg).put(sAttr, value);				
	}
	
	public String[] getRegNums(){
		// Returns null rather than an empty array when there are no registers; the order follows
		// the HashMap keys.
		if( regAttrs.size() <= 0 )
			return null;
		return (String[])regAttrs.keySet().toArray( new String[regAttrs.size()] );
	}
	
	//! Функция возвращает код типа для данного атрибута документа.
	private int getTypeForRegAttr(String attr){
		// Checks run in order and the first match wins, so NK_NUM returns 1 here; MNG, ZONE and
		// TREASON give 2, the two date names give 3, and anything else 1.
		if( attr.equalsIgnoreCase("ISNOV1") )
			return 5;
		if( attr.equalsIgnoreCase("NK_NUM") )
			return 1;
		if( attr.equalsIgnoreCase("NK_NUM") || attr.equalsIgnoreCase("MNG") || attr.equalsIgnoreCase( "ZONE" ) ||
			attr.equalsIgnoreCase("TREASON") )
			return 2;
		if( attr.equalsIgnoreCase("NK_DAT") || attr.equalsIgnoreCase("VYP_DATE") )
			return 3;
		return 1;
	}
	
	//! Функция возвращает var для проведения
	@Override
	public Object getVar(String sVarName) {
		// Для документов параметр проведения вида REGn.Amount возвращается как регистр проведения
		if( sVarName.startsWith("REG") ){
			// The register ID lies between the first and last dot and the attribute after the last
			// dot: "REG.5.NK_NUM" reads register "5", attribute "NK_NUM". Names with fewer than
			// two dots go to the base class.
			int startInd = sVarName.indexOf(".");
			int endInd = sVarName.lastIndexOf(".");
			if( startInd != -1 && endInd > startInd ){
				String sJID = sVarName.substring( startInd+1, endInd );
				String sVarID = sVarName.substring( endInd+1 );
				return getRegAttr( sJID, sVarID );
			}
		}
		return super.getVar(sVarName);
	}
	
	//! Функция устанавливает var для варианта проведения
	@Override
	public Object setVar(String sVarName, Object oVal) {
		// The whole name is upper-cased first, so the register and attribute keys set through here
		// are stored in upper case, while getVar looks them up as given.
		sVarName = sVarName.toUpperCase();
		if( sVarName.startsWith("REG") ){
			int startInd = sVarName.indexOf(".");
			int endInd = sVarName.lastIndexOf(".");
			if( startInd != -1 && endInd > startInd ){
				String sJID = sVarName.substring( startInd+1, endInd );
				String sVarID = sVarName.substring( endInd+1 );
				setRegAttr(sJID, sVarID, oVal);
				return oVal;
			}
		}
		return super.setVar(sVarName, oVal);
	}
	
	//! Загрузка документа с удаленного сервера.
	public boolean loadRemote( long ID ){
		// Clears isLoadedFromDB before asking the messager; a null reply returns false, leaving
		// the object as it was.
		isLoadedFromDB = false;
		Element remXMLDoc = app.getMessager().MSG_getRemoteXMLObject( sClassID, ID );
		if( remXMLDoc == null )
			return false;
		return fromXML( remXMLDoc );
	}	

	//! Функция сохранения документа на удаленном сервере.
	public boolean storeRemote(){
		// A document that has not come from XML since construction or Clear is sent as "ADD",
		// otherwise as "EDIT".
		return app.getMessager().MSG_putRemoteObject( this, bNew?"ADD":"EDIT" );
	}
	
	//! Функция загрузки документа
	@Override
	public boolean loadFromXML(){
		//! Для синхронизируемых документов на клиенте загрузка идет с удаленного сервера
		isLoadedFromDB = false;
		// A HOP value that is not a Number leaves the code null, and it is passed to the registry
		// that way.
		Object oOp = getVar( "HOP" );
		Integer nop = null;
		if( ( oOp != null ) && ( oOp instanceof Number ) )
			nop = ((Number)oOp).intValue();
		if( app.isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized( "DOC."+ sClassID, nop ) )
			return loadRemote( nObjectID );
		return super.loadFromXML();
	}

	//! Функция загрузки документа по его индентификатору
	@Override
	public boolean loadFromXML(long ID){
		//! Для синхронизируемых документов на клиенте загрузка идет с удаленного сервера
		isLoadedFromDB = false;
		Object oOp = getVar( "HOP" );
		Integer nop = null;
		if( ( oOp != null ) && ( oOp instanceof Number ) )
			nop = ((Number)oOp).intValue();
		// Same routing as loadFromXML(), but with the given ID in place of nObjectID.
		if( app.isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized( "DOC."+ sClassID, nop ) )
			return loadRemote( ID );
		return super.loadFromXML(ID);
	}
	
	//! Функция сохранения документа в XML
	@Override
	public boolean storeToXML(){
		// Синхронизируемый документ на клиенте пересылается на удаленный сервер,
		// иначе - сохраняем локально
		Object oOp = getVar( "HOP" );
		Integer nop = null;
		if( ( oOp != null ) && ( oOp instanceof Number ) )
			nop = ((Number)oOp).intValue();
		// Storing remotely skips super.storeToXML, so nothing is written locally for synchronized
		// documents on a client.
		if( app.isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized( "DOC."+ sClassID, nop ) )
			return storeRemote();
		return super.storeToXML();
	}
	
	//! Загрузка объекта из БД
	@Override
	public boolean loadFromDB(long nID) {
		long t = new Date().getTime();
		// Register attributes and labels are read only after a successful base load, and only for
		// top-level documents.
		boolean bRet = super.loadFromDB(nID);
		if( !bRet ) return false;
		if( getParent() == null ){
			// ^MDOCREG is read after ^PDOCREG, so for a register found in both, its values
			// overwrite those from ^PDOCREG.
			fillRegAttrFromTbl("^PDOCREG");
			fillRegAttrFromTbl("^MDOCREG");
			fillLabelsFromDB();
		}
		System.out.println("doc loaded on "+(new Date().getTime() - t));
		return true;
	}
	
	//! Получение дополнительных таблиц
	@Override
	protected Vector<DpETable> getExtTables()
	{
		Vector<DpETable> extTables = super.getExtTables();
		
		String sName = null;
		// A HOP of 0 leaves sName null, so only the table opened with a null name is added.
		if( getVar("HOP") != null && Integer.valueOf(getVar("HOP").toString()) != 0 )
			sName = getVar("HOP").toString();
		String vid = "H";
		// Nested documents use the "eR" family and take the code from the parent's HOP when that
		// is nonzero, else keep their own.
		if( getParent() != null ){
			vid = "R";
			if( getVar("PAR.HOP") != null && Integer.valueOf(getVar("PAR.HOP").toString()) != 0 )
				sName = getVar("PAR.HOP").toString();
		}
		DpETable extTbl = (DpETable)DebetApp.getDefault().OpenTable("e" + vid, getFullClassID(), sName);
		extTables.add(extTbl);

		// When an operation code is in use, the table for the empty name is added too, after the
		// code-specific one.
		if ( sName != null && !sName.equals("0") && !sName.equals("null") ) {
			DpETable extTbl0 = (DpETable)DebetApp.getDefault().OpenTable("e" + vid, getFullClassID(), "");
			extTables.add(extTbl0);
		}

		return extTables;
	}
	
	//! Связка по экстам объекта
	@Override
	protected void tieExts( DpObject obj, DpMTable tbl ){
		try{
		// Связь с таблицей экстов документов
		Object hop = getVar("HOP");
		tbl.ExtTie("R", obj.getFullClassID(), hop );
		// If HOP is null or not numeric, the exception is caught and logged, and this second
		// "ext0" tie is skipped.
		if( Double.valueOf(hop.toString()).intValue() != 0 )
			tbl.ExtTieEx("ext0", "FWID", "R", obj.getFullClassID(), null );
		} catch( Exception e ){
			System.err.println("DpDoc.tieExts: "+e.getMessage() );
		}
	}
	
	//! Функция возвращает метки (суффиксы таблиц), по которым требуется связать данныйExt с объектом
	@Override
	protected String[] getExtTieLabels()
	{
		// "ext0" matches the label passed to ExtTieEx in tieExts.
		return new String[]{ "#", "ext0" };
	}
	
	//! Функция дополнительно вычитывает атрибуты регистров проведения документа для его объекта (данные берутся из с таблиц ^PDOCREG и ^MDOCREG)
	protected void fillRegAttrFromTbl( String sTbl ){
		boolean isPdocreg = sTbl.toUpperCase().equals("^PDOCREG");
		// HVYP_DATE exists only in ^PDOCREG, so that column and the VYP_DATE attribute are handled
		// only for that table.
		String sSQLFld = "SELECT HREG, HNKDAT, HISNOV1, HNKNOM, HOPFORM, HPRCOND, HMENEGER, HZONE, HVID_DOC, HTREASON"
			+ (isPdocreg?", HVYP_DATE":"" ) + " FROM ";
		String sWhere = " WHERE HID_DOC = "+getObjectID();
		DpXTable tbl = DebetApp.getDefault().OpenTable("m",sSQLFld + sTbl + sWhere);
		if( tbl == null )
			return;
		while(!tbl.isEOF()){
			Object oReg = tbl.getValue("HREG");
			// Rows with no register number are skipped; null column values are stored as null and
			// later replaced by defaults in getRegAttr.
			if( oReg == null ){
				tbl.moveNext();
				continue;
			}
			String sReg = oReg.toString();
			setRegAttr(sReg, "NK_NUM", tbl.getValue("HNKNOM") );
			setRegAttr(sReg, "NK_DAT", tbl.getValue("HNKDAT") );
			setRegAttr(sReg, "ISNOV1", tbl.getValue("HISNOV1") );
			setRegAttr(sReg, "OP_FORM", tbl.getValue("HOPFORM"));
			setRegAttr(sReg, "PR_COND", tbl.getValue("HPRCOND"));
			setRegAttr(sReg, "MNG", tbl.getValue("HMENEGER"));
			setRegAttr(sReg, "ZONE", tbl.getValue("HZONE"));
			setRegAttr(sReg, "TREASON", tbl.getValue("HTREASON"));
			setRegAttr(sReg, "VID_DOC", tbl.getValue("HVID_DOC"));
			if( isPdocreg )
				setRegAttr(sReg, "VYP_DATE", tbl.getValue("HVYP_DATE"));
			tbl.moveNext();
		}
		tbl.close();
	}
	
	// Метод загрузки меток
	protected void fillLabelsFromDB(){
		// Clearing first makes the table the only source of labels after a database load.
		labelVec.clear();
		String sSQL = "SELECT * FROM " + "^DOC_LABELS WHERE FID_DOC = " + getObjectID();
		DpXTable tbl = (DpXTable)DebetApp.getDefault().OpenTable("m",sSQL);

		if(tbl == null)
			return;
		while(!tbl.isEOF()){
			String lblID = (String)tbl.getValue("FIDLBL");
			Integer value = (Integer)tbl.getValue("FVALUE");
			
			// Rows with no ID, an empty ID or a null value are skipped; the casts assume the
			// driver returns String and Integer for these columns.
			if(lblID == null || lblID.isEmpty() || value == null){
				tbl.moveNext();
				continue;
			}
			
			DpLabel label = new DpLabel();
			label.setTypeName(lblID);
			label.setValue(value);
			labelVec.add(label);
			tbl.moveNext();
		}
		tbl.close();		
	}
	
	//Метод сохранения меток через работу с БД
	public void saveLabelsToDB(){
		// All rows for the document are deleted and then each label in memory is inserted, so the
		// table mirrors labelVec; an empty list leaves no rows.
		removeLabelsFromDB();
		Iterator<DpLabel> iter = labelVec.iterator();
		while(iter.hasNext()){
			DpLabel label = iter.next();
			String sql = "insert into ^DOC_LABELS (FID_DOC, FIDLBL, FVALUE) VALUES (";
			sql += getObjectID()+", ";
			// The type name goes through the DB manager's sqlTo before being put into the insert
			// text, while the int value is appended as is.
			sql += DebetApp.getDefault().getDBManager().sqlTo(label.getTypeName()) + ", ";
			sql += label.getValue() + ")";
			DebetApp.getDefault().ExecuteSQL( sql );
		}
	}
	//удаляет метки в доке через работу с БД
	public void removeLabelsFromDB(){
		DebetApp.getDefault().ExecuteSQL( "delete from ^DOC_LABELS WHERE FID_DOC = " + getObjectID() );
	}
	
	//! Функция удаления данного объекта.
	@Override
	public boolean del() {
		// синхронизируемый документ на клиенте удаляется удаленно,
		// иначе - удаляем локально
		Object oOp = getVar( "HOP" );
		Integer nop = null;
		if( ( oOp != null ) && ( oOp instanceof Number ) )
			nop = ((Number)oOp).intValue();
		// Deleting remotely skips super.del, so nothing is deleted locally.
		if( app.isDocClient() && DpSynchronizeRegistry.getRegistry().isSynchronized( "DOC."+ sClassID, nop ) )
			return removeRemote();
		return super.del();
	}
	
	public boolean removeRemote(){
		return app.getMessager().MSG_removeRemoteObject( this );
	}

	@Override
	public Object clone() {
		// Each register map and each label is copied, so the copy can change them independently;
		// the attribute values themselves are shared.
		DpDoc obj = (DpDoc)super.clone();
		obj.regAttrs = new HashMap<String, HashMap<String,Object> >();
		for( String nReg : regAttrs.keySet() )
			obj.regAttrs.put( nReg, new HashMap<String,Object>( regAttrs.get(nReg) ) );
		//--Клонирование labels
		obj.labelVec = new Vector<DpLabel>();
		for( DpLabel label : labelVec ){
			DpLabel copy = new DpLabel();
			copy.setTypeName( label.getTypeName() );
			copy.setValue( label.getValue() );
			obj.labelVec.add( copy );
		}
		return obj;
	}

	@Override
	public void Clear(){
		super.Clear();
		regAttrs.clear();
		labelVec.clear();
		// After Clear the next remote store is sent as "ADD".
		bNew = true;
	}
	
	//! Возвращает SQL-зарос для чтения списка дочерних объектов (или только их ключей)
	@Override
	protected String getObjectListSQL( DpObject obj, boolean onlyIDs ){
		// For an ID of 42, class SM and reference field FID_DOC, this yields "SELECT * FROM <from>
		// WHERE FID_DOC = 42 and frtype='8'".
		String sSQL = "SELECT " + (onlyIDs ? "FWID" : "*") + " FROM ";
		String sFrom = obj.getDBReader().parseFrom( obj );
		String refField = getRefField( obj );
		String sWhere = " WHERE " + refField + " = " + getObjectID();
		// The eight listed classes add frtype='8' and TZ adds frtype='7'; other classes filter on
		// the reference field alone.
		if ((getClassID().equals("SM") || getClassID().equals("PU")) || (getClassID().equals("PM") || getClassID().equals("VM"))
			|| (getClassID().equals("MT") || getClassID().equals("OC")) || (getClassID().equals("MP") || getClassID().equals("MV")))
			sWhere +=  " and frtype='8'";
			
		if (getClassID().equals("TZ"))
			sWhere +=  " and frtype='7'";
			
		sSQL += " " + sFrom + " " + sWhere;
		return sSQL;
	}
	
	//! Загрузка списка объектов из БД
	@Override
	protected void loadRowsFromDB(){
		// SF documents always load the full row set, which includes the ^SCH_FAK rows below.
		if( getClassID().equals("SF") )
			loadAllRowsFromDB();
		else
			super.loadRowsFromDB();
	}

	//! Загрузка списка объектов из БД
	@Override
	protected void loadAllRowsFromDB(){
		super.loadAllRowsFromDB();
		// Only SF adds ^SCH_FAK rows, after the base rows are loaded; they are created as class
		// ROW under this document.
		if( !getClassID().equals("SF") )
			return;
		//--Загрузка строк из ^SCH_FAK
		String className = "ROW";
		HashMap<Integer, Boolean> mapChilds = childObjectFlagsMap.get( className );
		DpObject obj = DpObjectFactory.newInstance(app).createObject( className, this );
		DpMTable tbl = (DpMTable)app.OpenTable("m", "SELECT * FROM ^SCH_FAK WHERE FID_DOC = " + getObjectID());
		tieExts( obj, tbl );
		// Перебираем таблицу и добавляем дочерние Extы
		while(!tbl.isEOF()){
			Object oID = tbl.getValue( "FWID" );
			if( oID == null ){
				tbl.moveNext();
				continue;
			}
			
			// FWID may come back as a Number or as text; both are turned into an int key for the
			// child cache.
			int nID = oID instanceof Number?((Number)oID).intValue():Integer.parseInt(oID.toString());
			// Загружаем экст только если его нет в кэше
			DpObject existingObj = childDpObjectMap.get(nID);
			// Rows already in childDpObjectMap are left as loaded; each new row is cloned from the
			// previous object, then given its own ID and data.
			if( existingObj == null ){
				obj = (DpObject)obj.clone();
				obj.setObjectID( nID );
				
				// Вычитываем его данные из БД
				obj.getDBReader().readFromTable( obj, tbl );
				obj.loadAllRowsFromDB();
				fillExt( obj, tbl );
				mapChilds.put( nID, true );
				childDpObjectMap.put( nID, obj );
			}
			tbl.moveNext();
		}
		tbl.close();
	}

	//! Функция возвращает поле данного объекта, через которое он привязан к указанному
	private String getRefField( DpObject obj ){
		String sTable = obj.getDBReader().getTableName();
		String refField = getDBReader().getRefField( sTable );
		// With no reference field for the child table, FID_DOC is used, or FID_DOG when this
		// object is an instance of "com.ixvefen.dogovor".
		if( refField == null || refField.equals("") ){
			refField = "FID_DOC";
			if( instanceOf( "com.ixvefen.dogovor" ) )
				refField = "FID_DOG";
		}
		return refField;
	}
	
	//! метод проверяет наличие метки в доке
	public boolean hasLabel(String lblClass, int value){
		Iterator<DpLabel> iter = labelVec.iterator();
		while(iter.hasNext()){
			DpLabel label = iter.next();
			// The type name matches ignoring case, while the value must be equal.
			if(label.typeName.equalsIgnoreCase(lblClass) && (label.value == value))
				return true;
		}
		return false;
	}
	
	//! метод возвращает метку типа lblClass
	public DpLabel getLabel(String lblClass, int value){
		Iterator<DpLabel> iter = labelVec.iterator();
		while(iter.hasNext()){
			DpLabel label = iter.next();
			// Returns the first match, or null when none is found.
			if(label.typeName.equalsIgnoreCase(lblClass) && (label.value == value))
				return label;
		}
		return null;
	}
	
	//! добавляет метку в документ
	public void addLabel(String lblClass, int value){
		// A pair that is already present, in any case of its type name, is not added again.
		if( hasLabel( lblClass, value ) )
			return;
		DpLabel label = new DpLabel();
		label.setTypeName(lblClass.toLowerCase()); // привел к нижнему регистру, что бы гарантировать идентичность написания имени класса двумя разными якобы инвариантами
		label.setValue(value);
		labelVec.add(label);
	}
	
	//! удаляет метку из документа
	public void removeLabel(String lblClass, int value){
		DpLabel label = getLabel(lblClass, value);
		// Only the first match is removed; a duplicate pair loaded from XML or the database would
		// remain.
		if(label != null)
			labelVec.remove(label);
	}
	
	//! удаляет все метки из документа
	public void removeAllLabels(){
		labelVec.clear();
	}
	
	//! возвращает массив меток документа
	public DpLabel[] getAllLabels(){
		// The array is a new snapshot, but its DpLabel objects are the ones held by the document.
		return labelVec.toArray(new DpLabel[labelVec.size()]);
	}
}
