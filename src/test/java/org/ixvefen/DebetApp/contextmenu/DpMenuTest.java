/*
 * Checks the context-menu model. DpMenu keeps its children in the order added and becomes the
 * parent of each child it adds. It finds menus by ID anywhere below it and also matches its own
 * ID. DpMenuItem turns icon numbers into icon file names.
 */
package org.ixvefen.DebetApp.contextmenu;

import static org.junit.Assert.*;

import org.junit.Test;

public class DpMenuTest {

	// the way DpGrid/DpRsTree.AddMenuItem build it: "+++ID" opens a submenu, "---" goes back, "" is a separator
	@Test
	public void buildsANestedMenuAndFindsSubmenusByID() {
		DpMenu global = new DpMenu("GLOBAL", true);
		DpMenuItem add = new DpMenuItem("ADD");
		add.setText("Додати|Добавить");
		global.add(add);
		DpMenu print = new DpMenu("PRINT", false);
		global.add(print);
		DpMenu forms = new DpMenu("FORMS", false);
		print.add(forms);
		DpMenuItem sep = new DpMenuItem("");
		sep.setSeparator(true);
		print.add(sep);
		DpMenuItem del = new DpMenuItem("DEL");
		del.setEnabled(false);
		global.add(del);

		// getChilds lists direct children only: forms and sep sit under print, not under global.
		assertArrayEquals(new DpMenuObject[] { add, print, del }, global.getChilds());
		assertSame(global, add.getParent());
		assertSame("\"---\" returns to the parent menu", print, forms.getParent());
		assertSame(forms, global.getMenuByID("FORMS"));
		assertSame(global, global.getMenuByID("GLOBAL"));
		// getMenuByID matches DpMenu nodes only, so an existing item ID still gives null.
		assertNull("items are not menus", global.getMenuByID("ADD"));
		assertNull(global.getMenuByID("NONE"));
		// The flag passed to the DpMenu constructor is what isGroup reports.
		assertTrue(global.isGroup() && !print.isGroup());
		assertTrue(sep.isSeparator() && !add.isSeparator());
		assertFalse(del.isEnabled());
	}

	// AddMenuItem(sCmd, sCaption, nIcon) numbers the icons as DpDraw2DTree and DpSchema do
	@Test
	public void numberedIconsNameTheIconFiles() {
		DpMenuItem mi = new DpMenuItem("X");
		// A new item has an empty icon name until setIcon is called.
		assertEquals("", mi.getIcon());
		mi.setIcon(2);
		assertEquals("edit", mi.getIcon());
		mi.setIcon(12);
		assertEquals("frm_lst", mi.getIcon());
		mi.setIcon(1001);
		assertEquals("radio", mi.getIcon());
		mi.setIcon(99);
		assertEquals("an unknown number keeps the icon", "radio", mi.getIcon());
		// The String overload sets the name as given, without the number table.
		mi.setIcon("docprint");
		assertEquals("docprint", mi.getIcon());
	}
}
