/*
 * Keeps a set of named child pages stacked in one composite and shows one at a time through a
 * StackLayout. addPage creates each page as a child of this composite with a grid of the given
 * column count and records it under a string ID. setPage brings a page to the front and stores its
 * ID. deletePage disposes a page and, if it was on top, clears what is shown. The layout's
 * topControl and usePage are changed together, so getUsePageID reports the page on top or null.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DpStackComposite extends Composite {
	/**
	 * Its topControl decides which single page is visible; every other page stays hidden.
	 */
	private StackLayout layout =null;
	private HashMap<String, Composite> mapPage = null;
	/**
	 * ID of the page on top; null before the first successful setPage and after the top page is
	 * deleted.
	 */
	private String usePage =null;
	public DpStackComposite(Composite parent, int style) {
		super(parent, style);
		layout = new StackLayout();
		this.setLayout(layout);	 
		mapPage = new HashMap<String, Composite>();
	}
	
	/**
	 * The bold caption takes the whole first grid row, so widgets added to the returned page start
	 * on the next row. Reusing an ID replaces the map entry, but the earlier composite stays a
	 * child of this stack.
	 */
	public Composite addPage(String ID, String sCaption, int column) {
		Composite page = new Composite(this, SWT.NONE);
		page.setLayout(new GridLayout(column,false));
		// labelCaption
		Label caption = new Label(page, SWT.WRAP);
		caption.setText(sCaption);
		// Works on the label's current font data: every entry gets height 10 and bold style while
		// keeping its face name.
		FontData[] fontData = caption.getFont().getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setHeight(10);
			fontData[i].setStyle(SWT.BOLD);
		}
		caption.setFont( new Font(null, fontData) );
		GridData gd = new GridData();
		// With column 3 the caption fills all three cells of row one, so the next control lands in
		// column 1 of row two.
		gd.horizontalSpan = column;
		gd.horizontalAlignment = SWT.BEGINNING;
		caption.setLayoutData(gd);

		mapPage.put(ID, page);
		return page;
	}

	/**
	 * Same as the captioned variant, but the first child the caller adds goes into the top-left
	 * cell.
	 */
	public Composite addPage(String ID, int column) {
		Composite page = new Composite(this, SWT.NONE);
		page.setLayout(new GridLayout(column,false));
	
		mapPage.put(ID, page);
		return page;
	}

	/**
	 * Returns true both for an unknown ID and after a removal, so the result does not tell whether
	 * a page existed.
	 */
	public boolean deletePage(String ID) {
		if ( ! hasPage(ID) )
			return true;
		Composite page = mapPage.remove(ID);
		// Deleting the visible page leaves the stack showing nothing until the next setPage.
		if ( layout.topControl == page ) {
			layout.topControl = null;
			usePage = null;
		}
		page.dispose();
		// layout(true) flushes cached sizes and re-runs the StackLayout so the change appears at
		// once.
		this.layout(true);
		return true;
	}
	
	/**
	 * An unknown ID returns false and leaves the current page and usePage unchanged.
	 */
	public boolean setPage(String ID) {
		Composite page = getPage(ID);
		if ( page == null )
			return false;
		layout.topControl = page;
		usePage = ID; 
		this.layout(true);
		return true;
	}
	
	public Composite getPage(String ID) {
		return (Composite)mapPage.get(ID);
	}
	
	public boolean hasPage(String ID) {
		Composite page = mapPage.get(ID);
		return (page != null);
	}	
	
	public String getUsePageID() {
		return usePage;
	}
	

	/**
	 * The inner composite gets a grid of column columns; the minimum size is taken from the
	 * shell's current size, so scroll bars appear once the viewport is smaller than that.
	 */
	private Composite addScrolledComposite(Composite parent, int column) {

		// Создание компосита с полосами, на котором строится вся форма
		ScrolledComposite scrCompos = new ScrolledComposite(parent, SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);   // 2816

		// Создание лэйаута для данного компоста
		scrCompos.setLayout(new FillLayout());

		// Создание основного компоста, на котором будут размещаться
		// все надписи и кнопки
		final Composite cmp = new Composite(scrCompos, SWT.NONE);

		// Установка основного компоста в качестве содержимого
		// созданного ранее компоста с полосами
		scrCompos.setContent(cmp);

		// Установка минимальных размеров компоста с полосами
		scrCompos.setMinSize(parent.getShell().getSize().x , parent.getShell().getSize().y);

		cmp.setLayout(new GridLayout(column, false));
		return cmp;
	}

}
