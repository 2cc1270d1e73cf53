/*
 * Abstract base for office-based print forms that opens an existing file as a hidden office
 * document. getDocument starts or reaches the office through DebetApp.startOpenOffice, creates the
 * Desktop and a DispatchHelper, and loads the file. As side effects it stores the helper and the
 * frame's dispatch provider in fields for subclasses; on any exception it prints the message and
 * returns null.
 */
package org.ixvefen.DebetApp.DpPrint;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.core.runtime.Platform;

/**
 * Базовый класс для печатных форм на основе Open Office.
 */
public abstract class DpOfficePrint extends DpPrint
{
	XDispatchHelper dispathHelper = null; 
	XDispatchProvider xDispatchProvider = null;
	
	public DpOfficePrint(DebetApp app)
	{
		super(app);
	}
	
	public XComponent getDocument(String sFile)
	{
		try {
	        XComponentContext xRemoteContext = DebetApp.startOpenOffice();

	        // On Windows the call pauses four seconds before using the remote context.
	        if (Platform.getWS().equals(Platform.WS_WIN32))	Thread.sleep(4000);
		        
			XComponentLoader xComponentLoader =	null;

			XMultiComponentFactory xRemoteServiceManager = xRemoteContext.getServiceManager();
			   
			Object desktop = xRemoteServiceManager.createInstanceWithContext(
					"com.sun.star.frame.Desktop", xRemoteContext);

			Object dispHelper = xRemoteServiceManager.createInstanceWithContext("com.sun.star.frame.DispatchHelper",
					xRemoteContext );
			
			dispathHelper =	(XDispatchHelper) UnoRuntime.queryInterface(XDispatchHelper.class,	dispHelper );
			
			xComponentLoader =	( 	(XComponentLoader) UnoRuntime.queryInterface(
											XComponentLoader.class,
											desktop
										)
						   		);

			PropertyValue[] loadProps = { new PropertyValue("Hidden", -1, Boolean.TRUE, com.sun.star.beans.PropertyState.DIRECT_VALUE) };

			sFile = sFile.replace('\\','/');
			
			XDesktop xDesktop = 
				(XDesktop) UnoRuntime.queryInterface(
						com.sun.star.frame.XDesktop.class, desktop);
			
			XComponent xComp =
				xComponentLoader.loadComponentFromURL(
						"file:///"+sFile,
						"_blank",
						0,
						loadProps
						);
			
		   XModel xModel = (XModel) UnoRuntime.queryInterface(XModel.class, xComp);
		   // The provider is set only when a model with a controller exists; otherwise
		   // xDispatchProvider keeps its earlier value.
		   XFrame xFrame = (xModel != null && xModel.getCurrentController() != null)
		   		? xModel.getCurrentController().getFrame() : null;

		   if ( xFrame != null )
		   {
		      xDispatchProvider = (XDispatchProvider)
		           UnoRuntime.queryInterface(XDispatchProvider.class, xFrame );
		   }
			
			return xComp;
	
		} catch( Exception e ) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
}
