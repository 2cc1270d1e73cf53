/*
 * Records a test run into XML files: the list of steps, the control values of each dialog, and
 * reference table snapshots written through DBTester. Each public save method first calls
 * createFile, which loads the named file or builds a new document with a Test root. createFile
 * sets the shared fileName, doc and curElement. savePar and setAttribute then edit curElement, and
 * DebetApp.saveXml writes doc back to disk. Step numbers from the test become element names such
 * as step_1_2, and saveList places each one under the element of its parent step.
 */
package org.ixvefen.tester;

import java.awt.Button;
import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ixvefen.AlexL.DpGrid.DpGrid;
import org.ixvefen.AlexL.JDBCManager.DBTester;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpAPI;
import org.ixvefen.DebetApp.DpControls.DpButton;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.ixvefen.DebetApp.DpControls.DpDate;
import org.ixvefen.DebetApp.DpControls.DpRsTree;
import org.ixvefen.DebetApp.DpControls.DpTable;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpXMLDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestXmlBuilder 
{
	String fileName=null;

	Element	curElement;
	Document doc;
	DpXMLDialog dlg;
	DebTest test;

	public TestXmlBuilder( DebTest test )
	{
	  this.test= test;
	}

	/**
	 * Replaces fileName, doc and curElement. A new document is not written here, so callers must
	 * save it. On a parser configuration error, doc and curElement keep their earlier values.
	 */
	private File createFile( String sFile )
	{
		fileName=  sFile;
		File file=  new File( fileName );
		
		try
		{
		  if( ! file.exists() )
		  {
			DocumentBuilderFactory dbfactory=  DocumentBuilderFactory.newInstance();  
			DocumentBuilder nBuilder=  dbfactory.newDocumentBuilder();
			doc= nBuilder.newDocument();			
		    Element main= doc.createElement( "Test" );  
		    doc.appendChild( main ); 		 
		    curElement= main;		 
		  }
		  else
		  {
		    doc= DebetApp.openXmlFile( fileName );
		    curElement= doc.getDocumentElement();		
		  }		
		}
		catch( ParserConfigurationException e )	  { System.err.println("TestXmlBuilder.createFile - "+e.toString()); }

		return file;
	}

	public void saveParam( DpGrid grid, String sID, String menuID, String treePos)
	{
		// Turns the selected row into a 1-based data row. Example: row 5 with 2 header rows gives
		// 5-2+1 = 4. A selection inside the header is clamped to 1.
		Integer pos= grid.getRowSelected();
		
		pos= pos - grid.getHeader().getFullRowCount();
		if( pos < 0 ) pos= 0;
		
		pos= pos + 1;
		
		saveList( sID, menuID, pos.toString(), treePos, "" );
	}
	
	public void saveParam( DpXMLDialog dlg, String sFile )
	{
       // The step is recorded first, and that saves the list file. createFile then replaces doc
       // with the parameter file, so this order keeps the two files apart.
       saveList( dlg.getTask().getTaskName(), "", "", "", dlg.getCaption() );

	  createFile( sFile );

	  HashMap<String,Object> ctrlMap=  dlg.getDialogBuilder().getControlMap();

	  for( String key: ctrlMap.keySet() )
	  {	
		  if( ( key == null ) || ( key.equals( "" ) ) ) continue;
		 
		  Object ctrl= ctrlMap.get( key );
		  Object val= "";
		  if( ( ctrl instanceof DpButton ) || ( ctrl instanceof Button ) )
		  {
			  // A button that has a recorded value in test.btnMap is saved with that value, which
			  // is then removed so it is used once. Other buttons fall through and are saved as an
			  // empty string.
			  if( test.btnMap.get( key ) != null )
			  {			
				  		savePar( key, test.btnMap.get( key ) );
				test.btnMap.remove( key );
				continue;
			  }	
		  }
		  
		  if( ctrl instanceof DpRsTree )
		  {
	          DpRsTree tree=  ( DpRsTree )ctrl;
	          	val= tree.getSelected();
		  }
		  
		  if(( ctrl instanceof DpTextEx ))
		  {
	          DpTextEx text=  ( DpTextEx )ctrl;

	          	val= text.getValue();

	    		if( test.btnMap.get( key ) != null )
	    		{
	    		  // The button value that belongs to a text control is stored under its own key
	    		  // with a _btn suffix.
	    		  savePar( key + "_btn", test.btnMap.get( key ) );
	    		  test.btnMap.remove( key );
	    		}
		  }

		  if(( ctrl instanceof DpDate ))
		  {
	          DpDate date=  ( DpDate ) ctrl ;

		      	val= date.getValue();
		  }		  
		  if(( ctrl instanceof DpCombo ))
		  {
	          DpCombo combo=  ( DpCombo ) ctrl ;

	        	val= combo.getValue();
		  }
		  if(( ctrl instanceof DpCheck ))
		  {
	          DpCheck check=  ( DpCheck ) ctrl ;

	          	val= check.getValue();
		  }

		  if( ctrl instanceof DpGrid )
		  {		
			  DpGrid grid=  ( DpGrid ) ctrl;
			  	val= grid.getRowSelected();
		
		       // No selection (-1) is stored as row 0.
		       if( val.equals( -1 ) ) val= 0;
		  }

		  if( ctrl instanceof DpTable )
		  {		
			  DpTable table=  ( DpTable ) ctrl;
			  	val= table.getCtrl().getSelectionIndex();
		
		       if( val.equals( -1 ) ) val= 0;
		  }
		  
		  // Controls whose getter returns null are not written at all.
		  if( val == null ) continue;
		  
		  savePar( key, val );
	  }

	  try
	  {
		  DebetApp.saveXml( doc, fileName );	  
	  }
	  catch ( Exception e )	  { System.err.println("TestXmlBuilder.saveParam - " + e.toString()); }
	}	

	private void savePar( String sKey, Object oVal )
	{ 
        // An existing element with this tag is removed and appended again, so it moves to the end
        // with its new text.
        Element	elem=  ( Element ) curElement.getElementsByTagName( sKey ).item( 0 );
        
        if( elem != null )
          curElement.removeChild( elem );
        else
    	  elem= doc.createElement( sKey );
        
        elem.setTextContent( DpAPI.obj2XmlStr( oVal ) );
        curElement.appendChild( elem );
	}

	/**
	 * Writes one named value into the test's parameter file and saves it at once, replacing any
	 * earlier element with that name.
	 */
	public void saveParam( String sParName, String sVal )
	{
	  try
	  {
		  String fileName= test.getParFileName();
		  createFile( fileName );

          Element ePar= null;
          if( curElement.getElementsByTagName( sParName ).item( 0 ) instanceof 
        		  Element )
	    	ePar= ( Element ) curElement.getElementsByTagName( sParName ).item( 0 );

          if( ePar != null )
              curElement.removeChild( ePar );

			ePar= doc.createElement( sParName );	 
			ePar.setTextContent( sVal );
			curElement.appendChild( ePar );	
			
			DebetApp.saveXml( doc, fileName );   
	  }
	  catch ( Exception e )	  { System.err.println("TestXmlBuilder.saveParam - " + e.toString()); }		  	    
		  
	}
	
	public void saveEtalon( String sFile, String tblName, String sQuery )
	{

		DBTester tester=  test.createDBTester();

	    if( ( sFile == null ) ) return;
	  
	    createFile( sFile );
  
		// With no query given, all rows of the table are snapshotted; the ^ prefix is kept as
		// written.
		if( ( sQuery == null ) || ( sQuery.equals( "" ) ) )  sQuery= "select * from ^"+ tblName;

		try
		{
			tester.addTable( tblName, sQuery );
	    
			tester.writeToXML( fileName );		
		}
		catch ( Exception e ) { System.err.println("TestXmlBuilder.saveEtalon - " + e.toString()); }
	}

	public boolean isRow( String sFile )
	{
		// Case-sensitive match of ROW anywhere in the name.
		if( sFile.indexOf( "ROW" ) != -1 )  return true;
		return false;
	}	

	public void saveList( String stepName )
	{
		if( test.isStep() )
		  saveList( stepName, "", "", "", "" );
	}

	public void saveList( String stepName, String sMode, String sGridPos, String sTreePos, String sText )
	{
		try
		{
			// Nothing is saved for ignored dialogs or when writing is off.
			if( ( test.containKey( test.arrIgnoreDlg, stepName ) ) || ( ! test.isWrite() ) )
			  return;

		  String listName= test.getListName() ;
		  createFile( listName );
		 		  
          String step= test.getStep();
          // Dots become underscores, so step 1.2 becomes element step_1_2.
          step= step.replace( ".", "_" );
          String elemName= "step_" + step;

		  Element eTest= curElement;

		  // nested steps go under the element of their parent step
		  if( ( new File( listName ) ).exists() && ( elemName.contains( "_" ) ) )
		  {
			String currName= "";  
		    // The parent name drops the last segment: step_1_2 gives step_1. A top-level step_1
		    // gives just step, so it stays under the root.
		    currName= elemName.substring( 0, elemName.lastIndexOf( "_" ) );
		    Element curElem= ( Element ) eTest.getElementsByTagName( currName ).item( 0 );
		  
		    if( ! currName.equals( "step" ) )
		    {
              if( curElem != null )
                curElement= ( Element ) eTest.getElementsByTagName( currName ).item( 0 );
              else
              {
            	// If the parent is missing, the test's step is reset to the parent's number and
            	// the grandparent becomes current. Example: step_1_2_3 with no step_1_2 sets step
            	// 1_2 and uses step_1.
            	step= currName.replace( "step_","" );
      		    test.setStep( step );
      		    
      		    currName= currName.substring( 0, currName.lastIndexOf( "_" ) );
      		    if( currName.equals( "step" ) )
      		      curElement= eTest;
      		    else
                curElement= ( Element ) eTest.getElementsByTagName( currName ).item( 0 );

              }
		    }
		  }
		    
  	      Element eStep=null;

  		  // An existing step element is reused; appendChild below moves it to the end.
  		  if( curElement.getElementsByTagName( elemName ).item( 0 ) instanceof Element )
		    eStep= ( Element ) curElement.getElementsByTagName( elemName ).item( 0 );

          if( eStep == null )
  	        eStep= doc.createElement( elemName );

  	      // An empty tree position falls back to the stored tree parameter of the parent step.
  	      if( sTreePos.equals( "" ) )
  	      {
  		      String sstep= test.getParStep( test.getStep() );
              sTreePos= test.getStepPar( "tree", sstep );
  	      }
  		  setAttribute( eStep, "id", stepName );
  		  setAttribute( eStep, "mode", sMode );
  		  setAttribute( eStep, "grid", sGridPos);
  		  setAttribute( eStep, "tree", sTreePos );
  		  setAttribute( eStep, "text", sText );

	      curElement.appendChild( eStep );	

		  DebetApp.saveXml( doc, listName );
	  }
	  catch ( Exception e )	  { System.err.println("TestXmlBuilder.saveList - " + e.getMessage()); }	
		
	}

	/**
	 * Null or empty values are skipped, so an attribute keeps its earlier value.
	 */
	private void setAttribute( Element eStep, String sSttrName, String val )
	{
      if(( val != null ) && ( ! val.equals( "" ) ))
	       eStep.setAttribute( sSttrName, val );		
	}
}
