/*
 * A Swing window for creating, opening, editing and saving report-form descriptions stored as XML
 * documents whose root element is DpFrmRep. The "File" menu drives all state changes: creating
 * builds an empty skeleton document, opening parses and checks a file, and both hand the document
 * to the shared RepDescrPanel for display. Saving first calls the panel's save and then serializes
 * the same document to the bound file. The fields fl and xmlDoc, plus the enabled state of the two
 * save items, track whether a document is loaded and where it lives.
 */
package com.ixvefen.AlexL.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Can run standalone or embedded in another application; the embedded flag changes how Exit and
 * window closing behave.
 */
public class MainFrm extends JFrame {

	static final long serialVersionUID = 0;

	JMenuBar menuBar = new JMenuBar();
	
	RepDescrPanel repDescrPanel = new RepDescrPanel();
	
	/**
	 * File the current document is bound to; null means onSave must ask for a target before
	 * writing.
	 */
	File fl = null;
	
	/**
	 * Single document shared by this frame and the panel; onSave serializes whatever it holds at
	 * that moment.
	 */
	Document xmlDoc =  null ;
	
	/**
	 * Both save items start disabled and are enabled only after a document is created or opened.
	 */
	JMenuItem miSave = null;
	JMenuItem miSaveAs = null;
	
	public MainFrm() {
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.setSize(600, 400);
		this.getContentPane().setLayout(new BorderLayout());
				
		this.getContentPane().add(menuBar, BorderLayout.NORTH);
		
		JMenu menu = new JMenu ("Файл");
		menuBar.add(menu);
		
		
		JMenuItem miCreate = new JMenuItem("Создать");
		miCreate.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				onCreate();
			}
		});
		menu.add(miCreate);
		
		JMenuItem miOpen = new JMenuItem("Открыть");
		miOpen.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				onOpen();
			}
		});
		menu.add(miOpen);
	
		miSave = new JMenuItem("Сохранить");
		miSave.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				MainFrm.this.onSave(false);
			}
		});
		menu.add(miSave);
		miSave.setEnabled(false);
		
		miSaveAs = new JMenuItem("Сохранить как...");
		miSaveAs.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				MainFrm.this.onSave(true);
			}
		});
		menu.add(miSaveAs);
		miSaveAs.setEnabled(false);
		
		JMenuItem miClose = new JMenuItem("Закрыть");
		miClose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				onClose();
			}
		});
		menu.add(miClose);
		
		JMenuItem miExit = new JMenuItem("Выход");
		miExit.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// When embedded, Exit only hides the frame so the host process keeps running.
				if(isEmbeded) setVisible(false);
				else
				System.exit(0);
			}
		});
		menu.add(miExit);
		
		repDescrPanel.setVisible(false);
		this.getContentPane().add(repDescrPanel, BorderLayout.CENTER);
		
	}
	
	boolean isEmbeded = false;
	
	/**
	 * Keeps the window close button consistent with Exit: hide when embedded, exit the JVM
	 * otherwise.
	 */
	public void setEmbeded (boolean bEmbed){
		isEmbeded = bEmbed;
		
		setDefaultCloseOperation(bEmbed?
				WindowConstants.HIDE_ON_CLOSE:
				WindowConstants.EXIT_ON_CLOSE) ;
	}
	
	/**
	 * Clearing fl first means the first save of a new document always shows the file chooser.
	 */
	public void onCreate (){		
		fl = null;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance() ;
			DocumentBuilder builder = factory.newDocumentBuilder() ;

			xmlDoc = builder.newDocument();	  
	
			// Skeleton is a DpFrmRep root with version 1.0.0 and four empty children in the order
			// form, input, vars, rem.
			Element root  = xmlDoc.createElement("DpFrmRep");
			root.setAttribute("version", "1.0.0");
			Element nodeForm = xmlDoc.createElement("form");
			Element nodeInput = xmlDoc.createElement("input");
			Element nodeVars = xmlDoc.createElement("vars");
			Element nodeRem = xmlDoc.createElement("rem");
	
			root.appendChild(nodeForm);
			root.appendChild(nodeInput);
			root.appendChild(nodeVars);
			root.appendChild(nodeRem);
	
			xmlDoc.appendChild(root);
		
			repDescrPanel.setVisible(true);
			repDescrPanel.loadRepXML(xmlDoc);

		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
		
		miSave.setEnabled(true);
		miSaveAs.setEnabled(true);
	}
	
	public void onClose(){
		// xmlDoc is kept, but fl is cleared and saving is disabled until the next create or open.
		fl = null;
		repDescrPanel.setVisible(false);
		
		miSave.setEnabled(false);
		miSaveAs.setEnabled(false);
	}
	
	public void onSave (boolean bSaveAs){
		// Example: after Create, fl is null, so Save shows the chooser; a later Save writes to the
		// same file without asking, while Save As always asks.
		if((fl == null) || (bSaveAs)){
	        JFileChooser fc = new JFileChooser();
	        fc.setFileFilter(new FileFilter () {
	        	public boolean accept (File f){
	        		// Directories are accepted so the user can navigate folders in the chooser.
	        		if(f.getName().endsWith(".xml")  || f.isDirectory())
	        			return true;
	        		return false;
	        	}
	        	public String getDescription() {
					return "XML формы отчетности";
				}
	        });
            // Cancelling returns before anything is written, and fl keeps its previous value.
            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
                    return;
            fl = fc.getSelectedFile();		
		}
		
		// Called before serializing, so any changes it makes to xmlDoc end up in the written file.
		repDescrPanel.save();		
		
		try
		{
			// A transformer with no stylesheet copies the DOM to the file unchanged.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream (fl)));
		}
		catch (Exception e )
		{
			JOptionPane.showMessageDialog(this, e.getMessage(),
					"Дебет Плюс",
					JOptionPane.ERROR_MESSAGE);
		}
		
		this.setTitle(fl.getName());		
				
	}
	
	public void onOpen(){
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileFilter () {
        	public boolean accept (File f){
        		if(f.getName().endsWith(".xml")  || f.isDirectory())
        			return true;
        		return false;
        	}
        	public String getDescription() {
				return "XML формы отчетности";
			}
        });
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
            openFile(fc.getSelectedFile());
		
	}
	
	/**
	 * The parameter shadows the field, so this.fl is used to bind the window to the opened file.
	 */
	public void openFile (File fl){
		
		try
		{
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // do not resolve external entities from the opened file
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(fl);
	        
	        // Files whose root element is not DpFrmRep are rejected with a message, and the
	        // current state is kept.
	        if(!doc.getDocumentElement().getNodeName().equals("DpFrmRep")){
	        	String sMsg = "XML - файл не являеться описанием  формой отчетности";
	        	JOptionPane.showMessageDialog(this, sMsg,
		    					"Дебет Плюс", 
		    					JOptionPane.ERROR_MESSAGE);	        	
	        	return;
	        }	        	        
	        
			// State is replaced only after parsing and the root check succeed; a parse exception
			// leaves the previous document in place.
			xmlDoc = doc;
			this.fl = fl;
			this.setTitle(fl.getName());
			repDescrPanel.setVisible(true);
			// Resizes the frame to fit the now-visible panel before it is filled with data.
			this.pack();
			
			repDescrPanel.loadRepXML(xmlDoc);
			repDescrPanel.setCurrDir(fl.getParentFile());
						
			miSave.setEnabled(true);
			miSaveAs.setEnabled(true);

		}
		catch (Exception e )
		{
			JOptionPane.showMessageDialog(this, e.getMessage(),
					"Дебет Плюс",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
