/*
 * Copies application-specific setup data between database tables and XML files, in both
 * directions: print templates with their forms and variables, totals lists with their fields, sums
 * and groups, and organization variables. Each export method builds a DOM document from the app,
 * walks DpXTable results with MoveFirst, the EOF check and MoveNext, nests one element per row,
 * and saves the document with DebetApp.saveXml. Each import method parses a file, removes or
 * checks existing rows, queues INSERT text on an IDpBatch and executes that batch once per file.
 * All values reach the SQL text through the DB manager's sqlTo, and a ProgressMonitorDialog
 * advances once per top-level item.
 */
package org.ixvefen.DebetApp.custom;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.JDBCManager.IDpBatch;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Программа предназначена для выгрузки\загрузки в XML-файлы
 * настроечной инф-ции, специфич. для приложения
 */

public class frmBDToXML {
 
	/**
	 * Writes one SHAB element per distinct FSHAB and FSYS pair among CL_PRFRM rows whose FREPORT
	 * is empty or null. Each SHAB gets a forms child with every CL_PRFRM row of that FSHAB,
	 * whatever its FREPORT, and a vars child with the VARSPRN rows of that FSHAB. If one FSHAB
	 * appears with two FSYS values, two SHAB elements are written and each repeats the same forms
	 * and vars.
	 */
	public static void makeFRMOut(String sOutFile,DebetApp app){
		org.w3c.dom.Document doc=app.createXmlDoc(); 
		org.w3c.dom.Element root=doc.createElement("FRM");
		doc.appendChild(root);
		
		DpXTable shabTbl = (DpXTable)app.OpenTable("s","SELECT DISTINCT FSHAB,FSYS FROM ^CL_PRFRM WHERE FREPORT='' OR FREPORT IS NULL");
		// The dialog's task total is the template row count, so the single worked(1) per outer
		// pass fills the bar exactly once.
		ProgressMonitorDialog dlg=new ProgressMonitorDialog(Display.getCurrent().getActiveShell()); 
		dlg.open();
		dlg.getShell().setText(Messages.getString("frmBDToXML.APP_NAME")); //$NON-NLS-1$
		dlg.getProgressMonitor().beginTask(Messages.getString("frmBDToXML.EXPORT"),shabTbl.getRowCount()); //$NON-NLS-1$
		shabTbl.MoveFirst();
		while(!shabTbl.IsEOF()){
			dlg.getProgressMonitor().worked(1);
			String shab=(String)shabTbl.getValue("FSHAB");  //$NON-NLS-1$
			org.w3c.dom.Element curShab=doc.createElement("SHAB"); //$NON-NLS-1$
			curShab.setAttribute("name", shab); //$NON-NLS-1$
			String sys=(String)shabTbl.getValue("FSYS"); //$NON-NLS-1$
			curShab.setAttribute("sys", sys); //$NON-NLS-1$
			org.w3c.dom.Element forms=doc.createElement("forms"); //$NON-NLS-1$
			curShab.appendChild(forms);
			
			//Формы для шаблона
			DpXTable frmTbl = (DpXTable)app.OpenTable("s", "SELECT * FROM ^CL_PRFRM WHERE FSHAB="+app.getDBManager().sqlTo(shab)); //$NON-NLS-1$ //$NON-NLS-2$
			frmTbl.MoveFirst();
			while(!frmTbl.IsEOF()){
				org.w3c.dom.Element curFrm=doc.createElement("form"); //$NON-NLS-1$
				String text=(String)frmTbl.getValue("FNAME"); //$NON-NLS-1$
				String file=(String)frmTbl.getValue("FFILE"); //$NON-NLS-1$
				String ext=(String)frmTbl.getValue("FEXT"); //$NON-NLS-1$
				Integer no=(Integer)frmTbl.getValue("FNO"); //$NON-NLS-1$
				// file and ext are left out when null or empty, while text is kept even when
				// empty; on import a missing attribute reads back as an empty string, so those
				// columns come back as "" rather than null.
				if (file!=null && !file.equals("")) curFrm.setAttribute("file",file);				 //$NON-NLS-1$ //$NON-NLS-2$
				if (text!=null) curFrm.setAttribute("text",text);				 //$NON-NLS-1$
				if (ext!=null && !ext.equals("")) curFrm.setAttribute("ext",ext);				 //$NON-NLS-1$ //$NON-NLS-2$
				// FNO must be non-null here, because toString is called on it without a check.
				curFrm.setAttribute("num",no.toString());				 //$NON-NLS-1$
				forms.appendChild(curFrm);
				frmTbl.moveNext();
			}

			//Переменные для шаблона
			org.w3c.dom.Element vars=doc.createElement("vars"); //$NON-NLS-1$
			curShab.appendChild(vars);
			DpXTable varsTbl = (DpXTable)app.OpenTable("s", "SELECT * FROM ^VARSPRN WHERE FSHAB="+app.getDBManager().sqlTo(shab)); //$NON-NLS-1$ //$NON-NLS-2$
			varsTbl.MoveFirst();
			while(!varsTbl.isEOF()){
				org.w3c.dom.Element curVar=doc.createElement("var"); //$NON-NLS-1$
				String name =(String)varsTbl.getValue("FVAR"); //$NON-NLS-1$
				String type= (String)varsTbl.getValue("FTYPE"); //$NON-NLS-1$
				String frem= (String)varsTbl.getValue("FREM"); //$NON-NLS-1$
				String expr= (String)varsTbl.getValue("FEXPR"); //$NON-NLS-1$
				curVar.setAttribute("name",name); //$NON-NLS-1$
				curVar.setAttribute("type",type); //$NON-NLS-1$
				// An expression that is null, empty or "0" is not written, so such a variable
				// imports with an empty expr.
				if (expr!=null && !expr.equals("") && !expr.equals("0")) curVar.setAttribute("expr",expr); //$NON-NLS-1$ //$NON-NLS-2$
				// The remark goes into the element text, not an attribute; makeFRMIn reads it back
				// with getTextContent.
				curVar.setTextContent(frem);
				vars.appendChild(curVar);
				varsTbl.MoveNext();
			}
			root.appendChild(curShab);
			shabTbl.MoveNext();
		}
		// The dialog is closed only after the file is saved, so it stays visible while saveXml
		// runs.
		DebetApp.saveXml(doc, sOutFile);
		dlg.close();	
	}

	/**
	 * Reads a file written by makeFRMOut and replaces the non-user templates. If the file cannot
	 * be opened, it returns before anything is deleted.
	 */
	public static void makeFRMIn(String  sFileName,DebetApp app)
	{
		Document doc=DebetApp.openXmlFile(sFileName);
		if (doc==null) return;
		// Variables are deleted before the forms because the subquery finds the templates through
		// CL_PRFRM; run in the other order, the subquery would match nothing and the old default
		// variables would stay. Only variables flagged FDEFA true are removed.
		app.ExecuteSQL("DELETE FROM ^varsprn  WHERE FSHAB IN (SELECT FSHAB FROM ^cl_prfrm  WHERE FUSERS<>"+app.getDBManager().sqlTo(new Boolean(true))+") AND FDEFA="+app.getDBManager().sqlTo(new Boolean(true)),false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Rows whose FUSERS is true are kept. Every other form row is removed, and the imported
		// rows are written back with FUSERS false, so the next import removes them again.
		app.ExecuteSQL("DELETE FROM ^cl_prfrm WHERE FUSERS<>"+app.getDBManager().sqlTo(new Boolean(true)),false); //$NON-NLS-1$
		org.w3c.dom.Element root=doc.getDocumentElement();
		// getElementsByTagName searches all descendants in document order, so every SHAB in the
		// file is found, however deeply nested.
		NodeList shabList=root.getElementsByTagName("SHAB"); //$NON-NLS-1$
		ProgressMonitorDialog dlg=new ProgressMonitorDialog(Display.getCurrent().getActiveShell()); 
		dlg.open();
		dlg.getShell().setText(Messages.getString("frmBDToXML.APP_NAME")); //$NON-NLS-1$
		dlg.getProgressMonitor().beginTask(Messages.getString("frmBDToXML.EXPORT"),shabList.getLength()); //$NON-NLS-1$
		IDpBatch batch=app.getBatch();
		for(int nShab=0;nShab<shabList.getLength();nShab++)
		{
			dlg.getProgressMonitor().worked(1);

			org.w3c.dom.Element curShab=(org.w3c.dom.Element)shabList.item(nShab);
			String shabName=curShab.getAttribute("name"); //$NON-NLS-1$
			String shabSys=curShab.getAttribute("sys"); //$NON-NLS-1$
			// A deep search of this SHAB finds the form elements inside its forms child.
			NodeList forms=curShab.getElementsByTagName("form");//Формы //$NON-NLS-1$
			for(int nFrm=0;nFrm<forms.getLength();nFrm++)
			{
				org.w3c.dom.Element curFrm=(org.w3c.dom.Element)forms.item(nFrm);
				String text=curFrm.getAttribute("text"); //$NON-NLS-1$
				String file=curFrm.getAttribute("file"); //$NON-NLS-1$
				String ext=curFrm.getAttribute("ext");	 //$NON-NLS-1$
				String no= curFrm.getAttribute("num");//$NON-NLS-1$
				// Each form row gets a fresh FWID from GetUID. The num attribute string is passed
				// to sqlTo as text, not as a number.
				String sSQL="INSERT INTO ^CL_PRFRM(FWID,FEXT,FFILE,FNAME,FNO,FSHAB,FSYS,FUSERS) VALUES(" //$NON-NLS-1$
					+app.getDBManager().sqlTo(new Long(app.GetUID()))+","+app.getDBManager().sqlTo(ext)+","+app.getDBManager().sqlTo(file)+"," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+app.getDBManager().sqlTo(text)+","+app.getDBManager().sqlTo(no)+"," //$NON-NLS-1$ //$NON-NLS-2$
					+app.getDBManager().sqlTo(shabName)+","+app.getDBManager().sqlTo(shabSys)+","+app.getDBManager().sqlTo(new Boolean(false))+")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				batch.addBatch(sSQL);
			}
			NodeList varList=curShab.getElementsByTagName("var");//Переменные //$NON-NLS-1$
			for(int nVar=0;nVar<varList.getLength();nVar++)
			{
				org.w3c.dom.Element curVar=(org.w3c.dom.Element)varList.item(nVar);
				String expr=curVar.getAttribute("expr");  //$NON-NLS-1$
				String rem=curVar.getTextContent();
				String type=curVar.getAttribute("type");	 //$NON-NLS-1$
				String name=curVar.getAttribute("name"); //$NON-NLS-1$
				// Imported variables are stored with FDEFA true, which matches the delete
				// condition above, so a re-import replaces them rather than adding copies.
				String sSQL="INSERT INTO ^VARSPRN (FEXPR,FREM,FSHAB,FTYPE,FVAR,FWID,FDEFA) VALUES(" //$NON-NLS-1$
					+app.getDBManager().sqlTo(expr)+","+app.getDBManager().sqlTo(rem)+","+app.getDBManager().sqlTo(shabName)+"," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+app.getDBManager().sqlTo(type)+","+app.getDBManager().sqlTo(name)+","+app.getDBManager().sqlTo(new Long(app.GetUID()))+","+app.getDBManager().sqlTo(new Boolean(true))+")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				batch.addBatch(sSQL);
			}
		}
		// The deletes above were run directly by ExecuteSQL, and only the queued inserts run here.
		// By the time this batch executes, the old rows are already gone.
		batch.execute(false);
		dlg.close();
	}
	
	/**
	 * Writes one list element per distinct FLIST in cl_tt. Each holds a fields section from
	 * cl_ttfld, a sums section from cl_ttsum, and a groups section with one group per cl_tt row of
	 * that list. Each group carries the cl_ttr rows whose FHNO equals the group's FNO.
	 */
	public static void makeItogOut(String sFileName, DebetApp app)
	{
		org.w3c.dom.Document doc=app.createXmlDoc();
		org.w3c.dom.Element root=doc.createElement("ITOGS"); //$NON-NLS-1$
		doc.appendChild(root);
		// Lists are taken from cl_tt alone, so a FLIST that exists only in cl_ttfld or cl_ttsum is
		// not exported.
		DpXTable listTbl=app.OpenTable("s","SELECT DISTINCT FLIST FROM ^cl_tt");//Итоги(по смыслу - список вычисляемых полей) //$NON-NLS-1$ //$NON-NLS-2$
		ProgressMonitorDialog dlg=new ProgressMonitorDialog(Display.getCurrent().getActiveShell()); 
		dlg.open();
		dlg.getShell().setText(Messages.getString("frmBDToXML.APP_NAME")); //$NON-NLS-1$
		dlg.getProgressMonitor().beginTask(Messages.getString("frmBDToXML.EXPORT"),listTbl.getRowCount()); //$NON-NLS-1$
		listTbl.MoveFirst();
		while(!listTbl.isEOF())
		{
			dlg.getProgressMonitor().worked(1);
			String listName=(String)listTbl.getValue("FLIST");  //$NON-NLS-1$
			org.w3c.dom.Element curList=doc.createElement("list"); //$NON-NLS-1$
			curList.setAttribute("name", listName); //$NON-NLS-1$
			
			org.w3c.dom.Element fields=doc.createElement("fields");//Поля, входящие в итог //$NON-NLS-1$
			DpXTable fldTbl=app.OpenTable("s","SELECT * FROM ^cl_ttfld WHERE FLIST="+app.getDBManager().sqlTo(listName)); //$NON-NLS-1$ //$NON-NLS-2$
			fldTbl.MoveFirst();
			while(!fldTbl.isEOF()){
				String name=(String)fldTbl.getValue("FFIELD"); //$NON-NLS-1$
				String def =(String)fldTbl.getValue("FDEFA"); //$NON-NLS-1$
				String cond=(String)fldTbl.getValue("FCOND"); //$NON-NLS-1$
				String tt =(String)fldTbl.getValue("FTT"); //$NON-NLS-1$
				Integer num =(Integer)fldTbl.getValue("FNO"); //$NON-NLS-1$
				String txt =(String)fldTbl.getValue("FTXT"); //$NON-NLS-1$
				org.w3c.dom.Element curFld=doc.createElement("field"); //$NON-NLS-1$
				curFld.setAttribute("name",name); //$NON-NLS-1$
				curFld.setAttribute("default",def); //$NON-NLS-1$
				curFld.setAttribute("cond",cond); //$NON-NLS-1$
				curFld.setAttribute("tt",tt); //$NON-NLS-1$
				// Numbers are written with DpAPI.obj2XmlStr using type code 2. makeItogsIn reads
				// them back with DpAPI.str2Obj and the same code, and casts the result to Double.
				curFld.setAttribute("num",DpAPI.obj2XmlStr(num,2)); //$NON-NLS-1$
				// The field text is a text node, not an attribute; the import trims it and strips
				// its newlines.
				curFld.appendChild(doc.createTextNode(txt));
				fields.appendChild(curFld);
				fldTbl.MoveNext();
			}
			curList.appendChild(fields);
			fldTbl.Close();

			org.w3c.dom.Element sums=doc.createElement("sums");//Какие поля конечного итога суммировать //$NON-NLS-1$
			DpXTable sumTbl=app.OpenTable("s","SELECT * FROM ^cl_ttsum  WHERE FLIST="+app.getDBManager().sqlTo(listName)); //$NON-NLS-1$ //$NON-NLS-2$
			sumTbl.MoveFirst();
			while(!sumTbl.isEOF()){
				String field=(String)sumTbl.getValue("FFIELD"); //$NON-NLS-1$
				String func =(String)sumTbl.getValue("FFUNC"); //$NON-NLS-1$
				Integer num =(Integer)sumTbl.getValue("FNO"); //$NON-NLS-1$
				org.w3c.dom.Element curSum=doc.createElement("sum"); //$NON-NLS-1$
				curSum.setAttribute("field",field); //$NON-NLS-1$
				curSum.setAttribute("func",func); //$NON-NLS-1$
				curSum.setAttribute("num",DpAPI.obj2XmlStr(num,2)); //$NON-NLS-1$
				sums.appendChild(curSum);
				sumTbl.MoveNext();
			}
			curList.appendChild(sums);
			sumTbl.Close();

			org.w3c.dom.Element groups=doc.createElement("groups");//промежуточные итоги //$NON-NLS-1$
			DpXTable grpTbl=app.OpenTable("s","SELECT * FROM ^cl_tt WHERE FLIST="+app.getDBManager().sqlTo(listName)); //$NON-NLS-1$ //$NON-NLS-2$
			grpTbl.MoveFirst();
			while(!grpTbl.IsEOF()){
				Integer num=(Integer)grpTbl.getValue("FNO"); //$NON-NLS-1$
				String txt=(String)grpTbl.getValue("FTXT"); //$NON-NLS-1$
				org.w3c.dom.Element curGrp=doc.createElement("group"); //$NON-NLS-1$
				curGrp.setAttribute("num",DpAPI.obj2XmlStr(num,2)); //$NON-NLS-1$
				curGrp.setAttribute("text",txt); //$NON-NLS-1$
				// cl_ttr rows are linked to their group by list name plus FHNO equal to the
				// group's number.
				DpXTable fldsTbl=app.OpenTable("s","SELECT * FROM ^cl_ttr WHERE FLIST="+app.getDBManager().sqlTo(listName)+" AND FHNO="+app.getDBManager().sqlTo(num)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				fldsTbl.MoveFirst();
				while(!fldsTbl.IsEOF()){
					String name=(String)fldsTbl.getValue("FFIELD"); //$NON-NLS-1$
					// num is reused for each field's own number. The group's number has already
					// been written into curGrp and into the query string, so reassigning num does
					// not change them.
					num =(Integer)fldsTbl.getValue("FNO"); //$NON-NLS-1$
					String itog =(String)fldsTbl.getValue("FITOG"); //$NON-NLS-1$
					org.w3c.dom.Element curFld=doc.createElement("field"); //$NON-NLS-1$
					curFld.setAttribute("name",name); //$NON-NLS-1$
					curFld.setAttribute("num",DpAPI.obj2XmlStr(num,2)); //$NON-NLS-1$
					curFld.appendChild(doc.createTextNode(itog));
					curGrp.appendChild(curFld);
					fldsTbl.MoveNext();
				}
				groups.appendChild(curGrp);
				grpTbl.MoveNext();				
			}
			curList.appendChild(groups);
			
			
			root.appendChild(curList);
			listTbl.MoveNext();
		}
		//Сохраняем в заданный файл
		DebetApp.saveXml(doc, sFileName);		
		dlg.close();
	}
	
	/**
	 * Clears the totals configuration and loads it from each listed file in turn. Groups numbered
	 * 50 and above are deleted together with their cl_ttr rows, while every cl_ttfld and cl_ttsum
	 * row is deleted. Groups below 50 survive unless a file supplies a group with the same list
	 * and number. The deletes run even if no file opens.
	 */
	public static void makeItogsIn( String sFileNames[],DebetApp app)
	{
		//Удаляем итоги
		app.ExecuteSQL("DELETE FROM ^cl_tt WHERE FNO >=50"); //$NON-NLS-1$
		app.ExecuteSQL("DELETE FROM ^cl_ttfld"); //$NON-NLS-1$
		app.ExecuteSQL("DELETE FROM ^cl_ttr WHERE FHNO >= 50"); //$NON-NLS-1$
		app.ExecuteSQL("DELETE FROM ^cl_ttsum"); //$NON-NLS-1$
		for(int i = 0;i<sFileNames.length;i++)
		{
			String sFileName = sFileNames[i];
			// A file that cannot be opened is skipped, and the remaining files are still
			// processed.
			Document doc=DebetApp.openXmlFile(sFileName,false,""); //$NON-NLS-1$
			if (doc==null) continue;
			org.w3c.dom.Element root=doc.getDocumentElement();
			NodeList lists=root.getElementsByTagName("list");			 //$NON-NLS-1$
			// Each file gets its own dialog and batch. The batch is executed before the next file
			// is read, so a later file's queued group deletes can remove groups that an earlier
			// file inserted.
			ProgressMonitorDialog dlg=new ProgressMonitorDialog(Display.getCurrent().getActiveShell()); 
			dlg.open();
			dlg.getShell().setText(Messages.getString("frmBDToXML.APP_NAME")); //$NON-NLS-1$
			dlg.getProgressMonitor().beginTask(Messages.getString("frmBDToXML.IMPORT"),lists.getLength()); //$NON-NLS-1$
			IDpBatch batch=app.getBatch();
			for(int nList=0;nList<lists.getLength();nList++)
			{
				dlg.getProgressMonitor().worked(1);
				org.w3c.dom.Element curList=(org.w3c.dom.Element)lists.item(nList);
				String listName=curList.getAttribute("name"); //$NON-NLS-1$
				// Only the field elements inside the first fields section are taken. A deep search
				// of the whole list would also pick up the field elements nested in groups and
				// store them in cl_ttfld. When there is no fields section, the NodeList is empty
				// and no rows are added.
				NodeList fields= curList.getElementsByTagName("fields"); //$NON-NLS-1$
				if (fields.getLength()!=0) 
				{
					org.w3c.dom.Element flds=(org.w3c.dom.Element)fields.item(0);
					fields = flds.getElementsByTagName("field"); //$NON-NLS-1$
				} 
				for(int nFld=0;nFld<fields.getLength();nFld++)
				{
					org.w3c.dom.Element curFld=(org.w3c.dom.Element)fields.item(nFld);
					String cond=curFld.getAttribute("cond"); //$NON-NLS-1$
					String def =curFld.getAttribute("default"); //$NON-NLS-1$
					String name=curFld.getAttribute("name");  //$NON-NLS-1$
					// intValue drops any fraction of the parsed Double, so 3.7 would be stored as
					// 3. The cast fails if str2Obj returns anything other than a Double.
					Integer num=((Double)DpAPI.str2Obj(curFld.getAttribute("num"),2)).intValue(); //$NON-NLS-1$
					String tt  =curFld.getAttribute("tt");  //$NON-NLS-1$
					String txt =   curFld.getTextContent();
					// makeItogOut never writes an order attribute, so a file from that export
					// gives an empty string for FORDER.
					String order = curFld.getAttribute("order");
					// Newlines are removed first and the ends trimmed afterwards. For example, "\n
					// SUM(A)\n" becomes "  SUM(A)" and then "SUM(A)", and "A\nB" becomes "AB".
					// Carriage returns are not removed by the first step.
					txt = txt.replaceAll("\n","");
					txt = txt.trim();
					String sSQL="INSERT INTO ^cl_ttfld(FLIST,FCOND,FDEFA,FFIELD,FNO,FTT,FTXT,FORDER,FWID) VALUES (" //$NON-NLS-1$
						+ app.getDBManager().sqlTo(listName)+","+ app.getDBManager().sqlTo(cond)+","+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						app.getDBManager().sqlTo(def)+","+ app.getDBManager().sqlTo(name)+","+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						app.getDBManager().sqlTo(num)+","+ app.getDBManager().sqlTo(tt)+","+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  
						app.getDBManager().sqlTo(txt)+","+app.getDBManager().sqlTo(order)+"," + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						app.getDBManager().sqlTo(new Long(app.GetNID()))+")"; //$NON-NLS-1$
					batch.addBatch(sSQL);
				}
				// sum elements are looked up anywhere under the list; makeItogOut writes them only
				// inside sums.
				NodeList sums=  curList.getElementsByTagName("sum"); //$NON-NLS-1$
				for(int nSum=0;nSum<sums.getLength();nSum++)
				{
					org.w3c.dom.Element curSum=(org.w3c.dom.Element)sums.item(nSum);
					String field=curSum.getAttribute("field"); //$NON-NLS-1$
					String func =curSum.getAttribute("func"); //$NON-NLS-1$
					Integer num=((Double)DpAPI.str2Obj(curSum.getAttribute("num"),2)).intValue(); //$NON-NLS-1$
					String sSQL="INSERT INTO ^cl_ttsum(FFIELD,FLIST,FFUNC,FNO,FWID) VALUES (" //$NON-NLS-1$
						+ app.getDBManager().sqlTo(field)+","+ app.getDBManager().sqlTo(listName)+","+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						app.getDBManager().sqlTo(func)+","+ app.getDBManager().sqlTo(num)+","+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						app.getDBManager().sqlTo(new Long(app.GetNID()))+")"; //$NON-NLS-1$
					batch.addBatch(sSQL);
				}
				NodeList groups=  curList.getElementsByTagName("group"); //$NON-NLS-1$
				for(int nGrp=0;nGrp<groups.getLength();nGrp++)
				{
					org.w3c.dom.Element curGrp=(org.w3c.dom.Element)groups.item(nGrp);
					String txt=curGrp.getAttribute("text"); //$NON-NLS-1$
					Integer fnum=((Double)DpAPI.str2Obj(curGrp.getAttribute("num"),2)).intValue(); //$NON-NLS-1$
					// These two deletes are queued ahead of the insert, so in batch order any
					// existing group with the same list and number is cleared, together with its
					// cl_ttr rows, before the new one is added.
					batch.addBatch("DELETE FROM ^cl_tt WHERE FLIST="+app.getDBManager().sqlTo(listName)+" AND FNO="+app.getDBManager().sqlTo(fnum)); //$NON-NLS-1$ //$NON-NLS-2$
					batch.addBatch("DELETE FROM ^cl_ttr WHERE FLIST="+app.getDBManager().sqlTo(listName)+" AND FHNO="+app.getDBManager().sqlTo(fnum)); //$NON-NLS-1$ //$NON-NLS-2$
					String sSQL="INSERT INTO ^cl_tt(FLIST,FNO,FTXT,FWID) VALUES (" //$NON-NLS-1$
						+ app.getDBManager().sqlTo(listName)+","+app.getDBManager().sqlTo(fnum)+","+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						app.getDBManager().sqlTo(txt)+","+     //$NON-NLS-1$
						app.getDBManager().sqlTo(new Long(app.GetNID()))+")";						 //$NON-NLS-1$
					batch.addBatch(sSQL);
					NodeList gfields= curGrp.getElementsByTagName("field"); //$NON-NLS-1$
					for(int nFld=0;nFld<gfields.getLength();nFld++)
					{
						org.w3c.dom.Element curFld=(org.w3c.dom.Element)gfields.item(nFld);
						String field=curFld.getAttribute("name");  //$NON-NLS-1$
						// Unlike the cl_ttfld text, the group field text is stored untrimmed, with
						// any newlines and indentation it has in the file.
						String itog=   curFld.getTextContent();
						Integer num=((Double)DpAPI.str2Obj(curFld.getAttribute("num"),2)).intValue(); //$NON-NLS-1$
						sSQL="INSERT INTO ^cl_ttr (FFIELD,FHNO,FITOG,FLIST,FNO,FWID) VALUES (" //$NON-NLS-1$
							+ app.getDBManager().sqlTo(field)+","+app.getDBManager().sqlTo(fnum)+","+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							app.getDBManager().sqlTo(itog)+","+ app.getDBManager().sqlTo(listName)+","+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							app.getDBManager().sqlTo(num)+","+ app.getDBManager().sqlTo(new Long(app.GetNID()))+")"; //$NON-NLS-1$ //$NON-NLS-2$
						batch.addBatch(sSQL);
					}

				}
			}
			batch.execute(false);
			dlg.close();
		}
	}
	
	
	/**
	 * Adds organization variables from each file without overwriting: a var whose name already
	 * exists in ORGVARS is skipped. The existence check reads only the rows already in the table,
	 * not the inserts still queued in the batch, so a name that repeats within one file is queued
	 * once per occurrence.
	 */
	public static void makeOrgVarsIn(String sFileNames[],DebetApp app)
	{
		for(int i=0; i<sFileNames.length;i++)
		{
			String sFileName = sFileNames[i];
			Document doc=DebetApp.openXmlFile(sFileName,false,""); //$NON-NLS-1$
			if (doc==null) continue;
			org.w3c.dom.Element root=doc.getDocumentElement();
			IDpBatch batch=app.getBatch();
			NodeList vars = root.getElementsByTagName("var");
			ProgressMonitorDialog dlg=new ProgressMonitorDialog(Display.getCurrent().getActiveShell()); 
			dlg.open();
			dlg.getShell().setText(Messages.getString("frmBDToXML.APP_NAME")); //$NON-NLS-1$
			dlg.getProgressMonitor().beginTask(Messages.getString("frmBDToXML.IMPORT"),vars.getLength()*2); //$NON-NLS-1$
			for(int nFld=0;nFld<vars.getLength();nFld++){
				dlg.getProgressMonitor().worked(1);
				org.w3c.dom.Element curVar=(org.w3c.dom.Element)vars.item(nFld);
				String name=curVar.getAttribute("name");  //$NON-NLS-1$
				String expr=curVar.getAttribute("expr"); //$NON-NLS-1$
				String rem=curVar.getAttribute("rem"); //$NON-NLS-1$
				// getSnap returning null is taken to mean that no row has this FVAR.
				Object oSnap = app.getSnap("select FVAR FROM ^ORGVARS WHERE FVAR = " + app.getDBManager().sqlTo(name));
				if (oSnap == null)
				{
					String sSQL="INSERT INTO ^ORGVARS(FVAR,FVAL,FTEXT,FWID) VALUES (" //$NON-NLS-1$
						+ app.getDBManager().sqlTo(name)+","+app.getDBManager().sqlTo(expr)+"," +   //$NON-NLS-1$ //$NON-NLS-2$
						 app.getDBManager().sqlTo(rem)+","+
						app.getDBManager().sqlTo(new Long(app.GetNID()))+")";						 //$NON-NLS-1$
						batch.addBatch(sSQL);
					
				}
				
			}
			batch.execute(false);
			dlg.close();
		}
	}
	
	/**
	 * Writes every ORGVARS row as a var element. FVAL goes to expr and FTEXT to rem, the attribute
	 * names that makeOrgVarsIn reads back into the same columns.
	 */
	public static void makeOrgVarsOut(String sFileName,DebetApp app)
	{
		org.w3c.dom.Document doc=app.createXmlDoc();
		org.w3c.dom.Element root=doc.createElement("vars"); //$NON-NLS-1$
		doc.appendChild(root);
		DpXTable listVars=app.OpenTable("s","SELECT * FROM ^ORGVARS");//Переменные организации //$NON-NLS-1$ //$NON-NLS-2$
		ProgressMonitorDialog dlg=new ProgressMonitorDialog(Display.getCurrent().getActiveShell()); 
		dlg.open();
		dlg.getShell().setText(Messages.getString("frmBDToXML.APP_NAME")); //$NON-NLS-1$
		dlg.getProgressMonitor().beginTask(Messages.getString("frmBDToXML.EXPORT"),listVars.getRowCount()); //$NON-NLS-1$
		listVars.MoveFirst();
		while(!listVars.isEOF()){
			dlg.getProgressMonitor().worked(1);
			String name=(String)listVars.getValue("FVAR");  //$NON-NLS-1$
			String expr=(String)listVars.getValue("FVAL"); //$NON-NLS-1$
			String rem=(String)listVars.getValue("FTEXT"); //$NON-NLS-1$
			org.w3c.dom.Element curVar=doc.createElement("var"); //$NON-NLS-1$
			curVar.setAttribute("name",name); //$NON-NLS-1$
			curVar.setAttribute("expr",expr); //$NON-NLS-1$
			curVar.setAttribute("rem",rem); //$NON-NLS-1$
			root.appendChild(curVar);
			listVars.MoveNext();
		}
		//Сохраняем в заданный файл
		DebetApp.saveXml(doc, sFileName);		
		dlg.close();		
	}
}
